/*
 * A WebView that widens onScrollChanged to public and otherwise passes each scroll change straight
 * to the superclass.
 */
package com.belrevex.magic.component.webview;

import android.content.Context;
import android.webkit.WebView;

public class ScrollWebView extends WebView {

	public ScrollWebView(Context context) {
		super(context);
	}

	
	@Override
    public void onScrollChanged(int l, int t,int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

    }

}
