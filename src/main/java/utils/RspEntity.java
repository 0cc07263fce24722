/*
 * Holds one parsed peer reply. The test shows that an error_response fills code, msg and sub_msg,
 * while a response fills rspCode and rspData.
 */
package utils;

public class RspEntity {

	private String code;
	private String msg;
	private String sub_msg;
	private String rspCode;
	/**
	 * Empty rather than null when a success reply has no data object, as the test expects.
	 */
	private String rspData;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getSub_msg() {
		return sub_msg;
	}

	public void setSub_msg(String sub_msg) {
		this.sub_msg = sub_msg;
	}

	public String getRspCode() {
		return rspCode;
	}

	public void setRspCode(String rspCode) {
		this.rspCode = rspCode;
	}

	public String getRspData() {
		return rspData;
	}

	public void setRspData(String rspData) {
		this.rspData = rspData;
	}

	@Override
	public String toString() {
		return "RspEntity [code=" + code + ", msg=" + msg + ", sub_msg=" + sub_msg + ", rspCode=" + rspCode
				+ ", rspData=" + rspData + "]";
	}
}
