package com.quanetia.android.biometric;

/**
 * USB 设备复位(原为本地库)：此处没有该设备，返回失败码 -1。
 */
public class ZKUSBDeviceCtl {
    public static int resetDevice(int vid, int pid, int fd, int busNum, int devAddr, int inEpAddr, int outEpAddr) {
        return -1;
    }
}
