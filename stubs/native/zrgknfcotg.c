/*
 * Stand-in for libzrgknfcotg (the external OTG reader's native library): no reader is attached here,
 * so no card is ever found on it (null answers). See common.h.
 */
#include "common.h"

JNIEXPORT void JNICALL Java_com_vallerex_zrgknfcotg_setLastDnCode(JNIEnv *env, jclass cls, jbyteArray dn) {
}

JNIEXPORT jint JNICALL Java_com_vallerex_zrgknfcotg_wlt2Bmp(JNIEnv *env, jclass cls, jbyteArray raw, jbyteArray bmp) {
    return fill_photo(env, raw, bmp);
}

JNIEXPORT jbyteArray JNICALL Java_com_vallerex_zrgknfcotg_getIcCardId(JNIEnv *env, jclass cls, jobject device) {
    return NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_vallerex_zrgknfcotg_getDnCode(JNIEnv *env, jclass cls, jobject api, jobject device,
                                                                    jboolean loop) {
    return NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_vallerex_zrgknfcotg_getUid(JNIEnv *env, jclass cls) {
    return NULL;
}

JNIEXPORT jobject JNICALL Java_com_vallerex_zrgknfcotg_getSimpleInfo(JNIEnv *env, jclass cls, jobject device) {
    return NULL;
}

JNIEXPORT void JNICALL Java_com_vallerex_zrgknfcotg_openVoice(JNIEnv *env, jclass cls, jobject device) {
}

JNIEXPORT void JNICALL Java_com_vallerex_zrgknfcotg_handleReceiveInfo(JNIEnv *env, jclass cls, jobject api, jobject device,
                                                                      jobject info, jbyteArray data) {
}
