/*
 * Sends JSON RPC messages by HTTP POST to one of several endpoints chosen by setSender, which must
 * run first because it creates the shared HttpClient and HttpPost that every send reuses. post
 * calls sendMsg to sign and send the parameters, turns the reply into an RspEntity with
 * changeRspByHttpRsp, and passes it to valiRspCode. valiRspCode resends up to three times after a
 * transport failure and queues failed or rejected messages through ConnectionFactory as records
 * built by changeRet. postToWms takes a separate path: it computes an uppercase double-MD5 sign
 * itself and posts its map through sendMsgToWms. The fields status, startTime and endTime describe
 * only the most recent send.
 */
package service;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONArray;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import utils.Base64;
import utils.ConnectionFactory;
import utils.JocsInterfaceRetransmission;
import utils.MD5;
import utils.RspEntity;
import utils.SignGenerater;

public class MsgSendService {

	/**
	 * Used as is when setSender gets an id other than "1" to "5"; setSender then also leaves
	 * sender unchanged.
	 */
	private String apiURL = "http://203.0.113.10:7080/openapi/rpc/jocs2oms/service";
	private Log logger = LogFactory.getLog(this.getClass());

	private static final String pattern = "yyyy-MM-dd HH:mm:ss:SSS";

	/**
	 * Both are null until setSender creates them; a send before that hits a NullPointerException,
	 * which sendMsg reports as status 4 and sendMsgToWms as a null result.
	 */
	private HttpClient httpClient = null;
	private HttpPost method = null;
	/**
	 * Epoch milliseconds around the last execute call; their difference is the logged round-trip
	 * time.
	 */
	private long startTime = 0L;
	private long endTime = 0L;
	/**
	 * Outcome of the last sendMsg: reset to 0 at its start and kept on success, 1 for a non-200
	 * reply, 3 for timeouts and other I/O errors, 4 for any other exception.
	 */
	private int status = 0;
	/**
	 * Id given to setSender; "5" makes post return the raw reply, and changeRet copies it into
	 * each queued record.
	 */
	private String sender = null;

	/**
	 * Each call builds a new client and request for the chosen URL, so the id may change between
	 * sends.
	 */
	public void setSender(String sendName) {
		if ("1".equals(sendName)) {
			this.apiURL = "http://shop-one.example/index.php/openapi/rpc/service";
			this.sender = "1";
		} else if ("2".equals(sendName)) {
			this.apiURL = "http://oms-test.example/index.php/openapi/rpc/service";
			this.sender = "2";
		} else if ("3".equals(sendName)) {
			this.apiURL = "http://203.0.113.20/shop/index.php/openapi/rpc/service";
			this.sender = "3";
		} else if ("4".equals(sendName)) {
			this.apiURL = "";
			this.sender = "4";
		} else if ("5".equals(sendName)) {
			this.apiURL = "http://203.0.113.30:8082/oms/openapi/test";
			this.sender = "5";
		}
		this.httpClient = new DefaultHttpClient();
		// The system property apiHost (e.g. http://localhost:8089) replaces the URL's scheme, host and port.
		String apiHost = System.getProperty("apiHost");
		// The regex replaces everything before the first path slash, so for sender "5" only the
		// path /oms/openapi/test is kept.
		this.method = new HttpPost(apiHost == null ? this.apiURL : this.apiURL.replaceFirst("^\\w+://[^/]+", apiHost));
	}

	/**
	 * Returns null without sending when content is null or blank or methodName is null.
	 */
	public String post(String content, String methodName) {
		String body = null;
		logger.info("parameters:" + content);
		if (content == null | methodName == null || "".equals(content.trim())) {

		} else {
			// This unsigned map is not what gets sent, since sendMsg builds its own; it carries
			// the fields that valiRspCode reuses for resends and changeRet copies into queued
			// records.
			Map<String, String> map = new HashMap<String, String>();
			RspEntity rsp = null;
			map.put("content", content);
			map.put("flag", "JOCS");
			map.put("method", methodName);
			map.put("type", "json");
			map.put("charset", "utf-8");
			map.put("ver", "1");
			map.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
			body = sendMsg(content, methodName);
			// Sender "5" gets the raw reply body, with no parsing, resend or queueing.
			if ("5".equals(sender)) {
				return body;
			} else {
				if (body != null) {
					rsp = changeRspByHttpRsp(body);
					valiRspCode(rsp, map);
					// Returns the reply's data field, or null when the body could not be parsed.
					body = rsp != null ? rsp.getRspData() : null;
				} else {
					valiRspCode(null, map);
				}
			}
		}
		return body;
	}

