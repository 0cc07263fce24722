/*
 * A plain mutable holder for the system parameters of one request, held as eight strings with no
 * checks, so every field is null until it is set. Apart from sign, its field names are the keys
 * the test reads from a posted request and signs with SignGenerater.genSign.
 */
package service;

public class SysParameter {

	private String flag;
	private String method;
	private String charset;
	private String ver;
	private String timestamp;
	private String type;
	/**
	 * Not one of the keys that genSign covers in the test, because it carries the result of
	 * signing the others.
	 */
	private String sign;
	private String content;

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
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

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
