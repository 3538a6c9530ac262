/*
 * Shows two tabs for personal-training plans: a list of downloaded programmes, and a download
 * manager for offline packages with start, pause, cancel and delete. Both tabs read their data
 * from the shared PersonalTrainingMediator, and every change is written back with savePackage or
 * startDownload/pauseDownload. The view is then redrawn by sending message 0 to the handler, which
 * rebuilds only the tab named by selectedTab. Starting a download goes through
 * checkNetworkAndConfirm first: Wi-Fi proceeds at once, while mobile data asks the user and does
 * the work from the dialog. NetworkManager callbacks pause or resume packages that are in the
 * downloading state.
 */
package com.belrevex.magic.view.personalTraining;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.core.CustomDialog;
import com.belrevex.magic.core.Logger;
import com.belrevex.magic.core.ToastHelper;
import com.belrevex.magic.mediator.NetworkManager;
import com.belrevex.magic.mediator.NetworkManager.NetType;
import com.belrevex.magic.mediator.NetworkManager.NetworkListener;
import com.belrevex.magic.mediator.PersonalTrainingMediator;
import com.belrevex.magic.mediator.UserMediator;
import com.belrevex.magic.model.personalTraining.OfflinePackage;
import com.belrevex.magic.model.personalTraining.Programme;
import com.belrevex.magic.util.NetUtil;
import com.belrevex.magic.view.personalTraining.PlanTypeAdapter.PlanViewHolder;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as a NetworkListener in onCreate and unregisters in onDestroy, so the network
 * callbacks below only fire while the activity exists.
 */
