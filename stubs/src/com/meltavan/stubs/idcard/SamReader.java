/*
 * Device stand-in for the SAM ID-card reader module on a serial port (a device can't be had here): it
 * answers the reader protocol that the reader code speaks (frames AA AA AA 96 69, length, command,
 * parameter, checksum; answers carry the status byte SW3 at offset 9: 0x90 done, 0x9F card found) with
 * the card that lies on it, a card of the registry (DecodingServer.registry): reset, status, SAM id,
 * find, select, read base message (256 bytes of UTF-16LE text, 1024 bytes of photo), and the IC card id (frame
 * AA 00 03 25 26 00 00 BB, answered AA 00 06 25 26 with the card's 4-byte serial). With no card it
 * answers "no card". The serial port whose device file the setting "zhly.sam.port" names (default
 * /dev/ttySAM) is this reader (get()); put(uid) lays a registry card on it, put(null) lifts it.
 */
package com.meltavan.stubs.idcard;

import com.vallerex.common.util.Codeutil;
import com.vallerex.common.util.NationDeal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

public class SamReader {
    /** this module's SAM id: four version bytes, then 1234567, 2345678 and 3456789 as little-endian words */
    private static final byte[] SAM_ID = {0x01, 0x05, 0x01, 0x00, (byte) 0x87, (byte) 0xD6, 0x12, 0x00,
            (byte) 0xCE, (byte) 0xCA, 0x23, 0x00, 0x15, (byte) 0xBF, 0x34, 0x00};
    private static SamReader instance;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private byte[] answers = new byte[0];
    private int answered;
    private volatile DecodingServer.Card card;

    /** a reader module (on USB, say) */
    public SamReader() {
    }

    /** the reader on the port that the setting names */
    public static synchronized SamReader get() {
        if (instance == null) instance = new SamReader();
        return instance;
    }

    public static boolean serves(String devicePath) {
        return devicePath.equals(System.getProperty("zhly.sam.port", "/dev/ttySAM"));
    }

    /** lays the registry card with this uid (hex) on the reader; null lifts the card */
    public void put(String uid) throws IOException {
        DecodingServer.Card found = null;
        for (DecodingServer.Card c : DecodingServer.registry()) if (c.uid.equalsIgnoreCase(String.valueOf(uid))) found = c;
        card = found;
    }

    public InputStream input() {
        return new InputStream() {
            @Override
            public int read() {
                synchronized (SamReader.this) {
                    return answered < answers.length ? answers[answered++] & 0xff : -1;
                }
            }

            @Override
            public int read(byte[] b, int off, int len) {
                synchronized (SamReader.this) {
                    int n = Math.min(len, answers.length - answered);
                    if (n <= 0) return 0;
                    System.arraycopy(answers, answered, b, off, n);
                    answered += n;
                    return n;
                }
            }

            @Override
            public int available() {
                synchronized (SamReader.this) {
                    return answers.length - answered;
                }
            }
        };
    }

    public OutputStream output() {
        return new OutputStream() {
            @Override
            public void write(int b) {
                synchronized (SamReader.this) {
                    written.write(b);
                    serve();
                }
            }

            @Override
            public void write(byte[] b, int off, int len) {
                synchronized (SamReader.this) {
                    written.write(b, off, len);
                    serve();
                }
            }
        };
    }

    /** answers each whole frame written so far */
    private void serve() {
        byte[] in = written.toByteArray();
        int at = 0;
        while (at < in.length) {
            int left = in.length - at;
            if (left >= 7 && (in[at] & 0xff) == 0xAA && (in[at + 1] & 0xff) == 0xAA && in[at + 4] == 0x69) {
                int total = 7 + (((in[at + 5] & 0xff) << 8) | (in[at + 6] & 0xff));
                if (left < total) break;
                answer(sam(in[at + 7] & 0xff, in[at + 8] & 0xff));
                at += total;
            } else if (left >= 3 && (in[at] & 0xff) == 0xAA && in[at + 1] == 0) {
                int total = 5 + (in[at + 2] & 0xff);
                if (left < total) break;
                answer(icId());
                at += total;
            } else if ((in[at] & 0xff) == 0xAA && left < 7) {
                break;
            } else {
                at++; // not a frame: skipped
            }
        }
        written.reset();
        written.write(in, at, in.length - at);
    }

