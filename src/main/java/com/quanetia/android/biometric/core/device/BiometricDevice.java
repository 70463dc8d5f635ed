/*
 * Base for reader devices. The constructor picks the TransportDevice subclass that matches type
 * and passes params to it, so subclasses find a configured transport ready in transportDevice.
 * Subclasses implement open and close by device index, plus destroy, and may throw
 * BiometricHandleException.
 */
package com.quanetia.android.biometric.core.device;

import android.content.Context;

import com.quanetia.android.biometric.core.device.serialport.SerialPortTransportDevice;
import com.quanetia.android.biometric.core.device.usb.USBTransportDevice;
import com.quanetia.android.biometric.core.device.usbhid.USBHIDTransportDevice;
import com.quanetia.android.biometric.core.device.usbscsi.USBSCSITransportDevice;
import com.quanetia.android.biometric.core.exception.BiometricHandleException;

import java.util.Map;

/**
 * 读卡设备：按传输方式建立 transportDevice 并交给它参数
 */
public abstract class BiometricDevice {
    protected Context context;
    protected TransportDevice transportDevice;

    public BiometricDevice(Context context, TransportType type, Map<String, Object> params) {
        this.context = context;
        switch (type) {
            case USB:
                transportDevice = new USBTransportDevice(context);
                break;
            case USBHID:
                transportDevice = new USBHIDTransportDevice(context);
                break;
            case USBSCSI:
                transportDevice = new USBSCSITransportDevice(context);
                break;
            // SERIALPORT and any other value fall here, so a serial transport is the default.
            default:
                transportDevice = new SerialPortTransportDevice(context);
                break;
        }
        // Applies the parameters at construction, before any subclass code runs.
        transportDevice.setParameters(params);
    }

    public abstract void open(int index) throws BiometricHandleException;

    public abstract void close(int index) throws BiometricHandleException;

    public abstract void destroy();
}
