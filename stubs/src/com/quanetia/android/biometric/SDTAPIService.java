package com.quanetia.android.biometric;

/**
 * 厂商的 libusb 身份证读卡接口(原为本地库)：此处没有该设备，打开总是失败(句柄 0)，其余操作返回失败码。
 */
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
