/*
 * Tests KeycardModule under Robolectric, with ReactHost playing the JS side. setUp builds the
 * module through KeycardPackage, hooks its event emitter so emitted events land in js.events, and
 * calls initialize so the adapter-state receiver is registered. tearDown reverses this. nfcPresent
 * enables the NFC system feature so an adapter exists. tapCard resumes an activity, starts NFC and
 * dispatches a mock ISO-DEP tag, then returns the shadow of the connected IsoDep so a test can
 * script the card's answers. Each check reads the outcome and first argument of the last settled
 * promise.
 */
package com.pritetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import example.ReactHost;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowIsoDep;

@RunWith(RobolectricTestRunner.class)
public class KeycardModuleTest {
  private ReactHost js;
  private KeycardModule keycard;

  @Before
  public void setUp() throws Exception {
    js = new ReactHost(false);
    keycard = (KeycardModule) new KeycardPackage().createNativeModules(js.context).get(0);
    // The emitter is replaced before initialize, so every event the module emits is recorded.
    js.recordEmitter(keycard);
    keycard.initialize();
  }

  @After
  public void tearDown() {
    keycard.invalidate();
    js.close();
  }

  private NfcAdapter nfcPresent() {
    // Without this feature getDefaultAdapter gives null. The unsupported test relies on that,
    // since it never calls nfcPresent.
    shadowOf(js.context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    return NfcAdapter.getDefaultAdapter(js.context);
  }

  private ShadowIsoDep tapCard(NfcAdapter adapter) {
    // startNFC needs a current activity, and onHostResume makes this resumed activity the current
    // one.
    js.context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
    keycard.startNFC("", js.promise("startNFC"));
    assertEquals("resolve", js.outcome);
    // The mock tag has a one-byte id, the single technology ISO_DEP, and one extras Bundle for
    // that technology.
    shadowOf(adapter).dispatchTagDiscovered(Tag.createMockTag(
        new byte[] {1}, new int[] {TagTechnology.ISO_DEP}, new Bundle[] {new Bundle()}, 0));
    // Reads the package-private field directly, which works because the test shares the module's
    // package.
    return Shadow.extract(keycard.isoDep);
  }

  @Test
  public void reportsWhetherNfcIsSupportedAndEnabled() {
    shadowOf(nfcPresent()).setEnabled(true);
    keycard.isNFCSupported(js.promise("isNFCSupported"));
    assertEquals(true, js.value());
    keycard.isNFCEnabled(js.promise("isNFCEnabled"));
    assertEquals(true, js.value());
  }

  @Test
  public void withoutAdapterNfcIsUnsupportedAndStartRejects() {
    // With no adapter, supported and enabled both resolve false, and startNFC rejects before it
    // looks for an activity.
    keycard.isNFCSupported(js.promise("isNFCSupported"));
    assertEquals(false, js.value());
    keycard.isNFCEnabled(js.promise("isNFCEnabled"));
    assertEquals(false, js.value());
    keycard.startNFC("", js.promise("startNFC"));
    assertEquals(List.of("reject", "NFC_UNSUPPORTED"), List.of(js.outcome, js.value()));
  }

  @Test
  public void tappedCardConnectsAnswersApdusInHexAndStopDisconnects() {
    NfcAdapter adapter = nfcPresent();
    ShadowIsoDep card = tapCard(adapter);
    assertTrue(shadowOf(adapter).isInReaderMode());
    assertTrue(keycard.isKeycardConnected());
    // (byte) 0x90 is needed because 0x90 does not fit in a signed byte. The scripted answer comes
    // back as "0a9000".
    card.setNextTransceiveResponse(new byte[] {0x0a, (byte) 0x90, 0});
    keycard.send("00a40400", js.promise("send"));
    assertEquals(List.of("resolve", "0a9000"), List.of(js.outcome, js.value()));
    keycard.stopNFC(js.promise("stopNFC"));
    assertFalse(shadowOf(adapter).isInReaderMode());
    assertFalse(keycard.isKeycardConnected());
    // Exactly one connected event from the tap and one disconnected event, which stopNFC emits
    // through disconnect.
    assertEquals(List.of("emit onKeycardConnected", "emit onKeycardDisconnected"), js.events);
  }

  @Test
  public void lostCardIsForgottenAndSendRejects() {
    // The test relies on a null queued response making transceive throw IOException, the only path
    // to KEYCARD_LOST.
    tapCard(nfcPresent()).setTransceiveResponseQueue(new LinkedList<>(Arrays.asList((byte[]) null)));
    keycard.send("00", js.promise("send"));
    assertEquals(List.of("reject", "KEYCARD_LOST"), List.of(js.outcome, js.value()));
    assertFalse(keycard.isKeycardConnected());
    // Index 1, because index 0 holds the connected event from the tap.
    assertEquals("emit onKeycardDisconnected", js.events.get(1));
    // The field was cleared by the failed send, so this send rejects without touching a card.
    keycard.send("00", js.promise("send"));
    assertEquals(List.of("reject", "NO_KEYCARD"), List.of(js.outcome, js.value()));
  }

  @Test
  public void startNfcRejectsWithoutCurrentActivity() {
    // An adapter exists, but no activity was resumed, so the current activity is null.
    nfcPresent();
    keycard.startNFC("", js.promise("startNFC"));
    assertEquals(List.of("reject", "NO_ACTIVITY"), List.of(js.outcome, js.value()));
  }

  @Test
  public void settingsMessageAndAdapterStateEvents() {
    keycard.openNFCSettings(js.promise("openNFCSettings"));
    // Robolectric records the settings intent instead of launching it, so its action can be
    // checked.
    assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    keycard.setNFCMessage("Hold your card", js.promise("setNFCMessage"));
    assertEquals("resolve", js.outcome);
    // Of the three broadcasts, STATE_TURNING_ON emits nothing, which leaves two events in order.
    for (int state : new int[] {NfcAdapter.STATE_OFF, NfcAdapter.STATE_TURNING_ON, NfcAdapter.STATE_ON}) {
      js.context.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED).putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, state));
    }
    // Broadcasts reach the receiver on the main looper, so it must be idled before the events are
    // checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("emit onKeycardNFCDisabled", "emit onKeycardNFCEnabled"), js.events);
  }
}
