/*
 * Stand-in for the reader vendor's libusb ID-card interface (a native library and a device, served by no
 * registry): the members that the app calls. No such device is here: opening always fails (handle 0)
 * and the other calls answer a failure code.
 */
package com.quanetia.android.biometric;

public class SDTAPIService {
    private static final int FAIL = -1;

    public static long OpenDevice(int vid, int pid, int fd, int busNum, int devAddr) {
        return 0;
    }

    public static int CloseDevice(long handle) {
        return FAIL;
    }

    public static int Reset(long handle) {
        return FAIL;
    }

    public static int Status(long handle) {
        return FAIL;
    }

    public static int GetSAMIDStr(long handle, byte[] buf, int[] len) {
        return FAIL;
    }

    public static int FindIDCard(long handle, byte[] sn) {
        return FAIL;
    }

    public static int SelectIDCard(long handle, byte[] sn) {
        return FAIL;
    }

    public static int ReadCardManage(long handle, byte[] data) {
        return FAIL;
    }

    public static int ReadBaseMsgBuffer(long handle, byte[] buf, int[] len) {
        return FAIL;
    }

    public static int ReadBaseFPMsgBuffer(long handle, byte[] buf, int[] len) {
        return FAIL;
    }
}
