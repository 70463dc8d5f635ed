/*
 * Contract for controlling an ID card read loop: start, stop, pause and clear.
 */
package com.vallerex.serialport;

public interface ICshtReadIdCardApi {

    void readCard();

    void stopRead();

    void pauseRead();

    void clear();
}
