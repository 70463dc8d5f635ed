/*
 * Picks the card reader hardware present at construction and routes reads, stops and the IC-card
 * flag to whichever reader objects were made. init probes first for one USB device, then another.
 * It falls back to a serial-port reader only when neither USB device nor a phone NFC adapter
 * exists. A phone NFC reader is added whenever an adapter exists, so it can sit alongside a USB
 * reader. readMode records the first choice, and every reader reports through the forward
 * listener, which looks up the current readCardListener on each callback.
 */
package com.vallerex;

import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.util.Log;

import com.vallerex.common.listener.ReadCardListener;
import com.vallerex.netty.entry.IdCard;
import com.vallerex.netty.entry.Info;
import com.vallerex.netty.longClient.ReadCardApiNfc;
import com.vallerex.otgNfc.ReadCardApiOtg;
import com.vallerex.serialport.ReadIdCardApiSerialPort;
import com.vallerex.usbsam.ReadIdCardApiUsbSam;
import com.vallerex.usbsam.UsbDevice;

import static com.vallerex.common.Constants_info.TYPE_APINFC;
import static com.vallerex.common.Constants_info.TYPE_OTGNFC;
import static com.vallerex.common.Constants_info.TYPE_PORTSAM;
import static com.vallerex.common.Constants_info.TYPE_USBSAM;

/**
 * 初始化
 */


public class ReadCardInit {

    private Context mContext;
    private ReadCardListener readCardListener;
    private ReadIdCardApiUsbSam readIdCardApiUsbSam;//TYPE_USBSAM
    private ReadCardApiOtg readCardApiOtg;//TYPE_OTGNFC
    private ReadCardApiNfc readCardApiNfc;//TYPE_APINFC
    private ReadIdCardApiSerialPort readIdCardApiSerialPort;//TYPE_PORTSAM
    /**
     * Holds one of the TYPE_ constants, or -1 while init has found no reader; only init sets it.
     */
    private int readMode = -1;
    private String ip;
    private int port;
    private String serialPort;
    private String companyId;


    public ReadCardInit(Context context,String ip,int port,String serialPort,String companyId ,ReadCardListener readCardListener) {
        mContext = context;
        this.readCardListener = readCardListener;
        this.ip = ip;
        this.port = port;
        this.serialPort = serialPort;
        this.companyId = companyId;
        // Runs after all fields are set, since the readers built in init take the context, ip,
        // port, companyId and serialPort.
        init();
    }

    /** hands each reader's calls on to the listener set now, so setReadCardListener reaches readers made before it */
    private final ReadCardListener forward = new ReadCardListener() {
        // The field is read at callback time, so if readCardListener is null when a reader
        // reports, this throws NullPointerException.
        public void onReadCardStateChanged(int type, int state, String msg) { readCardListener.onReadCardStateChanged(type, state, msg); }
        public void onReadCardSuccess(int type, IdCard idCard, Info info) { readCardListener.onReadCardSuccess(type, idCard, info); }
        public void onReadCardFail(int type, int errorCode, String msg) { readCardListener.onReadCardFail(type, errorCode, msg); }
        public void onReadIcCardSuccess(int type, String cardId) { readCardListener.onReadIcCardSuccess(type, cardId); }
        public void onReadIcCardFail(int type, int errorCode, String msg) { readCardListener.onReadIcCardFail(type, errorCode, msg); }
    };

