package com.vallerex.serialport;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 串口(读卡器)：打开设备文件读写。波特率由设备本身设定(本类不做 termios 配置)。
 */
public class IDSerialPort {
    private final FileInputStream in;
    private final FileOutputStream out;

    public IDSerialPort(Context context, File device, int baudrate, int flags) throws IOException {
        in = new FileInputStream(device);
        out = new FileOutputStream(device);
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public void close() {
        try {
            in.close();
            out.close();
        } catch (IOException ignored) {
        }
    }
}
