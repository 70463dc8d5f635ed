/*
 * Builds the exceptions raised when an operation on the ID or IC card reader fails. Each public
 * static factory pairs a fixed message text with its own negative code in the -20001 to -20024
 * range. It forwards both, together with the caller's original error number, to
 * BiometricHandleException. The constructors are package-private, so code outside this package
 * gets instances only through the factories.
 */
package com.quanetia.android.biometric.module.idcard.exception;

import com.quanetia.android.biometric.core.exception.BiometricHandleException;

public class IDCardReaderException extends BiometricHandleException {

    /**
     * Message texts handed to the superclass; the numeric code chosen in each factory, not the
     * text, is what separates one failure from another.
     */
    private static final String CLOSE_CARD_READER_DEVICE_FAILED = "Close Card reader device failed";
    private static final String OPEN_CARD_READER_DEVICE_FAILED = "Open Card reader device failed";
    private static final String CONTROL_CARD_READER_DEVICE_FAILED = "Control Card reader device failed";
    private static final String RESET_CARD_READER_DEVICE_FAILED = "Reset Card reader device failed";
    private static final String GET_CARD_READER_DEVICE_STATUS_FAILED = "Get Card reader device Status failed";
    private static final String FINDCARD_CARD_READER_STATUS_FAILED="find Card failed";
    private static final String SELECT_CARD_READER_STATUS_FAILED="select Card failed";
    private static final String READ_CARD_READER_STATUS_FAILED="read Card failed";
    private static final String MF_READ_CARD_READER_FAILED="MF_read Card failed";
    private static final String MF_WRITE_CARD_READER_FAILED="MF_write Card failed";
    private static final String MF_TRANSPORTDEVICE_NOTSUPPORT="not support";
    private static final String GET_VERSION_NUM_CARD_READER_FAILED="MF_write Card failed";
    private static final String MF_GET_SNR_CARD_READER_FAILED="MF_write Card failed";
    private static final String MF_GET_PhysicalCardNum_CARD_READER_FAILED="MF_write Card failed";
    private static final String MF_SET_HALT_FAIL="MF_SETHalt fail";
    private static final String MF_ISO15693_INVNTORY="ISO15693 Inventory fail";

    private static final String MF_GET_BANKCARDNUM_FAIL="Get Bank CardNum fail";
    private static final String MF_GET_DNCODE_FAIL="Get DN code fail";
    private static final String MF_READ_CARDMANAGE_FAIL="Get CardManage code fail";



    /**
     * Form without an origin error number; none of the factories in this class calls it.
     */
    IDCardReaderException(String message, int errno) {
        super(message, errno);
    }

    /**
     * originErrno is the raw code reported by the layer below, passed unchanged to the superclass
     * next to this class's own code.
     */
    IDCardReaderException(String message, int errno, int originErrno) {
        super(message, errno, originErrno);
    }

    /**
     * The codes used here are not contiguous: no factory in this class produces -20004, -20005,
     * -20012, -20017 or -20018.
     */
    public static IDCardReaderException openIDCardReaderFailed(int originErrno) {
        return new IDCardReaderException(OPEN_CARD_READER_DEVICE_FAILED, -20001, originErrno);
    }

    public static IDCardReaderException closeIDCardReaderFailed(int originErrno) {
        return new IDCardReaderException(CLOSE_CARD_READER_DEVICE_FAILED, -20002, originErrno);
    }

    public static IDCardReaderException controlIDCardDeviceFailed(int originErrno) {
        return new IDCardReaderException(CONTROL_CARD_READER_DEVICE_FAILED, -20003, originErrno);
    }

    public static IDCardReaderException resetIDCardDeviceFailed(int originErrno) {
        return new IDCardReaderException(RESET_CARD_READER_DEVICE_FAILED, -20006, originErrno);
    }

    public static IDCardReaderException getstatusIDCardDeviceFailed(int originErrno) {
        return new IDCardReaderException(GET_CARD_READER_DEVICE_STATUS_FAILED, -20007, originErrno);
    }
    public static IDCardReaderException findCardIDCardDeviceFailed(int originErrno){
        return new IDCardReaderException(FINDCARD_CARD_READER_STATUS_FAILED,-20008,originErrno);
    }
    public static IDCardReaderException selectCardIDCardDeviceFailed(int originErrno){
        return new IDCardReaderException(SELECT_CARD_READER_STATUS_FAILED,-20009,originErrno);
    }
    public static IDCardReaderException readCardIDCardDeviceFailed(int originErrno){
        return new IDCardReaderException(READ_CARD_READER_STATUS_FAILED,-20010,originErrno);
    }
    /**
     * Read maps to -20014 and write to -20013, so the codes do not follow declaration order.
     */
    public static IDCardReaderException MFReadICCardDeviceFailed(int originErrno){
        return new IDCardReaderException(MF_READ_CARD_READER_FAILED,-20014,originErrno);
    }
    public static IDCardReaderException MFWriteICCardDeviceFailed(int originErrno){
        return new IDCardReaderException(MF_WRITE_CARD_READER_FAILED,-20013,originErrno);
    }
    public static IDCardReaderException Get_VersionNumICCardDeviceFailed(int originErrno){
        return new IDCardReaderException(GET_VERSION_NUM_CARD_READER_FAILED,-20015,originErrno);
    }
    public static IDCardReaderException MF_GET_SNRICCardDeviceFailed(int originErrno){
        return new IDCardReaderException(MF_GET_SNR_CARD_READER_FAILED,-20016,originErrno);
    }
    public static IDCardReaderException MF_GET_PhysicalCardNumICCardDeviceFailed(int originErrno){
        return new IDCardReaderException(MF_GET_PhysicalCardNum_CARD_READER_FAILED,-20019,originErrno);
    }
    public static IDCardReaderException MF_SET_HaltFailed(int originErrno){
        return new IDCardReaderException(MF_SET_HALT_FAIL,-20020,originErrno);
    }
    /**
     * ISO 15693 is the vicinity-card standard, and inventory is its command for discovering the
     * cards in the field.
     */
    public static IDCardReaderException ISO15693_INVENTORY_Failed(int originErrno){
        return new IDCardReaderException(MF_ISO15693_INVNTORY,-20021,originErrno);
    }



    /**
     * The last three factories continue the sequence at -20022 to -20024.
     */
    public static IDCardReaderException GetBankCardNumFail(int originErrno){
        return new IDCardReaderException(MF_GET_BANKCARDNUM_FAIL,-20022,originErrno);
    }

    public static IDCardReaderException GetDNCodeFail(int originErrno){
        return new IDCardReaderException(MF_GET_DNCODE_FAIL,-20023,originErrno);
    }

    public static IDCardReaderException ReadCardManageFaile(int originErrno){
        return new IDCardReaderException(MF_READ_CARDMANAGE_FAIL,-20024,originErrno);
    }

    /**
     * Declared last but carries -20011, which sits between the read-card code and the MF codes.
     */
    public static IDCardReaderException TransportDeviceNotSupport(int originErrno){
        return new IDCardReaderException(MF_TRANSPORTDEVICE_NOTSUPPORT,-20011,originErrno);
    }
}
