/*
 * Shares a text and an image to Sina Weibo, first running single sign-on authorization when no
 * stored token is still valid. onCreate reads the imagePath and content extras and registers the
 * share API, then either shares at once or starts authorization through SsoHandler. The SSO result
 * must be passed back through onActivityResult, and the listener then stores the token and shares,
 * or shows a toast and finishes. The Weibo client's reply comes back as a new intent, which
 * onNewIntent hands to the share API, and that call ends in onResponse, which shows a toast and
 * closes the screen.
 */
package com.belrevex.magic.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrevex.magic.R;
import com.belrevex.magic.core.Logger;
import com.belrevex.magic.core.ToastHelper;
import com.belrevex.magic.util.AccessTokenKeeper;
import com.belrevex.magic.util.BitmapUtil;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

public class SinaWeiboAuthActivity extends Activity implements IWeiboHandler.Response {

    private WeiboAuth weiboAuth;

    /**
     * Stays null when a stored token was valid at start, so onActivityResult has to check it
     * before forwarding.
     */
    private SsoHandler ssoHandler;

    private IWeiboShareAPI shareApi;

    /**
     * Gives the inner listener this activity for toasts and token storage without writing the
     * outer-class qualifier.
     */
    private Activity activity = this;

    private String imagePath;

    /**
     * May be null, and shareToWeibo then puts in a default text.
     */
    private String content;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sina_weibo_auth);

        imagePath = getIntent().getStringExtra("imagePath");
        content = getIntent().getStringExtra("content");

        shareApi = WeiboShareSDK.createWeiboAPI(this, "YOUR_SINA_WEIBO_APP_KEY");
        // Registration happens here, before any path can reach shareApi.sendRequest.
        shareApi.registerApp();

        // A token kept from an earlier authorization skips the SSO step when isSessionValid still
        // accepts it.
        Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(this);
        if(accessToken != null && accessToken.isSessionValid()) {
            shareToWeibo(this, imagePath, content);
        } else {
            //授权环境
            weiboAuth = new WeiboAuth(this, "YOUR_SINA_WEIBO_APP_KEY",
                    "http://www.sportapp.example",
                    "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
            // The handler keeps the pending authorization and only completes it when
            // authorizeCallBack receives the matching activity result.
            ssoHandler = new SsoHandler(SinaWeiboAuthActivity.this, weiboAuth);
            ssoHandler.authorize(new SsoAuthListener());
        }
    }

    private void shareToWeibo(Activity activity, String imgPath, String content) {
        Logger.info("SinaWeiboAuthActivity", "imgPath = " + imgPath);
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        TextObject textObject = new TextObject();

        // A null content becomes the app name string followed by the fixed site address; an empty
        // string is sent as it is.
        textObject.text = content == null ? getString(R.string.app_name_lepao_sport)
                + "http://www.sportapp.example" : content;
        weiboMessage.textObject = textObject;

        ImageObject imageObject = new ImageObject();
        Bitmap imgBitmap = BitmapUtil.readBitmap(imgPath);
        imageObject.setImageObject(imgBitmap);
        weiboMessage.imageObject = imageObject;

        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // The current time in milliseconds gives the request its transaction string.
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;
        shareApi.sendRequest(request);
        imgBitmap.recycle();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ssoHandler is only set on the authorization path, so results that arrive after a direct
        // share are passed only to the superclass.
        if(ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    class SsoAuthListener implements WeiboAuthListener {

        // do share if authorization is success
        @Override
        public void onComplete(Bundle values) {
            // The token is rebuilt from the bundle that the SSO flow returns, and only a valid
            // session is saved and used.
            Oauth2AccessToken oauth2AccessToken = Oauth2AccessToken.parseAccessToken(values);
            if (oauth2AccessToken.isSessionValid()) {
                //保存Token
                AccessTokenKeeper.writeAccessToken(activity, oauth2AccessToken);
                // Show the success of authorization
                ToastHelper.showToast(R.string.share_auth_success, activity);
                shareToWeibo(activity, imagePath, content);
            } else {
                // An invalid token is reported with any error code from the bundle appended, for
                // example the fail text plus " code: " and that code.
                String code = values.getString("code");
                String flag = getString(R.string.share_auth_fail);
                if (!TextUtils.isEmpty(code)) {
                    flag = flag + " code: " + code;
                }
                ToastHelper.showToast(flag, activity);
                finish();
            }
        }

        @Override
        public void onCancel() {
            // Cancelling ends the screen, because the share needs a token.
            ToastHelper.showToast(R.string.share_auth_cancel, activity);
            finish();
        }

        @Override
        public void onWeiboException(WeiboException e) {
            e.printStackTrace();
            ToastHelper.showToast(R.string.share_auth_exception, activity);
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The reply is delivered to this activity as the IWeiboHandler.Response, so it ends up in
        // onResponse.
        shareApi.handleWeiboResponse(intent, this);
    }

    @Override
    public void onResponse(BaseResponse baseResponse) {
        Logger.info("SinaWeiboAuthActivity", "onResponse performed");
        // The codes 0, 1 and 2 show the success, cancel and fail messages. Any other code shows no
        // toast, but the screen still finishes.
        switch (baseResponse.errCode) {
            case 0:
                ToastHelper.showToast(R.string.share_success, this);
                break;
            case 1:
                ToastHelper.showToast(R.string.share_cancel, this);
                break;
            case 2:
                ToastHelper.showToast(R.string.share_fail, this);
                break;
        }
        finish();
    }

}
