package com.quanetia.android.biometric.core.device.usbhid;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import com.quanetia.android.biometric.core.utils.LogHelper;

import java.util.Map;

/**
 * The handler of usb hid transport layer
 * Encapsulate the composite function of usb and usbhost
 * Define some operation of the usb interface
 */
public class USBHIDHandler {
    protected static final int USB_TYPE_STANDARD = (0x00 << 5);
    protected static final int USB_TYPE_CLASS = (0x01 << 5);
    protected static final int USB_TYPE_VENDOR = (0x02 << 5);
    protected static final int USB_TYPE_RESERVED = (0x03 << 5);

    protected static final int USB_RECIP_DEVICE = 0x00;
    protected static final int USB_RECIP_INTERFACE = 0x01;
    protected static final int USB_RECIP_ENDPOINT = 0x02;
    protected static final int USB_RECIP_OTHER = 0x03;
    /**
     * The index value indicating that no enumerated device is the current device
     */
    private static final int DEFAULT_DEVICE_INDEX = -1;
    /**
     * The list of the currently enumerated devices
     */
    private static Map<String, UsbDevice> usbDeviceList = null;
    /**
     * The system USB manager used for enumeration
     */
    private static UsbManager usbManager = null;
    /**
     * The index of the enumerated device, the default value is DEFAULT_DEVICE_INDEX
     */
    private static int currentDeviceIndex = DEFAULT_DEVICE_INDEX;

    private Context context = null;
    private UsbDeviceConnection usbDeviceConnection = null;
    private UsbEndpoint inEndpoint = null;
    private UsbEndpoint outEndpoint = null;
    private String strSerialNumber = "";
    private int nPid = 0;
    private int nVID = 0;
    private int nFd = 0;
    private int nInEndPoint = 0;
    private int nOutEndpoint = 0;

    public USBHIDHandler(Context context) {
        this.context = context;
    }

    /**
     * Resets the static enumeration state
     */
    public static void reset() {
        // Reset the current device index to DEFAULT_DEVICE_INDEX
        currentDeviceIndex = DEFAULT_DEVICE_INDEX;
        // Empty the list of enumerated devices
        usbDeviceList = null;
        // Drop the cached USB manager so it is fetched again
        usbManager = null;
    }

    public void setUsbConnectionConfig(int nVID, int nPid, int nFd, int nInEndPoint, int nOutEndpoint) {
        this.nPid = nPid;
        this.nVID = nVID;
        this.nFd = nFd;
        this.nInEndPoint = nInEndPoint;
        this.nOutEndpoint = nOutEndpoint;
    }

    public void getUsbConnectionConfig(int[] nVID, int[] nPid, int[] nFd, int[] nInEndPoint, int[] nOutEndpoint) {
        if (nVID == null || nPid == null || nFd == null || nInEndPoint == null || nOutEndpoint == null) {
            return;
        }

        nVID[0] = this.nVID;
        nPid[0] = this.nPid;
        nFd[0] = this.nFd;
        nInEndPoint[0] = this.nInEndPoint;
        nOutEndpoint[0] = this.nOutEndpoint;
    }

    public static int getCurrentDeviceIndex() {
        return currentDeviceIndex;
    }

    public static void setCurrentDeviceIndex(int currentDeviceIndex) {
        USBHIDHandler.currentDeviceIndex = currentDeviceIndex;
    }

    public static UsbManager getUsbManager(Context context) {
        if (usbManager == null) { usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE); }
        return usbManager;
    }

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
        if (strSerialNumber != null) {
            this.strSerialNumber = strSerialNumber;
        }
    }

    public String getStrSerialNumber() {
        return this.strSerialNumber;
    }

    /**
     * Control USB Transfer
     *
     * @param requestType request type
     * @param request     request
     * @param value       request value
     * @param index       option
     * @param buffer      data buffer
     * @param length      length of the data block
     * @param timeout     timeout in milliseconds
     * @return the successfully transferred data bytes, or a negative value if it fails.
     */
    public int control(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        if (usbDeviceConnection == null) {
            return -1;
        }

        int ret = usbDeviceConnection.controlTransfer(requestType, request, value, index, buffer, length, timeout);
        return ret;
    }

    /**
     * Control USB Transfer
     *
     * @param buffer  data buffer
     * @param length  length of the data block
     * @param timeout timeout in milliseconds
     * @return the successfully transferred data bytes, or a negative value if it fails.
     */
    public int control(byte[] buffer, int length, int timeout) {
        return control(USB_TYPE_VENDOR | USB_RECIP_DEVICE, 250, 0, 0, buffer, length, timeout);
    }

    /**
     * Read data from USB device
     *
     * @param buffer  data buffer
     * @param length  length of the data block
     * @param timeout timeout in milliseconds
     * @return the successfully transferred data bytes, or a negative value if it fails.
     */
    public int read(byte[] buffer, int length, int timeout) {
        if (this.inEndpoint == null || this.usbDeviceConnection == null) {
            return -1;
        }

        int ret = this.usbDeviceConnection.bulkTransfer(inEndpoint, buffer, length, timeout);
        return ret;
    }

    /**
     * Write data to USB Device
     *
     * @param buffer  data buffer
     * @param length  length of the data block
     * @param timeout timeout in milliseconds
     * @return the successfully transferred data bytes, or a negative value if it fails.
     */
    public int write(byte[] buffer, int length, int timeout) {
        if (this.outEndpoint == null || this.usbDeviceConnection == null) {
            return -1;
        }

        int ret = this.usbDeviceConnection.bulkTransfer(this.outEndpoint, buffer, length, timeout);
        return ret;
    }

    /**
     * Shut down the device connection
     */
    public void close() {
        if (usbDeviceConnection != null) {
            usbDeviceConnection.close();
            usbDeviceConnection = null;
        }
    }
}
