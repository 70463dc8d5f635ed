/*
 * Wraps one Android USB device connection and its bulk in and out endpoints so callers can run
 * control and bulk transfers, and stores device identifiers (vendor, product, file descriptor,
 * bus, address) that it returns unchanged. setUSBDevConn must be called before control, read or
 * write, and the endpoint setters before read and write, because those methods use the stored
 * objects without null checks.
 */
package com.quanetia.android.biometric.core.device.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;

public class ZKUSBHOSTAPIService {

    private UsbDeviceConnection mConnection = null;
    private UsbDevice mDevice = null;
    private UsbManager mUSBManager = null;
    private UsbEndpoint mInEndpoint = null;
    private UsbEndpoint mOutEndpoint = null;
    private UsbInterface mUSBInterface = null;
    private int mVendorID = 0;
    private int mProductID = 0;
    private int mFd = 0;
    private int mBusNum = 0;
    private int mDevAddr = 0;
    private int mInEndPointAddr = 0;
    private int mOutEndPointAddr = 0;

    /**
     * Only records the values; nothing here opens or checks the device.
     */
    public void setUSBInfo(int vid, int pid, int Fd, int busNum, int devAddr) {
        mVendorID = vid;
        mProductID = pid;
        mFd = Fd;
        mBusNum = busNum;
        mDevAddr = devAddr;
    }

    public int getVendorID() {
        return mVendorID;
    }

    public int getProductID() {
        return mProductID;
    }

    public int getFD() {
        return mFd;
    }

    public int getBusNum() {
        return mBusNum;
    }

    public int getDevAddr() {
        return mDevAddr;
    }

    public int getInEndPointAddr() {
        return mInEndPointAddr;
    }

    public int getOutEndPointAddr() {
        return mOutEndPointAddr;
    }

    /**
     * A null endpoint is stored but leaves mInEndPointAddr at its old value, so the address can
     * outlive the endpoint.
     */
    public void setInEndpoint(UsbEndpoint inEndpoint) {
        mInEndpoint = inEndpoint;
        if (mInEndpoint != null) {
            mInEndPointAddr = mInEndpoint.getAddress();
        }
    }

    /**
     * As with setInEndpoint, a null endpoint keeps the previous mOutEndPointAddr.
     */
    public void setOutEndpoint(UsbEndpoint outEndpoint) {
        mOutEndpoint = outEndpoint;
        if (mOutEndpoint != null) {
            mOutEndPointAddr = mOutEndpoint.getAddress();
        }
    }

    public void setUSBDevConn(UsbDeviceConnection devConn) {
        mConnection = devConn;
    }

    public int control(int requestType, int request, int value, int index, byte[] data, int length,
            int timeout) {
        return mConnection.controlTransfer(requestType, request, value, index, data, length,
                timeout);
    }

    /**
     * Returns the bulkTransfer result, which is the number of bytes received or negative on
     * failure; the hex dump runs only when at least one byte arrived.
     */
    public int read(byte[] data, int length, int timeout) {
        int ret = mConnection.bulkTransfer(mInEndpoint, data, length, timeout);
        LogHelper.i("length=" + length + ", read ret=" + ret);
        if (ret > 0) {
            ToolUtils.outputHexString(data);
        }
        return ret;
    }

    /**
     * The dump gets the whole array before sending, not just the first length bytes.
     */
    public int write(byte[] data, int length, int timeout) {
        if (data != null) {
            ToolUtils.outputHexString(data);
        }
        int ret = mConnection.bulkTransfer(mOutEndpoint, data, length, timeout);
        LogHelper.i("write ret=" + ret);
        return ret;
    }
}
