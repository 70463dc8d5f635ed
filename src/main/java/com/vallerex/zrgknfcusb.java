/*
 * Declares native methods from the zrgknfcusb library that work with an Iso14443bCard, a Netty
 * Channel, Info and Message objects, raw bytes and a device id.
 */
package com.vallerex;

import android.content.Context;

import com.vallerex.netty.entry.Info;
import com.vallerex.netty.entry.base.Message;
import com.vallerex.usbNfc.DeviceManager.Iso14443bCard;

import io.netty.channel.Channel;

public class zrgknfcusb {

    static {
        // The library loads once on first use of the class, and a failure throws
        // UnsatisfiedLinkError.
        System.loadLibrary("zrgknfcusb");
    }

    public static native byte[] ZrgkCardO653GC53();

    public static native byte[] ZrgkCardOH53XC23();

    public static native void ZrgkCardFD82V03G(Channel iChannel, Message iMessage);

    public static native int ZrgkHandleMain(Context context, Channel iChannel, Info iInfo, Iso14443bCard iCard, byte[] iBytReadDN);

    public static native byte[] ZrgkGetDN(Iso14443bCard iCard);

    public static native int wlt2Bmp(byte[] iBytRaw, byte[] bmpFileData);
    public static native int ZrgkCard9D6G3EG0(byte[] iBytCardInfoRaw,byte[] iBytQueryRaw,int iQueryLen,String iDeviceId);
}
