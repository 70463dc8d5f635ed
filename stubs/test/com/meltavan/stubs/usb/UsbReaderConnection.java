/*
 * Part of the USB reader stand-ins (see OtgNfcReader): Robolectric's UsbDeviceConnection sends every
 * bulk transfer, in or out, to its outgoing data stream, so here a transfer from an IN endpoint takes
 * the next report that the device wrote by writeIncomingData (waiting up to its timeout), and claiming a
 * reader's interface connects the reader to this connection.
 */
package com.meltavan.stubs.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(UsbDeviceConnection.class)
public class UsbReaderConnection extends ShadowUsbDeviceConnection {
    private final BlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        boolean claimed = super.claimInterface(intf, force); // opens the outgoing data stream
        OtgNfcReader reader = OtgNfcReader.of(intf);
        if (reader != null) reader.connect(this);
        return claimed;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        try {
            byte[] report = timeout <= 0 ? incoming.take() : incoming.poll(timeout, TimeUnit.MILLISECONDS);
            if (report == null) return -1;
            int n = Math.min(length, report.length);
            System.arraycopy(report, 0, buffer, offset, n);
            return n;
        } catch (InterruptedException e) {
            return -1;
        }
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Override
    public void writeIncomingData(byte[] data) {
        incoming.add(data.clone());
    }
}
