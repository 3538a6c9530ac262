/*
 * Holds the live state of one workout: elapsed seconds, distance, recording and active flags, GPS
 * track points and summary values. Timer and location callers feed addSecond, addDistance and
 * addLocation while recording. finishSport turns the state into a PersonalSport, saves it locally
 * and resets the counters. stopSport resets the counters and stops TimerService without saving
 * anything. getPersonalSports merges a month's server records with unsynced local ones, sorts them
 * newest first and uploads the local ones on a background thread. It falls back to the local
 * database when offline or on any error.
 */
package com.belrevex.magic.mediator;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.belrevex.magic.MainApplication;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.core.http.HttpUtil;
import com.belrevex.magic.core.http.JsonUtil;
import com.belrevex.magic.dao.PersonalSportDao;
import com.belrevex.magic.model.Hobby;
import com.belrevex.magic.model.sports.PersonalSport;
import com.belrevex.magic.model.sports.PersonalSportLocation;
import com.belrevex.magic.service.TimerService;
import com.belrevex.magic.util.NetUtil;
import com.belrevex.magic.util.SportDataTransferUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class SportMediator {

    /**
     * Accumulated by addDistance and truncated to a long when the record is built.
     */
    private double distance = 0.0D;

    /**
     * Elapsed seconds counted by addSecond; finishSport divides by it to get speed and minutes.
     */
    private int seconds = 0;

    /**
     * True while a session is being recorded; finishSport and stopSport both clear it.
     */
    private boolean recording = false;

    /**
     * Starts true; only stopSport clears it here.
     */
    private boolean active = true;

    private List<Double> altitudes = new ArrayList<Double>();

    private List<Integer> cadences = new ArrayList<Integer>();

    private List<Double> speeds = new ArrayList<Double>();

    private List<Hobby> hobbies = new ArrayList<Hobby>();

    /**
     * Track points in the order they were added; finishSport hands a copy to the saved record, so
     * points added later do not change it.
     */
    private ArrayList<PersonalSportLocation> locations = new ArrayList<PersonalSportLocation>();

    private double maxSpeed;

    private int stepCount;

    private int sportType;

    private long startTime;

    private int pace;

    public ArrayList<PersonalSportLocation> getLocations() {
        return locations;
    }

    public void addLocation(BDLocation location) {
        // The stored timestamp is the device time at the moment of the call, not the time of the
        // fix.
        locations.add(new PersonalSportLocation(location.getLongitude(), location.getLatitude(), location.getAltitude(), System.currentTimeMillis()));
    }

    public int getSeconds() {
        return seconds;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public void addSecond() {
        seconds++;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void addDistance(double distance) {
        this.distance += distance;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(double maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public int getStepCount() {
        return stepCount;
    }

    public void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }

    public int getSportType() {
        return sportType;
    }

    public void setSportType(int sportType) {
        this.sportType = sportType;
    }

    public int getPace() {
        return pace;
    }

    public void setPace(int pace) {
        this.pace = pace;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setAltitudes(List<Double> altitudes) {
        this.altitudes = altitudes;
    }

    public void setCadences(List<Integer> cadences) {
        this.cadences = cadences;
    }

    public void setSpeeds(List<Double> speeds) {
        this.speeds = speeds;
    }

    public List<Hobby> getHobbies() {
        return hobbies;
    }

    public void setHobbies(List<Hobby> hobbies) {
        this.hobbies = hobbies;
    }

    /**
     * Builds the record from the current state. Duration is endTime minus startTime, and the user
     * id comes from the application instance.
     */
    public PersonalSport finishSport(long endTime, int userId) {
        PersonalSport sport = new PersonalSport();
        sport.setUserId(MainApplication.getInstance().userId);
        sport.setCreateTime(getStartTime());
        sport.setDuration(endTime - getStartTime());
        sport.setDistance((long) getDistance());
        // Speed is distance*60/seconds and time is seconds/60.0 minutes. For example, distance
        // 3000 over 600 seconds gives speed 300 and time 10.0. With seconds at 0 the double
        // division gives Infinity or NaN.
        double calorie = SportDataTransferUtil.calculateCalorie(this.getDistance()*60/this.seconds,MainApplication.getInstance().weight,this.seconds/60.0);
        Log.e("SPORTDATE","curSpeed:"+this.getDistance()*60/seconds+"weight:"+MainApplication.getInstance().weight+"  time:"+this.seconds/60.0+"   calorie:"+calorie);
        sport.setCalorie((long) calorie);
        sport.setType(sportType);
        sport.setPersonalSportLocations((ArrayList<PersonalSportLocation>) this.getLocations().clone());
        // The id comes from the DAO's getMinId before insert; uploadSport later replaces it with
        // the server's id.
        sport.setId(PersonalSportDao.getInstance().getMinId());
        PersonalSportDao.getInstance().insert(sport);
        // Only seconds and recording are reset here; distance, locations and the other values stay
        // as they are.
        setSeconds(0);
        setRecording(false);
        return sport;
    }

    /**
     * Posts the record as JSON and replaces its local id with the returned "personalSportId". Any
     * failure is printed and the record is left unchanged.
     */
    private void uploadSport(PersonalSport sport) {
        try {
            String token = PreferenceHelper.getString("token", null);
            String jsonSport = JsonUtil.toJson2(sport);
            String result = HttpUtil.postWithParams("http://api.runner.example/magic/s/v1/sports/uploadPersonalSport", new String[] { "token", "personalSport" }, new Object[] { token,
                    jsonSport });
            JSONObject obj = new JSONObject(result);
            int id = obj.getInt("personalSportId");
            PersonalSportDao.getInstance().updateId(sport, id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless a session is recording, and saves nothing.
     */
    public void stopSport(Activity context) {
        if (isRecording()) {
            setSeconds(0);
            setRecording(false);
            setActive(false);
            Intent serviceIntent = new Intent(context, TimerService.class);
            context.stopService(serviceIntent);
        }
    }

    /**
     * Returns the sports for a year and month, favouring server data when the network is up.
     */
    public ArrayList<PersonalSport> getPersonalSports(int year, int month) {
        if (NetUtil.isNetworkAvailable(MainApplication.getInstance())) {
            try {
                String token = PreferenceHelper.getString("token", null);
                String result = HttpUtil.postWithParams("http://api.runner.example/magic/s/v1/sports/getPersonalSportList", new String[] { "year", "month", "token" }, new Object[] {
                        year, month, token });
                JSONObject obj = new JSONObject(result);
                ArrayList<PersonalSport> sports = (ArrayList<PersonalSport>) JsonUtil.fromJsonArray(obj.getString("personalSports"), PersonalSport.class);
                // Server records are stored locally before the unsynced local ones are queried and
                // appended.
                PersonalSportDao.getInstance().insertIfAbsent(sports);
                final ArrayList<PersonalSport> userSports = PersonalSportDao.getInstance().findUnsyncedByMonth(
                        MainApplication.getInstance().userId, year, month);
                sports.addAll(userSports);
                // Orders by createTime, newest first.
                Collections.sort(sports, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareByCreateTime((PersonalSport) o1, (PersonalSport) o2);
                    }

                    public int compareByCreateTime(PersonalSport p1, PersonalSport p2) {
                        return p1.getCreateTime() > p2.getCreateTime() ? -1 : 1;
                    }
                });

                // Uploads run on a new thread, so this method returns before they finish; the
                // returned list already contains those records.
                if (userSports != null && userSports.size() > 0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            for (PersonalSport sport : userSports) {
                                uploadSport(sport);
                            }
                        }
                    }).start();
                }
                return sports;
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while fetching or parsing falls back to the month's local records.
                return PersonalSportDao.getInstance().findByMonth(MainApplication.getInstance().userId, year, month);
            }
        } else {
            return PersonalSportDao.getInstance().findByMonth(MainApplication.getInstance().userId, year, month);
        }
    }
}
