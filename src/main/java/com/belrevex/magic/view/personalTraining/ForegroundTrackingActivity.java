/*
 * Lets subclasses react when the app comes back from the background. onStop checks on a new
 * thread, after a one-second pause, whether the app process still has foreground importance, and
 * saves the result under the "isForeground" preference. onRestart reads that flag and, if it is
 * false, marks a pending refresh. onResume then clears the mark and calls onForegroundResumed
 * once.
 */
package com.belrevex.magic.view.personalTraining;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.core.Logger;
import com.belrevex.magic.core.PreferenceHelper;

import java.util.List;

public abstract class ForegroundTrackingActivity extends BaseActivity {

    /**
     * 是否恢复前台
     */
    public boolean pendingRefresh = false;

    @Override
    protected void onRestart() {
        super.onRestart();
        // A missing preference counts as false, so a restart with no saved flag also marks a
        // refresh.
        if (!PreferenceHelper.getBoolean("isForeground", false)) {
            pendingRefresh = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pendingRefresh) {
            pendingRefresh = false;
            onForegroundResumed();
        }
    }

    /**
     * An empty hook that subclasses override to run work after a return from the background.
     */
    protected void onForegroundResumed() {
    }

    @Override
    protected void onStop() {
        Logger.info("MCBaseActivity", "onStop");
        super.onStop();
        try {
            // The pause runs on the thread that calls onStop, before the check thread starts.
            Thread.sleep(1000);
            new Thread() {
                @Override
                public void run() {
                    boolean b = isAppForeground();
                    Logger.info("MCBaseActivity", "isForeground = " + b);
                    PreferenceHelper.saveBoolean("isForeground", Boolean.valueOf(b));
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isAppForeground() {
        boolean flag = true;
        Context context = getApplicationContext();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for (RunningAppProcessInfo appProcess : appProcesses) {
            // Only the entry whose process name equals the package name decides the result. If no
            // entry matches, the method returns true.
            if (appProcess.processName.equals(context.getPackageName())) {
                if (appProcess.importance
                        == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    Logger.info("MCBaseActivity", "\u4e0d\u662f\u8fdb\u5165\u540e\u53f0");
                    flag = true;
                } else {
                    Logger.info("MCBaseActivity", "\u8fdb\u5165\u540e\u53f0");
                    flag = false;
                }
                return flag;
            }
        }
        return flag;
    }
}
