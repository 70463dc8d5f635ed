/*
 * Stand-in for libzrgknfcusb (a USB NFC reader, unused by the app): no reader is attached here.
 * See common.h.
 */
#include "common.h"

JNIEXPORT jbyteArray JNICALL Java_com_vallerex_zrgknfcusb_ZrgkCardO653GC53(JNIEnv *env, jclass cls) {
    return NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_vallerex_zrgknfcusb_ZrgkCardOH53XC23(JNIEnv *env, jclass cls) {
    return NULL;
}

JNIEXPORT void JNICALL Java_com_vallerex_zrgknfcusb_ZrgkCardFD82V03G(JNIEnv *env, jclass cls, jobject channel, jobject message) {
    write_and_flush(env, channel, message);
}

JNIEXPORT jint JNICALL Java_com_vallerex_zrgknfcusb_ZrgkHandleMain(JNIEnv *env, jclass cls, jobject context, jobject channel,
                                                                   jobject info, jobject card, jbyteArray dn) {
    return -2;
}

JNIEXPORT jbyteArray JNICALL Java_com_vallerex_zrgknfcusb_ZrgkGetDN(JNIEnv *env, jclass cls, jobject card) {
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_vallerex_zrgknfcusb_wlt2Bmp(JNIEnv *env, jclass cls, jbyteArray raw, jbyteArray bmp) {
    return fill_photo(env, raw, bmp);
}

JNIEXPORT jint JNICALL Java_com_vallerex_zrgknfcusb_ZrgkCard9D6G3EG0(JNIEnv *env, jclass cls, jbyteArray raw, jbyteArray query,
                                                                     jint length, jstring deviceId) {
    return -1;
}
