/*
 * Synchronises a user's bracelet sport records and settings with the server. syncAll runs two
 * phases in order. First, uploadPendingSportData walks day indexes up to today, uploads locally
 * stored records not yet uploaded, and reports progress 0 to 20. Then downloadRecentSportData
 * fetches records in one-day windows through downloadOriginalData, stores them and reports 20 to
 * 100. Progress and outcome reach the caller as Handler messages. Download bookkeeping lives in
 * per-user preferences that later syncs read back, and downloaded data also drives event creation
 * through the EventMediator, which must be set first.
 */
package com.belrevex.magic.mediator;

import android.os.Handler;
import android.os.Message;

import com.belrevex.lepao.community.ByteConverter;
import com.belrevex.lepao.community.entity.LPSportData;
import com.belrevex.magic.MainApplication;
import com.belrevex.magic.core.Logger;
import com.belrevex.magic.core.MCException;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.core.exception.MCJSONException;
import com.belrevex.magic.core.http.HttpUtil;
import com.belrevex.magic.dao.BraceletAlarmDao;
import com.belrevex.magic.dao.BraceletOriginalDataDao;
import com.belrevex.magic.dao.BraceletRemindDao;
import com.belrevex.magic.dao.UserDao;
import com.belrevex.magic.model.User;
import com.belrevex.magic.model.braceletAlarm.BraceletAlarm;
import com.belrevex.magic.model.braceletRemind.BraceletRemind;
import com.belrevex.magic.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SportDataSync
{
    private static final String logTag = SportDataSync.class.getSimpleName();

    /**
     * Set while syncAll runs, so a second syncAll call made while one is marked running returns
     * without doing anything.
     */
    private boolean syncing = false;

    /**
     * Receives sport and sleep event generation after downloadOriginalData stores data. It is null
     * until setEventMediator is called.
     */
    private EventMediator eventMediator;

    /**
     * Only stored and returned by the accessor pair below; nothing in this class reads it.
     */
    private boolean settingsDirty;

    public SportDataSync()
    {
    }

    public void setEventMediator(EventMediator eventMediator)
    {
        this.eventMediator = eventMediator;
    }

    /**
     * Gathers the user's alarms, calorie goal, sensitivity, mode switches and sedentary reminder
     * into one request and posts it. Returns true only if building the JSON and the post both
     * finish without throwing. Any exception, including an MCException from the post, becomes
     * false instead of propagating.
     */
    public boolean uploadSettings()
    {
        boolean failed = false;

        String accessToken = PreferenceHelper.getString("token", "");

        int userId = MainApplication.getInstance().userId;

        try
        {
            // Each alarm becomes an object with alertTime, cycle and status, where the stored
            // alert time is converted by getTimeFromSeconds30Count. An empty alarm list sends an
            // empty JSON array.
            List<BraceletAlarm> alarmList = BraceletAlarmDao.getInstance().getAlarms(userId);

            JSONArray array = new JSONArray();

            for (int i = 0; i < alarmList.size(); i++)
            {
                BraceletAlarm alarm = alarmList.get(i);

                long alertTime = TimeUtil.getTimeFromSeconds30Count(alarm.getAlertTime());
                String cycle = alarm.getCycleInString();
                int status = alarm.getStatus();

                JSONObject o = new JSONObject();
                o.put("alertTime", alertTime);
                o.put("cycle", cycle);
                o.put("status", status);
                array.put(o);
            }

            String alarms = array.toString();

            int goal = UserDao.getTargetCalorie(userId);

            // The stored sensitivity is shifted down by one before sending, so the default 1 is
            // sent as 0 and a stored 3 as 2.
            int sensitive = PreferenceHelper.getInt("braceletSensitivity", 1);
            sensitive -= 1;

            // Both switches default to on when never set, and each is sent as 1 or 0.
            boolean autoModeStatus = PreferenceHelper.getBoolean("autoModeStatus", true);
            int status = autoModeStatus ? 1 : 0;

            boolean appStepStatus = PreferenceHelper.getBoolean("appStepStatus", true);
            int appStep = appStepStatus ? 1 : 0;

            //取出久坐数据
            JSONObject longSitInfo = new JSONObject();

            // The long-sit state comes from a preference flag that defaults to off, independent of
            // whether a reminder row exists.
            int braceletRemindStatus = PreferenceHelper.getBoolean("braceletRemindStatus", false) ? 1 : 0;
            longSitInfo.put("state", braceletRemindStatus);

            BraceletRemind braceletRemind = BraceletRemindDao.getInstance().getRemind(userId);

            // With a stored reminder, the duration is multiplied by 30 and the start and end go
            // through the same conversion as alarm times.
            if (braceletRemind != null)
            {
                longSitInfo.put("duration", braceletRemind.getDuration() * 30); //将30s单位变成秒
                longSitInfo.put("startTime", TimeUtil.getTimeFromSeconds30Count(braceletRemind.getStartTime()));
                longSitInfo.put("endTime", TimeUtil.getTimeFromSeconds30Count(braceletRemind.getEndTime()));
            }
            else
            {
                // Without a stored reminder, fixed defaults are sent. 2700 is already in the
                // multiplied unit, matching a stored duration of 90, while 1080 and 2040 are
                // converted exactly like stored start and end values.
                longSitInfo.put("duration", 2700);
                longSitInfo.put("startTime", TimeUtil.getTimeFromSeconds30Count(1080));
                longSitInfo.put("endTime", TimeUtil.getTimeFromSeconds30Count(2040));
            }

            String longSit = longSitInfo.toString();

            // Arrays and objects are sent as JSON strings, and the values array must stay in the
            // same order as the names array.
            HttpUtil.postWithParams("http://api.fitband.example/magic/s/v1/user/settingsInfoUpload", new String[]{"token", "alarmClocks", "goal", "sensitive", "autoSwitchSleepMode", "appPedometer", "longSit"}, new Object[]{accessToken, alarms, goal, sensitive, status, appStep, longSit});

        }
        catch (Exception e)
        {
            failed = true;
            e.printStackTrace();
        }

        return !failed;
    }

    /**
     * Runs upload, then download, on the calling thread, so it blocks until both phases end.
     * Progress messages go 0, then up to 20 during upload, 20, then up to 100 during download,
     * followed by message 0x19. An MCException inside either phase is caught there, so 0x19 is
     * still sent after a phase has sent 0x1a. A null handler suppresses every message, but the
     * sync still runs.
     */
    public synchronized void syncAll(User user, Handler handler)
    {
        if (syncing)
        {
            return;
        }

        syncing = true;

        sendProgress(handler, 0);

        uploadPendingSportData(user, handler);

        sendProgress(handler, 20);

        downloadRecentSportData(user, handler);

        if (handler != null)
        {
            handler.sendEmptyMessage(0x19);
        }

        syncing = false;
    }

    /**
     * Uploads, one day index at a time, the local records that the DAO reports as not yet
     * uploaded. The walk starts at the day index of the server's newest record, or the user's
     * creation day when the server has none, and ends at today; earlier days are not visited. An
     * MCException from the server lookup or from the completion notice stops the loop and sends
     * 0x1a.
     */
    public synchronized void uploadPendingSportData(User user, Handler handler)
    {
        Logger.info(logTag, "doUploadStep");

        try
        {
            // begin only scales progress. It is the day of the earliest known data, which comes
            // from a cached preference, the server, or the user's creation time.
            int begin = TimeUtil.getDayIndexFrom1970(getEarliestOriginalDataTime(user));

            int current = TimeUtil.getDayIndexFrom1970(user.getCreateTime());

            LPSportData latestSportData = fetchNewestOriginalData();

            if (latestSportData != null)
            {
                current = latestSportData.getDayIndex();
            }

            // The loop includes today's index, since it runs while current is at most now.
            final int now = TimeUtil.getDayIndexFrom1970(System.currentTimeMillis());

            final String token = PreferenceHelper.getString("token", null);

            while (current <= now)
            {
                List<LPSportData> unUploadedData = BraceletOriginalDataDao.getInstance().getUnuploadedData(current, user.getId());

                if (unUploadedData.size() != 0)
                {
                    Logger.info(logTag, "已取出未上传的数据");

                    // On success, the batch is marked uploaded locally before the server is told
                    // the upload finished. A failure of that notice therefore does not cause the
                    // same records to be sent again.
                    boolean uploadSuccessful = uploadSportBatch(unUploadedData);

                    if (uploadSuccessful)
                    {
                        Logger.info(logTag, "上传原始数据成功" + "  notify server upload finished");

                        BraceletOriginalDataDao.getInstance().markUploaded(unUploadedData, user.getId());

                        HttpUtil.postWithParams("http://api.fitband.example/magic/s/v1/sports/originalDataUploadFinished",
                                                new String[]{"token", "accessToken", "openId"},
                                                new Object[]{token, user.getAccessToken(), user.getPlatformId()});
                    }
                    else
                    {
                        Logger.info(logTag, "上传原始数据失败");

                        final long time = System.currentTimeMillis();

                        // On failure the completion notice is still sent, with the token only,
                        // from a new thread whose MCException is only printed. The loop moves on
                        // to the next day without waiting for it.
                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    HttpUtil.postWithParams("http://api.fitband.example/magic/s/v1/sports/originalDataUploadFinished", new String[]{"token"}, new Object[]{token});
                                }
                                catch (MCException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }
                else
                {
                    Logger.info(logTag, "没有找到未上传的原始数据");
                }

                // Upload progress spans 0 to 20, measured from begin. For example, begin 100, now
                // 110 and current 105 give (5 * 20) / 10 = 10. When now is not after begin, the
                // step is skipped, which also avoids dividing by zero.
                if (now > begin)
                {
                    int progress = (current - begin) * 20 / (now - begin);
                    sendProgress(handler, progress);
                }

                current++;

            } // end of while
        }
        catch (MCException e)
        {
            e.printStackTrace();
            if (handler != null)
            {
                handler.sendEmptyMessage(0x1a);
            }
        }
    }

    /**
     * Downloads records in windows of at most one day (86400000 ms) and reports progress from 20
     * to 100. The stored last-success time is read once at the start, so updates made by
     * downloadOriginalData during the loop do not change this run's windows. An MCException from
     * any window ends the run and sends 0x1a.
     */
    private void downloadRecentSportData(User user, Handler handler)
    {
        try
        {
            //上次下载成功的时间

            long latestOriginalDataDownloadSuccess = PreferenceHelper.getLong(user.getId(), "latestOriginalDataDownloadSuccess", 0);
            final long now = System.currentTimeMillis();
            //如果没有下载数据则从当前时间开始每次间隔一天的间隔去服务器下载，直到7天之前

            if (latestOriginalDataDownloadSuccess == 0)
            {
                latestOriginalDataDownloadSuccess = now;

                for (int i = 0; i < 7; i++)
                {
                    downloadOriginalData(latestOriginalDataDownloadSuccess - 86400000L,
                            latestOriginalDataDownloadSuccess);

                    latestOriginalDataDownloadSuccess -= 86400000L;

                    int progress = ((i + 1) * 80 / 7) + 20;

                    sendProgress(handler, progress);
                }

                //否则从上次成功到当前时间为止，每次间隔一天去服务器下载
            }
            else
            {
                // Otherwise, windows run forwards from the last success time. pg is the window
                // start and latestOriginalDataDownloadSuccess is the window end, clamped to now so
                // the final window stops at the current time. If the stored time is not before
                // now, the loop does not run.
                long pg = latestOriginalDataDownloadSuccess;

                latestOriginalDataDownloadSuccess += 86400000L;

                final long totalInterval = now - pg;

                while (pg < now)
                {
                    if (now < latestOriginalDataDownloadSuccess)
                    {
                        latestOriginalDataDownloadSuccess = now;
                    }

                    downloadOriginalData(pg, latestOriginalDataDownloadSuccess);

                    pg = latestOriginalDataDownloadSuccess;

                    latestOriginalDataDownloadSuccess += 86400000L;

                    // Progress is 20 plus 80 times the fraction of the interval covered so far.
                    // For example, with a last success 36 hours ago the windows are 24 h and 12 h
                    // long, giving 80 * 24 / 36 + 20 = 73 and then 100.
                    if (totalInterval != 0)
                    {
                        int totalProgress = 80;
                        // now - totalInterval 即上次下载成功的时间
                        int progress = (int) ((totalProgress * (pg - now + totalInterval)) / totalInterval + 20);

                        sendProgress(handler, progress);
                    }
                }// end of while
            } // end of else
        }
        catch (MCException e)
        {
            e.printStackTrace();

            if (handler != null)
            {
                handler.sendEmptyMessage(0x1a);
            }
        }
    }

    /**
     * Serialises each record's nine fields into one JSON array and posts it with the token.
     * Returns false when any exception is thrown, which is how uploadPendingSportData tells
     * success from failure; the response body is not inspected.
     */
    private boolean uploadSportBatch(List<LPSportData> data)
    {
        boolean fail = false;

        try
        {
            String token = PreferenceHelper.getString("token", null);

            JSONArray array = new JSONArray();

            for (LPSportData lpSportData : data)
            {
                JSONObject o = new JSONObject();
                o.put("dayIndex", lpSportData.getDayIndex());
                o.put("begin", lpSportData.getBegin());
                o.put("duration", lpSportData.getDuration());
                // The sleep flag travels as 1 or 0, the same encoding that downloadOriginalData
                // reads back with isSleep == 1.
                o.put("isSleep", lpSportData.isSleep() ? 1 : 0);
                o.put("state", lpSportData.getState());
                o.put("steps", lpSportData.getSteps());
                o.put("distance", lpSportData.getDistance());
                o.put("stepsPart", lpSportData.getStepsPart());
                o.put("distancePart", lpSportData.getDistancePart());

                array.put(o);
            }

            String sportArray = array.toString();

            HttpUtil.postWithParams("http://api.fitband.example/magic/s/v1/sports/originalDataUpload",
                                    new String[]{"token", "data"},
                                    new Object[]{token, sportArray});
        }
        catch (Exception e)
        {
            fail = true;
            e.printStackTrace();
        }

        return !fail;
    }

    /**
     * Fetches the records between begin and end, in epoch milliseconds sent as decimal strings,
     * and stores them for the current user. Every field of every record is read with getInt, so a
     * record missing any field fails the whole call with MCJSONException and nothing is stored.
     * setEventMediator must have been called before a download returns data, because eventMediator
     * is used without a null check.
     */
    public synchronized void downloadOriginalData(long begin, long end) throws MCException
    {
        String token = PreferenceHelper.getString("token", "");

        String result = HttpUtil.postWithParams("http://api.fitband.example/magic/s/v1/sports/originalDataDownload",
                                                new String[]{"token", "from", "to", "_result_type"},
                                                new String[]{token, begin + "", end + "", "stream"});

        result = HttpUtil.urlDecode(result);

        try
        {

            JSONObject jsonObject = new JSONObject(result);

            JSONArray array = jsonObject.getJSONArray("originalDatas");

            List<LPSportData> data = new ArrayList<LPSportData>();

            for (int i = 0; i < array.length(); i++)
            {
                JSONObject object = array.getJSONObject(i);

                int dayIndex = object.getInt("dayIndex");
                int begin_ = object.getInt("begin");
                int duration = object.getInt("duration");
                int isSleep = object.getInt("isSleep");
                int state = object.getInt("state");
                int steps = object.getInt("steps");
                int distance = object.getInt("distance");
                int stepsPart = object.getInt("stepsPart");
                int distancePart = object.getInt("distancePart");

                LPSportData sportData = new LPSportData();
                sportData.setDayIndex(dayIndex);
                sportData.setBegin(begin_);
                sportData.setDuration(duration);
                sportData.setSleep(isSleep == 1);
                sportData.setState(state);
                sportData.setSteps(steps);
                sportData.setDistance(distance);
                sportData.setStepsPart(stepsPart);
                sportData.setDistancePart(distancePart);

                data.add(sportData);
            }

            // Records pass through ByteConverter.mergeSportData only when there are at least two;
            // a single record is stored as received.
            if (data.size() > 1)
            {
                data = ByteConverter.mergeSportData(data);
            }

            // The user id comes from the application object, not from a parameter, so the data
            // belongs to whichever user is current when the call runs.
            int userId = MainApplication.getInstance().userId;

            if (data.size() != 0)
            {
                BraceletOriginalDataDao.getInstance().upsertData(data, userId);

                // Sport and sleep events are regenerated from the stored data after each non-empty
                // download.
                eventMediator.addSportAndSleepEvents(System.currentTimeMillis());

                //记录上次向服务器成功下载数据的时间
                LPSportData latestItem = data.get(data.size() - 1);

                // The last record's day index and begin count give the new success time. It is
                // saved only when later than the stored value, so the mark never moves backwards,
                // and an empty response leaves it unchanged.
                long time = TimeUtil.parseTimeFromDayIndexAndSeconds30Count(latestItem.getDayIndex(), latestItem.getBegin());

                long lastDownloadTime = PreferenceHelper.getLong(userId, "latestOriginalDataDownloadSuccess", 0);

                if (time > lastDownloadTime)
                {
                    PreferenceHelper.saveLong(userId, "latestOriginalDataDownloadSuccess", time);
                }
            }

            //记录向服务器下载数据的最早开始时间

            long earliestTime = PreferenceHelper.getLong(userId, "earliestCloudSyncFromTime", Long.MAX_VALUE);

            // The earliest requested start only ever moves earlier, and the Long.MAX_VALUE default
            // means the first call always records its begin. It is recorded even when the window
            // returned no records.
            if (begin < earliestTime)
            {
                PreferenceHelper.saveLong(userId, "earliestCloudSyncFromTime", begin);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            throw new MCJSONException();
        }
    }

    /**
     * Returns the earliest data time, preferring the cached per-user preference, where 0 means
     * unset. On a cache miss it asks the server for its earliest record and caches that time. When
     * the server has none, or the request fails, it falls back to the user's creation time without
     * caching it, so the server is asked again on the next call.
     */
    public long getEarliestOriginalDataTime(User user)
    {
        long earliestOriginalDataTime = PreferenceHelper.getLong(user.getId(), "earliestOriginalDataTime", 0);

        if (earliestOriginalDataTime == 0)
        {
            earliestOriginalDataTime = user.getCreateTime();

            try
            {
                LPSportData data = fetchEarliestOriginalData();

                if (data != null)
                {
                    earliestOriginalDataTime = TimeUtil.parseTimeFromDayIndexAndSeconds30Count(data.getDayIndex(), data.getBegin());

                    PreferenceHelper.saveLong(user.getId(), "earliestOriginalDataTime", earliestOriginalDataTime);
                }
            }
            catch (MCException e)
            {
                e.printStackTrace();
            }
        }
        return earliestOriginalDataTime;
    }

    /**
     * Returns the earlier of the first locally stored record's time and the recorded earliest
     * cloud sync start, ignoring the latter while it is 0. With no local data, the starting value
     * is the current time, so any recorded start not later than now wins.
     */
    public long getCloudSyncFromTime(User model)
    {
        long defaultValue = System.currentTimeMillis();

        LPSportData sportData = BraceletOriginalDataDao.getInstance().getFirstData(model.getId());

        if (sportData != null)
        {
            defaultValue = TimeUtil.parseTimeFromDayIndexAndSeconds30Count(sportData.getDayIndex(), sportData.getBegin());
        }

        long earliestCloudSyncTime = PreferenceHelper.getLong(model.getId(), "earliestCloudSyncFromTime", 0);

        if (earliestCloudSyncTime != 0 && defaultValue >= earliestCloudSyncTime)
        {
            defaultValue = earliestCloudSyncTime;
        }

        return defaultValue;
    }

    /**
     * Asks the server for its earliest record. Returns null when originalData is JSON null or an
     * empty string. When the object is present, all nine fields are required, and a missing one
     * raises MCJSONException.
     */
    private LPSportData fetchEarliestOriginalData() throws MCException
    {
        LPSportData sportData = null;

        String token = PreferenceHelper.getString("token", "");

        String response = HttpUtil.postWithParams("http://api.fitband.example/magic/s/v1/sports/getEarliestOriginalData", new String[]{"token"}, new String[]{token});

        response = HttpUtil.urlDecode(response);

        try
        {
            JSONObject object = new JSONObject(response);

            if (!(object.isNull("originalData")))
            {
                String originalData = object.getString("originalData");

                if (originalData != null && !originalData.equals(""))
                {
                    JSONObject sportDataObj = object.getJSONObject("originalData");

                    int dayIndex = sportDataObj.getInt("dayIndex");
                    int begin = sportDataObj.getInt("begin");
                    int duration = sportDataObj.getInt("duration");
                    int isSleep = sportDataObj.getInt("isSleep");
                    int state = sportDataObj.getInt("state");
                    int steps = sportDataObj.getInt("steps");
                    int distance = sportDataObj.getInt("distance");
                    int stepsPart = sportDataObj.getInt("stepsPart");
                    int distancePart = sportDataObj.getInt("distancePart");

                    sportData = new LPSportData();
                    sportData.setDayIndex(dayIndex);
                    sportData.setBegin(begin);
                    sportData.setDuration(duration);
                    sportData.setSleep(isSleep == 1);
                    sportData.setState(state);
                    sportData.setSteps(steps);
                    sportData.setDistance(distance);
                    sportData.setStepsPart(stepsPart);
                    sportData.setDistancePart(distancePart);
                }
            }

            return sportData;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            throw new MCJSONException();
        }
    }

    /**
     * Parses the newest record the same way fetchEarliestOriginalData parses the earliest.
     * uploadPendingSportData uses only the day index of the result.
     */
    private LPSportData fetchNewestOriginalData() throws MCException
    {
        LPSportData sportData = null;

        String token = PreferenceHelper.getString("token", "");

        String response = HttpUtil.postWithParams("http://api.fitband.example/magic/s/v1/sports/getNewestOriginalData", new String[]{"token"}, new String[]{token});

        response = HttpUtil.urlDecode(response);

        try
        {
            JSONObject object = new JSONObject(response);

            if (!(object.isNull("originalData")))
            {
                String originalData = object.getString("originalData");

                if (originalData != null && !originalData.equals(""))
                {
                    JSONObject sportDataObj = object.getJSONObject("originalData");

                    int dayIndex = sportDataObj.getInt("dayIndex");
                    int begin = sportDataObj.getInt("begin");
                    int duration = sportDataObj.getInt("duration");
                    int isSleep = sportDataObj.getInt("isSleep");
                    int state = sportDataObj.getInt("state");
                    int steps = sportDataObj.getInt("steps");
                    int distance = sportDataObj.getInt("distance");
                    int stepsPart = sportDataObj.getInt("stepsPart");
                    int distancePart = sportDataObj.getInt("distancePart");

                    sportData = new LPSportData();
                    sportData.setDayIndex(dayIndex);
                    sportData.setBegin(begin);
                    sportData.setDuration(duration);
                    sportData.setSleep(isSleep == 1);
                    sportData.setState(state);
                    sportData.setSteps(steps);
                    sportData.setDistance(distance);
                    sportData.setStepsPart(stepsPart);
                    sportData.setDistancePart(distancePart);
                }
            }

            return sportData;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            throw new MCJSONException();
        }
    }

    public boolean getSettingsDirty()
    {
        return settingsDirty;
    }

    public void setSettingsDirty(boolean settingsDirty)
    {
        this.settingsDirty = settingsDirty;
    }

    /**
     * Posts message 0x18 with the progress in arg1, and does nothing when the handler is null, so
     * every sync method can run without a receiver.
     */
    private void sendProgress(Handler handler, int progress)
    {
        if (handler != null)
        {
            Message msg = handler.obtainMessage(0x18);
            msg.arg1 = progress;
            handler.sendMessage(msg);
        }
    }
}
