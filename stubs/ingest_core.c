/*
 * Stand-in for the native core library and the ingest service behind it: it is not the real
 * core. It keeps clients and channels in memory, behind one mutex, and answers every native
 * method of FFIBootstrap, FFIClient and FFIChannel with the JSON that FFIUtil.getFFIResult reads:
 * {"result": ...} or {"errorCodeName": ..., "message": ...}. Appended rows stay pending until a
 * flush, a close with flush, or one second of waiting commits them; as it commits at once, it
 * never answers with a wait-for-flush timeout. No client or channel is ever freed, so an old
 * handle never points at freed memory.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define AUTO_COMMIT_MS 1000
/* Handles are the addresses of the structs below. */
#define CLIENT_AT(ptr) ((client *)(intptr_t)(ptr))
#define CHANNEL_AT(ptr) ((channel *)(intptr_t)(ptr))

typedef struct channel {
  struct client *client;
  struct channel *next;
  char *name;
  char *committed_token; /* NULL until a token is committed */
  char *pending_token; /* end token of the last pending batch */
  long long pending_rows;
  long long pending_since_ms;
  int closed;
  int valid; /* 0 once dropped or replaced */
} channel;

typedef struct client {
  char *name, *db, *schema, *pipe;
  int closed;
  channel *channels;
} client;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* A growing JSON text. */
typedef struct {
  char *s;
  size_t len, cap;
} buf;

static void put(buf *b, const char *s, size_t n) {
  if (b->len + n + 1 > b->cap) {
    b->cap = (b->len + n + 1) * 2;
    b->s = realloc(b->s, b->cap);
  }
  memcpy(b->s + b->len, s, n);
  b->len += n;
  b->s[b->len] = 0;
}

static void puts_(buf *b, const char *s) { put(b, s, strlen(s)); }

/* Writes s as a JSON string, or null. */
static void put_str(buf *b, const char *s) {
  if (!s) {
    puts_(b, "null");
    return;
  }
  puts_(b, "\"");
  for (; *s; s++) {
    char esc[8];
    unsigned char c = (unsigned char)*s;
    if (c == '"' || c == '\\') {
      esc[0] = '\\';
      esc[1] = c;
      put(b, esc, 2);
    } else if (c < 0x20) {
      snprintf(esc, sizeof esc, "\\u%04x", c);
      puts_(b, esc);
    } else {
      put(b, s, 1);
    }
  }
  puts_(b, "\"");
}

static jstring answer(JNIEnv *env, buf *b) {
  jstring s = (*env)->NewStringUTF(env, b->s);
  free(b->s);
  return s;
}

static jstring ok_json(JNIEnv *env, const char *json) {
  buf b = {0};
  puts_(&b, "{\"result\":");
  puts_(&b, json);
  puts_(&b, "}");
  return answer(env, &b);
}

static jstring ok_str(JNIEnv *env, const char *s) {
  buf b = {0};
  puts_(&b, "{\"result\":");
  put_str(&b, s);
  puts_(&b, "}");
  return answer(env, &b);
}

static jstring error(JNIEnv *env, const char *code, const char *fmt, ...) {
  char message[512];
  va_list ap;
  va_start(ap, fmt);
  vsnprintf(message, sizeof message, fmt, ap);
  va_end(ap);
  buf b = {0};
  puts_(&b, "{\"errorCodeName\":");
  put_str(&b, code);
  puts_(&b, ",\"message\":");
  put_str(&b, message);
  puts_(&b, "}");
  return answer(env, &b);
}

static char *java_str(JNIEnv *env, jstring s) {
  if (!s) return NULL;
  const char *c = (*env)->GetStringUTFChars(env, s, NULL);
  char *copy = strdup(c);
  (*env)->ReleaseStringUTFChars(env, s, c);
  return copy;
}

