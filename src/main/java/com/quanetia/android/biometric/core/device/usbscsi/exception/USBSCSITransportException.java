/*
 * Transport errors for the USB SCSI path, created only through the static factories because the
 * constructor is private. The fixed failures use codes -1 to -6 and -8, with a sub-code of 0 where
 * no native code is passed in. The control and write factories keep the native code as the
 * sub-code. The close and free factories use the native code as both the error code and the
 * sub-code, so their error code does not come from the fixed set.
 */
package com.quanetia.android.biometric.core.device.usbscsi.exception;

import com.quanetia.android.biometric.core.exception.BiometricTransportException;

/**
 * USB SCSI 传输错误，错误码与 USB HID 的相同
 */
public class USBSCSITransportException extends BiometricTransportException {

    private USBSCSITransportException(String message, int errorCode, int nativeCode) {
        super(message, errorCode, nativeCode);
    }

    public static USBSCSITransportException initUSBDeviceFailed() {
        return new USBSCSITransportException("Initialize USB SCSI device failed", -1, 0);
    }

    public static USBSCSITransportException openInvaliedUSBDevice() {
        return new USBSCSITransportException("Try to open a invalid USB SCSI device", -2, 0);
    }

    public static USBSCSITransportException openUSBDeviceFailed() {
        return new USBSCSITransportException("Open USB SCSI device failed", -3, 0);
    }

    public static USBSCSITransportException invalidBufferLength() {
        return new USBSCSITransportException("Invalid buffer length", -4, 0);
    }

    public static USBSCSITransportException operateInvalidUSBDevice() {
        return new USBSCSITransportException("Operate invalid USB SCSI device", -5, 0);
    }

    public static USBSCSITransportException controlUSBDeviceFailed(int nativeCode) {
        return new USBSCSITransportException("Control USB SCSI device failed", -6, nativeCode);
    }

    public static USBSCSITransportException writeUSBDeviceFailed(int nativeCode) {
        return new USBSCSITransportException("Write USB SCSI device failed", -8, nativeCode);
    }

    public static USBSCSITransportException closeUSBTransportException(int nativeCode) {
        // For example, a native code of -20 gives an error code and a sub-code of -20.
        return new USBSCSITransportException("Close USB SCSI device failed", nativeCode, nativeCode);
    }

    public static USBSCSITransportException freeUSBDeviceFailed(int nativeCode) {
        return new USBSCSITransportException("Free USB SCSI device failed", nativeCode, nativeCode);
    }
}
