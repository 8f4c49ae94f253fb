/*
 * JNI bindings of com.zalrador.LogosMessagingModule over the Logos Delivery node library. Each
 * call hands back the library's answer as WakuResult(error, message) or WakuPtr(error, message, ptr).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#include "logosdelivery.h"

#define CTX(ctx) ((void *) (intptr_t) (ctx))
#define UTF(s) (*env)->GetStringUTFChars(env, s, NULL)
#define RELEASE(s, c) (*env)->ReleaseStringUTFChars(env, s, c)
/* The JNI name of LogosMessagingModule's external fun NAME. */
#define BINDING(type, name) JNIEXPORT type JNICALL Java_com_zalrador_LogosMessagingModule_##name

static JavaVM *vm;
static jclass result_class, ptr_class, events_class;
static jmethodID result_init, ptr_init, exec_event;

static jclass global_class(JNIEnv *env, const char *name) {
    jclass local = (*env)->FindClass(env, name);
    return local ? (*env)->NewGlobalRef(env, local) : NULL;
}

/* Runs inside System.loadLibrary, so FindClass sees the module's class loader; a native thread
 * that calls back later would not. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
    JNIEnv *env;
    vm = jvm;
    if ((*jvm)->GetEnv(jvm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    result_class = global_class(env, "com/zalrador/WakuResult");
    ptr_class = global_class(env, "com/zalrador/WakuPtr");
    events_class = global_class(env, "com/zalrador/EventCallbackManager");
    if (!result_class || !ptr_class || !events_class) return JNI_ERR;
    result_init = (*env)->GetMethodID(env, result_class, "<init>", "(ZLjava/lang/String;)V");
    ptr_init = (*env)->GetMethodID(env, ptr_class, "<init>", "(ZLjava/lang/String;J)V");
    exec_event = (*env)->GetStaticMethodID(env, events_class, "execEventCallback", "(JLjava/lang/String;)V");
    return exec_event && result_init && ptr_init ? JNI_VERSION_1_6 : JNI_ERR;
}

static jobject result(JNIEnv *env, int rc, char **msg) {
    jobject res = (*env)->NewObject(env, result_class, result_init, (jboolean) (rc != 0),
                                    (*env)->NewStringUTF(env, *msg ? *msg : ""));
    free(*msg);
    return res;
}

/* Hands a node's event to EventCallbackManager, attaching the calling thread when it is not. */
static void on_event(void *user, const char *event) {
    JNIEnv *env;
    int attach = (*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) == JNI_EDETACHED;
    if (attach && (*vm)->AttachCurrentThread(vm, (void **) &env, NULL) != JNI_OK) return;
    jstring evt = (*env)->NewStringUTF(env, event);
    (*env)->CallStaticVoidMethod(env, events_class, exec_event, (jlong) (intptr_t) user, evt);
    (*env)->DeleteLocalRef(env, evt);
    if (attach) (*vm)->DetachCurrentThread(vm);
}

/* A binding whose function takes the node context alone. */
#define NODE_BINDING(name, call)                                        \
    BINDING(jobject, name)(JNIEnv *env, jobject self, jlong ctx) {      \
        char *msg = NULL;                                               \
        return result(env, call(CTX(ctx), &msg), &msg);                 \
    }

/* A binding whose function takes the node context and one string. */
#define STRING_BINDING(name, call)                                      \
    BINDING(jobject, name)(JNIEnv *env, jobject self, jlong ctx, jstring arg) { \
        const char *a = UTF(arg);                                       \
        char *msg = NULL;                                               \
        int rc = call(CTX(ctx), a, &msg);                               \
        RELEASE(arg, a);                                                \
        return result(env, rc, &msg);                                   \
    }

BINDING(void, wakuSetup)(JNIEnv *env, jobject self) {
    logosdelivery_setup();
}

