/*
 * Connects a React Native JS side to an NFC smart card. startNFC puts the current activity into
 * reader mode for NFC-A and NFC-B, and onTagDiscovered connects an ISO-DEP tag and stores it in
 * isoDep. send passes hex APDUs through that card and resolves with the hex response. isoDep is
 * the only connection state: disconnect clears it and emits a disconnected event, either from
 * stopNFC or after a failed transceive. A receiver registered in initialize and removed in
 * invalidate turns adapter state broadcasts into enabled and disabled events, so invalidate must
 * come after initialize.
 */
package com.pritetro;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.provider.Settings;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.IOException;

/**
 * Talks to a Keycard over NFC: reader mode on the current activity finds the card, and APDUs go to
 * it as hex strings over ISO-DEP.
 */
public class KeycardModule extends NativeKeycardSpec implements NfcAdapter.ReaderCallback {
  // The connected card, or null.
  IsoDep isoDep;

  /**
   * Only the final ON and OFF states raise events, so a transitional state such as
   * STATE_TURNING_ON emits nothing. A broadcast without the extra counts as OFF.
   */
  private final BroadcastReceiver nfcStateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
      if (state == NfcAdapter.STATE_ON) {
        emitOnKeycardNFCEnabled();
      } else if (state == NfcAdapter.STATE_OFF) {
        emitOnKeycardNFCDisabled();
      }
    }
  };

  public KeycardModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  private NfcAdapter adapter() {
    // The adapter is looked up on every call rather than cached. It is null on a device without
    // NFC, and every caller checks for that.
    return NfcAdapter.getDefaultAdapter(getReactApplicationContext());
  }

  @Override
  public void initialize() {
    super.initialize();
    getReactApplicationContext().registerReceiver(nfcStateReceiver,
        new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
  }

  @Override
  public void invalidate() {
    getReactApplicationContext().unregisterReceiver(nfcStateReceiver);
    super.invalidate();
  }

  @Override
  public boolean isKeycardConnected() {
    return isoDep != null;
  }

  @Override
  public void startNFC(String keycardInstanceUID, Promise promise) {
    NfcAdapter adapter = adapter();
    Activity activity = getCurrentActivity();
    if (adapter == null) {
      promise.reject("NFC_UNSUPPORTED", "This device has no NFC adapter");
    } else if (activity == null) {
      promise.reject("NO_ACTIVITY", "No current activity to read NFC in");
    } else {
      // The promise resolves as soon as reader mode is on, before any card is tapped. A card is
      // reported later, through the connected event from onTagDiscovered.
      adapter.enableReaderMode(activity, this,
          NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
      promise.resolve(null);
    }
  }

  @Override
  public void onTagDiscovered(Tag tag) {
    IsoDep card = IsoDep.get(tag);
    // IsoDep.get gives null for a tag without ISO-DEP, and such tags are ignored. A failed connect
    // also returns without touching isoDep or emitting anything.
    if (card == null) return;
    try {
      card.connect();
    } catch (IOException e) {
      return;
    }
    // The card is stored only after connect succeeds, so isKeycardConnected and send never see an
    // unconnected card.
    isoDep = card;
    emitOnKeycardConnected();
  }

  @Override
  public void stopNFC(Promise promise) {
    NfcAdapter adapter = adapter();
    Activity activity = getCurrentActivity();
    // Reader mode is switched off only when both the adapter and the activity exist. The card is
    // still disconnected and the promise resolved in every case, so stopNFC never rejects.
    if (adapter != null && activity != null) {
      adapter.disableReaderMode(activity);
    }
    disconnect();
    promise.resolve(null);
  }

  private void disconnect() {
    // With no card there is nothing to close and no disconnected event, so a second stopNFC emits
    // nothing.
    if (isoDep == null) return;
    try {
      isoDep.close();
    } catch (IOException ignored) {
      // The card is gone either way.
    }
    // The field is cleared and the event emitted even when close threw.
    isoDep = null;
    emitOnKeycardDisconnected();
  }

  @Override
  public void isNFCEnabled(Promise promise) {
    NfcAdapter adapter = adapter();
    // Resolves false both when there is no adapter and when the adapter is switched off.
    promise.resolve(adapter != null && adapter.isEnabled());
  }

  @Override
  public void isNFCSupported(Promise promise) {
    promise.resolve(adapter() != null);
  }

  @Override
  public void openNFCSettings(Promise promise) {
    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
    // context; Android refuses the start without it.
    getReactApplicationContext().startActivity(
        new Intent(Settings.ACTION_NFC_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    promise.resolve(null);
  }

  @Override
  public void setNFCMessage(String message, Promise promise) {
    // Android has no system NFC sheet whose text could be set, so there is nothing to show it in.
    promise.resolve(null);
  }

  @Override
  public void send(String payload, Promise promise) {
    // The field is read once, so the null check and the transceive use the same card even if a
    // disconnect clears the field in between.
    IsoDep card = isoDep;
    if (card == null) {
      promise.reject("NO_KEYCARD", "No Keycard is connected");
      return;
    }
    try {
      // Example: "00a40400" becomes bytes 00 a4 04 00, and a response of 0x0a 0x90 0x00 resolves
      // as "0a9000".
      promise.resolve(toHex(card.transceive(fromHex(payload))));
    } catch (NumberFormatException e) {
      promise.reject("INVALID_APDU", e);
    } catch (IOException e) {
      disconnect();
      promise.reject("KEYCARD_LOST", e);
    }
  }

  private static byte[] fromHex(String hex) {
    // The length is halved with integer division, so an odd trailing digit is dropped: "abc" gives
    // the single byte 0xab.
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      // Radix 16 accepts both upper- and lower-case digits.
      bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    return bytes;
  }

  private static String toHex(byte[] bytes) {
    StringBuilder hex = new StringBuilder();
    for (byte b : bytes) {
      // %02x formats a negative byte as its unsigned value, so (byte) 0x90 gives "90" and not a
      // sign-extended string. An empty response gives "".
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }
}
