/*
 * Tests HttpConnection against a JDK HttpServer that is started on a free loopback port before
 * each test and stopped after it. The server echoes the method, the query or form body, and the
 * x-token header, as JSON on /json and as plain text elsewhere. The tests check that JSON replies
 * come back as a Hashtable and other replies as a String, and that a closed port fails with a
 * Server not reachable message.
 */
package com.zoho.wms.security.common.http;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HttpConnectionTest {

	HttpServer server;
	String base;

	/** Answers /json with a JSON object echoing the request, anything else with plain text. */
	@BeforeEach
	void start() throws Exception {
		// Port 0 lets the OS choose a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// GET parameters arrive in the raw query and POST parameters in the body, so both
			// requests echo the same q=a+b.
			String query = exchange.getRequestMethod().equals("POST")
					? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
					: exchange.getRequestURI().getRawQuery();
			String body = exchange.getRequestURI().getPath().equals("/json")
					? "{\"method\":\"" + exchange.getRequestMethod() + "\",\"query\":\"" + query + "\",\"token\":\""
							+ exchange.getRequestHeaders().getFirst("x-token") + "\"}"
					: "plain " + query;
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	@Test
	void getAndPostReturnJsonAsHashtableOtherwiseText() throws Exception {
		Hashtable<String, String> params = new Hashtable<>();
		params.put("q", "a b");
		Hashtable<String, String> headers = new Hashtable<>();
		headers.put("x-token", "t1");
		Hashtable reply = (Hashtable) new HttpConnection(base + "/json").doGet(params, headers);
		assertEquals("GET", reply.get("method"));
		// The space in a b is form-encoded as a plus sign.
		assertEquals("q=a+b", reply.get("query"));
		assertEquals("t1", reply.get("token"));
		reply = (Hashtable) new HttpConnection(base + "/json").doPost(params, headers);
		assertEquals("POST", reply.get("method"));
		assertEquals("q=a+b", reply.get("query"));
		assertEquals("plain q=a+b", new HttpConnection(base + "/text").doGet(params, null));
	}

	@Test
	void unreachableServer() throws Exception {
		int port;
		// Binding and then closing the socket leaves a free port with nothing listening, so the
		// connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String url = "http://127.0.0.1:" + port + "/";
		// The GET message must match exactly, while the POST message need only start with the same
		// text.
		assertEquals("Server not reachable - " + url, assertThrows(Exception.class, () -> new HttpConnection(url).doGet(null, null)).getMessage());
		assertTrue(assertThrows(Exception.class, () -> new HttpConnection(url).doPost(null, null)).getMessage().startsWith("Server not reachable - " + url));
	}
}
