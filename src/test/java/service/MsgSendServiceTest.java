/*
 * Tests MsgSendService against an in-process HTTP server on a free loopback port, whose address
 * reaches the service through the apiHost system property. The handler records the path and body
 * of each request and answers with the shared reply and replyStatus, which are reset before each
 * test. Database checks go through rows(), keyed by a method name unique to each test instance,
 * because the retransmission table is never cleared. The tests cover routing by sender, signing,
 * retries, queuing, the raw reply for sender 5 and reply parsing.
 */
package service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import utils.RspEntity;
import utils.SignGenerater;

public class MsgSendServiceTest {

	/**
	 * On success post returns the inner data object as text, here {"id":7}.
	 */
	private static final String DATA_REPLY = "{\"response\":{\"rsp\":\"succ\",\"data\":{\"id\":7}}}";
	/**
	 * Its code e000002 is one the tests expect to be queued with type "1" and not resent.
	 */
	private static final String REJECT_REPLY = "{\"error_response\":{\"code\":\"e000002\",\"msg\":\"invalid\","
			+ "\"sub_msg\":\"bad content\"}}";

	/**
	 * Static because the handler is set up once per class. The handler thread writes these lists,
	 * and each test reads them after its call returns.
	 */
	private static HttpServer peer;
	private static final List<String> paths = new ArrayList<String>();
	private static final List<String> bodies = new ArrayList<String>();
	private static String reply;
	private static int replyStatus;

	private final MsgSendService service = new MsgSendService();
	/**
	 * nanoTime keeps rows from earlier tests and runs out of this test's query results.
	 */
	private final String method = "test.method." + System.nanoTime();

