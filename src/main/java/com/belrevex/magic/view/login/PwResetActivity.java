/*
 * Lets the user set a new password after phone verification: it takes the phone number and code
 * passed in the starting intent, reads an account name and the new password twice, and submits
 * them through the user mediator on a background task. A failure shows the mediator's exception
 * message as a toast; success opens the welcome screen and closes this one. Validation happens on
 * the UI thread before the task starts, so the background call only runs with a non-empty account
 * and two matching passwords.
 */
package com.belrevex.magic.view.login;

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
import com.belrevex.magic.view.welcome.WelcomeActivity;

public class PwResetActivity extends BaseActivity implements OnClickListener {
    
    protected UserMediator userMediator;
    
    private Button nextButton;
    
    /**
     * These three package-visible fields are read by the background task; phoneNumber and telCode
     * come only from the intent, account from the input at submit time.
     */
    String phoneNumber = "";
    
    String account = "";
    
    String telCode = "";
    
    private EditText confirmPasswordEditText;
    
    private EditText newPasswordEditText;
    
    private EditText accountEditText;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pw_reset);
        userMediator = (UserMediator) singletonLocator.getService("userMediator");
        
        Intent passedData = this.getIntent();
        // getStringExtra returns null when the starting intent lacks the extra, so either value
        // may reach the mediator as null.
        phoneNumber = passedData.getStringExtra("phoneNumber");
        telCode = passedData.getStringExtra("telCode");
        initViews();
    }
    
    public void initViews() {
        nextButton = (Button) findViewById(R.id.next_btn);
        confirmPasswordEditText = (EditText) findViewById(R.id.pw_second);
        newPasswordEditText = (EditText) findViewById(R.id.pw_first);
        accountEditText = (EditText) findViewById(R.id.account);
        
        nextButton.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.next_btn:
            submitReset();
            break;
        default:
            break;
        }
    }
    
    /** 提交修改密码请求
     */
    private void submitReset() {
        String password = newPasswordEditText.getText().toString();
        String confirmPassword = confirmPasswordEditText.getText().toString();
        // Only the account is trimmed; the passwords are compared and sent exactly as typed, so
        // leading or trailing spaces count.
        account = accountEditText.getText().toString().trim();
        
        // All three fields must be non-empty before the passwords are compared, so an empty form
        // gets the empty-field toast rather than the mismatch one.
        if (password.length() == 0 || confirmPassword.length() == 0 || account.length() == 0) {
            ToastHelper.showToast("所填项不能为空哦！",this);
        } else {
            if (password.equals(confirmPassword)) {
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
                    protected void onProgressUpdate(Object... values) {
                        showError((String[]) values);
                    }
                    
                    @Override
                    protected void onPreExecute() {
                        ProgressHelper.show("正在提交...", PwResetActivity.this);
                    }
                    
                    protected Boolean resetPassword(Object... args) {
                        boolean executeSuccess = false;
                        
                        try {
                            // confirmPassword equals password at this point; the argument order is
                            // new password, phone number, account, code.
                            userMediator.resetPassword(confirmPassword, phoneNumber, account, telCode);
                            executeSuccess = true;
                        } catch (MCException e) {
                            e.printStackTrace();
                            publishProgress(new String[]{e.getMessage()});
                            executeSuccess = false;
                        }
                        return executeSuccess;
                    }
                    
                    protected void onResetResult(Boolean executeSuccess) {
                        // Dismissed for both outcomes here, since showError only shows the toast
                        // and leaves the dialog alone.
                        ProgressHelper.dismiss();
//                        成功 跳转向欢迎界面
                        if (executeSuccess) {
                            Intent intent = new Intent();
                            intent.setClass(PwResetActivity.this,WelcomeActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                    
                    protected void showError(String... messages) {
                        // Only the first entry is read; resetPassword publishes a one-element
                        // array holding the exception message, which can be null if the exception
                        // carries none.
                        ToastHelper.showToast(messages[0],PwResetActivity.this);
                    }
                }.execute();
            } else {
                ToastHelper.showToast("两次输入的密码不同，请重新输入！",this);
            }
        }
    }
    
}