    private void answer(byte[] out) {
        byte[] rest = Arrays.copyOfRange(answers, answered, answers.length);
        answers = Arrays.copyOf(rest, rest.length + out.length);
        System.arraycopy(out, 0, answers, rest.length, out.length);
        answered = 0;
    }

    private byte[] sam(int command, int parameter) {
        DecodingServer.Card c = card;
        if (command == 0x10 || command == 0x11) return frame(0x90, new byte[0]);
        if (command == 0x12) return frame(0x90, SAM_ID);
        if (command == 0x20 && parameter == 0x01) return c == null ? frame(0x80, new byte[0]) : frame(0x9F, new byte[4]);
        if (command == 0x20 && parameter == 0x02) return c == null ? frame(0x81, new byte[0]) : frame(0x90, new byte[8]);
        if (command == 0x30 && parameter == 0x01 && c != null) {
            byte[] data = new byte[4 + 256 + 1024];
            data[0] = 0x01; // text length 256, photo length 1024
            data[2] = 0x04;
            byte[] text = text(c).getBytes(StandardCharsets.UTF_16LE);
            System.arraycopy(text, 0, data, 4, 256);
            byte[] photo = Base64.getDecoder().decode(c.image);
            System.arraycopy(photo, 0, data, 4 + 256, Math.min(1024, photo.length));
            return frame(0x90, data);
        }
        return frame(0x41, new byte[0]);
    }

    /** header, length, SW1 SW2 SW3, data and the checksum (xor from the length on) */
    private static byte[] frame(int sw3, byte[] data) {
        byte[] out = new byte[5 + 2 + 3 + data.length + 1];
        out[0] = out[1] = out[2] = (byte) 0xAA;
        out[3] = (byte) 0x96;
        out[4] = 0x69;
        int length = 3 + data.length + 1;
        out[5] = (byte) (length >> 8);
        out[6] = (byte) length;
        out[9] = (byte) sw3;
        System.arraycopy(data, 0, out, 10, data.length);
        for (int i = 5; i < out.length - 1; i++) out[out.length - 1] ^= out[i];
        return out;
    }

    private byte[] icId() {
        DecodingServer.Card c = card;
        if (c == null) return new byte[]{(byte) 0xAA, 0x00, 0x03, 0x25, 0x26, 0x01, 0x00, (byte) 0xBB};
        byte[] out = {(byte) 0xAA, 0x00, 0x06, 0x25, 0x26, 0, 0, 0, 0, (byte) 0xBB};
        System.arraycopy(Codeutil.hexStringToByte(c.uid), 0, out, 5, 4);
        return out;
    }

    /** the card's text block: fixed-width fields, 128 characters */
    private static String text(DecodingServer.Card c) {
        int nation = 1;
        for (int code = 1; code <= 98; code++) if (NationDeal.decodeNation(code).equals(c.nation)) nation = code;
        return pad(c.name, 15) + ("男".equals(c.sex) ? "1" : "2") + String.format("%02d", nation) + pad(c.birthday, 8)
                + pad(c.address, 35) + pad(c.id, 18) + pad(c.issue, 15) + pad(date(c.startDate), 8) + pad(date(c.endDate), 8)
                + pad("", 18);
    }

    /** "2015/03/01 0:00:00" to "20150301"; "长期" stays */
    private static String date(String d) {
        return d.contains("/") ? d.substring(0, 10).replace("/", "") : d;
    }

    private static String pad(String s, int width) {
        StringBuilder b = new StringBuilder(s.length() > width ? s.substring(0, width) : s);
        while (b.length() < width) b.append(' ');
        return b.toString();
    }
}