	/**
	 * Adds a "sign" entry (MD5 of map.toString()) to the caller's map, then returns the MD5 of the
	 * Base64 of the entries joined as "k=v, k=v" with a salt appended. The text follows the map's
	 * iteration order, so for a HashMap the result depends on that order.
	 */
	public String encryptMap(Map<String, String> map) {
		String mapStr = map.toString().replace("{", "");
		mapStr = mapStr.replace("}", "");
		String noSignStr = MD5.md5(map.toString());
		map.put("sign", noSignStr);
		mapStr = map.toString().replace("{", "");
		mapStr = mapStr.replace("}", "");
		String notifyStr = mapStr + "SIGN_SALT_PLACEHOLDER";
		System.out.println(notifyStr);
		String notifyStrBase64 = Base64.encode(notifyStr.getBytes());
		String signStr = MD5.md5(notifyStrBase64);

		return signStr;
	}

	public String postToWms(String content, String methodName) {
		Map<String, Object> map = new HashMap<String, Object>();
		// The sign input is each key followed by its value, keys in alphabetical order: for
		// content "x", method "m" and timestamp T it is
		// "charsetutf-8contentxflagECmethodmtimestampTtypejsonver1". The sign is the uppercase MD5
		// of that string's uppercase MD5 plus a secret.
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("charset");
		stringBuilder.append("utf-8");
		map.put("charset", "utf-8");
		stringBuilder.append("content");
		stringBuilder.append(content);
		map.put("content", content);
		stringBuilder.append("flag");
		stringBuilder.append("EC");
		map.put("flag", "EC");
		stringBuilder.append("method");
		stringBuilder.append(methodName);
		map.put("method", methodName);
		// Seconds, not milliseconds; the same value goes into both the sign and the map.
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		stringBuilder.append("timestamp");
		stringBuilder.append(timestamp);
		map.put("timestamp", timestamp);
		stringBuilder.append("type");
		stringBuilder.append("json");
		map.put("type", "json");
		stringBuilder.append("ver");
		stringBuilder.append("1");
		map.put("ver", "1");
		String pre = MD5.md5(stringBuilder.toString()).toUpperCase();
		map.put("sign", (MD5.md5(pre + "WMS_SECRET_PLACEHOLDER")).toUpperCase());
		return sendMsgToWms(map);
	}

	/**
	 * An "error_response" object fills code, msg and sub_msg. Otherwise the "response" object
	 * fills rspCode from "rsp" and rspData from "data", or "" when data is absent. Returns null
	 * when the body is not JSON or a required key is missing, because org.json's getJSONObject and
	 * get throw JSONException then.
	 */
	public RspEntity changeRspByHttpRsp(String body) {
		RspEntity rsp = new RspEntity();
		try {
			JSONObject jo = new JSONObject(body);
			logger.info("msgSendService changeRspHttpRsp body is :" + body);
			if (jo.has("error_response")) {
				System.out.println("error_response");
				logger.info("msgSendService changeRspHttpRsp rsp is : error_response");
				JSONObject json = jo.getJSONObject("error_response");
				rsp.setCode(String.valueOf(json.get("code")));
				rsp.setMsg(String.valueOf(json.get("msg")));
				rsp.setSub_msg(String.valueOf(json.get("sub_msg")));
			} else {
				logger.info("msgSendService changeRspHttpRsp rsp is : response");
				JSONObject json = jo.getJSONObject("response");
				rsp.setRspCode(String.valueOf(json.get("rsp")));

				if (json.has("data")) {
					rsp.setRspData(String.valueOf(json.get("data")));
				} else {
					rsp.setRspData("");
				}
			}
		} catch (JSONException e) {
			return null;
		}
		System.out.println(rsp.toString());
		logger.info("msgSendService changeRspHttpRsp return is :" + rsp.getMsg());
		return rsp;
	}

