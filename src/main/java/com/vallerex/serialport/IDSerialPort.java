package com.vallerex.serialport;

import android.content.Context;

import com.quanetia.android.util.SerialPort;

import java.io.File;
import java.io.IOException;

/**
 * 读卡器串口：即 SerialPort(打开设备文件读写)
 */
public class IDSerialPort extends SerialPort {

    public IDSerialPort(Context context, File device, int baudrate, int flags) throws IOException {
        super(device, baudrate);
    }
}
