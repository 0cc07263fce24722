/*
 * A mutable record of one message queued for retransmission, whose fields map one-to-one onto the
 * columns that ConnectionFactory.addMsg binds. The test's expected rows show what the service
 * writes. For a rejection with code e000002 it expects type "1" with the reply's code and sub_msg.
 * For a failed send it expects type "0", a null code and the reason "msg TimeoutException". For an
 * unlisted code it expects type "0" with that code. Every row carries the sender.
 */
package utils;

import java.util.Date;

public class JocsInterfaceRetransmission {

	private String logType;
	private String flag;
	/**
	 * Spelled methord to match the table column that rows() in the test filters on.
	 */
	private String methord;
	private String type;
	private String charset;
	private String ver;
	private String content;
	/**
	 * A string flag, not a number. The test expects "1" for a listed rejection and "0" for failed
	 * sends and unlisted codes.
	 */
	private String retranType;
	private String retranStatus;
	/**
	 * Null when no reply was parsed, as in "0 null msg TimeoutException 4".
	 */
	private String retranCode;
	private String retranReason;
	private String returnResult;
	private String returnDesc;
	/**
	 * The sender id string given to the service, for example "2".
	 */
	private String sender;
	/**
	 * Must be non-null before addMsg, which converts it to a SQL Timestamp.
	 */
	private Date retranTime;

	public String getLogType() {
		return logType;
	}

	public void setLogType(String logType) {
		this.logType = logType;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getMethord() {
		return methord;
	}

	public void setMethord(String methord) {
		this.methord = methord;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public String getVer() {
		return ver;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getRetranType() {
		return retranType;
	}

	public void setRetranType(String retranType) {
		this.retranType = retranType;
	}

	public String getRetranStatus() {
		return retranStatus;
	}

	public void setRetranStatus(String retranStatus) {
		this.retranStatus = retranStatus;
	}

	public String getRetranCode() {
		return retranCode;
	}

	public void setRetranCode(String retranCode) {
		this.retranCode = retranCode;
	}

	public String getRetranReason() {
		return retranReason;
	}

	public void setRetranReason(String retranReason) {
		this.retranReason = retranReason;
	}

	public String getReturnResult() {
		return returnResult;
	}

	public void setReturnResult(String returnResult) {
		this.returnResult = returnResult;
	}

	public String getReturnDesc() {
		return returnDesc;
	}

	public void setReturnDesc(String returnDesc) {
		this.returnDesc = returnDesc;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public Date getRetranTime() {
		return retranTime;
	}

	public void setRetranTime(Date retranTime) {
		this.retranTime = retranTime;
	}
}
