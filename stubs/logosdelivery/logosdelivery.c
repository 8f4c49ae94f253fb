/*
 * Stand-in for liblogosdelivery, the Logos Delivery node library (see README). It is no p2p node:
 * its nodes live in this process, `connect` links two of them, and a message reaches the sender
 * and the nodes linked to it, which store it and hand it to the event callback when subscribed.
 */
#define _GNU_SOURCE
#include <ctype.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "logosdelivery.h"

#define MAX 16
#define MAX_STORED 64

struct channel {
    char *id, *content_topic, *sender;
    int sent;
};

struct node {
    int id, started;
    char addr[160];
    char *relay_topics[MAX], *content_topics[MAX];
    struct node *links[MAX];
    char *stored[MAX_STORED], *stored_topics[MAX_STORED];
    int stored_count;
    struct channel channels[MAX];
    logosdelivery_event_cb cb;
    void *user;
};

static struct node *nodes[MAX];
static int ready, last_id;

static int answer(char **msg, int rc, const char *fmt, ...) {
    va_list args;
    va_start(args, fmt);
    if (vasprintf(msg, fmt, args) < 0) *msg = NULL;
    va_end(args);
    return rc;
}

static struct node *find(void *ctx) {
    for (int i = 0; i < MAX; i++)
        if (ctx && nodes[i] == ctx) return nodes[i];
    return NULL;
}

static struct node *lookup(void *ctx, char **msg) {
    struct node *n = find(ctx);
    if (!n) answer(msg, 1, "unknown node context");
    return n;
}

static struct node *started(void *ctx, char **msg) {
    struct node *n = lookup(ctx, msg);
    if (n && !n->started) {
        answer(msg, 1, "node %d is not started", n->id);
        return NULL;
    }
    return n;
}

static struct node *at_address(const char *addr) {
    for (int i = 0; i < MAX; i++)
        if (nodes[i] && strcmp(nodes[i]->addr, addr) == 0) return nodes[i];
    return NULL;
}

static int contains(char **set, const char *s) {
    for (int i = 0; i < MAX; i++)
        if (set[i] && strcmp(set[i], s) == 0) return 1;
    return 0;
}

static int put(void **slots, void *item) {
    for (int i = 0; i < MAX; i++)
        if (slots[i] == item) return 0;
    for (int i = 0; i < MAX; i++)
        if (!slots[i]) {
            slots[i] = item;
            return 0;
        }
    return 1;
}

static int add(char **set, const char *s) {
    if (contains(set, s)) return 0;
    char *copy = strdup(s);
    if (put((void **) set, copy) == 0) return 0;
    free(copy);
    return 1;
}

static void drop(char **set, const char *s) {
    for (int i = 0; i < MAX; i++)
        if (set[i] && strcmp(set[i], s) == 0) {
            free(set[i]);
            set[i] = NULL;
        }
}

/* Copies the value of "key" (a string's text, unescaped, or a bare token) into out; 0 when the
 * key is absent. */
static int json_get(const char *json, const char *key, char *out, size_t size) {
    char quoted[128];
    snprintf(quoted, sizeof quoted, "\"%s\"", key);
    const char *p = strstr(json, quoted);
    if (!p) return 0;
    p += strlen(quoted);
    while (isspace((unsigned char) *p) || *p == ':') p++;
    int in_string = *p == '"';
    size_t len = 0;
    for (p += in_string; *p && len + 1 < size; p++) {
        if (in_string ? *p == '"' : strchr(",}] \t\r\n", *p) != NULL) break;
        if (in_string && *p == '\\' && p[1]) p++;
        out[len++] = *p;
    }
    out[len] = '\0';
    return 1;
}

/* Stores the message at the sender and each node linked to it, and hands it as an event to those
 * of them subscribed to the topic: a pubsub topic for relay, else a content topic. */
static void publish(struct node *from, int relay, const char *topic, const char *content_topic, const char *message) {
    struct node *group[MAX + 1] = {from};
    int count = 1;
    for (int i = 0; i < MAX; i++)
        if (from->links[i]) group[count++] = from->links[i];
    for (int i = 0; i < count; i++) {
        struct node *n = group[i];
        if (n->stored_count < MAX_STORED) {
            n->stored[n->stored_count] = strdup(message);
            n->stored_topics[n->stored_count++] = strdup(content_topic);
        }
        if (n->cb && contains(relay ? n->relay_topics : n->content_topics, topic)) {
            char *event;
            if (asprintf(&event, "{\"eventType\":\"message\",\"%s\":\"%s\",\"message\":%s}",
                         relay ? "pubsubTopic" : "contentTopic", topic, message) < 0) continue;
            n->cb(n->user, event);
            free(event);
        }
    }
}

