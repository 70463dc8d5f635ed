/*
 * Builds transport exceptions for USB failures through static factory methods, each pairing a
 * fixed message with a negative code from -1 to -10. Failures of a transfer or teardown (control,
 * read, write, close, free) also carry the return code of the failing call, while setup and
 * validation failures carry only the code. The codes line up with the same-named ERROR_ constants
 * in USBHIDStatusCode; for example, readUSBDeviceFailed uses -7 like ERROR_READ_USB_FAILED.
 */
package com.quanetia.android.biometric.core.device.usb.exception;

import com.quanetia.android.biometric.core.exception.BiometricTransportException;

public class USBTransportException extends BiometricTransportException {

    private static final String CONTROL_USB_DEVICE_FAILED = "Control USB device failed";
    private static final String READ_USB_DEVICE_FAILED = "Read USB device failed";
    private static final String WRITE_USB_DEVICE_FAILED = "Write USB device failed";

    private static final String CONTROL_INVALID_USB_DEVICE = "Control invalid USB device";
    private static final String OPEN_INVALID_USB_DEVICE = "Try to open a invalid USB device";
    private static final String OPEN_DEVICE_FAILED = "Open USB device failed";
    private static final String INVALID_BUFFER_LENGTH = "Invalid buffer length, buffer length is less than specified length";
    private static final String INIT_USB_DEVICE_FAILED = "Initialize USB device failed";
    private static final String CLOSE_USB_DEVICE_FAILED = "Close USB device failed";
    private static final String FREE_USB_DEVICE_FAILED = "Free USB device failed";

    /**
     * Package-private, so code outside this package gets instances only through the factory
     * methods.
     */
    USBTransportException(String message, int code) {
        super(message, code);
    }

    /**
     * returnCode keeps the raw result of the failing call apart from this class's own code.
     */
    USBTransportException(String message, int code, int returnCode) {
        super(message, code, returnCode);
    }

    public static USBTransportException initUSBDeviceFailed() {
        return new USBTransportException(INIT_USB_DEVICE_FAILED, -1);
    }

    public static USBTransportException openInvaliedUSBDevice() {
        return new USBTransportException(OPEN_INVALID_USB_DEVICE, -2);
    }

    public static USBTransportException openUSBDeviceFailed() {
        return new USBTransportException(OPEN_DEVICE_FAILED, -3);
    }

    /**
     * Codes do not follow declaration order here: this factory uses -5 and invalidBufferLength
     * uses -4, matching ERROR_OPERATE_INVALID_USB_DEVICE and ERROR_INVALID_BUFFER_LENGTH.
     */
    public static USBTransportException operateInvalidUSBDevice() {
        return new USBTransportException(CONTROL_INVALID_USB_DEVICE, -5);
    }

    public static USBTransportException invalidBufferLength() {
        return new USBTransportException(INVALID_BUFFER_LENGTH, -4);
    }

    public static USBTransportException controlUSBDeviceFailed(int errorCode) {
        return new USBTransportException(CONTROL_USB_DEVICE_FAILED, -6, errorCode);
    }

    public static USBTransportException readUSBDeviceFailed(int errorCode) {
        return new USBTransportException(READ_USB_DEVICE_FAILED, -7, errorCode);
    }

    public static USBTransportException writeUSBDeviceFailed(int errorCode) {
        return new USBTransportException(WRITE_USB_DEVICE_FAILED, -8, errorCode);
    }

    public static USBTransportException closeUSBTransportException(int errorCode) {
        return new USBTransportException(CLOSE_USB_DEVICE_FAILED, -9, errorCode);
    }

    /**
     * -10 is the last code produced here; USBHIDStatusCode also defines -11 for an already closed
     * device, which no factory in this class creates.
     */
    public static USBTransportException freeUSBDeviceFailed(int errorCode) {
        return new USBTransportException(FREE_USB_DEVICE_FAILED, -10, errorCode);
    }
}
