/*
 * Wraps one Android USB connection and its bulk IN and OUT endpoints, offering vendor control,
 * bulk read and bulk write calls. These calls return -1 instead of throwing when the connection or
 * endpoint is unset. Connection, endpoints, serial number and the stored
 * VID/PID/fd/endpoint-number config belong to each instance. The UsbManager, last device list and
 * current device index are static, so all instances share them until reset(). Callers set the
 * connection and endpoints, transfer, then close().
 */
package com.quanetia.android.biometric.core.device.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import com.quanetia.android.biometric.core.utils.LogHelper;

import java.util.Map;

class USBHandler {
    /**
     * Static, so every handler shares it; -1 means no device is chosen, and reset() puts it back
     * to that value.
     */
    private static int currentDeviceIndex = -1;
    private final static int DEFAULT_DEVICE_INDEX = -1;

    /**
     * USB排序的定义有标准，厂商，类自定义
     */
    protected static final int USB_TYPE_STANDARD = (0x00<<5);
    /**
     * Type values sit in bits 5 and 6 of the USB bmRequestType byte, hence the shift by 5 (CLASS
     * is 0x20, VENDOR is 0x40). The recipient values below fill the low bits and are ORed with a
     * type.
     */
    protected static final int USB_TYPE_CLASS = (0x01<<5);
    protected static final int USB_TYPE_VENDOR = (0x02<<5);
    protected static final int USB_TYPE_RESERVED = (0x03<<5);

    /* USB直接影响的接收方的判定 */
    protected static final int USB_RECIP_DEVICE = 0x00;
    protected static final int USB_RECIP_INTERFACE = 0x01;
    protected static final int USB_RECIP_ENDPOINT = 0x02;
    protected static final int USB_RECIP_OTHER = 0x03;

    private Context context = null;
    private UsbDeviceConnection usbDeviceConnection = null;
    private UsbEndpoint inEndpoint = null;
    private UsbEndpoint outEndpoint = null;
    private static UsbManager usbManager = null;
    private static Map<String, UsbDevice> usbDeviceList = null;
    private String strSerialNumber = "";
    private int nPid = 0;
    private int nVID = 0;
    private int nFd = 0;
    private int nInEndPoint = 0;
    private int nOutEndpoint = 0;

    public USBHandler(Context context) {
        this.context = context;
    }

    public static void reset() {
        currentDeviceIndex = DEFAULT_DEVICE_INDEX;
        usbDeviceList = null;
        usbManager = null;
    }

    public void setUsbConnectionConfig(int nVID, int nPid, int nFd, int nInEndPoint, int nOutEndpoint) {
        this.nPid = nPid;
        this.nVID = nVID;
        this.nFd = nFd;
        this.nInEndPoint = nInEndPoint;
        this.nOutEndpoint = nOutEndpoint;
    }

    /**
     * Writes the stored config into element 0 of each array, which act as output parameters. If
     * any array is null, nothing is written. Each array needs a length of at least 1.
     */
    public void getUsbConnectionConfig(int[] vid, int[] pid, int[] fd, int[] inEndPoint, int[] outEndpoint) {
        if ((null == vid) || (null == pid) || (null == fd) || (null == inEndPoint) || (null == outEndpoint)) {
            return;
        }
        vid[0] = nVID;
        pid[0] = nPid;
        fd[0] = nFd;
        inEndPoint[0] = nInEndPoint;
        outEndpoint[0] = nOutEndpoint;
    }

    public static int getCurrentDeviceIndex() {
        return currentDeviceIndex;
    }

    public static void setCurrentDeviceIndex(int currentDeviceIndex) {
        USBHandler.currentDeviceIndex = currentDeviceIndex;
    }

    /**
     * Caches the UsbManager from the first context given. Later calls return the cached one
     * whatever context they pass, until reset().
     */
    public static UsbManager getUsbManager(Context context) {
        if (usbManager == null) {
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        }
        return usbManager;
    }

    /**
     * Queries a fresh list on every call. If no UsbManager is available, it returns the previously
     * stored list unchanged, which may be null.
     */
    public static Map<String, UsbDevice> getUSBDeviceList(Context context) {
        if (getUsbManager(context) != null) {
            usbDeviceList = usbManager.getDeviceList();
        } else {
            LogHelper.e("Get USBDeviceList failed because of USBManager is null!");
        }
        return usbDeviceList;
    }

    public UsbDeviceConnection getUsbDeviceConnection() {
        return usbDeviceConnection;
    }

    public void setUsbDeviceConnection(UsbDeviceConnection usbDeviceConnection) {
        this.usbDeviceConnection = usbDeviceConnection;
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
        // A null argument is ignored and the previous serial number is kept.
        if (null != strSerialNumber) {
            this.strSerialNumber = strSerialNumber;
        }
    }

    public String getStrSerialNumber() {
        return strSerialNumber;
    }

    public int control(int requestType, int request, int value, int index, byte[] buffer, int offset, int length) {
        if (null == usbDeviceConnection) {
            return -1;
        }
        return usbDeviceConnection.controlTransfer(requestType, request, value, index, buffer, offset, length);
    }

    public int control(byte[] buffer, int offset, int length) {
        // Sends request 250, with value and index 0, as a vendor request to the device (0x40). Bit
        // 7 is clear, so by the USB standard the data stage runs host to device.
        return control(USB_TYPE_VENDOR | USB_RECIP_DEVICE, 250, 0, 0, buffer, offset, length);
    }

    public int read(byte[] buffer, int offset, int length) {
        if (inEndpoint == null || usbDeviceConnection == null) {
            return -1;
        }
        // Returns the bulkTransfer result: the byte count moved, or a negative value on failure. A
        // -1 from the guard above therefore looks like a failed transfer.
        return usbDeviceConnection.bulkTransfer(inEndpoint, buffer, offset, length);
    }

    public int write(byte[] buffer, int offset, int length) {
        if (outEndpoint == null || usbDeviceConnection == null) {
            return -1;
        }
        return usbDeviceConnection.bulkTransfer(outEndpoint, buffer, offset, length);
    }

    public void close() {
        if (null != usbDeviceConnection) {
            usbDeviceConnection.close();
            // Nulled so a second close() does nothing and later control, read and write calls
            // return -1; the endpoints are not cleared.
            usbDeviceConnection = null;
        }
    }
}