void logosdelivery_setup(void) {
    ready = 1;
}

void *logosdelivery_new(const char *config_json, char **msg) {
    char host[64] = "127.0.0.1", port[16] = "60000";
    size_t len = strlen(config_json);
    while (len && isspace((unsigned char) config_json[len - 1])) len--;
    while (len && isspace((unsigned char) *config_json)) config_json++, len--;
    if (!ready) return answer(msg, 1, "library is not set up"), NULL;
    if (!len || *config_json != '{' || config_json[len - 1] != '}')
        return answer(msg, 1, "config is not a JSON object"), NULL;
    json_get(config_json, "host", host, sizeof host);
    json_get(config_json, "port", port, sizeof port);
    struct node *n = calloc(1, sizeof *n);
    n->id = ++last_id;
    snprintf(n->addr, sizeof n->addr, "/ip4/%s/tcp/%d", host, atoi(port));
    if (at_address(n->addr) || put((void **) nodes, n)) {
        answer(msg, 1, "cannot listen on %s", n->addr);
        free(n);
        return NULL;
    }
    answer(msg, 0, "node %d", n->id);
    return n;
}

int logosdelivery_start(void *ctx, char **msg) {
    struct node *n = lookup(ctx, msg);
    if (!n) return 1;
    n->started = 1;
    return answer(msg, 0, "node %d started", n->id);
}

int logosdelivery_stop(void *ctx, char **msg) {
    struct node *n = lookup(ctx, msg);
    if (!n) return 1;
    n->started = 0;
    return answer(msg, 0, "node %d stopped", n->id);
}

int logosdelivery_destroy(void *ctx, char **msg) {
    struct node *n = lookup(ctx, msg);
    if (!n) return 1;
    for (int i = 0; i < MAX; i++) {
        if (nodes[i] == n) nodes[i] = NULL;
        for (int j = 0; nodes[i] && j < MAX; j++)
            if (nodes[i]->links[j] == n) nodes[i]->links[j] = NULL;
        free(n->relay_topics[i]);
        free(n->content_topics[i]);
        free(n->channels[i].id);
        free(n->channels[i].content_topic);
        free(n->channels[i].sender);
    }
    for (int i = 0; i < n->stored_count; i++) {
        free(n->stored[i]);
        free(n->stored_topics[i]);
    }
    int id = n->id;
    free(n);
    return answer(msg, 0, "node %d destroyed", id);
}

int logosdelivery_version(void *ctx, char **msg) {
    return lookup(ctx, msg) ? answer(msg, 0, "v0.1.0-stand-in") : 1;
}

void logosdelivery_set_event_callback(void *ctx, logosdelivery_event_cb cb, void *user) {
    struct node *n = find(ctx);
    if (n) {
        n->cb = cb;
        n->user = user;
    }
}

int logosdelivery_relay_subscribe(void *ctx, const char *pubsub_topic, char **msg) {
    struct node *n = started(ctx, msg);
    if (!n) return 1;
    if (add(n->relay_topics, pubsub_topic)) return answer(msg, 1, "too many pubsub topics");
    return answer(msg, 0, "subscribed to %s", pubsub_topic);
}

int logosdelivery_relay_unsubscribe(void *ctx, const char *pubsub_topic, char **msg) {
    struct node *n = started(ctx, msg);
    if (!n) return 1;
    drop(n->relay_topics, pubsub_topic);
    return answer(msg, 0, "unsubscribed from %s", pubsub_topic);
}

int logosdelivery_listen_addresses(void *ctx, char **msg) {
    struct node *n = lookup(ctx, msg);
    return n ? answer(msg, 0, "[\"%s\"]", n->addr) : 1;
}

int logosdelivery_connect(void *ctx, const char *peer_multiaddr, int timeout_ms, char **msg) {
    struct node *n = started(ctx, msg);
    if (!n) return 1;
    struct node *peer = at_address(peer_multiaddr);
    if (!peer || peer == n || !peer->started)
        return answer(msg, 1, "no peer reachable at %s within %d ms", peer_multiaddr, timeout_ms);
    if (put((void **) n->links, peer) || put((void **) peer->links, n)) return answer(msg, 1, "too many peers");
    return answer(msg, 0, "connected to %s", peer_multiaddr);
}

int logosdelivery_relay_publish(void *ctx, const char *pubsub_topic, const char *message_json, int timeout_ms, char **msg) {
    char content_topic[256] = "";
    struct node *n = started(ctx, msg);
    if (!n) return 1;
    json_get(message_json, "contentTopic", content_topic, sizeof content_topic);
    publish(n, 1, pubsub_topic, content_topic, message_json);
    return answer(msg, 0, "published on %s", pubsub_topic);
}

