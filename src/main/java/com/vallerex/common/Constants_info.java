/*
 * Holds shared constants for the card-reading code: a service action string, callback state and
 * result codes, error codes as strings, a version string, a log tag, and the four reader type
 * codes.
 */
package com.vallerex.common;

/**
 * 信息服务
 */
public class Constants_info {
    public static final String ACTION_SERVICE_INFO = "com.vallerex.SERVICE_INFO";

    public static final int STATE_MSG = 2;

    public static final int RESPONSE = 1; // 回调
    public static final int ERROR = -1; // 错误


    public static final int READCARD_SUCCESS = 101;//识别成功
    public static final int READCARD_FAIL = 102; //识别失败
    public static final String READCARD_STATE_USB_ERR_NO_CARD = "0";
    public static final String READCARD_STATE_USB_ERR_READ_CARD_ERR = "1";
    public static final String READCARD_STATE_USB_ERR_INVALID_CLIENT = "2";
    public static final int READCARD_STATE_INIT_SUCCESS = 108;
    public static final int READCARD_STATE_INIT_FAIL = 109;
    public static final int READCARD_STATE_READING = 111;
    //读卡错误
    public static final int READCARD_STATE_ERROR = 113;
    public static final String VERSION_NAME = "1.78";
    public static final String LOG_TAG = "nfctag";

    /**
     * These four values are what ReadCardInit stores in readMode and returns from getReadMode,
     * where -1 means none of them.
     */
    public static final int TYPE_USBSAM = 10001;
    public static final int TYPE_OTGNFC = 10002;
    public static final int TYPE_APINFC = 10003;
    public static final int TYPE_PORTSAM = 10004;

}
