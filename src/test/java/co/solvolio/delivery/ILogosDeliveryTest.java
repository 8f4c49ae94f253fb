/*
 * Tests the delivery service through its binder under Robolectric. Each test binds a fresh service
 * and wraps the binder with ILogosDelivery.Stub.asInterface. Callback stubs append "name topic
 * message" to the shared received list. The tests cover topic routing and the metrics counters,
 * replay on store sync, null callbacks, the Default no-op classes, and how the Stub handles a
 * wrong interface token, an unknown transaction code, and null or local binders.
 */
package co.solvolio.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ILogosDeliveryTest {
  private final List<String> received = new ArrayList<>();
  private LogosDeliveryService service;
  private IBinder binder;
  private ILogosDelivery delivery;

  @Before
  public void bind() {
    service = Robolectric.setupService(LogosDeliveryService.class);
    // The service returns a binder with no local interface, so asInterface gives a proxy and every
    // call below goes through parcels.
    binder = service.onBind(new Intent());
    delivery = ILogosDelivery.Stub.asInterface(binder);
  }

  /**
   * The assertions right after send rely on onMessage running before send returns.
   */
  private ILogosDeliveryCallback client(String name) {
    return new ILogosDeliveryCallback.Stub() {
      @Override
      public void onMessage(String contentTopic, String message) {
        received.add(name + " " + contentTopic + " " + message);
      }
    };
  }

  @Test
  public void clientsGetTheMessagesOfTheirTopicsAcrossTheProxy() throws Exception {
    // Proves that the calls take the proxy path and not a direct call on the Stub.
    assertFalse(delivery instanceof ILogosDelivery.Stub);
    assertSame(binder, delivery.asBinder());
    delivery.registerClient("a", client("a"));
    delivery.registerClient("b", client("b"));
    delivery.subscribe("a", "/t1");
    delivery.subscribe("b", "/t2");
    // Routing goes by the subscriber's topics, not the sender's: b sends to /t1, and only a is
    // subscribed to it.
    delivery.send("b", "/t1", "hello".getBytes(StandardCharsets.UTF_8));
    // A null payload arrives as a null message, which string concatenation records as "null".
    delivery.send("a", "/t2", null);
    assertEquals(List.of("a /t1 hello", "b /t2 null"), received);
    // Worked example: 2 clients with one topic each make 2 subscriptions, and each of the 2 sends
    // reaches one client, so delivered is 2.
    assertEquals("{\"clients\":2,\"subscriptions\":2,\"sent\":2,\"delivered\":2,\"storeSyncs\":0}", delivery.metrics());

    delivery.unregisterClient("b");
    // With b gone, the sync replays both kept messages, but only /t1 still has a subscriber. That
    // adds one delivery, making 3, with storeSyncs at 1 and clients at 1.
    delivery.requestStoreSync("/ip4/127.0.0.1/tcp/60000");
    assertEquals(List.of("a /t1 hello", "b /t2 null", "a /t1 hello"), received);
    assertEquals("{\"clients\":1,\"subscriptions\":1,\"sent\":2,\"delivered\":3,\"storeSyncs\":1}", delivery.metrics());
  }

  @Test
  public void nullCallbackIsKeptAndGetsNothing() throws Exception {
    // A null callback still counts as a client, and its subscription still counts. Delivery skips
    // it, so delivered stays 0 while sent is 1.
    delivery.registerClient("a", null);
    delivery.subscribe("a", "/t1");
    delivery.send("a", "/t1", new byte[0]);
    assertEquals("{\"clients\":1,\"subscriptions\":1,\"sent\":1,\"delivered\":0,\"storeSyncs\":0}", delivery.metrics());
  }

  @Test
  public void defaultsDoNothing() throws Exception {
    // The Default classes accept every call, deliver nothing and return null, including from
    // asBinder.
    ILogosDelivery.Default none = new ILogosDelivery.Default();
    none.registerClient("a", client("a"));
    none.send("a", "/t1", new byte[] {1});
    assertNull(none.metrics());
    assertNull(none.asBinder());
    new ILogosDeliveryCallback.Default().onMessage("/t1", "x");
    assertTrue(received.isEmpty());
  }

  @Test
  public void transactionsAndBindersTheStubRefusesOrPassesBack() throws Exception {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    // With a token for another interface, the test expects the Stub's SecurityException to come
    // back in the reply parcel rather than being thrown out of transact.
    data.writeInterfaceToken("other.Interface");
    binder.transact(ILogosDelivery.Stub.TRANSACTION_metrics, data, reply, 0);
    assertThrows(SecurityException.class, reply::readException);
    // Empties the parcel so it can be reused for the next transaction.
    data.setDataSize(0);
    data.writeInterfaceToken(ILogosDelivery.DESCRIPTOR);
    // A correct token with an unknown code makes transact return false.
    assertFalse(binder.transact(IBinder.FIRST_CALL_TRANSACTION + 99, data, reply, 0));
    assertNull(ILogosDelivery.Stub.asInterface(null));
    // A Stub in the same process is returned as itself, not wrapped in a proxy.
    assertSame(service.stub, ILogosDelivery.Stub.asInterface(service.stub));
    assertNull(ILogosDeliveryCallback.Stub.asInterface(null));
  }
}
