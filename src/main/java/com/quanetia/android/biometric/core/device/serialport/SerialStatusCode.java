package com.quanetia.android.biometric.core.device.serialport;

import com.quanetia.android.biometric.core.device.BaseStatusCode;

/**
 * 串口设备异常时的错误代码定义
 */
public class SerialStatusCode extends BaseStatusCode{
    /**
     * 初始化串口设备失败
     */
    public static final int ERROR_INIT_SERIAL_FAILED = -1;

    /**
     * 传入的串口设备参数无效时
     */
    public static final int ERROR_INVALID_SERIAL_PARAMS = -2;

    /**
     * 打开串口设备失败
     */
    public static final int ERROR_OPEN_SERIAL_FAILED = -4;

    /**
     * 传入的串口设备命令不支持
     */
    public static final int ERROR_METHOD_NOT_SUPPORT = -5;

    /**
     * 未打开串口设备就进行读/写/控制操作
     */
    public static final int ERROR_DEVICE_NOT_OPENED = -6;

    /**
     * 读串口设备数据数据失败
     */
    public static final int ERROR_READ_FAILED = -7;

    /**
     * 写串口设备数据数据失败
     */
    public static final int ERROR_WRITE_FAILED = -8;

}
