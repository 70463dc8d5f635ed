package com.quanetia.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 串口：打开设备文件读写。波特率由设备本身设定(本类不做 termios 配置)。
 */
public class SerialPort {
    private final FileInputStream in;
    private final FileOutputStream out;

    public SerialPort(File device, int baudrate) throws IOException {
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
