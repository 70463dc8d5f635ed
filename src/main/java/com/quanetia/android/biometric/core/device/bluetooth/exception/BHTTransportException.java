/*
 * Builds bluetooth transport exceptions through static factories, each pairing a fixed negative
 * code with either a preset message or one supplied by the caller. The optional info value is
 * passed to the parent together with the message and code.
 */
package com.quanetia.android.biometric.core.device.bluetooth.exception;

import com.quanetia.android.biometric.core.exception.BiometricTransportException;

public class BHTTransportException extends BiometricTransportException {
    /**
     * Default messages for the no-argument factories; the overloads that take a String replace the
     * text but keep the same code.
     */
    private static final String INIT_BHT_DEVICE_FAILED = "Initialize bluetooth device failed";
    private static final String INVALID_BHT_DEVICE_PARAMS = "Invalid bluetooth device params";
    private static final String OPEN_BHT_DEVICE_FAIL = "Open bluetooth device failed";
    private static final String METHOD_NOT_SUPPORT = "Method was not supported";
    private static final String DEVICE_NOT_OPENED = "Device was not opened";
    private static final String READ_FAILED = "Read buffer failed";
    private static final String WRITE_FAILED = "Write buffer failed";


    /**
     * Package-private, so code outside this package gets instances only through the factories. The
     * codes match the SerialStatusCode numbers, e.g. -6 for device not opened and -8 for a write
     * failure.
     */
    BHTTransportException(String message, int code) {
        super(message, code);
    }

    BHTTransportException(String message, int code, int info) {
        super(message, code, info);
    }

    /**
     * 初始化蓝牙设备失败时抛出
     */
    public static BHTTransportException initBHTDeviceFailed() {
        return new BHTTransportException(INIT_BHT_DEVICE_FAILED, -1);
    }

    /**
     * 传入的蓝牙设备参数无效时抛出
     */
    public static BHTTransportException invalidBHTDeviceParams() {
        return new BHTTransportException(INVALID_BHT_DEVICE_PARAMS, -2);
    }

    /**
     * 打开蓝牙设备失败时抛出
     * @param message 详细异常信息
     */
    public static BHTTransportException openBHTDeviceFailed(String message) {
        // All three openBHTDeviceFailed overloads report code -4 and differ only in message and
        // the optional info.
        return new BHTTransportException(message, -4);
    }

    /**
     * Uses the parent's three-argument constructor, so the info value travels with the exception
     * alongside code -4.
     */
    public static BHTTransportException openBHTDeviceFailed(String message, int info) {
        return new BHTTransportException(message, -4, info);
    }

    /**
     * 打开蓝牙设备失败时抛出
     */
    public static BHTTransportException openBHTDeviceFailed() {
        return new BHTTransportException(OPEN_BHT_DEVICE_FAIL, -4);
    }

    /**
     * 传入的蓝牙设备命令不支持时时抛出
     */
    public static BHTTransportException methodNotSupport() {
        return new BHTTransportException(METHOD_NOT_SUPPORT, -5);
    }

    /**
     * 未打开蓝牙设备就进行读/写/控制操作
     */
    public static BHTTransportException deviceNotOpened() {
        return new BHTTransportException(DEVICE_NOT_OPENED, -6);
    }

    /**
     * 读取蓝牙设备数据失败
     */
    public static BHTTransportException readFailed(String message) {
        // Both readFailed overloads share code -7, so callers can tell them apart only by message;
        // writeFailed does the same with -8.
        return new BHTTransportException(message, -7);
    }

    public static BHTTransportException readFailed() {
        return new BHTTransportException(READ_FAILED, -7);
    }

    public static BHTTransportException writeFailed(String message) {
        return new BHTTransportException(message, -8);
    }

    public static BHTTransportException writeFailed() {
        return new BHTTransportException(WRITE_FAILED, -8);
    }
}
