package com.quanetia.android.biometric.module.idcard.meta;

/**
 * IC 卡读卡器命令帧：AA | 长度(2) | 命令 | 数据 | 校验 | BB；长度 = 命令与数据的字节数，
 * 校验为长度、命令、数据的异或(例：读卡号 AA 00 03 25 26 00 00 BB)。
 */
public class ICCardReaderSendData {
    private byte cmd;
    private byte[] data = new byte[0];

    public void free() {
        cmd = 0;
        data = new byte[0];
    }

    public void setCmd(byte cmd) {
        this.cmd = cmd;
    }

    public void setData(byte[] data) {
        this.data = data == null ? new byte[0] : data;
    }

    public int getPacketLen() {
        return 6 + data.length;
    }

    public boolean Packet(byte[] out) {
        if (out == null || out.length < getPacketLen()) return false;
        int len = 1 + data.length;
        out[0] = (byte) 0xAA;
        out[1] = (byte) (len >> 8);
        out[2] = (byte) len;
        out[3] = cmd;
        System.arraycopy(data, 0, out, 4, data.length);
        byte bcc = 0;
        for (int i = 1; i < 4 + data.length; i++) bcc ^= out[i];
        out[4 + data.length] = bcc;
        out[5 + data.length] = (byte) 0xBB;
        return true;
    }
}
