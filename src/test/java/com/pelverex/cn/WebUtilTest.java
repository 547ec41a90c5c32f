/*
 * Runs WebUtil's GET and multipart POST against an in-process HttpServer on loopback, started
 * before and stopped after each test. Its one handler stores the method, two request headers and
 * the body in the received map. It always answers 200 with two lines and a Set-Cookie header, so
 * each test checks both what WebUtil sent and how it reports the reply.
 */
package com.pelverex.cn;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenlador.commons.IOUtils;
import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class WebUtilTest {

	private HttpServer server;
	private String base;
	/** what the server last received: method, a header, the body */
	private final Map<String, String> received = new HashMap<String, String>();

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; base is built from the one actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			IOUtils.copy(exchange.getRequestBody(), body);
			received.put("method", exchange.getRequestMethod());
			received.put("X-Test", exchange.getRequestHeaders().getFirst("X-Test"));
			received.put("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
			// ISO-8859-1 maps each byte to one char, so the binary photo part compares exactly as
			// a string.
			received.put("body", body.toString("ISO-8859-1"));
			byte[] answer = "ligne 1\nligne 2\n".getBytes();
			exchange.getResponseHeaders().add("Set-Cookie", "session=abc; Path=/");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void getSendsHeadersAndReturnsBodyAndReceivedHeaders() throws Exception {
		List<NameValuePair> headers = new ArrayList<NameValuePair>();
		headers.add(new BasicNameValuePair("X-Test", "bonjour"));
		List<NameValuePair> receivedHeaders = new ArrayList<NameValuePair>();

		String result = WebUtil.doHttpGet(base + "/get", headers, WebUtil.FAST_TIMEOUT, receivedHeaders);

		// The server sent a trailing newline that doHttpGet's result no longer has.
		assertEquals("ligne 1\nligne 2", result);
		assertEquals("GET", received.get("method"));
		assertEquals("bonjour", received.get("X-Test"));
		// Only the name=value part of Set-Cookie is expected back; the Path attribute is dropped.
		assertEquals("session=abc", WebUtil.getCookieStringFromReceivedHeaders(receivedHeaders));
	}

	@Test
	public void multipartBodyIsPostedWithItsBoundary() throws Exception {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("titre", "Cathedrale");
		map.put("photo", new byte[] { 'P', 'N', 'G' });
		map.put("tags", Arrays.asList("a", "b"));
		// The expected body shows an empty list yields no part, a list gives one part per element
		// under the same name, and a byte array gains a filename and its mimeTypes Content-Type.
		map.put("aucun", new ArrayList<String>());
		Map<String, String> mimeTypes = new HashMap<String, String>();
		mimeTypes.put("photo", "image/png");
		byte[] post = WebUtil.getDataForPostWithMap(map, mimeTypes, WebUtil.BOUNDARY);
		List<NameValuePair> receivedHeaders = new ArrayList<NameValuePair>();

		String result = WebUtil.doHttpPost(base + "/post", post, new ArrayList<NameValuePair>(), receivedHeaders);

		assertEquals("ligne 1\nligne 2", result);
		assertEquals("POST", received.get("method"));
		assertEquals("multipart/form-data;boundary=" + WebUtil.BOUNDARY, received.get("Content-Type"));
		String b = "--" + WebUtil.BOUNDARY + "\r\n";
		assertEquals(b + "Content-Disposition: form-data; name=\"titre\"\r\n\r\nCathedrale\r\n"
				+ b + "Content-Disposition: form-data; name=\"photo\"; filename=\"photo\"\r\nContent-Type: image/png\r\n\r\nPNG\r\n"
				+ b + "Content-Disposition: form-data; name=\"tags\"\r\n\r\na\r\n"
				+ b + "Content-Disposition: form-data; name=\"tags\"\r\n\r\nb\r\n"
				+ "--" + WebUtil.BOUNDARY + "--\r\n", received.get("body"));
		// The status code comes back in receivedHeaders as an entry under HEADER_RETURN_CODE.
		assertEquals("200", WebUtil.getValueFromHeaders(WebUtil.HEADER_RETURN_CODE, receivedHeaders));
	}
}
