/*
 * Reaches USB mass-storage (SCSI bulk-only) devices through the Android USB host API as a
 * TransportDevice. init lists attached devices and keeps those whose vendor and product IDs match
 * the configured parameters. open(index) then finds a suitable interface with bulk IN and OUT
 * endpoints, claims it, wraps the connection in a USBSCSIHandler and reads a string descriptor as
 * the serial. control, controlEx, read and write forward to the handler at the same index, and the
 * overloads without an index use the handler class's current index. Calls must run init, then
 * open, before any transfer.
 */
package com.quanetia.android.biometric.core.device.usbscsi;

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
import com.quanetia.android.biometric.core.device.usbscsi.exception.USBSCSITransportException;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * USB SCSI transport device
 */
public class USBSCSITransportDevice extends TransportDevice {

    /**
     * Checked together with interface class 8 in startUSBHandler; an interface that differs in any
     * of the three values is skipped.
     */
    private static final int INTERFACE_SUBCLASS = 0x06;
    private static final int INTERFACE_PROTOCOL = 0x50;
    /**
     * Open handlers, indexed by the same dwIndex as filterUSBDeviceList; open inserts at that
     * index and free removes from it.
     */
    private List<USBSCSIHandler> usbHandlerList = new ArrayList<USBSCSIHandler>();
    /**
     * Devices whose vendor and product IDs match the configured parameters, in enumeration order;
     * rebuilt by every init, and open's dwIndex selects from it.
     */
    private List<UsbDevice> filterUSBDeviceList = new ArrayList<UsbDevice>();

    /**
     * Set once control failures run past MAX_CTL_EXCEPT_CNT and cleared by the next successful
     * control; exposed through isConnectExcepted.
     */
    private boolean mbConnectExcept = false;
    /**
     * Count of consecutive failed control or controlEx calls, shared by both methods and reset to
     * zero on any success.
     */
    private int     mCtlExceptCnt = 0;
    static final int 	MAX_CTL_EXCEPT_CNT = 10;

    /**
     * Interface chosen by startUSBHandler and claimed on its connection; holds the last suitable
     * interface found.
     */
    private UsbInterface mUsbInterface=null;
    /**
     * One instance for the whole transport, so it describes the most recently opened device;
     * getConnectionService hands it out and reset reads from it.
     */
    private ZKUSBHOSTAPIService  mZKUSBHOSTAPIService = new ZKUSBHOSTAPIService();
    /**
     * Constructor USBSCSITransportDevice
     *
     * @param context
     */
    public USBSCSITransportDevice(Context context) {
        super(context);
    }

    /**
     * Issues a standard IN GET_DESCRIPTOR request for string descriptor idx in the given language,
     * with a fixed 1000 ms timeout, and returns the handler's result: bytes received or a negative
     * error.
     */
    int getString_descriptor(USBSCSIHandler usbHandler, byte idx,
                             short language, byte[] buf, int len)
    {
        return usbHandler.control(
                UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_STANDARD, //requestType
                0x06, /* bRequest      */
                (0x03 << 8) | idx, /* wValue        */
                language, /* wIndex        */
                buf, /* data buffer */
                len, /* wLength       */
                1000); /* timeout */
    }

    /**
     * Reads string descriptor idx and reduces it to ASCII, returning an empty string on any
     * failure. The first request uses index 0, which yields the language ID table; at least 4
     * bytes are needed (two of header, one 2-byte ID), and only the first ID is used for the
     * second request.
     */
    private String getUsbdescriptor_ascii(USBSCSIHandler usbHandler, byte idx)

