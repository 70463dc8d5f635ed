package com.quanetia.android.biometric.module.idcard.meta;

/**
 * 身份证读卡器命令帧：AA AA AA 96 69 | 长度(2) | 命令 | 参数 | 校验；长度 = 3(命令、参数、校验)，
 * 校验为长度、命令、参数的异或。HID 帧去掉前导 AA AA AA 96 69。与 IDCardReaderRetData.unPacket 相对。
 */
public class IDCardReaderSendData {
    private static final byte[] HEAD = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};
    private byte cmd;
    private byte para;

    public void free() {
        cmd = 0;
        para = 0;
    }

    public void setCmd(byte cmd) {
        this.cmd = cmd;
    }

    public void setPara(byte para) {
        this.para = para;
    }

    public int getHIDPacketLen() {
        return 5;
    }

    public int getPacketLen() {
        return HEAD.length + getHIDPacketLen();
    }

    public boolean packetHID(byte[] out) {
        if (out == null || out.length < getHIDPacketLen()) return false;
        out[0] = 0x00;
        out[1] = 0x03;
        out[2] = cmd;
        out[3] = para;
        out[4] = (byte) (out[0] ^ out[1] ^ cmd ^ para);
        return true;
    }

    public boolean packet(byte[] out) {
        if (out == null || out.length < getPacketLen()) return false;
        System.arraycopy(HEAD, 0, out, 0, HEAD.length);
        byte[] body = new byte[getHIDPacketLen()];
        packetHID(body);
        System.arraycopy(body, 0, out, HEAD.length, body.length);
        return true;
    }
}
