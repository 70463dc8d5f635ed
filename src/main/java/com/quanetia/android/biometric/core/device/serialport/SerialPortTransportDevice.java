/*
 * Exposes a serial port named by a device file path as a TransportDevice. init reads the path and
 * an optional baud rate from the shared parameters map. open opens the file-backed port and drains
 * any bytes already waiting. read and write then move raw bytes through its streams with a hex
 * dump, and close releases the streams and the port. read and write need a successful open first
 * and otherwise throw deviceNotOpened. The index arguments are not used to address the port; open
 * only stores the value for destroy.
 */
package com.quanetia.android.biometric.core.device.serialport;

import android.content.Context;

import com.quanetia.android.biometric.core.device.TransportDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.device.serialport.exception.SerialPortTransportException;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;
import com.quanetia.android.util.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPortTransportDevice  extends TransportDevice {
	
	private InputStream mInputStream = null;
	private OutputStream mOutputStream = null;
	private int mBaudRate = 115200;
	/**
	 * Path of the port's device file, set only by init; open refuses to run while it is null or
	 * empty.
	 */
	private String mSerialName = null;
	private SerialPort serialPort = null;
	
    public SerialPortTransportDevice(Context context){
    	super(context);
    }

    @Override
    public int init() {
        // The value must be an Integer in the map, since the cast unboxes it and a missing entry
        // throws.
        int _baudRate = (Integer) (parameters.get("param.key.baudrate"));
        String _portname = (String) (parameters.get("param.key.serialname"));
        
        // A missing or empty port name returns 0 and changes no fields, including the baud rate,
        // so open will then reject the device with invalidSerialDeviceParams.
        if ((_portname == null) || _portname.isEmpty()){
            return 0;
        }
        this.mSerialName = _portname;
        // 更新波特率
        if (_baudRate > 0) {
            this.mBaudRate = _baudRate;
        }
        return 1;
    }

    @Override
	public void open(int index) throws SerialPortTransportException{
    	if ((mSerialName == null) || mSerialName.isEmpty()
                || (mBaudRate <= 0)) {
            LogHelper.e("Invalid serialport params  !");
            throw SerialPortTransportException.invalidSerialDeviceParams();
        }
    	this.index = index;
    	 try
         {
    		 // Building the port and taking its streams share one try, so any failure resets all
    		 // three fields and is reported with the underlying message.
    		 serialPort = new SerialPort(new File(this.mSerialName), this.mBaudRate );
        	 mOutputStream = serialPort.getOutputStream();
        	 mInputStream = serialPort.getInputStream();
         }
         catch ( Exception e)
         {
        	 serialPort = null;
        	 mOutputStream = null;
        	 mInputStream = null;
        	 LogHelper.e("open fail!, msg= " + e.getMessage());
             throw SerialPortTransportException.openSerialDeviceFailed(e.getMessage());
         }
         // Drain stale input until the line stays quiet for 500 ms
         try{
        	 long last_read = System.currentTimeMillis();
        	 while (System.currentTimeMillis() - last_read < 500) {
        		 // Each time bytes are available the 500 ms window restarts, so data arriving at
        		 // 300 ms moves the end to 800 ms. Bytes read here are discarded, and any
        		 // exception stops the draining without being reported.
        		 int _len = mInputStream.available();
        		 if (_len > 0) {
        			 byte[] _data = new byte[_len];
        			 last_read = System.currentTimeMillis();
        			 mInputStream.read(_data);
        		 }
        	 }
         }catch (Exception e) {
		 }
         // After a successful try both streams are set, so this only fires if the port hands back
         // a null stream.
         if (serialPort == null
         		|| mOutputStream == null
         		|| mInputStream == null){
             LogHelper.e("opendevice fail!");
             throw SerialPortTransportException.openSerialDeviceFailed();
         }
	}

	@Override
	public void control(int index, byte[] data, int offset, int timeout) throws SerialPortTransportException{
        LogHelper.e("Method not support!");
        throw SerialPortTransportException.methodNotSupport();
	}

	@Override
	public Object getConnectionService(){
		return null;
	}

	@Override
	public int read(int index, byte[] buffer, int length, int timeout) throws SerialPortTransportException{
		long last_read = 0;
        int _len = 0;
        
        if ((serialPort == null) || (mInputStream == null)) {
            LogHelper.e("Device not opened!");
            throw SerialPortTransportException.deviceNotOpened();
        }
        last_read = System.currentTimeMillis();
        // A length of 0 or less skips the loop and returns 0 at once. Otherwise polling stops at
        // the first positive read or after timeout milliseconds, with data always at buffer offset
        // 0.
        while (length > 0 && (System.currentTimeMillis() - last_read < timeout)) {
            try {
                _len = mInputStream.read(buffer, 0, length);
                if (0 >= _len) {
                    continue;
                }
                ToolUtils.outputHexString(buffer, 0, _len);
                break;
            } catch (IOException e) {
                e.printStackTrace();
                LogHelper.e("read fail, msg=" + e.getMessage() + " !");
                throw SerialPortTransportException.readFailed(e.getMessage());
            }
        }
        // Returns the count from the last read, which can be less than length, so a caller
        // expecting a full frame must read again.
        return _len;
	}

	@Override
	public void write(int index, byte[] buffer, int length, int timeout) throws SerialPortTransportException{
		if ((serialPort == null) || (mOutputStream == null)){
			LogHelper.e("Device not opened!");
        	throw SerialPortTransportException.deviceNotOpened();
		}
		 try
         {
			 // Sends the first length bytes in one call; an IOException becomes writeFailed with
			 // its message.
			 mOutputStream.write( buffer, 0, length );
			 ToolUtils.outputHexString(buffer, 0, length);
         }
         catch ( IOException e)
         {
        	 e.printStackTrace();
        	 LogHelper.e("write fail, msg=" + e.getMessage() + " !");
        	 throw SerialPortTransportException.writeFailed(e.getMessage());
         }
        
	}
	
	@Override
	public void close(int index) throws SerialPortTransportException {
		 if (serialPort != null){
			 // Stream close errors are ignored so the port is still closed and the field cleared.
			 // A second close then does nothing.
			 try  
	         {  
	        	 mInputStream.close();
	        	 mOutputStream.close();
	         }  
	         catch (IOException ex)  
	         {  
	         }
			 serialPort.close();
			 serialPort = null;
		 }
	}

	@Override
	public void setCtlRetryFlag(boolean flag) {
		
	}

	@Override
	public String getSerialNumber(int index) {
		return "";
	}

	@Override
	public void destroy() {
		try {
			// Errors are printed instead of propagated, because destroy declares no checked
			// exception.
			this.close(index);
		} catch (SerialPortTransportException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void free(int index) throws SerialPortTransportException {

	}

	@Override
	public void reset2(int index) throws BiometricTransportException {

	}

	@Override
	public TransportType getType() {
		return TransportType.SERIALPORT;
	}

	/**
	 * Index last passed to open; 0 until then.
	 */
	private int index = 0;
}
