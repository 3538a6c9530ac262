/*
 * Shows a two-button prompt for a visitor session. Cancel only closes the prompt. Login clears the
 * visitor's state in a fixed order: log out, stop the running sport, clear the schedule, delete
 * stored schedule rows, and stop TimerService. It then opens the welcome screen and closes every
 * activity the application tracks.
 */
package com.belrevex.magic.view.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.dao.ScheduleDao;
import com.belrevex.magic.mediator.PersonalTrainingMediator;
import com.belrevex.magic.mediator.SportMediator;
import com.belrevex.magic.mediator.UserMediator;
import com.belrevex.magic.service.TimerService;
import com.belrevex.magic.view.welcome.WelcomeActivity;

/**
 * 游客提示对话框：取消则关闭，登录则退出游客身份并跳转到欢迎页
 */
public class VisitorMessageDialogActivity extends BaseActivity implements View.OnClickListener {

    private Button btnCancel;
    private Button btnLogin;
    /**
     * Kept as an Activity reference for building intents; here it is simply this instance.
     */
    private Activity context = this;
    private UserMediator userMediator;
    private PersonalTrainingMediator scheduleMediator;
    private SportMediator personalSportMediator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_dialog_horizontal);
        // The service names must match the keys the locator was registered with; a type mismatch
        // fails at the cast with ClassCastException.
        userMediator = (UserMediator) singletonLocator.getService("userMediator");
        personalSportMediator = (SportMediator) singletonLocator.getService("personalSportMediator");
        // The field name differs from its type, but the lookup key "scheduleMediator" is what
        // binds it.
        scheduleMediator = (PersonalTrainingMediator) singletonLocator.getService("scheduleMediator");
        initView();
    }

    private void initView() {

        // Both ids come from message_dialog_horizontal. The left button is cancel and the right
        // button is login, which is what onClick switches on.
        btnCancel = (Button) findViewById(R.id.left_btn);
        btnLogin = (Button) findViewById(R.id.right_btn);

        btnCancel.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_btn:
                finish();
                break;
            case R.id.right_btn:
                gotoWelcome();
                break;
            default:
                break;
        }
    }

    /**
     * Public so it can also be triggered outside onClick. The caller then leaves the visitor
     * session entirely, because the method ends by finishing all tracked activities.
     */
    public void gotoWelcome() {
        userMediator.logout2();
        personalSportMediator.stopSport(this);
        scheduleMediator.clearSchedule();
        // Removes schedule rows stored under user id 0, after the in-memory schedule was cleared
        // above.
        ScheduleDao.getInstance().deleteByUserId(0);
        Intent intent = new Intent(this, TimerService.class);
        stopService(intent);
        Intent intent2 = new Intent(context, WelcomeActivity.class);
        // The welcome screen is launched before finishAllActivities, so a new screen is already
        // requested when the tracked ones close.
        startActivity(intent2);
        MainApplication.getInstance().finishAllActivities();
        // Explicit finish closes this dialog even if the application does not track it.
        this.finish();
    }
}
