/*
 * Wraps one Android USB device connection and its bulk endpoints to move raw bytes. Callers set
 * the connection and the in and out endpoints through the setters, then call control, read or
 * write, and finally close. Discovery state lives in static fields shared by all instances: a
 * lazily fetched UsbManager, the last queried device map and the selected device index, which
 * reset returns to their defaults. Transfers return the Android result directly, a byte count or a
 * negative value, or -1 when the needed endpoint is unset.
 */
package com.quanetia.android.biometric.core.device.usbscsi;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import com.quanetia.android.biometric.core.utils.LogHelper;

import java.util.Map;

public class USBSCSIHandler {

    /**
     * Recipient values fill the low bits of a control request's bmRequestType and type values sit
     * in bits 5 and 6, so they are ORed together; for example USB_TYPE_VENDOR |
     * USB_RECIP_INTERFACE gives 0x40 | 0x01 = 0x41.
     */
    protected static final int USB_RECIP_DEVICE = 0x00;
    protected static final int USB_RECIP_INTERFACE = 0x01;
    protected static final int USB_RECIP_ENDPOINT = 0x02;
    protected static final int USB_RECIP_OTHER = 0x03;
    protected static final int USB_TYPE_STANDARD = (0x00 << 5);
    protected static final int USB_TYPE_CLASS = (0x01 << 5);
    protected static final int USB_TYPE_VENDOR = (0x02 << 5);
    protected static final int USB_TYPE_RESERVED = (0x03 << 5);
    private static int currentDeviceIndex = -1; // default -1, current index of
    // the device in deviceList
    private static final int DEFAULT_DEVICE_INDEX = -1;
    private static UsbManager usbManager; // usb manager
    private static Map<String, UsbDevice> usbDeviceList; // all the usb devices
    // in usbdevicelist
    private Context context = null; // android application context
    private android.hardware.usb.UsbDeviceConnection usbDeviceConnection = null; // usb
    // device
    // connection
    private UsbEndpoint inEndpoint = null;
    private UsbEndpoint outEndpoint = null;
    private String strSerialNumber = "";

    public USBSCSIHandler(Context context) {

        this.context = context;
    }

    public static void reset() {

        // After this the next getUsbManager call fetches the system service again, and the stored
        // device map is gone until queried again.
        currentDeviceIndex = DEFAULT_DEVICE_INDEX;
        usbDeviceList = null;
        usbManager = null;
    }

    public static int getCurrentDeviceIndex() {
        return currentDeviceIndex;
    }

    public static void setCurrentDeviceIndex(int currentDeviceIndex) {
        USBSCSIHandler.currentDeviceIndex = currentDeviceIndex;
    }

    public static UsbManager getUsbManager(Context context) {

        // Fetched once and cached for all instances; a null result is not cached, so later calls
        // try again.
        if (usbManager == null)
        {
            usbManager = (UsbManager) context
                    .getSystemService(Context.USB_SERVICE);
        }
        return usbManager;
    }

    public static Map<String, UsbDevice> getUSBDeviceList(Context context) {

        // The map is re-read on every call; with no manager the previously stored map is returned
        // unchanged, which is null after reset or before any successful query.
        if (getUsbManager(context) != null)
        {
            usbDeviceList = usbManager.getDeviceList();
        }
        else
        {
            LogHelper.e("Get USBDeviceList failed because of USBManager is null!");
        }
        return usbDeviceList;
    }

    public UsbDeviceConnection getUsbDeviceConnection() {
        return usbDeviceConnection;
    }

    public void setUsbDeviceConnection(UsbDeviceConnection connection) {
        this.usbDeviceConnection = connection;
    }

    public UsbEndpoint getInEndpoint() {
        return inEndpoint;
    }

    public void setInEndpoint(UsbEndpoint inEndpoint) {
        this.inEndpoint = inEndpoint;
    }

    public UsbEndpoint getOutEndpoint() {
        return outEndpoint;
    }

    public void setOutEndpoint(UsbEndpoint outEndpoint) {
        this.outEndpoint = outEndpoint;
    }

    public void setStrSerialNumber(String strSerialNumber) {
        // Null is ignored, so with the empty-string start value the getter never returns null.
        if (strSerialNumber != null)
        {
            this.strSerialNumber = strSerialNumber;
        }
    }

    public String getStrSerialNumber() {
        return strSerialNumber;
    }

    public int control(int requestType, int request, int value, int index,
                       byte[] buffer, int length, int timeout) {

        return usbDeviceConnection.controlTransfer(requestType, request,
                value, index, buffer, length, timeout);
    }

    public int control(byte[] buffer, int length, int timeout) {
        return -1;
    }

    public int read(byte[] buffer, int length, int timeout) {
        // Only the endpoint is checked; the connection must already have been set before reading.
        if (inEndpoint == null)
        {
            return -1;
        }
        return usbDeviceConnection.bulkTransfer(inEndpoint, buffer, length,
                timeout);
    }

    public int write(byte[] buffer, int length, int timeout) {
        if (outEndpoint == null)
        {
            return -1;
        }
        return usbDeviceConnection.bulkTransfer(outEndpoint, buffer, length,
                timeout);
    }

    public void close() {

        usbDeviceConnection.close();
    }
}
