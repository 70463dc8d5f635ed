/*
 * Declares native methods from the zrgknfc library that work with an NfcB tag, a Netty Channel,
 * Info and Message objects, raw byte arrays and a device id string.
 */
package com.vallerex;

import android.content.Context;
import android.nfc.tech.NfcB;

import com.vallerex.netty.entry.Info;
import com.vallerex.netty.entry.base.Message;

import io.netty.channel.Channel;

public class zrgknfc {

    static {
        // Runs once when the class is first used. If the library cannot be loaded this throws
        // UnsatisfiedLinkError, and later uses of the class fail.
        System.loadLibrary("zrgknfc");
    }


public static native int wlt2Bmp(byte[] iBytRaw, byte[] bmpFileData);

    public static native byte[] ZrgkCard0X95SR24J(NfcB iNfcB);

    public static native byte[] ZrgkCardO653GC53();

    public static native byte[] ZrgkCardOH53XC23();

    public static native int ZrgkCard1SK96J0UG(Context oActivity, NfcB iNfcB, Channel iChannel, Info iInfo, byte[] iBytReadDN);

    public static native void ZrgkCardFD82V03G(Channel iChannel, Message iMessage);

    public static native int ZrgkCard9D6G3EG0(byte[] iBytCardInfoRaw, byte[] iBytQueryRaw, int iQueryLen, String iDeviceId);
}
