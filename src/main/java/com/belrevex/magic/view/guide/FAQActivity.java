/*
 * Shows the help FAQ in a WebView and picks a Chinese or English page from the device locale. A
 * loading dialog is shown as resources load and dismissed when a page finishes. The URL of the
 * last finished page is kept in currentUrl. On the adaptation page, the on-screen back button and
 * the hardware back key, which goes through it, reload the FAQ page instead of closing the
 * activity.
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
import com.belrevex.magic.core.Logger;
import com.belrevex.magic.core.ProgressHelper;
import com.belrevex.magic.util.LanguageUtil;

public class FAQActivity extends Activity {
    private Activity activity = this;
    private WebView webView;
    private LinearLayout contentLayout;
    private ImageButton backButton;
    private String currentUrl;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        initViews();
        initListeners();
    }

    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.back);
        contentLayout = (LinearLayout) findViewById(R.id.layout);
        ((TextView) findViewById(R.id.title)).setText(R.string.help_faq);
        webView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        // 设置可以自适应屏幕
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // 设置支持缩放
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        // 支持javascript
        webSettings.setJavaScriptEnabled(true);
        // 加载页面
        webView.loadUrl(getFaqUrl());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                Logger.info("FAQActivity", "onLoadResource: url = " + url);
                // onLoadResource fires for each resource of a page, so show can be called several
                // times per page load; onPageFinished dismisses it.
                ProgressHelper.show(getString(R.string.common_loading), activity, true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Logger.info("FAQActivity", "onPageFinished: url = " + url);
                // Set only when a page finishes, so while a page is still loading, currentUrl
                // still holds the previous page.
                currentUrl = url;
                ProgressHelper.dismiss();
            }
        });
    }

    private void initListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // This is an exact string match, so the same page reached with a query string or
                // fragment would close the activity instead.
                if (currentUrl != null && currentUrl.equals("http://help.example/adaptation-mobile.html")) {
                    webView.loadUrl(getFaqUrl());
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Returning true consumes the key, so WebView history is never walked; the back
            // button's rule alone decides the result.
            backButton.performClick();
            return true;
        default:
            return super.onKeyDown(keyCode, event);
        }
    }

    protected void onDestroy() {
        if (webView != null) {
            // Detaches the WebView from its parent and clears its cache, including disk files,
            // before destroying it.
            contentLayout.removeView(webView);
            webView.clearCache(true);
            webView.destroy();
        }
        super.onDestroy();
    }

    private String getFaqUrl() {
        // The check tests for "zh" anywhere in the lowercased locale string, so "zh_CN" and
        // "zh_TW" both get the Chinese page and every other locale gets the English one.
        String url = LanguageUtil.getLocaleLanguage().toLowerCase().contains("zh") ? "http://help.example/faq-mobile.html"
                : "http://help.example/faq-mobile-english.html";
        return url;
    }
}