    public void init() {
        Log.e("zsd", " startUp 开始检测USB SAM模块");
        // A USB SAM device wins outright, and the USB NFC and serial-port branches are then
        // skipped.
        if (existUsbDevice(1024, 50010)) {
            Log.e("zsd", " startUp-> 检测到USB SAM模块，开始加载");
            //检测到USB SAM模块，开始加载
            readMode = TYPE_USBSAM;
            readIdCardApiUsbSam = new ReadIdCardApiUsbSam(mContext, forward);
        } else {//未检测到USB SAM模块
            Log.e("zsd", " startUp-> 未检测到USB SAM模块");
            Log.e("zsd", " startUp-> 开始检测USB NFC模块");
            if (existUsbDevice(49686, 258)) {//检测到USB NFC模块
                readMode = TYPE_OTGNFC;
                readCardApiOtg = new ReadCardApiOtg(mContext,ip,port,companyId,forward);
            } else if (getNfcAdapter() == null) {
                Log.e("zsd", " startUp-> 未检测到USB NFC模块，开始加载串口SAM模块");
                //加载读卡模块
                readMode = TYPE_PORTSAM;
                readIdCardApiSerialPort = new ReadIdCardApiSerialPort(mContext, forward,serialPort);
            }
        }
        if (getNfcAdapter() != null) {//使用手机Nfc模块
            // Phone NFC becomes the reported mode only when no other reader was chosen, yet its
            // reader is still created next to a USB SAM or USB NFC reader.
            if (readMode == -1) {
                readMode = TYPE_APINFC;
            }
            Log.e("zsd", " startUp-> 检测手机到NFC模块，开始加载");
            readCardApiNfc = new ReadCardApiNfc(mContext,ip,port,companyId, forward);
        }
    }

    /**
     * 获取手机本身具备的NFC功能
     */
    private NfcAdapter getNfcAdapter() {
        return NfcAdapter.getDefaultAdapter(mContext);
    }

    public void setReadCardListener(ReadCardListener readCardListener) {
        this.readCardListener = readCardListener;
    }

    /**
     * 检测USB设备是否存在
     */
    public boolean existUsbDevice(int vendorId, int productId) {

        // A device counts as present when the factory returns non-null for the vendor and product
        // id pair.
        return UsbDevice.factory(mContext, vendorId, productId) != null;

    }

    /**
     * 设置是否为ic卡
     */
    public void setIsIcCard(boolean isIcCard) {
        // Only the USB NFC and serial-port readers take this flag; the USB SAM and phone NFC
        // readers ignore it.
        if (readCardApiOtg != null) {
            readCardApiOtg.setIsIcCard(isIcCard);//设置是否为IC卡
        }
        if (readIdCardApiSerialPort != null) {
            readIdCardApiSerialPort.setIsIcCard(isIcCard);
        }
    }

    public void readCard() {
        // Readers are called in the order USB SAM, USB NFC, serial port. An exception is printed
        // and swallowed, and any reader later in the list is then skipped. The phone NFC reader is
        // not started here but by readCard(Intent).
        try {
            if (readIdCardApiUsbSam != null) {//TYPE_USBSAM
                readIdCardApiUsbSam.readCard();
            }
            if (readCardApiOtg != null) {//TYPE_OTGNFC
                readCardApiOtg.readCard();
            }
            if (readIdCardApiSerialPort != null) {//TYPE_PORTSAM
                readIdCardApiSerialPort.readCard();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理使用手机进行读卡时所需要的参数
     */
    public void readCard(Intent intent) {
        // Does nothing when there is no phone NFC reader or the intent is null.
        if (readCardApiNfc != null && intent != null) {
            readCardApiNfc.readCardOpr(intent, mContext);
        }
    }

    /**
     * 停止读卡
     */
    public void stopRead() {
        // Unlike readCard, stops all four reader kinds, phone NFC included.
        if (readIdCardApiUsbSam != null) {//TYPE_USBSAM
            readIdCardApiUsbSam.stopRead();
        }
        if (readCardApiOtg != null) {//TYPE_OTGNFC
            readCardApiOtg.stopRead();

        }
        if (readCardApiNfc != null) {//TYPE_APINFC
            readCardApiNfc.stopRead();

        }
        if (readIdCardApiSerialPort != null) { //TYPE_PORTSAM
            readIdCardApiSerialPort.stopRead();
        }
    }

    public int getReadMode() {
        return readMode;
    }
}
