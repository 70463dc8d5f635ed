/*
 * Device stand-in for a SAM ID-card reader module on USB (a device can't be had here; this runs under
 * Robolectric): attach() makes the UsbDevice with the given vendor and product ids, one interface with a
 * bulk IN and a bulk OUT endpoint, and attaches it through ShadowUsbManager, permission granted. Once the
 * app claims the interface, the frames that it writes (ShadowUsbDeviceConnection's outgoing data stream)
 * go to a SamReader, which carries them out on the card laid on it, and each answer goes back whole by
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
    private volatile boolean detached;

    public static UsbSamReader attach(Context context, int vendorId, int productId) {
        UsbSamReader sam = new UsbSamReader();
        sam.intf.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
        UsbReaderConnection.attach(context, sam.intf, "/dev/bus/usb/001/003", vendorId, productId, "usb-sam-reader", "0002",
                sam::serve);
        return sam;
    }

    public SamReader reader() {
        return reader;
    }

    public void detach() {
        detached = true;
        UsbReaderConnection.detach(intf);
    }

    private void serve(UsbReaderConnection connection) {
        InputStream frames = connection.getOutgoingDataStream();
        InputStream answers = reader.input();
        byte[] buffer = new byte[2048];
        while (!detached) {
            try {
                int n = frames.read(buffer);
                if (n <= 0) continue;
                reader.output().write(buffer, 0, n);
                if (answers.available() > 0) {
                    byte[] answer = new byte[answers.available()];
                    answers.read(answer);
                    connection.writeIncomingData(answer);
                }
            } catch (IOException e) {
                // the pipe's last writer thread ended: wait for the next
                try {
                    Thread.sleep(20);
                } catch (InterruptedException stop) {
                    return;
                }
            }
        }
    }
}
