/*
 * Holds command and reply tokens, ports, and default server and company values for the network
 * code as static fields.
 */
package com.vallerex.common;

/**
 * 信息服务
 */
public class Constants_netty {
    /**
     * LONG_PORT, SERVER_IP and COMPANY_ID are not final, so any code can reassign them at runtime
     * and the change is seen across the process. The final String and int fields are compile-time
     * constants whose values are copied into callers when they compile.
     */
    public static int LONG_PORT = 8222;
    public static final int SHORT_PORT = 5222;
    public static String SERVER_IP = "203.0.113.10";
    public static String COMPANY_ID = "NORMAL";
    public static final String NULL = "NULL";
    public static final String READ = "READ";
    public static final String PING = "PING";
    public static final String NOREAD = "NOREAD";//未识别卡
    public static final String HASSEND = "HASSEND";//卡已经发送过，第二次不发送
    public static final String NOSEND = "NOSEND";
    public static final String TRIAL = "TRIAL";//试用版
    public static final String FLAILER = "FLAILER";


    public static final String ERRORNET = "ERRORNET";//网络连接错误

    public static final String LOGIN = "LOGIN";
    public static final String ERROR = "ERROR";

    public static final String OK = "OK";

    public static final String EDIT = "EDIT";

    public static final String QUERY = "QUERY";

    public static final int SERVER_PORT = 80;
    public static final String QUERYTODAY = "QUERYTODAY";
    public static final String QUERYSTORE = "QUERYSTORE";
    public static final String SUCCESS = "SUCCESS";
    public static final String PASSFAILL = "PASSFAILL";//查询过此卡号的卡
    public static final String REGIST = "REGIST";

}