	/** The OMS/WMS peer: records each request and answers reply with replyStatus. */
	@BeforeClass
	public static void startPeer() throws Exception {
		// Port 0 lets the system choose a free port, and backlog 0 uses the default.
		peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		peer.createContext("/", exchange -> {
			paths.add(exchange.getRequestURI().getPath());
			bodies.add(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
			byte[] out = reply.getBytes(StandardCharsets.UTF_8);
			// The body is sent even with status 500, so the tests check how the service treats the
			// status, not an empty reply.
			exchange.sendResponseHeaders(replyStatus, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		peer.start();
		// Set after the bind, because only then is the chosen port known.
		System.setProperty("apiHost", "http://localhost:" + peer.getAddress().getPort());
	}

	@AfterClass
	public static void stopPeer() {
		peer.stop(0);
	}

	@Before
	public void resetPeer() {
		paths.clear();
		bodies.clear();
		// Defaults to a success reply with status 200, so each test overrides only what it
		// exercises.
		reply = DATA_REPLY;
		replyStatus = 200;
	}

	/** The retransmission rows stored for a method: "retranType retranCode retranReason sender". */
	private static List<String> rows(String methodName) throws Exception {
		Properties props = new Properties();
		props.load(MsgSendServiceTest.class.getResourceAsStream("/jdbc.properties"));
		List<String> rows = new ArrayList<String>();
		try (Connection conn = DriverManager.getConnection(props.getProperty("url"), props.getProperty("user"),
				props.getProperty("password"));
				PreparedStatement ps = conn.prepareStatement("SELECT retran_type, retran_code, retran_reason, sender"
						+ " FROM jocs_interface_retransmission WHERE methord = ?")) {
			ps.setString(1, methodName);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				// A null column prints as "null", which is how a missing code shows up in the
				// expected strings.
				rows.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4));
			}
		}
		return rows;
	}

	@Test
	public void mainPrintsTheWmsReply() {
		reply = "wms reply";
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Captures stdout because main prints the reply. The finally block restores it, so a
		// failing call does not leave System.out redirected for later tests.
		System.setOut(new PrintStream(out));
		try {
			MsgSendService.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		assertEquals("wms reply", out.toString().trim());
		assertEquals(Arrays.asList("/oms/openapi/test"), paths);
		// The body is a Map's toString form, not JSON.
		assertEquals(Arrays.asList("{test=test123}"), bodies);
	}

	@Test
	public void unknownSenderKeepsThePreviousUrl() {
		service.setSender("3");
		// Sender "9" selects no route, so the route set for "3" stays in effect.
		service.setSender("9");
		service.post("{}", method);
		assertEquals(Arrays.asList("/shop/index.php/openapi/rpc/service"), paths);
	}

	@Test
	public void postSendsSignedParametersAndReturnsTheData() throws Exception {
		service.setSender("1");
		assertEquals("{\"id\":7}", service.post("{\"orderNo\":\"A1\"}", method));
		// The request body is a JSON array holding one parameter object.
		JSONArray sent = new JSONArray(bodies.get(0));
		assertEquals(1, sent.length());
		JSONObject params = sent.getJSONObject(0);
		assertEquals("JOCS", params.get("flag"));
		Map<String, Object> signed = new HashMap<String, Object>();
		// The sign covers exactly these seven keys and leaves out sign itself.
		for (String key : Arrays.asList("content", "flag", "method", "type", "charset", "ver", "timestamp")) {
			signed.put(key, String.valueOf(params.get(key)));
		}
		assertEquals(method, signed.get("method"));
		assertEquals(SignGenerater.genSign(signed), params.get("sign"));
		// A successful reply leaves no retransmission row.
		assertTrue(rows(method).isEmpty());
	}

	@Test
	public void rejectedReplyIsQueuedForRetransmission() throws Exception {
		reply = REJECT_REPLY;
		service.setSender("2");
		assertNull(service.post("{}", method));
		// One request only, because a listed rejection is queued rather than resent.
		assertEquals(1, paths.size());
		assertEquals(Arrays.asList("1 e000002 bad content 2"), rows(method));
	}

	@Test
	public void failedSendIsRetriedThenQueued() throws Exception {
		service.setSender("4");
		assertNull(service.post("{}", method));
		assertEquals(Arrays.asList("0 null msg TimeoutException 4"), rows(method));

		// An HTTP error is a failed send too: three more sends reach the server before the record.
		String otherMethod = method + ".http500";
		replyStatus = 500;
		service.setSender("1");
		assertNull(service.post("{}", otherMethod));
		assertEquals(4, paths.size());
		assertEquals(Arrays.asList("0 null msg TimeoutException 1"), rows(otherMethod));

		// An unlisted code is queued with type "0" and not resent, with or without an earlier failure.
		reply = "{\"error_response\":{\"code\":\"e000099\",\"msg\":\"other\",\"sub_msg\":\"unlisted\"}}";
		replyStatus = 200;
		// A reused instance, which has already failed, and a fresh one must behave the same. paths
		// is cleared on each pass, so a size of 1 means one send and no resend.
		for (MsgSendService instance : Arrays.asList(service, new MsgSendService())) {
			paths.clear();
			instance.setSender("1");
			assertNull(instance.post("{}", method + ".unlisted"));
			assertEquals(1, paths.size());
		}
		// Both passes use the same method name, hence two identical rows.
		assertEquals(Arrays.asList("0 e000099 unlisted 1", "0 e000099 unlisted 1"), rows(method + ".unlisted"));
	}

	@Test
	public void sender5GetsTheRawBody() throws Exception {
		reply = REJECT_REPLY;
		service.setSender("5");
		// For sender 5 the reply comes back unparsed, even an error reply, and nothing is queued.
		assertEquals(REJECT_REPLY, service.post("{}", method));
		assertEquals(1, paths.size());
		assertTrue(rows(method).isEmpty());
	}

	@Test
	public void postToWmsSendsTheSignedMap() {
		reply = "wms ok";
		service.setSender("5");
		assertEquals("wms ok", service.postToWms("{}", method));
		String body = bodies.get(0);
		// The body is a Map's toString form carrying flag EC and the method.
		assertTrue(body, body.startsWith("{") && body.contains("flag=EC") && body.contains("method=" + method));
		// The sign is 32 uppercase hex characters followed by a comma or the closing brace.
		assertTrue(body, body.matches(".*sign=[0-9A-F]{32}[,}].*"));

		// After an HTTP error the same instance still sends.
		replyStatus = 500;
		assertNull(service.postToWms("{}", method));
		replyStatus = 200;
		assertEquals("wms ok", service.postToWms("{}", method));
	}

	@Test
	public void signRules() {
		// By hand: s=$(printf '{a=1}' | md5sum); then printf 'a=1, sign=<s>SIGN_SALT_PLACEHOLDER' | base64 | md5sum
		Map<String, String> map = new HashMap<String, String>();
		map.put("a", "1");
		// encryptMap also puts sign into the map passed in, which the next line checks.
		assertEquals("a2e3c0cc553703af2b9859c4960a3037", service.encryptMap(map));
		assertEquals("055524e8a3618ce3fa9b3bd7d233be87", map.get("sign"));

		// By hand: p=$(printf 'flagJOCSmethodorder.add' | md5sum, uppercased);
		// then printf '<p>JOCS_SECRET_PLACEHOLDER' | md5sum, uppercased
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("method", "order.add");
		params.put("flag", "JOCS");
		// genSign sorts the keys, so flag comes before method whatever the HashMap order.
		assertEquals("93F98154677D17589693ED50BACDACD9", SignGenerater.genSign(params));
	}

	@Test
	public void changeRspByHttpRspReadsOmsReplies() {
		RspEntity rsp = service.changeRspByHttpRsp(REJECT_REPLY);
		assertEquals("e000002 invalid bad content", rsp.getCode() + " " + rsp.getMsg() + " " + rsp.getSub_msg());
		rsp = service.changeRspByHttpRsp("{\"response\":{\"rsp\":\"succ\"}}");
		assertEquals("succ", rsp.getRspCode());
		assertEquals("", rsp.getRspData());
		// A non-JSON reply gives null instead of an exception.
		assertNull(service.changeRspByHttpRsp("<html>busy</html>"));
	}

	@Test
	public void blankContentSendsNothing() throws Exception {
		service.setSender("1");
		// Whitespace-only content counts as blank, just like null.
		assertNull(service.post("  ", method));
		assertNull(service.post(null, method));
		// Blank content causes no request and no queued row.
		assertTrue(paths.isEmpty());
		assertTrue(rows(method).isEmpty());
	}
}
