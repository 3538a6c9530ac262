/*
 * Shows a page in a ProgressWebView in one of two modes, chosen by whether the starting intent
 * carries extras. With no extras, the intent flags act as a page type: 0 loads the terms page, 1
 * loads the privacy page, and the back button simply finishes. With extras, the notification "id"
 * is fetched on a worker thread and handed to a main-thread Handler, which loads its link and then
 * marks it read in an AsyncTask. The hardware back key replays the back button's click, so both
 * follow whichever action onCreate installed. onDestroy detaches and destroys the web view.
 */
package com.belrevex.magic.view.register;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.core.Logger;
import com.belrevex.magic.core.MCException;
import com.belrevex.magic.core.ProgressHelper;
import com.belrevex.magic.core.ToastHelper;
import com.belrevex.magic.mediator.NotificationMediator;
import com.belrevex.magic.model.LepaoMessage;
import com.belrevex.magic.view.home.SplashActivity;

public class WebviewActivity extends BaseActivity {
	private Activity context = this;
	private ProgressWebView webView;
	private LinearLayout layoutContainer;
	private ImageButton backButton;
	private TextView titleView;
	private NotificationMediator messageMediator;
	/**
	 * Holds the intent flags, used as a page selector: 0 is terms, 1 is privacy, and any other
	 * value loads nothing and keeps the layout's title.
	 */
	private int pageType;
	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread creating
	 * the activity, the main thread here. "what" 0 carries a LepaoMessage that may be null; "what"
	 * 1 carries error text. Both cases close the progress dialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ProgressHelper.dismiss();
			switch (msg.what) {
			case 0:
				LepaoMessage message = (LepaoMessage) msg.obj;
				if (null != message) {
					Logger.debug("WebviewActivity", "url: " + message.getLinkUrl());
					webView.loadUrl(message.getLinkUrl());
					
					// Marks the message read only after a successful fetch, using the notification
					// id from the message itself.
					markMessageRead(message.getUserNotificationId());
				} else {
					ToastHelper.showToast(R.string.message_get_failed, context);
				}
				break;
			case 1:
				// Shows the exception message, which may be null, from loadMessage.
				ToastHelper.postToast((String) msg.obj, context);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.webview);
		messageMediator = (NotificationMediator) singletonLocator.getService("messageMediator");
		
		// SettingsAboutActivity sets these flags to FLAG_CLAUSE (0) or FLAG_PRIVACY (1).
		pageType = getIntent().getFlags();
		Bundle args = getIntent().getExtras();
		// Must run before configureWebSettings and any load, since both use webView and titleView.
		bindViews();
		configureWebSettings();
		// Any extras at all select message mode; a missing "from" or "id" key reads as 0 through
		// getInt.
		if (args == null) {
			loadPageByType();
			bindBackButtonFinish();
		} else {
			int from = args.getInt("from");
			int messageId = args.getInt("id");
			
			titleView.setText(R.string.home_menu_message);
			loadMessage(messageId);
			setBackButtonAction(from);
		}
	}

	/**
	 * A failure only prints a stack trace; the Boolean result is not passed back to the UI.
	 */
	private void markMessageRead(final int messageId) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				Boolean success = true;
				try {
					messageMediator.markRead(messageId);
				} catch (MCException e) {
					e.printStackTrace();
					success = false;
				}
				
				return success;
			}
		}.execute();
	}
	
	/**
	 * Shows a loading dialog, then calls the mediator on a plain thread and posts the outcome to
	 * the handler, which dismisses the dialog.
	 */
	private void loadMessage(final int messageId) {
		ProgressHelper.show(
				getString(R.string.common_loading), context, true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					LepaoMessage message = messageMediator
							.getNotification(messageId);
					handler.sendMessage(handler.obtainMessage(0, message));
				} catch (MCException e) {
					e.printStackTrace();
					handler.sendMessage(handler.obtainMessage(1, e.getMessage()));
				}
			}
		}).start();
	}

	/**
	 * With from 3, the activity restarts SplashActivity as a MAIN/LAUNCHER intent whose "from"
	 * extra is 5, then finishes. Any other value only finishes.
	 */
	private void setBackButtonAction(final int from) {
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (from) {
				case 3:// 通过启动页重新打开应用
					Intent intent = new Intent();

					intent.setAction("android.intent.action.MAIN");
					intent.addCategory("android.intent.category.LAUNCHER");
					intent.setClass(context, SplashActivity.class);
					Bundle args = new Bundle();
					args.putInt("from", 5);
					intent.putExtras(args);
					startActivity(intent);
					finish();
					break;
				default:
					finish();
					break;
				}
			}
		});
	}

	private void loadPageByType() {
		switch (pageType) {
		case 0:
			titleView.setText(R.string.register_clause);
			webView.loadUrl("http://www.brand.example/use_confer.html");// 打开服务条款页面
			break;
		case 1:
			titleView.setText(R.string.register_privavy);
			webView.loadUrl("http://www.brand.example/privacy_confer.html");// 打开隐私政策页面
			break;
		}
	}

	/**
	 * Wide viewport plus overview mode fits the page to the screen width. Zoom uses built-in
	 * controls, and JavaScript is on.
	 */
	private void configureWebSettings() {
		WebSettings settings = webView.getSettings();
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setJavaScriptEnabled(true);
	}

	private void bindViews() {
		backButton = (ImageButton) findViewById(R.id.back);
		layoutContainer = (LinearLayout) findViewById(R.id.layout);
		titleView = (TextView) findViewById(R.id.title);
		webView = (ProgressWebView) findViewById(R.id.webview);
	}

	private void bindBackButtonFinish() {
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Returns true so the key is consumed after the button's listener runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			backButton.performClick();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			// Removes the view from its container before clearing the cache and destroying it.
			layoutContainer.removeView(webView);
			webView.clearCache(true);
			webView.destroy();
		}
		super.onDestroy();
	}
}
