package com.zalrador

import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext

// Receives raw event payloads from the JNI layer and forwards them to JS as
// `logosMessage` device events.
class EventCallbackManager {

    companion object {
        lateinit var reactContext: ReactContext

        @JvmStatic
        fun execEventCallback(wakuPtr: Long, evt: String) {
            // Called from native code: any failure drops the event instead of letting
            // a throwable escape into the native caller.
            try {
                // Native events can arrive before any module instance has set the context, and
                // reading an unset lateinit property would throw.
                if (!::reactContext.isInitialized) return
                val ctx = reactContext
                // Emitting without an active React instance cannot reach JS, so the event is
                // dropped quietly.
                if (!ctx.hasActiveReactInstance()) {
                    return
                }
                val params = Arguments.createMap().apply {
                    putString("wakuPtr", wakuPtr.toString())
                    putString("event", evt)
                }
                ctx.emitDeviceEvent("logosMessage", params)
            } catch (t: Throwable) {
                Log.w("LogosMessaging", "event dropped: $t")
            }
        }
    }
}
