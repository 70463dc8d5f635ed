/*
 * Shared by the stand-ins for the ID-card reader's native libraries (zrgknfc and zrgknfcotg), which
 * can't be had: plain JNI code that lets the Java reader code run.
 */
#include <jni.h>
#include <string.h>

#define PHOTO_LENGTH (102 * 126 * 3)

/* The WLT photo is the vendor's own compression: not decoded here. The raw bytes are laid out as a
 * grey BGR picture, so one card always gives the same picture. Returns 1 as the decoder does. */
static inline jint fill_photo(JNIEnv *env, jbyteArray raw, jbyteArray bmp) {
    if (raw == NULL || bmp == NULL) return 0;
    jsize n = (*env)->GetArrayLength(env, raw), m = (*env)->GetArrayLength(env, bmp);
    if (n == 0 || m < PHOTO_LENGTH) return 0;
    jbyte *in = (*env)->GetByteArrayElements(env, raw, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, bmp, NULL);
    for (int i = 0; i < PHOTO_LENGTH / 3; i++) out[3 * i] = out[3 * i + 1] = out[3 * i + 2] = in[i % n];
    (*env)->ReleaseByteArrayElements(env, raw, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, bmp, out, 0);
    return 1;
}

/* channel.writeAndFlush(message) */
static inline void write_and_flush(JNIEnv *env, jobject channel, jobject message) {
    if (channel == NULL || message == NULL) return;
    jclass cls = (*env)->FindClass(env, "io/netty/channel/ChannelOutboundInvoker");
    jmethodID write = (*env)->GetMethodID(env, cls, "writeAndFlush", "(Ljava/lang/Object;)Lio/netty/channel/ChannelFuture;");
    (*env)->CallObjectMethod(env, channel, write, message);
}

static inline jbyteArray bytes(JNIEnv *env, const jbyte *data, jsize length) {
    jbyteArray out = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, out, 0, length, data);
    return out;
}

static jbyte last_id[16];
static jsize last_id_length;

/* the card's id, kept for the DN code and uid that are asked for after it */
static inline void remember_id(JNIEnv *env, jbyteArray id) {
    last_id_length = (*env)->GetArrayLength(env, id);
    if (last_id_length > (jsize) sizeof last_id) last_id_length = sizeof last_id;
    (*env)->GetByteArrayRegion(env, id, 0, last_id_length, last_id);
}

/* bytes padded or cut to length, from the last card's id */
static inline jbyteArray from_last_id(JNIEnv *env, jsize length) {
    jbyte out[32] = {0};
    for (jsize i = 0; i < length && last_id_length > 0; i++) out[i] = last_id[i % last_id_length];
    return bytes(env, out, length);
}
