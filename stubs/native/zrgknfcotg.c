/*
 * Stand-in for libzrgknfcotg (the external OTG reader's native library): it talks to the reader through
 * the UsbHidDevice that it is handed (its write and read members) and relays between the card on the
 * reader and the decoding server, as libzrgknfc does for the phone's NFC. A frame to and from the reader
 * is sent in 64-byte reports: command, status (0 done), payload length (2 bytes, big-endian), payload.
 * The reader finds the card's uid (FIND), hands a command to the card and gives back its reply
 * (TRANSCEIVE), or gives the card's IC serial (IC_ID). See common.h.
 */
#include "common.h"

#define REPORT 64
#define FIND 0x10
#define TRANSCEIVE 0x11
#define IC_ID 0x12

static jbyte last_dn[18];
static jboolean has_last_dn;

/* one frame to the reader and its answer (header and payload); NULL when it didn't carry it out */
static jbyteArray reader_call(JNIEnv *env, jobject dev, jbyte command, jbyteArray payload) {
    if (dev == NULL) return NULL;
    jclass cls = (*env)->GetObjectClass(env, dev);
    jmethodID write = (*env)->GetMethodID(env, cls, "write", "([B)V");
    jmethodID read = (*env)->GetMethodID(env, cls, "read", "(II)[B");
    jsize length = payload == NULL ? 0 : (*env)->GetArrayLength(env, payload);
    jsize total = (4 + length + REPORT - 1) / REPORT * REPORT;
    jbyte frame[total];
    memset(frame, 0, total);
    frame[0] = command;
    frame[2] = (jbyte) (length >> 8);
    frame[3] = (jbyte) length;
    if (length > 0) (*env)->GetByteArrayRegion(env, payload, 0, length, frame + 4);
    for (jsize i = 0; i < total; i += REPORT) {
        jbyteArray report = bytes(env, frame + i, REPORT);
        (*env)->CallVoidMethod(env, dev, write, report);
        (*env)->DeleteLocalRef(env, report);
    }
    jbyte answer[65536 + 2 * REPORT];
    jsize got = 0, want = REPORT;
    while (got < want) {
        jbyteArray report = (*env)->CallObjectMethod(env, dev, read, REPORT, 1000);
        if ((*env)->ExceptionCheck(env) || report == NULL) {
            (*env)->ExceptionClear(env);
            return NULL;
        }
        (*env)->GetByteArrayRegion(env, report, 0, REPORT, answer + got);
        (*env)->DeleteLocalRef(env, report);
        got += REPORT;
        if (got == REPORT) {
            if (answer[0] != command || answer[1] != 0) return NULL;
            want = (4 + (((answer[2] & 0xff) << 8) | (answer[3] & 0xff)) + REPORT - 1) / REPORT * REPORT;
        }
    }
    return bytes(env, answer, 4 + (((answer[2] & 0xff) << 8) | (answer[3] & 0xff)));
}

/* the payload of an answer */
static jbyteArray payload_of(JNIEnv *env, jbyteArray answer) {
    jsize n = (*env)->GetArrayLength(env, answer) - 4;
    jbyte data[n > 0 ? n : 1];
    if (n > 0) (*env)->GetByteArrayRegion(env, answer, 4, n, data);
    return bytes(env, data, n > 0 ? n : 0);
}

/* the uid of the card on the reader, kept for the DN code and uid; NULL when there is none */
static jbyteArray find_card(JNIEnv *env, jobject dev) {
    jbyteArray answer = reader_call(env, dev, FIND, NULL);
    if (answer == NULL || (*env)->GetArrayLength(env, answer) <= 4) return NULL;
    jbyteArray uid = payload_of(env, answer);
    remember_id(env, uid);
    return uid;
}

JNIEXPORT void JNICALL Java_com_vallerex_zrgknfcotg_setLastDnCode(JNIEnv *env, jclass cls, jbyteArray dn) {
    has_last_dn = dn != NULL && (*env)->GetArrayLength(env, dn) >= (jsize) sizeof last_dn;
    if (has_last_dn) (*env)->GetByteArrayRegion(env, dn, 0, sizeof last_dn, last_dn);
}

JNIEXPORT jint JNICALL Java_com_vallerex_zrgknfcotg_wlt2Bmp(JNIEnv *env, jclass cls, jbyteArray raw, jbyteArray bmp) {
    return fill_photo(env, raw, bmp);
}

JNIEXPORT jbyteArray JNICALL Java_com_vallerex_zrgknfcotg_getIcCardId(JNIEnv *env, jclass cls, jobject device) {
    return reader_call(env, device, IC_ID, NULL);
}

/* a card on the reader: its first read goes to the decoding server (its uid), and its DN code comes
 * back; NULL when there is no card, or when it is the card last read and the caller doesn't loop */
JNIEXPORT jbyteArray JNICALL Java_com_vallerex_zrgknfcotg_getDnCode(JNIEnv *env, jclass cls, jobject api, jobject device,
                                                                    jboolean loop) {
    jbyteArray uid = find_card(env, device);
    if (uid == NULL) return NULL;
    jbyteArray dn = from_last_id(env, sizeof last_dn);
    jbyte code[sizeof last_dn];
    (*env)->GetByteArrayRegion(env, dn, 0, sizeof code, code);
    if (!loop && has_last_dn && memcmp(code, last_dn, sizeof code) == 0) return NULL;
    jclass apiClass = (*env)->GetObjectClass(env, api);
    (*env)->CallVoidMethod(env, api, (*env)->GetMethodID(env, apiClass, "sendInfo", "(Lcom/vallerex/netty/entry/Info;[B)V"),
                           NULL, uid);
    return dn;
}

JNIEXPORT jbyteArray JNICALL Java_com_vallerex_zrgknfcotg_getUid(JNIEnv *env, jclass cls) {
    return from_last_id(env, 10);
}

JNIEXPORT jobject JNICALL Java_com_vallerex_zrgknfcotg_getSimpleInfo(JNIEnv *env, jclass cls, jobject device) {
    if (find_card(env, device) == NULL) return NULL;
    jclass info = (*env)->FindClass(env, "com/vallerex/netty/entry/IdCardSimpleInfo");
    return (*env)->NewObject(env, info, (*env)->GetMethodID(env, info, "<init>", "([B[B)V"),
                             from_last_id(env, sizeof last_dn), from_last_id(env, 10));
}

JNIEXPORT void JNICALL Java_com_vallerex_zrgknfcotg_openVoice(JNIEnv *env, jclass cls, jobject device) {
}

/* the server's command to the card on the reader, and the card's reply back in the same Info */
JNIEXPORT void JNICALL Java_com_vallerex_zrgknfcotg_handleReceiveInfo(JNIEnv *env, jclass cls, jobject api, jobject device,
                                                                      jobject info, jbyteArray data) {
    jbyteArray answer = reader_call(env, device, TRANSCEIVE, data);
    if (answer == NULL) return;
    jclass apiClass = (*env)->GetObjectClass(env, api);
    (*env)->CallVoidMethod(env, api, (*env)->GetMethodID(env, apiClass, "sendInfo", "(Lcom/vallerex/netty/entry/Info;[B)V"),
                           info, payload_of(env, answer));
}
