// Stand-in for Tencent IM SDK (not served in a form that runs here): an app-defined part of a message (bytes and a description).
package com.tencent.imsdk;

public class TIMCustomElem extends TIMElem {
	private byte[] data = new byte[0];
	private String desc = "";

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
