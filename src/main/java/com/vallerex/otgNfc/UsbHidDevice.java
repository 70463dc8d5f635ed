/*
 * Wraps one HID interface of a USB device for interrupt-endpoint reads and writes. The static
 * enumerate and factory methods find matching devices and create instances. open registers a
 * permission receiver and either opens at once or asks for permission, and the grant broadcast
 * then leads to openDevice. openDevice reports success or failure to an OnUsbDeviceListener
 * through a Handler on the main looper. A second receiver, registered by regReceiver, reopens the
 * connection when a device with the hard-coded vendor and product ids is attached. close
 * unregisters both receivers and closes the connection.
 */
package com.vallerex.otgNfc;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.vallerex.common.util.Codeutil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class UsbHidDevice {
    /**
     * USB interface class code for HID; enumerate keeps only interfaces of this class.
     */
    private static final int INTERFACE_CLASS_HID = 3;

    /**
     * Action of the PendingIntent passed to requestPermission; mUsbReceiver listens for it to
     * learn the user's answer.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private UsbDevice mUsbDevice;
    private UsbEndpoint mInUsbEndpoint;
    private UsbEndpoint mOutUsbEndpoint;
    private UsbDeviceConnection mConnection;
    private UsbManager mUsbManager;
    private UsbInterface mUsbInterface;
    private Handler mHandler;
    private OnUsbDeviceListener mListener;
    private byte[] nullBytes = new byte[64];

    /**
     * Handles the permission answer: a grant with a device attached opens the device, and any
     * other answer reports a connect failure.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks on the receiver object itself, not on the outer UsbHidDevice.
                synchronized (this) {
                    UsbDevice device = (UsbDevice) intent
                            .getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(
                            UsbManager.EXTRA_PERMISSION_GRANTED, false) && device != null) {
                        openDevice();
                    } else {
                        onConnectFailed();
                    }
                }
            }
        }
    };

    /**
     * When a device with these ids is attached, it replaces mUsbDevice and is opened at once or
     * after a permission request; mUsbInterface still comes from construction, and detach events
     * are received but not acted on.
     */
    private BroadcastReceiver mUsbActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        if (device.getVendorId() == 0xC216 && device.getProductId() == 0x0102) {
                            mUsbDevice = device;
                            if (!mUsbManager.hasPermission(mUsbDevice)) {
                                PendingIntent pi = PendingIntent.getBroadcast(
                                        context, 0, new Intent(ACTION_USB_PERMISSION),
                                        0);
                                mUsbManager.requestPermission(mUsbDevice, pi);
                            } else {
                                openDevice();
                            }
                        }
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:

                    break;
            }
        }
    };

    /**
     * A vid or pid of 0 matches any value. One entry is made for every HID interface, so a device
     * with two HID interfaces gives two entries. The method throws when the USB service is
     * missing.
     */
    public static UsbHidDevice[] enumerate(Context context, int vid, int pid) throws Exception {

        Context appcontext = context.getApplicationContext();
        UsbManager manager = (UsbManager) appcontext.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            throw new Exception("no usb service");
        }
        Map<String, UsbDevice> list = manager.getDeviceList();
        List<UsbHidDevice> devs = new ArrayList<UsbHidDevice>();

        for (UsbDevice dev : list.values()) {

            Log.i("lbw", "===" + "dev:" + dev.getVendorId() + " " + dev.getProductId());
            if (vid != 0 && dev.getVendorId() != vid) {
                continue;
            }
            if (pid != 0 && dev.getProductId() != pid) {
                continue;
            }
            for (int i = 0; i < dev.getInterfaceCount(); i++) {

                UsbInterface uface = dev.getInterface(i);
                if (uface.getInterfaceClass() == INTERFACE_CLASS_HID) {
                    devs.add(new UsbHidDevice(dev, uface, manager));
                }
            }
        }
        return devs.toArray(new UsbHidDevice[devs.size()]);
    }

    /**
     * Returns the first enumerated interface, or null when none matches or enumeration throws.
     */
    public static UsbHidDevice factory(Context context, int vid, int pid) {
        try {
            UsbHidDevice[] devs = enumerate(context, vid, pid);
            if (devs.length == 0) {
                return null;
            }
            return devs[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the first interface whose device serial number equals productSerialNumber;
     * otherwise, or on any exception, returns null.
     */
    public static UsbHidDevice factory(Context context, int vid, int pid, String productSerialNumber) {
        try {
            UsbHidDevice[] devs = enumerate(context, vid, pid);
            for (UsbHidDevice dev : devs) {
                String seriNumber = dev.getSerialNumber();
                if (seriNumber.equals(productSerialNumber)) {
                    return dev;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Picks the interface whose device has the given UsbManager device id; null if none.
     */
    public static UsbHidDevice factory(Context context, int vid, int pid, int deviceId) {
        try {
            UsbHidDevice[] devs = enumerate(context, vid, pid);
            for (UsbHidDevice dev : devs) {
                if (dev.getDeviceId() == deviceId) {
                    return dev;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * @param dev           USB device
     * @param uface         USB interface
     * @param usbManager    USB Manager
     */
    private UsbHidDevice(UsbDevice dev, UsbInterface uface, UsbManager usbManager) {

        mUsbDevice = dev;
        mUsbInterface = uface;
        mUsbManager = usbManager;

        // Keeps the first interrupt IN and the first interrupt OUT endpoint; either stays null if
        // the interface has none.
        for (int i = 0; i < mUsbInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = mUsbInterface.getEndpoint(i);
            int dir = ep.getDirection();
            int type = ep.getType();
            if (mInUsbEndpoint == null && dir == UsbConstants.USB_DIR_IN
                    && type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                mInUsbEndpoint = ep;
            }
            if (mOutUsbEndpoint == null && dir == UsbConstants.USB_DIR_OUT
                    && type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                mOutUsbEndpoint = ep;
            }
        }
    }

    public UsbDevice getUsbDevice() {
        return mUsbDevice;
    }

    public String getSerialNumber() {
        return mUsbDevice.getSerialNumber();
    }

    public int getDeviceId() {
        return mUsbDevice.getDeviceId();
    }

    /**
     * Must run before openDevice can be reached, since openDevice and onConnectFailed post to
     * mHandler, which is created here.
     */
    public void open(Context context, OnUsbDeviceListener listener) {

        mListener = listener;
        mHandler = new Handler(context.getMainLooper());
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        context.registerReceiver(mUsbReceiver, filter);
        if (mUsbManager.hasPermission(mUsbDevice)) {
            openDevice();
        } else {
            // The result comes back as an ACTION_USB_PERMISSION broadcast to mUsbReceiver.
            mUsbManager.requestPermission(mUsbDevice, mPermissionIntent);
        }
    }

    /**
     * Must be called before close, which unregisters this receiver; Android throws
     * IllegalArgumentException when unregistering a receiver that is not registered.
     */
    public void regReceiver(Context context) {
        //注册广播
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.hardware.usb.action.USB_STATE");

        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        context.registerReceiver(mUsbActionReceiver, filter);
    }

    private void openDevice() {

        mConnection = mUsbManager.openDevice(mUsbDevice);
        if (mConnection == null) {
            onConnectFailed();
            return;
        }
        // Passing true lets Android detach a kernel driver from the interface if one holds it.
        if (!mConnection.claimInterface(mUsbInterface, true)) {
            onConnectFailed();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mConnection.setInterface(mUsbInterface);
        }

        // Listener callbacks are posted to the main looper, whatever thread opened the device.
        mHandler.post(new Runnable() {
            public void run() {
                if (mListener != null) {
                    mListener.onUsbHidDeviceConnected(UsbHidDevice.this);
                }
            }
        });
    }

    private void onConnectFailed() {

        mHandler.post(new Runnable() {
            public void run() {
                if (mListener != null) {
                    mListener.onUsbHidDeviceConnectFailed(UsbHidDevice.this);
                }
            }
        });
    }

    /**
     * close the hid device
     */
    public void close(Context context) {
        // Both receivers must be registered at this point, through open and regReceiver.
        context.unregisterReceiver(mUsbReceiver);
        context.unregisterReceiver(mUsbActionReceiver);
        if (mConnection != null) mConnection.close();
    }

    /**
     * @param bytes bytes to write, padded to a 64 byte report.
     */
    public void write(byte[] bytes) {
        // Pads to a 64-byte report, so bytes must be at most 64 long or arraycopy throws.
        byte[] bytes1 = new byte[64];
        System.arraycopy(bytes, 0, bytes1, 0, bytes.length);
        this.write(bytes1, 0, bytes1.length);
    }

    /**
     * @param bytes  byte array
     * @param length bytes length need to write
     */
    public void write(byte[] bytes, int length) {
        this.write(bytes, 0, length);
    }

    /**
     * @param bytes  byte array
     * @param start  first index of bytes write to hid
     * @param length number of bytes write to hid
     */
    public void write(byte[] bytes, int start, int length) {
        String s = Codeutil.bytesToHexString(bytes);
        if (start != 0) {
            // With start 0, the first length bytes of the original array are sent without copying.
            bytes = Arrays.copyOfRange(bytes, start, start + length);
        }
        if (mOutUsbEndpoint != null && mConnection != null) {
            // Sends with a 1000 ms timeout; nothing is sent when there is no OUT endpoint or no
            // open connection, and the transfer result is not checked.
            mConnection.bulkTransfer(mOutUsbEndpoint, bytes, length, 1000);
        }

    }

    /**
     * 有长度的读,无法竟可能读到数据
     *
     * @param length number of bytes to read
     */
    public byte[] read(int length) {
        return read(length, -1);
    }

    public byte[] read(int length, int timeout) {
        if (mConnection == null) {
            return null;
        }
        byte[] rv = new byte[length];

        // The transfer's byte count is not checked, so the caller gets the full-length array, left
        // zero where nothing arrived.
        mConnection.bulkTransfer(mInUsbEndpoint, rv, length, timeout);

        return rv;
    }



    /**
     * Fills length bytes from 64-byte packets, taking readUnit bytes from the start of each; for
     * example, length 130 copies 60 bytes to offset 0, 60 to 60 and the last 10 to 120. A
     * timed-out transfer (-1) returns null and drops the partial data.
     */
    public byte[] read2(int length, int timeout) {
        byte[] rv = new byte[length];
        int cur = 0;
        int index=0;
        while (cur < length) {
            byte[] curReadPackage = new byte[64];

            int i = mConnection.bulkTransfer(mInUsbEndpoint, curReadPackage, curReadPackage.length, timeout);
            if (i == -1) {
                Log.i("lbw", "===netty timeout -1");
                return null;
            }
            if (length - cur > readUnit) {
                // Copies 64 - 4 = 60 bytes, matching readUnit.
                System.arraycopy(curReadPackage, 0, rv, index*readUnit, curReadPackage.length - 4);
            } else {
                System.arraycopy(curReadPackage, 0, rv, index*readUnit, length - cur);
            }
            cur += readUnit;
            index++;
        }

        return rv;
    }

    public void saveFile(String log) {
        //log文本
        String s = "\n"+log + "\n";
        try {

            // A relative path; each call appends the text, wrapped in newlines, and creates the
            // parent folder and file if they are missing.
            File file = new File("sdcard/OtgReadCardLog.txt");
            if (!file.exists()) {
                File dir = new File(file.getParent());
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(file,true);
            fos.write(s.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Payload bytes that read2 takes from each 64-byte packet.
     */
    int readUnit = 60;


}
