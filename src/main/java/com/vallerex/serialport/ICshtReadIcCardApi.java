/*
 * Contract for starting IC card reading on a named serial port, then stopping it.
 */
package com.vallerex.serialport;

import android.content.Context;

import com.vallerex.common.listener.ReadIcCardListener;

/**
 * Implemented by the serial-port IC reader, which calls the listener from its read loop.
 */
public interface ICshtReadIcCardApi {
    void readCard(Context mContext, ReadIcCardListener readIcCardListener, String serialPortNo);
    void stopRead();
}
