/*
 * Builds a screenshot-based share flow. A screen or ScrollView bitmap is captured on the calling
 * thread, ScreenShot.shootLepao turns it into an image file path inside a background AsyncTask,
 * and a chooser dialog then sends that path to WeChat chat, WeChat Moments, QQ Zone or the Sina
 * Weibo auth activity. Both capture entry points share one static flag that drops new requests
 * while a capture is running, and onPostExecute clears it. Tencent Weibo sharing follows its own
 * path: with no stored access token it only runs authorization, and otherwise it captures and
 * uploads in a single call.
 */
package com.belrevex.magic.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ScrollView;

import com.belrevex.magic.R;
import com.belrevex.magic.core.Logger;
import com.belrevex.magic.core.ProgressHelper;
import com.belrevex.magic.core.ToastHelper;
import com.belrevex.magic.view.SinaWeiboAuthActivity;
import com.belrevex.magic.view.home.ShareListItemAdapter;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.tencent.weibo.sdk.android.api.WeiboAPI;
import com.tencent.weibo.sdk.android.api.util.Util;
import com.tencent.weibo.sdk.android.component.Authorize;
import com.tencent.weibo.sdk.android.component.sso.AuthHelper;
import com.tencent.weibo.sdk.android.component.sso.OnAuthListener;
import com.tencent.weibo.sdk.android.component.sso.WeiboToken;
import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.network.HttpCallback;

import java.util.List;

import org.json.JSONObject;

/**
 * 分享工具，支持微信，QQ，新浪微博
 */
public class ShareUtil {

	private static final String TAG = "ShareUtil";
	
	//快速点击，上一次截屏分享中标志
	private static volatile boolean isPreparingScreenShot = false;

	/**
	 * 准备截屏，后续分享微信和新浪微博
	 * 
	 * @param context
	 */
	public static void prepareScreenShot(Activity context){
		// Passes null content, so the Sina Weibo option later starts its activity without a
		// "content" extra.
		prepareScreenShot(context, null);
	}

	/**
	 * 准备截屏，后续分享微信和新浪微博(包含了分享的内容)
	 * 
	 * @param context
	 * @param content 默认分享内容
	 */
	public static void prepareScreenShot(Activity context, String content) {
		// The check comes before the capture, so a call made while another capture is running
		// takes no screenshot at all.
		if(isPreparingScreenShot)
			return;
		// The bitmap is taken here, before the task starts, while the view is still on screen.
		// Only the shootLepao work runs in the background.
		final Bitmap shoot = ScreenShot.takeScreenShot(context);
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				// The flag is raised here rather than at the check above, so a call that returns
				// early never touches it.
				isPreparingScreenShot = true;
				ProgressHelper.show(context.getString(R.string.share_wait), context, true);
			}

			@Override
			protected String doInBackground(Void... params) {
				// The returned path is handed to onPostExecute. A null path means no file was
				// produced.
				return ScreenShot.shootLepao(context, shoot);
			}

