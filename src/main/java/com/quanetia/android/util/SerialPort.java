package com.quanetia.android.util;

import java.io.File;
import java.io.IOException;

/**
 * 串口：即 cn.pda 的 SerialPort(打开设备文件读写)。波特率由设备本身设定(本类不做 termios 配置)。
 */
public class SerialPort extends cn.pda.serialport.SerialPort {

    public SerialPort(File device, int baudrate) throws IOException {
        super(device);
    }

    public void close() {
        close(0);
    }
}
