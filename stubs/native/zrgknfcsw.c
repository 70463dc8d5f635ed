/*
 * Stand-in for libzrgknfcsw (unused by the app). See common.h.
 */
#include "common.h"

JNIEXPORT void JNICALL Java_com_vallerex_zrgknfcsw_setLastDnCode(JNIEnv *env, jclass cls, jbyteArray dn) {
}

JNIEXPORT jint JNICALL Java_com_vallerex_zrgknfcsw_wlt2Bmp(JNIEnv *env, jclass cls, jbyteArray raw, jbyteArray bmp) {
    return fill_photo(env, raw, bmp);
}
