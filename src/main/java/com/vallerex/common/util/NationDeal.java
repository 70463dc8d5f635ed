package com.vallerex.common.util;

import com.quanetia.android.biometric.module.idcard.meta.IDCardInfo;

/**
 * 民族代码(GB 3304)转名称，不带“族”：IDCardInfo 的民族表
 */
public class NationDeal {
    public static String decodeNation(int code) {
        return IDCardInfo.getNation(String.valueOf(code));
    }
}
