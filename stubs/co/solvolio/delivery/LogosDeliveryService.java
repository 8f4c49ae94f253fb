/*
 * Keeps registered callbacks, each client's topic set and every sent message in memory, and
 * delivers synchronously to each subscribed client with a non-null callback. A store sync replays
 * all kept messages, and onBind hides the Stub behind a plain Binder so callers get a proxy.
 */
package co.solvolio.delivery;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the delivery service program that clients bind to over ILogosDelivery (see README):
 * it keeps its clients, their topics and the messages sent in memory, and delivers in-process.
 */
public class LogosDeliveryService extends Service {
  private final Map<String, ILogosDeliveryCallback> callbacks = new HashMap<>();
  private final Map<String, Set<String>> topics = new HashMap<>();
  private final List<String[]> kept = new ArrayList<>();
  private int sent, delivered, storeSyncs;

  final ILogosDelivery.Stub stub = new ILogosDelivery.Stub() {
    @Override
    public void registerClient(String clientId, ILogosDeliveryCallback callback) {
      callbacks.put(clientId, callback);
      topics.putIfAbsent(clientId, new HashSet<>());
    }

    @Override
    public void subscribe(String clientId, String contentTopic) {
      if (topics.containsKey(clientId)) topics.get(clientId).add(contentTopic);
    }

    @Override
    public void send(String clientId, String contentTopic, byte[] payload) throws RemoteException {
      String message = payload == null ? null : new String(payload, StandardCharsets.UTF_8);
      kept.add(new String[] {contentTopic, message});
      sent++;
      deliver(contentTopic, message);
    }

    @Override
    public void unregisterClient(String clientId) {
      callbacks.remove(clientId);
      topics.remove(clientId);
    }

    @Override
    public String metrics() {
      int subscriptions = topics.values().stream().mapToInt(Set::size).sum();
      return String.format("{\"clients\":%d,\"subscriptions\":%d,\"sent\":%d,\"delivered\":%d,\"storeSyncs\":%d}",
          callbacks.size(), subscriptions, sent, delivered, storeSyncs);
    }

    @Override
    public void requestStoreSync(String peerAddr) throws RemoteException {
      storeSyncs++;
      for (String[] message : kept) deliver(message[0], message[1]);
    }
  };

  private void deliver(String contentTopic, String message) throws RemoteException {
    for (Map.Entry<String, ILogosDeliveryCallback> client : callbacks.entrySet()) {
      if (client.getValue() != null && topics.get(client.getKey()).contains(contentTopic)) {
        client.getValue().onMessage(contentTopic, message);
        delivered++;
      }
    }
  }

  /** As from another process: a binder with no local interface, so clients get the Proxy. */
  @Override
  public IBinder onBind(Intent intent) {
    return new Binder() {
      @Override
      protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return stub.transact(code, data, reply, flags);
      }
    };
  }
}
