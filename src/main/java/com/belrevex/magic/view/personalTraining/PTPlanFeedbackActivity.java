/*
 * Lets the user type and send feedback about the personal training plan. Submitting text that is
 * empty after trimming only shows a toast. Otherwise an AsyncTask shows a progress indicator on
 * the UI thread and passes the trimmed text to the mediator's saveFeedback on a background thread.
 * On completion it hides the indicator and shows a thanks or failure dialog whose button closes
 * the page.
 */
package com.belrevex.magic.view.personalTraining;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.core.CustomDialog;
import com.belrevex.magic.core.ProgressHelper;
import com.belrevex.magic.core.ToastHelper;
import com.belrevex.magic.mediator.PersonalTrainingMediator;

public class PTPlanFeedbackActivity extends BaseActivity {
    private ImageButton backButton;
    private TextView titleText;
    private ImageButton titleNextButton;
    private Button submitButton;
    private EditText contentEdit;
    private Activity activity = this;
    /**
     * Fetched from the service locator in onCreate before initViews and initListeners run, and
     * used by the background task to save the text.
     */
    protected PersonalTrainingMediator scheduleMediator;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the general settings feedback layout; initViews then retitles it and swaps the
        // input hint for the plan-specific text.
        setContentView(R.layout.settings_feedback);
        this.scheduleMediator = (PersonalTrainingMediator) this.singletonLocator
                .getService("scheduleMediator");
        
        initViews();
        initListeners();
    }

    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.back);
        titleText = (TextView) findViewById(R.id.title);
        titleText.setText(R.string.title_feedback);
        titleNextButton = (ImageButton) findViewById(R.id.next);
        submitButton = (Button) findViewById(R.id.submit);
        contentEdit = (EditText) findViewById(R.id.content);
        contentEdit.setHint(R.string.pt_plan_feedback_content_hint);
    }
    
    private void initListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means whitespace-only input counts as empty and is never sent.
                if (contentEdit.getText().toString().trim().equals("")) {
                    ToastHelper.showToast(
                            getResources().getString(R.string.pt_plan_feedback_content_is_empty), activity);
                } else {
                    submit();
                }
            }
            
            private void submit() {
                // AsyncTask runs onPreExecute and onPostExecute on the UI thread and
                // doInBackground on a worker thread. The progress indicator is therefore shown
                // before saving and removed only after saveFeedback returns.
                new AsyncTask<Object, Integer, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Object... arg0) {
                        return submitFeedback(arg0);
                    }
                    
                    @Override
                    protected void onPostExecute(Boolean result) {
                        showResult(result);
                    }
                    
                    @Override
                    protected void onPreExecute() {
                        ProgressHelper.show(getResources()
                                .getString(R.string.common_submitting), activity);
                    }
                    
                    protected Boolean submitFeedback(Object... params) {
                        // Sends the same trimmed text that passed the empty check; the returned
                        // Boolean decides which dialog message is shown.
                        return scheduleMediator.saveFeedback(contentEdit.getText().toString().trim());
                    }
                    
                    protected void showResult(Boolean result) {
                        ProgressHelper.dismiss();
                        String message;
                        if (result) {
                            message = getResources()
                                    .getString(R.string.feedback_thanks_for_feedback);
                        } else {
                            message = getResources().getString(R.string.feedback_fail);
                        }
                        // Both outcomes share one dialog, and its only button finishes this page,
                        // returning to the screen that opened it.
                        CustomDialog.Builder dialog = new CustomDialog.Builder(activity);
                        dialog.setTitle(R.string.common_warm_tip);
                        dialog.setMessage(message);
                        dialog.setPositiveButton(R.string.feedback_back_to_previous, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        dialog.show();
                    }
                }.execute();
            }
           
        });
    }
    
}
