/*
 * Collects a phone number for a password reset, asks the user mediator on a background task to
 * send a code to it, and on success opens the phone-number verification screen with that number
 * and closes itself. The back button only finishes the activity; the next button starts the
 * request. The typed number is kept in a field so the background call and the success handler read
 * the same value that passed the empty check.
 */
package com.belrevex.magic.view.login;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.core.MCException;
import com.belrevex.magic.core.ProgressHelper;
import com.belrevex.magic.core.ToastHelper;
import com.belrevex.magic.mediator.UserMediator;
import com.belrevex.magic.view.register.ValidPhoneNumberActivity;

public class LoginPwResetActivity extends BaseActivity implements OnClickListener {
    
    protected UserMediator userMediator;
    
    private Button backButton;
    
    private Button nextButton;
    
    private Context context = this;
    
    private EditText phoneEditText;
    
    /**
     * Set from the input on each next-button press, then read by both the background call and the
     * success handler.
     */
    private String phoneNumber = "";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched by the key "userMediator" from the locator inherited from BaseActivity, before
        // any click can reach requestPasswordReset.
        userMediator = (UserMediator) singletonLocator.getService("userMediator");
        setContentView(R.layout.login_pw_reset);
        backButton = (Button) findViewById(R.id.reg_back_btn);
        backButton.setOnClickListener(this);
        initViews();
    }
    
    public void initViews() {
        nextButton = (Button) findViewById(R.id.next_btn);
        nextButton.setOnClickListener(this);
        phoneEditText = (EditText) findViewById(R.id.reset_phone);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.reg_back_btn:
            finish();
            break;
        case R.id.next_btn:
            requestPasswordReset();
            break;
        default:
            break;
        }
    }
    
    /** 发起密码重置请求
     */
    private void requestPasswordReset() {
        phoneNumber = phoneEditText.getText().toString();
        // Only a completely empty field is rejected; spaces or a malformed number go on to the
        // mediator, and any MCException it throws ends up as a toast.
        if (phoneNumber.length() == 0) {
            ToastHelper.showToast("手机号不能为空哦！",context);
        } else {
            new AsyncTask() {
                
                @Override
                protected Object doInBackground(Object... args) {
                    return resetPassword(args);
                }
                
                @Override
                protected void onPostExecute(Object result) {
                    onResetResult((Boolean) result);
                }
                
                @Override
                protected void onProgressUpdate(Object[] values) {
                    showError((String[]) values);
                }
                
                @Override
                protected void onPreExecute() {
                    ProgressHelper.show("正在发送请求 ...", context);
                }
                
                // Runs on the worker thread; an MCException becomes a false result, and its
                // message goes through publishProgress so the toast is shown on the UI thread.
                protected Boolean resetPassword(Object... args) {
                    boolean executeSuccess = false;
                    
                    try {
                        userMediator.sendTelCode(phoneNumber);
                        executeSuccess = true;
                    } catch (MCException e) {
                        e.printStackTrace();
                        publishProgress(new String[]{e.getMessage()});
                        executeSuccess = false;
                    }
                    return executeSuccess;
                }
                
//                重置发送请求失误
                protected void showError(String[] messages) {
                    // The dialog is dismissed here on failure, because onResetResult does nothing
                    // when the result is false.
                    ProgressHelper.dismiss();
                    ToastHelper.showToast(messages[0],context);
                }
                
//                重置发送请求成功时
                protected void onResetResult(Boolean executeSuccess) {
                    // On false, showError has already dismissed the dialog and shown the message,
                    // so no else branch is needed.
                    if (executeSuccess) {
                        ProgressHelper.dismiss();
                        ToastHelper.showToast("请查收短信",context);
                        Intent intent = new Intent(context, ValidPhoneNumberActivity.class);
                        intent.putExtra("phoneNumber", phoneNumber);
                        startActivity(intent);
                        // Finishing removes this screen, so going back from the verification
                        // screen does not return to the phone entry.
                        finish();
                    }
                }
            }.execute();
        }
    } 
}
