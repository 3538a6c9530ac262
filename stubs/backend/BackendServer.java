/*
 * A small working replacement of the app's backend, for running the app here (stubs/backend/).
 * Not the real service: a plain HTTP server on the loopback address that the app reaches through
 * the JVM's http.proxyHost/http.proxyPort. A proxied client sends absolute-form request lines
 * ("POST http://api.example/magic/s/v1/user/login HTTP/1.1"); every host is answered here and the
 * route is chosen by the path alone. POST calls are form-encoded and answered with the envelope
 * HttpUtil.parseResponse reads: {"ret":1,"data":...} or {"ret":0,"code":N}. State is kept in
 * memory while it runs; what the app never creates is read at start from the files in data/.
 *
 * Start: mvn -o -q compile exec:java -Dexec.mainClass=backend.BackendServer -Dbackend.port=8080
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BackendServer {

	static final Charset UTF8 = Charset.forName("UTF-8");

	static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

	/* error codes the app turns into messages (core/ErrorMessages) */
	static final int WRONG_ACCOUNT_OR_PASSWORD = 1000;
	static final int WRONG_ACCOUNT = 1001;
	static final int WRONG_PASSWORD = 1003;
	static final int ACCOUNT_EXISTS = 1005;
	static final int LATEST_VERSION = 1006;
	static final int NICKNAME_TAKEN = 1017;
	static final int QQ_ACCOUNT_BOUND = 1018;
	static final int DEVICE_NOT_CONFIRMED = 1022;
	static final int SECURITY_CHECK = 10000;
	static final int BAD_TOKEN = 10001;
	static final int BAD_MOBILE = 10002;
	static final int BAD_ADDRESS = 10003;
	static final int NO_SUCH_GOODS = 10004;
	static final int BAD_COUNT = 10005;
	static final int NO_SUCH_ORDER = 10006;
	/* codes of this replacement the app has no text for (it shows "operation failed") */
	static final int BAD_PARAMETER = 1002;
	static final int NOT_FOUND = 1004;

	/** A refused call: answered as {"ret":0,"code":code}. */
	static class ApiException extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		ApiException(int code) {
			super("code " + code);
			this.code = code;
		}
	}

	/** The form parameters of one call. */
	static class Params {
		final Map<String, String> values = new HashMap<String, String>();
		byte[] fileData;
		String fileName;
		String fileType;

		String str(String key) {
			String value = values.get(key);
			return value == null ? "" : value.trim();
		}

		int integer(String key, int defaultValue) {
			try {
				return Integer.parseInt(str(key));
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}

		long longValue(String key, long defaultValue) {
			try {
				return Long.parseLong(str(key));
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}

		double number(String key, double defaultValue) {
			try {
				return Double.parseDouble(str(key));
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
	}

	interface Route {
		JsonElement handle(Params params) throws ApiException;
	}

	private static class Endpoint {
		final Route route;
		/* the caller runs URLDecoder over the whole data text, so string values go percent-encoded */
		final boolean urlDecoded;

		Endpoint(Route route, boolean urlDecoded) {
			this.route = route;
			this.urlDecoded = urlDecoded;
		}
	}

	private final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
	private final File dataDir;
	private final ZoneId zone;
	private final boolean verbose;
	final Files files;
	final Accounts accounts;
	final Sports sports;
	final Shop shop;
	final Notices notices;
	private HttpServer server;
	private ExecutorService executor;

	/**
	 * @param dataDir folder holding the data files read at start
	 * @param zone the time zone days and months are counted in (the phone's own)
	 */
	public BackendServer(File dataDir, ZoneId zone, boolean verbose) throws IOException {
		this.dataDir = dataDir;
		this.zone = zone;
		this.verbose = verbose;
		files = new Files(dataDir);
		accounts = new Accounts(this);
		sports = new Sports(this);
		shop = new Shop(this);
		notices = new Notices(this);
		accounts.register();
		sports.register();
		shop.register();
		notices.register();
	}

	/** The data folder and the time zone of system properties backend.data and backend.timezone. */
	public BackendServer() throws IOException {
		this(new File(System.getProperty("backend.data", "stubs/backend/data")),
				ZoneId.of(System.getProperty("backend.timezone", ZoneId.systemDefault().getId())), false);
	}

	ZoneId zone() {
		return zone;
	}

	File dataDir() {
		return dataDir;
	}

	void post(String path, boolean urlDecoded, Route route) {
		endpoints.put(path, new Endpoint(route, urlDecoded));
	}

	/** Listens on the loopback address; port 0 takes a free one. */
	public synchronized BackendServer start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "backend");
				thread.setDaemon(true);
				return thread;
			}
		});
		server.setExecutor(executor);
		server.start();
		return this;
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	public String getHost() {
		return server.getAddress().getAddress().getHostAddress();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Points this JVM's HTTP proxy settings at the server, as the app's clients read them. */
	public void useAsHttpProxy() {
		System.setProperty("http.proxyHost", getHost());
		System.setProperty("http.proxyPort", String.valueOf(getPort()));
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("backend.port", "8080"));
		BackendServer backend = new BackendServer(new File(System.getProperty("backend.data", "stubs/backend/data")),
				ZoneId.of(System.getProperty("backend.timezone", ZoneId.systemDefault().getId())), true);
		backend.start(port);
		System.out.println("backend listening on " + backend.getHost() + ":" + backend.getPort()
				+ " (use it as http.proxyHost/http.proxyPort)");
		Thread.currentThread().join();
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			if (path == null) {
				path = "";
			}
			if (verbose) {
				System.out.println(method + " " + exchange.getRequestURI());
			}
			if ("POST".equals(method)) {
				Endpoint endpoint = endpoints.get(path);
				if (endpoint != null) {
					Params params = readParams(exchange);
					String body;
					try {
						JsonElement data = endpoint.route.handle(params);
						body = envelope(data, endpoint.urlDecoded);
					} catch (ApiException e) {
						JsonObject failure = new JsonObject();
						failure.addProperty("ret", 0);
						failure.addProperty("code", e.code);
						body = GSON.toJson(failure);
					}
					sendBytes(exchange, 200, "application/json; charset=UTF-8", body.getBytes(UTF8));
					return;
				}
			} else if ("GET".equals(method)) {
				Files.Content content = files.find(path);
				if (content != null) {
					sendRange(exchange, content);
					return;
				}
			}
			sendBytes(exchange, 404, "text/plain; charset=UTF-8", "not found".getBytes(UTF8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			sendBytes(exchange, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(UTF8));
		} finally {
			exchange.close();
		}
	}

	private static void sendBytes(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Whole file, or the part a "Range: bytes=a-b" header asks for (resumed downloads). */
	private static void sendRange(HttpExchange exchange, Files.Content content) throws IOException {
		byte[] data = content.data;
		String range = exchange.getRequestHeaders().getFirst("Range");
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (range == null || !range.trim().startsWith("bytes=")) {
			sendBytes(exchange, 200, content.type, data);
			return;
		}
		String spec = range.trim().substring(6);
		int dash = spec.indexOf('-');
		long start;
		long end;
		try {
			if (dash == 0) {
				start = Math.max(0, data.length - Long.parseLong(spec.substring(1).trim()));
				end = data.length - 1;
			} else {
				start = Long.parseLong(spec.substring(0, dash).trim());
				String last = spec.substring(dash + 1).trim();
				end = last.length() == 0 ? data.length - 1 : Math.min(Long.parseLong(last), data.length - 1);
			}
		} catch (RuntimeException e) {
			sendBytes(exchange, 200, content.type, data);
			return;
		}
		if (start >= data.length || start > end) {
			exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
			sendBytes(exchange, 416, content.type, new byte[0]);
			return;
		}
		byte[] part = new byte[(int) (end - start + 1)];
		System.arraycopy(data, (int) start, part, 0, part.length);
		exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
		sendBytes(exchange, 206, content.type, part);
	}

	private static Params readParams(HttpExchange exchange) throws IOException {
		byte[] body = readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Params params = new Params();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			parseForm(query, params);
		}
		if (type != null && type.toLowerCase().startsWith("multipart/")) {
			Multipart.parse(body, type, params);
		} else if (type == null || type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
			parseForm(new String(body, UTF8), params);
		} else {
			params.fileData = body;
			params.fileType = type;
		}
		return params;
	}

	private static void parseForm(String text, Params params) {
		for (String pair : text.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.values.put(decode(key), decode(value));
		}
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		} catch (IllegalArgumentException e) {
			return text;
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[16 * 1024];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/** The success envelope; with urlDecoded each string value is JSON-escaped, then percent-encoded. */
	static String envelope(JsonElement data, boolean urlDecoded) {
		JsonObject result = new JsonObject();
		result.addProperty("ret", 1);
		if (data == null) {
			data = JsonNull.INSTANCE;
		}
		result.add("data", urlDecoded ? percentEncoded(data) : data);
		return GSON.toJson(result);
	}

	private static JsonElement percentEncoded(JsonElement element) {
		if (element.isJsonObject()) {
			JsonObject copy = new JsonObject();
			for (Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
				copy.add(entry.getKey(), percentEncoded(entry.getValue()));
			}
			return copy;
		}
		if (element.isJsonArray()) {
			JsonArray copy = new JsonArray();
			for (JsonElement item : element.getAsJsonArray()) {
				copy.add(percentEncoded(item));
			}
			return copy;
		}
		if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
			String quoted = GSON.toJson(element);
			String escaped = quoted.substring(1, quoted.length() - 1);
			try {
				return new JsonPrimitive(URLEncoder.encode(escaped, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return element;
	}

	/** A data file: JSON, with '//' or '#' comment lines allowed (the note at its top). */
	static JsonElement readDataFile(File file) throws IOException {
		if (!file.isFile()) {
			return JsonNull.INSTANCE;
		}
		Reader reader = new InputStreamReader(new FileInputStream(file), UTF8);
		try {
			return JsonParser.parseReader(reader);
		} finally {
			reader.close();
		}
	}

	static JsonObject parseObject(String text) throws ApiException {
		try {
			JsonElement element = JsonParser.parseString(text);
			if (element.isJsonObject()) {
				return element.getAsJsonObject();
			}
		} catch (RuntimeException e) {
			// falls through to the refusal
		}
		throw new ApiException(BAD_PARAMETER);
	}

	static JsonArray parseArray(String text) throws ApiException {
		try {
			JsonElement element = JsonParser.parseString(text);
			if (element.isJsonArray()) {
				return element.getAsJsonArray();
			}
		} catch (RuntimeException e) {
			// falls through to the refusal
		}
		throw new ApiException(BAD_PARAMETER);
	}

	static long getLong(JsonObject object, String key, long defaultValue) {
		JsonElement value = object.get(key);
		if (value == null || !value.isJsonPrimitive()) {
			return defaultValue;
		}
		try {
			return value.getAsLong();
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	static String getString(JsonObject object, String key, String defaultValue) {
		JsonElement value = object.get(key);
		return value == null || !value.isJsonPrimitive() ? defaultValue : value.getAsString();
	}
}