			@Override
			protected void onPostExecute(String imgPath) {
				ProgressHelper.dismiss();
				// The flag is cleared whether or not a path came back. A failed capture therefore
				// frees the next tap but shows no dialog.
				isPreparingScreenShot = false;
				if (imgPath != null) {
					showShareDialog(context, imgPath, content);
				}
			}
		}.execute();
	}
	
	/**
	 * 准备截屏，后续分享微信和新浪微博(包含了分享的内容)
	 * 
	 * @param context
	 * @param content 默认分享内容
	 */
	public static void prepareScrollViewShot(final Activity context, ScrollView view, final String content) {
		if(isPreparingScreenShot)
			return;
		// The same as prepareScreenShot(Activity, String) except that the bitmap covers the whole
		// ScrollView content through takeScrollViewShot.
		final Bitmap shoot = ScreenShot.takeScrollViewShot(view);
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				isPreparingScreenShot = true;
				ProgressHelper.show(context.getString(R.string.share_wait), context, true);
			}

			@Override
			protected String doInBackground(Void... params) {
				return ScreenShot.shootLepao(context, shoot);
			}

			@Override
			protected void onPostExecute(String imgPath) {
				ProgressHelper.dismiss();
				isPreparingScreenShot = false;
				if (imgPath != null) {
					showShareDialog(context, imgPath, content);
				}
			}
		}.execute();
	}

	/**
	 * 打开分享dialog
	 * 
	 * @param context
	 * @param imagePath
	 */
	public static void showShareDialog(final Activity context, final String imagePath) {
		showShareDialog(context, imagePath, null);
	}

	/**
	 * 打开分享dialog
	 * 
	 * @param context
	 * @param imagePath
	 */
	public static void showShareDialog(final Activity context, final String imagePath, final String content) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.share_choose);
		builder.setAdapter(new ShareListItemAdapter(context), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Logger.info(TAG, "which = " + which);
				// The index is the row position in ShareListItemAdapter, so the adapter's row
				// order must match these cases: 0 WeChat chat, 1 WeChat Moments, 2 QQ Zone, 3 Sina
				// Weibo. Any other index does nothing.
				switch (which) {
				case 0:
					shareToWeChat(context, imagePath);
					break;
				case 1:
					shareToWeChatMoments(context, imagePath);
					break;
				case 2:
					shareToQZone(context, imagePath);
					break;
				case 3:
					// Sina Weibo sharing is handed over to SinaWeiboAuthActivity, which reads the
					// "imagePath" extra and, when content is present, the "content" extra.
					if (ShareUtil.isSinaWeiboInstalled(context)) {
						Intent intent = new Intent(context, SinaWeiboAuthActivity.class);
						intent.putExtra("imagePath", imagePath);
						if(content != null)
							intent.putExtra("content", content);
						context.startActivity(intent);
					} else {
						ToastHelper.showToast(R.string.share_sina_weibo_uninstall, context);
					}
					break;
				}
			}
		});
		// The dialog is shown only when ActivityUtil reports the context as running in the
		// foreground. A capture that finishes after the user has left is dropped without a
		// message.
		if (ActivityUtil.isRunningForeground(context, null))
			builder.create().show();
	}

	/**
	 * Registers a listener using APP_KEY, parsed with Long.valueOf so a non-numeric value throws
	 * NumberFormatException, and APP_KEY_SEC from Util.getConfig, then starts authorization. When
	 * the Weibo client is missing or its version does not match, the Authorize activity is opened
	 * with request code 0 instead. Only onAuthPassed stores anything.
	 */
	private static void auth(final Activity activity) {
		AuthHelper.register(activity, Long.valueOf(Util.getConfig().getProperty("APP_KEY")), Util.getConfig()
				.getProperty("APP_KEY_SEC"), new OnAuthListener() {
			@Override
			public void onWeiBoNotInstalled() {
				Intent i = new Intent(activity, Authorize.class);
				activity.startActivityForResult(i, 0);

			}

			@Override
			public void onWeiboVersionMisMatch() {
				Intent i = new Intent(activity, Authorize.class);
				activity.startActivityForResult(i, 0);
			}

			@Override
			public void onAuthFail(int result, String err) {
				// Only the result code is shown. Nothing is saved, so the next shareToTencentWeibo
				// call starts authorization again.
				ToastHelper.showToast("result : " + result, activity);
			}

			@Override
			public void onAuthPassed(String name, WeiboToken token) {
				// ACCESS_TOKEN is the key that shareToTencentWeibo reads to decide between
				// authorizing and uploading. AUTHORIZETIME is stored in whole seconds, for example
				// 1234567 ms gives "1234".
				Util.saveSharePersistent(activity, "ACCESS_TOKEN", token.accessToken);
				Util.saveSharePersistent(activity, "EXPIRES_IN", String.valueOf(token.expiresIn));
				Util.saveSharePersistent(activity, "OPEN_ID", token.openID);
				Util.saveSharePersistent(activity, "REFRESH_TOKEN", "");
				Util.saveSharePersistent(activity, "CLIENT_ID", Util.getConfig().getProperty("APP_KEY"));
				Util.saveSharePersistent(activity, "AUTHORIZETIME", String.valueOf((System.currentTimeMillis() / 1000L)));				
			}
		});
		AuthHelper.auth(activity, "");
	}

	/**
	 * 分享到微信
	 * 
	 * @param context
	 * @param imgPath
	 */
	private static void shareToWeChat(Context context, String imgPath) {
		Logger.info(TAG, "shareToWX:imgPath = " + imgPath);

		// The API object is created and registered again on every call, with the same app id for
		// both steps.
		IWXAPI weixin = WXAPIFactory.createWXAPI(context, "YOUR_WEIXIN_APP_ID", false);
		weixin.registerApp("YOUR_WEIXIN_APP_ID");

		if (!weixin.isWXAppInstalled()) {
			ToastHelper.showToast(R.string.share_wexin_uninstall, context);
		} else {
			WXImageObject imgObj = new WXImageObject();
			imgObj.setImagePath(imgPath);

			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imgObj;

			// The full image is decoded, stretched to 150 by 200 pixels whatever its aspect ratio,
			// and then recycled. Only the thumbnail's bytes go into the message; the full image
			// travels by path through WXImageObject.
			Bitmap bmp = BitmapUtil.readBitmap(imgPath);
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE_WIDTH, THUMB_SIZE_HEIGHT, true);
			bmp.recycle();
			msg.thumbData = BitmapUtil.bmpToByteArray(thumbBmp, true);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The timestamp suffix gives each request its own transaction string.
			req.transaction = buildTransaction("img");
			req.message = msg;
			// The session scene is the only difference from shareToWeChatMoments, which uses the
			// timeline scene.
			req.scene = SendMessageToWX.Req.WXSceneSession;
			weixin.sendReq(req);
			Logger.info(TAG, "分享成功");
		}
	}

	/**
	 * 分享到微信朋友圈
	 * 
	 * @param context
	 * @param imgPath
	 */
	private static void shareToWeChatMoments(Context context, String imgPath) {
		// Identical to shareToWeChat apart from the log text and the scene set below.
		Logger.info(TAG, "shareToWXFriend:imgPath = " + imgPath);

		IWXAPI weixin = WXAPIFactory.createWXAPI(context, "YOUR_WEIXIN_APP_ID", false);
		weixin.registerApp("YOUR_WEIXIN_APP_ID");

		if (!weixin.isWXAppInstalled()) {
			ToastHelper.showToast(R.string.share_wexin_uninstall, context);
		} else {
			WXImageObject imgObj = new WXImageObject();
			imgObj.setImagePath(imgPath);

			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imgObj;

			Bitmap bmp = BitmapUtil.readBitmap(imgPath);
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE_WIDTH, THUMB_SIZE_HEIGHT, true);
			bmp.recycle();
			msg.thumbData = BitmapUtil.bmpToByteArray(thumbBmp, true);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("img");
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
			weixin.sendReq(req);
			Logger.info(TAG, "分享成功");
		}
	}

	/**
	 * 分享到QQ空间
	 * 
	 * @param activity
	 * @param imgPath
	 */
	private static void shareToQZone(Activity activity, String imgPath) {
		Logger.info(TAG, "shareToQZone:imgPath = " + imgPath);

		// QQ is detected by its launcher package before any Tencent instance is created.
		if (!isQQInstalled(activity)) {
			ToastHelper.showToast(R.string.share_qq_uninstall, activity);
		} else {
			// The local image path travels in the "imageLocalUrl" entry of the bundle. Results go
			// to BaseUiListener, which only logs them.
			Tencent mTencent = Tencent.createInstance("YOUR_TENCENT_APP_ID", activity);
			Bundle params = new Bundle();
			params.putString("appName", activity.getString(R.string.app_name_lepao));
			params.putInt("req_type", 5);
			params.putString("imageLocalUrl", imgPath);
			params.putInt("cflag", 1);
			mTencent.shareToQQ(activity, params, new BaseUiListener());
		}
	}

	/**
	 * Every callback only logs. Completion, error and cancel are never shown to the user and never
	 * change any state here.
	 */
	private static class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(Object response) {
			Logger.info(TAG, "onComplete");
			if (response instanceof JSONObject) {
				Logger.info(TAG, "response = " + ((JSONObject) response).toString());
			}
		}

		@Override
		public void onError(UiError e) {
			Logger.info(TAG, "onError:code:" + e.errorCode + "+msg:" + e.errorMessage + "+ detail:" + e.errorDetail);
		}

		@Override
		public void onCancel() {
			Logger.info(TAG, "onCancel");
		}
	};

	private static String buildTransaction(final String type) {
		// A null type returns the bare milliseconds. For example, "img" at 1234 ms gives
		// "img1234".
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	/**
	 * Lists the activities that answer the launcher intent and stops at the first one from package
	 * com.tencent.mobileqq. An installed app without a launcher activity is not detected.
	 */
	public static boolean isQQInstalled(Context context) {
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> pinfo = context.getPackageManager().queryIntentActivities(intent, 0);
		boolean hasInstalledQQ = false;
		for (int i = 0; i < pinfo.size(); i++) {
			if (pinfo.get(i).activityInfo.packageName.equals("com.tencent.mobileqq")) {
				hasInstalledQQ = true;
				break;
			}
		}
		return hasInstalledQQ;
	}

	/**
	 * 分享到腾讯微博
	 * 
	 * @param activity
	 */
	public static void shareToTencentWeibo(final Activity activity) {
		// When the stored token is empty, this call only starts authorization. Nothing is shared,
		// so the user must trigger the share again after authorizing.
		final String token = Util.getSharePersistent(activity, "ACCESS_TOKEN");
		if ("".equals(token)) {
			auth(activity);
		} else {
			AccountModel accountModel;
			accountModel = new AccountModel(token);
			WeiboAPI weiboAPI = new WeiboAPI(accountModel);

			// Capture, file writing and decoding back into a Bitmap for addPic all run on the
			// calling thread here. The isPreparingScreenShot flag is not used on this path.
			final String imgPath = ScreenShot.shootLepao(activity, ScreenShot.takeScreenShot(activity));
			Bitmap bmp = BitmapFactory.decodeFile(imgPath);
			weiboAPI.addPic(activity, activity.getString(R.string.app_name_lepao), "json", 0, 0, bmp, 1, 0,
					new HttpCallback() {
						@Override
						public void onResult(Object object) {
						}
					}, null, 4);
		}
	}

	/**
	 * Uses the same launcher-activity scan as isQQInstalled, matching package com.sina.weibo.
	 */
	public static boolean isSinaWeiboInstalled(Context context) {
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> pinfo = context.getPackageManager().queryIntentActivities(intent, 0);
		boolean hasInstalledSinaWeibo = false;
		for (int i = 0; i < pinfo.size(); i++) {
			if (pinfo.get(i).activityInfo.packageName.equals("com.sina.weibo")) {
				hasInstalledSinaWeibo = true;
				break;
			}
		}
		return hasInstalledSinaWeibo;
	}

	// 微信缩略图大小
	private static final int THUMB_SIZE_WIDTH = 150;

	/**
	 * Together with THUMB_SIZE_WIDTH, gives the fixed 150 by 200 pixel thumbnail used by both
	 * WeChat methods. Static constants can be declared after the methods that use them.
	 */
	private static final int THUMB_SIZE_HEIGHT = 200;
}
