/*
 * BiometricDevice maps each constant to a TransportDevice, and SERIALPORT uses its default branch.
 */
package com.quanetia.android.biometric.core.device;

/**
 * 读卡器的连接方式
 */
public enum TransportType {
    USB,
    USBHID,
    USBSCSI,
    SERIALPORT
}
