/*
 * Abstract transport layer for reader I/O. Subclasses implement opening, closing, control, read
 * and write by device index, and report errors as BiometricTransportException. Parameters come
 * from setParameters, which BiometricDevice calls right after construction. The optional
 * operations at the end have default bodies: they do nothing, return false, or leave the caller's
 * arrays untouched, unless a subclass overrides them.
 */
package com.quanetia.android.biometric.core.device;

import android.content.Context;

import com.quanetia.android.biometric.core.exception.BiometricTransportException;

import java.util.Map;

/**
 * 读卡器的一种传输方式(USB、USB HID、USB SCSI、串口)。参数键：param.key.vid、param.key.pid、
 * param.key.baudrate、param.key.serialname。
 */
public abstract class TransportDevice {
    protected Context context;
    /**
     * Null until setParameters runs, and holds the caller's map, not a copy.
     */
    protected Map<String, Object> parameters;

    public TransportDevice(Context context) {
        this.context = context;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    public abstract int init() throws BiometricTransportException;

    public abstract void open(int index) throws BiometricTransportException;

    public abstract void control(int index, byte[] buffer, int size, int timeout) throws BiometricTransportException;

    /**
     * Returns an int, while write and control return nothing.
     */
    public abstract int read(int index, byte[] buffer, int size, int timeout) throws BiometricTransportException;

    public abstract void write(int index, byte[] buffer, int size, int timeout) throws BiometricTransportException;

    public abstract void close(int index) throws BiometricTransportException;

    public abstract void free(int index) throws BiometricTransportException;

    public abstract void reset2(int index) throws BiometricTransportException;

    public abstract void destroy();

    public abstract TransportType getType();

    public abstract Object getConnectionService();

    public abstract void setCtlRetryFlag(boolean flag);

    public abstract String getSerialNumber(int index);

    /**
     * Does nothing unless a subclass overrides it.
     */
    public void controlEx(int index, int requestType, int request, int value, int wIndex, byte[] buffer, int size,
                          int timeout) throws BiometricTransportException {
    }

    /**
     * Reports no connection exception by default.
     */
    public boolean isConnectExcepted() {
        return false;
    }

    /**
     * Returns false by default, meaning no configuration was applied.
     */
    public boolean SetConfigUsb(int index, int baudRate) {
        return false;
    }

    /**
     * Java has no output parameters, so results go into these arrays. The default writes nothing,
     * so callers see whatever the arrays already held.
     */
    public void getUsbConnectionConfig(int index, int[] vid, int[] pid, int[] fileDescriptor, int[] inEndPointAddr,
                                       int[] outEndPointAddr) {
    }

    /**
     * Does nothing by default, while reset2 must be implemented by every subclass.
     */
    public void reset(int index) throws BiometricTransportException {
    }
}
