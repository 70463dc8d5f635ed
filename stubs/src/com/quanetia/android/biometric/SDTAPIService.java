/*
 * Stand-in for the reader vendor's libusb ID-card interface (a native library, served by no registry):
 * the members that the app calls. OpenDevice opens the USB reader with the given vendor and product ids
 * through the project's own USB transport (USBTransportDevice; the descriptor and bus address aren't
 * needed there); each call then writes the reader's frame (IDCardReaderSendData) to it and answers the
 * status byte SW3 of the reply, its data copied out where the call has a buffer. With no such device
 * OpenDevice answers 0; on a failed exchange a call answers -1.
 */
package com.quanetia.android.biometric;

import com.quanetia.android.biometric.core.device.usb.USBTransportDevice;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.ToolUtils;
import com.quanetia.android.biometric.module.idcard.meta.IDCardReaderRetData;
import com.quanetia.android.biometric.module.idcard.meta.IDCardReaderSendData;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SDTAPIService {
    private static final int FAIL = -1;
    private static final int TIMEOUT = 3000;
    private static final Map<Long, USBTransportDevice> OPEN = new ConcurrentHashMap<>();
    private static long lastHandle;

    public static synchronized long OpenDevice(int fd, int vid, int pid, int busNum, int devAddr) {
        USBTransportDevice usb = new USBTransportDevice(ToolUtils.getApplicationContext());
        Map<String, Object> ids = new HashMap<>();
        ids.put("param.key.vid", vid);
        ids.put("param.key.pid", pid);
        usb.setParameters(ids);
        try {
            usb.init();
            usb.open(0);
        } catch (BiometricTransportException e) {
            return 0;
        }
        OPEN.put(++lastHandle, usb);
        return lastHandle;
    }

    public static int CloseDevice(long handle) {
        USBTransportDevice usb = OPEN.remove(handle);
        if (usb == null) return FAIL;
        try {
            usb.close(0);
            usb.free(0);
        } catch (BiometricTransportException e) {
            return FAIL;
        }
        return 0x90;
    }

    public static int Reset(long handle) {
        return exchange(handle, 0x10, 0xFF, null, null);
    }

    public static int Status(long handle) {
        return exchange(handle, 0x11, 0xFF, null, null);
    }

    /** the SAM id as the packet path of IDCardReader.getSAMID writes it */
    public static int GetSAMIDStr(long handle, byte[] buf, int[] len) {
        byte[] d = new byte[16];
        int ret = exchange(handle, 0x12, 0xFF, d, null);
        if (ret != 0x90) return ret;
        byte[] text = String.format("%d%d%d%d%d000%d%d", d[1], d[0], d[3], d[2], le(d, 4), le(d, 8), le(d, 12)).getBytes();
        len[0] = Math.min(text.length, len[0]);
        System.arraycopy(text, 0, buf, 0, len[0]);
        return ret;
    }

    public static int FindIDCard(long handle, byte[] sn) {
        return exchange(handle, 0x20, 0x01, sn, null);
    }

    public static int SelectIDCard(long handle, byte[] sn) {
        return exchange(handle, 0x20, 0x02, sn, null);
    }

    public static int ReadCardManage(long handle, byte[] data) {
        return exchange(handle, 0x30, 0x05, data, null);
    }

    public static int ReadBaseMsgBuffer(long handle, byte[] buf, int[] len) {
        return exchange(handle, 0x30, 0x01, buf, len);
    }

    public static int ReadBaseFPMsgBuffer(long handle, byte[] buf, int[] len) {
        return exchange(handle, 0x30, 0x10, buf, len);
    }

    /** one frame out, one reply in: answers SW3, the reply's data copied to data and its length to len */
    private static int exchange(long handle, int cmd, int para, byte[] data, int[] len) {
        USBTransportDevice usb = OPEN.get(handle);
        if (usb == null) return FAIL;
        IDCardReaderSendData send = new IDCardReaderSendData();
        send.setCmd((byte) cmd);
        send.setPara((byte) para);
        byte[] frame = new byte[4096];
        byte[] answer = new byte[4096];
        IDCardReaderRetData reply = new IDCardReaderRetData();
        try {
            if (!send.packet(frame)) return FAIL;
            usb.write(0, frame, send.getPacketLen(), TIMEOUT);
            if (usb.read(0, answer, answer.length, TIMEOUT) <= 0 || !reply.unPacket(answer)) return FAIL;
        } catch (BiometricTransportException e) {
            return FAIL;
        }
        byte[] got = new byte[reply.getDataLen()];
        reply.getData(got);
        if (data != null) System.arraycopy(got, 0, data, 0, Math.min(got.length, data.length));
        if (len != null) len[0] = Math.min(got.length, len[0]);
        return reply.getSw3() & 0xff;
    }

    /** four bytes, little-endian */
    private static int le(byte[] d, int at) {
        return (d[at] & 0xff) | (d[at + 1] & 0xff) << 8 | (d[at + 2] & 0xff) << 16 | (d[at + 3] & 0xff) << 24;
    }
}