public class PTPlanListWithDownloadActivity extends BaseActivity implements OnClickListener,
        NetworkListener {

    private static final String TAG = "PTPlanListWithDownloadActivity";

    private Activity activity = this;

    private ImageButton backButton;

    private LinearLayout tabLayout;
    private TextView fitnessPlanTab;
    private TextView downloadManagementTab;

    private LinearLayout notDownloadedLayout;

    private ListView planListView;
    private PlanTypeAdapter programmeAdapter;
    private List<Programme> programmes;

    private RelativeLayout downloadManagementLayout;

    private ListView downloadListView;
    private OfflinePackageAdapter downloadAdapter;
    private List<OfflinePackage> offlinePackages;

    /**
     * Copied from the launching intent's flags; only the values 0 and 1 are handled, in the plan
     * click and in the back button.
     */
    private int launchFlags;
    /**
     * Either 0 (plans tab) or 1 (download tab); the handler's refresh message reads it to decide
     * which list to rebuild.
     */
    private int selectedTab;

    private UserMediator userMediator;
    private PersonalTrainingMediator scheduleMediator;

    private android.content.BroadcastReceiver networkReceiver;

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 0 redraws the current tab, and message 1 retries one download; both run on
            // the thread that owns this Handler.
            switch (msg.what) {
                case 0: // 更新界面显示
                    switch (selectedTab) {
                        case 0:
                            refreshFitnessTab();
                            break;
                        case 1:
                            refreshDownloadList();
                            break;
                    }
                    break;
                case 1:
                    Logger.info(TAG, "下载重试");
                    // msg.obj must be a Bundle whose "type" is a 1-based index into
                    // getOfflinePackages(), so type 3 selects element 2 and type 0 would ask for
                    // index -1.
                    Bundle data = (Bundle) msg.obj;
                    int type = data.getInt("type");
                    OfflinePackage op = (OfflinePackage) scheduleMediator.getOfflinePackages().get(type - 1);
                    // The retry only restarts on Wi-Fi; on mobile or no network, the package is
                    // stored as paused with a reason code so the list can show why it stopped.
                    if (NetUtil.getCurrentNetworkType(activity) == NetType.WIFI) {
                        scheduleMediator.startDownload(handler, op);
                        handler.sendMessage(handler.obtainMessage(0));
                        Logger.info(TAG, "WIFI");
                    } else {
                        op.setState(2);// STATE_PAUSE
                        if (NetUtil.getCurrentNetworkType(activity) == NetType.MOBILE) {
                            op.setPauseReason(1);// PAUSE_REASON_MOBILE
                            Logger.info(TAG, "Mobile");
                        } else {// None
                            op.setPauseReason(2);// PAUSE_REASON_NONE
                            Logger.info(TAG, "None");
                        }
                        scheduleMediator.savePackage(op);
                        handler.sendMessage(handler.obtainMessage(0));
                        Logger.info(TAG, "update msg sended");
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pt_plan_list_with_download);

        userMediator = (UserMediator) singletonLocator.getService("userMediator");
        scheduleMediator = (PersonalTrainingMediator) singletonLocator.getService("scheduleMediator");

        // Order matters: loadArguments fills programmes and offlinePackages before initListViews
        // builds adapters over them.
        loadArguments();
        initTopBar();
        initListViews();
        initExtras();

        NetworkManager.addListener(this);
    }

    private void loadArguments() {
        launchFlags = getIntent().getFlags();
        selectedTab = 0;
        // Kept as fields because the click listeners index these same lists by row position; the
        // refresh methods replace them together with the adapters.
        programmes = scheduleMediator.getDownloadedProgrammes();
        offlinePackages = scheduleMediator.getAllOfflinePackages();
    }

    private void initTopBar() {
        RelativeLayout topbarLayout = (RelativeLayout) findViewById(R.id.topbar_layout);

        backButton = (ImageButton) topbarLayout.findViewById(R.id.back);
        backButton.setOnClickListener(this);

        tabLayout = (LinearLayout) topbarLayout.findViewById(R.id.tab_layout);
        fitnessPlanTab = (TextView) tabLayout.findViewById(R.id.tab_fitness_plan);
        downloadManagementTab = (TextView) tabLayout.findViewById(R.id.tab_download_management);
    }

    private void initListViews() {
        notDownloadedLayout = (LinearLayout) findViewById(R.id.not_downloaded_layout);

        planListView = (ListView) findViewById(R.id.pt_list);
        downloadManagementLayout = (RelativeLayout) findViewById(R.id.download_management_layout);
        downloadListView = (ListView) findViewById(R.id.pt_download_list);
        programmeAdapter = new PlanTypeAdapter(this, programmes);
        planListView.setAdapter(programmeAdapter);
        planListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                PlanViewHolder viewHolder = (PlanViewHolder) arg1.getTag();
                // Branches on the position stored in the row's view holder by PlanTypeAdapter, not
                // on the ListView position passed in.
                switch (viewHolder.position) {
                    case 0:
                        Intent intent = new Intent();
                        // With no current schedule, the programme opens in PTPlanActivity whatever
                        // the launch flags are.
                        if (scheduleMediator.getSchedule() == null) {
                            intent.setClass(activity, PTPlanActivity.class);
                            intent.putExtra("programmeType", viewHolder.type);
                            activity.startActivity(intent);
                            break;
                        }
                        // The launch flag is passed on to the next screen: 0 opens the plan
                        // detail, and 1 reopens the plan screen for the tapped type.
                        switch (launchFlags) {
                            case 0:
                                intent.setFlags(0);
                                intent.setClass(activity, PTPlanDetailActivity.class);
                                break;
                            case 1:
                                intent.setFlags(1);
                                intent.putExtra("programmeType", viewHolder.type);
                                intent.setClass(activity, PTPlanActivity.class);
                                break;
                        }
                        activity.startActivity(intent);
                        break;
                    case 1:
                        startActivity(new Intent(activity, PTPlanFeedbackActivity.class));
                        break;
                }
            }
        });
        planListView.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long id) {
                // The feedback row after the plans has nothing to delete.
                if (position >= programmes.size()) {
                    return true;
                }
                // The programme type is final so the dialog callback can use it later;
                // deleteOfflinePackage uses it as the key into the mediator's package map.
                final String programmeType = programmes.get(position).getType();
                CustomDialog.Builder builder = new CustomDialog.Builder(activity);
                builder.setTitle(R.string.common_warm_tip);
                builder.setMessage(R.string.pt_download_confirm_to_delete);
                builder.setPositiveButton(R.string.common_confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteOfflinePackage(programmeType);
                            }
                        });
                builder.setNegativeButton(R.string.common_cancel,
                        (android.content.DialogInterface.OnClickListener) null);
                builder.show();
                return true;
            }
        });

        downloadAdapter = new OfflinePackageAdapter(this, offlinePackages);
        downloadListView.setAdapter(downloadAdapter);
        downloadListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                OfflinePackage op = offlinePackages.get(position);
                switch (op.getState()) {
                    case 0: // idle
                    case 2: // paused
                        // For idle or paused rows, the download starts here only on Wi-Fi; on
                        // mobile data the confirm dialog starts it later (mode 1 with this
                        // position), and with no network nothing starts.
                        if (checkNetworkAndConfirm(1, position)) {
                            scheduleMediator.startDownload(handler, op);
                            handler.sendMessage(handler.obtainMessage(0));
                        }
                        break;
                    case 1: // downloading
                        scheduleMediator.pauseDownload(op);
                        handler.sendMessage(handler.obtainMessage(0));
                        break;
                    case 3: // complete
                        // A finished package is opened by its type, sent as a String extra under
                        // "programmeType" just as the plan list does.
                        String apkName = String.valueOf(op.getType());
                        Intent intent = new Intent(activity, PTPlanActivity.class);
                        intent.putExtra("programmeType", apkName);
                        activity.startActivity(intent);
                        break;
                }
            }
        });
        downloadListView.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position,
                    long id) {
                OfflinePackage op = offlinePackages.get(position);
                final String apkName = String.valueOf(op.getType());
                // Long-press only acts on paused rows (cancel, which drops the partial zip) and
                // complete rows (delete the unpacked content); in any other state the press is
                // still consumed by returning true.
                switch (op.getState()) {
                    case 2: // paused
                        CustomDialog.Builder builder1 = new CustomDialog.Builder(activity);
                        builder1.setTitle(R.string.common_warm_tip);
                        builder1.setMessage(R.string.pt_download_confirm_to_cancel);
                        builder1.setPositiveButton(R.string.common_confirm,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        resetOfflinePackage(position);
                                    }
                                });
                        builder1.setNegativeButton(R.string.common_cancel,
                                (android.content.DialogInterface.OnClickListener) null);
                        builder1.show();
                        break;
                    case 3: // complete
                        CustomDialog.Builder builder2 = new CustomDialog.Builder(activity);
                        builder2.setTitle(R.string.common_warm_tip);
                        builder2.setMessage(R.string.pt_download_confirm_to_delete);
                        builder2.setPositiveButton(R.string.common_confirm,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteOfflinePackage(apkName);
                                    }
                                });
                        builder2.setNegativeButton(R.string.common_cancel,
                                (android.content.DialogInterface.OnClickListener) null);
                        builder2.show();
                        break;
                }
                return true;
            }
        });

        // While every package is idle, nothing has been downloaded, so the placeholder layout
        // replaces the plan list.
        if (scheduleMediator.isAllPackagesIdle()) {
            planListView.setVisibility(View.INVISIBLE);
            notDownloadedLayout.setVisibility(View.VISIBLE);
        } else {
            planListView.setVisibility(View.VISIBLE);
            notDownloadedLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Resets the package to idle in storage first, then removes its unpacked folder. The folder
     * name is the file name cut before ".zip", so "a.zip" unpacks into ".../app_data/pt/a/". A
     * file name without ".zip" makes indexOf return -1, and substring then throws.
     */
    private void deleteOfflinePackage(String apkname) {
        Map<String, OfflinePackage> map = scheduleMediator.getOfflinePackageMap();
        OfflinePackage targetPackage = map.get(apkname);
        targetPackage.setState(0);
        targetPackage.setPauseReason(0);
        targetPackage.setCurrentSize(0);
        scheduleMediator.savePackage(targetPackage);
        String zipFileName = targetPackage.getFileName();
        // Concrete case: "a.zip" gives indexOf 1 and dirName "a".
        String dirName = zipFileName.substring(0, zipFileName.indexOf(".zip"));
        String folderDir = Environment.getExternalStorageDirectory() + "/app_data/pt/"
                + dirName + "/";
        File folder = new File(folderDir);
        // listFiles returns null when the folder does not exist, which the null check covers; only
        // direct children are removed before the folder itself, because File.delete on a directory
        // succeeds only when it is empty.
        File[] tmp = folder.listFiles();
        if (tmp != null) {
            for (int i = 0; i < tmp.length; i++) {
                tmp[i].delete();
            }
        }
        folder.delete();
        handler.sendMessage(handler.obtainMessage(0));
    }

    /**
     * Cancels a paused download: it resets the stored state to idle with zero bytes, then deletes
     * the partly downloaded zip at .../app_data/pt/<fileName>, not an unpacked folder.
     */
    private void resetOfflinePackage(int position) {
        OfflinePackage op = offlinePackages.get(position);
        op.setState(0);
        op.setPauseReason(0);
        op.setCurrentSize(0);
        scheduleMediator.savePackage(op);
        String zipFileName = op.getFileName();
        String zipFileDir = Environment.getExternalStorageDirectory() + "/app_data/pt/"
                + zipFileName;
        File zipFile = new File(zipFileDir);
        if (zipFile.exists()) {
            zipFile.delete();
        }
        handler.sendMessage(handler.obtainMessage(0));
    }

    private void initExtras() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // With flag 0, back closes the screen when there is no schedule or the user id is
                // 0; otherwise it opens the plan detail screen without finishing this one. With
                // flag 1 it just finishes.
                switch (launchFlags) {
                    case 0:
                        if (scheduleMediator.getSchedule() == null) {
                            closeActivity();
                        } else if (userMediator.getUser().getId() == 0) {
                            closeActivity();
                        } else {
                            startActivity(new Intent(activity, PTPlanDetailActivity.class));
                        }
                        break;
                    case 1:
                        finish();
                        break;
                }
                break;
        }
    }

    /**
     * Called by the left tab's click; it sets selectedTab before refreshing so later handler
     * refreshes also target this tab, and refreshFitnessTab chooses between the list and the
     * placeholder.
     */
    public void onClickTabLeft(View v) {
        selectedTab = 0;
        tabLayout.setBackgroundResource(R.drawable.pt_tab_bg_left_selected);
        fitnessPlanTab.setTextColor(Color.parseColor("#038E9A"));
        downloadManagementTab.setTextColor(Color.parseColor("#FFFFFF"));
        downloadManagementLayout.setVisibility(View.INVISIBLE);
        refreshFitnessTab();
    }

    /**
     * Hides both plan-tab views, because the download layout is shown in their place.
     */
    public void onClickTabRight(View v) {
        selectedTab = 1;
        tabLayout.setBackgroundResource(R.drawable.pt_tab_bg_right_selected);
        fitnessPlanTab.setTextColor(Color.parseColor("#FFFFFF"));
        downloadManagementTab.setTextColor(Color.parseColor("#038E9A"));
        planListView.setVisibility(View.INVISIBLE);
        notDownloadedLayout.setVisibility(View.INVISIBLE);
        downloadManagementLayout.setVisibility(View.VISIBLE);
        refreshDownloadList();
    }

    public void onClickDownloadAll(View v) {
        // Only the Wi-Fi path starts downloads here; it switches to the download tab and then
        // starts every package, whatever its current state.
        if (checkNetworkAndConfirm(0, -1)) {
            downloadManagementTab.performClick();
            for (int i = 0; i < offlinePackages.size(); i++) {
                scheduleMediator.startDownload(handler, offlinePackages.get(i));
            }
        }
    }

    public void onClickStartAll(View v) {
        boolean hasTask = false;
        // Looks for at least one idle (0) or paused (2) package; if there is none, a toast is
        // shown and no network check is made.
        for (OfflinePackage op : offlinePackages) {
            if (op.getState() == 2
                    || op.getState() == 0) {
                hasTask = true;
                break;
            }
        }
        if (!hasTask) {
            ToastHelper.showToast(R.string.pt_download_nothing_to_start, activity);
        } else if (checkNetworkAndConfirm(0, -1)) {
            // Starts every package that is neither downloading (1) nor complete (3).
            for (int i = 0; i < offlinePackages.size(); i++) {
                OfflinePackage op = offlinePackages.get(i);
                if (op.getState() != 1
                        && op.getState() != 3) {
                    scheduleMediator.startDownload(handler, op);
                }
            }
        }
    }

    public void onClickPauseAll(View v) {
        if (offlinePackages.size() != 0) {
            boolean hasTask = false;
            for (OfflinePackage op : offlinePackages) {
                if (op.getState() == 1) {
                    hasTask = true;
                    break;
                }
            }
            if (!hasTask) {
                ToastHelper.showToast(R.string.pt_download_nothing_to_pause, activity);
            } else {
                for (int i = 0; i < offlinePackages.size(); i++) {
                    OfflinePackage op = offlinePackages.get(i);
                    // Pauses every package that is neither idle (0) nor complete (3), so paused
                    // ones are passed to pauseDownload again along with the downloading ones.
                    if (op.getState() != 0
                            && op.getState() != 3) {
                        scheduleMediator.pauseDownload(op);
                    }
                }
            }
        } else {
            ToastHelper.showToast(R.string.pt_download_nothing_to_pause, activity);
        }
    }

    /**
     * Returns true only when the network is neither NONE nor MOBILE, and the caller then acts at
     * once. On mobile it returns false straight away and shows a dialog; confirming repeats the
     * caller's action itself, with mode 0 for all packages and mode 1 for the package at index.
     */
    private boolean checkNetworkAndConfirm(final int mode, final int index) {
        boolean isConfirmed = false;
        NetType type = NetUtil.getCurrentNetworkType(activity);
        if (type == NetType.NONE) {
            ToastHelper.showToast(R.string.pt_download_no_network, activity);
        } else if (type == NetType.MOBILE) {
            CustomDialog.Builder builder = new CustomDialog.Builder(activity);
            builder.setTitle(R.string.common_warm_tip);
            builder.setMessage(R.string.pt_download_not_wifi_tip);
            builder.setPositiveButton(R.string.common_confirm,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (mode) {
                                case 0: // 全部开始/全部下载
                                    // Switches to the download tab first, so the refresh sent
                                    // afterwards rebuilds the download list.
                                    if (selectedTab == 0) {
                                        downloadManagementTab.performClick();
                                    }
                                    // This starts every package that is not downloading (1) or
                                    // complete (3).
                                    for (int i = 0; i < offlinePackages.size(); i++) {
                                        OfflinePackage op = offlinePackages.get(i);
                                        if (op.getState() != 1
                                                && op.getState() != 3) {
                                            scheduleMediator.startDownload(handler, op);
                                        }
                                    }
                                    handler.sendMessage(handler.obtainMessage(0));
                                    break;
                                case 1: // 开始
                                    scheduleMediator.startDownload(handler, offlinePackages
                                            .get(index));
                                    handler.sendMessage(handler.obtainMessage(0));
                                    break;
                            }
                        }
                    });
            builder.setNegativeButton(R.string.common_cancel,
                    (android.content.DialogInterface.OnClickListener) null);
            builder.show();
        } else {
            isConfirmed = true;
        }
        return isConfirmed;
    }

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
    protected void onResume() {
        super.onResume();
        // Refreshes on every resume, so package states changed by other screens or downloads show
        // up here.
        handler.sendMessage(handler.obtainMessage(0));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
        // Pairs with NetworkManager.addListener in onCreate, so no network callback reaches this
        // activity after it is destroyed.
        NetworkManager.removeListener(this);
    }

    private void closeActivity() {
        finish();
        overridePendingTransition(0, R.anim.activity_slide_out_down);
    }

    @Override
    public void onConnected() {
        Logger.info(TAG, "onChangeToMobile()");
        for (int i = 0; i < offlinePackages.size(); i++) {
            OfflinePackage op = offlinePackages.get(i);
            if (op.getState() == 1) {
                op.setState(2);
                op.setPauseReason(1);
                scheduleMediator.savePackage(op);
            }
        }
        handler.sendMessage(handler.obtainMessage(0));
    }

    @Override
    public void onDisconnected() {
        Logger.info(TAG, "onChangeToWifi()");
        for (int i = 0; i < offlinePackages.size(); i++) {
            OfflinePackage op = offlinePackages.get(i);
            if (op.getState() == 1) {
                scheduleMediator.startDownload(handler, op);
            }
        }
        handler.sendMessage(handler.obtainMessage(0));
    }

    @Override
    public void onChanged() {
        Logger.info(TAG, "onChangeToNone()");
        for (int i = 0; i < offlinePackages.size(); i++) {
            OfflinePackage op = offlinePackages.get(i);
            if (op.getState() == 1) {
                op.setState(2);
                op.setPauseReason(2);
                scheduleMediator.savePackage(op);
            }
        }
        handler.sendMessage(handler.obtainMessage(0));
    }

    private void refreshProgrammeList() {
        Logger.info(TAG, "updateProgrammeList()");
        // Builds a new adapter over a fresh list, not just notifying the old one, and stores the
        // list in programmes so long-press positions match the rows shown.
        programmes = scheduleMediator.getDownloadedProgrammes();
        programmeAdapter = new PlanTypeAdapter(activity, programmes);
        planListView.setAdapter(programmeAdapter);
        planListView.invalidate();
    }

    private void refreshDownloadList() {
        Logger.info(TAG, "updateDownloadList()");
        // Replaces offlinePackages along with the adapter, so the click handlers'
        // offlinePackages.get(position) refers to the list that is currently displayed.
        offlinePackages = scheduleMediator.getAllOfflinePackages();
        downloadAdapter = new OfflinePackageAdapter(activity, offlinePackages);
        downloadListView.setAdapter(downloadAdapter);
        downloadListView.invalidate();
    }

    private void refreshFitnessTab() {
        Logger.info(TAG, "updateTabFinessPlan()");
        // Only rebuilds the plan list when something is not idle; otherwise the placeholder is
        // shown and the list is left as it was.
        if (scheduleMediator.isAllPackagesIdle()) {
            planListView.setVisibility(View.INVISIBLE);
            notDownloadedLayout.setVisibility(View.VISIBLE);
        } else {
            planListView.setVisibility(View.VISIBLE);
            notDownloadedLayout.setVisibility(View.INVISIBLE);
            refreshProgrammeList();
        }
    }
}
