package com.belrevex.magic.view.welcome;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belrevex.magic.R;
import com.belrevex.magic.core.Logger;
import com.belrevex.magic.core.ProgressHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class QQLoginAuthActivity extends Activity {

	private Activity activity;
	private ImageButton backButton;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		setContentView(R.layout.qq_login_auth);
		initViews();
		bindBackButton();
	}

	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.back);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.account_login_qq1);
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {

			/**
			 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView,
			 *      java.lang.String)
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Logger.info("QQLoginAuthActivity.shouldOverrideUrlLoading", "url = " + url);
				// Only a redirect carrying a token is parsed; any other URL goes straight to
				// default handling.
				if (url.startsWith("auth://tauth.qq.com/") && url.indexOf("access_token") != -1) {
					String hash = url.substring(url.indexOf("#") + 1);
					String[] params = hash.split("&");
					Map<String, String> paramsMap = new HashMap<String, String>();
					for (int i = 0; i < params.length; i++) {
						String[] pair = params[i].split("=");
						// A piece that does not split into exactly one key and one value, such as
						// "flag" or "a=b=c", is skipped rather than stored.
						if (pair.length == 2) {
							paramsMap.put(pair[0], pair[1]);
						}
					}
					// Only ret "0" goes on to the openid request; any other value leaves the page
					// as it is.
					if (paramsMap.get("ret").equals("0")) {
						String access_token = paramsMap.get("access_token");
						String expires_in = paramsMap.get("expires_in");
						String openid = paramsMap.get("openid");
						Logger.info("QQLoginAuthActivity", "access_token received");
						Logger.info("QQLoginAuthActivity", "expires_in = " + expires_in);
						Logger.info("QQLoginAuthActivity", "openid = " + openid);
						// The openid from the fragment is only logged; the openid returned to the
						// caller comes from the graph lookup.
						requestOpenId(access_token, expires_in);
					}
				}
				// The superclass result is returned in every case, so even the token redirect is
				// not marked as handled here.
				return super.shouldOverrideUrlLoading(view, url);
			}
			
			/**
			 * @see android.webkit.WebViewClient#shouldOverrideKeyEvent(android.webkit.WebView,
			 *      android.view.KeyEvent)
			 */
			@Override
			public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
				Logger.info("QQLoginAuthActivity.shouldOverrideKeyEvent", "");
				return super.shouldOverrideKeyEvent(view, event);
			}
			
			/**
			 * @see android.webkit.WebViewClient#onReceivedSslError(android.webkit.WebView,
			 *      android.webkit.SslErrorHandler,
			 *      android.net.http.SslError)
			 */
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				Logger.info("QQLoginAuthActivity.onReceivedSslError", "");
				super.onReceivedSslError(view, handler, error);
			}
			
			/**
			 * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView,
			 *      java.lang.String, android.graphics.Bitmap)
			 */
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Logger.info("QQLoginAuthActivity.onPageStarted", "url = " + url);
				super.onPageStarted(view, url, favicon);
			}
			
			/**
			 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
			 */
			@Override
			public void onPageFinished(WebView view, String url) {
				Logger.info("QQLoginAuthActivity.onPageFinished", "url = " + url);
				super.onPageFinished(view, url);
				
				// The dialog is dismissed after each page load, not only after the first.
				ProgressHelper.dismiss();
			}
		});
		
		try {
			// The redirect URI is percent-encoded because it goes in a query parameter, and it
			// must match the prefix checked in shouldOverrideUrlLoading.
			String redirect_uri = URLEncoder.encode("auth://tauth.qq.com/", "UTF-8");
			
			String url = "https://openmobile.qq.com/oauth2.0/m_authorize?response_type=token&scope=get_user_info&client_id=YOUR_QQ_APP_ID&redirect_uri=" + redirect_uri + "&display=mobile";
			// The dialog is shown before loadUrl, so it is already up when onPageFinished
			// dismisses it.
			ProgressHelper.show(activity, null, "loading...", false, false);
			Logger.info("QQLoginAuthActivity", "init url = " + url);
			this.webView.loadUrl(url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	private void requestOpenId(final String access_token, final String expires_in) {
		new AsyncTask<Object, String, String>() {
			
			/**
			 * @see android.os.AsyncTask#doInBackground(Params[])
			 */
			@Override
			protected String doInBackground(Object... params) {
				// openid stays null unless the status is 200 and the body parses, and every
				// exception is caught, so each failure reaches onPostExecute as null.
				String openid = null;
				try {
					String url = "https://graph.qq.com/oauth2.0/me?access_token=" + access_token;
					HttpGet get = new HttpGet(url);
					HttpResponse response = new DefaultHttpClient().execute(get);
					int code = response.getStatusLine().getStatusCode();
					if (code == 200) {
						String data = EntityUtils.toString(response.getEntity());
						Logger.info("QQLoginAuthActivity", "data = " + data);
						// The slice keeps the text from the first "{" through the first "}"; for
						// example, callback( {"client_id":"x","openid":"y"} ); becomes
						// {"client_id":"x","openid":"y"}.
						String jsonStr = data.substring(data.indexOf("{"), data.indexOf("}") + 1);
						Logger.info("QQLoginAuthActivity", "jsonStr = " + jsonStr);
						JSONObject json = new JSONObject(jsonStr);
						openid = json.getString("openid");
						Logger.info("QQLoginAuthActivity", "openid = " + openid);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return openid;
			}
			
			/**
			 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
			 */
			@Override
			protected void onPostExecute(String openid) {
				// access_token and expires_in are the final parameters of requestOpenId, captured
				// by this anonymous task.
				if (openid != null) {
					Intent data = new Intent();
					data.putExtra("access_token", access_token);
					data.putExtra("expires_in", expires_in);
					data.putExtra("openid", openid);
					// Result code 10 is the value WelcomeActivity checks for under request code 0.
					setResult(10, data);
				}
				finish();
			}
		}.execute();
	}
	
	private void bindBackButton() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Hardware Back uses the back button's listener, which finishes without setting a
			// result.
			backButton.performClick();
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
