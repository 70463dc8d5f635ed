package com.quanetia.android.biometric.core.device.usb;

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
import com.quanetia.android.biometric.core.device.usb.exception.USBTransportException;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * <b>Class Name:</b> USBTransportDevice.java <br>
 * </p>
 * <p>
 * <b>Package:</b> com.quanetia.android.biometric.core.device.usb <br>
 * </p>
 * <b>Description:</b>This class is working at managing USB device and wrap the read/write/control operation over USB device
 * <br>
 * <b>Functions:</b>
 * <ol>
 * <li>{@link #init()}</li>
 * <li>{@link #open(int)}</li>
 * <li>{@link #read(int, byte[], int, int)}</li>
 * <li>{@link #write(int, byte[], int, int)}</li>
 * <li>{@link #control(int, byte[], int, int)}</li>
 * <li>{@link #close(int)}</li>
 * <li>{@link #free(int)}</li>
 * <li>{@link #destroy()}</li>
 * <li>{@link #getType()}</li>
 * <li>{@link #isConnectExcepted()}</li>
 * <li>{@link #getUsbConnectionConfig(int, int[], int[], int[], int[], int[])}</li>
 * <li>{@link #getConnectionService()}</li>
 * <li>{@link #getSerialNumber(int)}</li>
 * </ol>
 */

public class USBTransportDevice extends TransportDevice {
    private static final int IDRPID = 0xC35A;
    private static final int IDRVID = 0x400;
    private List<USBHandler> usbHandlerList = new ArrayList<USBHandler>();
    private List<UsbDevice> filterUSBDeviceList = new ArrayList<UsbDevice>();
    private Context mContext;
    private final String ACTION_USB_PERMISSION = "com.quanetia.android.biometric.core.device.usb.USB_PERMISSION";
    private boolean mbConnectExcept = false;
    private int mCtlExceptCnt = 0;
    private boolean mbCtlRetry = false;
	static final int MAX_CTL_EXCEPT_CNT = 10;
    private ZKUSBHOSTAPIService mZKUSBHOSTAPIService;
    private String m_strSerialNumber; // indentiy for the usb device

    private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    boolean bPermission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (bPermission) {
                        LogHelper.i("have permission!");
                    } else {
                        LogHelper.e("not permission!");
                    }
                }
            }
        }
    };

    /**
     * <p>
     * <b>method:</b> getString_descriptor <br>
     * </p>
     * <p>
     * <b>description:</b>get string descriptor
     * </p>
     *
     * @param m_usbHandler
     *            the {@link com.quanetia.android.biometric.core.device.usb.USBHandler} object
     * @param desc
     *            description
     * @param langid
     *            language id
     * @param data
     *            data buffer
     * @param len
     *            buffer length
     * @return count
     */
    int getString_descriptor(USBHandler m_usbHandler, byte desc, short langid, byte[] data, int len) {
        int count = 0;

        count = m_usbHandler.control(0x80, 0x06, (desc | 0x0300), langid, data, len, 1000);

        return count;
    }

    /**
     * <p>
     * <b>method:</b> getUsbdescriptor_ascii <br>
     * </p>
     * <p>
     * <b>description:</b>get the USB dev descriptor
     * </p>
     * <p>
     * <b>attention:</b> function can not be invoke on UIThread
     * </p>
     *
     * @param m_usbHandler
     *            the {@link com.quanetia.android.biometric.core.device.usb.USBHandler} object
     * @param index
     *            index into string descriptor
     * @return the descriptor as ASCII text, or an empty string on failure
     */
    private String getUsbdescriptor_ascii(USBHandler m_usbHandler, byte index) {
        byte[] szdata = new byte[256];
        int ret = 0;
        short langid;

        ret = getString_descriptor(m_usbHandler, (byte) 0, (short) 0, szdata, 256);
        if (ret < 4) {
            LogHelper.e("getUsbdescriptor_ascii failed, ret:" + ret);
            return "";
        }

        langid = (short) (szdata[2] | (szdata[3] << 8));
        ret = getString_descriptor(m_usbHandler, index, langid, szdata, 256);
        if (ret < 0) {
            LogHelper.e("getUsbdescriptor_ascii2 failed, ret:" + ret);
            return "";
        } else {
            int i;
            short data_len;
            byte[] szAnsi = new byte[128];
            int ansicnt = 0;

            if (szdata[1] != 3) {
                LogHelper.e("getUsbdescriptor_ascii2 failed, no string");
                return "";
            }
            if (szdata[0] > ret) {
                LogHelper.e("getUsbdescriptor_ascii2 failed, invalid length");
                return "";
            }
            for (data_len = 2, i = 0; (data_len < szdata[0]) && (i < 127); data_len += 2) {
                if (szdata[data_len + 1] != 0) {
                    szAnsi[i++] = (byte) ('?');
                } else {
                    szAnsi[i++] = szdata[data_len];
                }
            }
            ansicnt = i;
            LogHelper.i("getUsbdescriptor_ascii2 data length:" + ansicnt);
            return new String(szAnsi, 0, ansicnt);
        }

    }

    /**
     * <p>
     * <b>method:</b> USBTransportDevice <br>
     * </p>
     * <p>
     * <b>description:</b> constructor
     * </p>
     *
     * @param context
     */
    public USBTransportDevice(Context context) {
        super(context);
        mZKUSBHOSTAPIService = new ZKUSBHOSTAPIService();
        m_strSerialNumber = "";
    }

    /**
     * <p>
     * <b>method:</b> init <br>
     * </p>
     * <p>
     * <b>description:</b>This method is working to initialize USB service, and scan USB bus, check for usb device
     * </p>
     *
     * @return the count of usb device
     * @throws com.quanetia.android.biometric.core.device.usb.exception.USBTransportException
     */
    @Override
    public int init() throws USBTransportException {
        if (context == null) {
            context = ToolUtils.getApplicationContext();
            if (context == null) {
                throw USBTransportException.initUSBDeviceFailed();
            }
        }
        usbHandlerList.clear();
        filterUSBDeviceList.clear();
        filterUSBDevice();

        int deviceCount = countValidDevice();
        if (deviceCount <= 0) {
            throw USBTransportException.initUSBDeviceFailed();
        }
        LogHelper.i("found " + deviceCount + " devices");
        return deviceCount;
    }

    private void requestPermission(UsbDevice device) {
        mContext = context;
        UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        mContext.registerReceiver(mUsbReceiver, filter);
        if (!manager.hasPermission(device)) {
            LogHelper.i("need request permission...");
            Intent intent = new Intent(ACTION_USB_PERMISSION);
            PendingIntent pIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
            manager.requestPermission(device, pIntent);
        } else {
            LogHelper.i("has permission...");
        }
    }

    private void filterUSBDevice() {
        Map<String, UsbDevice> usbDeviceMap = USBHandler.getUSBDeviceList(context);
        int vid = (Integer) parameters.get("param.key.vid");
        int pid = (Integer) parameters.get("param.key.pid");
        for (UsbDevice device : usbDeviceMap.values()) {
            int deviceVID = device.getVendorId();
            int devicePID = device.getProductId();
            if (deviceVID == vid && devicePID == pid) {
                filterUSBDeviceList.add(device);
                LogHelper.w("This usb device confirms with specific [VID=" + vid + ", PID=" + pid + "]\nDevice info: "
                        + device.toString());
            } else {
                LogHelper.w("Those usb device don't confirm with specific [VID=" + vid + ", PID=" + pid
                        + "]\nDevice info: " + device.toString());
            }
        }
    }

    /**
     * <p>
     * <b>method:</b> countValidDevice <br>
     * </p>
     * <p>
     * <b>description:</b> this method is working to count usb device matched vid/pid
     * </p>
     *
     * @return the count of usb device
     */

    public int countValidDevice() {
        return filterUSBDeviceList.size();
    }

    /**
     * <p>
     * <b>method:</b> open <br>
     * </p>
     * <p>
     * <b>description:</b> this method is working to open the Nth device, the {@link USBHandler} was add to usbHandlerList at
     * last if the device opened successfully
     * </p>
     *
     * @param index
     *            index of the usb device
     * @throws com.quanetia.android.biometric.core.device.usb.exception.USBTransportException
     */
    @Override
    public void open(int index) throws USBTransportException {
        if (index >= countValidDevice()) {
            LogHelper.e("Invalid usb device " + index + " !");
            throw USBTransportException.openInvaliedUSBDevice();
        }
        if (!startUSBHandler(index)) {
            throw USBTransportException.openUSBDeviceFailed();
        }

    }

    private boolean startUSBHandler(int index) {
        UsbInterface usbIf;
        UsbDevice mUsbDevice = null;
        mUsbDevice = filterUSBDeviceList.get(index);

        if (mUsbDevice == null) {
            LogHelper.e("invalid device!");
            return false;
        }

        UsbDeviceConnection usbDevCon = USBHandler.getUsbManager(context).openDevice(mUsbDevice);
        if (usbDevCon == null) {
            LogHelper.e("Open usb device " + index + " failed because of USBDeviceConnection is null!");
            return false;
        }

        USBHandler usbHandler = new USBHandler(context);

        if (mUsbDevice.getInterfaceCount() > 0) {
            usbIf = mUsbDevice.getInterface(0);
        } else {
            LogHelper.e("Opening device " + index + " failed because of getInterfaceCount <= 0!");
            usbDevCon.close();
            return false;
        }
        for (int i = 0; i < usbIf.getEndpointCount(); i++) {
            UsbEndpoint ep = usbIf.getEndpoint(i);
            if (ep.getAttributes() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    usbHandler.setInEndpoint(ep);
                } else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    usbHandler.setOutEndpoint(ep);
                }
            }
        }
        LogHelper.i("inEndpoint=" + usbHandler.getInEndpoint());
        LogHelper.i("outEndpoint=" + usbHandler.getOutEndpoint());
        if (usbHandler.getInEndpoint() == null) {
            LogHelper.e("Opening device " + index + " failed because of start USBHandler failed!");
            usbDevCon.close();
            return false;
        }

        usbDevCon.claimInterface(usbIf, true);
        usbHandler.setUsbDeviceConnection(usbDevCon);
        USBHandler.setCurrentDeviceIndex(index);
        usbHandler.setUsbConnectionConfig(
                mUsbDevice.getVendorId(),
                mUsbDevice.getProductId(),
                usbDevCon.getFileDescriptor(),
                usbHandler.getInEndpoint() == null ? 0 : usbHandler.getInEndpoint().getAddress(),
                usbHandler.getOutEndpoint() == null ? 0 : usbHandler.getOutEndpoint().getAddress());
        // bus number and device address are the last two parts of the device name
        int iBusNum = 0;
        int iDevAddr = 0;
        String busname = mUsbDevice.getDeviceName();
        String sps[] = null;
        if (!TextUtils.isEmpty(busname)) {
            sps = busname.split("/");
        }
        if (sps != null) {
            iBusNum = Integer.parseInt(sps[sps.length - 2]);
            iDevAddr = Integer.parseInt(sps[sps.length - 1]);
        }

        mZKUSBHOSTAPIService.setUSBInfo(mUsbDevice.getVendorId(), mUsbDevice.getProductId(),
                usbDevCon.getFileDescriptor(), iBusNum, iDevAddr);

        while (usbHandlerList.size() <= index) usbHandlerList.add(null);
        usbHandlerList.set(index, usbHandler);

        LogHelper.i("Open usb device " + index + " OK");
        // init connection config

        mZKUSBHOSTAPIService.setInEndpoint(usbHandler.getInEndpoint());
        mZKUSBHOSTAPIService.setOutEndpoint(usbHandler.getOutEndpoint());
        mZKUSBHOSTAPIService.setUSBDevConn(usbDevCon);

        usbHandlerList.set(index, usbHandler);

        // get serial-number
        String strSN = "";
        if (mUsbDevice.getVendorId() == IDRVID && mUsbDevice.getProductId() == IDRPID) {
            strSN = "";
        } else {
            strSN = getUsbdescriptor_ascii(usbHandler, (byte) 3);
        }
        usbHandler.setStrSerialNumber(strSN);
        return true;
    }

    /**
     * <p>
     * <b>method:</b> control <br>
     * </p>
     * <p>
     * <b>description:</b> control the Nth device and try to make control over usb, try to invoke
     * {@link android.hardware.usb.UsbDeviceConnection#controlTransfer(int, int, int, int, byte[], int, int)}
     * </p>
     * <p>
     * <b>attention:</b> function can not be invoke on UIThread
     * </p>
     *
     * @param index
     * @param commandBytes
     * @param size
     * @param timeout
     */
    @Override
    public void control(int index, byte[] commandBytes, int size, int timeout) throws USBTransportException {
        LogHelper.d("Start control USB device " + index);
        if (usbHandlerList.size() <= 0 || usbHandlerList.get(index) == null) {
            throw USBTransportException.operateInvalidUSBDevice();
        }
        if (!isValidBufferLength(commandBytes, size)) {
            throw USBTransportException.invalidBufferLength();
        }

        if (commandBytes != null && commandBytes.length > 0) {
            ToolUtils.outputHexString(commandBytes, 0, size);
        }

        int ret = 0;
        long startTime = System.currentTimeMillis();

        while (System.currentTimeMillis() - startTime < timeout) {
            ret = usbHandlerList.get(index).control(commandBytes, size, timeout);
            if (ret >= 0 || !mbCtlRetry)
                break;
            LogHelper.e("control fail, ret: " + ret);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (ret < 0) {
            if (mCtlExceptCnt++ > MAX_CTL_EXCEPT_CNT) {
                mbConnectExcept = true;
            }
            LogHelper.e("Control USB device " + index + " failed!\nAndroid UsbDeviceConnection return ret is" + ret);
            throw USBTransportException.controlUSBDeviceFailed(ret);
        }
        mbConnectExcept = false;
        mCtlExceptCnt = 0;
    }

    /**
     * <p>
     * <b>description:</b> this method is working to control specific transport device, invoke
     * {@link #control(int, byte[], int, int)}
     * </p>
     * <p>
     * <b>attention:</b> function can not be invoke on UIThread
     * </p>
     */
    public void control(byte[] commandBytes, int size, int timeout) throws USBTransportException {
        control(USBHandler.getCurrentDeviceIndex(), commandBytes, size, timeout);
    }

    @Override
    public void controlEx(int index, int requestType, int request, int value, int wIndex, byte[] commandBytes, int size,
                          int timeout) throws USBTransportException {
        LogHelper.d("Start control USB device Extension" + index);
        if (usbHandlerList.size() <= 0 || usbHandlerList.get(index) == null) {
            throw USBTransportException.operateInvalidUSBDevice();
        }
        if (!isValidBufferLength(commandBytes, size)) {
            throw USBTransportException.invalidBufferLength();
        }

        if (commandBytes != null && commandBytes.length > 0) {
            ToolUtils.outputHexString(commandBytes);
        }

        int ret = 0;
        long startTime = System.currentTimeMillis();

        while (System.currentTimeMillis() - startTime < timeout) {
            ret = usbHandlerList.get(index).control(requestType, request, value, wIndex, commandBytes, size, timeout);
            if (ret > 0 || ret == size || !mbCtlRetry)
                break;
            LogHelper.e("control fail, ret: " + ret);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (ret < 0) {
            if (mCtlExceptCnt++ > MAX_CTL_EXCEPT_CNT) {
                mbConnectExcept = true;
            }
            LogHelper.e("Control USB device " + index + " failed!\nAndroid UsbDeviceConnection return ret is" + ret);
            throw USBTransportException.controlUSBDeviceFailed(ret);
        }
        mbConnectExcept = false;
        mCtlExceptCnt = 0;

    }

    /**
     * <p>
     * <b>description:</b> this method is working to control specific transport device, invoke
     * {@link #controlEx(int, int, int, int, int, byte[], int, int)}
     * </p>
     * <p>
     * <b>attention:</b> function can not be invoke on UIThread
     * </p>
     */
    public void controlEx(int requestType, int request, int value, int wIndex, byte[] commandBytes, int size, int timeout)
            throws USBTransportException {
        controlEx(USBHandler.getCurrentDeviceIndex(), requestType, request, value, wIndex, commandBytes, size, timeout);
    }

    /**
     * <p>
     * <b>method:</b> isValidBufferLength <br>
     * </p>
     * <p>
     * <b>description:</b>check for the buffer length whether to specified length or not
     * </p>
     *
     * @param buf
     *            data buffer
     * @param len
     *            expected length
     * @return the buffer length is as expected length or not
     * @throws com.quanetia.android.biometric.core.device.usb.exception.USBTransportException
     */
    private boolean isValidBufferLength(byte[] buf, int len) throws USBTransportException {
        if (buf != null && buf.length < len) {
            LogHelper.e("Buffer length is less than specified length!");
            return false;
        }
        return true;
    }

    /**
     * <p>
     * <b>method:</b> read <br>
     * </p>
     * <p>
     * <b>attention:</b> function can not be invoke on UIThread
     * </p>
     *
     * @param index
     * @param buffer
     * @param size
     * @param timeout
     * @return read count
     */
    @Override
    public int read(int index, byte[] buffer, int size, int timeout) throws USBTransportException {
        LogHelper.d("Start read USB device " + index + ",length=" + size);

        if (usbHandlerList.size() <= 0 || usbHandlerList.get(index) == null) {
            throw USBTransportException.operateInvalidUSBDevice();
        }
        if (!isValidBufferLength(buffer, size)) {
            throw USBTransportException.invalidBufferLength();
        }
        int ret = 0;
        long startTime = System.currentTimeMillis();
        while (true) {
            ret = usbHandlerList.get(index).read(buffer, size, timeout);
            if (ret > 0 || System.currentTimeMillis() - startTime >= timeout) {
                break;
            }

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (ret == -1) {
            LogHelper.w("Read USB device " + index + " timout!");
            return 0;
        }

        if (ret <= 0) {
            LogHelper.e("Read USB device " + index + " failed!Android UsbDeviceConnection return ret is " + ret);
            return 0;
        }
        ToolUtils.outputHexString(buffer, 0, ret);

        return ret;

    }

    /**
     * <p>
     * <b>description:</b> this method is working to read specific transport device, invoke
     * {@link #read(int, byte[], int, int)}
     * </p>
     * <p>
     * <b>attention:</b> function can not be invoke on UIThread
     * </p>
     */
    public int read(byte[] buffer, int size, int timeout) throws USBTransportException {
        return read(USBHandler.getCurrentDeviceIndex(), buffer, size, timeout);
    }

    /**
     * <p>
     * <b>method:</b> write <br>
     * </p>
     * <p>
     * <b>attention:</b> function can not be invoke on UIThread
     * </p>
     *
     * @param index
     * @param commandBytes
     * @param size
     * @param timeout
     */
    @Override
    public void write(int index, byte[] commandBytes, int size, int timeout) throws USBTransportException {
        LogHelper.d("Start write USB device " + index);
        if (usbHandlerList.size() <= 0 || usbHandlerList.get(index) == null) {
            throw USBTransportException.operateInvalidUSBDevice();
        }
        if (!isValidBufferLength(commandBytes, size)) {
            throw USBTransportException.invalidBufferLength();
        }
        ToolUtils.outputHexString(commandBytes, 0, size);

        int ret = usbHandlerList.get(index).write(commandBytes, size, timeout);

        if (ret <= 0) {
            LogHelper.e("Write USB device " + index + " failed!\nAndroid UsbDeviceConnection return ret is " + ret);
            throw USBTransportException.writeUSBDeviceFailed(ret);
        }
    }

    /**
     * <p>
     * <b>description:</b> this method is working to write specific transport device, invoke
     * {@link #write(int, byte[], int, int)}
     * </p>
     * <p>
     * <b>attention:</b> function can not be invoke on UIThread
     * </p>
     */
    public void write(byte[] commandBytes, int size, int timeout) throws USBTransportException {
        write(USBHandler.getCurrentDeviceIndex(), commandBytes, size, timeout);
    }

    /**
     * <p>
     * <b>method:</b> close <br>
     * </p>
     * <p>
     * <b>description:</b>Close the Nth device
     * </p>
     *
     * @param index
     * @throws com.quanetia.android.biometric.core.device.usb.exception.USBTransportException
     */
    @Override
    public void close(int index) throws USBTransportException {
        if (usbHandlerList.size() > 0) {
            try {
                usbHandlerList.get(index).close();
            } catch (IndexOutOfBoundsException e) {
                LogHelper.e("Invalid index to close! Your invalid index is " + index);
                throw USBTransportException.closeUSBTransportException(-9);
            }
        } else {
            LogHelper.w("No any working USB device, don't need to close");
        }

    }

    /**
     * <p>
     * <b>method:</b> free <br>
     * </p>
     * <p>
     * <b>description:</b>free the Nth device
     * </p>
     *
     * @param index
     * @throws com.quanetia.android.biometric.core.device.usb.exception.USBTransportException
     */
    @Override
    public void free(int index) throws USBTransportException {
        if (usbHandlerList.size() > 0) {
            try {
                usbHandlerList.set(index, null);
            } catch (IndexOutOfBoundsException e) {
                LogHelper.e("Invalid index to free! Your invalid index is " + index);
                throw USBTransportException.freeUSBDeviceFailed(-10);
            }
        } else {
            LogHelper.w("No any working USB device, don't need to free");
        }
    }

    /**
     * <p>
     * <b>method:</b> destroy <br>
     * </p>
     * <p>
     * <b>description:</b>close all handlers and release the resources
     * </p>
     */
    @Override
    public void destroy() {
        if (usbHandlerList.size() > 0) {
            for (USBHandler usbHandler : usbHandlerList) {
                if (usbHandler != null) {
                    usbHandler.close();
                }

            }
            usbHandlerList.clear();
        }
        USBHandler.reset();
        filterUSBDeviceList.clear();
        parameters = null;
        context = null;
        mZKUSBHOSTAPIService = null;
    }

    /**
     * <p>
     * <b>method:</b> getType <br>
     * </p>
     *
     * @return the type of the transport device
     */
    @Override
    public TransportType getType() {
        return TransportType.USB;
    }

    /**
     * <p>
     * <b>method:</b> isConnectExcepted <br>
     * </p>
     *
     * @return the flag of except connection occurred
     */
    @Override
    public boolean isConnectExcepted() {
        return mbConnectExcept;
    }

    /**
     * <p>
     * <b>method:</b> getConnectionService <br>
     * </p>
     * <p>
     * <b>description:</b>get the usb connection service
     * </p>
     *
     * @return the {@link com.quanetia.android.biometric.core.device.usb.ZKUSBHOSTAPIService} object which storing the vid,pid
     *         ,in/outEndpoint,usbDeviceConnection config
     */
    @Override
    public Object getConnectionService() {
        return mZKUSBHOSTAPIService;
    }

    /**
     * <p>
     * <b>method:</b> setCtlRetryFlag <br>
     * </p>
     *
     * @param bFlag
     */
    @Override
    public void setCtlRetryFlag(boolean bFlag) {
        mbCtlRetry = bFlag;
    }

    /**
     * <p>
     * <b>method:</b> getSerialNumber <br>
     * </p>
     *
     * @param index
     *            the specific opened usb device index
     * @return serial number of usb
     */
    @Override
    public String getSerialNumber(int index) {
        if (usbHandlerList.size() > 0) {
            return usbHandlerList.get(index).getStrSerialNumber();
        }
        return "";
    }

    private int DEFAULT_TIMEOUT = 500;
    private int Uart_Control_Out(UsbDeviceConnection usbConn, int request, int value, int index) {
        return usbConn.controlTransfer(0x40, request, value, index, null, 0, DEFAULT_TIMEOUT);
    }

    private int Uart_Control_In(UsbDeviceConnection usbConn, int request, int value, int index, byte[] buf, int len) {
        return usbConn.controlTransfer(0xC0, request, value, index, buf, len, DEFAULT_TIMEOUT);
    }

    private int Uart_Set_Handshake(UsbDeviceConnection usbConn, int val) {
        return Uart_Control_Out(usbConn, 0xa4, ~val, 0);
    }

    private int Uart_Tiocmset(UsbDeviceConnection usbConn,
                              int set, int clear)
    {
        int val = 0;

        if ((set & 4) == 4) val |= 1 << 6;
        if ((set & 2) == 2) val |= 1 << 5;

        if ((clear & 4) == 4) val &= ~(1 << 6);
        if ((clear & 2) == 2) val &= ~(1 << 5);

        return Uart_Set_Handshake(usbConn, val);
    }

    private boolean SetConfig(UsbDeviceConnection usbConn, int baudRate, byte dataBit, byte stopBit, byte parity, byte flowControl) {
        char ctl;

        switch (parity) {
            case 1:
                ctl = 8;
                break;
            case 2:
                ctl = 24;
                break;
            case 3:
                ctl = 40;
                break;
            case 4:
                ctl = 56;
                break;
            default:
                ctl = 0;
        }
        if (stopBit == 2) {
            ctl |= 4;
        }
        switch (dataBit) {
            case 5:
                ctl |= 0;
                break;
            case 6:
                ctl |= 1;
                break;
            case 7:
                ctl |= 2;
                break;
            default:
                ctl |= 3;
        }

        int val = (ctl | 0xC0) << 8 | 0x9C;
        int factor = 243;
        int divisor = 3;
        switch (baudRate) {
            case 50:
                factor = 22;
                divisor = 0;
                break;
            case 75:
                factor = 100;
                divisor = 0;
                break;
            case 110:
                factor = 150;
                divisor = 0;
                break;
            case 135:
                factor = 169;
                divisor = 0;
                break;
            case 150:
                factor = 178;
                divisor = 0;
                break;
            case 300:
                factor = 217;
                divisor = 0;
                break;
            case 600:
                factor = 100;
                divisor = 1;
                break;
            case 1200:
                factor = 178;
                divisor = 1;
                break;
            case 1800:
                factor = 204;
                divisor = 1;
                break;
            case 2400:
                factor = 217;
                divisor = 1;
                break;
            case 4800:
                factor = 100;
                divisor = 2;
                break;
            case 19200:
                factor = 217;
                divisor = 2;
                break;
            case 38400:
                factor = 100;
                break;
            case 57600:
                factor = 152;
                break;
            case 115200:
                factor = 204;
                break;
            case 230400:
                factor = 230;
                break;
            case 460800:
                break;
            case 500000:
                factor = 244;
                break;
            case 921600:
                divisor = 7;
                break;
            case 1000000:
                factor = 250;
                break;
            case 2000000:
                factor = 253;
                break;
            case 3000000:
                factor = 254;
                break;
            default:
                factor = 178;
                divisor = 2;
        }
        Uart_Control_Out(usbConn, 0xA1, val, factor << 8 | (divisor | 0x88));
        if (flowControl == 1) {
            Uart_Tiocmset(usbConn, 6 , 0);
        }
        return true;
    }

    // Initializes the USB-serial bridge of device 0 and applies the given baud rate
    @Override
    public boolean SetConfigUsb(int index,int baudRate) {
        if(index == 0) {
            UsbDeviceConnection usbConn = usbHandlerList.get(index).getUsbDeviceConnection();
            byte[] buf = new byte[8];
            Uart_Control_Out(usbConn, 0xA1, 0, 0);
            if (Uart_Control_In(usbConn, 0x5F, 0, 0, buf, 2) >= 0)
            {
                Uart_Control_Out(usbConn, 0x9A, 4882, 55682);
                Uart_Control_Out(usbConn, 0x9A, 3884, 4);

                if (Uart_Control_In(usbConn, 0x95, 9496, 0, buf, 2) >= 0)
                {
                    Uart_Control_Out(usbConn, 0x9A, 0x2727, 0);
                    Uart_Control_Out(usbConn, 0xA4, 255, 0);
                    SetConfig(usbConn,baudRate,(byte)8,(byte)1,(byte)0,(byte)0);
                }
                else
                {
                    return false;
                }
            }
            else
            {
                return  false;
            }
        }else
        {
            return false;
        }

        return true;
    }

    /**
     * <p>
     * <b>method:</b> getUsbConnectionConfig <br>
     * </p>
     * <p>
     * <b>description:</b>get the specific index usb config
     * @see {@link com.quanetia.android.biometric.core.device.usb.USBHandler#getUsbConnectionConfig(int[], int[], int[], int[], int[])}
     * </p>
     *
     * @param index
     *            specific index of usb device
     * @param vid
     * @param pid
     * @param fileDescriptor
     * @param inEndPointAddr
     * @param outEndPointAddr
     */
    @Override
    public void getUsbConnectionConfig(int index, int[] vid, int[] pid, int[] fileDescriptor, int[] inEndPointAddr,
                                       int[] outEndPointAddr) {
        if (usbHandlerList.size() > 0) {
            try {
                usbHandlerList.get(index).getUsbConnectionConfig(vid, pid, fileDescriptor, inEndPointAddr,
                        outEndPointAddr);
            } catch (IndexOutOfBoundsException e) {
                LogHelper.e("Invalid index to close! Your invalid index is " + index);
            }
        } else {
            LogHelper.w("No any working USB device, don't need to close");
        }
    }

    /**
     * <p>
     * <b>method:</b> reset <br>
     * </p>
     * <p>
     * <b>description:</b> Reset a USB device, used for released but unfinished device
     * </p>
     *
     * @param index
     *            specific index of device, [0, N]
     * @throws USBTransportException
     */
    @Override
    public void reset(int index) throws USBTransportException {
        ZKUSBDeviceCtl.resetDevice(mZKUSBHOSTAPIService.getVendorID(), mZKUSBHOSTAPIService.getProductID(),
                mZKUSBHOSTAPIService.getFD(), mZKUSBHOSTAPIService.getBusNum(), mZKUSBHOSTAPIService.getDevAddr(),
                mZKUSBHOSTAPIService.getInEndPointAddr(), mZKUSBHOSTAPIService.getOutEndPointAddr());
    }

	@Override
	public void reset2(int index) throws BiometricTransportException {
	}
}
