/*
 * Sends this phone's device, model and product identifiers to the server and stores the device
 * parameters it returns in preferences. A flag records whether the whitelist check passed. The
 * class also posts feedback and switches an auto-mode preference on or off.
 */
package com.belrevex.magic.mediator;

import android.os.Build;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.core.MCException;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.core.http.HttpUtil;
import com.belrevex.magic.util.NetUtil;

import org.json.JSONObject;

	/**
	 * Keeps no shared state apart from the confirmed flag; every other result goes straight to
	 * PreferenceHelper.
	 */
	public class DeviceSettingMediator {
		
		private boolean confirmed;

		/**
		 * Resets the flag and returns its new value, which is always false.
		 */
		public boolean clearConfirmed() {
			confirmed = false;
			return confirmed;
		}
		
		
		/**
		 * 判断是否在白名单中，并保存服务端返回的设备参数
		 */
		public void checkConfirmedDevice() {
			// With no network the method returns without touching any preference, so an earlier
			// whitelist result stays in place.
			if (NetUtil.isNetworkAvailable(MainApplication.getInstance())) {
				try {
					String url = "http://api.example/app/s/v1/device/checkConfirmedDevice";
					String result = HttpUtil.postWithParams(url,
							new String[] { "device", "model", "product" },
							new Object[] { Build.DEVICE, Build.MODEL,
									Build.PRODUCT });
					JSONObject resultObject = new JSONObject(result);

					// getInt throws JSONException when a key is missing or not numeric; that goes
					// to the generic catch before any save, so nothing is stored and the whitelist
					// flag keeps its old value.
					JSONObject obj = resultObject.getJSONObject("device");

					int recordType = obj.getInt("recordType");
					int useStream = obj.getInt("useStream");
					int algoType = obj.getInt("algoType");
					int isReverse = obj.getInt("isReverse");
					// prewave is optional: when the key is absent or JSON null, 0 is stored.
					int prewave = 0;
					if (!obj.isNull("prewave")){
						prewave = obj.getInt("prewave");
					}

					PreferenceHelper.saveInt("recordType", recordType);
					PreferenceHelper.saveInt("useStream", useStream);
					PreferenceHelper.saveInt("algoType", algoType);
					PreferenceHelper.saveInt("isReverse", isReverse);
					PreferenceHelper.saveInt("prewave", prewave);
					// The whitelist flag becomes true only after all five parameters have been
					// saved.
					PreferenceHelper.saveBoolean("isCheckedWhiteList", true);
				} catch (MCException e) {
					e.printStackTrace();
					// Only this server error code clears the whitelist flag; other MCException
					// codes leave it unchanged.
					if (e.getCode() == 1022) {
						PreferenceHelper.saveBoolean("isCheckedWhiteList", false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		public void sendFeedback(String feedbackContent, String contact) throws MCException {
			String token = PreferenceHelper.getString("token", null);
			String apiUrl = "http://api.example/app/s/v1/setting/saveFeedBack";
			String[] keys = { "content", "token", "type" };
			// The contact string is sent under the "type" key, and token is null when none has
			// been stored.
			String[] values = { feedbackContent, token, contact };
			HttpUtil.postWithParams(apiUrl, keys, values);
		}

		public void enableAutoMode() {
			PreferenceHelper.saveBoolean("autoModeStatus", true);
		}

		public void disableAutoMode() {
			PreferenceHelper.saveBoolean("autoModeStatus", false);
		}
	}
