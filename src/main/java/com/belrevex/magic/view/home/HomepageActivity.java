/*
 * Runs the app's home screen: a report ring that shows one day's steps, calories and distance or
 * its light and deep sleep, a pull-to-refresh event timeline below it, and arrows that move the
 * shown day. On create it looks up the shared mediators, builds the views, starts location,
 * registers a push receiver, checks the saved login and then runs a cloud sync. On each resume it
 * refreshes the report and list, fetches the unread message count and, when a bracelet is bound,
 * starts a Bluetooth sync. Bracelet data is written through the original-data DAO, after which, as
 * after any cloud sync or download, the event list is rebuilt from the event mediator and the
 * report is redrawn. The cloud sync mediator's settings-dirty flag is the busy marker that
 * refresh, load-more and previous-day requests check, and the syncing field keeps Bluetooth syncs
 * from overlapping.
 */
package com.belrevex.magic.view.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.belrevex.bluetoothlegatt.BleEventHandler;
import com.belrevex.bluetoothlegatt.BleProvider;
import com.belrevex.bluetoothlegatt.protocol.model.SportData;
import com.belrevex.lepao.community.ByteConverter;
import com.belrevex.lepao.community.SportDevice;
import com.belrevex.lepao.community.entity.LPSportData;
import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.component.progressBar.CircleProgressView;
import com.belrevex.magic.component.slidingmenu.MainSlidingMenu;
import com.belrevex.magic.component.timeLine.ExtendedListView;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.core.Logger;
import com.belrevex.magic.core.MCException;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.core.ProgressHelper;
import com.belrevex.magic.core.SportConfig;
import com.belrevex.magic.core.ToastHelper;
import com.belrevex.magic.dao.BraceletOriginalDataDao;
import com.belrevex.magic.mediator.BraceletSyncMediator;
import com.belrevex.magic.mediator.DeviceMediator;
import com.belrevex.magic.mediator.EventMediator;
import com.belrevex.magic.mediator.NotificationMediator;
import com.belrevex.magic.mediator.PersonalTrainingMediator;
import com.belrevex.magic.mediator.SportDataSync;
import com.belrevex.magic.mediator.SportMediator;
import com.belrevex.magic.mediator.UserMediator;
import com.belrevex.magic.mediator.VersionMediator;
import com.belrevex.magic.model.User;
import com.belrevex.magic.model.braceletdata.BRDailyData;
import com.belrevex.magic.model.social.MagicEvent;
import com.belrevex.magic.receiver.PendingNotificationReceiver;
import com.belrevex.magic.util.ActivityUtil;
import com.belrevex.magic.util.BitmapUtil;
import com.belrevex.magic.util.TimeUtil;
import com.belrevex.magic.util.Utils;
import com.belrevex.magic.view.detail.DetailGraphicActivity;
import com.belrevex.magic.view.guide.BindBraceletActivity;
import com.belrevex.magic.view.guide.BraceletActivateGuideActivity;
import com.belrevex.magic.view.guide.BraceletDebugHelpActivity;
import com.belrevex.magic.view.guide.CaptureActivity;
import com.belrevex.magic.view.guide.NationalStandardGuideActivity;
import com.belrevex.magic.view.settings.DownloadMessageDialogActivity;
import com.belrevex.magic.view.settings.SettingsActivity;
import com.belrevex.magic.view.sync.NoSleepDataActivity;
import com.belrevex.magic.view.welcome.WelcomeActivity;
import com.belrevex.magic.view.welcome.WelcomeActivityNew;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for every header and report button, as the list's refresh and
 * load-more callback, and as a scroll listener whose two methods do nothing.
 */
