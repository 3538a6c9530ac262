/*
 * Part of the small working replacement of the app's backend (stubs/backend/): the shop. Goods
 * are read at start from data/goods.json; orders are created, listed, given the payment result
 * (checked against the time hash the app sends) and followed by their logistics. The payment
 * itself happens in Tencent's SDK: qq_buy_items only hands out the token the SDK is given.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import backend.Accounts.User;
import backend.BackendServer.ApiException;
import backend.BackendServer.Params;
import backend.BackendServer.Route;

class Shop {

	static final int MAX_COUNT = 99;
	static final Pattern MOBILE = Pattern.compile("\\+?[0-9]{7,15}");
	static final int UNPAID = 1;
	static final int PAID = 2;
	static final int PAYMENT_FAILED = 3;

	static class Order {
		String orderNo;
		int userId;
		int productId;
		int count;
		double totalPrice;
		String address;
		String postalCode;
		String realName;
		String mobile;
		String remark;
		int status = UNPAID;
		long createTime;
		String payToken;
		int payChannel;
		String resultMsg;
		String extendInfo;
		final List<JsonObject> events = new ArrayList<JsonObject>();
	}

	private final BackendServer server;
	private final Map<Integer, JsonObject> goods = new HashMap<Integer, JsonObject>();
	private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
	private int nextOrder = 1;

	Shop(BackendServer server) throws IOException {
		this.server = server;
		for (JsonElement element : Accounts.arrayOrEmpty(BackendServer.readDataFile(new File(server.dataDir(), "goods.json")))) {
			JsonObject item = element.getAsJsonObject();
			goods.put((int) BackendServer.getLong(item, "id", 0), item);
		}
	}

	void register() {
		server.post("/h/v2/thirdOrder/createOrder", true, new Route() {
			public JsonElement handle(Params p) throws ApiException {
				return createOrder(p);
			}
		});
		server.post("/magic/s/v1/charge/qq_buy_items", true, new Route() {
			public JsonElement handle(Params p) throws ApiException {
				return buyItems(p);
			}
		});
		server.post("/h/v2/thirdOrder/updateOrder", false, new Route() {
			public JsonElement handle(Params p) throws ApiException {
				return updateOrder(p);
			}
		});
		server.post("/h/v2/thirdOrder/getOrderList", true, new Route() {
			public JsonElement handle(Params p) throws ApiException {
				return orderList(p);
			}
		});
		server.post("/h/v2/logistics/getLogisticsInfoByApp", true, new Route() {
			public JsonElement handle(Params p) throws ApiException {
				return logistics(p);
			}
		});
	}

	private JsonElement createOrder(Params p) throws ApiException {
		User user = server.accounts.requireUser(p);
		if (!MOBILE.matcher(p.str("mobile")).matches()) {
			throw new ApiException(BackendServer.BAD_MOBILE);
		}
		if (p.str("address").length() == 0 || p.str("realName").length() == 0) {
			throw new ApiException(BackendServer.BAD_ADDRESS);
		}
		int count = p.integer("num", 0);
		synchronized (this) {
			JsonObject item = goods.get(p.integer("productId", 0));
			if (item == null) {
				throw new ApiException(BackendServer.NO_SUCH_GOODS);
			}
			if (count < 1 || count > MAX_COUNT) {
				throw new ApiException(BackendServer.BAD_COUNT);
			}
			Order order = new Order();
			order.createTime = System.currentTimeMillis();
			order.orderNo = format("yyyyMMddHHmmss", order.createTime) + String.format("%04d", nextOrder++);
			order.userId = user.id;
			order.productId = p.integer("productId", 0);
			order.count = count;
			order.totalPrice = item.get("price").getAsDouble() * count;
			order.address = p.str("address");
			order.postalCode = p.str("postalCode");
			order.realName = p.str("realName");
			order.mobile = p.str("mobile");
			order.remark = p.str("remark");
			orders.put(order.orderNo, order);
			JsonObject data = new JsonObject();
			data.addProperty("orderNo", order.orderNo);
			return data;
		}
	}

	private String format(String pattern, long time) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone(server.zone()));
		return format.format(new Date(time));
	}

	private Order ownOrder(User user, String orderNo) throws ApiException {
		Order order = orders.get(orderNo);
		if (order == null || order.userId != user.id) {
			throw new ApiException(BackendServer.NO_SUCH_ORDER);
		}
		return order;
	}

	/** The token Tencent's payment SDK is started with, for an unpaid order of the caller. */
	private JsonElement buyItems(Params p) throws ApiException {
		User user = server.accounts.requireUser(p);
		synchronized (this) {
			Order order = ownOrder(user, p.str("orderId"));
			if (order.status == PAID) {
				throw new ApiException(BackendServer.NO_SUCH_ORDER);
			}
			if (p.integer("amount", 0) != order.count) {
				throw new ApiException(BackendServer.BAD_COUNT);
			}
			if (p.integer("productId", 0) != order.productId) {
				throw new ApiException(BackendServer.NO_SUCH_GOODS);
			}
			order.payToken = UUID.randomUUID().toString().replace("-", "");
			JsonObject api = new JsonObject();
			api.addProperty("ret", 0);
			api.addProperty("url_params", "/v1/r/" + p.str("appid") + "/mobile_goods_info?token_id=" + order.payToken);
			JsonObject data = new JsonObject();
			data.add("api", api);
			return data;
		}
	}

	/** The payment result: paid on result code 0, else failed; "extra" must hash "time"'s hour. */
	private JsonElement updateOrder(Params p) throws ApiException {
		User user = server.accounts.requireUser(p);
		long time = p.longValue("time", -1);
		if (time < 0 || !Accounts.md5(format("yyyy-MM-dd HH", time)).equalsIgnoreCase(p.str("extra"))) {
			throw new ApiException(BackendServer.SECURITY_CHECK);
		}
		synchronized (this) {
			Order order = ownOrder(user, p.str("orderId"));
			boolean paid = p.integer("resultCode", -1) == 0;
			order.status = paid ? PAID : PAYMENT_FAILED;
			order.payChannel = p.integer("payChannel", 0);
			order.resultMsg = p.str("resultMsg");
			order.extendInfo = p.str("extendInfo");
			if (paid && order.events.isEmpty()) {
				JsonObject event = new JsonObject();
				event.addProperty("context", "订单已付款，等待发货");
				event.addProperty("time", format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()));
				order.events.add(event);
			}
			return null;
		}
	}

	private JsonElement orderList(Params p) throws ApiException {
		User user = server.accounts.requireUser(p);
		JsonArray array = new JsonArray();
		synchronized (this) {
			for (Order order : orders.values()) {
				if (order.userId == user.id) {
					array.add(orderJson(order));
				}
			}
		}
		JsonObject data = new JsonObject();
		data.add("orders", array);
		return data;
	}

	private static JsonObject orderJson(Order order) {
		JsonObject o = new JsonObject();
		o.addProperty("id", order.orderNo);
		o.addProperty("orderNo", order.orderNo);
		o.addProperty("status", order.status);
		o.addProperty("totalPrice", order.totalPrice);
		o.addProperty("productId", order.productId);
		o.addProperty("productCount", order.count);
		o.addProperty("num", order.count);
		o.addProperty("address", order.address);
		o.addProperty("postalCode", order.postalCode);
		o.addProperty("realName", order.realName);
		o.addProperty("mobile", order.mobile);
		o.addProperty("remark", order.remark);
		o.addProperty("createTime", order.createTime);
		return o;
	}

	/** The order's shipping events (kuaidi100's form); none before it is paid. */
	private synchronized JsonElement logistics(Params p) throws ApiException {
		Order order = orders.get(p.str("orderId"));
		if (order == null) {
			throw new ApiException(BackendServer.NO_SUCH_ORDER);
		}
		JsonObject data = new JsonObject();
		data.addProperty("com", "");
		data.addProperty("nu", "");
		data.addProperty("state", 0);
		data.addProperty("status", order.events.isEmpty() ? 0 : 200);
		JsonArray events = new JsonArray();
		for (JsonObject event : order.events) {
			events.add(event);
		}
		data.add("data", events);
		return data;
	}
}