    {
        byte  index = 0;
        int  ret;
        // Read the supported language IDs
        byte[] tmp_data = new byte[256];

        String strRet="";
        ret = getString_descriptor(usbHandler, index, (short) 0, tmp_data, 256);
        if (ret < 4) {
            LogHelper.e("getUsbdescriptor_ascii failed, ret:" + ret);
            return strRet;
        }

        // The first language ID, little endian, at offset 2 of the table.
        int langId=tmp_data[2] | (tmp_data[3] << 8);
        ret=getString_descriptor(usbHandler, idx, (short) langId, tmp_data, 256);
        if(ret<0)
        {
            LogHelper.e("getUsbdescriptor_ascii2 failed, ret:" + ret);
            return strRet;
        }
        // Byte 1 is the descriptor type; anything other than a string descriptor is rejected.
        if (tmp_data[1] != 0x3)
        {
            LogHelper.e("getUsbdescriptor_ascii2 failed, no string");
            return strRet;
        }

        // Byte 0 is the length the descriptor claims; it must not exceed what the transfer
        // returned, or the loop would read stale buffer bytes.
        if(tmp_data[0]>ret)
        {
            LogHelper.e("getUsbdescriptor_ascii2 failed, invalid length");
            return strRet;
        }
        byte[] tmp_data2 = new byte[128];
        int data_cnt=0;
        // Walks UTF-16LE code units from offset 2 up to the declared length, keeping at most 127
        // characters. A unit whose high byte is zero keeps its low byte, so 0x41,0x00 gives 'A';
        // any other unit, such as 0x3A,0x04, becomes '?'.
        for(int i=2;i<tmp_data[0]&&data_cnt<127;i+=2) {
            if(tmp_data[i+1]!=0)
            {
                tmp_data2[data_cnt++]='?';
            } else {
                tmp_data2[data_cnt++]=tmp_data[i];
            }
        }
        LogHelper.i("getUsbdescriptor_ascii2 data length:" + data_cnt);
        return new String(tmp_data2,0,data_cnt);
    }
    /*
     * (non-Javadoc)
     *
     * @see com.quanetia.android.biometric.core.device.TransportDevice#init()
     */
    @Override
    public int init() throws USBSCSITransportException {
        // Falls back to the application context when none was given or destroy cleared it; without
        // any context, enumeration can't run.
        if (context == null) {
            context = ToolUtils.getApplicationContext();// if context is null,
            // then get application
            // context
            if (context == null) {
                throw USBSCSITransportException.initUSBDeviceFailed();
            }
        }
        // Both lists are emptied first so a repeated init rebuilds device indices from the devices
        // attached now; handlers still open are closed.
        for (USBSCSIHandler usbHandler : usbHandlerList) if (usbHandler != null) usbHandler.close();
        usbHandlerList.clear();
        filterUSBDeviceList.clear();

        filterUSBDevice();
        int dwDevCnt = countValidDevice();

        // No matching device is an error rather than a zero return, so a caller that gets a count
        // always gets at least 1.
        if (dwDevCnt <= 0){
            throw USBSCSITransportException.initUSBDeviceFailed();
        }
        else{
            LogHelper.i("found " + dwDevCnt + " devices");
        }
        return dwDevCnt;
    }

    /**
     * Broadcast action carried by the permission PendingIntent and matched by mUsbReceiver.
     */
    private final String ACTION_USB_PERMISSION = "com.quanetia.android.biometric.core.device.usbscsi.USB_PERMISSION";

    private BroadcastReceiver mUsbReceiver;
    private Context mContext = null;

