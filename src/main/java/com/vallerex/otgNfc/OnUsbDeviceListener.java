/*
 * Callback for the result of opening the USB HID card reader.
 */
package com.vallerex.otgNfc;

public interface OnUsbDeviceListener {
    void onUsbHidDeviceConnected(final UsbHidDevice mInstance);

    void onUsbHidDeviceConnectFailed(UsbHidDevice mInstance);
}
