/*
 * Holds the current user in memory and mirrors it into preferences, the application singleton and
 * the local user table, while wrapping the account and device server calls. getUser loads the
 * saved user lazily or falls back to a visitor with id 0. login and thirdLogin post credentials,
 * store the returned token, replace the user, apply the server's bracelet settings and then
 * persist. Most later calls read that token from preferences, and several use the user field
 * directly, so getUser, loadSavedUser or a login must have run first.
 */
package com.belrevex.magic.mediator;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.core.Logger;
import com.belrevex.magic.core.MCException;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.core.crypto.DesCipher;
import com.belrevex.magic.core.crypto.Md5Util;
import com.belrevex.magic.core.exception.MCJSONException;
import com.belrevex.magic.core.http.HttpUtil;
import com.belrevex.magic.core.http.JsonUtil;
import com.belrevex.magic.dao.BraceletAlarmDao;
import com.belrevex.magic.dao.BraceletRemindDao;
import com.belrevex.magic.dao.ScheduleDao;
import com.belrevex.magic.dao.UserDao;
import com.belrevex.magic.model.Gender;
import com.belrevex.magic.model.User;
import com.belrevex.magic.model.braceletAlarm.BraceletAlarm;
import com.belrevex.magic.model.braceletRemind.BraceletRemind;
import com.belrevex.magic.util.SportDataTransferUtil;
import com.belrevex.magic.util.TelePhoneInfoUtil;
import com.belrevex.magic.util.TimeUtil;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserMediator {

  /**
   * Null until getUser, loadSavedUser, a login or resetToVisitor sets it; methods such as
   * updateNickname, bindAccount and sendLoginInfo read it without a null check.
   */
  private User user;

  /**
   * On the first call this tries the id saved in preferences and, if that fails, creates and
   * registers a visitor; later calls return the cached object without touching storage.
   */
  public User getUser() {
    if (user == null) {
      boolean userLoaded = loadSavedUser();
      if (!userLoaded) {
        user = createVisitorUser();
        saveUser(user);
      }
    }
    return user;
  }

  /**
   * Writes nothing to the user table: it sets the cached user and copies id and weight into
   * preferences and the application singleton, where SportMediator2.formatStepPercent reads the
   * id.
   */
  private void saveUser(User user) {
    this.user = user;
    PreferenceHelper.saveInt("userId", user.getId());
    MainApplication.getInstance().userId = user.getId();
    MainApplication.getInstance().weight = user.getWeight();
  }

  public boolean login(String account, String password, Activity context) throws MCException {
    String deviceInfo = buildDeviceInfo(context);
    String creative = TelePhoneInfoUtil.getDownloadSource(context);
    String ip = TelePhoneInfoUtil.getUserIp();
    // Only the Md5Util.md5 output of the password is posted, which is why register passes the
    // plain password on to this method.
    password = Md5Util.md5(password);
    String url = "http://api.example/magic/s/v1/user/login";
    String result = HttpUtil.postWithParams(url, new String[] { "account", "password", "deviceInfo", "ip", "creative" },
                                            new String [] { account, password, deviceInfo, ip, creative });
    result = HttpUtil.urlDecode(result);
    try {
      JSONObject jsonObject = new JSONObject(result);
      String token = jsonObject.getString("token");
      // The token is stored before the user is parsed, so a JSONException further down leaves the
      // new token in preferences while the cached user stays unchanged.
      PreferenceHelper.saveString("token", token);
      jsonObject = new JSONObject(result);
      String userJson = jsonObject.getString("user");
      User userFromServer = JsonUtil.fromJson2(userJson, User.class);
      // This has to run before applyUserSettings, which reads the user id from the field this call
      // sets.
      saveUser(userFromServer);
      // 从服务器获取用户的闹钟、久坐提醒、运动目标、手环灵敏度以及自动模式开关并保存到本地
      String userSettingsInfo = jsonObject.getString("userSettingsInfo");
      // A missing key already threw JSONException in getString and failed the whole login; an
      // empty string only skips the settings step.
      if (userSettingsInfo != null && !userSettingsInfo.equals("")) {
        applyUserSettings(context, userSettingsInfo);
      }
      // A target of 0 means neither the user JSON nor the settings "goal" supplied one, so a
      // default is derived from the age computed from the birthday.
      if (user.getTarget() == 0) {
        int age = TimeUtil.parseAgeFromBirthdayTime(user.getBirthday());
        user.setTarget(SportDataTransferUtil.getStepByAge(age));
      }
      // The result is true only when UserDao.saveUser returns a positive value; the target set
      // above is included because the save comes last.
      long saveResult = UserDao.saveUser(user);
      return saveResult > 0;
    } catch (JSONException e) {
      e.printStackTrace();
      throw new MCJSONException();
    }
  }

  /**
   * Replaces the user's alarms and sedentary reminder with the server's copy by deleting each
   * stored set before inserting the new one, then stores the goal, sensitivity and auto-mode
   * switch. The user field must already hold the logged-in user.
   */
  private void applyUserSettings(Activity context, String userSettingsInfo) throws JSONException {
    JSONObject jsonobject = new JSONObject(userSettingsInfo);
    JSONArray jsonArray = jsonobject.getJSONArray("alarmClocks"); // 闹钟
    // The old alarms are deleted before the array is parsed, so a missing field in any entry
    // throws and leaves this user with no alarms at all.
    BraceletAlarmDao.getInstance().deleteAlarms(user.getId());
    List<BraceletAlarm> alarms = new ArrayList<BraceletAlarm>();
    JSONObject tempObject;
    BraceletAlarm tempAlarm;
    for (int i = 0; i < jsonArray.length(); i++) {
      tempObject = jsonArray.getJSONObject(i);
      long alertTime = tempObject.getLong("alertTime");
      int alertTimeSeconds30Count = TimeUtil.getSeconds30CountFromTime(alertTime);
      String cycle = tempObject.getString("cycle");
      // Each cycle string is packed into one int by computeChecksum, e.g. "1_0_0_0_0_0_0_1"
      // becomes 129.
      int cycleChecksum = computeChecksum(cycle);
      int status = tempObject.getInt("status");
      tempAlarm = new BraceletAlarm();
      tempAlarm.setAlertTime(alertTimeSeconds30Count);
      tempAlarm.setCycle(cycleChecksum);
      tempAlarm.setStatus(status);
      alarms.add(tempAlarm);
    }
    BraceletAlarmDao.getInstance().insertAlarms(alarms, user.getId());

    JSONObject remindSettings = jsonobject.getJSONObject("longSit"); // 久坐提醒
    int remindStatus = remindSettings.getInt("state");

    // Only a state of exactly 1 enables the reminder; any other value stores false.
    PreferenceHelper.saveBoolean("braceletRemindStatus", remindStatus == 1);

    int duration = remindSettings.getInt("duration");
    // Integer division drops any remainder, e.g. a server duration of 3600 is stored as 120, and
    // 59 becomes 1.
    duration /= 30;
    long startTime = remindSettings.getLong("startTime");
    int remindBeginTime = TimeUtil.getSeconds30CountFromTime(startTime);
    long endTime = remindSettings.getLong("endTime");
    int remindEndTime = TimeUtil.getSeconds30CountFromTime(endTime);

    // This uses the same delete-then-insert order as the alarms, so each user keeps a single
    // reminder row.
    BraceletRemindDao.getInstance().deleteRemind(user.getId());
    BraceletRemind remind = new BraceletRemind();
    remind.setDuration(duration);
    remind.setStartTime(remindBeginTime);
    remind.setEndTime(remindEndTime);
    BraceletRemindDao.getInstance().insertRemind(remind, user.getId());

    /* 运动目标 */
    int goal = jsonobject.getInt("goal");
    // This changes only the in-memory user; login and thirdLogin persist it afterwards through
    // UserDao.saveUser.
    user.setTarget(goal);

    /* 蓝牙手环灵敏度,服务端从0开始,本地从1开始 */
    int sensitive = jsonobject.getInt("sensitive");
    PreferenceHelper.saveInt("braceletSensitivity", sensitive + 1);

    /* 自动模式状态的开关 */
    int autoSwitchSleepMode = jsonobject.getInt("autoSwitchSleepMode");
    // Only 1 switches auto mode on; any other value stores false.
    PreferenceHelper.saveBoolean("autoModeStatus", autoSwitchSleepMode == 1 ? true : false);
  }

  /**
   * Collects device and client details into one JSON text; if a put throws JSONException, the
   * fields added before it are still returned.
   */
  private String buildDeviceInfo(Activity context) {
    JSONObject obj = new JSONObject();
    try {
      obj.put("udid", TelePhoneInfoUtil.getUdid(context));
      obj.put("clientVersion", TelePhoneInfoUtil.getVersion(context));
      obj.put("device", Build.DEVICE);
      obj.put("model", Build.MODEL);
      obj.put("product", Build.PRODUCT);
      obj.put("phoneVersion", TelePhoneInfoUtil.getPhoneVersion());
      obj.put("ratio", TelePhoneInfoUtil.getRatio(context));
      obj.put("network", TelePhoneInfoUtil.getNetwork(context));
      obj.put("op", TelePhoneInfoUtil.getOP(context));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return obj.toString();
  }

  /**
   * The registration reply is ignored, and the result comes from the login that follows. The plain
   * password goes to login because login hashes it itself, and passing md5Password would hash it
   * twice.
   */
  public boolean register(String account, String password, Activity context) throws MCException {
    String deviceInfo = buildDeviceInfo(context);
    String creative = TelePhoneInfoUtil.getDownloadSource(context);
    String ip = TelePhoneInfoUtil.getUserIp();
    String md5Password = Md5Util.md5(password);
    String url = "http://api.example/magic/s/v1/user/register";
    HttpUtil.postWithParams(url, new String[] { "account", "password", "deviceInfo", "ip", "creative" }, new String[] { account, md5Password, deviceInfo, ip, creative });
    return login(account, password, context);
  }

  /* this api is deprecated */
  @Deprecated
  public boolean registerByTelephone(String telephone, String password, String telCode, Activity context) throws MCException {
    // As in register, the reply is discarded and login, which hashes the plain password again
    // itself, decides the result.
    String md5Password = Md5Util.md5(password);
    String url = "http://api.example/magic/s/v1/user/register";
    HttpUtil.postWithParams(url, new String[] { "telephone", "password", "telCode" }, new String[] { telephone, md5Password, telCode });
    return login(telephone, password, context);
  }

  /* this api is deprecated */
  @Deprecated
  public void sendTelCode(String telephone) throws MCException {
    String url = "http://api.example/magic/s/v1/user/sendTelCode";
    HttpUtil.postWithParams(url, new String[] { "telephone" }, new String[] { telephone });
  }

  /**
   * Follows the same token, user, settings and save order as login, but posts a DES-encrypted
   * platform access token in place of account and password.
   */
  public boolean thirdLogin(String accessToken, Activity context) throws MCException {
    String deviceInfo = buildDeviceInfo(context);
    String creative = TelePhoneInfoUtil.getDownloadSource(context);
    String ip = TelePhoneInfoUtil.getUserIp();
    String encryptedToken;
    try {
      DesCipher des = new DesCipher("YOUR_DES_KEY");
      encryptedToken = des.encrypt(accessToken);
    } catch (Exception e1) {
      e1.printStackTrace();
      encryptedToken = accessToken;
    }
    String url = "http://api.example/magic/s/v1/user/thirdLogin";
    String result = HttpUtil.postWithParams(url, new String[] { "accessToken", "deviceInfo", "creative", "ip" }, new String[] { encryptedToken, deviceInfo, creative, ip });
    result = HttpUtil.urlDecode(result);
    try {
      boolean first;
      JSONObject jsonObject = new JSONObject(result);
      String token = jsonObject.getString("token");
      PreferenceHelper.saveString("token", token);
      jsonObject = new JSONObject(result);
      String userJson = jsonObject.getString("user");
      User userFromServer = JsonUtil.fromJson2(userJson, User.class);
      saveUser(userFromServer);
      // 从服务器获取用户的闹钟、久坐提醒、运动目标、手环灵敏度以及自动模式开关并保存到本地
      String userSettingsInfo = jsonObject.getString("userSettingsInfo");
      if (userSettingsInfo != null && !userSettingsInfo.equals("")) {
        applyUserSettings(context, userSettingsInfo);
      }
      if (user.getTarget() == 0) {
        int age = TimeUtil.parseAgeFromBirthdayTime(user.getBirthday());
        user.setTarget(SportDataTransferUtil.getStepByAge(age));
      }
      // The unencrypted access token is kept on the user; checkQqTokenValid later sends it to the
      // QQ endpoint.
      user.setAccessToken(accessToken);
      UserDao.saveUser(user);
      // Unlike login, the return value reports the server's "first" flag (true only when it is
      // -1), not whether the local save succeeded.
      first = jsonObject.getInt("first") == -1;
      return first;
    } catch (JSONException e) {
      e.printStackTrace();
      throw new MCJSONException();
    }
  }

  /**
   * 绑定第三方平台账号
   * @param accountId 平台类型
   * @param allData 平台的访问令牌
   * @param platformName 平台账号
   * @return 服务器返回的结果
   */
  public String bindAccount(String accountId, String allData, String platformName) throws MCException {
    // platformName is posted as the account and allData as the access token; accountId only
    // becomes the local platform type, which is saved once the post returns without throwing,
    // whatever the reply contains.
    String url = "http://api.example/magic/s/v1/user/accountBound";
    String result = HttpUtil.postWithParams(url, new String[] { "account", "accessToken" }, new Object[] { platformName, allData });
    user.setPlatformType(accountId);
    UserDao.saveUser(user);
    return result;
  }

  public void verifyNickName(String nickName) throws MCException {
    String token = PreferenceHelper.getString("token", null);
    String url = "http://api.example/magic/s/v1/user/verifyNickName";
    // The reply is never read, so the caller learns only whether the call threw.
    HttpUtil.postWithParams(url, new String[] { "token", "nickname" }, new String[] { token, nickName });
  }

  /**
   * fileName is reused three times: first as the local portrait value that gets posted, then as
   * the decoded reply body, and finally as the server's headImageUrl, which becomes the portrait.
   */
  public void updateNicknameAndPortrait(String nickName, String fileName) throws MCException {
    String token = PreferenceHelper.getString("token", null);
    String url = "http://api.example/magic/s/v1/user/updateUser";
    fileName = HttpUtil.postWithParams(url, new String[] { "token", "nickname", "portrait" }, new String[] { token, nickName, fileName });
    fileName = HttpUtil.urlDecode(fileName);
    try {
      JSONObject json = new JSONObject(fileName);
      // The nickname is set before headImageUrl is read, so if that key is missing the in-memory
      // user keeps the new nickname but nothing is written to the table.
      user.setNickname(nickName);
      fileName = json.getString("headImageUrl");
      user.setPortrait(fileName);
      UserDao.updateProfile(user);
    } catch (JSONException e) {
      e.printStackTrace();
      throw new MCJSONException();
    }
  }

  public void updateNickname(String nickName) throws MCException {
    String token = PreferenceHelper.getString("token", null);
    String url = "http://api.example/magic/s/v1/user/updateUser";
    HttpUtil.postWithParams(url, new String[] { "token", "nickname" }, new String[] { token, nickName });
    user.setNickname(nickName);
    UserDao.updateProfile(user);
  }

  /**
   * Uses the user from getUser rather than the field, so it works even before anything has been
   * loaded. Gender code 0 maps to female and any other code to male, the target is posted as
   * "goal", and the weight is copied to the application singleton just as saveUser does.
   */
  public void updateProfile(int gender, long birthday, int weight, int height, int target) throws MCException {
    String token = PreferenceHelper.getString("token", null);
    String url = "http://api.example/magic/s/v1/user/updateUser";
    HttpUtil.postWithParams(url, new String[] { "token", "gender", "birthday", "weight", "height", "goal" }, new Object[] { token, gender, birthday, weight, height, target });
    User user = getUser();
    user.setBirthday(birthday);
    user.setGenderCode(gender);
    if (user.getGenderCode() == 0) {
      user.setGender(Gender.female);
    } else {
      user.setGender(Gender.male);
    }
    user.setWeight(weight);
    user.setHeight(height);
    user.setTarget(target);
    UserDao.updateUser(user);
    MainApplication.getInstance().weight = weight;
  }

  public void uploadProfile(User user) throws MCException {
    // The token defaults to an empty string here rather than null. Nothing local changes, since
    // the method only pushes the given user's fields.
    String token = PreferenceHelper.getString("token", "");
    String nickName = user.getNickname();
    int gender = user.getGenderCode();
    long birthday = user.getBirthday();
    int weight = user.getWeight();
    int height = user.getHeight();
    int target = user.getTarget();
    String portrait = user.getPortrait();
    String url = "http://api.example/magic/s/v1/user/updateUser";
    HttpUtil.postWithParams(url, new String[] { "token", "nickname", "gender", "birthday", "weight", "height", "goal", "portrait" }, new Object[] { token, nickName, gender, birthday,
        weight, height, target, portrait });
  }

  /**
   * Id 0 is the visitor id, so a visitor is never loaded from the table and getUser creates a
   * fresh one instead. A found user also goes through saveUser, which rewrites the same id and
   * refreshes the application-wide id and weight.
   */
  public boolean loadSavedUser() {
    boolean userLoaded = false;
    int id = PreferenceHelper.getInt("userId", 0);
    if (id != 0 && UserDao.findUserById(id) != null) {
      user = UserDao.findUserById(id);
      userLoaded = true;
      saveUser(user);
    }
    return userLoaded;
  }

  /**
   * Returns the raw integer "flag" from the server reply; the URL-decoding and JSON error handling
   * are the same as in login.
   */
  public int checkUser(User saucer) throws MCException {
    String token = PreferenceHelper.getString("token", null);
    String telephone = saucer.getTelephone();
    String account = saucer.getEmail();
    String password = saucer.getPassword();
    String url = "http://api.example/magic/s/v1/user/checkUser";
    String result = HttpUtil.postWithParams(url, new String[] { "token", "telephone", "account", "password" }, new String[] { token, telephone, account, password });
    result = HttpUtil.urlDecode(result);
    try {
      JSONObject json = new JSONObject(result);
      int flag = json.getInt("flag");
      return flag;
    } catch (JSONException e) {
      e.printStackTrace();
      throw new MCJSONException();
    }
  }

  /**
   * Clears schedules stored under visitor id 0 before switching to a new visitor; the user table
   * is left as it is.
   */
  public void resetToVisitor() {
    ScheduleDao.getInstance().deleteByUserId(0);
    user = createVisitorUser();
    saveUser(user);
  }

  /**
   * Id 0 is the marker that loadSavedUser skips and that sendLoginInfo reports as "visitor".
   */
  private User createVisitorUser() {
    User visitor = new User();
    visitor.setId(0);
    visitor.setNickname("未登录");
    visitor.setEmail("");
    visitor.setPortrait("");
    return visitor;
  }

  /**
   * Changes only the in-memory user; nothing is stored until a later save or profile update.
   */
  public void setGenderAndBirthday(int genderCode, long birthday) {
    user.setGenderCode(genderCode);
    user.setBirthday(birthday);
  }

  public void resetPassword(String newPassword, String telephone, String account, String telCode) throws MCException {
    String url = "http://api.example/magic/s/v1/user/resetPassword";
    // newPassword is posted exactly as passed in; no hashing happens in this method.
    HttpUtil.postWithParams(url, new String[] { "newPassword", "account", "telephone", "telCode" }, new String[] { newPassword, account, telephone, telCode });
  }

  /**
   * 上传登录信息及定位信息
   */
  public boolean sendLoginInfo(Activity context, double longitude, double latitude, String city, String province) {
    // Chooses how the login is reported: visitors send "visitor" with the phone number or "0";
    // users with a non-blank email send "mail" with the email; other users send their platform
    // type, with the platform id for QQ (any case) and the phone number otherwise. It returns true
    // only when the post does not throw MCException, and that exception is swallowed.
    Logger.info("UserMediator", "sendLoginInfo");
    String token = PreferenceHelper.getString("token", null);
    String userId = user.getId() + "";
    String method;
    String number;
    if (user.getId() == 0) { // 游客
      method = "visitor"; // 方式
      number = TelePhoneInfoUtil.getPhoneNumber(context); // 注册信息，每一中登录形式不同。
      // Only visitors get the "0" replacement; in the branch below a null phone number is
      // concatenated into detail as the text "null".
      if (number == null || "".equals(number)) {
        number = "0";
      }
    } else {
      // 正式用户
      if (user.getEmail() != null && user.getEmail().trim().length() > 0) {
        method = "mail"; // 方式
        number = user.getEmail();
      } else {
        method = user.getPlatformType();// 第三方平台类型
        if (method != null && method.equalsIgnoreCase("QQ")) { // 第三方
          number = user.getPlatformId(); // 第三方用户id
        } else {
          number = TelePhoneInfoUtil.getPhoneNumber(context);
        }
      }
    }
    Logger.info("UserMediator.sendLoginInfo", "method = " + method);
    Logger.info("UserMediator.sendLoginInfo", "userId = " + userId);
    Logger.info("UserMediator.sendLoginInfo", "number = " + number);
    boolean result = false;
    // E.g. number 0, longitude 120.5 and latitude 30.25 produce
    // "number:0,jd:120.5,wd:30.25,city:…,province:…".
    String detail = "number:" + number + ",jd:" + longitude + ",wd:" + latitude + ",city:" + city + ",province:" + province;
    String clientVersion = TelePhoneInfoUtil.getVersion(context);
    try {
      String url = "http://api.example/magic/s/v1/user/loginInfo";
      HttpUtil.postWithParams(url, new String[] { "token", "userId", "method", "detail", "clientVersion" }, new String[] { token, userId, method, detail, clientVersion });
      result = true;
    } catch (MCException e) {
      e.printStackTrace();
    }
    return result;
  }

  public void logout2() {
    if (user != null) {
      String platformType = user.getPlatformType();
      // The match here is case-sensitive, unlike the equalsIgnoreCase check in sendLoginInfo.
      if (platformType != null && platformType.equals("QQ")) {
        Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", MainApplication.getInstance());
        mTencent.logout(MainApplication.getInstance());
      }
    }
    // Application state and preferences are reset before the visitor is saved, so the visitor id 0
    // written by saveUser is what remains afterwards.
    MainApplication.getInstance().initAll();
    PreferenceHelper.resetDefaults();
    saveUser(createVisitorUser());
    MainApplication.getInstance().finishHomepage();
    MainApplication.getInstance().finishAllActivities();
  }

  /**
   * Updates the in-memory user and the table only; no server call is made.
   */
  public void updateTarget(int targetCalorie) {
    user.setTarget(targetCalorie);
    UserDao.updateTargetCalorie(user.getId(), targetCalorie);
  }

  /**
   * Reads exactly eight underscore-separated values, adding each one's low 8 bits and shifting the
   * total left by one between values, so 0/1 flags form a byte with the first value in the high
   * bit. For "1_0_0_0_0_0_0_1" the sum goes 1, 2, 4, …, 128 and ends at 129. Fewer than eight
   * parts throw ArrayIndexOutOfBoundsException, non-numeric parts throw NumberFormatException, and
   * values above 1 overlap neighbouring bits.
   */
  public int computeChecksum(String cycle) {
    int sum = 0;
    String[] bytes = cycle.split("_");
    for (int index = 0; index < 8; index++) {
      sum += (0xFF & Integer.parseInt(bytes[index]));
      if (index != 7)
        sum <<= 1;
    }
    return sum;
  }

  public boolean isNicknameEmpty() {
    User user = getUser();
    return (user.getNickname() == null || "".equals(user.getNickname()));
  }

  public boolean isProfileIncomplete() {
    User user = getUser();
    // Treated as incomplete when the gender code is neither 0 nor 1, or when weight, height or
    // birthday is 0.
    return ((user.getGenderCode() != 0 && user.getGenderCode() != 1) || user.getWeight() == 0 || user.getHeight() == 0 || user.getBirthday() == 0);
  }

  /**
   * @return 用户是否已激活手环
   * @throws MCJSONException
   */
  public boolean hasActiveBracelet() throws MCException {
    // Only a cached false (or no cached value) triggers the server request; once true is stored
    // for this user id, true is returned without asking again, and the server's answer is cached
    // either way.
    boolean hasActiveBracelet = true;
    String token = PreferenceHelper.getString("token", null);
    if (!PreferenceHelper.getBoolean(user.getId(), "hasActiveBracelet", false)) {
      String url = "http://api.example/magic/s/v1/device/hasActiveBracelet";
      String result = HttpUtil.postWithParams(url, new String[] { "token" }, new String[] { token });
      result = HttpUtil.urlDecode(result);
      try {
        JSONObject json = new JSONObject(result);
        hasActiveBracelet = json.getBoolean("hasActiveBracelet");
        PreferenceHelper.saveBoolean(user.getId(), "hasActiveBracelet", hasActiveBracelet);
      } catch (JSONException e) {
        e.printStackTrace();
        throw new MCJSONException();
      }
    }
    return hasActiveBracelet;
  }

  public void firstActiveBracelet(String braceletId) throws MCException {
    Logger.info("UserMediator", "braceletId = " + braceletId);
    String token = PreferenceHelper.getString("token", null);
    String url = "http://api.example/magic/s/v1/device/firstActiveBracelet";
    HttpUtil.postWithParams(url, new String[] { "token", "braceletId" }, new String[] { token, braceletId });
  }

  /**
   * 上传激活的手环id（音频手环），与firstActiveBracelet同一接口
   */
  public void updateDeviceId(String deviceId) throws MCException {
    firstActiveBracelet(deviceId);
  }

  /**
   * 上传手环时间戳
   */
  public void saveBraceletTimestamp(String timestamp) throws MCException {
    String token = PreferenceHelper.getString("token", null);
    String url = "http://api.example/magic/s/v1/device/saveBraceletTimestamp";
    HttpUtil.postWithParams(url, new String[] { "token", "timestamp" }, new String[] { token, timestamp });
  }

  /**
   * The bound flag and MAC address are stored per user id and auto mode is switched on globally;
   * activation then runs in the background, so this returns before the server responds.
   */
  public void bindBracelet(String deviceId) {
    PreferenceHelper.saveBoolean(getUser().getId(), "BLE_BRACELET_BINDED", true);
    PreferenceHelper.saveString(getUser().getId(), "BLE_BRACELET_MAC_ADDRESS", deviceId);
    PreferenceHelper.saveBoolean("autoModeStatus", true);
    activateBraceletAsync(deviceId);
  }

  /**
   * Clears both bound flags; the stored MAC address is left as it is and the server is not
   * contacted.
   */
  public void unbindBracelet() {
    PreferenceHelper.saveBoolean(getUser().getId(), "BLE_BRACELET_BINDED", false);
    PreferenceHelper.saveBoolean(getUser().getId(), "1_0_BLE_BRACELET_BINDED", false);
  }

  public boolean isBraceletBound() {
    boolean binded = PreferenceHelper.getBoolean(getUser().getId(), "BLE_BRACELET_BINDED", false);
    return binded;
  }

  // 激活手环
  private void activateBraceletAsync(final String deviceId) {
    // Runs firstActiveBracelet off the calling thread; an MCException is only printed, so the
    // caller never learns about a failed activation.
    new AsyncTask() {
      @Override
      protected Object doInBackground(Object... params) {
        Void result = syncDevice(params);
        return result;
      }

      protected Void syncDevice(Object... params) {
        try {
          // A null id becomes the text "null" here, while the "-1" value below is posted as an
          // empty string.
          String deviceIdStr = String.valueOf(deviceId);
          Logger.info("UserMediator", "deviceId = " + deviceIdStr);
          if (deviceIdStr.equals("-1")) {
            deviceIdStr = "";
          }
          firstActiveBracelet(deviceIdStr);
        } catch (MCException e) {
          e.printStackTrace();
        }
        return null;
      }
    }.execute();
  }

  /**
   * Asks QQ's OAuth "me" endpoint about the stored access token, and a reply containing ":100016"
   * counts as invalid. A failed request returns true, so the token is treated as valid when the
   * check cannot run.
   */
  public Boolean checkQqTokenValid() {
    String url = "https://graph.qq.com/oauth2.0/me";
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("access_token", user.getAccessToken());
    String result;
    try {
      result = HttpUtil.postRaw(url, params);
      boolean contains = result.contains(":100016");// access token invalid
      Logger.info("UserMediator", "return str:" + result + " is contains :100016" + contains);
      return !contains;
    } catch (MCException e) {
      e.printStackTrace();
    }

    return true;
  }
}
