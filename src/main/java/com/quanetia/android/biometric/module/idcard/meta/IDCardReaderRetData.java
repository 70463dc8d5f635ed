/*
 * Parses one reply frame from the card reader and checks its XOR checksum. unPacket expects the AA
 * AA AA 96 69 preamble, then a two-byte big-endian length, three status bytes, payload and
 * checksum. unPacketHID takes the same body without the preamble. The preGet methods read only the
 * header and return the total frame size it declares. Fields keep the last parsed frame until
 * free() clears them, and getData copies the payload out.
 */
package com.quanetia.android.biometric.module.idcard.meta;

import com.quanetia.android.biometric.core.utils.LogHelper;

public class IDCardReaderRetData {
    /**
     * Smallest preamble frame: 5 preamble + 2 length + 3 status + 1 checksum = 11 bytes;
     * min_hid_len is the same without the preamble, 6.
     */
    public static final int min_len = 11;
    public static final int min_hid_len = 6;
    /**
     * The raw length bytes are stored because calcCheckSum includes them.
     */
    byte len1 = 0; // data length + SW
    byte len2 = 0;
    byte sw1 = 0; // status word
    byte sw2 = 0;
    byte sw3 = 0;
    byte[] data = null;
    byte checksum = 0;

    public void free() {
        data = null;
        len1 = 0;
        len2 = 0;
        sw1 = 0;
        sw2 = 0;
        sw3 = 0;
        checksum = 0;
    }

    public byte getSw1() {
        return sw1;
    }

    public byte getSw2() {
        return sw2;
    }

    public byte getSw3() {
        return sw3;
    }

    public byte getChecksum() {
        return checksum;
    }

    /**
     * XOR of both length bytes, the three status bytes and every payload byte; the preamble is not
     * included.
     */
    public byte calcCheckSum() {
        byte xor = 0;
        xor = (byte) (xor ^ len1 ^ len2 ^ sw1 ^ sw2 ^ sw3);
        if (data != null && data.length > 0) {
            for (int i = 0; i < data.length; i++) {
                xor = (byte) (xor ^ data[i]);
            }
        }
        return xor;
    }

    public int getDataLen() {
        return (data != null) ? data.length : 0;
    }

    /**
     * The caller's array must hold at least getDataLen() bytes, or arraycopy throws; nothing is
     * copied when there is no payload.
     */
    public void getData(byte[] data) {
        if (this.data == null || this.data.length <= 0)
            return;
        System.arraycopy(this.data, 0, data, 0, this.data.length);
    }

    /**
     * Total frame size is the counted bytes plus 7 for preamble and length field: a length of
     * 0x0004 gives 11, the minimal frame. A return of 0 means the header was invalid.
     */
    public int preGetDataLen(byte[] buffer) {
        int data_len = 0;
        if (buffer == null || buffer.length < (IDCardReaderRetData.min_len)
                || buffer[0] != (byte) 0xAA || buffer[1] != (byte) 0xAA
                || buffer[2] != (byte) 0xAA || buffer[3] != (byte) 0x96
                || buffer[4] != (byte) 0x69) {
            LogHelper.e("invalid buffer1");
            return 0;
        }
        data_len = data_len + ((buffer[5] << 8) & 0xFF00);
        data_len = data_len + (buffer[6] & 0xFF);
        data_len += 7;
        return data_len;
    }

    /**
     * In the HID form the length sits at bytes 0-1, so the total size is length + 2.
     */
    public int preGetHIDDataLen(byte[] buffer) {
        int data_len = 0;
        if (buffer == null
                || buffer.length < (IDCardReaderRetData.min_hid_len)) {
            LogHelper.e("invalid buffer1");
            return 0;
        }
        data_len = data_len + ((buffer[0] << 8) & 0xFF00);
        data_len = data_len + (buffer[1] & 0xFF);
        data_len += 2;
        return data_len;
    }

    public boolean unPacket(byte[] buffer) {
        int data_len = 0;

        if (buffer == null || buffer.length < (IDCardReaderRetData.min_len)
                || buffer[0] != (byte) 0xAA || buffer[1] != (byte) 0xAA
                || buffer[2] != (byte) 0xAA || buffer[3] != (byte) 0x96
                || buffer[4] != (byte) 0x69) {
            LogHelper.e("invalid buffer1");
            return false;
        }
        len1 = buffer[5];
        len2 = buffer[6];

        data_len = data_len + ((buffer[5] << 8) & 0xFF00);
        data_len = data_len + (buffer[6] & 0xFF);

        // The length counts the three status bytes, the payload and the checksum, so a length of 4
        // means an empty payload.
        if (data_len + 7 > buffer.length) { // which exist checksum data
            LogHelper.e("invalid buffer2");
            return false;
        }

        sw1 = buffer[7];
        sw2 = buffer[8];
        sw3 = buffer[9];

        int dataLen = data_len - 4;
        int checksumIndex = 10;

        // With a length of 4 or less no payload array is created and the checksum is read from
        // index 10.
        if (data_len > 4) {
            data = new byte[dataLen];
            System.arraycopy(buffer, 10, data, 0, dataLen);
            checksumIndex = 10 + dataLen;
        }

        checksum = buffer[checksumIndex];
        byte calcCheck = calcCheckSum();
        // On a mismatch the parsed fields stay set even though false is returned.
        if (calcCheck != checksum)
            return false;

        return true;
    }

    public boolean unPacketHID(byte[] buffer) {
        int data_len = 0;

        if (buffer == null
                || buffer.length < (IDCardReaderRetData.min_hid_len)) {
            LogHelper.e("invalid buffer1");
            return false;
        }

        len1 = buffer[0];
        len2 = buffer[1];

        data_len = data_len + ((buffer[0] << 8) & 0xFF00);
        data_len = data_len + (buffer[1] & 0xFF);

        if (data_len + 2 > buffer.length) { // which exist checksum data
            LogHelper.e("invalid buffer2");
            return false;
        }

        sw1 = buffer[2];
        sw2 = buffer[3];
        sw3 = buffer[4];

        // Same arithmetic as unPacket, shifted 5 bytes earlier because there is no preamble.
        int dataLen = data_len - 4;
        int checksumIndex = 5;

        if (data_len > 4) {
            data = new byte[dataLen];
            System.arraycopy(buffer, 5, data, 0, dataLen);
            checksumIndex = 5 + dataLen;
        }

        checksum = buffer[checksumIndex];
        byte calcCheck = calcCheckSum();
        if (calcCheck != checksum) {
            LogHelper
                    .e("Unpack buffer failed, because checksum is incorrect, check-read="
                            + (int) checksum + ",but check-calc=" + calcCheck);
            return false;
        }

        return true;
    }
}
