/*
 * Mutable holder for one guest's identity data, filled field by field and sent as a whole. Every
 * String field starts as an empty string except nationcode and fjbm, so code reading them must
 * handle null.
 */
package com.meltavan.zhly.nfc;

import android.graphics.Bitmap;

/**
 * 旅客身份信息：读卡或手工录入后填写，整体以 JSON 提交入住。
 * fjbm、nationcode 初始为 null，表示尚未选择；zjzpBitmap 不提交。
 */
public class IdCardBean {
    public String lvbm = "";
    public String zjlx = "";
    public String fhr = "";
    public String xm = "";
    public String zjhm = "";
    public String address = "";
    public String birthday = "";
    public String startdate = "";
    public String enddate = "";
    public String fzjg = "";
    public String sexname = "";
    public String sexcode = "";
    public String nationname = "";
    public String nationcode;
    public String validitycode = "";
    public String validityname = "";
    public String zjzp = "";
    /**
     * Java's transient keyword keeps this decoded photo out of serialization, while its text form
     * stays in zjzp.
     */
    public transient Bitmap zjzpBitmap;
    public String fjbm;
    public String roomid = "";
    public String lxdh = "";
    public String cphm = "";
    public String xczp = "";
    public String dbjg = "";
    public String dbxsd = "";
    public String rzsj = "";
    public String phone = "";
}
