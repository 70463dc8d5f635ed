package com.vallerex.common.listener;

import com.vallerex.netty.entry.IdCard;
import com.vallerex.netty.entry.Info;

/**
 * 读卡结果回调。type：10001 USB SAM，10002 OTG，10003 手机 NFC，10004 串口
 */
public interface ReadCardListener {
    void onReadCardStateChanged(int type, int state, String msg);

    void onReadCardSuccess(int type, IdCard idCard, Info info);

    void onReadCardFail(int type, int errorCode, String msg);

    void onReadIcCardSuccess(int type, String cardId);

    void onReadIcCardFail(int type, int errorCode, String msg);
}
