/*
 * Binds the delivery service as a client app would and prints what each callback receives. alice
 * subscribes to the news topic and bob to his chat topic, then each sends to the other's topic, so
 * each gets one message. The metrics are printed after the sends and again at the end. Once alice
 * and bob unregister, clients and subscriptions drop to 0 while the sent, delivered and storeSyncs
 * counters keep their values.
 */
package example;

import co.solvolio.delivery.ILogosDelivery;
import co.solvolio.delivery.ILogosDeliveryCallback;
import co.solvolio.delivery.LogosDeliveryService;
import android.content.Intent;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A client app binding the delivery service: two clients, each on its own topic, a store sync. */
@RunWith(RobolectricTestRunner.class)
public class LogosDeliveryExample {
  @Test
  public void run() throws Exception {
    ILogosDelivery delivery = ILogosDelivery.Stub.asInterface(
        Robolectric.setupService(LogosDeliveryService.class).onBind(new Intent()));
    delivery.registerClient("alice", client("alice"));
    delivery.registerClient("bob", client("bob"));
    delivery.subscribe("alice", "/news/1/headlines/proto");
    delivery.subscribe("bob", "/chat/1/bob/proto");
    // The sender does not need to be subscribed; the message goes to bob because he subscribed to
    // the topic.
    delivery.send("alice", "/chat/1/bob/proto", "hi bob".getBytes(StandardCharsets.UTF_8));
    delivery.send("bob", "/news/1/headlines/proto", "all quiet".getBytes(StandardCharsets.UTF_8));
    System.out.println("metrics: " + delivery.metrics());
    System.out.println("store sync:");
    // The sync comes before unregistering, so both kept messages are replayed to their subscribers
    // and two more lines print.
    delivery.requestStoreSync("/ip4/127.0.0.1/tcp/60000");
    delivery.unregisterClient("alice");
    delivery.unregisterClient("bob");
    System.out.println("metrics: " + delivery.metrics());
  }

  /**
   * Each callback prints its own name, so the output shows which client got which message.
   */
  private static ILogosDeliveryCallback client(String name) {
    return new ILogosDeliveryCallback.Stub() {
      @Override
      public void onMessage(String contentTopic, String message) {
        System.out.println(name + " got " + contentTopic + ": " + message);
      }
    };
  }
}
