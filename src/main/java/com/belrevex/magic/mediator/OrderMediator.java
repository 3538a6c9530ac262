/*
 * Wraps the shop order web calls and keeps the current order in a single field. createOrder posts
 * the buyer's details and builds an Order from the returned order number, then stores it.
 * requestPayParams, getLogisticsInfo and updateOrder all read that stored order's id, so
 * createOrder or setOrder must run before them. Each response is URL-decoded and then parsed as
 * JSON, and parse failures are printed and rethrown as MCJSONException. The session token is read
 * from preferences under "token".
 */
package com.belrevex.magic.mediator;

import com.belrevex.magic.core.Logger;
import com.belrevex.magic.core.MCException;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.core.crypto.Md5Util;
import com.belrevex.magic.core.exception.MCJSONException;
import com.belrevex.magic.core.http.HttpUtil;
import com.belrevex.magic.core.http.JsonUtil;
import com.belrevex.magic.model.shop.LogisticsInfo;
import com.belrevex.magic.model.shop.Order;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderMediator {
    /**
     * Current order used by the payment, logistics and update calls; createOrder replaces it only
     * after the response parses.
     */
    private Order order;

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public String createOrder(String address, String postalCode, String realName, String mobile, String remark, int productCount, int productId)
            throws MCException {
        // The token defaults to null when none is stored and is posted as it is.
        String token = PreferenceHelper.getString("token", null);
        // Numbers travel as strings, for example productCount 3 becomes "3". The fixed "type"
        // value "2" is also sent by getOrderList, getLogisticsInfo and updateOrder.
        String result = HttpUtil.urlDecode(HttpUtil.postWithParams("http://www.runner.example/h/v2/thirdOrder/createOrder", new String[] { "type", "token", "address", "postalCode",
                "realName", "mobile", "remark", "num", "productId" }, new String[] { "2", token, address, postalCode, realName, mobile, remark,
                productCount + "", productId + "" }));

        try {
            JSONObject obj = new JSONObject(result);
            // getString throws when "orderNo" is absent, so no Order is stored and MCJSONException
            // reaches the caller.
            String orderId = obj.getString("orderNo");

            Order o = new Order();
            o.setAddress(address);
            o.setPostalCode(postalCode);
            o.setRealName(realName);
            o.setMobile(mobile);
            o.setRemark(remark);
            o.setProductCount(productCount);
            o.setProductId(productId);
            o.setId(orderId);
            // Status is set locally to 1 rather than taken from the response.
            o.setStatus(1);
            setOrder(o);

            return orderId;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new MCJSONException();
        }
    }

    /**
     * Asks the charge service for payment parameters for the stored order and returns the
     * "url_params" string nested inside the response's "api" field.
     */
    public String requestPayParams(String openId, String openKey, String payToken, String pf, String pfKey) throws MCException {
        String orderId = order.getId();
        String productId = order.getProductId() + "";
        int productCount = order.getProductCount();
        String token = PreferenceHelper.getString("token", null);

        // The "amount" parameter carries the product count taken from the stored order.
        String result = HttpUtil.urlDecode(HttpUtil.postWithParams("http://api.runner.example/magic/s/v1/charge/qq_buy_items", new String[] { "token", "appid", "site", "openid",
                "openkey", "pay_token", "pf", "pfkey", "amount", "orderId", "productId" }, new String[] { token, "YOUR_QQ_APP_ID", "android", openId,
                openKey, payToken, pf, pfKey, productCount + "", orderId, productId }));

        try {
            JSONObject obj = new JSONObject(result);
            // "api" holds a JSON object encoded as a string with escaped quotes. Stripping every
            // backslash turns {\"url_params\":\"a=1\"} into {"url_params":"a=1"} so it can be
            // parsed again.
            String apiStr = obj.getString("api").replace("\\", "");
            Logger.info("OrderMediator", "apiStr---->" + apiStr);

            JSONObject apiObj = new JSONObject(apiStr);
            // optString yields an empty string when "url_params" is absent, so the caller gets ""
            // instead of an exception.
            String urlParams = apiObj.optString("url_params");
            Logger.info("OrderMediator", "urlParams---->" + urlParams);
            return urlParams;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new MCJSONException();
        }
    }

    public List<Order> getOrderList() throws MCException {
        String token = PreferenceHelper.getString("token", null);
        String result = HttpUtil.urlDecode(HttpUtil.postWithParams("http://www.runner.example/h/v2/thirdOrder/getOrderList", new String[] { "type", "token" }, new String[] { "2",
                token }));
        try {
            List<Order> orders = new ArrayList<Order>();
            JSONObject obj = new JSONObject(result);
            JSONArray arry = obj.optJSONArray("orders");
            for (int i = 0; i < arry.length(); i++) {
                JSONObject jobj = arry.optJSONObject(i);
                // Each element is turned back into text and mapped to an Order, keeping the
                // server's order.
                Order o = JsonUtil.fromJson2(jobj.toString(), Order.class);
                orders.add(o);
            }

            return orders;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new MCJSONException();
        }
    }

    /**
     * Looks up tracking for the stored order; this call sends no token.
     */
    public LogisticsInfo getLogisticsInfo() throws MCException {
        String orderId = order.getId();
        LogisticsInfo info = new LogisticsInfo();
        String result = HttpUtil.urlDecode(HttpUtil.postWithParams("http://www.runner.example/h/v2/logistics/getLogisticsInfoByApp", new String[] { "type", "orderId" }, new String[] {
                "2", orderId }));
        try {
            JSONObject obj = new JSONObject(result);
            // The opt getters fall back to "" or 0 for missing fields instead of throwing.
            info.setCom(obj.optString("com"));
            info.setNu(obj.optString("nu"));
            info.setState(obj.optInt("state"));
            info.setStatus(obj.optInt("status"));

            JSONArray arry = obj.optJSONArray("data");
            List<String> data = new ArrayList<String>();
            for (int i = 0; i < arry.length(); i++) {
                JSONObject jobj = arry.optJSONObject(i);
                String context = jobj.optString("context");
                String time = jobj.optString("time");
                // Each tracking step becomes one string with a trailing newline, for example
                // context "Shipped" and time "T" give "Shipped\nT\n".
                data.add(context + "\n" + time + "\n");
            }
            info.setData(data);

            return info;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new MCJSONException();
        }
    }

    /**
     * Reports a payment outcome for the stored order; the server's reply is discarded.
     */
    public void updateOrder(int resultCode, int payChannel,String payOrderId, String extendInfo) throws MCException {
        String orderId = order.getId();
        String token = PreferenceHelper.getString("token", null);

        // One millisecond value feeds both "time" and the hour string hashed into "extra", so the
        // two fields always describe the same moment.
        long current = System.currentTimeMillis();
        // hash of the current date and hour, sent alongside the timestamp
        String extra = Md5Util.md5(new SimpleDateFormat("yyyy-MM-dd HH").format(new Date(current)));
        // payOrderId is posted under the "resultMsg" key.
        HttpUtil.postWithParams("http://www.runner.example/h/v2/thirdOrder/updateOrder", new String[] { "time", "extra", "type", "token", "orderId", "resultCode", "payChannel", "resultMsg", "extendInfo" }, new String[] {current+"",extra, "2", token, orderId, resultCode + "",payChannel+"",payOrderId, extendInfo });
    }

}
