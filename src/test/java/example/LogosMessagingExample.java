/*
 * Runs a two-node LogosMessaging session with ReactHost printing each settled promise and device
 * event; nothing is asserted. Every result is read from js.value right after its call, so the
 * calls must stay in this order. bob's first listen address is reused both to connect alice and
 * for alice's store query. The session ends with a publish on a stopped node, which prints a
 * rejection, and then destroys both nodes.
 */
package example;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.zalrador.LogosMessagingModule;
import com.zalrador.LogosMessagingPackage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Plays the JS side of LogosMessaging: two nodes, a message relayed between them, a store query. */
@RunWith(RobolectricTestRunner.class)
public class LogosMessagingExample {
  @Test
  public void run() throws Exception {
    try (ReactHost js = new ReactHost(true)) {
      LogosMessagingModule m =
          (LogosMessagingModule) new LogosMessagingPackage().createNativeModules(js.context).get(0);
      m.setup(js.promise("setup"));
      // The port is a double because JS numbers reach a ReadableMap as doubles.
      m.new_(JavaOnlyMap.of("host", "127.0.0.1", "port", 60001.0), js.promise("new_ alice"));
      // Read at once, because the next settled promise replaces the value.
      String alice = (String) js.value();
      m.new_(JavaOnlyMap.of("host", "127.0.0.1", "port", 60002.0), js.promise("new_ bob"));
      String bob = (String) js.value();
      m.start(alice, js.promise("start alice"));
      m.start(bob, js.promise("start bob"));
      m.listenAddresses(bob, js.promise("listenAddresses bob"));
      String bobAddress = ((JavaOnlyArray) js.value()).getString(0);
      m.connect(alice, bobAddress, 5000, js.promise("connect alice -> bob"));
      // Only bob subscribes, so alice's publish below prints one event, for bob.
      m.relaySubscribe(bob, "/waku/2/rs/1/0", js.promise("relaySubscribe bob"));
      JavaOnlyMap message = JavaOnlyMap.of("contentTopic", "/chat/1/hello/json", "payload", "aGVsbG8=");
      m.relayPublish(alice, "/waku/2/rs/1/0", message, 5000, js.promise("relayPublish alice"));
      // alice subscribes to the topic that bob's send and channel messages use, so both print
      // events for alice.
      m.subscribeContentTopic(alice, "/chat/1/direct/json", js.promise("subscribeContentTopic alice"));
      m.send(bob, "{\"contentTopic\":\"/chat/1/direct/json\",\"payload\":\"aGk=\"}", js.promise("send bob"));
      m.channelCreate(bob, "room", "/chat/1/direct/json", "bob", js.promise("channelCreate bob"));
      m.channelSend(bob, "room", "{\"text\":\"over the channel\"}", js.promise("channelSend bob"));
      m.channelClose(bob, "room", js.promise("channelClose bob"));
      // Asks bob's store, through alice, for the message relayed earlier.
      m.storeQuery(alice, "{\"contentTopics\":[\"/chat/1/hello/json\"]}", bobAddress, 5000, js.promise("storeQuery at bob"));
      m.getNodeInfo(alice, "peerId", js.promise("getNodeInfo alice"));
      m.version(alice, js.promise("version"));
      m.stop(bob, js.promise("stop bob"));
      // bob is stopped, so this publish prints a rejection rather than an event.
      m.relayPublish(bob, "/waku/2/rs/1/0", message, 5000, js.promise("relayPublish stopped bob"));
      m.destroy(alice, js.promise("destroy alice"));
      m.destroy(bob, js.promise("destroy bob"));
    }
  }
}
