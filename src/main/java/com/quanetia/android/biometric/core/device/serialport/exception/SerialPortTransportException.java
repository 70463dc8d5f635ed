/*
 * Builds serial-port transport exceptions, each pairing a message with a fixed negative error code
 * passed to BiometricTransportException. Both constructors are package-private, so code outside
 * this package gets instances only through the static factories. The factories tie each failure
 * kind to one code, so a handler that checks the error code sees the same value whichever message
 * overload was used.
 */
package com.quanetia.android.biometric.core.device.serialport.exception;

import com.quanetia.android.biometric.core.exception.BiometricTransportException;

public class SerialPortTransportException extends BiometricTransportException {
    private static final String INIT_SERIAL_DEVICE_FAILED = "Initialize serial device failed";
    private static final String INVALID_SERIAL_DEVICE_PARAMS = "Invalid serial device params";
    private static final String OPEN_SERIAL_DEVICE_FAIL = "Open serial device failed";

    private static final String METHOD_NOT_SUPPORT = "Method was not supported";
    private static final String DEVICE_NOT_OPENED = "Device was not opened";
    private static final String READ_FAILED = "Read buffer failed";
    private static final String WRITE_FAILED = "Write buffer failed";
    SerialPortTransportException(String message, int errorCode) {
        super(message, errorCode);
    }
    /**
     * This form also carries a sub-error code. None of the factories here use it, so only code in
     * this package can reach it.
     */
    SerialPortTransportException(String message, int errorCode, int subErrorCode) {
        super(message, errorCode, subErrorCode);
    }

    public static SerialPortTransportException initSerialDeviceFailed() {
        return new SerialPortTransportException(INIT_SERIAL_DEVICE_FAILED, -1);
    }

    public static SerialPortTransportException invalidSerialDeviceParams() {
        return new SerialPortTransportException(INVALID_SERIAL_DEVICE_PARAMS, -2);
    }

    /**
     * Takes the caller's message, such as a lower-level error text, but keeps code -4, the same
     * code the default-message overload below uses.
     */
    public static SerialPortTransportException openSerialDeviceFailed(String message) {
        return new SerialPortTransportException(message, -4);
    }


    public static SerialPortTransportException openSerialDeviceFailed() {
        return new SerialPortTransportException(OPEN_SERIAL_DEVICE_FAIL, -4);
    }

    public static SerialPortTransportException methodNotSupport() {
        return new SerialPortTransportException(METHOD_NOT_SUPPORT, -5);
    }

    public static SerialPortTransportException deviceNotOpened() {
        return new SerialPortTransportException(DEVICE_NOT_OPENED, -6);
    }

    /**
     * Shares code -7 with readFailed(); only the message differs. writeFailed(String) likewise
     * shares -8 with writeFailed().
     */
    public static SerialPortTransportException readFailed(String message) {
        return new SerialPortTransportException(message, -7);
    }

    public static SerialPortTransportException readFailed() {
        return new SerialPortTransportException(READ_FAILED, -7);
    }

    public static SerialPortTransportException writeFailed(String message) {
        return new SerialPortTransportException(message, -8);
    }

    public static SerialPortTransportException writeFailed() {
        return new SerialPortTransportException(WRITE_FAILED, -8);
    }
}
