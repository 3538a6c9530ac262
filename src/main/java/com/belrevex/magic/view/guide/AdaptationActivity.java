/*
 * Shows a help page in a WebView with zoom, wide viewport and JavaScript turned on. A loading
 * dialog is shown while the page loads resources and dismissed when the page finishes. The
 * hardware back key and the on-screen back button both finish the activity. On destroy, the
 * WebView is removed from its container, its cache is cleared and it is destroyed.
 */
package com.belrevex.magic.view.guide;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrevex.magic.R;
import com.belrevex.magic.core.ProgressHelper;

public class AdaptationActivity extends Activity {
	private Activity activity = this;
	private WebView webView;
	private ImageButton backButton;
	private LinearLayout webContainer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		
		initViews();
		bindBackButton();
	}
	
	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.back);
		webContainer = (LinearLayout) findViewById(R.id.layout);
		((TextView) findViewById(R.id.title)).setText(R.string.help_adaptation);
		
		webView = (WebView) findViewById(R.id.webview);
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptEnabled(true);
		webView.loadUrl("http://fitness.example/adaptation-mobile.html");
		
		// onLoadResource runs for each resource the page requests, so show is called repeatedly
		// during a load; onPageFinished dismisses the dialog once the page is done.
		webView.setWebViewClient(new WebViewClient(){

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
				ProgressHelper.show(getString(R.string.common_loading), activity, true);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				ProgressHelper.dismiss();
			}
			
		});
	}
	
	private void bindBackButton() {
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK: {
        	// Back is routed through the button's click so both paths share finish(); returning
        	// true consumes the key so the default back handling does not also run.
        	backButton.performClick();
        	return true;
        }
        }
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	protected void onDestroy() {
		if (webView != null) {
			// The WebView is detached from its parent before clearCache and destroy, so it is no
			// longer in the layout when it is released; the null check covers the case where
			// initViews never assigned it.
			webContainer.removeView(webView);
			webView.clearCache(true);
			webView.destroy();
		}
		super.onDestroy();
	}
}
