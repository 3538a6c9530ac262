/*
 * Client for the server's notification service. Every request is a POST carrying the saved login
 * token, and every response is URL-decoded before it is parsed as JSON. Every method except
 * registerDevice first calls handleUserNotifications, so the server processes the user's
 * notifications before the actual request; getNotification does this only when a token is saved.
 * Parse failures are printed and rethrown as MCJSONException. An MCException from
 * HttpUtil.postWithParams is not caught and propagates to the caller.
 */
package com.belrevex.magic.mediator;

import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.core.MCException;
import com.belrevex.magic.core.exception.MCJSONException;
import com.belrevex.magic.core.http.HttpUtil;
import com.belrevex.magic.core.http.JsonUtil;
import com.belrevex.magic.model.LepaoMessage;
import com.belrevex.magic.util.VerifyUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationMediator {

    public NotificationMediator() {
    }

    /**
     * Fetches one notification by id. With a saved token, the response wraps it in
     * userNotification, which also supplies the read flag and the per-user id that markRead
     * expects. Without a token, only the bare notification is parsed, so those two fields keep
     * their defaults. Returns null when a token is present but userNotification is absent.
     */
    public LepaoMessage getNotification(int id) throws MCException {
        LepaoMessage model = null;

        String token = PreferenceHelper.getString("token", null);

        if (!VerifyUtil.isEmptyStr(token)) {
            handleUserNotifications();

            String result = HttpUtil.postWithParams("http://www.fitband.example/h/v2/notification/getNotificationById", new String[] { "token", "notificationId" }, new String[] { token, id + "" });

            result = HttpUtil.urlDecode(result);
            try {
                JSONObject obj = new JSONObject(result);

                JSONObject object = obj.optJSONObject("userNotification");

                if (object != null) {
                    int isRead = object.optInt("isRead");
                    int userNotificationId = object.optInt("id");
                    JSONObject jsonObject = object.optJSONObject("notification");
                    String notificationString = jsonObject.toString();
                    model = JsonUtil.fromJson2(notificationString, LepaoMessage.class);
                    // Any nonzero isRead counts as read.
                    model.setRead(isRead == 0 ? false : true);
                    model.setUserNotificationId(userNotificationId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                throw new MCJSONException();
            }

        } else {
            String result = HttpUtil.postWithParams("http://www.fitband.example/h/v2/notification/getNotificationById", new String[] { "notificationId" }, new String[] { id + "" });

            result = HttpUtil.urlDecode(result);
            try {
                JSONObject object = new JSONObject(result);
                JSONObject jsonObject = object.optJSONObject("notification");
                String notificationString = jsonObject.toString();
                model = JsonUtil.fromJson2(notificationString, LepaoMessage.class);
            } catch (JSONException e) {
                e.printStackTrace();
                throw new MCJSONException();
            }

        }

        return model;

    }

    /**
     * Returns the server's countNotRead, or 0 when that field is absent.
     */
    public int getUnreadCount() throws MCException {
        int count = 0;

        handleUserNotifications();

        String token = PreferenceHelper.getString("token", null);

        String result = HttpUtil.postWithParams("http://www.fitband.example/h/v2/notification/getCountNotReadByUserId", new String[] { "token" }, new String[] { token });

        result = HttpUtil.urlDecode(result);
        try {
            JSONObject obj = new JSONObject(result);

            count = obj.optInt("countNotRead");

        } catch (JSONException e) {
            e.printStackTrace();
            throw new MCJSONException();
        }

        return count;
    }

    /**
     * Builds one LepaoMessage per userNotifications entry, in server order. isRead and id are read
     * with getInt, so a single entry missing either one fails the whole call with MCJSONException
     * instead of being skipped.
     */
    public List<LepaoMessage> getNotifications() throws MCException {
        List<LepaoMessage> lepaoMessages = new ArrayList<LepaoMessage>();

        handleUserNotifications();

        String token = PreferenceHelper.getString("token", null);

        String result = HttpUtil.postWithParams("http://www.fitband.example/h/v2/notification/getNotificationsByUserId", new String[] { "token" }, new String[] { token });

        result = HttpUtil.urlDecode(result);
        try {
            JSONObject obj = new JSONObject(result);

            JSONArray array = obj.optJSONArray("userNotifications");

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                int isRead = object.getInt("isRead");
                int userNotificationId = object.getInt("id");
                JSONObject jsonObject = object.optJSONObject("notification");
                String notificationString = jsonObject.toString();
                LepaoMessage model = JsonUtil.fromJson2(notificationString, LepaoMessage.class);
                model.setRead(isRead == 0 ? false : true);
                model.setUserNotificationId(userNotificationId);
                lepaoMessages.add(model);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new MCJSONException();
        }

        return lepaoMessages;
    }

    /**
     * The response is ignored; only a transport failure surfaces as an error.
     */
    public void clearAll() throws MCException {
        handleUserNotifications();

        String token = PreferenceHelper.getString("token", null);

        HttpUtil.postWithParams("http://www.fitband.example/h/v2/notification/clearAllByUserId", new String[] { "token" }, new String[] { token });

    }

    /**
     * Sends the stored jpushRegId preference together with the token. Unlike the other requests,
     * it does not call handleUserNotifications first.
     */
    public void registerDevice() throws MCException {
        String token = PreferenceHelper.getString("token", null);
        String registrationId = PreferenceHelper.getString("jpushRegId", null);

        HttpUtil.postWithParams("http://www.fitband.example/h/v2/notification/addDevice", new String[] { "token", "registrationId" }, new String[] { token, registrationId });
    }

    /**
     * The id is sent as userNotificationId, the per-user id set by getNotification and
     * getNotifications, not the notification id. With no saved token nothing is marked, although
     * handleUserNotifications has already been called.
     */
    public void markRead(int id) throws MCException {
        handleUserNotifications();

        String token = PreferenceHelper.getString("token", null);

        if (!VerifyUtil.isEmptyStr(token)) {
            HttpUtil.postWithParams("http://www.fitband.example/h/v2/notification/readNotification", new String[] { "token", "userNotificationId" }, new String[] { token, id + "" });

        }

    }

    /**
     * Posts only the token and ignores the response. It is called even when no token is saved.
     */
    public void handleUserNotifications() throws MCException {
        String token = PreferenceHelper.getString("token", null);
        HttpUtil.postWithParams("http://www.fitband.example/h/v2/notification/handleUserNotification", new String[] { "token" }, new String[] { token });
    }
}
