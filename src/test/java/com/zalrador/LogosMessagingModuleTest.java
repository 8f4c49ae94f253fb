/*
 * Tests LogosMessagingModule through its promise API, with ReactHost recording each settled
 * promise and each device event. setUp expects setup to resolve before any node exists. node()
 * creates a node on a port, keeps its handle so tearDown can destroy it, and starts it. The tests
 * cover node info, relay publish and store query between connected nodes, content-topic sends and
 * channels, the error code each failing method rejects with, and dropping events when there is no
 * usable React context.
 */
package com.zalrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import example.ReactHost;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogosMessagingModuleTest {
  /**
   * The pubsub topic that every relay subscribe and publish in these tests uses.
   */
  private static final String PUBSUB = "/waku/2/rs/1/0";
  private ReactHost js;
  private LogosMessagingModule module;
  /**
   * Handles of the nodes a test created. tearDown destroys each one, so a test that destroys its
   * own node must clear this list.
   */
  private final List<String> nodes = new ArrayList<>();

  @Before
  public void setUp() {
    js = new ReactHost(false);
    module = (LogosMessagingModule) new LogosMessagingPackage().createNativeModules(js.context).get(0);
    module.setup(js.promise("setup"));
    assertEquals("resolve", js.outcome);
  }

  @After
  public void tearDown() {
    for (String node : nodes) module.destroy(node, js.promise("destroy"));
    js.close();
  }

  private String node(int port) {
    // The port is passed as a double because JS numbers reach a ReadableMap as doubles. The handle
    // is read at once, before the next call overwrites the settled value.
    module.new_(JavaOnlyMap.of("host", "127.0.0.1", "port", (double) port), js.promise("new_"));
    String node = (String) js.value();
    nodes.add(node);
    // The outcome of start is not checked here. The tests that follow show whether the node runs.
    module.start(node, js.promise("start"));
    return node;
  }

  /**
   * Compares the kind of settlement and its first argument, which is the resolved value or, for a
   * rejection, the error code.
   */
  private void assertSettled(String outcome, Object value) {
    assertEquals(outcome, js.outcome);
    assertEquals(value, js.value());
  }

  @Test
  public void newNodeResolvesItsPointerAndNodeInfoAnswers() throws Exception {
    String node = node(61001);
    // The test expects the handle as a decimal integer string, possibly negative.
    assertTrue(node.matches("-?[0-9]+"));
    module.listenAddresses(node, js.promise("listenAddresses"));
    // The test expects the first listen address to be built from the host and port given to new_.
    assertEquals("/ip4/127.0.0.1/tcp/61001", ((JavaOnlyArray) js.value()).getString(0));
    module.getNodeInfo(node, "state", js.promise("getNodeInfo"));
    assertSettled("resolve", "started");
    module.version(node, js.promise("version"));
    assertSettled("resolve", "v0.1.0-stand-in");
  }

  @Test
  public void relayPublishReachesSubscribedConnectedNodeAndItsStore() {
    String alice = node(61011), bob = node(61012);
    module.connect(alice, "/ip4/127.0.0.1/tcp/61012", 1000, js.promise("connect"));
    assertSettled("resolve", null);
    // Only bob subscribes, so alice's publish must produce exactly one event, and that event must
    // name bob's handle.
    module.relaySubscribe(bob, PUBSUB, js.promise("relaySubscribe"));
    module.relayPublish(alice, PUBSUB, JavaOnlyMap.of("contentTopic", "/a/1/b/json", "payload", "eA=="), 1000,
        js.promise("relayPublish"));
    assertSettled("resolve", null);
    assertEquals(1, js.events.size());
    assertTrue(js.events.get(0).contains("wakuPtr=" + bob));
    assertTrue(js.events.get(0).contains("\"payload\":\"eA==\""));

    // A query from alice against bob's address is expected to return the relayed message. A topic
    // with no messages gives an empty list, not a rejection.
    module.storeQuery(alice, "{\"contentTopics\":[\"/a/1/b/json\"]}", "/ip4/127.0.0.1/tcp/61012", 1000,
        js.promise("storeQuery"));
    assertTrue(((String) js.value()).contains("\"payload\":\"eA==\""));
    module.storeQuery(alice, "{\"contentTopics\":[\"/other\"]}", "/ip4/127.0.0.1/tcp/61012", 1000,
        js.promise("storeQuery"));
    assertSettled("resolve", "{\"messages\":[]}");

    // After the unsubscribe, a second publish must add no event, so the count stays at 1.
    module.relayUnsubscribe(bob, PUBSUB, js.promise("relayUnsubscribe"));
    module.relayPublish(alice, PUBSUB, JavaOnlyMap.of("contentTopic", "/a/1/b/json"), 1000, js.promise("relayPublish"));
    assertEquals(1, js.events.size());
  }

  @Test
  public void sendAndChannelsReachContentTopicSubscribers() {
    String alice = node(61021), bob = node(61022);
    // Here the direction is reversed: bob connects to alice, and alice subscribes to the content
    // topic that bob's send and channel use.
    module.connect(bob, "/ip4/127.0.0.1/tcp/61021", 1000, js.promise("connect"));
    module.subscribeContentTopic(alice, "/c/1/d/json", js.promise("subscribeContentTopic"));
    assertSettled("resolve", "subscribed to /c/1/d/json");
    module.send(bob, "{\"contentTopic\":\"/c/1/d/json\",\"payload\":\"aGk=\"}", js.promise("send"));
    assertSettled("resolve", null);
    // channelCreate is expected to resolve with the channel name, and the first channelSend with
    // "1".
    module.channelCreate(bob, "room", "/c/1/d/json", "bob", js.promise("channelCreate"));
    assertSettled("resolve", "room");
    module.channelSend(bob, "room", "{\"text\":\"hey\"}", js.promise("channelSend"));
    assertSettled("resolve", "1");
    // Two events, in order: the plain send first, then the channel message carrying senderId bob.
    assertEquals(2, js.events.size());
    assertTrue(js.events.get(0).contains("\"payload\":\"aGk=\"") && js.events.get(0).contains("wakuPtr=" + alice));
    assertTrue(js.events.get(1).contains("\"senderId\":\"bob\""));
    module.channelClose(bob, "room", js.promise("channelClose"));
    assertSettled("resolve", null);
    // After the channel is closed, a send on it must reject with the channel-send code.
    module.channelSend(bob, "room", "{}", js.promise("channelSend"));
    assertSettled("reject", "logosdelivery_channel_send");
  }

  @Test
  public void failuresRejectWithTheMethodsOwnCode() {
    String alice = node(61031);
    // A second node on the port of a running node is expected to reject with waku_new.
    module.new_(JavaOnlyMap.of("host", "127.0.0.1", "port", 61031.0), js.promise("new_ same port"));
    assertSettled("reject", "waku_new");
    // Port 1 is used as an address where the test expects the connect to fail.
    module.connect(alice, "/ip4/127.0.0.1/tcp/1", 1000, js.promise("connect"));
    assertSettled("reject", "waku_connect");
    module.storeQuery(alice, "{}", "/ip4/127.0.0.1/tcp/1", 1000, js.promise("storeQuery"));
    assertSettled("reject", "waku_store_query");
    module.getNodeInfo(alice, "nope", js.promise("getNodeInfo"));
    assertSettled("reject", "waku_get_node_info");
    // stop resolves, and the following calls on the stopped node are expected to reject with their
    // own codes.
    module.stop(alice, js.promise("stop"));
    assertSettled("resolve", null);
    module.relayPublish(alice, PUBSUB, JavaOnlyMap.of(), 1000, js.promise("relayPublish"));
    assertSettled("reject", "waku_relay_publish");
    module.subscribeContentTopic(alice, "/c", js.promise("subscribeContentTopic"));
    assertSettled("reject", "logosdelivery_subscribe");
    // The node is destroyed here, so the list is cleared to keep tearDown from destroying it a
    // second time. start on the destroyed handle must then reject.
    module.destroy(alice, js.promise("destroy"));
    nodes.clear();
    module.start(alice, js.promise("start"));
    assertSettled("reject", "waku_start");
  }

  @Test
  public void eventsWithoutContextOrActiveInstanceAreDropped() {
    // The same handle is sent three times: with no context, with a plain context that has no
    // active instance, and with the ReactHost context. Only the last call may reach js.events.
    EventCallbackManager.reactContext = null;
    EventCallbackManager.execEventCallback(1L, "{}");
    EventCallbackManager.reactContext = new BridgeReactContext(RuntimeEnvironment.getApplication());
    EventCallbackManager.execEventCallback(1L, "{}");
    EventCallbackManager.reactContext = js.context;
    EventCallbackManager.execEventCallback(1L, "{}");
    // The test expects the event name logosMessage and a map holding the raw event and the handle
    // under wakuPtr.
    assertEquals(List.of("logosMessage {event={}, wakuPtr=1}"), js.events);
  }
}
