package com.belrevex.magic.core.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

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
}
