/*
 * A keep-alive Message whose constructor fixes its type to HEARTBEAT. Its sbm text is the whole
 * frame body and is sent and received as UTF-8.
 */
package com.vallerex.netty.entry;

import com.vallerex.netty.entry.base.Message;

import java.io.Serializable;

public class Heartbeat extends Message implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sbm;

    public Heartbeat(String sbm) {
        this.sbm = sbm;
        this.type = MTYPE.HEARTBEAT;
    }

    public String getSbm() {
        return sbm;
    }

    public void setSbm(String sbm) {
        this.sbm = sbm;
    }

}
