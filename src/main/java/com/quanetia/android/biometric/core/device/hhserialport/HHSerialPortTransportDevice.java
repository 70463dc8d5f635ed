/*
 * Wraps a handheld-terminal serial port, chosen by a numeric index, as a TransportDevice. init
 * takes an optional baud rate from the shared parameters map, and open creates the port and takes
 * its streams. read and write then move raw bytes through those streams and hex-dump each
 * transfer. close shuts the streams and the port, then runs a power-off pass over the configured
 * power lines and GPIO. read and write need open to have set serialPort and both streams, and
 * throw deviceNotOpened otherwise.
 */
package com.quanetia.android.biometric.core.device.hhserialport;

import android.content.Context;

import cn.pda.serialport.SerialPort;

import com.quanetia.android.biometric.core.device.TransportDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.device.serialport.exception.SerialPortTransportException;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HHSerialPortTransportDevice  extends TransportDevice {
	
	private InputStream mInputStream = null;
	private OutputStream mOutputStream = null;
	/**
	 * Used unless init finds a positive baud rate; open rejects zero or below.
	 */
	private int mBaudRate = 115200;
	private int mWaitOn = 0;
	private SerialPort serialPort = null;
	/**
	 * Comma-separated power line labels that close switches off, matched exactly. For example,
	 * "3.3V,5V" turns off both rails, and only the five labels checked in close have any effect.
	 */
	private String powerStr = "";
	/**
	 * GPIO number driven low during close; -1 means no GPIO is touched.
	 */
	private int mGpio = -1;
	
    public HHSerialPortTransportDevice(Context context){
    	super(context);
    }

    @Override
    public int init() {
        // The map must hold an Integer under this key, because unboxing a missing entry throws. A
        // value of zero or below keeps the 115200 default, and the method returns 1 whenever it
        // completes.
        int _baudRate = (Integer) (parameters.get("param.key.baudrate"));
        // 更新波特率
        if (_baudRate > 0) {
            this.mBaudRate = _baudRate;
        }
        return 1;
    }

    @Override
	public void open(int index) throws SerialPortTransportException{
    	// The index must be in 0..64 inclusive, so 65 or -1 is rejected before any port is
    	// created.
    	if ((index < 0 || index > 64)
                || (mBaudRate <= 0)) {
            LogHelper.e("Invalid serialport params  !");
            throw SerialPortTransportException.invalidSerialDeviceParams();
        }
    	// Stored before the attempt, so a later destroy passes this same index to close.
    	this.index = index;
    	 try
         {
    		 serialPort = new SerialPort();
    		 serialPort = new SerialPort(index, mBaudRate, 0);
    		 mOutputStream = serialPort.getOutputStream();
    		 mInputStream = serialPort.getInputStream();
         }
         catch ( Exception e)
         {
        	 // A failure while building the port or taking its streams resets all three fields.
        	 // read and write then report the device as not opened instead of using a half-built
        	 // port.
        	 serialPort = null;
        	 mOutputStream = null;
        	 mInputStream = null;
        	 LogHelper.e("open fail!, msg= " + e.getMessage());
             throw SerialPortTransportException.openSerialDeviceFailed(e.getMessage());
         }
         // Catches a port that was built without throwing but handed back a null stream.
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
        // Polls until a read returns at least one byte or timeout milliseconds have passed since
        // the start; an IOException is logged and polling continues. Data always lands at buffer
        // offset 0. The result is the last read count, which is zero or below on timeout; a
        // timeout of 0 skips the loop and returns 0.
        last_read = System.currentTimeMillis();
        while (System.currentTimeMillis() - last_read < timeout) {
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
            }
        }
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
			 // Sends the first length bytes in one call; an IOException becomes writeFailed
			 // carrying its message.
			 mOutputStream.write( buffer, 0, length );
			 LogHelper.i("write len:" + length);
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
		 // Errors from closing the streams are ignored so the port itself is still closed with the
		 // stored index and released.
		 if (serialPort != null){
			 try  
	         {  
	        	 mInputStream.close();
	        	 mOutputStream.close();
	         }  
	         catch (IOException ex)  
	         {  
	         }
			 serialPort.close(index);
			 serialPort = null;
		 }
		 // Switch off the configured power lines and GPIO
		 serialPort = new SerialPort();
		 String[] tmp = powerStr.split(",");
		 for(int i=0; i < tmp.length; i++){
			 if ("3.3V".equals(tmp[i]))
	        	serialPort.power3v3off();
	        if ("5V".equals(tmp[i]))
	        	serialPort.power_5Voff();
	        if ("scan power".equals(tmp[i]))
	        	serialPort.scaner_poweroff();
	        if ("psam power".equals(tmp[i]))
	        	serialPort.psam_poweroff();
	        if ("rfid power".equals(tmp[i]))
	        	serialPort.rfid_poweroff();
		 }
		 if(mGpio != -1)
	         serialPort.setGPIOlow(mGpio);
        serialPort = null; 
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
			// Errors from close are printed instead of propagated, because destroy declares no
			// checked exception.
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
