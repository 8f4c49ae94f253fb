/*
 * Declares the contract of a React Native native module registered under the name Keycard. A
 * subclass supplies one blocking synchronous check for whether a card is connected. It also
 * supplies asynchronous methods that settle a Promise: starting and stopping NFC, querying NFC
 * state, opening the settings, setting the NFC message and sending a payload. The protected final
 * emit methods let the subclass push events to JavaScript by passing a fixed event name to
 * mEventEmitterCallback.
 */
package com.pritetro;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeKeycardSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "Keycard";

  public NativeKeycardSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    // JavaScript looks up this module by this name.
    return NAME;
  }

  // SYNC METHODS
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean isKeycardConnected();

  // ASYNC METHODS
  @ReactMethod
  public abstract void startNFC(String keycardInstanceUID, Promise promise);

  @ReactMethod
  public abstract void stopNFC(Promise promise);

  @ReactMethod
  public abstract void isNFCEnabled(Promise promise);

  @ReactMethod
  public abstract void isNFCSupported(Promise promise);

  @ReactMethod
  public abstract void openNFCSettings(Promise promise);

  @ReactMethod
  public abstract void setNFCMessage(String message, Promise promise);

  @ReactMethod
  public abstract void send(String payload, Promise promise);

  // EVENT METHODS
  protected final void emitOnKeycardConnected() {
    // Each event name is a fixed literal that must match the name the JavaScript side listens for.
    mEventEmitterCallback.invoke("onKeycardConnected");
  }

  protected final void emitOnKeycardDisconnected() {
    mEventEmitterCallback.invoke("onKeycardDisconnected");
  }

  protected final void emitOnKeycardNFCEnabled() {
    mEventEmitterCallback.invoke("onKeycardNFCEnabled");
  }

  protected final void emitOnKeycardNFCDisabled() {
    mEventEmitterCallback.invoke("onKeycardNFCDisabled");
  }

  protected final void emitOnNFCUserCancelled() {
    mEventEmitterCallback.invoke("onNFCUserCancelled");
  }

  protected final void emitOnNFCTimeout() {
    mEventEmitterCallback.invoke("onNFCTimeout");
  }
}
