/*
 * Application singleton that wires app-wide services at startup: onCreate stores the instance and
 * a ServiceLocator, starts JPush, then runs initAll. initAll makes the data directory and loads
 * bundled asset lists on a background thread into mediators fetched from the locator. It also
 * keeps the step-status preference and starts the Baidu map manager and analytics. Public static
 * flags and an activity list are shared with the rest of the app, and the database helper
 * singleton is closed on termination.
 */
package com.belrevex.magic;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.belrevex.magic.core.Logger;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.core.ServiceLocator;
import com.belrevex.magic.dao.DatabaseHelper;
import com.belrevex.magic.mediator.DeviceMediator;
import com.belrevex.magic.mediator.PersonalTrainingMediator;
import com.belrevex.magic.mediator.SportMediator;
import com.belrevex.magic.model.Hobby;
import com.belrevex.magic.model.NationalStandardPhone;
import com.belrevex.magic.model.personalTraining.OfflinePackage;
import com.belrevex.magic.model.personalTraining.Programme;
import com.belrevex.magic.receiver.HeadsetPlugReceiver;
import com.belrevex.magic.util.Constant;
import com.belrevex.magic.util.FileUtil;
import com.belrevex.magic.view.home.HomepageActivity;
import com.umeng.analytics.b;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MainApplication extends Application {
    /**
     * Set in onCreate, so getInstance returns null before the application has been created.
     */
    private static MainApplication instance;
    /**
     * Stays true unless MapListener receives permission error 300.
     */
    public boolean permissionGranted=true;
    public BMapManager mapManager = null;
    public int retryCount;
    public int userId;
    /** The current user's weight (kg), set with the user; the calorie sums read it. */
    public int weight;
    private ServiceLocator serviceLocator;
    private HeadsetPlugReceiver headsetReceiver;

    public static boolean dataLoaded;
    public static boolean isInForeground;
    public HomepageActivity homepageActivity;

    public static MainApplication getInstance() {
        return instance;
    }

    public ServiceLocator getServiceLocator() {
        return serviceLocator;
    }

    public HeadsetPlugReceiver getHeadsetReceiver() {
        return headsetReceiver;
    }

    @Override
    public void onCreate() {
        // instance and serviceLocator are set before anything else because the asset-loading
        // thread and MapListener read them.
        instance = this;
        serviceLocator = new ServiceLocator(this);
        headsetReceiver = new HeadsetPlugReceiver();
        super.onCreate();
		JPushInterface.setDebugMode(false); 	// 关闭调试日志
        JPushInterface.init(this);     		// 初始化 JPush
        // Keeps at most one JPush notification in the notification bar at a time.
        JPushInterface.setLatestNotifactionNumber(this, 1);
        initAll();
    }

    /**
     * loadAssetData returns at once and finishes on its own thread, so the map and analytics setup
     * run while assets may still be loading; dataLoaded tells when they are ready.
     */
    public void initAll() {
        createDataDir();
        loadAssetData();
        initStepStatus();
        initBaiduMap(this);
        initUmeng();
    }

    private void initUmeng() {
    	b.c(this);
    	b.a(3000L);
    	b.a(true);
    }

    private void initStepStatus() {
        // Writes back the stored value, defaulting to true, so after the first launch the key
        // exists with true and later launches keep whatever was saved.
        PreferenceHelper.saveBoolean("appStepStatus", PreferenceHelper.getBoolean("appStepStatus", true));
    }

    public void initBaiduMap(Context context) {
        // Reuses an existing manager, but init is called again on every call of this method.
        if (mapManager == null) {
            mapManager = new BMapManager(context);
        }
        if (!mapManager.init("YOUR_BAIDU_MAP_KEY",new MapListener())) {
            Logger.error("BMapManager  初始化错误!");
        }
    }

    /**
     * Only codes 2 and 3 of the network callback and 300 of the permission callback are handled;
     * any other code is ignored.
     */
    static class MapListener implements MKGeneralListener {
        @Override
        public void onGetNetworkState(int iError) {
            if (iError == 2) {
                Logger.error("您的网络出错啦！");
            } else if (iError == 3) {
                Logger.error("输入正确的检索条件！");
            }
        }

        @Override
        public void onGetPermissionState(int iError) {
            if (iError == 300) {
                Logger.error("请在 MainApplication.java文件输入正确的授权Key！");
                MainApplication.getInstance().permissionGranted = false;
            }
        }
    }

    private void createDataDir() {
        File directory = new File(Constant.BASE_DATA_DIR);
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    /**
     * Returns a new list with only the hobbies whose id is 1, 2, 3 or 6, in their original order;
     * e.g. ids [1, 4, 6] give [1, 6].
     */
    private List<Hobby> filterHobbies(List<Hobby> hobbies) {
        List<Hobby> filtedHobbies = new ArrayList<Hobby>();
        for (int i = 0; i < hobbies.size(); i ++) {
            Hobby hobby = hobbies.get(i);
            switch (hobby.getId()) {
            case 1:
            case 2:
            case 3:
            case 6:
                filtedHobbies.add(hobbies.get(i));
                break;

            default:
                break;
            }
        }
        return filtedHobbies;
    }

    private void loadAssetData() {
        Logger.info("MainApplication", "initAppDataFromAssets");

        // Runs off the main thread so reading and parsing the four asset files doesn't block
        // onCreate.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Context context = MainApplication.this;
                List<Programme> programmeList = FileUtil.readArrayFromAssets(context,
                        "belrevex_data/programmeList.data", Programme.class);
                List<Hobby> hobbiesList = FileUtil.readArrayFromAssets(context,
                        "belrevex_data/hobbyList.data", Hobby.class);
                hobbiesList = filterHobbies(hobbiesList);
                List<NationalStandardPhone> phoneList = FileUtil.readArrayFromAssets(context,
                        "belrevex_data/nationalStandardPhoneList.data", NationalStandardPhone.class);
                List<OfflinePackage> offlinePackageList = FileUtil.readArrayFromAssets(context,
                        "belrevex_data/offlinePackageList.data", OfflinePackage.class);
                // 验证Assets中的数据是否丢失
                if(programmeList==null||hobbiesList==null||phoneList==null||offlinePackageList==null){
                	// Thrown on this worker thread before any mediator is filled, so dataLoaded
                	// stays false.
                	throw new RuntimeException("Assets数据文件丢失！天啊，这怎么可能？！");
                }
                
                ((PersonalTrainingMediator) serviceLocator.getService("scheduleMediator"))
                        .setProgrammes(programmeList);
                ((PersonalTrainingMediator) serviceLocator.getService("scheduleMediator"))
                        .refreshPackageStates(offlinePackageList);
                ((SportMediator) serviceLocator.getService("personalSportMediator"))
                        .setHobbies(hobbiesList);
                ((DeviceMediator) serviceLocator.getService("debugMediator"))
                        .saveStandardPhones(phoneList);
                
                // Set only after all four mediator calls returned, so a true value means the lists
                // are in place.
                dataLoaded = true;
            }
        }).start();
    }

    @Override
    public void onTerminate() {
        Log.i("MainApplication", "onTerminate");
        super.onTerminate();
        // Closes the shared DatabaseHelper instance before releasing the singleton.
        DatabaseHelper.getInstance().close();
        DatabaseHelper.release();
    }


    /**
     * Activities that are finishing are dropped each time a new one is added. The list is emptied
     * only by finishAllActivities.
     */
    private List<Activity> activityStack = new LinkedList<Activity>();

    /**
     * Prunes finishing activities first so the list doesn't keep screens already closing; the same
     * activity can be added more than once, and null entries are kept.
     */
    public void addActivity(Activity activity) {
        for (Iterator<Activity> it = activityStack.iterator(); it.hasNext();) {
            Activity old = it.next();
            if (old != null && old.isFinishing()) {
                it.remove();
            }
        }
        activityStack.add(activity);
    }


    /**
     * If a finish call throws, the exception is printed and the list is not cleared, so the
     * remaining entries stay tracked.
     */
    public void finishAllActivities() {
        try {
            for (Activity activity : activityStack) {
                if (activity != null) {
                    activity.finish();
                }
            }
            activityStack.clear();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * homepageActivity is not reset to null here, so a later call finishes the same activity
     * again.
     */
    public void finishHomepage() {
        if (homepageActivity != null) {
            homepageActivity.finish();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }
}
