/*
 * Part of the small working replacement of the app's backend (stubs/backend/): accounts and what
 * hangs on them. Register and log in with the MD5 password the app sends (by e-mail or
 * telephone), a token per log-in that the other calls take, QQ log-in that finds or creates the
 * account of an openid, the SMS code sent and then checked, nickname and profile, the bracelets a
 * user activated, the uploaded bracelet settings, avatars, feedback and logs; also the newest app
 * version and the phone whitelist, read at start from data/versions.json and data/phones.json.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import backend.BackendServer.ApiException;
import backend.BackendServer.Params;
import backend.BackendServer.Route;

class Accounts {

	static final String HEAD_IMAGE_URL = "http://api.runner.example" + Files.HEAD_IMAGE_PATH;
	static final String DOWNLOAD_URL = "http://api.example" + Files.DOWNLOAD_PATH;
	/* the key the app encrypts the QQ access token with (UserMediator.thirdLogin) */
	static final String DES_KEY = System.getProperty("backend.desKey", "YOUR_DES_KEY");
	static final long TEL_CODE_LIFETIME = 10 * 60 * 1000L;

	static class User {
		int id;
		String email = "";
		String telephone = "";
		String password = "";
		String nickname = "";
		String portrait = "";
		int genderCode = -1;
		long birthday;
		int weight;
		int height;
		int target;
		String platformType = "";
		String platformId = "";
		long createTime;
		long lastLoginTime;
		JsonObject settings;
		final List<String> bracelets = new ArrayList<String>();
		boolean braceletActive;
	}

	private final BackendServer server;
	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final Map<String, Integer> tokens = new HashMap<String, Integer>();
	private final Map<String, String> telCodes = new HashMap<String, String>();
	private final Map<String, Long> telCodeTimes = new HashMap<String, Long>();
	private final Map<String, Integer> registrations = new HashMap<String, Integer>();
	private final List<JsonObject> feedback = new ArrayList<JsonObject>();
	private final List<JsonObject> logs = new ArrayList<JsonObject>();
	private final JsonArray versions;
	private final JsonArray phones;
	private final SecureRandom random = new SecureRandom();
	private int nextUserId = 1;

	Accounts(BackendServer server) throws IOException {
		this.server = server;
		versions = arrayOrEmpty(BackendServer.readDataFile(new File(server.dataDir(), "versions.json")));
		phones = arrayOrEmpty(BackendServer.readDataFile(new File(server.dataDir(), "phones.json")));
	}

	static JsonArray arrayOrEmpty(JsonElement element) {
		return element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
	}

	void register() {
		server.post("/magic/s/v1/user/login", true, new Route() {
			public JsonElement handle(Params p) throws ApiException {
				return login(p);
			}
		});
		server.post("/magic/s/v1/user/register", false, new Route() {
			public JsonElement handle(Params p) throws ApiException {
				return registerAccount(p);
			}
		});
		server.post("/magic/s/v1/user/sendTelCode", false, new Route() {
			public JsonElement handle(Params p) throws ApiException {
				return sendTelCode(p);
			}
		});
		server.post("/magic/s/v1/user/thirdLogin", true, new Route() {
			public JsonElement handle(Params p) throws ApiException {
				return thirdLogin(p);
			}
		});
		server.post("/magic/s/v1/user/accountBound", false, new Route() {
			public JsonElement handle(Params p) throws ApiException {
				return accountBound(p);
			}
		});
		server.post("/magic/s/v1/user/verifyNickName", false, new Route() {
			public JsonElement handle(Params p) throws ApiException {
				return verifyNickName(p);
			}
		});
		server.post("/magic/s/v1/user/updateUser", true, new Route() {
			public JsonElement handle(Params p) throws ApiException {
				return updateUser(p);
			}
		});
		server.post("/magic/s/v1/user/checkUser", true, new Route() {
			public JsonElement handle(Params p) throws ApiException {
				return checkUser(p);
			}
		});
		server.post("/magic/s/v1/user/resetPassword", false, new Route() {
			public JsonElement handle(Params p) throws ApiException {
				return resetPassword(p);
			}
		});
		server.post("/magic/s/v1/user/loginInfo", false, new Route() {
			public JsonElement handle(Params p) throws ApiException {
				return log("loginInfo", p);
			}
		});
		server.post("/magic/s/v1/user/settingsInfoUpload", false, new Route() {
			public JsonElement handle(Params p) throws ApiException {
				return settingsInfoUpload(p);
			}
		});
		server.post("/magic/s/v1/device/hasActiveBracelet", true, new Route() {
			public JsonElement handle(Params p) throws ApiException {
				return hasActiveBracelet(p);
			}
		});
		server.post("/magic/s/v1/device/firstActiveBracelet", false, new Route() {
			public JsonElement handle(Params p) throws ApiException {
				return firstActiveBracelet(p);
			}
		});
		server.post("/app/s/v1/device/checkConfirmedDevice", false, new Route() {
			public JsonElement handle(Params p) throws ApiException {
				return checkConfirmedDevice(p);
			}
		});
		server.post("/app/s/v1/device/saveAutoDetectionInfo", false, new Route() {
			public JsonElement handle(Params p) throws ApiException {
				return log("autoDetection", p);
			}
		});
		server.post("/app/s/v1/user/saveSyncFailInfo", false, new Route() {
			public JsonElement handle(Params p) throws ApiException {
				return log("syncFail", p);
			}
		});
		server.post("/app/s/v1/setting/saveFeedBack", false, new Route() {
			public JsonElement handle(Params p) throws ApiException {
				return saveFeedback(p);
			}
		});
		server.post("/magic/s/v1/setting/newVersion", false, new Route() {
			public JsonElement handle(Params p) throws ApiException {
				return newVersion(p);
			}
		});
		server.post("/magic/upload/uploadFiles", false, new Route() {
			public JsonElement handle(Params p) throws ApiException {
				return uploadFile(p);
			}
		});
	}

	/** The token's user, or null for an empty or unknown token (a visitor). */
	synchronized User userOf(String token) {
		Integer id = tokens.get(token);
		return id == null ? null : users.get(id);
	}

	User requireUser(Params p) throws ApiException {
		User user = userOf(p.str("token"));
		if (user == null) {
			throw new ApiException(BackendServer.BAD_TOKEN);
		}
		return user;
	}

	synchronized List<User> allUsers() {
		return new ArrayList<User>(users.values());
	}

	synchronized User byId(int id) {
		return users.get(id);
	}

	static String headImageUrl(String portrait) {
		if (portrait == null || portrait.length() == 0 || portrait.startsWith("http")) {
			return portrait == null ? "" : portrait;
		}
		return HEAD_IMAGE_URL + portrait;
	}

	private synchronized JsonElement login(Params p) throws ApiException {
		String account = p.str("account");
		String password = p.str("password");
		User user = account.length() == 0 ? null : findByAccount(account);
		if (user == null || !user.password.equalsIgnoreCase(password)) {
			throw new ApiException(BackendServer.WRONG_ACCOUNT_OR_PASSWORD);
		}
		return loggedIn(user);
	}

	private JsonObject loggedIn(User user) {
		user.lastLoginTime = System.currentTimeMillis();
		String token = newToken();
		tokens.put(token, user.id);
		JsonObject data = new JsonObject();
		data.addProperty("token", token);
		data.add("user", userJson(user));
		if (user.settings == null) {
			data.addProperty("userSettingsInfo", "");
		} else {
			JsonObject settings = user.settings.deepCopy();
			settings.addProperty("goal", user.target);
			data.add("userSettingsInfo", settings);
		}
		return data;
	}

	private String newToken() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		return hex(bytes);
	}

	private User findByAccount(String account) {
		for (User user : users.values()) {
			if ((user.email.length() > 0 && user.email.equalsIgnoreCase(account))
					|| (user.telephone.length() > 0 && user.telephone.equals(account))) {
				return user;
			}
		}
		return null;
	}

	private User findByNickname(String nickname) {
		for (User user : users.values()) {
			if (user.nickname.equals(nickname)) {
				return user;
			}
		}
		return null;
	}

	private User findByOpenId(String openId) {
		for (User user : users.values()) {
			if (user.platformId.equals(openId)) {
				return user;
			}
		}
		return null;
	}

	private User newUser() {
		User user = new User();
		user.id = nextUserId++;
		user.createTime = System.currentTimeMillis();
		users.put(user.id, user);
		return user;
	}

	private JsonObject userJson(User user) {
		JsonObject o = new JsonObject();
		o.addProperty("id", user.id);
		o.addProperty("nickname", user.nickname);
		o.addProperty("email", user.email);
		o.addProperty("account", user.email);
		o.addProperty("telephone", user.telephone);
		o.addProperty("password", user.password);
		o.addProperty("portrait", headImageUrl(user.portrait));
		o.addProperty("genderCode", user.genderCode);
		if (user.genderCode == 0 || user.genderCode == 1) {
			o.addProperty("gender", user.genderCode == 0 ? "female" : "male");
		}
		o.addProperty("birthday", user.birthday);
		o.addProperty("weight", user.weight);
		o.addProperty("height", user.height);
		o.addProperty("target", user.target);
		o.addProperty("goal", user.target);
		o.addProperty("platformType", user.platformType);
		o.addProperty("platformId", user.platformId);
		o.addProperty("createTime", user.createTime);
		o.addProperty("lastLoginTime", user.lastLoginTime);
		return o;
	}

	private synchronized JsonElement registerAccount(Params p) throws ApiException {
		String account = p.str("account");
		String telephone = p.str("telephone");
		String password = p.str("password");
		if (account.length() == 0 && telephone.length() == 0) {
			throw new ApiException(BackendServer.WRONG_ACCOUNT);
		}
		if (password.length() == 0) {
			throw new ApiException(BackendServer.WRONG_PASSWORD);
		}
		if (account.length() > 0 ? findByAccount(account) != null : findByAccount(telephone) != null) {
			throw new ApiException(BackendServer.ACCOUNT_EXISTS);
		}
		if (account.length() == 0) {
			checkTelCode(telephone, p.str("telCode"));
		}
		User user = newUser();
		user.email = account;
		user.telephone = telephone;
		user.password = password.toLowerCase();
		log("register", p);
		return null;
	}

	/** No SMS can be sent here: the code is made, kept and written to the server's output. */
	private synchronized JsonElement sendTelCode(Params p) throws ApiException {
		String telephone = p.str("telephone");
		if (telephone.length() == 0) {
			throw new ApiException(BackendServer.BAD_PARAMETER);
		}
		String code = String.valueOf(100000 + random.nextInt(900000));
		telCodes.put(telephone, code);
		telCodeTimes.put(telephone, System.currentTimeMillis());
		System.out.println("backend: SMS code for " + telephone + " is " + code);
		return null;
	}

	/** The SMS code last sent to the number, for running the telephone flows by hand or in tests. */
	synchronized String telCodeFor(String telephone) {
		return telCodes.get(telephone);
	}

	private void checkTelCode(String telephone, String code) throws ApiException {
		String sent = telCodes.get(telephone);
		Long time = telCodeTimes.get(telephone);
		if (sent == null || !sent.equals(code) || System.currentTimeMillis() - time > TEL_CODE_LIFETIME) {
			throw new ApiException(BackendServer.BAD_PARAMETER);
		}
		telCodes.remove(telephone);
		telCodeTimes.remove(telephone);
	}

	/** QQ log-in: the account of the openid the access token stands for, made on first log-in. */
	private synchronized JsonElement thirdLogin(Params p) throws ApiException {
		String openId = openIdOf(p.str("accessToken"));
		User user = findByOpenId(openId);
		boolean first = user == null;
		if (first) {
			user = newUser();
			user.platformType = "QQ";
			user.platformId = openId;
		}
		JsonObject data = loggedIn(user);
		data.addProperty("first", first ? -1 : 1);
		return data;
	}

	/**
	 * Without QQ's own service the openid can't be asked for: it is made from the QQ access token
	 * (decrypted with the app's key), so one QQ sign-in always maps to one account.
	 */
	static String openIdOf(String accessToken) throws ApiException {
		if (accessToken.length() == 0) {
			throw new ApiException(BackendServer.BAD_PARAMETER);
		}
		String plain = accessToken;
		try {
			byte[] key = new byte[8];
			byte[] given = DES_KEY.getBytes(BackendServer.UTF8);
			System.arraycopy(given, 0, key, 0, Math.min(8, given.length));
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
			plain = new String(cipher.doFinal(unhex(accessToken)), BackendServer.UTF8);
		} catch (Exception e) {
			// not encrypted: the app sends the plain token when encryption fails
		}
		return md5(plain).toUpperCase();
	}

	private synchronized JsonElement accountBound(Params p) throws ApiException {
		String openId = openIdOf(p.str("accessToken"));
		if (findByOpenId(openId) != null) {
			throw new ApiException(BackendServer.QQ_ACCOUNT_BOUND);
		}
		User user = findByAccount(p.str("account"));
		if (user == null) {
			throw new ApiException(BackendServer.WRONG_ACCOUNT);
		}
		user.platformType = "QQ";
		user.platformId = openId;
		JsonObject data = new JsonObject();
		data.addProperty("platformId", openId);
		return data;
	}

	private synchronized JsonElement verifyNickName(Params p) throws ApiException {
		User user = requireUser(p);
		String nickname = p.str("nickname");
		if (nickname.length() == 0) {
			throw new ApiException(BackendServer.BAD_PARAMETER);
		}
		User holder = findByNickname(nickname);
		if (holder != null && holder != user) {
			throw new ApiException(BackendServer.NICKNAME_TAKEN);
		}
		return null;
	}

	/** Changes only the fields sent with a value. */
	private synchronized JsonElement updateUser(Params p) throws ApiException {
		User user = requireUser(p);
		String nickname = p.str("nickname");
		if (nickname.length() > 0) {
			User holder = findByNickname(nickname);
			if (holder != null && holder != user) {
				throw new ApiException(BackendServer.NICKNAME_TAKEN);
			}
			user.nickname = nickname;
		}
		String portrait = p.str("portrait");
		if (portrait.length() > 0) {
			user.portrait = portrait.startsWith(HEAD_IMAGE_URL) ? portrait.substring(HEAD_IMAGE_URL.length()) : portrait;
		}
		int gender = p.integer("gender", -1);
		if (gender == 0 || gender == 1) {
			user.genderCode = gender;
		}
		if (p.longValue("birthday", 0) != 0) {
			user.birthday = p.longValue("birthday", 0);
		}
		if (p.integer("weight", 0) > 0) {
			user.weight = p.integer("weight", 0);
		}
		if (p.integer("height", 0) > 0) {
			user.height = p.integer("height", 0);
		}
		if (p.integer("goal", 0) > 0) {
			user.target = p.integer("goal", 0);
		}
		JsonObject data = new JsonObject();
		data.addProperty("headImageUrl", headImageUrl(user.portrait));
		return data;
	}

	/** flag 2: the password the phone keeps is no longer the account's; 1: all well. */
	private synchronized JsonElement checkUser(Params p) throws ApiException {
		User user = requireUser(p);
		String password = p.str("password");
		JsonObject data = new JsonObject();
		data.addProperty("flag", password.length() > 0 && !password.equalsIgnoreCase(user.password) ? 2 : 1);
		return data;
	}

	/** A new password for the account of a telephone number and the SMS code sent to it. */
	private synchronized JsonElement resetPassword(Params p) throws ApiException {
		String telephone = p.str("telephone");
		String newPassword = p.str("newPassword");
		User user = telephone.length() == 0 ? null : findByAccount(telephone);
		if (user == null || !telephone.equals(user.telephone)) {
			throw new ApiException(BackendServer.WRONG_ACCOUNT);
		}
		if (newPassword.length() == 0) {
			throw new ApiException(BackendServer.WRONG_PASSWORD);
		}
		checkTelCode(telephone, p.str("telCode"));
		user.password = md5(newPassword);
		return null;
	}

	private synchronized JsonElement settingsInfoUpload(Params p) throws ApiException {
		User user = requireUser(p);
		JsonObject settings = new JsonObject();
		settings.add("alarmClocks", BackendServer.parseArray(p.str("alarmClocks")));
		settings.add("longSit", BackendServer.parseObject(p.str("longSit")));
		settings.addProperty("sensitive", p.integer("sensitive", 0));
		settings.addProperty("autoSwitchSleepMode", p.integer("autoSwitchSleepMode", 0));
		settings.addProperty("appPedometer", p.integer("appPedometer", 0));
		if (p.integer("goal", 0) > 0) {
			user.target = p.integer("goal", 0);
		}
		user.settings = settings;
		return null;
	}

	private synchronized JsonElement hasActiveBracelet(Params p) throws ApiException {
		User user = requireUser(p);
		JsonObject data = new JsonObject();
		data.addProperty("hasActiveBracelet", user.braceletActive);
		return data;
	}

	private synchronized JsonElement firstActiveBracelet(Params p) throws ApiException {
		User user = requireUser(p);
		String braceletId = p.str("braceletId");
		if (braceletId.length() > 0 && !user.bracelets.contains(braceletId)) {
			user.bracelets.add(braceletId);
		}
		user.braceletActive = true;
		return null;
	}

	/** The audio-jack parameters of a whitelisted phone (data/phones.json), else 1022. */
	private JsonElement checkConfirmedDevice(Params p) throws ApiException {
		for (JsonElement element : phones) {
			JsonObject phone = element.getAsJsonObject();
			if (matches(phone, "model", p.str("model")) && matches(phone, "device", p.str("device"))
					&& matches(phone, "product", p.str("product"))) {
				JsonObject device = new JsonObject();
				for (String key : new String[] { "recordType", "useStream", "algoType", "isReverse", "prewave" }) {
					device.add(key, phone.has(key) ? phone.get(key) : JsonNull.INSTANCE);
				}
				JsonObject data = new JsonObject();
				data.add("device", device);
				return data;
			}
		}
		throw new ApiException(BackendServer.DEVICE_NOT_CONFIRMED);
	}

	private static boolean matches(JsonObject phone, String key, String value) {
		String wanted = BackendServer.getString(phone, key, null);
		return wanted == null || wanted.equalsIgnoreCase(value);
	}

	private synchronized JsonElement saveFeedback(Params p) throws ApiException {
		String content = p.str("content");
		if (content.length() == 0) {
			throw new ApiException(BackendServer.BAD_PARAMETER);
		}
		User user = userOf(p.str("token"));
		JsonObject entry = new JsonObject();
		entry.addProperty("userId", user != null ? user.id : p.integer("userId", 0));
		entry.addProperty("type", p.str("type"));
		entry.addProperty("content", content);
		entry.addProperty("time", System.currentTimeMillis());
		feedback.add(entry);
		return null;
	}

	synchronized List<JsonObject> feedback() {
		return new ArrayList<JsonObject>(feedback);
	}

	/** The log entries of one kind, oldest first. */
	synchronized List<JsonObject> logs(String kind) {
		List<JsonObject> entries = new ArrayList<JsonObject>();
		for (JsonObject entry : logs) {
			if (entry.get("kind").getAsString().equals(kind)) {
				entries.add(entry);
			}
		}
		return entries;
	}

	/** Append-only logs (log-in places, audio detection results, sync failures, registrations). */
	private synchronized JsonElement log(String kind, Params p) {
		JsonObject entry = new JsonObject();
		entry.addProperty("kind", kind);
		entry.addProperty("time", System.currentTimeMillis());
		User user = userOf(p.str("token"));
		entry.addProperty("userId", user == null ? 0 : user.id);
		for (Map.Entry<String, String> value : p.values.entrySet()) {
			if (!value.getKey().equals("token") && !value.getKey().equals("password")) {
				entry.addProperty(value.getKey(), value.getValue());
			}
		}
		logs.add(entry);
		return null;
	}

	/** A push registration id, kept for the token's user (0 for a visitor). */
	synchronized void addDevice(String token, String registrationId) {
		if (registrationId.length() > 0) {
			User user = userOf(token);
			registrations.put(registrationId, user == null ? 0 : user.id);
		}
	}

	/** The newest version for the phone kind and channel, when newer than the one installed. */
	private JsonElement newVersion(Params p) throws ApiException {
		int deviceCode = p.integer("deviceCode", 1);
		String channel = p.str("appChannel");
		JsonObject newest = null;
		for (JsonElement element : versions) {
			JsonObject version = element.getAsJsonObject();
			String versionChannel = BackendServer.getString(version, "appChannel", "");
			if (BackendServer.getLong(version, "deviceCode", 1) == deviceCode
					&& (versionChannel.length() == 0 || versionChannel.equals(channel))
					&& (newest == null || BackendServer.getLong(version, "versionCode", 0) > BackendServer.getLong(newest, "versionCode", 0))) {
				newest = version;
			}
		}
		JsonObject data = new JsonObject();
		if (newest == null || BackendServer.getLong(newest, "versionCode", 0) <= p.integer("versionCode", 0)) {
			data.add("appVersion", JsonNull.INSTANCE);
			return data;
		}
		JsonObject appVersion = new JsonObject();
		for (String key : new String[] { "id", "newVersion", "facility", "versionCode", "createTime", "isForcedUpdating", "updateDescList" }) {
			if (newest.has(key)) {
				appVersion.add(key, newest.get(key));
			}
		}
		if (!appVersion.has("updateDescList")) {
			appVersion.add("updateDescList", new JsonArray());
		}
		appVersion.addProperty("updateUrl", DOWNLOAD_URL + BackendServer.getString(newest, "file", ""));
		data.add("appVersion", appVersion);
		return data;
	}

	/** An avatar: kept under a new name, which is answered; updateUser then takes that name. */
	private JsonElement uploadFile(Params p) throws ApiException {
		if (p.fileData == null || p.fileData.length == 0) {
			throw new ApiException(BackendServer.BAD_PARAMETER);
		}
		return new JsonPrimitive(server.files.saveHeadImage(p.fileData, p.fileName));
	}

	static String md5(String text) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(BackendServer.UTF8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] bytes) {
		StringBuilder s = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			s.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return s.toString();
	}

	private static byte[] unhex(String text) {
		if (text.length() % 2 != 0) {
			throw new IllegalArgumentException("odd hex length");
		}
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}
}
