/*
 * Shows a fixed product web page inside the app, with JavaScript and pinch zoom enabled. The
 * activity registers itself with the application so it can be closed as part of
 * finishAllActivities.
 */
package com.belrevex.magic.view.shop;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.view.register.ProgressWebView;

/**
 * @Description:  手环淘宝店
 * @File: ShopBraceletDetailActivity.java
 */
public class ShopBraceletDetailActivity extends BaseActivity {
	private ProgressWebView webView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_bracelet_detail);
		initWebView();
		// Registration lets other screens, such as the order-submit flow, close this page through
		// finishAllActivities.
		MainApplication.getInstance().addActivity(this);
	}
	
	private void initWebView(){
		webView = (ProgressWebView) findViewById(R.id.shop_webView);
	    WebSettings setting = webView.getSettings();  
	    // Wide viewport plus overview mode makes the page load zoomed out to fit the screen width.
	    setting.setUseWideViewPort(true);  
	    setting.setLoadWithOverviewMode(true); 
	    setting.setSupportZoom(true);
	    setting.setBuiltInZoomControls(true);
	    setting.setJavaScriptEnabled(true); 
	    // loadUrl is asynchronous, so the client set on the next line still handles this load's
	    // redirects.
	    webView.loadUrl("http://item.taobao.com/item.htm?id=37370442077");
	    // A plain WebViewClient keeps link navigation inside this view instead of handing URLs to
	    // an external browser.
	    webView.setWebViewClient(new WebViewClient()  
	    {
	    });  
	}
	
	/**
	 * Takes a View as a layout click handler requires. Nothing in this class sets it as a
	 * listener.
	 */
	public void onClickBack(View view){
		this.finish();
	}
}
