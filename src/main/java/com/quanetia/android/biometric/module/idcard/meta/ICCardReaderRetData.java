package com.quanetia.android.biometric.module.idcard.meta;

/**
 * IC 卡读卡器应答帧：AA | 长度(2) | 状态 | 数据 | 校验 | BB；长度 = 状态与数据的字节数，
 * 校验为长度、状态、数据的异或。
 */
public class ICCardReaderRetData {
    private byte len1;
    private byte len2;
    private byte status;
    private byte[] data = new byte[0];
    private byte checksum;

    public void free() {
        len1 = 0;
        len2 = 0;
        status = 0;
        data = new byte[0];
        checksum = 0;
    }

    public byte getStatus() {
        return status;
    }

    /** 状态与数据的字节数 */
    public int getDataLen() {
        return 1 + data.length;
    }

    public byte[] getData() {
        return data;
    }

    public byte getChecksum() {
        return checksum;
    }

    /** 整帧的字节数；帧头不对时为 0 */
    public int PreGetLen(byte[] buffer) {
        if (buffer == null || buffer.length < 3 || buffer[0] != (byte) 0xAA) return 0;
        return (((buffer[1] & 0xff) << 8) | (buffer[2] & 0xff)) + 5;
    }

    public boolean UnPacket(byte[] buffer) {
        int total = PreGetLen(buffer);
        if (total < 6 || buffer.length < total || buffer[total - 1] != (byte) 0xBB) return false;
        len1 = buffer[1];
        len2 = buffer[2];
        status = buffer[3];
        data = new byte[total - 6];
        System.arraycopy(buffer, 4, data, 0, data.length);
        checksum = buffer[total - 2];
        return calcCheckSum() == checksum;
    }

    public byte calcCheckSum() {
        byte xor = (byte) (len1 ^ len2 ^ status);
        for (byte b : data) xor ^= b;
        return xor;
    }
}
