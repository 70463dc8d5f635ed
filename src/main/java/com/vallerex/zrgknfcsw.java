/*
 * Declares two native methods from the zrgknfcsw library, which loads when the class is first
 * used.
 */
package com.vallerex;

public class zrgknfcsw {

    static {
        System.loadLibrary("zrgknfcsw");
    }


    public static native void setLastDnCode(byte[] dnBytes);


    public static native int wlt2Bmp(byte[] iBytRaw, byte[] bmpFileData);
}