static long long now_ms(void) {
  struct timespec ts;
  clock_gettime(CLOCK_MONOTONIC, &ts);
  return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static void commit(channel *ch) {
  if (ch->pending_rows == 0) return;
  free(ch->committed_token);
  ch->committed_token = ch->pending_token;
  ch->pending_token = NULL;
  ch->pending_rows = 0;
}

static void drop_pending(channel *ch) {
  free(ch->pending_token);
  ch->pending_token = NULL;
  ch->pending_rows = 0;
}

/* Commits rows that have waited long enough; runs at each call that touches the channel. */
static channel *touch(channel *ch) {
  if (ch->pending_rows && now_ms() - ch->pending_since_ms >= AUTO_COMMIT_MS) commit(ch);
  return ch;
}

static channel *find(client *c, const char *name) {
  for (channel *ch = c->channels; ch; ch = ch->next)
    if (ch->valid && strcmp(ch->name, name) == 0) return ch;
  return NULL;
}

static void put_status(buf *b, channel *ch) {
  puts_(b, "{\"statusCode\":");
  put_str(b, ch && ch->valid ? "SUCCESS" : ch ? "INVALID_CHANNEL" : "CHANNEL_NOT_FOUND");
  puts_(b, ",\"latestCommittedOffsetToken\":");
  put_str(b, ch ? ch->committed_token : NULL);
  puts_(b, "}");
}

#define CLIENT(name) Java_com_evrerel_ingest_streaming_FFIClient_##name
#define CHANNEL(name) Java_com_evrerel_ingest_streaming_FFIChannel_##name

/* Answers CLOSED_CLIENT_ERROR's name on a closed client, else NULL. */
static jstring closed_client(JNIEnv *env, client *c) {
  return c->closed ? error(env, "ClosedClientError", "client %s is closed", c->name) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_evrerel_ingest_streaming_FFIBootstrap_initCore(
    JNIEnv *env, jclass cls) {
  return ok_json(env, "null");
}

/* ---- client ---- */

JNIEXPORT jstring JNICALL CLIENT(newClient)(JNIEnv *env, jclass cls, jstring name, jstring db,
    jstring schema, jstring pipe, jstring profile, jobject properties) {
  client *c = calloc(1, sizeof *c);
  c->name = java_str(env, name);
  c->db = java_str(env, db);
  c->schema = java_str(env, schema);
  c->pipe = java_str(env, pipe);
  char json[32];
  snprintf(json, sizeof json, "%lld", (long long)(intptr_t)c);
  return ok_json(env, json);
}

JNIEXPORT jstring JNICALL CLIENT(getClientName)(JNIEnv *env, jclass cls, jlong ptr) {
  return ok_str(env, CLIENT_AT(ptr)->name);
}

JNIEXPORT jstring JNICALL CLIENT(getDBName)(JNIEnv *env, jclass cls, jlong ptr) {
  return ok_str(env, CLIENT_AT(ptr)->db);
}

JNIEXPORT jstring JNICALL CLIENT(getSchemaName)(JNIEnv *env, jclass cls, jlong ptr) {
  return ok_str(env, CLIENT_AT(ptr)->schema);
}

JNIEXPORT jstring JNICALL CLIENT(getPipeName)(JNIEnv *env, jclass cls, jlong ptr) {
  return ok_str(env, CLIENT_AT(ptr)->pipe);
}

JNIEXPORT jstring JNICALL CLIENT(isClientClosed)(JNIEnv *env, jclass cls, jlong ptr) {
  pthread_mutex_lock(&lock);
  jstring r = ok_json(env, CLIENT_AT(ptr)->closed ? "true" : "false");
  pthread_mutex_unlock(&lock);
  return r;
}

JNIEXPORT jstring JNICALL CLIENT(openChannel)(
    JNIEnv *env, jclass cls, jlong ptr, jstring name, jstring token) {
  client *c = CLIENT_AT(ptr);
  char *n = java_str(env, name), *t = java_str(env, token);
  pthread_mutex_lock(&lock);
  jstring r = closed_client(env, c);
  if (!r) {
    channel *ch = calloc(1, sizeof *ch), *old = find(c, n);
    if (old) {
      touch(old);
      old->valid = 0;
      if (!t && old->committed_token) t = strdup(old->committed_token);
    }
    ch->client = c;
    ch->name = n;
    ch->committed_token = t;
    ch->valid = 1;
    ch->next = c->channels;
    c->channels = ch;
    buf b = {0};
    char head[64];
    snprintf(head, sizeof head, "{\"result\":{\"channelPtr\":%lld,\"channelStatus\":",
        (long long)(intptr_t)ch);
    puts_(&b, head);
    put_status(&b, ch);
    puts_(&b, "}}");
    r = answer(env, &b);
  } else {
    free(n);
    free(t);
  }
  pthread_mutex_unlock(&lock);
  return r;
}

JNIEXPORT jstring JNICALL CLIENT(dropChannelByName)(
    JNIEnv *env, jclass cls, jlong ptr, jstring name) {
  client *c = CLIENT_AT(ptr);
  char *n = java_str(env, name);
  pthread_mutex_lock(&lock);
  jstring r = closed_client(env, c);
  if (!r) {
    channel *ch = find(c, n);
    if (ch) ch->valid = 0;
    r = ok_json(env, "null");
  }
  pthread_mutex_unlock(&lock);
  free(n);
  return r;
}

JNIEXPORT jstring JNICALL CLIENT(getChannelStatusBatch)(
    JNIEnv *env, jclass cls, jlong ptr, jobject names) {
  client *c = CLIENT_AT(ptr);
  jclass list = (*env)->FindClass(env, "java/util/List");
  jmethodID size = (*env)->GetMethodID(env, list, "size", "()I");
  jmethodID get = (*env)->GetMethodID(env, list, "get", "(I)Ljava/lang/Object;");
  jint count = (*env)->CallIntMethod(env, names, size);
  pthread_mutex_lock(&lock);
  jstring r = closed_client(env, c);
  if (!r) {
    buf b = {0};
    puts_(&b, "{\"result\":{\"channelStatuses\":{");
    for (jint i = 0; i < count; i++) {
      jobject item = (*env)->CallObjectMethod(env, names, get, i);
      char *n = java_str(env, item);
      channel *ch = find(c, n);
      if (i) puts_(&b, ",");
      put_str(&b, n);
      puts_(&b, ":");
      put_status(&b, ch ? touch(ch) : NULL);
      free(n);
      (*env)->DeleteLocalRef(env, item);
    }
    puts_(&b, "}}}");
    r = answer(env, &b);
  }
  pthread_mutex_unlock(&lock);
  return r;
}

/* Commits the pending rows of every open channel of the client. */
static void flush_client(client *c) {
  for (channel *ch = c->channels; ch; ch = ch->next)
    if (ch->valid && !ch->closed) commit(ch);
}

JNIEXPORT jstring JNICALL CLIENT(initiateFlush)(JNIEnv *env, jclass cls, jlong ptr) {
  client *c = CLIENT_AT(ptr);
  pthread_mutex_lock(&lock);
  jstring r = closed_client(env, c);
  if (!r) {
    flush_client(c);
    r = ok_json(env, "null");
  }
  pthread_mutex_unlock(&lock);
  return r;
}

JNIEXPORT jstring JNICALL CLIENT(waitForFlush)(JNIEnv *env, jclass cls, jlong ptr, jint timeout) {
  return CLIENT(initiateFlush)(env, cls, ptr);
}

JNIEXPORT jstring JNICALL CLIENT(closeClient)(
    JNIEnv *env, jclass cls, jlong ptr, jboolean wait, jint timeout) {
  client *c = CLIENT_AT(ptr);
  pthread_mutex_lock(&lock);
  jstring r = closed_client(env, c);
  if (!r) {
    if (wait) flush_client(c);
    for (channel *ch = c->channels; ch; ch = ch->next) {
      drop_pending(ch);
      ch->closed = 1;
    }
    c->closed = 1;
    r = ok_json(env, "null");
  }
  pthread_mutex_unlock(&lock);
  return r;
}

/* ---- channel ---- */

/* Answers CLOSED_CHANNEL_ERROR's name on a closed channel, else NULL. */
static jstring closed_channel(JNIEnv *env, channel *ch) {
  return ch->closed ? error(env, "ClosedChannelError", "channel %s is closed", ch->name) : NULL;
}

/* Answers an error when the channel can't take rows or flushes, else NULL. */
static jstring unusable(JNIEnv *env, channel *ch) {
  if (ch->closed) return closed_channel(env, ch);
  if (!ch->valid)
    return error(env, "InvalidChannelError", "channel %s was dropped or reopened", ch->name);
  return NULL;
}

JNIEXPORT jstring JNICALL CHANNEL(appendRows)(JNIEnv *env, jclass cls, jlong ptr,
    jbyteArray rows, jstring start, jstring end, jlong num_rows, jint num_bytes) {
  char *e = java_str(env, end);
  pthread_mutex_lock(&lock);
  channel *ch = touch(CHANNEL_AT(ptr));
  jstring r = unusable(env, ch);
  if (!r) {
    if (ch->pending_rows == 0) ch->pending_since_ms = now_ms();
    free(ch->pending_token);
    ch->pending_token = e;
    e = NULL;
    ch->pending_rows += num_rows;
    r = ok_json(env, "null");
  }
  pthread_mutex_unlock(&lock);
  free(e);
  return r;
}

JNIEXPORT jstring JNICALL CHANNEL(initiateFlush)(JNIEnv *env, jclass cls, jlong ptr) {
  pthread_mutex_lock(&lock);
  channel *ch = touch(CHANNEL_AT(ptr));
  jstring r = unusable(env, ch);
  if (!r) {
    commit(ch);
    r = ok_json(env, "null");
  }
  pthread_mutex_unlock(&lock);
  return r;
}

JNIEXPORT jstring JNICALL CHANNEL(waitForFlush)(JNIEnv *env, jclass cls, jlong ptr, jint timeout) {
  return CHANNEL(initiateFlush)(env, cls, ptr);
}

JNIEXPORT jstring JNICALL CHANNEL(closeChannel)(
    JNIEnv *env, jclass cls, jlong ptr, jboolean wait, jint timeout) {
  pthread_mutex_lock(&lock);
  channel *ch = touch(CHANNEL_AT(ptr));
  jstring r = closed_channel(env, ch);
  if (!r) {
    if (wait && ch->valid) commit(ch);
    drop_pending(ch);
    ch->closed = 1;
    r = ok_json(env, "null");
  }
  pthread_mutex_unlock(&lock);
  return r;
}

JNIEXPORT jstring JNICALL CHANNEL(isChannelClosed)(JNIEnv *env, jclass cls, jlong ptr) {
  pthread_mutex_lock(&lock);
  jstring r = ok_json(env, touch(CHANNEL_AT(ptr))->closed ? "true" : "false");
  pthread_mutex_unlock(&lock);
  return r;
}

JNIEXPORT jstring JNICALL CHANNEL(getChannelStatus)(JNIEnv *env, jclass cls, jlong ptr) {
  buf b = {0};
  puts_(&b, "{\"result\":");
  pthread_mutex_lock(&lock);
  put_status(&b, touch(CHANNEL_AT(ptr)));
  pthread_mutex_unlock(&lock);
  puts_(&b, "}");
  return answer(env, &b);
}

JNIEXPORT jstring JNICALL CHANNEL(getChannelName)(JNIEnv *env, jclass cls, jlong ptr) {
  return ok_str(env, CHANNEL_AT(ptr)->name);
}

JNIEXPORT jstring JNICALL CHANNEL(getDBName)(JNIEnv *env, jclass cls, jlong ptr) {
  return ok_str(env, CHANNEL_AT(ptr)->client->db);
}

JNIEXPORT jstring JNICALL CHANNEL(getSchemaName)(JNIEnv *env, jclass cls, jlong ptr) {
  return ok_str(env, CHANNEL_AT(ptr)->client->schema);
}

JNIEXPORT jstring JNICALL CHANNEL(getPipeName)(JNIEnv *env, jclass cls, jlong ptr) {
  return ok_str(env, CHANNEL_AT(ptr)->client->pipe);
}

/* DB.SCHEMA.PIPE, then .CHANNEL when with_channel is set. */
static jstring qualified(JNIEnv *env, jlong ptr, int with_channel) {
  channel *ch = CHANNEL_AT(ptr);
  client *c = ch->client;
  size_t n = strlen(c->db) + strlen(c->schema) + strlen(c->pipe) + strlen(ch->name) + 4;
  char *name = malloc(n);
  snprintf(name, n, "%s.%s.%s%s%s", c->db, c->schema, c->pipe, with_channel ? "." : "",
      with_channel ? ch->name : "");
  jstring r = ok_str(env, name);
  free(name);
  return r;
}

JNIEXPORT jstring JNICALL CHANNEL(getFullyQualifiedPipeName)(JNIEnv *env, jclass cls, jlong ptr) {
  return qualified(env, ptr, 0);
}

JNIEXPORT jstring JNICALL CHANNEL(getFullyQualifiedChannelName)(
    JNIEnv *env, jclass cls, jlong ptr) {
  return qualified(env, ptr, 1);
}
