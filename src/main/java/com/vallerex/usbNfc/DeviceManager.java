package com.vallerex.usbNfc;

/**
 * USB NFC 读卡器(zrgknfcusb)：本程序未使用
 */
public class DeviceManager {
    /** USB 读卡器上的 ISO 14443-B 卡 */
    public static class Iso14443bCard {
    }
}
