/*
 * Device stand-in for a SAM ID-card reader module on USB (a device can't be had here; this runs under
 * Robolectric): attach() makes the UsbDevice with the given vendor and product ids, one interface with a
 * bulk IN and a bulk OUT endpoint, at an address of its own, and attaches it through ShadowUsbManager,
 * permission granted. Once the app claims the interface, the frames that it writes
 * (ShadowUsbDeviceConnection's outgoing data stream) go to a SamReader, which carries them out on the card laid on it, and each answer goes back whole by
 * writeIncomingData (UsbReaderConnection). reader() is the SamReader: put(uid) lays a registry card on it.
 */
package com.meltavan.stubs.usb;

import android.content.Context;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.meltavan.stubs.idcard.SamReader;

import java.io.IOException;
import java.io.InputStream;

public class UsbSamReader {
    private final SamReader reader = new SamReader();
    private final UsbInterface intf = new UsbInterface(0, 0, "sam", 0xFF, 0, 0);
    private static int attached = 2;

    public static UsbSamReader attach(Context context, int vendorId, int productId) {
        UsbSamReader sam = new UsbSamReader();
        sam.intf.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
        UsbReaderConnection.attach(context, sam.intf, "/dev/bus/usb/001/" + ++attached, vendorId, productId, "usb-sam-reader", "0002",
                sam::exchange);
        return sam;
    }

    public SamReader reader() {
        return reader;
    }

    public void detach() {
        UsbReaderConnection.detach(intf);
    }

    /** what the app wrote goes to the reader; what the reader answered to it goes back */
    private void exchange(UsbReaderConnection connection, InputStream frames) throws IOException {
        byte[] buffer = new byte[2048];
        int n = frames.read(buffer);
        if (n <= 0) return;
        reader.output().write(buffer, 0, n);
        InputStream answers = reader.input();
        if (answers.available() > 0) {
            byte[] answer = new byte[answers.available()];
            answers.read(answer);
            connection.writeIncomingData(answer);
        }
    }
}
