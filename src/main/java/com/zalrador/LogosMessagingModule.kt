/*
 * Exposes the native delivery node to JS as promise-based methods covering lifecycle, relay,
 * channels, store queries and node info. Each method parses the ctx string into a Long and calls
 * the matching external function. When the returned error flag is set, it rejects with a fixed
 * code and the native message. Otherwise it resolves with null or with that message. setup must
 * succeed before any external call so the libraries are loaded, and new_ supplies the ctx string
 * that the other methods take. Construction hands the React context to EventCallbackManager so
 * native events can reach JS.
 */
package com.zalrador

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

import java.math.BigInteger

import org.json.JSONException

// React Native `LogosMessaging` module backed by JNI bindings to the native delivery library.
// Node contexts travel to and from JS as decimal strings of the native pointer.
// Events are emitted to JS via EventCallbackManager.
class LogosMessagingModule(var reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * Library loading is process-wide rather than per module instance, so several module instances
     * load at most once.
     */
    companion object {
        /**
         * Volatile makes the flag written inside the synchronized method visible to later
         * fast-path reads on other threads.
         */
        @Volatile
        private var libsLoaded = false

        // Load the native libraries once, dependencies first.
        @Synchronized
        fun ensureLibsLoaded() {
            // Fast path for repeated setup calls once all four libraries are in.
            if (libsLoaded) return
            // If any load throws, the flag stays false and the next setup retries the whole
            // sequence. Already-loaded names are ignored by System.loadLibrary.
            System.loadLibrary("c++_shared")
            System.loadLibrary("rln")
            System.loadLibrary("logosdelivery")
            System.loadLibrary("logos_messaging_jni")
            // Set only after all four loads returned without throwing.
            libsLoaded = true
        }
    }

    /**
     * Runs on each construction, so the most recently created module's context receives events.
     * Until this runs, EventCallbackManager drops every event.
     */
    init {
        EventCallbackManager.reactContext = reactContext
    }

    /**
     * The name JS uses to look up this module.
     */
    override fun getName(): String = "LogosMessaging"

    // Load the native libraries and run the native setup.
    @ReactMethod
    fun setup(promise: Promise) {
        // Throwable is caught because a missing library surfaces as UnsatisfiedLinkError, an Error
        // rather than an Exception.
        try {
            ensureLibsLoaded()
        } catch (t: Throwable) {
            return promise.reject("loadlib", "Logos Delivery native library unavailable: " + t.message)
        }
        // Runs on every setup call, not only the first one that loads the libraries.
        wakuSetup()
        promise.resolve(null)
    }

    // Build the node from the JS config, register the event callback and return the context pointer.
    @ReactMethod
    fun new_(config: ReadableMap, promise: Promise) {
        // The map is serialized to a string because the native side takes its config as a string.
        val ptr = wakuNew(stringifyReadableMap(config))
        // A zero pointer counts as failure even when the error flag is clear. The reject message
        // depends on which of the two conditions fired.
        if (ptr.error || ptr.ptr == 0L) {
            return promise.reject("waku_new", if (ptr.error) ptr.errorMessage else "node creation returned null (config rejected)")
        }
        // The callback is registered only for a nonzero pointer, before JS receives ctx. Events
        // can therefore arrive tagged with a wakuPtr that JS has not seen yet.
        wakuSetEventCallback(ptr.ptr)
        // A decimal string keeps all 64 bits, which a JS double could not hold above 2^53. The
        // value is signed: a pointer of -1L becomes "-1", and BigInteger("-1").toLong() gives -1L
        // back.
        promise.resolve(BigInteger.valueOf(ptr.ptr).toString())
    }

    // Start the node.
    @ReactMethod
    fun start(ctx: String, promise: Promise) {
        // A ctx that is not a decimal integer makes the BigInteger constructor throw
        // NumberFormatException before the native call. Values outside the Long range keep only
        // their low 64 bits.
        val res = wakuStart(BigInteger(ctx).toLong())
        if (res.error) {
            promise.reject("waku_start", res.message)
        } else {
            promise.resolve(null)
        }
    }

    // Subscribe to a content topic; resolves with the native result message.
    @ReactMethod
    fun subscribeContentTopic(ctx: String, contentTopic: String, promise: Promise) {
        val res = wakuSubscribeContentTopic(BigInteger(ctx).toLong(), contentTopic)
        if (res.error) {
            // Channel and subscription calls reject with "logosdelivery_" codes, and the rest use
            // "waku_" codes.
            promise.reject("logosdelivery_subscribe", res.message)
        } else {
            promise.resolve(res.message)
        }
    }

    // Return the requested node info item.
    @ReactMethod
    fun getNodeInfo(ctx: String, nodeInfoId: String, promise: Promise) {
        // nodeInfoId is passed through unchanged; which ids are valid is decided natively.
        val res = wakuGetNodeInfo(BigInteger(ctx).toLong(), nodeInfoId)
        if (res.error) {
            promise.reject("waku_get_node_info", res.message)
        } else {
            promise.resolve(res.message)
        }
    }

    // Return the native library version string.
    @ReactMethod
    fun version(ctx: String, promise: Promise) {
        val res = wakuVersion(BigInteger(ctx).toLong())
        if (res.error) {
            promise.reject("waku_version", res.message)
        } else {
            promise.resolve(res.message)
        }
    }

    // Stop the node.
    @ReactMethod
    fun stop(ctx: String, promise: Promise) {
        val res = wakuStop(BigInteger(ctx).toLong())
        if (res.error) {
            promise.reject("waku_stop", res.message)
        } else {
            promise.resolve(null)
        }
    }

    /**
     * Nothing on the Kotlin side is released or invalidated, so the ctx string held by JS is still
     * parseable afterwards.
     */
    @ReactMethod
    fun destroy(ctx: String, promise: Promise) {
        val res = wakuDestroy(BigInteger(ctx).toLong())
        if (res.error) {
            promise.reject("waku_destroy", res.message)
        } else {
            promise.resolve(null)
        }
    }

    @ReactMethod
    @Throws(JSONException::class)
    fun listenAddresses(ctx: String, promise: Promise) {
        val res = wakuListenAddresses(BigInteger(ctx).toLong())
        if (res.error) {
            promise.reject("waku_listen_addresses", res.message)
        } else {
            // Result arrives as a JSON array string; parse into a writable array for JS.
            promise.resolve(convertStringToArray(res.message))
        }
    }

    @ReactMethod
    fun connect(ctx: String, peerMultiAddr: String, timeoutMs: Int, promise: Promise) {
        // timeoutMs is passed unchanged; its meaning, including for zero or negative values, is
        // decided natively.
        val res = wakuConnect(BigInteger(ctx).toLong(), peerMultiAddr, timeoutMs)
        if (res.error) {
            promise.reject("waku_connect", res.message)
        } else {
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun relaySubscribe(ctx: String, topic: String, promise: Promise) {
        // Relay topic subscription resolves with null and discards the success message, unlike
        // subscribeContentTopic.
        val res = wakuRelaySubscribe(BigInteger(ctx).toLong(), topic)
        if (res.error) {
            promise.reject("waku_relay_subscribe", res.message)
        } else {
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun relayUnsubscribe(ctx: String, topic: String, promise: Promise) {
        val res = wakuRelayUnsubscribe(BigInteger(ctx).toLong(), topic)
        if (res.error) {
            promise.reject("waku_relay_unsubscribe", res.message)
        } else {
            promise.resolve(null)
        }
    }

    // Raw JSON-message send; resolves once the native call returns without error.
    @ReactMethod
    fun send(ctx: String, messageJson: String, promise: Promise) {
        // messageJson goes to native code as given, with no parsing or validation here.
        val res = wakuSend(BigInteger(ctx).toLong(), messageJson)
        if (res.error) {
            promise.reject("waku_send", res.message)
        } else {
            promise.resolve(null)
        }
    }

    // Channel API: thin wrappers over the native channel create/send/close calls.
    @ReactMethod
    fun channelCreate(ctx: String, channelId: String, contentTopic: String, senderId: String, promise: Promise) {
        val res = wakuChannelCreate(BigInteger(ctx).toLong(), channelId, contentTopic, senderId)
        if (res.error) {
            promise.reject("logosdelivery_channel_create", res.message)
        } else {
            // Resolves with the native message on success, which JS receives as a string.
            promise.resolve(res.message)
        }
    }

    @ReactMethod
    fun channelSend(ctx: String, channelId: String, messageJson: String, promise: Promise) {
        val res = wakuChannelSend(BigInteger(ctx).toLong(), channelId, messageJson)
        if (res.error) {
            promise.reject("logosdelivery_channel_send", res.message)
        } else {
            promise.resolve(res.message)
        }
    }

    @ReactMethod
    fun channelClose(ctx: String, channelId: String, promise: Promise) {
        // Closing resolves with null, unlike create and send, which return the native message.
        val res = wakuChannelClose(BigInteger(ctx).toLong(), channelId)
        if (res.error) {
            promise.reject("logosdelivery_channel_close", res.message)
        } else {
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun relayPublish(ctx: String, topic: String, msg: ReadableMap, timeoutMs: Int, promise: Promise) {
        // Unlike send, the message arrives as a map and is serialized here before the native call.
        val res = wakuRelayPublish(BigInteger(ctx).toLong(), topic, stringifyReadableMap(msg), timeoutMs)
        if (res.error) {
            promise.reject("waku_relay_publish", res.message)
        } else {
            promise.resolve(null)
        }
    }

    // Store-protocol history query. Resolves with the response JSON string.
    @ReactMethod
    fun storeQuery(ctx: String, jsonQuery: String, peerAddr: String, timeoutMs: Int, promise: Promise) {
        // jsonQuery and peerAddr are passed unchanged; any empty-string handling happens natively.
        val res = wakuStoreQuery(BigInteger(ctx).toLong(), jsonQuery, peerAddr, timeoutMs)
        if (res.error) {
            promise.reject("waku_store_query", res.message)
        } else {
            promise.resolve(res.message)
        }
    }

    // These methods are required for sub-classes of NativeEventEmitter or NativeAppEventEmitter in JS.
    @ReactMethod
    fun addListener(eventName: String) {}

    /**
     * No-ops: EventCallbackManager emits every event regardless of how many JS listeners are
     * registered.
     */
    @ReactMethod
    fun removeListeners(count: Int) {}

    /**
     * JNI binds these on first call to the loaded libraries. Calling any of them before a
     * successful setup throws UnsatisfiedLinkError.
     */
    external fun wakuSetup()
    external fun wakuNew(configJson: String): WakuPtr
    external fun wakuStart(ctx: Long): WakuResult
    external fun wakuStop(ctx: Long): WakuResult
    external fun wakuDestroy(ctx: Long): WakuResult
    external fun wakuVersion(ctx: Long): WakuResult
    /**
     * Returns no result, so new_ has no registration failure to check.
     */
    external fun wakuSetEventCallback(ctx: Long)
    external fun wakuRelaySubscribe(ctx: Long, topic: String): WakuResult
    external fun wakuRelayUnsubscribe(ctx: Long, topic: String): WakuResult
    external fun wakuListenAddresses(ctx: Long): WakuResult
    external fun wakuConnect(ctx: Long, peerMultiAddr: String, timeoutMs: Int): WakuResult
    external fun wakuRelayPublish(ctx: Long, topic: String, wakuMsg: String, timeoutMs: Int): WakuResult
    external fun wakuSend(ctx: Long, messageJson: String): WakuResult
    external fun wakuChannelCreate(ctx: Long, channelId: String, contentTopic: String, senderId: String): WakuResult
    external fun wakuChannelSend(ctx: Long, channelId: String, messageJson: String): WakuResult
    external fun wakuChannelClose(ctx: Long, channelId: String): WakuResult
    external fun wakuSubscribeContentTopic(ctx: Long, contentTopic: String): WakuResult
    external fun wakuGetNodeInfo(ctx: Long, nodeInfoId: String): WakuResult
    external fun wakuStoreQuery(ctx: Long, jsonQuery: String, peerAddr: String, timeoutMs: Int): WakuResult
}
