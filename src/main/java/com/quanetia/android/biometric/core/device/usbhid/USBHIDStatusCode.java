package com.quanetia.android.biometric.core.device.usbhid;

import com.quanetia.android.biometric.core.device.BaseStatusCode;

public class USBHIDStatusCode extends BaseStatusCode
{
    // Failed to initialize the USB device
    public static final int ERROR_INIT_USB_FAILED = -1;

    // Attempt to open an invalid USB device
    public static final int ERROR_OPEN_INVALID_USB = -2;

    // Open Device Failed
    public static final int ERROR_OPEN_USB_FAILED = -3;

    // The passed buffer length is smaller than the specified length
    public static final int ERROR_INVALID_BUFFER_LENGTH = -4;

    // Attempt to operate an invalid device
    public static final int ERROR_OPERATE_INVALID_USB_DEVICE = -5;

    // Control transfer to the USB device failed
    public static final int ERROR_CONTROL_USB_FAILED = -6;

    // Reading data from the USB device failed
    public static final int ERROR_READ_USB_FAILED = -7;

    // Writing data to the USB device failed
    public static final int ERROR_WRITE_USB_FAILED = -8;

    // Closing the USB device failed
    public static final int ERROR_CLOSE_USB_FAILED = -9;

    // Freeing the USB device failed
    public static final int ERROR_FREE_USB_FAILED = -10;

    // The USB device is already closed
    public static final int ERROR_CLOSED_USB = -11;
}
