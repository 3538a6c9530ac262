/*
 * Sends form-encoded POST requests and turns the reply into a data string or an MCException.
 * postWithParams pairs keys with values, adds a platform field and hands the map to postAndParse.
 * postAndParse and postRaw share the same steps: check connectivity, encode every entry as a UTF-8
 * form field, execute through HttpClientHelper and read the body only on status 200. They differ
 * only at the end, where postAndParse passes the body to parseResponse and postRaw returns it as
 * is. Send failures and non-200 replies leave the body empty, which parseResponse turns into code
 * -1.
 */
package com.belrevex.magic.core.http;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.core.Logger;
import com.belrevex.magic.core.MCException;
import com.belrevex.magic.core.exception.MCNetworkException;
import com.belrevex.magic.util.NetUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HttpUtil 封装网络提交类
 * 
 */
public class HttpUtil {

	/**
	 * If the UTF-8 decoding step throws UnsupportedEncodingException, the input string is returned
	 * unchanged.
	 */
	public static String urlDecode(String data) {
		String result = data;
		try {
			result = URLDecoder.decode(result, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return result;
	}

	public static String postWithParams(String url, String[] keys,
			Object[] values) throws MCException {
		Map<String, Object> params = null;
		// If either array is null no map is built, so the request goes out with no form fields at
		// all, not even the platform field.
		if (null != keys && null != values) {
			if (keys.length != values.length) {
				throw new RuntimeException(
						"keys and values must have same size.");
			}
			params = new HashMap<String, Object>();
			// Put before the caller's pairs, so a caller key "genus" replaces this value, and a
			// repeated key keeps its last value.
			params.put("genus", "android");
			for (int i = 0; i < keys.length; i++) {
				params.put(keys[i], values[i]);
			}
		}
		return postAndParse(url, params);
	}

	public static String postAndParse(String url, Map<String, Object> params) throws MCException {
		if (!NetUtil.isNetworkAvailable(MainApplication.getInstance())) {
			Logger.info("HTTP", "network error");
			throw new MCNetworkException();
		}
		Logger.info("HTTP", "post: url=" + url + " params= " + params);
		long now = System.currentTimeMillis();
		HttpPost post = null;
		HttpResponse response = null;
		String result = "";
		post = new HttpPost(url);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		if (params != null) {
			Set<String> keySet = params.keySet();
			for (String key : keySet) {
				// Null values are sent as empty strings; every other value is sent as its
				// toString().
				String value = params.get(key) == null ? "" : params.get(key)
						.toString();
				nvps.add(new BasicNameValuePair(key, value));
			}
		}
		try {
			post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			response = HttpClientHelper.execute(post);
			// Any other status, or any exception while sending or reading, leaves result as the
			// empty string instead of propagating.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = EntityUtils.toString(response.getEntity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (post != null) {
				// Runs on both the success and failure paths; by then the body has already been
				// copied into result.
				post.abort();
			}
		}
		Logger.info("HTTP", "time:" + (System.currentTimeMillis() - now));
		Logger.info("HTTP", "response:" + result);
		return parseResponse(result);
	}

	/**
	 * Expects an object such as {"ret":1,"data":...}: ret 1 returns data via getString, or null
	 * when data is absent or JSON null. Any other ret throws with the server's code, or -1 if
	 * there is no code. An empty or unparsable body, a missing ret or a non-integer code all give
	 * -1.
	 */
	public static String parseResponse(String result) throws MCException {
		if (null == result || "".equals(result)) {
			throw new MCException(-1);
		}
		try {
			JSONObject json = new JSONObject(result);
			int ret = json.getInt("ret");
			if (ret == 1) {
				return json.isNull("data") ? null : json.getString("data");
			} else {
				if (!json.isNull("code")) {
					throw new MCException(json.getInt("code"));
				}
				throw new MCException(-1);
			}
		} catch (JSONException e) {
			throw new MCException(-1);
		}
	}

	/**
	 * Follows the same request steps as postAndParse but skips parsing, so a non-200 reply or a
	 * send failure returns the empty string instead of throwing.
	 */
	public static String postRaw(String url, Map<String, Object> params) throws MCException {
		if (!NetUtil.isNetworkAvailable(MainApplication.getInstance())) {
			Logger.info("HTTP", "network error");
			throw new MCNetworkException();
		}
		Logger.info("HTTP", "post: url=" + url + " params= " + params);
		long now = System.currentTimeMillis();
		HttpPost post = null;
		HttpResponse response = null;
		String result = "";
		post = new HttpPost(url);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		if (params != null) {
			Set<String> keySet = params.keySet();
			for (String key : keySet) {
				String value = params.get(key) == null ? "" : params.get(key)
						.toString();
				nvps.add(new BasicNameValuePair(key, value));
			}
		}
		try {
			post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			response = HttpClientHelper.execute(post);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = EntityUtils.toString(response.getEntity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (post != null) {
				post.abort();
			}
		}
		Logger.info("HTTP", "time:" + (System.currentTimeMillis() - now));
		Logger.info("HTTP", "response:" + result);
		return result;
	}

}
