/*
 * Builds transport exceptions for USB device failures through static factory methods, each pairing
 * a fixed message with an error code. The control, read and write factories also keep the native
 * code returned by the transfer. The constructors are package-private, so code outside this
 * package gets instances only through the factories. The fixed codes -1 through -8 have the same
 * numeric values as the matching ERROR_ constants in USBSCSIStatusCode.
 */
package com.quanetia.android.biometric.core.device.usbhid.exception;

import com.quanetia.android.biometric.core.exception.BiometricTransportException;

public class USBHIDTransportException extends BiometricTransportException {

    private static final String INIT_USB_DEVICE_FAILED = "Initialize USB device failed";
    private static final String OPEN_INVALID_USB_DEVICE = "Try to open a invalid USB device";
    private static final String OPEN_DEVICE_FAILED = "Open USB device failed";
    private static final String CONTROL_INVALID_USB_DEVICE = "Control invalid USB device";
    private static final String INVALID_BUFFER_LENGTH = "Invalid buffer length, buffer length is less than specified length";
    private static final String CONTROL_USB_DEVICE_FAILED = "Control USB device failed";
    private static final String READ_USB_DEVICE_FAILED = "Read USB device failed";
    private static final String WRITE_USB_DEVICE_FAILED = "Write USB device failed";
    private static final String CLOSE_USB_DEVICE_FAILED = "Close USB device failed";
    private static final String FREE_USB_DEVICE_FAILED = "Free USB device failed";

    /**
     * Used by the factories for failures that carry no native result; the message and code go
     * straight to the base transport exception.
     */
    USBHIDTransportException(String message, int errorCode) {
        super(message, errorCode);
    }

    /**
     * Keeps the raw value reported by the underlying USB call alongside the library error code, so
     * a caller can see both.
     */
    USBHIDTransportException(String message, int errorCode, int nativeCode) {
        super(message, errorCode, nativeCode);
    }

    public static USBHIDTransportException initUSBDeviceFailed() {

        return new USBHIDTransportException(INIT_USB_DEVICE_FAILED, -1);
    }

    public static USBHIDTransportException openInvaliedUSBDevice() {

        return new USBHIDTransportException(OPEN_INVALID_USB_DEVICE, -2);
    }

    public static USBHIDTransportException openUSBDeviceFailed() {

        return new USBHIDTransportException(OPEN_DEVICE_FAILED, -3);
    }

    public static USBHIDTransportException operateInvalidUSBDevice() {

        return new USBHIDTransportException(CONTROL_INVALID_USB_DEVICE,
                -5);
    }

    public static USBHIDTransportException invalidBufferLength() {

        return new USBHIDTransportException(INVALID_BUFFER_LENGTH, -4);
    }

    public static USBHIDTransportException controlUSBDeviceFailed(int nativeCode) {

        return new USBHIDTransportException(CONTROL_USB_DEVICE_FAILED,
                -6, nativeCode);
    }

    public static USBHIDTransportException readUSBDeviceFailed(int nativeCode) {

        return new USBHIDTransportException(READ_USB_DEVICE_FAILED, -7,
                nativeCode);
    }

    public static USBHIDTransportException writeUSBDeviceFailed(int nativeCode) {

        return new USBHIDTransportException(WRITE_USB_DEVICE_FAILED, -8,
                nativeCode);
    }

    /**
     * Unlike the fixed-code factories, the error code here comes from the caller and is passed on
     * unchanged; USBSCSIStatusCode lists -9 for a failed close.
     */
    public static USBHIDTransportException closeUSBTransportException(int errorCode) {

        return new USBHIDTransportException(CLOSE_USB_DEVICE_FAILED, errorCode);
    }

    /**
     * Also takes its code from the caller; USBSCSIStatusCode lists -10 for a failed free.
     */
    public static USBHIDTransportException freeUSBDeviceFailed(int errorCode) {
        return new USBHIDTransportException(FREE_USB_DEVICE_FAILED, errorCode);
    }
}
