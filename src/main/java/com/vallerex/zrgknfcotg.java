/*
 * Declares native methods from the zrgknfcotg library that take a UsbHidDevice, a ReadCardApiOtg,
 * Info objects and raw bytes, returning byte arrays, an int or an IdCardSimpleInfo.
 */
package com.vallerex;

import com.vallerex.netty.entry.IdCardSimpleInfo;
import com.vallerex.netty.entry.Info;
import com.vallerex.otgNfc.ReadCardApiOtg;
import com.vallerex.otgNfc.UsbHidDevice;

public class zrgknfcotg {

    static {
        // Loaded once on first use of the class; a library that cannot be loaded throws
        // UnsatisfiedLinkError.
        System.loadLibrary("zrgknfcotg");
    }


    public static native void setLastDnCode(byte[] dnBytes);


    public static native int wlt2Bmp(byte[] iBytRaw, byte[] bmpFileData);


    public static native byte[] getIcCardId(UsbHidDevice dev);

    public static native byte[] getDnCode(ReadCardApiOtg readCardPortOtg,
                                          UsbHidDevice dev, boolean isRead);

    public static native byte[] getUid();

    public static native IdCardSimpleInfo getSimpleInfo(UsbHidDevice dev);


    public static native void openVoice(UsbHidDevice dev);

    public static native void handleReceiveInfo(ReadCardApiOtg context,
                                                UsbHidDevice usbSpiInterface, Info info,
                                                byte[] bytesData);

}