	public void valiRspCode(RspEntity rsp, Map<String, String> map) {
		logger.info("msgSendService valiRspCode come in");

		// A set rspCode ends here as accepted; codes e000001 to e000008 are queued with type "1"
		// at once, with no resend.
		if (rsp != null) {
			if (rsp.getRspCode() != null) {
				return;
			}
			String code = rsp.getCode();
			if ("e000001".equals(code) || "e000002".equals(code) || "e000003".equals(code)
					|| "e000004".equals(code) || "e000005".equals(code) || "e000006".equals(code)
					|| "e000007".equals(code) || "e000008".equals(code)) {
				logger.info("msgSendService valiRspCode controller one,rsp is :" + rsp.getSub_msg()
						+ rsp.getRspData());

				JocsInterfaceRetransmission ret = this.changeRet(rsp, map, "1");
				ConnectionFactory cFactory = new ConnectionFactory();
				cFactory.addMsg(ret);
				return;
			}
		}
		// Retries only when the last send failed: sendMsg resets status and sets it on a failure.
		if (this.getStatus() != 0) {

			boolean success = false;
			// retrans three time
			for (int i = 0; i < 3; i++) {
				// Each resend builds a fresh timestamp and sign from the stored content and
				// method.
				String reMsgResult = this.sendMsg(map.get("content"), map.get("method"));
				if (reMsgResult == null) {
					continue;
				}
				rsp = this.changeRspByHttpRsp(reMsgResult);
				if (rsp != null) {
					if (rsp.getRspCode() != null) {
						success = true;
						return;
					}
					String code = rsp.getCode();
					if ("e000001".equals(code) || "e000002".equals(code) || "e000003".equals(code)
							|| "e000004".equals(code) || "e000005".equals(code) || "e000006".equals(code)
							|| "e000007".equals(code) || "e000008".equals(code)) {
						logger.info("msgSendService valiRspCode controller two,rsp is :" + rsp.getSub_msg()
								+ rsp.getRspData());

						JocsInterfaceRetransmission ret = this.changeRet(rsp, map, "1");
						ConnectionFactory cFactory = new ConnectionFactory();
						cFactory.addMsg(ret);
						return;
					}
				}
				// A reply that does not parse, or parses to neither success nor a listed code,
				// stops the resends after that attempt.
				break;
			}
			// Reached only when no resend succeeded, since success returns at once; rsp is the
			// last parse result, or the value passed in if every resend returned null.
			if (!success) {
				logger.info("msgSendService valiRspCode controller three");

				JocsInterfaceRetransmission ret = this.changeRet(rsp, map, "0");
				ConnectionFactory cFactory = new ConnectionFactory();
				cFactory.addMsg(ret);
			}

		} else {
			// A reply that is neither a success nor a listed code is queued with type "0", not resent.
			JocsInterfaceRetransmission ret = this.changeRet(rsp, map, "0");
			ConnectionFactory cFactory = new ConnectionFactory();
			cFactory.addMsg(ret);
		}

	}

