/*
 * A general-purpose Message exchanged with the server while reading a card. Outbound, it carries
 * raw data bytes; inbound, its dataType tells LongClientHandler which step the exchange has
 * reached. A new Info starts with type INFO, dataType NULL and success false, while currentDN,
 * currentUid, msg and idCard stay null until set. Because it travels as a serialized object frame,
 * every field type has to pass MessageDecoder's class check.
 */
package com.vallerex.netty.entry;

import com.vallerex.netty.entry.base.Message;

import java.io.Serializable;

/**
 * 通用消息类型
 *
 */
public class Info extends Message implements Serializable {
    /**
     * A fixed serialVersionUID keeps frames readable between sender and receiver as long as the
     * field layout stays compatible.
     */
    private static final long serialVersionUID = 1L;
    /*发送数据*/
    private byte[] data;
    /*返回数据*/
    private String sbm;

    private String currentDN;/*身份证信息*/
    private String currentUid;/*uid*/

    private DATATYPE dataType;
    private Boolean success;
    private String msg;

    private IdCard idCard;

    /**
     * LongClientHandler acts on FIRST, FIFTH and ERROR; any other value, NULL included, only has
     * its msg forwarded as a progress update.
     */
    public enum DATATYPE {
        NULL,
        ERROR,
        FIRST,
        SECOND,
        THIRD,
        FOURTH,
        FIFTH,
    }

    public Info(byte[] data, String sbm) {
        this.type = MTYPE.INFO;
        this.data = data;
        this.sbm = sbm;
        this.dataType = DATATYPE.NULL;
        this.success = false;
    }

    public DATATYPE getDataType() {
        return dataType;
    }

    public void setDataType(DATATYPE dataType) {
        this.dataType = dataType;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getSbm() {
        return sbm;
    }

    public void setSbm(String sbm) {
        this.sbm = sbm;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getCurrentDN() {
        return currentDN;
    }

    public String getCurrentUid() {
        return currentUid;
    }

    public void setCurrentUid(String currentUid) {
        this.currentUid = currentUid;
    }

    public void setCurrentDN(String currentDN) {
        this.currentDN = currentDN;
    }

    public IdCard getIdCard() {
        return idCard;
    }

    public void setIdCard(IdCard idCard) {
        this.idCard = idCard;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
