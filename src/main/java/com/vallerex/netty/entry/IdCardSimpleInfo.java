/*
 * A plain holder pairing two byte arrays. The constructor and setters store the given arrays
 * themselves, so later changes to those arrays show through the getters.
 */
package com.vallerex.netty.entry;

public class IdCardSimpleInfo {
    byte[] dnCode;/*身份证信息*/
    byte[] uid;/*uid*/

    public IdCardSimpleInfo(byte[] dnCode, byte[] uid) {
        this.dnCode = dnCode;
        this.uid = uid;
    }

    public byte[] getDnCode() {
        return dnCode;
    }

    public void setDnCode(byte[] dnCode) {
        this.dnCode = dnCode;
    }

    public byte[] getUid() {
        return uid;
    }

    public void setUid(byte[] uid) {
        this.uid = uid;
    }
}