int logosdelivery_send(void *ctx, const char *message_json, char **msg) {
    char content_topic[256];
    struct node *n = started(ctx, msg);
    if (!n) return 1;
    if (!json_get(message_json, "contentTopic", content_topic, sizeof content_topic))
        return answer(msg, 1, "message has no contentTopic");
    publish(n, 0, content_topic, content_topic, message_json);
    return answer(msg, 0, "sent on %s", content_topic);
}

int logosdelivery_subscribe_content_topic(void *ctx, const char *content_topic, char **msg) {
    struct node *n = started(ctx, msg);
    if (!n) return 1;
    if (add(n->content_topics, content_topic)) return answer(msg, 1, "too many content topics");
    return answer(msg, 0, "subscribed to %s", content_topic);
}

static struct channel *channel(struct node *n, const char *channel_id) {
    for (int i = 0; i < MAX; i++)
        if (n->channels[i].id && strcmp(n->channels[i].id, channel_id) == 0) return &n->channels[i];
    return NULL;
}

int logosdelivery_channel_create(void *ctx, const char *channel_id, const char *content_topic, const char *sender_id, char **msg) {
    struct node *n = started(ctx, msg);
    if (!n) return 1;
    if (channel(n, channel_id)) return answer(msg, 1, "channel %s exists", channel_id);
    for (int i = 0; i < MAX; i++)
        if (!n->channels[i].id) {
            n->channels[i] = (struct channel) {strdup(channel_id), strdup(content_topic), strdup(sender_id), 0};
            return answer(msg, 0, "%s", channel_id);
        }
    return answer(msg, 1, "too many channels");
}

int logosdelivery_channel_send(void *ctx, const char *channel_id, const char *message_json, char **msg) {
    struct node *n = started(ctx, msg);
    if (!n) return 1;
    struct channel *c = channel(n, channel_id);
    if (!c) return answer(msg, 1, "unknown channel %s", channel_id);
    char *wrapped;
    if (asprintf(&wrapped, "{\"channelId\":\"%s\",\"senderId\":\"%s\",\"contentTopic\":\"%s\",\"payload\":%s}",
                 c->id, c->sender, c->content_topic, message_json) < 0) return answer(msg, 1, "out of memory");
    publish(n, 0, c->content_topic, c->content_topic, wrapped);
    free(wrapped);
    return answer(msg, 0, "%d", ++c->sent);
}

int logosdelivery_channel_close(void *ctx, const char *channel_id, char **msg) {
    struct node *n = started(ctx, msg);
    if (!n) return 1;
    struct channel *c = channel(n, channel_id);
    if (!c) return answer(msg, 1, "unknown channel %s", channel_id);
    free(c->id);
    free(c->content_topic);
    free(c->sender);
    *c = (struct channel) {0};
    return answer(msg, 0, "closed %s", channel_id);
}

int logosdelivery_get_node_info(void *ctx, const char *node_info_id, char **msg) {
    struct node *n = lookup(ctx, msg);
    if (!n) return 1;
    if (strcmp(node_info_id, "peerId") == 0) return answer(msg, 0, "node-%d", n->id);
    if (strcmp(node_info_id, "listenAddress") == 0) return answer(msg, 0, "%s", n->addr);
    if (strcmp(node_info_id, "state") == 0) return answer(msg, 0, n->started ? "started" : "stopped");
    return answer(msg, 1, "unknown node info id %s", node_info_id);
}

/* Answers the messages that the peer stored whose content topic the query names, in quotes. */
int logosdelivery_store_query(void *ctx, const char *query_json, const char *peer_addr, int timeout_ms, char **msg) {
    if (!started(ctx, msg)) return 1;
    struct node *peer = at_address(peer_addr);
    if (!peer) return answer(msg, 1, "no store peer at %s within %d ms", peer_addr, timeout_ms);
    size_t size = 32;
    for (int i = 0; i < peer->stored_count; i++) size += strlen(peer->stored[i]) + 1;
    char *out = malloc(size), quoted[260];
    strcpy(out, "{\"messages\":[");
    for (int i = 0; i < peer->stored_count; i++) {
        snprintf(quoted, sizeof quoted, "\"%s\"", peer->stored_topics[i]);
        if (!*peer->stored_topics[i] || !strstr(query_json, quoted)) continue;
        if (out[strlen(out) - 1] != '[') strcat(out, ",");
        strcat(out, peer->stored[i]);
    }
    strcat(out, "]}");
    *msg = out;
    return 0;
}
