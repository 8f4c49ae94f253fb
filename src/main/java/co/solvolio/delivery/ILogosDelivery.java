/*
 * Defines a Binder IPC contract through which a client registers a callback, subscribes to and
 * sends on content topics, unregisters, reads metrics as a string and asks for a Store sync
 * against a peer. On the calling side, Stub.asInterface returns the local implementation when the
 * binder lives in the same process, and otherwise a Proxy that writes each argument into a Parcel
 * and calls transact with a method-specific code. On the service side, Stub.onTransact reads those
 * arguments back in the same order and dispatches to the abstract methods that a concrete subclass
 * implements. For each method, the Proxy's write order, the onTransact read order and the
 * transaction code must stay in step.
 */
package co.solvolio.delivery;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Remote interface to the delivery service.
 */
public interface ILogosDelivery extends IInterface {
    /**
     * This exact string is written as the interface token by every Proxy call, checked by
     * enforceInterface, returned for INTERFACE_TRANSACTION and used as the key for
     * queryLocalInterface, so both ends must use the same value.
     */
    String DESCRIPTOR = "co.solvolio.delivery.ILogosDelivery";

    /** Registers a client, attaching a callback used for outbound events. */
    void registerClient(String clientId, ILogosDeliveryCallback callback)
            throws RemoteException;

    /**
     * Subscribes to a content topic on behalf of the registered client.
     *
     * @param clientId          client id previously passed to {@link #registerClient}
     * @param contentTopic      content topic identifier
     */
    void subscribe(String clientId, String contentTopic)
            throws RemoteException;

    /** Sends a payload on a content topic. */
    void send(String clientId, String contentTopic, byte[] payload)
            throws RemoteException;

    /** Unregisters a client. */
    void unregisterClient(String clientId)
            throws RemoteException;

    /** Returns the service metrics as a string. */
    String metrics()
            throws RemoteException;

    /** Requests a Store sync against the given peer. */
    void requestStoreSync(String peerAddr)
            throws RemoteException;

    // ---- Stub ----------------------------------------------------------------

    abstract class Stub extends Binder implements ILogosDelivery {
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION in declaration order, so send, for
         * example, is FIRST_CALL_TRANSACTION + 2; the Proxy sends these numbers and onTransact
         * switches on them, so both ends must be built with the same numbering.
         */
        static final int TRANSACTION_registerClient     = FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_subscribe          = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_send               = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_unregisterClient   = FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_metrics            = FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_requestStoreSync   = FIRST_CALL_TRANSACTION + 5;

        public Stub() {
            // Registering this object under DESCRIPTOR makes queryLocalInterface return it, which
            // lets in-process callers skip parceling entirely.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Turns a raw binder into the interface and returns null for a null binder.
         */
        public static ILogosDelivery asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            // Same-process case: the binder already holds a local ILogosDelivery, so calls go to
            // it directly with no marshalling.
            if (iface instanceof ILogosDelivery) {
                return (ILogosDelivery) iface;
            }
            // Remote case: each call goes through a Proxy that parcels its arguments across the
            // binder.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Every call transaction carries the interface token
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                // enforceInterface consumes the token at the front of data, so it must run before
                // any argument is read; it throws if the token does not match. Codes outside the
                // call range, such as INTERFACE_TRANSACTION, skip this check.
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers a descriptor query so that a caller can learn which interface this
                    // binder implements.
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_registerClient: {
                    String clientId = data.readString();
                    // The callback arrives as a strong binder and is wrapped by the callback Stub,
                    // which yields either the caller's local object or a proxy; a null binder
                    // gives a null callback.
                    ILogosDeliveryCallback cb =
                            ILogosDeliveryCallback.Stub.asInterface(data.readStrongBinder());
                    registerClient(clientId, cb);
                    // Marks success in the reply, so the Proxy's readException finds a status
                    // header and returns normally.
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_subscribe: {
                    String clientId = data.readString();
                    String contentTopic = data.readString();
                    subscribe(clientId, contentTopic);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_send: {
                    String clientId = data.readString();
                    String contentTopic = data.readString();
                    // Reads the length-prefixed array that writeByteArray produced; a null payload
                    // sent by the Proxy comes back as null.
                    byte[] payload = data.createByteArray();
                    send(clientId, contentTopic, payload);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_unregisterClient: {
                    String clientId = data.readString();
                    unregisterClient(clientId);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_metrics: {
                    String json = metrics();
                    // Status has to go before the result, because the Proxy calls readException
                    // first and only then readString.
                    reply.writeNoException();
                    reply.writeString(json);
                    return true;
                }

                case TRANSACTION_requestStoreSync: {
                    String peer = data.readString();
                    requestStoreSync(peer);
                    reply.writeNoException();
                    return true;
                }

                default:
                    // Any code not listed here goes to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side implementation that is used when the service runs in another process; it
         * holds only the remote binder.
         */
        private static class Proxy implements ILogosDelivery {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void registerClient(String clientId, ILogosDeliveryCallback callback)
                    throws RemoteException {
                // Each call takes two pooled parcels and recycles both in finally, so they return
                // to the pool even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The write order here (token, clientId, then the callback binder) must match
                    // the read order in onTransact's registerClient case.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(clientId);
                    // Writes the callback's binder, or null, so that the service can later call
                    // back into this process.
                    data.writeStrongInterface(callback);
                    // Flag 0 makes the call synchronous: transact blocks until the service has run
                    // registerClient and filled the reply.
                    mRemote.transact(TRANSACTION_registerClient, data, reply, 0);
                    // Rethrows an exception that the service recorded in the reply; otherwise it
                    // returns normally.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void subscribe(String clientId, String contentTopic)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(clientId);
                    data.writeString(contentTopic);
                    mRemote.transact(TRANSACTION_subscribe, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void send(String clientId, String contentTopic, byte[] payload)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(clientId);
                    data.writeString(contentTopic);
                    data.writeByteArray(payload);
                    mRemote.transact(TRANSACTION_send, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterClient(String clientId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(clientId);
                    mRemote.transact(TRANSACTION_unregisterClient, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String metrics() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_metrics, data, reply, 0);
                    reply.readException();
                    // The string is read only after the status check, mirroring the service, which
                    // writes the status first and the result second.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void requestStoreSync(String peerAddr) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(peerAddr);
                    mRemote.transact(TRANSACTION_requestStoreSync, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    // ---- Default -------------------------------------------------------------

    class Default implements ILogosDelivery {
        /**
         * No-op implementation: every void method does nothing, metrics returns null, and asBinder
         * returns null because no binder backs this object.
         */
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void registerClient(String clientId, ILogosDeliveryCallback callback)
                throws RemoteException {
        }

        @Override
        public void subscribe(String clientId, String contentTopic)
                throws RemoteException {
        }

        @Override
        public void send(String clientId, String contentTopic, byte[] payload)
                throws RemoteException {
        }

        @Override
        public void unregisterClient(String clientId) throws RemoteException {
        }

        @Override
        public String metrics() throws RemoteException {
            return null;
        }

        @Override
        public void requestStoreSync(String peerAddr) throws RemoteException {
        }
    }
}
