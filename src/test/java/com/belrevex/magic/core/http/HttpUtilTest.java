package com.belrevex.magic.core.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belrevex.magic.core.MCException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The reply envelope every mediator reads through HttpUtil, the error codes the screens turn into
 * messages, and a form post reaching this machine through the JVM's proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {

	@Test
	public void envelopeGivesDataOnRetOne() throws Exception {
		assertEquals("{\"id\":7}", HttpUtil.parseResponse("{\"ret\":1,\"data\":{\"id\":7}}"));
		assertEquals("abc", HttpUtil.parseResponse("{\"ret\":1,\"data\":\"abc\"}"));
		assertNull(HttpUtil.parseResponse("{\"ret\":1}"));
	}

	@Test
	public void failuresCarryTheServerCodeOrMinusOne() {
		assertFailure("{\"ret\":0,\"code\":1017}", 1017, "该昵称已存在");
		assertFailure("{\"ret\":0,\"code\":1002}", 1002, "操作失败");
		assertFailure("{\"ret\":0}", -1, "网络异常");
		assertFailure("", -1, "网络异常");
		assertFailure("<html>", -1, "网络异常");
	}

	private static void assertFailure(String reply, int code, String message) {
		try {
			HttpUtil.parseResponse(reply);
			fail("no MCException for " + reply);
		} catch (MCException e) {
			assertEquals(code, e.getCode());
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void postWithParamsReachesTheServerThroughTheProxySetting() throws Exception {
		final AtomicReference<String> seen = new AtomicReference<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/magic/s/v1/user/verifyNickName", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				seen.set(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host")
						+ " " + read(exchange.getRequestBody()));
				byte[] reply = "{\"ret\":1,\"data\":\"ok\"}".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, reply.length);
				OutputStream out = exchange.getResponseBody();
				out.write(reply);
				out.close();
			}
		});
		server.start();
		System.setProperty("http.proxyHost", server.getAddress().getHostString());
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			String data = HttpUtil.postWithParams("http://api.example/magic/s/v1/user/verifyNickName",
					new String[] { "token", "nickname" }, new Object[] { "t1", "跑者" });
			assertEquals("ok", data);
			String request = seen.get();
			assertTrue(request, request.startsWith("POST api.example "));
			assertTrue(request, request.contains("genus=android"));
			assertTrue(request, request.contains("nickname=%E8%B7%91%E8%80%85"));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop(0);
		}
	}

	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toString("UTF-8");
	}
}
