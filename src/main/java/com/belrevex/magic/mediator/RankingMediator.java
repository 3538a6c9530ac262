/*
 * Fetches step rankings for the stored token and converts the JSON into lists of RankingInfo. Both
 * public methods catch every exception and return whatever list they have built so far, so callers
 * get a possibly empty list instead of an error. parseRankingInfo maps a single ranking object for
 * both.
 */
package com.belrevex.magic.mediator;

import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.core.http.HttpUtil;
import com.belrevex.magic.dao.UserDao;
import com.belrevex.magic.model.RankingInfo;
import com.belrevex.magic.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankingMediator {
    /**
     * Returns the caller's own ranking as a one-element list, or an empty list if anything throws
     * first.
     */
    public List<RankingInfo> getSelfRanking(long time) {
        List<RankingInfo> list = new ArrayList<RankingInfo>();
        String token = PreferenceHelper.getString("token", "");
        try {
            String result = HttpUtil.urlDecode(HttpUtil.postWithParams("http://api.runner.example/magic/s/v1/ranking/obtainSelfRanking", new String[] { "token", "time" }, new String[] { token, String.valueOf(time) }));
            JSONObject obj = new JSONObject(result);
            String rankingStr = obj.getString("userRanking");
            // The server may send an empty string or the text "null" for a user with no ranking;
            // both skip parsing.
            if (rankingStr != null && !(rankingStr.isEmpty()) && !(rankingStr.equalsIgnoreCase("null"))) {
                JSONObject rankingObj = new JSONObject(rankingStr);
                RankingInfo self = parseRankingInfo(rankingObj);
                list.add(self);
            }
            if(list.size()==0){
                RankingInfo self = new RankingInfo();
                // The user id comes from preferences and defaults to 0.
                User user = UserDao.findUserById(PreferenceHelper.getInt("userId", 0));
                self.setOrder(1001);
                self.setNickName(user.nickname);
                self.setUserId(user.getId());
                self.setHeadImagePath(user.getPortrait());
                self.setSteps(0);
                list.add(self);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * begin and offset are passed through unchanged as paging parameters for the server list.
     */
    public List<RankingInfo> getRankingList(long time, int begin, int offset) {
        List<RankingInfo> list = new ArrayList<RankingInfo>();
        String token = PreferenceHelper.getString("token", "");
        try {
            String result = HttpUtil.urlDecode(HttpUtil.postWithParams("http://api.runner.example/magic/s/v1/ranking/obtainRankingList", new String[] { "token", "time", "begin", "offset" }, new String[] { token, String.valueOf(time), String.valueOf(begin), String.valueOf(offset) }));
            JSONObject obj = new JSONObject(result);
            // getJSONArray throws when "userRankings" is missing, which ends in the catch with an
            // empty list.
            JSONArray rankingArrys = obj.getJSONArray("userRankings");
            if(rankingArrys==null){
                return list;
            }
            for (int i = 0; i < rankingArrys.length(); i++) {
                JSONObject rankingObj = rankingArrys.getJSONObject(i);
                RankingInfo self = parseRankingInfo(rankingObj);
                list.add(self);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Maps one ranking object; the rank is read from "id". The first missing field stops parsing,
     * and the partly filled info is still returned, for example order and nickname set but steps
     * left at its default.
     */
    private RankingInfo parseRankingInfo(JSONObject obj) {
        RankingInfo info = new RankingInfo();
        try {
            int order = obj.getInt("id");
            info.setOrder(order);
            String nickName = obj.getString("nickName");
            info.setNickName(nickName);
            int userId = obj.getInt("userId");
            info.setUserId(userId);
            String headImagePath = obj.getString("headImage");
            // Relative image names get the server image path prefixed, for example "a.png" becomes
            // ".../userHeadImage/a.png"; values starting with "http" are kept as they are.
            if(!headImagePath.startsWith("http")){
                headImagePath = "http://api.runner.example/image/userHeadImage/" + headImagePath;
            }
            info.setHeadImagePath(headImagePath);
            int step = obj.getInt("steps");
            info.setSteps(step);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }
}
