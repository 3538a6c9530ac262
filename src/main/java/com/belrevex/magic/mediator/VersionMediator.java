/*
 * Asks the server for the latest release for this install channel and compares its version code
 * with the installed one. checkNewVersion stores the returned version and the comparison in
 * fields, which getAppVersion and hasNewVersion then report without another request.
 */
package com.belrevex.magic.mediator;

import android.content.Context;

import com.belrevex.magic.core.Logger;
import com.belrevex.magic.core.MCException;
import com.belrevex.magic.core.exception.MCJSONException;
import com.belrevex.magic.core.http.HttpUtil;
import com.belrevex.magic.core.http.JsonUtil;
import com.belrevex.magic.model.settings.AppVersion;
import com.belrevex.magic.util.TelePhoneInfoUtil;
import com.belrevex.magic.util.Version;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionMediator {

	private AppVersion appVersion;
	private boolean hasNewVersion;

	public AppVersion getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(AppVersion appVersion) {
		this.appVersion = appVersion;
	}

	public boolean hasNewVersion() {
		return hasNewVersion;
	}

	/**
	 * If the reply parses but yields a null AppVersion, both fields keep their earlier values, so
	 * the return repeats the previous result, which is false on a fresh instance.
	 */
	public boolean checkNewVersion(Context context) throws MCException {
		int versionCode = Version.getVerCode(context);
		String url = "http://api.example/magic/s/v1/setting/newVersion"; 
		int deviceCode = 1;
		String appChannel = TelePhoneInfoUtil.getDownloadSource(context);
		Logger.info("VersionMediator", "versionCode = " + versionCode + ", appChannel = " + appChannel); 
		String result = HttpUtil.postWithParams(url, new String[]{"deviceCode", "versionCode", "appChannel"}, new Object[]{deviceCode, versionCode, appChannel});
		try {
			JSONObject jsonObject = new JSONObject(result);
			result = jsonObject.getString("appVersion");
			AppVersion appVersion = JsonUtil.fromJson2(result, AppVersion.class);
			if (appVersion != null) {
				int newVersionCode = appVersion.getVersionCode();
				setAppVersion(appVersion);
				Logger.info("VersionMediator", "newVersionCode = " + newVersionCode);
				// E.g. installed 12 against server 13 gives true, while an equal or lower server
				// code gives false.
				hasNewVersion = newVersionCode > versionCode;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new MCJSONException();
		}
		return hasNewVersion;
	}
}
