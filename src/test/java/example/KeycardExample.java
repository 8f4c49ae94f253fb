/*
 * Runs a whole Keycard session with ReactHost printing every settled promise and emitted event, so
 * the output shows what JS would receive; nothing is asserted. The NFC feature and adapter are
 * enabled and an activity is resumed before the module is built. The emitter is then wired and the
 * receiver registered. A tag with a four-byte id is tapped, and one response is scripted per APDU
 * through the IsoDep shadow.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import com.pritetro.KeycardModule;
import com.pritetro.KeycardPackage;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadow.api.Shadow;

/** Plays the JS side of Keycard: NFC started, a card tapped, two APDUs, NFC stopped, the adapter off and on. */
@RunWith(RobolectricTestRunner.class)
public class KeycardExample {
  @Test
  public void run() throws Exception {
    // try-with-resources closes the static Arguments mock even if a step throws.
    try (ReactHost js = new ReactHost(true)) {
      shadowOf(js.context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
      NfcAdapter adapter = NfcAdapter.getDefaultAdapter(js.context);
      shadowOf(adapter).setEnabled(true);
      js.context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
      KeycardModule keycard = (KeycardModule) new KeycardPackage().createNativeModules(js.context).get(0);
      js.recordEmitter(keycard);
      keycard.initialize();
      keycard.isNFCSupported(js.promise("isNFCSupported"));
      keycard.isNFCEnabled(js.promise("isNFCEnabled"));
      keycard.startNFC("", js.promise("startNFC"));
      shadowOf(adapter).dispatchTagDiscovered(Tag.createMockTag(
          new byte[] {1, 2, 3, 4}, new int[] {TagTechnology.ISO_DEP}, new Bundle[] {new Bundle()}, 0));
      System.out.println("isKeycardConnected: " + keycard.isKeycardConnected());
      // The example lives in another package, so it reaches the package-private field through
      // reflection.
      Field isoDep = KeycardModule.class.getDeclaredField("isoDep");
      isoDep.setAccessible(true);
      ShadowIsoDep card = Shadow.extract(isoDep.get(keycard));
      // Each send consumes the next scripted response, so one is set before each APDU. SELECT
      // should print "9000" and GET STATUS "0a0b9000".
      card.setNextTransceiveResponse(new byte[] {(byte) 0x90, 0});
      keycard.send("00a4040009a00000080400010101", js.promise("send SELECT"));
      card.setNextTransceiveResponse(new byte[] {0x0a, 0x0b, (byte) 0x90, 0});
      keycard.send("80f2000000", js.promise("send GET STATUS"));
      // Switches off reader mode, closes the card and prints the disconnected event.
      keycard.stopNFC(js.promise("stopNFC"));
      for (int state : new int[] {NfcAdapter.STATE_OFF, NfcAdapter.STATE_ON}) {
        js.context.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
            .putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, state));
        // Idling after each broadcast prints the disabled event before the enabled one.
        shadowOf(Looper.getMainLooper()).idle();
      }
      // Unregisters the receiver before the host is closed.
      keycard.invalidate();
    }
  }
}
