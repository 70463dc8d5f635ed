package com.vallerex.common.listener;

/**
 * IC 卡读卡结果回调
 */
public interface ReadIcCardListener {
    void onReadIcCardError(int code);

    void onReadIcCardSuccess(String cardNum);
}
