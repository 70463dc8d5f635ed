/*
 * Device stand-in for the external USB (OTG) NFC reader, module 0xC216/0x0102, with an ID card on it
 * (a device can't be had here; this runs under Robolectric, the app's host in the tests and the start).
 * attach() makes the UsbDevice with one HID interface and its two interrupt endpoints and attaches it
 * through ShadowUsbManager, permission granted. Once the app claims the interface, the reader reads
 * what the app writes (ShadowUsbDeviceConnection's outgoing data stream) and answers by
 * writeIncomingData (UsbReaderConnection).
 * A card is put on the reader by its uid (the card registry stubs/idcards.json names the cards that the
 * decoding server knows); an ID card answers a command with its uid followed by the command.
 * Frames, in 64-byte reports: command, status (0 done, 1 no card), payload length (2 bytes, big-endian),
 * payload. FIND answers the uid of the card on the reader (none: empty), TRANSCEIVE hands the payload to
 * the card and answers the card's reply, IC_ID answers the card's 4-byte serial (its uid's first bytes).
 */
package com.meltavan.stubs.usb;

import android.content.Context;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class OtgNfcReader {
    static final int REPORT = 64, FIND = 0x10, TRANSCEIVE = 0x11, IC_ID = 0x12;
    private final UsbInterface hid = new UsbInterface(0, 0, "hid", 3, 0, 0);
    private volatile byte[] card;

    /** attaches a reader with no card on it */
    public static OtgNfcReader attach(Context context) {
        OtgNfcReader reader = new OtgNfcReader();
        reader.hid.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 3, REPORT, 1), new UsbEndpoint(0x01, 3, REPORT, 1)});
        UsbReaderConnection.attach(context, reader.hid, "/dev/bus/usb/001/002", 0xC216, 0x0102, "otg-nfc-reader", "0001",
                reader::exchange);
        return reader;
    }

    /** lays the card with this uid on the reader (in place of the one there); null lifts it */
    public void put(byte[] uid) {
        card = uid == null ? null : uid.clone();
    }

    public void detach() {
        UsbReaderConnection.detach(hid);
    }

    /** one frame from the app, and its answer */
    private void exchange(UsbReaderConnection connection, InputStream in) throws IOException {
        byte[] frame = readReports(in, REPORT);
        int length = ((frame[2] & 0xff) << 8) | (frame[3] & 0xff);
        if (4 + length > REPORT) frame = concat(frame, readReports(in, (4 + length + REPORT - 1) / REPORT * REPORT - REPORT));
        byte[] answer = answer(frame[0], Arrays.copyOfRange(frame, 4, 4 + length));
        byte[] out = new byte[(4 + (answer == null ? 0 : answer.length) + REPORT - 1) / REPORT * REPORT];
        out[0] = frame[0];
        out[1] = (byte) (answer == null ? 1 : 0);
        if (answer != null) {
            out[2] = (byte) (answer.length >> 8);
            out[3] = (byte) answer.length;
            System.arraycopy(answer, 0, out, 4, answer.length);
        }
        for (int i = 0; i < out.length; i += REPORT) connection.writeIncomingData(Arrays.copyOfRange(out, i, i + REPORT));
    }

    /** what the reader answers to a command; null when there is no card to carry it out */
    private byte[] answer(int command, byte[] payload) {
        byte[] uid = card;
        if (command == FIND) return uid == null ? new byte[0] : uid;
        if (uid == null) return null;
        if (command == TRANSCEIVE) return concat(uid, payload);
        if (command == IC_ID) return Arrays.copyOf(uid, 4);
        return null;
    }

    private static byte[] readReports(InputStream in, int length) throws IOException {
        byte[] out = new byte[length];
        for (int n = 0; n < length; ) {
            int r = in.read(out, n, length - n);
            if (r < 0) throw new IOException("closed");
            n += r;
        }
        return out;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
