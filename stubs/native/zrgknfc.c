/*
 * Stand-in for libzrgknfc (the phone-NFC ID-card reader's native library): it relays between the
 * card (an NFC-B tag) and the decoding server. What the card sends first is its tag id; each
 * command from the server goes to the card by NfcB.transceive and the card's answer goes back to the
 * server in the same Info. See common.h.
 */
#include "common.h"

JNIEXPORT jint JNICALL Java_com_vallerex_zrgknfc_wlt2Bmp(JNIEnv *env, jclass cls, jbyteArray raw, jbyteArray bmp) {
    return fill_photo(env, raw, bmp);
}

/* the card's first answer: its id; "0101" when it can't be read */
JNIEXPORT jbyteArray JNICALL Java_com_vallerex_zrgknfc_ZrgkCard0X95SR24J(JNIEnv *env, jclass cls, jobject nfcB) {
    static const jbyte failed[] = {0x01, 0x01};
    if (nfcB == NULL) return bytes(env, failed, 2);
    jclass tech = (*env)->FindClass(env, "android/nfc/tech/NfcB");
    jobject tag = (*env)->CallObjectMethod(env, nfcB, (*env)->GetMethodID(env, tech, "getTag", "()Landroid/nfc/Tag;"));
    jclass tagClass = (*env)->FindClass(env, "android/nfc/Tag");
    jbyteArray id = tag == NULL ? NULL : (*env)->CallObjectMethod(env, tag, (*env)->GetMethodID(env, tagClass, "getId", "()[B"));
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    if (id == NULL || (*env)->GetArrayLength(env, id) == 0) return bytes(env, failed, 2);
    remember_id(env, id);
    return id;
}

JNIEXPORT jbyteArray JNICALL Java_com_vallerex_zrgknfc_ZrgkCardO653GC53(JNIEnv *env, jclass cls) {
    return from_last_id(env, 10);
}

JNIEXPORT jbyteArray JNICALL Java_com_vallerex_zrgknfc_ZrgkCardOH53XC23(JNIEnv *env, jclass cls) {
    return from_last_id(env, 18);
}

/* the server's command to the card and back: 0 sent, -1 the card was taken away, -2 no answer */
JNIEXPORT jint JNICALL Java_com_vallerex_zrgknfc_ZrgkCard1SK96J0UG(JNIEnv *env, jclass cls, jobject context, jobject nfcB,
                                                                   jobject channel, jobject info, jbyteArray command) {
    if (nfcB == NULL || channel == NULL || info == NULL) return -2;
    jclass tech = (*env)->FindClass(env, "android/nfc/tech/NfcB");
    jbyteArray answer = (*env)->CallObjectMethod(env, nfcB, (*env)->GetMethodID(env, tech, "transceive", "([B)[B"), command);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    if (answer == NULL || (*env)->GetArrayLength(env, answer) == 0) return -2;
    jclass infoClass = (*env)->GetObjectClass(env, info);
    (*env)->CallVoidMethod(env, info, (*env)->GetMethodID(env, infoClass, "setData", "([B)V"), answer);
    write_and_flush(env, channel, info);
    return 0;
}

JNIEXPORT void JNICALL Java_com_vallerex_zrgknfc_ZrgkCardFD82V03G(JNIEnv *env, jclass cls, jobject channel, jobject message) {
    write_and_flush(env, channel, message);
}

JNIEXPORT jint JNICALL Java_com_vallerex_zrgknfc_ZrgkCard9D6G3EG0(JNIEnv *env, jclass cls, jbyteArray raw, jbyteArray query,
                                                                  jint length, jstring deviceId) {
    return -1;
}
