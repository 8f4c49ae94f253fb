/*
 * Stand-in for the C API of liblogosdelivery, the Logos Delivery node library (see README).
 * Each call returns 0 on success; *msg receives malloc'd text, the call's result or its error,
 * which the caller frees.
 */
#ifndef LOGOSDELIVERY_H
#define LOGOSDELIVERY_H

typedef void (*logosdelivery_event_cb)(void *user, const char *event);

void logosdelivery_setup(void);
void *logosdelivery_new(const char *config_json, char **msg);
int logosdelivery_start(void *ctx, char **msg);
int logosdelivery_stop(void *ctx, char **msg);
int logosdelivery_destroy(void *ctx, char **msg);
int logosdelivery_version(void *ctx, char **msg);
void logosdelivery_set_event_callback(void *ctx, logosdelivery_event_cb cb, void *user);
int logosdelivery_relay_subscribe(void *ctx, const char *pubsub_topic, char **msg);
int logosdelivery_relay_unsubscribe(void *ctx, const char *pubsub_topic, char **msg);
int logosdelivery_listen_addresses(void *ctx, char **msg);
int logosdelivery_connect(void *ctx, const char *peer_multiaddr, int timeout_ms, char **msg);
int logosdelivery_relay_publish(void *ctx, const char *pubsub_topic, const char *message_json, int timeout_ms, char **msg);
int logosdelivery_send(void *ctx, const char *message_json, char **msg);
int logosdelivery_channel_create(void *ctx, const char *channel_id, const char *content_topic, const char *sender_id, char **msg);
int logosdelivery_channel_send(void *ctx, const char *channel_id, const char *message_json, char **msg);
int logosdelivery_channel_close(void *ctx, const char *channel_id, char **msg);
int logosdelivery_subscribe_content_topic(void *ctx, const char *content_topic, char **msg);
int logosdelivery_get_node_info(void *ctx, const char *node_info_id, char **msg);
int logosdelivery_store_query(void *ctx, const char *query_json, const char *peer_addr, int timeout_ms, char **msg);

#endif