@SuppressLint("NewApi")
public class HomepageActivity extends BaseActivity implements OnClickListener, OnScrollListener,
        ExtendedListView.RefreshListener {

    protected static final String TAG = HomepageActivity.class.getSimpleName();
    /**
     * Tell getCloudDataBefore what to do after its download: FLAG_PREV_DAY steps the shown day
     * back by one, FLAG_LOAD_MORE reloads the list with one more page appended.
     */
    private static final int FLAG_PREV_DAY = 1;
    private static final int FLAG_LOAD_MORE = 2;
    private static final int LOADING_DELAY = 500;

    /**
     * Set true in onCreate and false in onDestroy, so it holds only while a home screen instance
     * exists.
     */
    public static boolean isHomepageExist = false;

    private Activity context = this;
    /**
     * Captured once when the activity object is built; the Bluetooth write paths use this copy,
     * while initJpush, onPostCloudSync and the rebind dialog read the application's value afresh.
     */
    private int userId = MainApplication.getInstance().userId;

    private MainSlidingMenu magicSlidingMenu;

    private ExtendedListView dataListView;
    private MagicEventAdapter magicAdapter;
    /**
     * Backing list handed to magicAdapter once; afterwards it is only cleared and refilled in
     * place, each change followed by notifyDataSetChanged.
     */
    private List<MagicEvent> allMagicEvents = new ArrayList<MagicEvent>();
    /**
     * Supplies the page size through getThreshold and is reset before every full reload of the
     * list.
     */
    private SportConfig page;
    private PersonalTrainingMediator scheduleMediator;
    private EventMediator magicEventMediator;
    private SportMediator personalSportMediator;

    private UserMediator userMediator;
    private DeviceMediator debugMediator;
    private NotificationMediator messageMediator;
    private SportDataSync cloudSyncMediator;
    private SportDevice protocol;

    private View reportView;
    private CircleProgressView circleProgressBar;
    private BleProvider provider;

    private TextView titleView;// 主界面标题栏 文字
    private TextView tabTextViewLeft;// 左边textview
    private TextView tabTextViewRight;
    private TextView unitLeft;// 左边单位
    private TextView unitRight;// 右边单位
    private TextView tipLeft;// 左边快捷方式
    private TextView tipRight;// 右边快捷方式
    private ImageView iconLeft;// 左边icon
    private ImageView iconRight;// 右边icon
    private ImageButton menuView;
    private ImageButton braceletView;
    private ImageButton leftView;
    private ImageButton rightView;
    private ImageView circleImageView;
    private ImageView sleepView;
    private RelativeLayout circleLayout;
    private RelativeLayout topLayout;
    private RelativeLayout newGuide;

    private MessageReceiver mMessageReceiver;

    /**
     * True from the end of onResume until onPause; a lost Bluetooth connection reported through
     * getSportDataHandler restarts the sync only while it is set.
     */
    boolean isOnResume;


    private BraceletSyncMediator bleBraceltSyncMediator;
    /**
     * True shows the sport report (steps, calories, distance), false the sleep report; only the
     * switch button flips it, and only when the guard in onClick allows.
     */
    private boolean isDay = true;
    /**
     * Day shown in the report ring; the title resets it to now, the right arrow moves it forward
     * up to today and the left arrow or a previous-day download moves it back.
     */
    private Date currentDate = new Date();
    /**
     * Set in onCreate so that the first resume can show the new version notice; checkNewVersion
     * clears it once version information is available.
     */
    private boolean showNewVersionNotice;
    /**
     * Time of the last accepted click, used by onClick to drop clicks that come within 800 ms of
     * it.
     */
    private long lastClickTime;
    /**
     * First back press sets it, and a second press while it is still set exits; mHandler's message
     * 20 clears it three seconds later.
     */
    private boolean isExit;

    /**
     * Created in initBaiduMapSDK, started again on each resume by sendLocationInfo and stopped in
     * onPause or after the first accepted fix.
     */
    private LocationClient mLocClient = null;
    private BDLocationListener myListener = new MyLocationListener();


    private TextView tipsView;

    /**
     * 处理一些通知消息
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // mHandler is passed to cloudSyncMediator.syncAll and to the sliding menu, so codes
            // 0x18 and 0x19 can arrive from there, while code 20 comes from toQuitTheApp.
            switch (msg.what) {
                // Delayed reset sent three seconds after the first back press, so a later second
                // press starts the exit prompt over instead of exiting.
                case 20:
                    isExit = false;
                    break;
                case 0x19:
                    // Saves the sync time and rebuilds the report and list without touching the
                    // pull-to-refresh state.
                    onPostCloudSync();
                    break;
                case 0x18:
                    // arg1 picks the status text shown in the list header: 0 shows uploading, 20
                    // downloading, and any other value leaves the status as it was.
                    if (msg.arg1 == 0) {
                        dataListView.showStatus(getString(R.string.common_uploading));
                    } else if (msg.arg1 == 20) {
                        dataListView.showStatus(getString(R.string.common_downloading));
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * bleNoOpen is set when the user declines the Bluetooth enable prompt and blocks syncBLE until
     * a later accept; syncing marks a Bluetooth sync in flight so syncBLE does not start a second
     * one.
     */
    public boolean bleNoOpen = false;
    public boolean syncing = false;

    /**
     * 蓝牙同步数据的订阅消息
     */
    private BleEventHandler getSportDataHandler = new BleEventHandler(this, provider) {
        @Override
        public void handleMessage(Message msg) {
            // Clearing syncing before the base handling lets whatever follows, including a lost
            // connection that calls syncBLE, start a fresh sync.
            syncing = false;
            super.handleMessage(msg);
        }


        @Override
        protected void handleConnectLostMsg() {
            // Reconnects only while the screen is in the foreground; in the background a lost link
            // is left alone until the next onResume calls syncBLE.
            if (isOnResume) {
                syncBLE();
            }
        }

        @Override
        protected void handleData(Object data, int dataType) {
            Log.i(TAG, data.toString());
            // Only data type 4097 is handled; every other type is ignored, though the Log line
            // above still prints the payload.
            switch (dataType) {
                case 4097: {
                    List<SportData> sportData = (List<SportData>) data;
                    // Each SportData becomes an LPSportData through toLPSportData, and the whole
                    // list then goes through ByteConverter.convert before being stored.
                    List<LPSportData> lpSports = ByteConverter.convert(bleSportDatasToLPSports(sportData));
                    // An empty batch skips the database write and the redraw but still shows the
                    // success toast and tip.
                    if (lpSports.size() > 0) {
                        // Replaces the stored range for this user with the new records, then
                        // regenerates sport and sleep events stamped with the current time so the
                        // list and report that follow can read them.
                        BraceletOriginalDataDao.getInstance().replaceRangeData(lpSports, userId, 0);
                        magicEventMediator.addSportAndSleepEvents(System.currentTimeMillis());
                        updateListView();
                        updateTopbarAndReport();
                    }
                    Toast.makeText(getApplicationContext(),
                            context.getResources().getString(R.string.sync_success),
                            Toast.LENGTH_SHORT).show();
                    showTips(context.getResources().getString(R.string.hint_sync_successed));
                    // The success tip stays for three seconds and then hideTips resets and hides
                    // the tip bar.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideTips();
                        }
                    }, 3000);
                    break;
                }
                default:
                    break;
            }
        }
    };
    /**
     * Becomes true when a Bluetooth sync fails; from then on tapping the tip bar opens the
     * bracelet help screen.
     */
    boolean tipsClickable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters: mediators must exist before initView reads the user and the cloud
        // sync mediator for the sliding menu, views must exist before bindClickListener attaches
        // to them, and the list must be built before checkUser, whose async callbacks refresh it.
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.homepage_layout);
        // Registers this instance on the application object, which other screens can reach while
        // it exists.
        MainApplication.getInstance().homepageActivity = this;
        isHomepageExist = true;

        initMediator();
        initView();
        bindClickListener();
        // Creating and starting the location client here lets onResume's sendLocationInfo restart
        // it on every later resume.
        initBaiduMapSDK();
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        registerMessageReceiver();
        initListView();

        // 检查 qq用户 token是否失效
        checkUser();
        // Lets the first onResume, which follows onCreate, check for a new app version.
        showNewVersionNotice = true;

        /*** 获取广播数据 ****/
        initJpush();

    }

    /**
     * Does nothing unless a saved user loads; otherwise it asks the server in the background
     * whether the account is still valid and acts on the returned code on the main thread.
     */
    private void checkUser() {
        if (userMediator.loadSavedUser()) {// 自动登录
            final User user = userMediator.getUser();

            AsyncTask<Object, String, Integer> task = new AsyncTask<Object, String, Integer>() {

                @Override
                protected Integer doInBackground(Object... params) {
                    int result = 0;
                    try {
                        // An MCException's code becomes the result, so error codes and normal
                        // return codes are handled by the same switch below.
                        result = userMediator.checkUser(user);
                    } catch (MCException e) {
                        result = e.getCode();
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Integer result) {

                    // Code 2 sends the user back to the welcome screen and closes this one; every
                    // other code continues to checkUser1.
                    switch (result) {
                        case 2:
                            ToastHelper.showToast(getString(R.string.exception_password_changed), context);
                            startActivity(new Intent(getApplicationContext(), WelcomeActivityNew.class));
                            finish();
                            break;
                        // Code 3 starts the profile upload and then falls through to the default
                        // case, so checkUser1 still runs without waiting for the upload.
                        case 3:
                            //上传本地的用户信息--覆盖自动登录获取到的服务器的用户信息
                            updateUserInfo();
                        default:
                            checkUser1();
                            break;
                    }
                }

            };
            task.execute();

        }
    }

    /**
     * Uploads the local profile in the background, replacing what the server returned at
     * auto-login; a failure is only printed and nothing tells the user.
     */
    private void updateUserInfo() {
        AsyncTask<Object, String, Void> updateInfoTask = new AsyncTask<Object, String, Void>() {
            @Override
            protected Void doInBackground(Object... arg0) {
                try {
                    userMediator.uploadProfile(userMediator.getUser());
                } catch (MCException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        updateInfoTask.execute();
    }

    /**
     * Decides between syncing right away and asking the user to log in again, based on the
     * platform id and the stored access token.
     */
    private void checkUser1() {
        User user = userMediator.getUser();
        // An empty platform id, or the literal text "null" in any case, means no third-party
        // account is linked, so the cloud sync starts without a token check.
        if ("null".equalsIgnoreCase(user.getPlatformId()) || TextUtils.isEmpty(user.getPlatformId())) {
            syncCloudOriginalData(true);
        } else {
            if (TextUtils.isEmpty(user.getAccessToken())) {
                // token 失效
                showAccessTokenPastDie();
            } else {
                // 检查token 是否失效
                AsyncTask<Object, Object, Boolean> task = new AsyncTask<Object, Object, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Object... params) {
                        // Runs off the main thread; onPostExecute then either shows the relogin
                        // dialog or starts the cloud sync, so the sync never runs with a token
                        // found invalid.
                        return userMediator.checkQqTokenValid();
                    }

                    @Override
                    protected void onPostExecute(Boolean valid) {
                        if (!valid) {
                            showAccessTokenPastDie();
                        } else {
                            syncCloudOriginalData(true);
                        }
                    }
                };
                task.execute();
            }
        }
    }

    /**
     * Builds a dialog with a single relogin button: pressing it logs out, opens the welcome screen
     * and closes this activity. No negative button is set.
     */
    private void showAccessTokenPastDie() {
        Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage("您使用的QQ账号登录已过期，重新登录后即可在手机QQ健康中心查看到乐跑数据");
        dialog.setPositiveButton("重新登录", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                userMediator.logout2();
                startActivity(new Intent(HomepageActivity.this, WelcomeActivity.class));
                finish();
            }
        });
        dialog.show();
    }

    /**
     * 检查手环激活与绑定状态
     */
    @SuppressLint("NewApi")
    private void checkHasActiveBracelet() {
        // 版本大于等于4.3的时候
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Runs only on API 18 and later; each flag is read per user, so one account's guide
            // state does not affect another.
            boolean hasActive = PreferenceHelper.getBoolean(userId, "hasActiveBracelet", false);
            boolean bleBind = PreferenceHelper.getBoolean(userId, "BLE_BRACELET_BINDED", false);
            boolean bleBind_1_0 = PreferenceHelper.getBoolean(userId,
                    "1_0_BLE_BRACELET_BINDED", false);
            boolean show_active_tips = PreferenceHelper.getBoolean(userId,
                    "allready_show_active_guide", false);
            boolean show_rebind_tips = PreferenceHelper.getBoolean(userId, "allready_show_rebind",
                    false);
            // First branch: no activation, no binding of either kind, and the activation guide
            // never shown, so the guide opens once and its flag is saved at once.
            if (!show_active_tips && !hasActive && !bleBind_1_0 && !bleBind) {
                startActivity(new Intent(this, BraceletActivateGuideActivity.class));
                // 激活引导提示框只显示一次
                PreferenceHelper.saveBoolean(userId, "allready_show_active_guide", true);
            } else if (!show_rebind_tips && hasActive && !bleBind_1_0 && !bleBind) {
                // Second branch: activated but not bound and the rebind prompt never shown; either
                // button saves both the rebind flag and the settings tip flag, so the prompt
                // appears at most once.
                Builder dialograwalist = new AlertDialog.Builder(this).setMessage(
                        context.getResources().getString(R.string.hint_bind_new_message)).setPositiveButton(
                        context.getResources().getString(R.string.hint_bind_new),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                                startActivity(intent);
                                // 绑定引导提示框只显示一次
                                PreferenceHelper.saveBoolean(userId, "allready_show_rebind", true);
                                // 设置页面提示框显示一次
                                PreferenceHelper.saveBoolean(userId, "setting_need_show_tips", true);
                            }
                        }).setNegativeButton(context.getResources().getString(R.string.common_got_it),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 绑定引导提示框只显示一次
                                PreferenceHelper.saveBoolean(userId, "allready_show_rebind", true);
                                // 设置页面提示框显示一次
                                PreferenceHelper.saveBoolean(userId, "setting_need_show_tips", true);

                            }
                        });
                Dialog createrawalist = dialograwalist.create();
                createrawalist.show();
                // Toggles the soft keyboard with HIDE_NOT_ALWAYS right after the dialog is shown.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Registers the device id with the server in the background, then sets the push alias to the
     * decimal text of the current user id; the callback only logs the result.
     */
    private void initJpush() {
        sendRegIdToServer();// 发送RegId到用户中心服务器
        JPushInterface.setAlias(getApplicationContext(),
                new StringBuilder(String.valueOf(MainApplication.getInstance().userId)).toString(),
                new TagAliasCallback() {
                    @Override
                    public void gotResult(int signal, String informationBack, Set<String> aliasSet) {
                        Logger.debug(TAG, "jpush-----setAlias----gotResult----->" + signal);
                        Logger.debug(TAG, "jpush-----setAlias----gotResult----->" + informationBack);
                        Logger.debug(TAG, "jpush-----setAlias----gotResult----->" + aliasSet);
                    }
                });
    }

    /**
     * 获取消息的数量
     */
    private void getMessageAmount() {
        // Fetches the unread message count in the background; msgNum is a field of the task so
        // doInBackground can hand it to onPostExecute.
        AsyncTask<Void, String, Boolean> messageAmountTask = new AsyncTask<Void, String, Boolean>() {
            int msgNum;

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    msgNum = messageMediator.getUnreadCount();
                    Logger.debug(TAG, "message--amount--" + msgNum);
                    return true;

                } catch (MCException e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // On failure the menu icon and unread count keep their previous state; on success
                // a count above zero shows the new-message menu icon, zero the plain one.
                if (result) {
                    magicSlidingMenu.setUnreadCount(msgNum);
                    if (msgNum > 0) {
                        menuView.setImageResource(R.drawable.sel_home_btn_menu_new_msg);
                    } else {
                        menuView.setImageResource(R.drawable.sel_home_btn_menu);
                    }
                }
            }
        };
        messageAmountTask.execute();
    }

    /**
     * 向服务器发送RegId,用来发送通知
     */
    private void sendRegIdToServer() {
        // Registers the device for notifications in the background; the returned boolean is not
        // read and failures are only printed.
        AsyncTask<Void, String, Boolean> task = new AsyncTask<Void, String, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    messageMediator.registerDevice();
                    return true;
                } catch (MCException e) {
                    e.printStackTrace();
                }
                return false;
            }
        };
        task.execute();
    }

    /**
     * Every mediator is looked up by its service name in the base class's locator; the rest of the
     * activity assumes these fields are set before any other setup step runs.
     */
    private void initMediator() {
        userMediator = (UserMediator) singletonLocator.getService("userMediator");
        scheduleMediator = (PersonalTrainingMediator) singletonLocator.getService("scheduleMediator");
        magicEventMediator = (EventMediator) singletonLocator.getService("magicEventMediator");
        personalSportMediator = (SportMediator) singletonLocator.getService("personalSportMediator");
        cloudSyncMediator = (SportDataSync) singletonLocator.getService("cloudSyncMediator");
        debugMediator = (DeviceMediator) singletonLocator.getService("debugMediator");
        messageMediator = (NotificationMediator) singletonLocator.getService("messageMediator");
        protocol = (SportDevice) singletonLocator.getService("protocol");
        provider = (BleProvider) singletonLocator.getService("bleProvider");
        bleBraceltSyncMediator = (BraceletSyncMediator) singletonLocator.getService("bleBraceletSyncMediator");
    }

    /**
     * 同步数据
     */
    private void syncCloudOriginalData(boolean repaint) {
        // Runs a full cloud sync in the background and then refreshes the report, the list and the
        // pull-to-refresh state; the settings-dirty flag marks it busy from onPreExecute to
        // onPostExecute.
        final User user = userMediator.getUser();
        AsyncTask<Object, String, Boolean> syncTask = new AsyncTask<Object, String, Boolean>() {

            @Override
            protected void onPreExecute() {
                // Set before the background work starts, so refresh, load-more and the left arrow
                // show a wait message until this sync ends.
                cloudSyncMediator.setSettingsDirty(true);
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                // Runs the sync with mHandler, which handles its progress (0x18) and end (0x19).
                // The result is always true, so the UI refresh in onPostExecute always runs.
                cloudSyncMediator.syncAll(user, mHandler);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                cloudSyncMediator.setSettingsDirty(false);
                // Stored per user; initListView reads it to show the last refresh time on the next
                // start.
                PreferenceHelper.saveLong(user.getId(), "lastCloudSyncTime", System.currentTimeMillis());
                updateReportView();
                updateListView();
                onFreshFinish();
            }
        };
        syncTask.execute();

    }

    /**
     * Builds the report header first, because the list adds it as its first header view, followed
     * by the list_head row.
     */
    private void initListView() {
        initReportView();

        dataListView = (ExtendedListView) findViewById(R.id.list_view);
        dataListView.setRefreshListener(this);
        page = new SportConfig();
        magicAdapter = new MagicEventAdapter(context, allMagicEvents, scheduleMediator);

        dataListView.addHeaderView(reportView);
        View headerView = LayoutInflater.from(context).inflate(R.layout.list_head, null);
        dataListView.addHeaderView(headerView);
        // Falls back to the account creation time when no cloud sync has been recorded yet.
        long lastrefreshTime = PreferenceHelper.getLong(userMediator.getUser().getId(), "lastCloudSyncTime",
                userMediator.getUser().getCreateTime());
        String strLastrefresh = TimeUtil.formatDateByYMDHMLong(new Date(lastrefreshTime));
        dataListView.setLastRefreshText(strLastrefresh);

        dataListView.setAdapter(magicAdapter);
        dataListView.setOnScrollListener(this);
        dataListView.setRefreshEnabled(true);
        dataListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Logger.info(TAG, "onItemClick performed: position = " + position + ", id = " + id);
                // Taps during a refresh, on an empty list or on a row with a negative id are
                // ignored; otherwise the id is used directly as the index into allMagicEvents.
                if (dataListView.isRefreshing() || allMagicEvents.size() == 0 || id < 0)
                    return;
                MagicEvent event = allMagicEvents.get((int) id);
                // Event codes 8 and 9 open the detail screen for the event's day, with flag 1 or 2
                // respectively, the same values onClick passes for the sport and the sleep report;
                // other codes do nothing.
                switch (event.getEventType().code()) {
                    case 8: {
                        Intent intent = new Intent(context, DetailGraphicActivity.class);
                        intent.putExtra("currentTime", TimeUtil.parseDateFromDayIndex(event.getDayIndex()));
                        intent.addFlags(1);
                        context.startActivity(intent);
                        context.overridePendingTransition(R.anim.activity_slide_in_up, R.anim.activity_standby);
                        break;
                    }
                    case 9: {
                        Intent intent = new Intent(context, DetailGraphicActivity.class);
                        intent.putExtra("currentTime", TimeUtil.parseDateFromDayIndex(event.getDayIndex()));
                        intent.addFlags(2);
                        context.startActivity(intent);
                        context.overridePendingTransition(R.anim.activity_slide_in_up, R.anim.activity_standby);
                        break;
                    }
                    default:
                        break;
                }

            }
        });
    }

    /**
     * 切换报表view
     */
    private void changeView() {
        // Redraws the report for the current mode and date, then fades the ring in from
        // transparent over 500 ms, keeping the final state afterwards.
        updateReportView();
        Animation alphaAnimation2 = new AlphaAnimation(0, 1);
        alphaAnimation2.setDuration(500);
        alphaAnimation2.setFillAfter(true);
        circleProgressBar.startAnimation(alphaAnimation2);

    }

    /**
     * 初始化报表
     */
    private void initReportView() {
        // The report layout is inflated here and later handed to the list as a header, so all of
        // its child views are found through reportView rather than the activity.
        reportView = LayoutInflater.from(context).inflate(R.layout.home_report, null);
        circleImageView = (ImageView) reportView.findViewById(R.id.circle_image_progress_bg);
        circleImageView.setOnClickListener(this);
        circleLayout = (RelativeLayout) reportView.findViewById(R.id.homepage_layout);

        iconLeft = (ImageView) reportView.findViewById(R.id.icon1);
        iconRight = (ImageView) reportView.findViewById(R.id.icon2);
        tipLeft = (TextView) reportView.findViewById(R.id.tip1);
        tipRight = (TextView) reportView.findViewById(R.id.tip2);
        unitLeft = (TextView) reportView.findViewById(R.id.unit1);
        unitRight = (TextView) reportView.findViewById(R.id.unit2);
        sleepView = (ImageView) reportView.findViewById(R.id.btn_switch_data);
        sleepView.setOnClickListener(this);

        tabTextViewLeft = (TextView) reportView.findViewById(R.id.tab1_textView);
        tabTextViewRight = (TextView) reportView.findViewById(R.id.tab2_textView);

        // The ring is sized to the height of the background image it draws over.
        circleProgressBar = new CircleProgressView(context, null, circleImageView);

        // 重置参数
        circleProgressBar.setSize(circleImageView.getLayoutParams().height);
        circleProgressBar.setTitle(getString(R.string.home_report_sport));
        circleProgressBar.setUnit(getString(R.string.unit_step));
        // Reads today's record, because currentDate is still the time the activity was built; the
        // ring then animates the step count toward the user's target.
        BRDailyData data = BRDailyData.getByDayIndex(TimeUtil.getDayIndexFrom1970(currentDate.getTime()));
        int currentStep = data.stepCount;

        int targetCalorie = userMediator.getUser().getTarget();
        Logger.info(TAG, "targetCalorie = " + targetCalorie);
        // 设置显示运动数值,第二个参数为已运动的数量，第三个参数为运动的目标数量
        circleProgressBar.animateProgress(200, currentStep, targetCalorie);
        circleLayout.addView(circleProgressBar);
    }

    /**
     * 主界面更新手环报表
     */
    private void updateReportView() {

        // Rebuilds the ring and both side readings for currentDate: the sport mode shows steps in
        // the ring with calories and distance beside it, the sleep mode shows light and deep sleep
        // as hour-and-minute text.
        BRDailyData data = BRDailyData.getByDayIndex(TimeUtil.getDayIndexFrom1970(currentDate.getTime()));
        if (isDay) {

            topLayout.setBackgroundDrawable(BitmapUtil.readBitmapDrawable(context, R.drawable.top_day,
                    Bitmap.Config.ALPHA_8));
            circleLayout.setBackgroundDrawable(BitmapUtil.readBitmapDrawable(context, R.drawable.home_circle_bg_day,
                    Bitmap.Config.ALPHA_8));
            // 日间的换成为此按钮
            sleepView.setImageResource(R.drawable.sel_home_btn_switch_sleep);
            iconLeft.setImageBitmap(BitmapUtil.readBitmap(context, R.drawable.home_report_icon_calorie,
                    Bitmap.Config.ALPHA_8));
            iconRight.setImageBitmap(BitmapUtil.readBitmap(context, R.drawable.home_report_icon_distance,
                    Bitmap.Config.ALPHA_8));
            tipLeft.setText(R.string.common_burn);
            tipRight.setText(R.string.common_distance);
            unitLeft.setText(R.string.unit_cal_big);
            unitRight.setText(R.string.unit_km);
            int currentStep = data.stepCount;
            double distance = data.distanceCount;
            tabTextViewLeft.setText(String.valueOf(data.caloriesCount));
            tabTextViewRight.setText(Utils.formatDecimal(distance));
            circleProgressBar.setTitle(getString(R.string.home_report_sport));
            circleProgressBar.setUnit(getString(R.string.unit_step));
            // 设置显示运动数值,第二个参数为已运动的数量，第三个参数为运动的目标数量
            circleProgressBar.animateProgress(200, currentStep, userMediator.getUser().getTarget());

        } else {
            topLayout.setBackgroundDrawable(BitmapUtil.readBitmapDrawable(context, R.drawable.top_night,
                    Bitmap.Config.ALPHA_8));
            circleLayout.setBackgroundDrawable(BitmapUtil.readBitmapDrawable(context, R.drawable.home_circle_bg_night,
                    Bitmap.Config.ALPHA_8));
            sleepView.setImageResource(R.drawable.sel_home_btn_switch_sport);
            iconLeft.setImageBitmap(BitmapUtil.readBitmap(context, R.drawable.home_report_icon_sleep_shallow,
                    Bitmap.Config.ALPHA_8));
            iconRight.setImageBitmap(BitmapUtil.readBitmap(context, R.drawable.home_report_icon_sleep_deep,
                    Bitmap.Config.ALPHA_8));
            tipLeft.setText(R.string.common_sleep_light);
            tipRight.setText(R.string.common_sleep_sound);
            unitLeft.setText("");
            unitRight.setText("");
            // The sleep values start at zero so that, without a daily record, both side texts
            // still read zero hours zero minutes and the ring's alt text is left unchanged.
            int sleepHours1 = 0;
            int sleepMin1 = 0;
            int sleepHours2 = 0;
            int sleepMin2 = 0;
            if (data != null) {
                sleepHours1 = TimeUtil.getHourFromMinuteCount(data.getLightSleepTime());
                sleepMin1 = TimeUtil.getMinuteFromMinuteCount(data.getLightSleepTime());
                sleepHours2 = TimeUtil.getHourFromMinuteCount(data.getDeepSleepTime());
                sleepMin2 = TimeUtil.getMinuteFromMinuteCount(data.getDeepSleepTime());
                int sleepHours = TimeUtil.getHourFromMinuteCount(data.getSleepTimeCount());
                int sleepMin = TimeUtil.getMinuteFromMinuteCount(data.getSleepTimeCount());

                circleProgressBar.setAltText(String.valueOf(sleepHours) + getString(R.string.unit_hour)
                        + String.valueOf(sleepMin) + getString(R.string.unit_minute));
            }
            String sleep1Text = String.valueOf(sleepHours1) + getString(R.string.unit_hour)
                    + String.valueOf(sleepMin1) + getString(R.string.unit_minute);
            String sleep2Text = String.valueOf(sleepHours2) + getString(R.string.unit_hour)
                    + String.valueOf(sleepMin2) + getString(R.string.unit_minute);
            tabTextViewLeft.setText(sleep1Text);
            tabTextViewRight.setText(sleep2Text);
            circleProgressBar.setTitle(getString(R.string.home_report_sleep));
            circleProgressBar.setUnit("");
            // In sleep mode the ring always fills to 100 of 100; the total sleep time is carried
            // by the alt text instead.
            circleProgressBar.animateProgress(0, 100.0F, 100.0F);
        }
    }


    /**
     * The first back press shows a hint and arms isExit for three seconds; a second press within
     * that window sends the user to the home screen, schedules the reminder and ends the process.
     */
    private void toQuitTheApp() {
        if (isExit) {

            Intent intent = new Intent("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.HOME");
            startActivity(intent);
            // The reminder alarm is set before System.exit so it is registered with the system
            // before the process ends.
            setPendingNotification();
            System.exit(0);
        } else {
            isExit = true;
            ToastHelper.showLongToast(R.string.home_exit_tip, context);
            mHandler.sendEmptyMessageDelayed(20, 3000);
        }
    }

    /**
     * 后台更新主界面数据
     */
    private void onPostCloudSync() {
        // Records the sync time for the app's current user and refreshes the report and list; it
        // does not end the pull-to-refresh state, which syncCloudOriginalData does itself.
        PreferenceHelper.saveLong(MainApplication.getInstance().userId, "lastCloudSyncTime",
                System.currentTimeMillis());
        updateReportView();
        updateListView();
    }

    @Override
    protected void onDestroy() {
        // Clears the existence flag, unregisters the push receiver registered in onCreate and
        // flushes the protocol object.
        super.onDestroy();
        Log.e("MC", "homepage destory");
        isHomepageExist = false;
        unregisterReceiver(mMessageReceiver);
        protocol.flush();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        // Refreshes the menu's user info, the list and the report on every return, so changes made
        // on other screens show up here.
        magicSlidingMenu.refreshUserInfo();
        checkNewVersion();
        updateListView();
        updateReportView();

        /******* 获取消息数量 ***/
        getMessageAmount();
        JPushInterface.onResume(context);
        //*************** 百度离线定位SDK****************//
        sendLocationInfo();

        hideTips();

        // Without a bound bracelet the base class's headset plug receiver is registered, to be
        // removed again in onPause; with one, a Bluetooth sync starts instead.
        if (!userMediator.isBraceletBound()) {
            Logger.debug(TAG, "onResume---->registerHeadsetPlugReceiver");
            super.registerHeadsetPlugReceiver();
        } else {
            syncBLE();
        }

        // Set last, after syncBLE has been called, so a connection lost during that start does not
        // trigger a second sync from handleConnectLostMsg.
        isOnResume = true;
    }

    /**
     * Restarts the location client and asks for a fix; the result arrives in MyLocationListener.
     */
    private void sendLocationInfo() {
        Logger.info(TAG, "sendLocationInfo() run"); // 开启定位服务
        mLocClient.start();
        if (mLocClient != null && mLocClient.isStarted()) {
            // 请求位置
            mLocClient.requestLocation();
        } else
            Logger.debug(TAG, "locClient is null or not started");
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();

        JPushInterface.onPause(context);
        // Stops location updates and removes the headset plug receiver, mirroring what onResume
        // set up.
        mLocClient.stop();
        unRegisterHeadsetPlugReceiver();
        Logger.debug(TAG, "onPause---->unRegisterHeadsetPlugReceiver");
        isOnResume = false;
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Logger.debug(TAG, "onStop");
        super.onStop();
    }

    /**
     * 初始化view
     */
    private void initView() {

        // The tip bar is clickable only after a failed sync, when it leads to the bracelet help
        // page.
        tipsView = (TextView) findViewById(R.id.tips);
        tipsView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tipsClickable)
                    startActivity(new Intent(context, BraceletDebugHelpActivity.class));
            }
        });
        topLayout = (RelativeLayout) findViewById(R.id.topbar_layout);
        menuView = (ImageButton) findViewById(R.id.menu);
        braceletView = (ImageButton) findViewById(R.id.bracelet);
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(R.string.home_today);

        leftView = (ImageButton) findViewById(R.id.left_button);
        rightView = (ImageButton) findViewById(R.id.right_button);
        newGuide = (RelativeLayout) findViewById(R.id.new_guide);

        // 获取isNew
        boolean isNew = PreferenceHelper.getBoolean("isNew", true);
        // isNew is a global preference, not a per-user one, so the demo guide overlay shows until
        // any user dismisses it.
        if (isNew) {
            newGuide.setVisibility(View.VISIBLE);
        } else {
            newGuide.setVisibility(View.GONE);
        }

        // The sliding menu receives mHandler, so status messages it sends are handled by the same
        // switch as the cloud sync's.
        magicSlidingMenu = new MainSlidingMenu(context, userMediator.getUser(), cloudSyncMediator, mHandler);
    }

    /**
     * 加载数据
     */
    private void updateListViewWithMoreData() {
        // Reloads from the first event, asking for the current count plus one page; with 12 events
        // listed and a page size of 10 it requests 22 events starting at offset 0.
        int refreshSize = allMagicEvents.size();
        page.reset();
        allMagicEvents.clear();
        List<MagicEvent> events = magicEventMediator.getEvents(0, refreshSize + page.getThreshold());
        allMagicEvents.addAll(getFilteredEvents(events));
        magicAdapter.notifyDataSetChanged();

        dataListView.setHasMoreData(true);
    }

    private void updateListView() {
        // Reloads at least one page: with 4 events listed and a page size of 10 it requests 10,
        // with 25 listed it requests 25, so a refresh keeps a list already scrolled deep.
        int refreshSize = allMagicEvents.size();
        if (refreshSize < page.getThreshold())
            refreshSize = page.getThreshold();
        page.reset();
        allMagicEvents.clear();
        List<MagicEvent> events = magicEventMediator.getEvents(0, refreshSize);
        allMagicEvents.addAll(getFilteredEvents(events));
        magicAdapter.notifyDataSetChanged();

        dataListView.setHasMoreData(true);
    }

    private void loadMoreData() {
        // Appends one page starting at the current list size; has-more stays true even when the
        // page comes back empty.
        List<MagicEvent> events = magicEventMediator.getEvents(allMagicEvents.size(), page.getThreshold());
        allMagicEvents.addAll(getFilteredEvents(events));
        magicAdapter.notifyDataSetChanged();

        /**
         * 所得的数据有可能是空的
         */
        dataListView.setHasMoreData(true);
    }

    /**
     * 绑定事件监听
     */
    private void bindClickListener() {

        menuView.setOnClickListener(this);
        braceletView.setOnClickListener(this);
        titleView.setOnClickListener(this);
        leftView.setOnClickListener(this);
        rightView.setOnClickListener(this);
        newGuide.setOnClickListener(this);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true for the menu and back keys it consumes; any other key's result comes from
        // the base class.
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if (magicSlidingMenu.isMenuShowing()) {
                    magicSlidingMenu.showContent();
                } else {
                    magicSlidingMenu.showMenu();
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                toQuitTheApp();
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    /**
     * 百度离线地图定位初始化
     */
    private void initBaiduMapSDK() {
        // Configures GPS, full address results, bd09ll coordinates, no cached fixes and a request
        // every 5000 ms, then starts the client and asks for a first fix.
        mLocClient = new LocationClient(getApplicationContext());
        mLocClient.registerLocationListener(myListener); // 注册监听函数
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true); // 打开gps
        option.setAddrType("all");// 返回的定位结果包含地址信息
        option.setCoorType("bd09ll"); // 设置坐标类型
        option.setScanSpan(5000); // 设置发起定位请求的间隔时间为5000ms
        option.disableCache(true);// 禁止启用缓存定位
        mLocClient.setLocOption(option);
        mLocClient.start();
        if (mLocClient != null && mLocClient.isStarted()) {
            // 请求位置
            mLocClient.requestLocation();
        } else
            Logger.debug(TAG, "locClient is null or not started");
    }

    /**************************** 定义的各个上view的跳转事件 *******************************************/
    @Override
    public void onClick(View v) {
        // 避免在下拉刷新过程中点击造成的异步问题，且保证打开演示指南不受影响
        if (v.getId() == R.id.new_guide || !dataListView.isRefreshing()) {
            // 防止连点
            long currentClickTime = System.currentTimeMillis();
            // Debounce: with clicks at 1000 ms and 1500 ms the second is dropped because 500 is
            // under 800, and lastClickTime stays at 1000, so a click at 1900 is accepted.
            if ((currentClickTime - lastClickTime) < 800)
                return;
            else
                lastClickTime = currentClickTime;
            // The outer check lets only the demo guide button through while the list is
            // refreshing; every other button waits for the refresh to end.
            switch (v.getId()) {
                case R.id.title:// 标题点击
                    // The title jumps back to today and redraws the report and the title text.
                    currentDate = new Date();// 回到初始页面
                    updateTopbarAndReport();
                    break;

                case R.id.bracelet:
                    magicSlidingMenu.showSecondaryMenu();
                    break;
                case R.id.new_guide:

                    // Hides the overlay and saves the global flag before opening the guide, which
                    // opens only on a supported device.
                    newGuide.setVisibility(View.GONE);
                    PreferenceHelper.saveBoolean("isNew", false);
                    // 打开演示指南
                    if (debugMediator.isSupportedDevice()) {
                        startActivity(new Intent(context, NationalStandardGuideActivity.class));
                    }

                    break;

                case R.id.circle_image_progress_bg: // 页面的点击
                    // Sport mode passes flag 1 with the ring's percent text and the shown date;
                    // sleep mode passes flag 2 and the date only.
                    if (isDay) {
                        Intent intent = new Intent(context, DetailGraphicActivity.class);
                        intent.addFlags(1);

                        Bundle bundle = new Bundle();
                        bundle.putString("progress", circleProgressBar.getPercentText());
                        bundle.putSerializable("currentTime", currentDate);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        overridePendingTransition(R.anim.activity_slide_in_up, R.anim.activity_standby);
                    } else {
                        Intent intent = new Intent(context, DetailGraphicActivity.class);
                        intent.addFlags(2);
                        intent.putExtra("currentTime", currentDate);
                        startActivity(intent);
                        overridePendingTransition(R.anim.activity_slide_in_up, R.anim.activity_standby);
                    }
                    break;
                case R.id.btn_switch_data:

                    // Switching is allowed when a bracelet is bound, when the shown day is not
                    // today, or when today's record has any data; otherwise the no-sleep-data
                    // screen opens instead.
                    if (userMediator.isBraceletBound() || !TimeUtil.isToday(currentDate)
                            || BRDailyData.getByDayIndex(TimeUtil.getDayIndexFrom1970(currentDate.getTime()))
                                    .hasAnyData()) {
                        isDay = !isDay;
                        Animation alphaAnimation = new AlphaAnimation(1, 0);
                        alphaAnimation.setDuration(500);
                        alphaAnimation.setFillAfter(true);
                        circleProgressBar.startAnimation(alphaAnimation);
                        // The listener is attached after startAnimation, which still works because
                        // onAnimationStart fires when the first frame is drawn; changeView then
                        // redraws the report for the new mode and starts its own fade-in on the
                        // ring.
                        alphaAnimation.setAnimationListener(new AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                                changeView();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                            }
                        });
                    } else {
                        startActivity(new Intent(context, NoSleepDataActivity.class));
                        overridePendingTransition(R.anim.activity_slide_in_up, R.anim.activity_standby);
                    }
                    break;
                case R.id.menu:// 菜单点击
                    magicSlidingMenu.showMenu();
                    break;
                case R.id.left_button:
                    performLeftButton();
                    break;
                case R.id.right_button:
                    // The shown day never moves past today; from today the right arrow only shows
                    // a toast.
                    if (TimeUtil.isToday(currentDate)) {
                        ToastHelper.showToast(getString(R.string.home_data_tomorrow), context);
                    } else {
                        currentDate = TimeUtil.afterDate(currentDate, 1);
                        updateTopbarAndReport();
                    }
                    break;

            }
        }
    }

    /**
     * Steps the shown day back by one, first downloading older cloud data when the target day may
     * lie before what has been fetched; a running sync or download blocks it.
     */
    private void performLeftButton() {
        if (cloudSyncMediator.getSettingsDirty())
            ToastHelper.showToast(R.string.home_sync_wait, context);// 有新同步发起, 等待中
        else {
            final User user = userMediator.getUser();
            long earliestDataTime = cloudSyncMediator.getEarliestOriginalDataTime(user);
            Date earliestDate = new Date(earliestDataTime);

            Logger.info(TAG, "earliestDate = " + earliestDate + ", currentDate = " + currentDate);

            // When currentDate is already the day of the earliest data, nothing older exists and
            // only a toast is shown.
            if (TimeUtil.isSameDate(earliestDate, currentDate))
                ToastHelper.showToast(R.string.home_data_nomore, context);// 已经最早
            else {
                long fromTime = cloudSyncMediator.getCloudSyncFromTime(user);
                // earliestDataTime below fromTime means the cloud holds days older than those
                // already fetched, so the next step back may need a download first.
                if (earliestDataTime < fromTime) {
                    // 两天前的起始时间
                    long prevPageFromTime = TimeUtil.getBeginOfDay(currentDate.getTime()) - 172800000L;
                    Logger.info(TAG, "prevPageFromTime = " + new Date(prevPageFromTime));

                    // Example: currentDate on day D gives a window starting at midnight of D minus
                    // 48 hours; if that is before fromTime, seven days ending at fromTime are
                    // downloaded and the day steps back once the download ends, otherwise it steps
                    // back at once.
                    if (prevPageFromTime < fromTime)
                        getCloudDataBefore(FLAG_PREV_DAY, fromTime);
                    else {
                        currentDate = TimeUtil.afterDate(currentDate, -1);
                        updateTopbarAndReport();
                    }
                } else {
                    currentDate = TimeUtil.afterDate(currentDate, -1);
                    updateTopbarAndReport();
                }
            }
        }
    }

    /**
     * 过滤掉类型代码为5的事件
     */
    private List<MagicEvent> getFilteredEvents(List<MagicEvent> events) {
        // Keeps every event except those with type code 5, preserving order; an empty input yields
        // an empty list.
        List<MagicEvent> result = new ArrayList<MagicEvent>();
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i).getEventType().code() != 5)
                result.add(events.get(i));
        }
        return result;
    }

    @Override
    public void onRefresh() {
        Logger.info(TAG, "onRefresh");

        // While another sync or download is busy, the pull is ended at once so the refresh
        // indicator does not stay open; otherwise the full sync starts after a 500 ms delay.
        if (cloudSyncMediator.getSettingsDirty()) {
            ToastHelper.showToast(R.string.home_sync_wait, context);
            dataListView.finishRefresh();
        } else
            mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            syncCloudOriginalData(false);
                        }
                    }, 500);
    }

    /**
     * 下拉刷新完成时候的回调
     */
    private void onFreshFinish() {
        Logger.info(TAG, "onFreshFinish");
        // Closes the pull indicator and sets the last refresh label to the just-now text.
        dataListView.finishRefresh();
        dataListView.setLastRefreshText(getString(R.string.home_time_just));
    }

    @Override
    public void onLoadMore() {
        // The same busy check as onRefresh; otherwise the decision between a local page and a
        // cloud download runs after a 500 ms delay.
        if (cloudSyncMediator.getSettingsDirty()) {
            ToastHelper.showToast(R.string.home_sync_wait, context);
            dataListView.finishLoadMore();
        } else {
            Logger.info(TAG, "onLoadMore");
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 判断是否需要云同步
                    User baseUser = userMediator.getUser();
                    // Compares the earliest day the cloud holds with the point the local data has
                    // already been fetched back to.
                    long cloudEarliestDataTime = cloudSyncMediator.getEarliestOriginalDataTime(baseUser);
                    Logger.info(TAG, "cloudEarliestDataTime = " + new Date(cloudEarliestDataTime));
                    long fromTime = cloudSyncMediator.getCloudSyncFromTime(baseUser);

                    if (cloudEarliestDataTime < fromTime) {
                        long prevPageToTime;
                        int currentSize = allMagicEvents.size();
                        if (currentSize > 0) {
                            int isoDate = allMagicEvents.get(currentSize - 1).getDayIndex();
                            // When the last listed event is already on the cloud's earliest day,
                            // nothing more can load, so the footer is closed with a toast.
                            if (isoDate == TimeUtil.getDayIndexFrom1970(cloudEarliestDataTime)) {// 已经到达服务器可以提供的最早的日期
                                ToastHelper.showToast(R.string.home_data_nomore, context);
                                dataListView.finishLoadMore();
                                // Drops any pending post of this runnable before returning.
                                mHandler.removeCallbacks(this);
                                return;
                            } else {
                                prevPageToTime = TimeUtil.getEndOfDay(TimeUtil.parseDateFromDayIndex(isoDate).getTime());
                            }
                        } else {
                            // With no events listed, the eight-day window is measured back from
                            // now.
                            prevPageToTime = System.currentTimeMillis();
                        }

                        // 向前推八天
                        long prevPageFromTime = prevPageToTime - 691200000L;
                        Logger.info(TAG, "prevPageFromTime = " + new Date(prevPageFromTime));
                        Logger.info(TAG, "prevPageToTime = " + new Date(prevPageToTime));

                        // Example: the last listed event's day ends at E, so the window starts at
                        // E minus 8 days; if that lies before fromTime, seven more days are
                        // downloaded ending at fromTime, otherwise the next page comes from local
                        // data.
                        if (prevPageFromTime < fromTime)
                            getCloudDataBefore(FLAG_LOAD_MORE, fromTime);
                        else {
                            loadMoreData();
                            onLoadFinish();
                        }
                    } else {// 从本地加载获得
                        loadMoreData();
                        onLoadFinish();
                    }
                }
            }, 500);
        }
    }

    /**
     * @param flag        区分onLoadMore和设置新日期
     */
    private void getCloudDataBefore(final int flag, long to) {
        // Downloads seven day-long slices ending at the given time, with a progress dialog and the
        // busy flag held throughout, then applies the flag's follow-up on the main thread.
        Logger.info(TAG, "to = " + new Date(to));

        AsyncTask<Object, String, Boolean> task = new AsyncTask<Object, String, Boolean>() {

            @Override
            protected void onPreExecute() {
                ProgressHelper.show("loading ...", context);
                cloudSyncMediator.setSettingsDirty(true);
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                try {
                    // Walks backward one day per pass: with to = T the slices are T-1d to T, then
                    // T-2d to T-1d, down to T-7d to T-6d; an exception ends the loop early and the
                    // slices already fetched stay.
                    long tempTo = to;
                    // 逐天下载七天的原始数据
                    for (int i = 0; i < 7; i++) {
                        long tempFrom = tempTo - 86400000L;
                        cloudSyncMediator.downloadOriginalData(tempFrom, tempTo);
                        tempTo = tempFrom;
                    }
                    return true;
                } catch (MCException e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // The result is not checked, so the dialog closes, the busy flag clears and the
                // follow-up runs after a failed download too.
                ProgressHelper.dismiss();
                cloudSyncMediator.setSettingsDirty(false);
                // FLAG_PREV_DAY moves the day back one and redraws the list and report;
                // FLAG_LOAD_MORE reloads the list with one extra page and closes the footer.
                switch (flag) {
                    case FLAG_PREV_DAY:
                        currentDate = TimeUtil.afterDate(currentDate, -1);
                        updateListView();
                        updateTopbarAndReport();
                        break;
                    case FLAG_LOAD_MORE:
                        updateListViewWithMoreData();
                        onLoadFinish();
                        break;
                }
            }

        };
        task.execute();
    }

    /**
     * 上拉加载完成时候的回调
     */
    private void onLoadFinish() {
        // Closes the load-more footer and sets the last refresh label to the just-now text.
        Logger.info(TAG, "onLoadFinish");
        dataListView.finishLoadMore();
        dataListView.setLastRefreshText(getString(R.string.home_time_just));
    }

    /**
     * 更新标题栏
     */
    public void updateTopbarAndReport() {
        // Redraws the report with its fade-in, then labels the title today when currentDate is the
        // current date, or with its month and day otherwise.
        changeView();
        if (TimeUtil.isSameDate(new Date(), currentDate)) {
            titleView.setText(R.string.home_today);
        } else {
            titleView.setText(TimeUtil.formatDateByMMDD(currentDate));
        }
    }

    /**
     * 设置三天后上午10点的提醒通知
     */
    private void setPendingNotification() {
        // Targets 10:00:00.000 on the day three days after now, in the device's default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(TimeUtil.afterDate(new Date(), 3));
        calendar.set(Calendar.HOUR_OF_DAY, 10);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Request code 3 with FLAG_CANCEL_CURRENT cancels any earlier pending intent for the same
        // receiver and request code, and RTC_WAKEUP wakes the device at the set time.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 3,
                new Intent(this, PendingNotificationReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    /**
     * 检查新版本
     */
    private void checkNewVersion() {
        // The flag is cleared only once app version information exists, so each resume retries
        // until it does; after that the notice is shown at most once per activity instance.
        if (showNewVersionNotice) {
            VersionMediator versionMediator = (VersionMediator) singletonLocator.getService("versionMediator");
            if (versionMediator.getAppVersion() != null) {
                showNewVersionNotice = false;
                if (versionMediator.hasNewVersion()) {
                    Intent intent = new Intent(context, DownloadMessageDialogActivity.class);
                    intent.putExtra("appVersion", versionMediator.getAppVersion());
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * 注册推送消息广播
     */
    private void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        // Priority 1000 on the filter orders this receiver among ordered broadcasts of the push
        // action.
        filter.setPriority(1000);
        filter.addAction("com.belrevex.magic.action.PUSH_MESSAGE");
        registerReceiver(mMessageReceiver, filter);
    }

    /**
     * IUiListener for the QQ SDK: errors and cancels are logged, and a JSON completion has its
     * token, expiry and open id read and logged without being stored.
     */
    class BaseUiListener implements IUiListener {

        @Override
        public void onError(UiError e) {
            Logger.info(TAG, "onError:code:" + e.errorCode + "+msg:" + e.errorMessage + "+ detail:"
                    + e.errorDetail);
        }

        @Override
        public void onCancel() {
            Logger.info(TAG, "onCancel");
        }

        @Override
        public void onComplete(Object response) {
            // Non-JSON responses are ignored; a missing key throws JSONException, which is printed
            // and ends the parsing.
            if (response instanceof JSONObject) {
                JSONObject jsonResponse = (JSONObject) response;

                Logger.info(TAG, "onComplete");

                try {
                    String qqAccessToken = jsonResponse.getString("access_token");
                    Logger.info(TAG, "token received");
                    String expiresIn = jsonResponse.getString("expires_in");
                    Logger.info(TAG, "expire = " + expiresIn);
                    String openId = jsonResponse.getString("openid");
                    Logger.info(TAG, "openid = " + openId);

                } catch (JSONException e1) {
                    e1.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**************************** JPush Receiver *******************************************/

    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any push broadcast sets the unread count to 1 and shows the new-message menu icon,
            // without fetching the real count.
            if ("com.belrevex.magic.action.PUSH_MESSAGE".equals(intent.getAction())) {
                magicSlidingMenu.setUnreadCount(1);
                menuView.setImageResource(R.drawable.sel_home_btn_menu_new_msg);
            }
        }
    }

    /**************************** 百度离线地图定位功能部分 *******************************************/
    /**
     * 实现实位回调监听
     */
    public class MyLocationListener implements BDLocationListener {
        /**
         * Hold the last accepted fix so the background task below can send it.
         */
        private String city;
        private String province;
        private double latitude;
        private double longitude;

        @Override
        public void onReceivePoi(BDLocation arg0) {
        }

        @Override
        public void onReceiveLocation(BDLocation location) {
            Logger.info(TAG, "onReceiveLocation");
            //Receive Location
            if (location != null && location.getLocType() == 161) {
                // Only a fix of location type 161 is accepted; it stops the client so no more
                // fixes arrive until the next resume, while other types leave the client running.
                mLocClient.stop();//停止定位服务
                this.latitude = location.getLatitude();
                this.longitude = location.getLongitude();
                this.city = location.getCity();
                this.province = location.getProvince();


                AsyncTask<Object, String, Boolean> task = new AsyncTask<Object, String, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Object... params) {
                        // Sends the coordinates, city and province in the background; the returned
                        // flag is not used.
                        Boolean result = userMediator.sendLoginInfo(context, longitude, latitude, city, province);
                        return result;
                    }

                };
                task.execute();

            }
        }

    }

    /*
     * 蓝牙相关事件处理 Begin
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 16 results set bleNoOpen: a cancel blocks syncBLE until a later accept
        // clears it, and either answer clears syncing so a new sync can start.
        if (requestCode == 16 && resultCode == Activity.RESULT_CANCELED) {
            Log.e(TAG, "cancel open ble ");
            bleNoOpen = true;
            syncing = false;
        } else if (requestCode == 16 && resultCode == Activity.RESULT_OK) {
            Log.e(TAG, "confirm open ble ");
            syncing = false;
            bleNoOpen = false;
        }
    }


    public void syncBLE() {
        // With no bound bracelet, any in-flight mark is cleared and nothing starts.
        if (!userMediator.isBraceletBound()) {
            syncing = false;
            return;
        }
        // A sync starts only when none is running and the user has not declined to turn Bluetooth
        // on; syncing stays true until a callback or the data handler clears it.
        if (!syncing && !bleNoOpen) {
            syncing = true;
            Log.i(TAG, "syncBLE");
            showTips(context.getResources().getString(R.string.hint_wait_device));
            // The sync mediator reports progress through this callback: connection and battery
            // level update the tip bar, success hands over to syncSportData, and failure or a user
            // change ends the sync.
            bleBraceltSyncMediator.startSync(new BraceletSyncMediator.SyncCallback() {
                @Override
                public void onSuccess() {
                    // Keeps the sync marked as running while the provider fetches the sport data;
                    // getSportDataHandler clears it when its message arrives.
                    syncing = true;
                    syncSportData();
                }

                @Override
                public void onConnect() {
                    showTips(context.getResources().getString(R.string.hint_connected));
                }

                @Override
                public void onGetCharge(int current) {
                    showTips(String.format(context.getResources().getString(R.string.hint_sync_power_remaining),
                            current));
                }

                @Override
                public void onFail() {
                    // After a failure the tip bar explains possible reasons and becomes a link to
                    // the help page.
                    tipsClickable = true;
                    Toast.makeText(getApplicationContext(),
                            context.getResources().getString(R.string.hint_bind_connected_failure), Toast.LENGTH_SHORT)
                            .show();
                    showTips(context.getResources().getString(R.string.hint_unconnection_reason));
                    syncing = false;
                }

                // Stores a non-empty batch, regenerates events, redraws the list and report, then
                // pushes everything to the cloud on a plain thread with no handler, so no progress
                // reaches the list header.
                public void onGetSportData(List<LPSportData> datas) {
                    if (datas.size() > 0) {
                        BraceletOriginalDataDao.getInstance().replaceRangeData(datas, userId, 0);
                        magicEventMediator.addSportAndSleepEvents(System.currentTimeMillis());
                        updateListView();
                        updateTopbarAndReport();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                cloudSyncMediator.syncAll(userMediator.getUser(), null);
                            }
                        }).start();
                    }
                    showTips(context.getResources().getString(R.string.hint_sync_successed));
                    // The tip is hidden three seconds later through a handler on the main looper,
                    // since this callback may not run on the main thread.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideTips();
                        }
                    }, 3000);
                    syncing = false;
                }

                @Override
                public void onConnectLost() {
                    // A lost connection starts syncBLE again; its guards keep this from running
                    // alongside a sync already marked as running.
                    syncBLE();
                }

                @Override
                public void onHandleMessage() {
                    syncing = false;
                }

                @Override
                public void onUserChanged() {
                    // A different user on the bracelet ends the sync, unbinds locally and offers
                    // to bind again, with the dialog shown only while the app is in the
                    // foreground.
                    syncing = false;
                    hideTips();
                    userMediator.unbindBracelet();
                    bleBraceltSyncMediator.stopSync();
                    Builder dialog = new AlertDialog.Builder(context).setMessage(
                            context.getResources().getString(R.string.hint_again_bind)).setPositiveButton(
                            context.getResources().getString(R.string.hint_activate), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String address = PreferenceHelper
                                    .getString(
                                            MainApplication.getInstance().userId,
                                            "BLE_BRACELET_MAC_ADDRESS", "");
                            // Only a saved address of exactly 17 characters goes to the bind
                            // screen; any other length, including the empty default, opens the
                            // capture screen instead.
                            if (address.length() != 17) {
                                startActivity(new Intent(getApplicationContext(), CaptureActivity.class));
                            } else {
                                Intent intent = new Intent(getApplicationContext(), BindBraceletActivity.class);
                                intent.putExtra("macAddress", address);
                                startActivity(intent);
                            }
                        }
                    }).setNegativeButton(context.getResources().getString(R.string.common_cancel), null);
                    if (ActivityUtil.isRunningForeground(context, null))
                        dialog.create().show();
                }
            }, this);

        }

    }

    private void syncSportData() {
        Log.i(TAG, "syncSportData");
        // The handler is set before bindActivity, so the provider already knows where to deliver
        // results when it starts working for this activity.
        provider.setHandler(getSportDataHandler);
        provider.bindActivity(this);
    }

    private List<LPSportData> bleSportDatasToLPSports(List<SportData> sportDatas) {
        Log.i(TAG, "bleSportDatasToLPSports");
        List<LPSportData> datas = new ArrayList<LPSportData>();
        // A null list yields an empty result, which handleData then treats as nothing to store.
        if (sportDatas != null) {
            for (SportData s : sportDatas) {
                datas.add(s.toLPSportData());
            }
        }
        return datas;
    }

    /**
     * 显示错误信息条
     *
     * @param msg
     */
    private void showTips(String msg) {
        // Replaces the tip bar's text and makes it visible; callers decide when hideTips removes
        // it.
        tipsView.setText(msg);
        tipsView.setVisibility(View.VISIBLE);
    }

    private void hideTips() {
        // Resets the text to the waiting hint before hiding, so the next time the bar appears it
        // starts from that hint.
        tipsView.setText(context.getResources().getString(R.string.hint_wait_device));
        tipsView.setVisibility(View.GONE);
        tipsView.invalidate();
        Log.i(TAG, "hideTips");
    }

    /**
     * Both scroll callbacks are empty; the list's own refresh and load-more callbacks drive paging
     * instead.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
