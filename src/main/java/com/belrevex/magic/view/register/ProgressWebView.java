/*
 * A WebView that draws a 5-pixel horizontal ProgressBar across its top while a page loads, driven
 * by its own WebChromeClient. The bar is a child placed by absolute coordinates, so
 * onScrollChanged moves it to the current scroll offset to keep it at the visible top.
 */
package com.belrevex.magic.view.register;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

/**
 * webview 进度条
 */
public class ProgressWebView extends WebView {

	private ProgressBar progressBar;

	@SuppressWarnings("deprecation")
	public ProgressWebView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// 设置自定义进度加载条
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		// Full width, 5 px high, at x 0 and y 0 in the WebView's absolute layout.
		progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutParams.FILL_PARENT, 5, 0, 0));
		// Added as a child view. The chrome client set next updates it, and replacing that client
		// later stops the updates.
		addView(progressBar);
		// 设置客户端
		setWebChromeClient(new ProgressChromeClient());
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		@SuppressWarnings("deprecation")
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) progressBar
				.getLayoutParams();
		// The scroll offsets become the bar's position, so scrolling to y 300 puts the bar at y
		// 300, the top of what is shown.
		lp.x = l;
		lp.y = t;
		progressBar.setLayoutParams(lp);
		super.onScrollChanged(l, t, oldl, oldt);
	}

	public class ProgressChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// A value of 100 hides the bar; any lower value shows it again and sets its progress.
			if (newProgress == 100) {
				progressBar.setVisibility(GONE);
			} else {
				if (progressBar.getVisibility() == GONE)
					progressBar.setVisibility(VISIBLE);
				progressBar.setProgress(newProgress);
			}
			super.onProgressChanged(view, newProgress);
		}
	}

}
