/*
 * A serializable base for every frame object, carrying an identifier, a type and a flag.
 * Subclasses set type in their constructors, and receivers branch on getType before casting to the
 * subclass.
 */
package com.vallerex.netty.entry.base;

import java.io.Serializable;

public class Message implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String msid; // 唯一识别号

	public enum MTYPE {
		NULL, LOGIN, INFO,USERDETAILS ,VERSION,HEARTBEAT, IDCARD,
	}

	/**
	 * Defaults to NULL, so the type is never null unless setType(null) is called.
	 */
	protected MTYPE type = MTYPE.NULL;
	protected String flag; // 消息标识,如不同的消息ID

	public String getMsid() {
		return msid;
	}

	public void setMsid(String msid) {
		this.msid = msid;
	}

	public MTYPE getType() {
		return type;
	}

	public void setType(MTYPE type) {
		this.type = type;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	@Override
	public String toString() {
		return "Message{" +
				"msid='" + msid + '\'' +
				", type=" + type +
				", flag='" + flag + '\'' +
				'}';
	}
}
