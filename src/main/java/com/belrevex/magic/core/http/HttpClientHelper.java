package com.belrevex.magic.core.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;

/**
 * One shared HttpClient for HttpUtil. It is built from the JVM's system properties, so the
 * standard http.proxyHost/http.proxyPort (and https.*) settings route every request.
 */
public class HttpClientHelper {

	private static final int CONNECT_TIMEOUT = 10000;
	private static final int SOCKET_TIMEOUT = 20000;

	private static CloseableHttpClient httpClient;

	private static synchronized CloseableHttpClient getHttpClient() {
		if (httpClient == null) {
			RequestConfig config = RequestConfig.custom()
					.setConnectTimeout(CONNECT_TIMEOUT)
					.setConnectionRequestTimeout(CONNECT_TIMEOUT)
					.setSocketTimeout(SOCKET_TIMEOUT).build();
			httpClient = HttpClientBuilder.create().useSystemProperties()
					.setSSLSocketFactory(new PlatformSslSocketFactory())
					.setDefaultRequestConfig(config).build();
		}
		return httpClient;
	}

	/**
	 * The caller reads the entity and then aborts the request, which hands the connection back.
	 */
	public static HttpResponse execute(HttpUriRequest request) throws IOException {
		return getHttpClient().execute(request);
	}

	/**
	 * https sockets from the platform's default SSLSocketFactory, with its host name check.
	 * httpclient's own SSLConnectionSocketFactory cannot be loaded on Android: the platform's
	 * older org.apache.http.conn.ssl verifier classes stand in front of the library's.
	 */
	private static class PlatformSslSocketFactory implements LayeredConnectionSocketFactory {

		@Override
		public Socket createSocket(HttpContext context) throws IOException {
			return new Socket();
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
				InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context)
				throws IOException {
			Socket sock = socket != null ? socket : createSocket(context);
			if (localAddress != null) {
				sock.bind(localAddress);
			}
			sock.connect(remoteAddress, connectTimeout);
			return createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
				throws IOException {
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
					.createSocket(socket, target, port, true);
			SSLParameters params = ssl.getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(params);
			ssl.startHandshake();
			return ssl;
		}
	}
}