    /**
     * Registers mUsbReceiver for permission results and attach events, then asks the system for
     * access only if the app does not already hold it; the answer arrives asynchronously and the
     * receiver only logs it.
     */
    private void  requestPermission(UsbDevice device)
    {
        mContext = context;

        UsbManager mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        mContext.registerReceiver(mUsbReceiver, filter);

        if (!mUsbManager.hasPermission(device)) {
            LogHelper.i("need request permission...");

            Intent mPermissionIntent = new Intent(ACTION_USB_PERMISSION);
            mUsbManager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, mPermissionIntent, 0));
        }else{
            LogHelper.i("has permission...");
        }

    }

    {
        // Instance initializer: it builds the receiver before any constructor body runs, so
        // requestPermission always has a non-null receiver to register.
        mUsbReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ACTION_USB_PERMISSION.equals(action)) {
                    synchronized (this) {
                        // A missing extra is read as denied.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            LogHelper.i("have permission!");
                        } else {
                            LogHelper.e("not permission!");
                        }
                    }
                }
            }
        };
    }
    /**
     * Find and store into the list that fit the specific VID, PID
     */
    private void filterUSBDevice() {
        // Requires Integer values under the vid and pid keys in parameters; a missing key fails
        // while unboxing. Non-matching devices are only logged.
        Map<String, UsbDevice> deviceList = USBSCSIHandler.getUSBDeviceList(context);
        int vid = (Integer) parameters.get("param.key.vid");
        int pid = (Integer) parameters.get("param.key.pid");

        Iterator iterator = deviceList.values().iterator();

        while (iterator.hasNext()) {
            UsbDevice usbDevice = (UsbDevice) iterator.next();

            int ivid = usbDevice.getVendorId();
            int ipid = usbDevice.getProductId();

            if(ivid == vid && ipid == pid) {
                filterUSBDeviceList.add(usbDevice);
                LogHelper.w("This usb device confirms with specific [VID=" + vid
                        + ", PID=" + pid + "]" +"\nDevice info: "+ usbDevice.toString());
            } else {
                LogHelper.w("Those usb device don't confirm with specific [VID=" + vid
                        + ", PID=" + pid + "]" +"\nDevice info: "+ usbDevice.toString());
            }
        }
    }

    /**
     * Number of matching devices found by the last init; valid open indices run from 0 to this
     * value minus one.
     */
    public int countValidDevice() {
        return filterUSBDeviceList.size();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quanetia.android.biometric.core.device.TransportDevice#open(int)
     */
    @Override
    public void open(int dwIndex) throws USBSCSITransportException {
        // Check the validity of index
        if (dwIndex >= countValidDevice()) {
            LogHelper.e("Invalid usb device " + dwIndex
                    + " !");
            throw USBSCSITransportException.openInvaliedUSBDevice();
        }
        // Every failure inside startUSBHandler, whether no connection, no interface or no bulk
        // endpoint pair, surfaces here as the same open-failed exception.
        if (!startUSBHandler(dwIndex)) {
            throw USBSCSITransportException.openUSBDeviceFailed();
        }
    }

    private boolean startUSBHandler(int dwIndex) {
        // dwIndex indexes the filtered list built by init, not a bus address.
        UsbDevice usbDevice = filterUSBDeviceList.get(dwIndex);

        if(usbDevice == null){
            LogHelper.e("invalid device!");
            return false;
        }
        UsbManager usbManager = USBSCSIHandler.getUsbManager(context);
        // The connection is opened before the interface search because its file descriptor is
        // recorded in the service once endpoints are found.
        UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(usbDevice);
        if (usbDeviceConnection == null) {
            LogHelper.e("Open usb device " + dwIndex
                    + " failed because of USBDeviceConnection is null!");
            return false;
        }

        USBSCSIHandler usbHandler = new USBSCSIHandler(context);

        if(usbDevice.getInterfaceCount() <= 0) {
            LogHelper.e("Opening device " + dwIndex
                    + " failed because of getInterfaceCount <= 0!");
            usbDeviceConnection.close();
            return false;
        }

        // Every interface is examined; if several qualify, the last one with both bulk endpoints
        // sets mUsbInterface and the data recorded in the service.
        int n=usbDevice.getInterfaceCount();
        for(int i=0;i<n;i++)
        {
            UsbInterface usbInterface = usbDevice.getInterface(i);

            LogHelper.i("found usb interface: "+usbInterface);
            // Only mass storage (class 8) SCSI bulk-only interfaces are used
            if(usbInterface.getInterfaceClass()!=8||usbInterface.getInterfaceSubclass() != INTERFACE_SUBCLASS
                ||usbInterface.getInterfaceProtocol() != INTERFACE_PROTOCOL
            ) {
                LogHelper.w("device interface not suitable!");
                continue;
            }

        UsbEndpoint inEndpoint  = null;
        UsbEndpoint outEndpoint = null;

        int endpointCount = usbInterface.getEndpointCount();
            // A count other than two is only logged; the scan below still looks for one bulk
            // endpoint in each direction.
            if(endpointCount != 2) {
                LogHelper.w("inteface endpoint count != 2");
            }
            for (int j = 0; j < endpointCount; j++) {// 比对设备节点
                UsbEndpoint usbEndpoint = usbInterface.getEndpoint(j);
                // Only bulk endpoints are kept; if several share a direction, the last one wins.
                if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        outEndpoint = usbEndpoint;
                    } else {
                        inEndpoint = usbEndpoint;
                    }
                }
            }

            LogHelper.w("inteface inEndpoint:" + inEndpoint + ",outEndpoint:" + outEndpoint);
            if(inEndpoint!=null&&outEndpoint!=null) {

                // Device name ends with ".../<bus>/<address>"
                String devPath = usbDevice.getDeviceName();
                String[] pathArray = null;
                if (!TextUtils.isEmpty(devPath)) {
                    pathArray = devPath.split("/");
                }
                int busNum = 0;
                int devAddr = 0;
                // Example: "/dev/bus/usb/001/002" ends in "001" and "002", giving busNum 1 and
                // devAddr 2. When the name is empty, both stay 0.
                if (pathArray != null) {
                    busNum = Integer.parseInt(pathArray[pathArray.length - 2]);
                    devAddr = Integer.parseInt(pathArray[pathArray.length - 1]);
                }
                // Records the IDs, bus address and raw file descriptor of this connection so later
                // users of the service, including reset, can address the device.
                mZKUSBHOSTAPIService.setUSBInfo(usbDevice.getVendorId(), usbDevice.getProductId(), usbDeviceConnection.getFileDescriptor(),
                        busNum,devAddr);
                usbHandler.setInEndpoint(inEndpoint);
                usbHandler.setOutEndpoint(outEndpoint);
                mZKUSBHOSTAPIService.setInEndpoint(usbHandler.getInEndpoint());
                mZKUSBHOSTAPIService.setOutEndpoint(usbHandler.getOutEndpoint());

                mZKUSBHOSTAPIService.setUSBDevConn(usbDeviceConnection);
                mUsbInterface = usbInterface;

            }
        }
        // you need claim interface otherwise control(Read) well return //
        // -1--bulkTransfer
        if (usbHandler.getInEndpoint() == null || usbHandler.getOutEndpoint() == null) {
            LogHelper.e("Opening device " + dwIndex
                    + " failed because of start USBHandler failed!");
            usbDeviceConnection.close();
            return false;
        }
        // Claiming with force set asks Android to detach any kernel driver first; this point is
        // reached only after both endpoints were found, so mUsbInterface is set.
        usbDeviceConnection.claimInterface(mUsbInterface, true);


        usbHandler.setUsbDeviceConnection(usbDeviceConnection);
        // Makes this device the target of the index-free control, read and write overloads.
        USBSCSIHandler.setCurrentDeviceIndex(dwIndex);
        // Storing at dwIndex keeps usbHandlerList aligned with the indices of
        // filterUSBDeviceList.
        while (usbHandlerList.size() <= dwIndex) usbHandlerList.add(null);
        usbHandlerList.set(dwIndex, usbHandler);
        // The serial is read as a control transfer on the claimed connection; if that read fails,
        // an empty string is stored and open still succeeds.
        String strSerial=getUsbdescriptor_ascii(usbHandler, (byte) 0x3);
        usbHandler.setStrSerialNumber(strSerial);

        LogHelper.i("Open usb device " + dwIndex + " OK");
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quanetia.android.biometric.core.device.TransportDevice#control(int,
     * byte[], int, int)
     */
    @Override
    public void control(int dwIndex, byte[] packet, int size, int timeout) throws USBSCSITransportException {
        // Sends a packet through the handler's control call; the failure count and connection flag
        // below are kept in the same way as in controlEx.
        LogHelper.d("Start control USB device " + dwIndex);
        if (usbHandlerList.size() <= 0 || usbHandlerList.get(dwIndex) == null) {
            throw USBSCSITransportException.operateInvalidUSBDevice();
        }

        // A null packet passes this check; otherwise the array must hold at least size bytes.
        if (!isValidBufferLength(packet, size)) {
            throw USBSCSITransportException.invalidBufferLength();
        }
        // Output control packet as HEX
        if(packet != null && packet.length > 0)
            ToolUtils.outputHexString(packet);

        int ret = usbHandlerList.get(dwIndex).control(packet, size, timeout);

        if (ret < 0) {
            // The comparison uses the value before incrementing: failures with counts 0 through 10
            // do not exceed 10, so the flag is set on the 12th consecutive failure.
            if((mCtlExceptCnt++)>MAX_CTL_EXCEPT_CNT)
                mbConnectExcept=true;
            LogHelper.e("Control USB device " + dwIndex
                    + " failed!\nAndroid UsbDeviceConnection return ret is" + ret);
            throw USBSCSITransportException.controlUSBDeviceFailed(ret);
        } else {
            mbConnectExcept=false;
            mCtlExceptCnt=0;
        }
    }

    /**
     * Control the current USB device
     *
     * @param packet
     *            Control packet data
     * @param size
     *            Control packet size
     * @param timeout
     *            Control timeout
     * @throws USBSCSITransportException
     *             Thrown when exception occurred
     *
     */
    public void control(byte[] packet, int size, int timeout) throws USBSCSITransportException {
        // Uses the index set by the last successful open.
        control(USBSCSIHandler.getCurrentDeviceIndex(), packet, size, timeout);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quanetia.android.biometric.core.device.TransportDevice#controlEx(int,
     * int, int, int, int, byte[], int, int)
     */
    @Override
    public void controlEx(int dwIndex, int requestType, int request,int value, int index,byte[] buffer,int length,int  timeout) throws USBSCSITransportException {
        LogHelper.d("Start control USB device Extension"+ dwIndex);
        if (usbHandlerList.size() <= 0 || usbHandlerList.get(dwIndex) == null) {
            throw USBSCSITransportException.operateInvalidUSBDevice();
        }

        if (!isValidBufferLength(buffer, length)) {
            throw USBSCSITransportException.invalidBufferLength();
        }
        // Output control packet as HEX
        if(buffer != null && buffer.length > 0)
            ToolUtils.outputHexString(buffer);

        // Same failure accounting as control and the same mCtlExceptCnt, so failures of either
        // kind add to one streak.
        int ret = usbHandlerList.get(dwIndex).control(requestType,request,value,index,buffer,length,timeout);
        if (ret < 0) {
            if((mCtlExceptCnt++)>MAX_CTL_EXCEPT_CNT)
                mbConnectExcept=true;
            LogHelper.e("Control USB device " + dwIndex
                    + " failed!\nAndroid UsbDeviceConnection return ret is" + ret);
            throw USBSCSITransportException.controlUSBDeviceFailed(ret);
        } else {
            mbConnectExcept=false;
            mCtlExceptCnt=0;
        }
    }

    /**
     * Control the current USB device
     *
     * @param packet
     *            Control packet data
     * @param size
     *            Control packet size
     * @param timeout
     *            Control timeout
     * @throws USBSCSITransportException
     *             Thrown when exception occurred
     *
     */
    public void controlEx(int requestType, int request, int value,int index, byte[] packet, int size, int timeout) throws USBSCSITransportException {

        controlEx(USBSCSIHandler.getCurrentDeviceIndex(), requestType, request, value,index, packet, size, timeout);
    }
    /**
     * @param size
     */
    private boolean isValidBufferLength(byte[] bytBuffer, int size) throws USBSCSITransportException {
        // Returns false only when a non-null buffer is shorter than size; a null buffer always
        // passes.
        if (bytBuffer != null) {
            if (bytBuffer.length < size) {
                LogHelper.e("Buffer length is less than specified length!");
                return false;
            }
        }
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quanetia.android.biometric.core.device.TransportDevice#read(int,
     * byte[], int, int)
     */
    @Override
    public int read(int dwIndex, byte[] bytBuffer, int size, int timeout)throws USBSCSITransportException {
        LogHelper.d("Start read USB device " + dwIndex+",length="+size);
        if (usbHandlerList.size() <= 0 || usbHandlerList.get(dwIndex) == null) {
            throw USBSCSITransportException.operateInvalidUSBDevice();
        }

        if (!isValidBufferLength(bytBuffer, size)) {
            throw USBSCSITransportException.invalidBufferLength();
        }

        // Retries while the handler returns zero or less, sleeping 10 ms between attempts, until
        // at least timeout ms have passed since the first try. Each attempt also gets the full
        // timeout, so the total wait can exceed it. An interrupt during the sleep is printed and
        // the loop goes on.
        long now=System.currentTimeMillis(); int ret=0;
        while((ret=usbHandlerList.get(dwIndex).read(bytBuffer, size, timeout))<=0) {
            if ((System.currentTimeMillis() - now) < timeout) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else{
                break;
            }
        }
        // -1 is treated as timeout
        if (ret==-1) {
            LogHelper.w("Read USB device " + dwIndex
                    + " timout!");
            return 0;
        }
        // Other non-positive results also return 0 without throwing; only the log level tells them
        // apart from a timeout.
        if (ret <= 0) {
            LogHelper.e("Read USB device " + dwIndex
                    + " failed!Android UsbDeviceConnection return ret is " + ret);
            return 0;
        } else {
            // Output received data as HEX
            ToolUtils.outputHexString(bytBuffer, 0, ret);
        }
        // Returns the bytes actually received, which can be fewer than size.
        return ret;
    }

    /**
     * Read data from the current USB device
     *
     * @param bytBuffer
     *            Response data
     * @param size
     *            Response data size
     * @param timeout
     *            Command timeout
     * @return The actual available data received
     * @throws USBSCSITransportException
     *             Thrown when exception occurred
     *
     */
    public int read(byte[] bytBuffer, int size, int timeout) throws USBSCSITransportException {
        // Reads from the device chosen by the last successful open.
        return read(USBSCSIHandler.getCurrentDeviceIndex(), bytBuffer, size, timeout);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quanetia.android.biometric.core.device.TransportDevice#write(int,
     * byte[], int, int)
     */
    @Override
    public void write(int dwIndex, byte[] bytBuffer, int size, int timeout) throws USBSCSITransportException {
        LogHelper.d("Start write USB device " + dwIndex);
        if (usbHandlerList.size() <= 0 || usbHandlerList.get(dwIndex) == null) {
            throw USBSCSITransportException.operateInvalidUSBDevice();
        }

        if (!isValidBufferLength(bytBuffer, size)) {
            throw USBSCSITransportException.invalidBufferLength();
        }
        // Output write packet as HEX
        ToolUtils.outputHexString(bytBuffer, 0, size);

        // A single handler write with no retry; a result of 0 bytes counts as failure, the same as
        // a negative one.
        int ret = usbHandlerList.get(dwIndex).write(bytBuffer, size, timeout);

        if (ret <= 0) {
            LogHelper.e("Write USB device " + dwIndex
                    + " failed!\nAndroid UsbDeviceConnection return ret is " + ret);
            throw USBSCSITransportException.writeUSBDeviceFailed(ret);
        }
    }

    /**
     * Write data to the current USB device
     *
     * @param bytBuffer
     *            for request data
     * @param size
     *            for request data size
     * @param timeout
     *            for command timeout
     * @throws USBSCSITransportException
     *             Thrown when exception occurred
     *
     */
    public void write(byte[] bytBuffer, int size, int timeout) throws USBSCSITransportException {
        write(USBSCSIHandler.getCurrentDeviceIndex(), bytBuffer, size, timeout);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quanetia.android.biometric.core.device.TransportDevice#close(int)
     */
    @Override
    public void close(int dwIndex) throws USBSCSITransportException {
        // Check to see if there is any working usb device
        if (usbHandlerList.size() > 0) {
            try {
                // Closes the handler but keeps it in the list, so the other handlers keep their
                // indices; free is what removes it.
                usbHandlerList.get(dwIndex).close();
            } catch (IndexOutOfBoundsException e) {
                LogHelper.e("Invalid index to close! Your invalid index is "
                        + dwIndex);
                throw USBSCSITransportException.closeUSBTransportException(-9);
            }
        } else {
            LogHelper.w("No any working USB device, don't need to close");
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quanetia.android.biometric.core.device.TransportDevice#free(int)
     */
    @Override
    public void free(int dwIndex) throws USBSCSITransportException {
        if (usbHandlerList.size() > 0) {
            try {
                // The slot is emptied, not removed, so the other handlers keep their indices;
                // USBSCSIHandler's current index is not changed here.
                usbHandlerList.set(dwIndex, null);
            } catch (IndexOutOfBoundsException e) {
                LogHelper.e("Invalid index to free! Your invalid index is "
                        + dwIndex);
                throw USBSCSITransportException.freeUSBDeviceFailed(-10);
            }
        } else {
            LogHelper.w("No any working USB device, don't need to free");
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quanetia.android.biometric.core.device.TransportDevice#destroy()
     */
    @Override
    public void destroy() {
        // Closes every handler, then resets the handler class's shared state and drops the device
        // list, parameters and context; a later init needs parameters set again and falls back to
        // the application context.
        if (usbHandlerList.size() > 0) {
            for (USBSCSIHandler usbHandler : usbHandlerList) {
                usbHandler.close();
            }
            usbHandlerList.clear();
        }
        USBSCSIHandler.reset();
        filterUSBDeviceList.clear();
        parameters = null;
        context = null;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.quanetia.android.biometric.core.device.TransportDevice#getType()
     */
    @Override
    public TransportType getType() {

        return TransportType.USBSCSI;
    }

    /* (non-Javadoc)
     * @see com.quanetia.android.biometric.core.device.TransportDevice#getConnectionService()
     */
    @Override
    public Object getConnectionService() {
        // Returns the single shared service, which describes the last opened device however many
        // are open.
        return(mZKUSBHOSTAPIService);
    }
    @Override
    public String getSerialNumber(int dwIndex) {

        // Empty string when nothing is open; otherwise the serial read at open, which is itself
        // empty if that descriptor read failed.
        if (usbHandlerList.size() > 0) {
            return usbHandlerList.get(dwIndex).getStrSerialNumber();
        }

        return "";
    }
    @Override
    public boolean isConnectExcepted() {
        // True only after more than MAX_CTL_EXCEPT_CNT consecutive control failures with no
        // success in between.
        return mbConnectExcept;
    }

    @Override
    public void reset2(int dwIndex) throws BiometricTransportException {

    }
    @Override
    public void reset(int dwIndex) throws USBSCSITransportException {

        // dwIndex is not used: the call always targets the device last recorded in
        // mZKUSBHOSTAPIService, passing its IDs, file descriptor, bus address and endpoint
        // addresses to ZKUSBDeviceCtl.resetDevice.
        ZKUSBDeviceCtl.resetDevice(mZKUSBHOSTAPIService.getVendorID(),mZKUSBHOSTAPIService.getProductID(),mZKUSBHOSTAPIService.getFD(),mZKUSBHOSTAPIService.getBusNum(),
                mZKUSBHOSTAPIService.getDevAddr(),mZKUSBHOSTAPIService.getInEndPointAddr(),mZKUSBHOSTAPIService.getOutEndPointAddr());
    }

    @Override
    public void setCtlRetryFlag(boolean bSet){

    }
}