	/**
	 * Returns null without touching status when content is null or blank or methodName is null, so
	 * status then still describes the previous send.
	 */
	public String sendMsg(String content, String methodName) {
		String body = null;
		logger.info("msgSendService sendMsg come in");
		if (content == null | methodName == null || "".equals(content.trim())) {

		} else {
			logger.info("msgSendService sendMsg content is" + content);
			Map<String, Object> map = new HashMap<String, Object>();
			// Reset before sending so that a success leaves 0, which valiRspCode reads as no
			// failure.
			status = 0;

			try {
				map.put("content", content);
				map.put("flag", "JOCS");
				map.put("method", methodName);
				map.put("type", "json");
				map.put("charset", "utf-8");
				map.put("ver", "1");
				map.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
				SysParameter sysParameter = new SysParameter();
				sysParameter.setFlag("JOCS");
				sysParameter.setMethod(methodName);
				sysParameter.setCharset("utf-8");
				sysParameter.setVer("1");
				sysParameter.setTimestamp((String) map.get("timestamp"));
				sysParameter.setType("json");
				// The sign is computed over the map's seven entries, content included, and goes
				// only into the bean.
				sysParameter.setSign(SignGenerater.genSign(map));
				sysParameter.setContent(content);
				// json-lib wraps the single bean in a JSON array, so the posted body is an array
				// holding one object with the bean's properties.
				JSONArray sysParameterJson = JSONArray.fromObject(sysParameter);
				StringEntity entity = new StringEntity(sysParameterJson.toString(),
						ContentType.create("application/json", "UTF-8"));
				// The entity is set on the shared HttpPost, so each send replaces the previous
				// body.
				method.setEntity(entity);
				startTime = System.currentTimeMillis();
				// Both timeouts are 30 seconds and are set on the client's shared parameters,
				// which sendMsgToWms also uses.
				HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 30000);
				HttpConnectionParams.setSoTimeout(httpClient.getParams(), 30000);

				// Execute the method.
				logger.info("msg ready send ---------------------");
				HttpResponse response = httpClient.execute(method);
				logger.info("msg send is over ,return is : " + response.getStatusLine().getStatusCode());
				endTime = System.currentTimeMillis();

				// Read the response body.
				int statusCode = response.getStatusLine().getStatusCode();
				logger.info("statusCode:" + statusCode);
				logger.info("调用API 花费时间(单位：毫秒)：" + (endTime - startTime));
				if (statusCode != HttpStatus.SC_OK) {
					logger.error("Method failed:" + response.getStatusLine());
					// Release the connection, or the retries on this client cannot get it.
					EntityUtils.consume(response.getEntity());
					status = 1;
					return null;
				} else {
					body = EntityUtils.toString(response.getEntity());
				}
			} catch (ConnectTimeoutException cte) {
				logger.error("ConnectTimeoutException occurred!\n" + content);
				status = 3;
				return null;
			} catch (SocketTimeoutException ste) {
				logger.error("SocketTimeoutException occurred!\n" + content);
				status = 3;
				return null;
			} catch (NoHttpResponseException e) {
				logger.error("NoHttpResponseException occurred!\n" + content);
				status = 3;
				return null;
			} catch (IOException e) {
				logger.error("IOException occurred!\n" + content);
				status = 3;
				return null;
			} catch (Exception ex) {
				logger.error("exception occurred!\n" + content);
				status = 4;
				return null;
			} finally {
				logger.info("调用接口状态：" + status);
			}
		}
		logger.info("msgSendService sendMsg return is :" + body);
		return body;
	}

	/**
	 * Posts msgMap.toString(), Java's "{key=value, ...}" form, under a JSON content type. It never
	 * sets status, so the status in its final log line comes from the last sendMsg.
	 */
	public String sendMsgToWms(Map<String, Object> msgMap) {
		String body = null;
		logger.info("msgSendService sendMsgToWms come in");
		logger.info("msgSendService sendMsgToWms content is" + msgMap.toString());
		try {
			StringEntity entity = new StringEntity(msgMap.toString(),
					ContentType.create("application/json", "UTF-8"));
			method.setEntity(entity);
			startTime = System.currentTimeMillis();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 30000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 30000);

			// Execute the method.
			logger.info("msg ready send ---------------------");
			HttpResponse response = httpClient.execute(method);
			logger.info("msg send is over ,return is : " + response.getStatusLine().getStatusCode());
			endTime = System.currentTimeMillis();

			// Read the response body.
			int statusCode = response.getStatusLine().getStatusCode();
			logger.info("statusCode:" + statusCode);
			logger.info("调用API 花费时间(单位：毫秒)：" + (endTime - startTime));
			if (statusCode != HttpStatus.SC_OK) {
				logger.error("Method failed:" + response.getStatusLine());
				// Release the connection, or later sends on this client cannot get it.
				EntityUtils.consume(response.getEntity());
				return null;
			} else {
				body = EntityUtils.toString(response.getEntity());
			}
		} catch (ConnectTimeoutException cte) {
			logger.error("ConnectTimeoutException occurred!\n" + msgMap.get("content"));
			return null;
		} catch (SocketTimeoutException ste) {
			logger.error("SocketTimeoutException occurred!\n" + msgMap.get("content"));
			return null;
		} catch (NoHttpResponseException e) {
			logger.error("NoHttpResponseException occurred!\n" + msgMap.get("content"));
			return null;
		} catch (IOException e) {
			logger.error("IOException occurred!\n" + msgMap.get("content"));
			return null;
		} catch (Exception ex) {
			logger.error("exception occurred!\n" + msgMap.get("content"));
			return null;
		} finally {
			logger.info("调用接口状态：" + status);
		}
		logger.info("msgSendService sendMsg return is :" + body);
		return body;
	}

	/**
	 * The type argument becomes retranType: valiRspCode passes "1" for codes e000001 to e000008
	 * and "0" otherwise. Each record starts with logType "0", retranStatus "0" and the current
	 * time.
	 */
	public JocsInterfaceRetransmission changeRet(RspEntity rsp, Map<String, String> map, String type) {
		JocsInterfaceRetransmission ret = new JocsInterfaceRetransmission();
		ret.setLogType("0");
		ret.setFlag(map.get("flag"));
		ret.setMethord(map.get("method"));
		ret.setType(map.get("type"));
		ret.setCharset(map.get("charset"));
		ret.setVer(map.get("ver"));
		ret.setContent(map.get("content"));
		ret.setRetranType(type);
		ret.setRetranStatus("0");
		ret.setRetranTime(new Date());
		if (rsp != null) {
			ret.setRetranCode(rsp.getCode());
			ret.setRetranReason(rsp.getSub_msg());
			ret.setReturnResult(rsp.getCode());
			ret.setReturnDesc(rsp.getMsg());
		} else {
			ret.setRetranReason("msg TimeoutException");
			ret.setReturnDesc("msg TimeoutException");
		}
		// Null unless setSender was earlier given an id from "1" to "5".
		ret.setSender(sender);
		return ret;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void print(String message) {
		System.out.println(message);
	}

	/**
	 * Manual check: posts a one-entry map to sender "5" and prints the reply, or null on any
	 * failure.
	 */
	public static void main(String[] args) {
		MsgSendService msgService = new MsgSendService();
		msgService.setSender("5");
		Map<String, Object> msgMap = new HashMap<String, Object>();
		msgMap.put("test", "test123");
		String reStr = msgService.sendMsgToWms(msgMap);
		System.out.println(reStr);
	}
}
