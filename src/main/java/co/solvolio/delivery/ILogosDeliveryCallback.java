/*
 * Defines the Binder contract for a single event, onMessage, which delivers a message string for a
 * content topic to a client. The client creates a Stub subclass and passes it to
 * ILogosDelivery.registerClient. The service wraps the received binder with Stub.asInterface and
 * gets a Proxy that parcels the topic and message and fires a one-way transaction. Stub.onTransact
 * checks the token, reads the two strings in the same order and calls the client's onMessage.
 */
package co.solvolio.delivery;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback interface the delivery service uses to push events back
 * to bound clients.
 *
 * The client registers a callback with {@link ILogosDelivery#registerClient}.
 */
public interface ILogosDeliveryCallback extends IInterface {
    String DESCRIPTOR = "co.solvolio.delivery.ILogosDeliveryCallback";

    /**
     * Called when a message is delivered to the client.
     *
     * @param contentTopic content topic
     * @param message      message content
     */
    void onMessage(String contentTopic, String message)
            throws RemoteException;

    // ---- Stub ----------------------------------------------------------------

    abstract class Stub extends Binder implements ILogosDeliveryCallback {
        /**
         * This is the only call code; the Proxy and onTransact must agree on it.
         */
        static final int TRANSACTION_onMessage = FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            // Registering under DESCRIPTOR lets asInterface return this object directly when the
            // service and the client share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ILogosDeliveryCallback asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof ILogosDeliveryCallback) {
                return (ILogosDeliveryCallback) iface;
            }
            // Remote case: each onMessage call becomes a one-way transaction on the wrapped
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
                // The token has to be consumed before the topic and message are read.
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_onMessage: {
                    String topic = data.readString();
                    String message = data.readString();
                    onMessage(topic, message);
                    // No reply is written, because the call arrives one-way and the caller has no
                    // reply parcel to read; the method returns as soon as the handler finishes.
                    return true;
                }

                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ILogosDeliveryCallback {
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
            public void onMessage(String contentTopic, String message)
                    throws RemoteException {
                // Only a data parcel is obtained, because a one-way transact passes null as the
                // reply.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(contentTopic);
                    data.writeString(message);
                    // oneway: callback is fired asynchronously
                    mRemote.transact(TRANSACTION_onMessage, data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled in finally, so the parcel is released even when transact throws a
                    // RemoteException, for example when the client process has died.
                    data.recycle();
                }
            }
        }
    }

    // ---- Default -------------------------------------------------------------

    class Default implements ILogosDeliveryCallback {
        /**
         * No-op callback: onMessage ignores its arguments, and asBinder returns null because no
         * binder backs this object.
         */
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onMessage(String contentTopic, String message)
                throws RemoteException {
        }
    }
}
