/*
 * Stand-in for the reader vendor's USB reset library (a native library and a device, served by no
 * registry): no such device is here, so it answers the failure code -1.
 */
package com.quanetia.android.biometric;

public class ZKUSBDeviceCtl {
    public static int resetDevice(int vid, int pid, int fd, int busNum, int devAddr, int inEpAddr, int outEpAddr) {
        return -1;
    }
}