BINDING(jobject, wakuNew)(JNIEnv *env, jobject self, jstring config) {
    const char *c = UTF(config);
    char *msg = NULL;
    void *ctx = logosdelivery_new(c, &msg);
    RELEASE(config, c);
    jobject res = (*env)->NewObject(env, ptr_class, ptr_init, (jboolean) (ctx == NULL),
                                    (*env)->NewStringUTF(env, msg ? msg : ""), (jlong) (intptr_t) ctx);
    free(msg);
    return res;
}

NODE_BINDING(wakuStart, logosdelivery_start)
NODE_BINDING(wakuStop, logosdelivery_stop)
NODE_BINDING(wakuDestroy, logosdelivery_destroy)
NODE_BINDING(wakuVersion, logosdelivery_version)
NODE_BINDING(wakuListenAddresses, logosdelivery_listen_addresses)

STRING_BINDING(wakuRelaySubscribe, logosdelivery_relay_subscribe)
STRING_BINDING(wakuRelayUnsubscribe, logosdelivery_relay_unsubscribe)
STRING_BINDING(wakuSend, logosdelivery_send)
STRING_BINDING(wakuChannelClose, logosdelivery_channel_close)
STRING_BINDING(wakuSubscribeContentTopic, logosdelivery_subscribe_content_topic)
STRING_BINDING(wakuGetNodeInfo, logosdelivery_get_node_info)

BINDING(void, wakuSetEventCallback)(JNIEnv *env, jobject self, jlong ctx) {
    logosdelivery_set_event_callback(CTX(ctx), on_event, CTX(ctx));
}

BINDING(jobject, wakuConnect)(JNIEnv *env, jobject self, jlong ctx, jstring peer, jint timeoutMs) {
    const char *p = UTF(peer);
    char *msg = NULL;
    int rc = logosdelivery_connect(CTX(ctx), p, timeoutMs, &msg);
    RELEASE(peer, p);
    return result(env, rc, &msg);
}

BINDING(jobject, wakuRelayPublish)(JNIEnv *env, jobject self, jlong ctx, jstring topic, jstring wakuMsg, jint timeoutMs) {
    const char *t = UTF(topic), *m = UTF(wakuMsg);
    char *msg = NULL;
    int rc = logosdelivery_relay_publish(CTX(ctx), t, m, timeoutMs, &msg);
    RELEASE(topic, t);
    RELEASE(wakuMsg, m);
    return result(env, rc, &msg);
}

BINDING(jobject, wakuChannelCreate)(JNIEnv *env, jobject self, jlong ctx, jstring channelId, jstring contentTopic, jstring senderId) {
    const char *id = UTF(channelId), *t = UTF(contentTopic), *s = UTF(senderId);
    char *msg = NULL;
    int rc = logosdelivery_channel_create(CTX(ctx), id, t, s, &msg);
    RELEASE(channelId, id);
    RELEASE(contentTopic, t);
    RELEASE(senderId, s);
    return result(env, rc, &msg);
}

BINDING(jobject, wakuChannelSend)(JNIEnv *env, jobject self, jlong ctx, jstring channelId, jstring messageJson) {
    const char *id = UTF(channelId), *m = UTF(messageJson);
    char *msg = NULL;
    int rc = logosdelivery_channel_send(CTX(ctx), id, m, &msg);
    RELEASE(channelId, id);
    RELEASE(messageJson, m);
    return result(env, rc, &msg);
}

BINDING(jobject, wakuStoreQuery)(JNIEnv *env, jobject self, jlong ctx, jstring jsonQuery, jstring peerAddr, jint timeoutMs) {
    const char *q = UTF(jsonQuery), *p = UTF(peerAddr);
    char *msg = NULL;
    int rc = logosdelivery_store_query(CTX(ctx), q, p, timeoutMs, &msg);
    RELEASE(jsonQuery, q);
    RELEASE(peerAddr, p);
    return result(env, rc, &msg);
}
