/*
 * Part of the USB reader stand-ins (see OtgNfcReader): Robolectric's UsbDeviceConnection sends every
 * bulk transfer, in or out, to its outgoing data stream, so here a transfer from an IN endpoint takes
 * the next answer that the device wrote by writeIncomingData, and claiming a device stand-in's interface
 * connects the device to this connection. The stand-ins answer every frame, so a transfer waits at least
 * a second for its answer: a loaded machine doesn't part an answer from its frame.
 */
package com.meltavan.stubs.usb;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.Shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

@Implements(UsbDeviceConnection.class)
public class UsbReaderConnection extends ShadowUsbDeviceConnection {
    private static final Map<UsbInterface, Consumer<UsbReaderConnection>> DEVICES = new ConcurrentHashMap<>();
    private final BlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();

    /** one exchange of a device stand-in: reads what the app wrote from in and answers by writeIncomingData */
    interface Exchange {
        void run(UsbReaderConnection connection, InputStream in) throws IOException;
    }

    /**
     * Attaches a device stand-in with this one interface through ShadowUsbManager, permission granted;
     * when the app claims the interface, the device's exchanges run on a thread of its own with this
     * connection until the device is detached.
     */
    static void attach(Context context, UsbInterface intf, String path, int vendorId, int productId, String product,
                       String serial, Exchange device) {
        UsbConfiguration configuration = new UsbConfiguration(1, product, 0, 50);
        configuration.setInterfaces(new UsbInterface[]{intf});
        UsbDevice usbDevice = new UsbDevice.Builder(path, vendorId, productId, 0, 0, 0, "reader", product, "1.0",
                new UsbConfiguration[]{configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        DEVICES.put(intf, connection -> {
            Thread thread = new Thread(() -> serve(intf, connection, device), product);
            thread.setDaemon(true);
            thread.start();
        });
        Shadows.shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbDevice, true);
    }

    static void detach(UsbInterface intf) {
        DEVICES.remove(intf);
    }

    private static void serve(UsbInterface intf, UsbReaderConnection connection, Exchange device) {
        InputStream in = connection.getOutgoingDataStream();
        while (DEVICES.containsKey(intf)) {
            try {
                device.run(connection, in);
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

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        boolean claimed = super.claimInterface(intf, force); // opens the outgoing data stream
        Consumer<UsbReaderConnection> device = DEVICES.get(intf);
        if (device != null) device.accept(this);
        return claimed;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        try {
            byte[] report = timeout <= 0 ? incoming.take() : incoming.poll(Math.max(timeout, 1000), TimeUnit.MILLISECONDS);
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
