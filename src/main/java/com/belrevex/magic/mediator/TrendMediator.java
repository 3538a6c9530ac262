/*
 * Builds a seven-day trend from locally stored daily bracelet data, and fetches the user's
 * all-time best record from the ranking server using the token saved at login.
 */
package com.belrevex.magic.mediator;

import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.core.MCException;
import com.belrevex.magic.core.exception.MCJSONException;
import com.belrevex.magic.core.http.HttpUtil;
import com.belrevex.magic.core.http.JsonUtil;
import com.belrevex.magic.model.MaxRecord;
import com.belrevex.magic.model.Trend;
import com.belrevex.magic.model.braceletdata.BRDailyData;
import com.belrevex.magic.util.TimeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrendMediator {

  /**
   * Keys 1 through 7 must each map to a non-null date because each one is dereferenced; entries
   * are added in key order, so Trend always receives seven items, whatever
   * BRDailyData.getByDayIndex returns for a day.
   */
  public Trend buildWeekTrend(Map<Integer, Date> timeMap) {
    List<BRDailyData> sportDataList = new ArrayList<BRDailyData>();
    for (int index = 1; index <= 7; index++) {
      Date date = timeMap.get(index);
      int dayIndex = TimeUtil.getDayIndexFrom1970(date.getTime());
      BRDailyData brDailyData = BRDailyData.getByDayIndex(dayIndex);
      sportDataList.add(brDailyData);
    }
    return Trend.newInstance(sportDataList);
  }
  
  public MaxRecord fetchMaxRecord() throws MCException {
    String token = PreferenceHelper.getString("token", null);
    String url = "http://api.example/magic/s/v1/ranking/getMaxRecordInHistory";
    String result = HttpUtil.postWithParams(url, new String[] { "token" }, new Object[] { token });
    try {
      JSONObject jsonObject = new JSONObject(result);
      // Only the first array element is read; an empty array makes get(0) throw JSONException,
      // which surfaces as MCJSONException like any other parse failure.
      JSONArray jsonArray = jsonObject.getJSONArray("maxRecordInHistory");
      return JsonUtil.fromJson2(jsonArray.get(0).toString(), MaxRecord.class);
    } catch (JSONException e) {
      e.printStackTrace();
      throw new MCJSONException();
    }
  }
}
