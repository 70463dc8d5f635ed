/*
 * Callbacks that UsbDevice posts on the main looper after it tries to open a device.
 */
package com.vallerex.usbsam;

public interface OnUsbHidDeviceListener {
    void onUsbHidDeviceConnected(UsbDevice dev);
    void onUsbHidDeviceConnectFailed(UsbDevice dev);
}
