/*
 * Wraps one interface of an Android USB device with blocking bulk reads and writes. enumerate
 * filters attached devices by vendor and product id and makes one wrapper per interface, and the
 * factory methods pick the first wrapper or the one with a given serial number or device id. open
 * must come before any read or write: it requests permission when needed through a broadcast whose
 * receiver continues the same path, and openDevice then opens and claims the interface and posts
 * the outcome to the listener on the main looper. write pads small commands to 64-byte packets,
 * read fills a fixed-size buffer in one transfer, and close ends the connection.
 */
package com.vallerex.usbsam;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class UsbDevice {
    /**
     * The action string shared by the PendingIntent and the receiver's filter; both must use the
     * same value for the permission reply to reach mUsbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private static final int INTERFACE_CLASS_HID = 3;
    private static final int INTERFACE_CLASS_NORMAL = 0;
    /**
     * Payload bytes kept from each 64-byte packet in read2; it must equal the packet size minus 4
     * so the copy offsets and lengths agree.
     */
    int readUnit = 60;
    private Handler mHandler;
    private UsbDeviceConnection mConnection;
    private UsbEndpoint mInUsbEndpoint;
    private OnUsbHidDeviceListener mListener;
    private UsbEndpoint mOutUsbEndpoint;
    /**
     * Picks the first IN and the first OUT endpoint of the interface, whatever their transfer
     * type; if the interface has no endpoint in one direction, that field stays null.
     */
    private UsbDevice(android.hardware.usb.UsbDevice usbDevice, UsbInterface usbInterface, UsbManager usbManager)
    {
        mUsbDevice = usbDevice;
        mUsbInterface = usbInterface;
        mUsbManager = usbManager;

        for (int j = 0; j < mUsbInterface.getEndpointCount(); ++j) {
            UsbEndpoint endpoint = mUsbInterface.getEndpoint(j);
            int dir = endpoint.getDirection();
            int type = endpoint.getType();

            if (mInUsbEndpoint == null && dir == UsbConstants.USB_DIR_IN) {
                mInUsbEndpoint = endpoint;
            }
            if (mOutUsbEndpoint == null && dir == UsbConstants.USB_DIR_OUT) {
                mOutUsbEndpoint = endpoint;
            }
        }
    }

    /**
     * A vid or pid of 0 matches any value. Each matching device adds one wrapper per interface, so
     * a device with 3 interfaces yields 3 entries; device order follows the Map's values and is
     * not fixed by this code. Throws when the USB service is unavailable.
     */
    public static UsbDevice[] enumerate(Context context, int vid, int pid) throws Exception {

        UsbManager usbManager = (UsbManager)context.getApplicationContext().getSystemService(Context.USB_SERVICE);

        if (usbManager == null) {
            throw new Exception("no usb service");
        }

        Map<String, android.hardware.usb.UsbDevice> usbDeviceMap = usbManager.getDeviceList();
        List<UsbDevice> usbDeviceList = new ArrayList<UsbDevice>();

        for(android.hardware.usb.UsbDevice device : usbDeviceMap.values()) {
            if (vid != 0 && device.getVendorId() != vid) {
                continue;
            }
            if (pid != 0 && device.getProductId() != pid) {
                continue;
            }
            for (int i = 0; i < device.getInterfaceCount(); ++i) {
                UsbInterface usbInterface = device.getInterface(i);
                usbDeviceList.add(new UsbDevice(device, usbInterface, usbManager));
            }
        }

        return  usbDeviceList.toArray(new UsbDevice[usbDeviceList.size()]);
    }

    /**
     * Returns the first entry from enumerate, which is interface 0 of whichever matching device
     * comes first, or null if nothing matches or enumeration throws.
     */
    public static UsbDevice factory(Context context, int vid, int pid) {
        try {
            UsbDevice[] usbDevices = enumerate(context, vid, pid);

            if (usbDevices.length == 0) {
                return null;
            } else {
                return usbDevices[0];
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Exact, case-sensitive match on the serial; every interface of a device shares it, so the
     * first interface of that device is returned.
     */
    public static UsbDevice factory(Context context, int vid, int pid, String serialNumber) {
        try {
            UsbDevice[] usbDevices = enumerate(context, vid, pid);
            for(UsbDevice myusbDevice :usbDevices){
                if(serialNumber.equals(myusbDevice.getSerialNumber())){
                    return myusbDevice;
                }
            }
            return null;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Matches on the system-assigned device id; as with the serial, the first interface of the
     * matching device is returned.
     */
    public static UsbDevice factory(Context context, int vid, int pid, int deviceId) {
        try {
            UsbDevice[] usbDevices = enumerate(context, vid, pid);
            for(UsbDevice myusbDevice :usbDevices){
                if(myusbDevice.getDeviceId() == deviceId){
                    return myusbDevice;
                }
            }
            return null;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private android.hardware.usb.UsbDevice mUsbDevice;
    private UsbInterface mUsbInterface;
    private UsbManager mUsbManager;

    public android.hardware.usb.UsbDevice getUsbDevice() {
        return mUsbDevice;
    }

    public String getSerialNumber() {
        return mUsbDevice.getSerialNumber();
    }

    public int getDeviceId() { return mUsbDevice.getDeviceId(); }

    /**
     * Stores the listener and a main-looper handler first, since both the receiver path and
     * openDevice post through them. Without permission it registers the receiver, asks the user
     * and returns at once; the outcome arrives later through mUsbReceiver.
     */
    public void open(Context context, OnUsbHidDeviceListener listener)
    {
        mListener = listener;
        mHandler = new Handler(context.getMainLooper());
        if (!mUsbManager.hasPermission(mUsbDevice)) {

            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            context.registerReceiver(mUsbReceiver, filter);

            mUsbManager.requestPermission(mUsbDevice, mPermissionIntent);

            return;
        }

        openDevice();
    }

    /**
     * Claiming with force set to true detaches a kernel driver bound to the interface. Any failure
     * posts onUsbHidDeviceConnectFailed and success posts onUsbHidDeviceConnected, both on the
     * main looper.
     */
    private void openDevice(){
        mConnection = mUsbManager.openDevice(mUsbDevice);
        if (mConnection == null) {
            onConnectFailed();
            return;
        }

        if (!mConnection.claimInterface(mUsbInterface, true)) {
            onConnectFailed();
            return;
        }

        // setInterface is only available from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= 21) {
            mConnection.setInterface(mUsbInterface);
        }

        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (mListener != null) {
                    mListener.onUsbHidDeviceConnected(UsbDevice.this);
                }
            }
        });
    }

    private void onConnectFailed() {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (mListener != null) {
                    mListener.onUsbHidDeviceConnectFailed(UsbDevice.this);
                }
            }
        });
    }

    /**
     * Does nothing if no connection was ever opened; mConnection keeps its reference after
     * closing.
     */
    public void close() {
        if (mConnection != null) {
            mConnection.close();
        }
    }

    /**
     * Copies data into a zero-filled 64-byte packet, so a 10-byte command goes out with 54
     * trailing zeros; data longer than 64 bytes throws.
     */
    public void write(byte[] data) {
        byte[] data64 = new byte[64];//传输数据为64字节
        System.arraycopy(data, 0, data64, 0, data.length);
        this.write(data64, 0, data64.length);
    }

    public void write(byte[] data, int length) {
        this.write(data, 0, length);
    }

    /**
     * Sends up to length bytes on the OUT endpoint with a 1000 ms timeout; the transfer result is
     * ignored, and nothing is sent when the interface has no OUT endpoint. A zero offset sends the
     * caller's array without copying it.
     */
    public void write(byte[] data, int offset, int length) {
        if (offset != 0) {
            data = Arrays.copyOfRange(data, offset, offset + length);
        }
        if (mOutUsbEndpoint != null) {
            mConnection.bulkTransfer(mOutUsbEndpoint, data, length, 1000);
        }
    }

    public byte[] read(int bufferSize) {
        return read(bufferSize, -1);
    }

    /**
     * One bulk transfer into a fresh buffer of bufferSize bytes; the returned count is ignored, so
     * bytes not received stay 0 and callers cannot tell a timeout from a reply of zeros.
     */
    public byte[] read(int bufferSize, int timeout) {
        byte[] data = new byte[bufferSize];
        mConnection.bulkTransfer(mInUsbEndpoint, data, bufferSize, timeout);
        return data;
    }

    /**
     * Assembles bufferSize bytes from 64-byte packets, keeping the first 60 bytes of each. For
     * bufferSize 130, packets 1 and 2 fill bytes 0 to 59 and 60 to 119, packet 3 supplies the last
     * 10 bytes at offset 120, and totalLen then reaches 180, ending the loop. The packet buffer is
     * cleared before each transfer so a short read leaves zeros.
     */
    public byte[] read2(int bufferSize, int timeout) {
        int totalLen = 0;//已读取字节数
        int readTime = 0;//已读次数
        byte[] readByte = new byte[bufferSize];//全部数据
        byte[] tempByte = new byte[64];
        while (totalLen < bufferSize){
            Arrays.fill(tempByte,(byte) 0);
            mConnection.bulkTransfer(mInUsbEndpoint, tempByte, tempByte.length, timeout);
            if(bufferSize - totalLen > readUnit){
                System.arraycopy(tempByte, 0, readByte,  readTime * readUnit, tempByte.length - 4);
            }else{
                System.arraycopy(tempByte, 0, readByte,  readTime * readUnit, bufferSize - totalLen);
            }
            totalLen += readUnit;
            ++readTime;
        }
        return readByte;
    }

    /**
     * Unregisters itself on the first permission reply, so it handles one reply per open call; a
     * grant that carries a device goes on to openDevice, and anything else reports failure.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                context.unregisterReceiver(this);
                synchronized (this) {
                    android.hardware.usb.UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // The granted flag defaults to false, so a reply without it counts as refused.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && device != null) {
                        openDevice();
                    } else {
                        onConnectFailed();
                    }
                }
            }
        }
    };
}
