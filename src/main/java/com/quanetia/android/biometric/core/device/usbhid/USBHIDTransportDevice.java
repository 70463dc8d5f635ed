/*
 * Drives USB HID devices matched by vendor and product ID through Android's USB host API. init
 * copies the matching devices from the system list into filterUSBDeviceList, and positions in that
 * list serve as device IDs. open(id) opens a connection, finds a HID interface with interrupt IN
 * and OUT endpoints, claims it, stores a USBHIDHandler at the same position in usbHandlerList and
 * reads the device's serial string. read, write, control and controlEx forward to that handler,
 * and the overloads without an ID use the index recorded by the last open. The connection details
 * also go into one shared ZKUSBHOSTAPIService, exposed by getConnectionService and used by reset,
 * so it reflects the last device opened.
 */
package com.quanetia.android.biometric.core.device.usbhid;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;

import com.quanetia.android.biometric.ZKUSBDeviceCtl;
import com.quanetia.android.biometric.core.device.TransportDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.device.usb.ZKUSBHOSTAPIService;
import com.quanetia.android.biometric.core.device.usbhid.exception.USBHIDTransportException;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class USBHIDTransportDevice extends TransportDevice {

	/**
	 * Open handlers, indexed by the same device ID as filterUSBDeviceList; free removes entries,
	 * which shifts every later handler down one index.
	 */
	private List<USBHIDHandler> usbHandlerList = new ArrayList<USBHIDHandler>();

    /**
     * Devices whose VID and PID both match the parameters, rebuilt on every init; a device's
     * position here is its usbDeviceID.
     */
    private List<UsbDevice> filterUSBDeviceList = new ArrayList<UsbDevice>();

    private static final int INTERFACE_SUBCLASS = 6;
    private static final int INTERFACE_PROTOCOL = 80;

    /** 是否发生SendCtrl异常 */
    private boolean mbConnectExcept = false;

    /** SendCtrl异常发生次数 */
    private int mCtlExceptCnt = 0;
    
    /** 最大SendCtrl异常发生次数 */
    static final int MAX_CTL_EXCEPT_CNT = 10;
    
    /**
     * Interface picked during the last startUSBHandler and claimed there; it is overwritten by
     * each open, so it tracks only the most recent device.
     */
    private UsbInterface mUsbInterface = null;
    
    /**
     * One service object shared by all devices; each successful interface match in startUSBHandler
     * overwrites its IDs, descriptor, bus, address, endpoints and connection.
     */
    private ZKUSBHOSTAPIService mZKUSBHOSTAPIService = new ZKUSBHOSTAPIService();

	public USBHIDTransportDevice(Context context) {
		super(context);
	}
    /**
     * 读标准USB设备的字符串描述符
     * @param descriptor_index 描述符索引,0表示读取支持的语言ID列表
     * @param lang
     *            语言ID
     * @param buf
     *            存储读取到的描述符
     * @param bufsize
     *            buf的长度
     * @return 读取到的字节数,小于0表示失败
     */
	int getString_descriptor(USBHIDHandler handler, byte descriptor_index, short lang, byte buf[], int bufsize){
		// Standard USB GET_DESCRIPTOR request: 0x80 is a device-to-host standard request, 0x06 is
		// GET_DESCRIPTOR, and the high byte 0x03 of wValue selects a string descriptor whose index
		// is in the low byte, with a 1000 ms timeout.
		return handler.control(0x80,0x06,0x0300|(int)descriptor_index, (int)lang,buf,bufsize,1000);
    }
	
    /**
     * Reads a string descriptor and reduces its UTF-16LE text to single-byte ASCII, returning ""
     * on any failure so callers never get null.
     */
    private String getUsbdescriptor_ascii(USBHIDHandler handler, byte descriptor_index){
        int ascii_index = 0;
        byte tmpbuf[]=new byte[256];
        int unicode_len;
        int desc_len;

        // Index 0 returns the language ID table: byte 0 is the length, byte 1 the type, then
        // two-byte IDs; under 4 bytes means no ID is present.
        desc_len = getString_descriptor(handler, (byte)0, (short)0, tmpbuf, 256);
        if(desc_len < 4){
            LogHelper.e("getUsbdescriptor_ascii failed, ret:" + desc_len);
            return "";
        }

        // 取第一个语言ID读取字符串描述符
        ascii_index = 2;
        // Builds the first language ID little-endian, e.g. tmpbuf[2]=0x09 and tmpbuf[3]=0x04 give
        // 0x0409, which is then passed as wIndex.
        unicode_len = tmpbuf[ascii_index] | tmpbuf[ascii_index+1]<<8;
        desc_len = getString_descriptor(handler, descriptor_index, (short)unicode_len, tmpbuf, 256);
        if(desc_len < 0){
            LogHelper.e("getUsbdescriptor_ascii2 failed, ret:" + desc_len);
            return "";
        }

        // Byte 1 of a string descriptor must be type 3; anything else means the device returned
        // some other descriptor.
        if(tmpbuf[1] != 0x03) {
            LogHelper.e("getUsbdescriptor_ascii2 failed, no string");
            return "";
        }
        // Byte 0 is the descriptor's own length, which must not claim more bytes than the transfer
        // actually returned.
        if(tmpbuf[0] > desc_len) {
            LogHelper.e("getUsbdescriptor_ascii2 failed, invalid length");
            return "";
        }
        byte abyStringBuf[] = new byte[128];
        int count = 0;
        // Walks two-byte code units after the two-byte header, stopping at the stated length or
        // 127 characters; e.g. bytes 41 00 42 01 yield "A?".
        for(int i=2; i<tmpbuf[0] && count<127; i+=2){
            if(tmpbuf[i+1] != 0) {
                abyStringBuf[count++]='?';
            }else {
                abyStringBuf[count++]=tmpbuf[i];
            }
        }

        LogHelper.i( "getUsbdescriptor_ascii2 data length:"+count);
        return new String(abyStringBuf,0, count);
    }
    @Override
    public int init() throws USBHIDTransportException {
    	// Falls back to the application context when none was given; the assignment inside the
    	// condition keeps it for later calls.
    	if (context == null &&
    		(context = ToolUtils.getApplicationContext()) == null) {
    		throw USBHIDTransportException.initUSBDeviceFailed();
    	}

    	// Clearing both lists first means a repeated init rescans from scratch and drops handlers
    	// opened earlier without closing them.
    	usbHandlerList.clear();
    	filterUSBDeviceList.clear();
         // 1.先找出VID, PID能匹配的设备
         filterUSBDevice();
         // 2.获取准备好的有效设备数量
        int usbDeviceCount = countValidDevice();
        if (usbDeviceCount <= 0) {
        	throw USBHIDTransportException.initUSBDeviceFailed();
        }

        LogHelper.i( "found " + usbDeviceCount + " devices");

        return usbDeviceCount;
    }
    private Context mContext = null;
	private final String ACTION_USB_PERMISSION =
		    "com.quanetia.android.biometric.core.device.usbscsi.USB_PERMISSION";

    /**
     * Only logs whether the user granted USB permission; nothing here waits for or acts on the
     * answer.
     */
    private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
		    	synchronized (this) {
		    		if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
		    			LogHelper.i( "have permission!");
		    		}
		    		else {
		    			LogHelper.e( "not permission!");
		    		}
		       }
	    	}
		}
	};
	/**
	 * Registers the permission receiver on every call, then asks the system for access only when
	 * hasPermission is false; the result arrives later through mUsbReceiver.
	 */
	private void requestPermission(UsbDevice usbDevice) {
		mContext = context;
		UsbManager mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
    	IntentFilter filter = new IntentFilter();
    	filter.addAction(ACTION_USB_PERMISSION);
    	filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    	mContext.registerReceiver(mUsbReceiver, filter);
		boolean bPermit = mUsbManager.hasPermission(usbDevice);
		if (!bPermit) {
			LogHelper.i( "need request permission...");
			 Intent intend = new Intent(ACTION_USB_PERMISSION);
			 PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intend, 0);
			 mUsbManager.requestPermission(usbDevice, pi);
		}else 
			LogHelper.i( "has permission...");
	}
    /**
     * 根据匹配条件过滤获取到USB设备列表
     */
    private void filterUSBDevice() {
        Map<String, UsbDevice> usbDeviceList = USBHIDHandler.getUSBDeviceList(context);

        // Both parameters must be present as Integer values, since unboxing a missing entry throws
        // NullPointerException.
        int vendorId =  (Integer) parameters.get("param.key.vid");
        int productId = (Integer) parameters.get("param.key.pid");
        
        // Device IDs follow the iteration order of the map's values, so they are stable only
        // within one init.
        for (UsbDevice usbdevice : usbDeviceList.values()) {
            int _vid = usbdevice.getVendorId();
            int _pid = usbdevice.getProductId();
            if (_vid == vendorId && _pid == productId) {
                // 1.完全匹配Vendor ID和Product ID的设备
            	filterUSBDeviceList.add(usbdevice);
                LogHelper.w("This usb device confirms with specific [VID=" + vendorId + ", PID=" + productId + "]\n" + "Device info: " + usbdevice.toString());
            } else {
                LogHelper.w("Those usb device don't confirm with specific [VID=" + vendorId + ", PID=" + productId + "]\n" + "Device info: " + usbdevice.toString());
            }
        }
    }

	public int countValidDevice() {
        return filterUSBDeviceList.size();
    }

	@Override
	public void open(int usbDeviceID) throws USBHIDTransportException {
		// Rejects IDs past the filtered list; a negative ID is not checked here and fails later
		// inside the list lookup.
		if (usbDeviceID >= countValidDevice()) {
    		LogHelper.e( "Invalid usb device " + usbDeviceID + " !");
    		throw USBHIDTransportException.openInvaliedUSBDevice();
    	}
		
		if (!startUSBHandler(usbDeviceID)) {
			throw USBHIDTransportException.openUSBDeviceFailed();
		}
	}
	
	/**
	 * Returns false rather than throwing so open can map every failure to one openUSBDeviceFailed
	 * exception.
	 */
	private boolean startUSBHandler(int usbDeviceID) {
		// 1.获取USBDevice
		UsbDevice usbDevice = filterUSBDeviceList.get(usbDeviceID);
		if (usbDevice == null) {
			LogHelper.e( "invalid device!");
			return false;
		}
		// 2.获取USBDeviceConnection
		UsbDeviceConnection usbDeviceConnection = USBHIDHandler.getUsbManager(context).openDevice(usbDevice);
		if (usbDeviceConnection == null) {
			LogHelper.e( "Open usb device " + usbDeviceID + " failed because of USBDeviceConnection is null!");
			return false;
		}
		// The handler is created before any interface is found so the loop can store endpoints on
		// it; it is only added to usbHandlerList after all checks pass.
		USBHIDHandler usbHandler = new USBHIDHandler(context);

        // 3.获取USBInterface
        if (usbDevice.getInterfaceCount() <= 0) {
            LogHelper.e( "Opening device " + usbDeviceID + " failed because of getInterfaceCount <= 0!");
            usbDeviceConnection.close();
            return false;
        }
		// 4.遍历所有HID接口,使用最后一个同时具有输入和输出中断端点的接口
		for (int i = 0; i<usbDevice.getInterfaceCount(); i++) {
			UsbInterface iusbInterface = usbDevice.getInterface(i);
			LogHelper.i( "found usb interface: " + iusbInterface);
			
			if (iusbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_HID){
				LogHelper.w("device interface not suitable!");
				continue;
			}
			int usbEndpointCount = iusbInterface.getEndpointCount();
			// A count other than two is only logged; the endpoint scan below decides whether the
			// interface is usable.
			if(usbEndpointCount != 2){
				 LogHelper.w("inteface endpoint count != 2");
			}
			UsbEndpoint iinEndpoint = null;
			UsbEndpoint ioutEndpoint = null;
			 // Only interrupt endpoints count; if an interface has several in one direction, the
			 // last one seen wins.
			 for (int j = 0; j < usbEndpointCount; j++) {
             	UsbEndpoint usbEndpoint = iusbInterface.getEndpoint(j);
                 if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                     if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    	 ioutEndpoint = usbEndpoint;
                     } else {
                    	 iinEndpoint = usbEndpoint;
                     }
                 }
             }
			 LogHelper.w("inteface inEndpoint:" + iinEndpoint + ",outEndpoint:" + ioutEndpoint);
			 if (ioutEndpoint == null || iinEndpoint == null)
				 continue;
        // Android device names look like /dev/bus/usb/001/002, so the last two path segments parse
        // to bus 1 and address 2 for the native service.
        String devName = usbDevice.getDeviceName();
        String[] devname = null;
        int busNum = 0;
        int devAddr = 0;
        if (!TextUtils.isEmpty(devName)){
            devname = devName.split("/");
        }
        if (devname != null){
            busNum = Integer.parseInt(devname[devname.length-2]);
            devAddr = Integer.parseInt(devname[devname.length-1]);
        }
        mZKUSBHOSTAPIService.setUSBInfo(usbDevice.getVendorId(), usbDevice.getProductId(),usbDeviceConnection.getFileDescriptor(), busNum, devAddr);
        usbHandler.setInEndpoint(iinEndpoint);
        usbHandler.setOutEndpoint(ioutEndpoint);
        mZKUSBHOSTAPIService.setInEndpoint(usbHandler.getInEndpoint());
        mZKUSBHOSTAPIService.setOutEndpoint(usbHandler.getOutEndpoint());
        mZKUSBHOSTAPIService.setUSBDevConn(usbDeviceConnection);
        mUsbInterface = iusbInterface;
		 }
		 // If no HID interface had both interrupt endpoints, the handler's endpoints stay unset
		 // and the open fails here.
		 if (usbHandler.getInEndpoint() == null || usbHandler.getOutEndpoint() == null) {
				LogHelper.e( "Opening device " + usbDeviceID + " failed because of start USBHandler failed!");
				usbDeviceConnection.close();
				return false;
		    }

         // 5.claimInterface
         usbDeviceConnection.claimInterface(mUsbInterface, true);
         // 6.构建USBHandler对象
         usbHandler.setUsbDeviceConnection(usbDeviceConnection);
        
         // Recorded before the serial read so the ID-less overloads target this device from now
         // on.
         USBHIDHandler.setCurrentDeviceIndex(usbDeviceID);
        
         while (usbHandlerList.size() <= usbDeviceID) usbHandlerList.add(null);
         usbHandlerList.set(usbDeviceID, usbHandler);
        
         // Must run after setUsbDeviceConnection, since the descriptor request goes through the
         // handler's connection; index 3 is the string index read for the serial.
         String serial = getUsbdescriptor_ascii(usbHandler, (byte)(0x03));
         usbHandler.setStrSerialNumber(serial);
         LogHelper.i( "Open usb device " + usbDeviceID + " OK");
		return true;
	}

	@Override
	public void control(int usbDeviceID, byte[] buffer, int size, int timeout) throws USBHIDTransportException {
		// Sends a control transfer through the handler's shorter control overload; failures raise
		// the shared consecutive-failure counter that controlEx also uses.
		LogHelper.d( "Start control USB device " + usbDeviceID);

		if (usbHandlerList.size() <= 0
				|| usbHandlerList.get(usbDeviceID) == null) {
			throw USBHIDTransportException.operateInvalidUSBDevice();
		}
		
		if (!isValidBufferLength(buffer, size)) {
			throw USBHIDTransportException.invalidBufferLength();
		}

		if (buffer != null && buffer.length > 0) {
			ToolUtils.outputHexString(buffer);
		}

		int ret = usbHandlerList.get(usbDeviceID).control(buffer, size, timeout);
		// 通过ret检测是否由发生异常
		if ((ret < 0)) {

			// Post-increment means the flag is set on the twelfth failure in a row: the count is
			// 11 before that call, and 11 > 10.
			if (mCtlExceptCnt++ > MAX_CTL_EXCEPT_CNT) {
				mbConnectExcept = true;
			}

			LogHelper.e( "Control USB device " + usbDeviceID + " failed!\n" + "Android UsbDeviceConnection return ret is" + ret);
			throw USBHIDTransportException.controlUSBDeviceFailed(ret);
		} else {
			// Any success clears both the flag and the count, so only unbroken runs of failures
			// mark the connection as failed.
			mbConnectExcept = false;
			mCtlExceptCnt = 0;
		}
	}

	public void control(byte buffer[], int size, int timeout)
			throws USBHIDTransportException {
		// Uses the index set by the most recent successful open, not necessarily the device the
		// caller last used.
		control(USBHIDHandler.getCurrentDeviceIndex(), buffer, size, timeout);
	}

	@Override
	public void controlEx(int usbDeviceID, int requestType, int request, int value,
			int index, byte[] buffer, int size, int timeout)
			throws USBHIDTransportException {
		// Same checks and failure counting as control, but the caller supplies the full setup
		// packet: request type, request, value and index.
		LogHelper.d( "Start control USB device Extension" + usbDeviceID);

		if (usbHandlerList.size() <= 0
				|| usbHandlerList.get(usbDeviceID) == null) {
			throw USBHIDTransportException.operateInvalidUSBDevice();
		}
		
		if (!isValidBufferLength(buffer, size)) {
			throw USBHIDTransportException.invalidBufferLength();
		}

		if (buffer != null && buffer.length > 0) {
			ToolUtils.outputHexString(buffer);
		}

		int ret = usbHandlerList.get(usbDeviceID).control(requestType, request, value, index,
				buffer, size, timeout);
		// 通过ret检测是否由发生异常
		if ((ret < 0)) {

			if (mCtlExceptCnt++ > MAX_CTL_EXCEPT_CNT) {
				mbConnectExcept = true;
			}

			LogHelper.e( "Control USB device " + usbDeviceID + " failed!\n" + "Android UsbDeviceConnection return ret is" + ret);
			throw USBHIDTransportException.controlUSBDeviceFailed(ret);
		} else {
			mbConnectExcept = false;
			mCtlExceptCnt = 0;
		}
	}

	public void controlEx(int requestType, int request, int value,
			int index, byte[] buffer, int size, int timeout)
			throws USBHIDTransportException {
		controlEx(USBHIDHandler.getCurrentDeviceIndex(), requestType, request, value, index,
				buffer, size, timeout);
	}
	
	/**
	 * A null buffer passes, so control transfers without a data stage are allowed; only a buffer
	 * shorter than size fails.
	 */
	private boolean isValidBufferLength(byte[] buffer, int size) throws USBHIDTransportException {
		boolean flag = true;
		if (buffer != null && buffer.length < size) {
			LogHelper.e( "Buffer length is less than specified length!");
			flag = false;
		}
        
        return flag;
	}
	private byte bufSend[] = new byte[64];
	/**
	 * Every read lands here first and then only the returned byte count is copied out, so all
	 * devices share this one 64-byte buffer.
	 */
	private byte bufRecv[] = new byte[64];
	@Override
	public int read(int usbDeviceID, byte[] buffer, int size, int timeout)
			throws USBHIDTransportException {
        // 参数检测
        LogHelper.d( "Start read USB device " + usbDeviceID + ",length="+size);

        if (usbHandlerList.size() <= 0
                || usbHandlerList.get(usbDeviceID) == null) {
            throw USBHIDTransportException.operateInvalidUSBDevice();
        }

        if (!isValidBufferLength(buffer, size)) {
            throw USBHIDTransportException.invalidBufferLength();
        }

        int ret = 0;
        // Polls until the handler returns data or the elapsed time reaches timeout, sleeping 10 ms
        // between tries; with timeout 0 only one attempt is made.
        long newTime = System.currentTimeMillis();
        do{
            ret = usbHandlerList.get(usbDeviceID).read(bufRecv, bufRecv.length, timeout);
            if (ret > 0){
                break;
            }
            long deltTime = System.currentTimeMillis() - newTime;
            if(deltTime<timeout){
                //睡0.01秒
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }else{
                break;
            }
        }while(true);

        // A result of -1 is treated as a timeout and, like other failures below, gives 0 instead
        // of an exception.
        if (ret == -1) {
            LogHelper.w( "Read USB device " + usbDeviceID + " timout!");
            return 0;
        }

        // 通过ret检测是否由发生异常
        if (ret > 0) {
        	ret = Math.min(ret, size);
        	System.arraycopy(bufRecv, 0, buffer, 0, ret);
            ToolUtils.outputHexString(buffer, 0, ret);
            return ret;
        }else {
            LogHelper.e( "Read USB device " + usbDeviceID + " failed!" +
                    "Android UsbDeviceConnection return ret is " + ret);
            return 0;
        }
	}

	public int read(byte buffer[], int size, int timeout)
			throws USBHIDTransportException {
		return read(USBHIDHandler.getCurrentDeviceIndex(), buffer, size, timeout);
	}

	@Override
	public void write(int usbDeviceID, byte[] buffer, int size, int timeout)
			throws USBHIDTransportException {
		LogHelper.d( "Start write USB device " + usbDeviceID);
		if (usbHandlerList.size() <= 0
				|| usbHandlerList.get(usbDeviceID) == null) {
			throw USBHIDTransportException.operateInvalidUSBDevice();
		}
		
		if (!isValidBufferLength(buffer, size)) {
			throw USBHIDTransportException.invalidBufferLength();
		}

		ToolUtils.outputHexString(buffer, 0, size);

		// Unlike read, zero bytes written counts as a failure, and write failures do not touch the
		// control failure counter.
		int ret = usbHandlerList.get(usbDeviceID).write(buffer, size, timeout);
		// 通过ret检测是否由发生异常
		if (ret <= 0) {
			LogHelper.e( "Write USB device " + usbDeviceID + " failed!\n" + "Android UsbDeviceConnection return ret is " + ret);
			throw USBHIDTransportException.writeUSBDeviceFailed(ret);
		}
	}

	public void write(byte buffer[], int size, int timeout)
			throws USBHIDTransportException {
		write(USBHIDHandler.getCurrentDeviceIndex(), buffer, size, timeout);
	}

	@Override
	public void close(int usbDeviceID) throws USBHIDTransportException {
		if (usbHandlerList.size() > 0) {
			try{
				// Closes the handler but leaves it in the list, so the same ID still maps to it
				// until free is called.
				usbHandlerList.get(usbDeviceID).close();
			}catch (IndexOutOfBoundsException exception){
				LogHelper.e( "Invalid index to close! Your invalid index is " + usbDeviceID);
				throw USBHIDTransportException.closeUSBTransportException(-9);
			}
		} else {
			LogHelper.w( "No any working USB device, don't need to close");
		}
	}

	@Override
	public void free(int usbDeviceID) throws USBHIDTransportException {
		if (usbHandlerList.size() > 0) {
			try{
				// The slot is emptied, not removed, so the other devices keep their IDs.
				usbHandlerList.set(usbDeviceID, null);
			}catch (IndexOutOfBoundsException exception){
				LogHelper.e( "Invalid index to free! Your invalid index is " + usbDeviceID);
				throw USBHIDTransportException.freeUSBDeviceFailed(-10);
			}
		} else {
			LogHelper.w( "No any working USB device, don't need to free");
		}
	}

	@Override
	public void destroy() {
		// Closes every handler, then resets the static state in USBHIDHandler, including the
		// current index, and drops context and parameters.
		if (usbHandlerList.size() > 0) {
			for (USBHIDHandler usbHandler : usbHandlerList) {
				usbHandler.close();
			}
			usbHandlerList.clear();
		}
		USBHIDHandler.reset();
		filterUSBDeviceList.clear();
		parameters = null;
		context = null;
	}


	@Override
    public TransportType getType() {
        return TransportType.USBHID;
    }

	@Override
	public Object getConnectionService() {
		// Returns the service filled in by the last open, whatever device ID the caller has in
		// mind.
		return mZKUSBHOSTAPIService;
	}
	@Override
	public void setCtlRetryFlag(boolean bEnable) {
	}
	@Override
	public String getSerialNumber(int usbDeviceID) {
		// The serial was read once during open; "" is returned when no handler exists or the
		// descriptor read failed.
		if (usbHandlerList.size() > 0) {
			return usbHandlerList.get(usbDeviceID).getStrSerialNumber();
		}

		return "";
	}
	@Override
	public boolean isConnectExcepted() {
		return mbConnectExcept;
	}
	@Override
	public void reset(int deviceIndex) throws USBHIDTransportException {
		// Ignores deviceIndex and resets the device whose IDs, descriptor, bus, address and
		// endpoint addresses the shared service last received.
		ZKUSBDeviceCtl.resetDevice(mZKUSBHOSTAPIService.getVendorID(),mZKUSBHOSTAPIService.getProductID()
    			,mZKUSBHOSTAPIService.getFD(),mZKUSBHOSTAPIService.getBusNum(),mZKUSBHOSTAPIService.getDevAddr(),mZKUSBHOSTAPIService.getInEndPointAddr(),mZKUSBHOSTAPIService.getOutEndPointAddr());
	}
	@Override
	public void reset2(int deviceIndex) throws BiometricTransportException {
		if (usbHandlerList.size() <= 0
				|| usbHandlerList.get(deviceIndex) == null) {
			throw USBHIDTransportException.operateInvalidUSBDevice();
		}
		// Sends a host-to-device vendor request (0x40) with no data stage and a 1000 ms timeout;
		// going through controlEx means a failure also counts toward isConnectExcepted.
		controlEx(deviceIndex, 0x40, 0xF0, 0, 0x30, null, 0, 1000);
	}
}
