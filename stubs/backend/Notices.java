/*
 * Part of the small working replacement of the app's backend (stubs/backend/): notifications.
 * The notifications are read at start from data/notifications.json; handleUserNotification puts
 * those not yet delivered into the caller's inbox, which is then listed, counted, read and
 * cleared. A visitor (empty token) gets empty answers. Pushing needs JPush: push registrations
 * are only kept.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import backend.Accounts.User;
import backend.BackendServer.ApiException;
import backend.BackendServer.Params;
import backend.BackendServer.Route;

class Notices {

	static class Row {
		int id;
		int notificationId;
		boolean read;
		boolean cleared;
	}

	private final BackendServer server;
	private final Map<Integer, JsonObject> notifications = new LinkedHashMap<Integer, JsonObject>();
	private final Map<Integer, List<Row>> inboxes = new HashMap<Integer, List<Row>>();
	private final Map<Integer, Set<Integer>> delivered = new HashMap<Integer, Set<Integer>>();
	private int nextRowId = 1;

	Notices(BackendServer server) throws IOException {
		this.server = server;
		for (JsonElement element : Accounts.arrayOrEmpty(BackendServer.readDataFile(new File(server.dataDir(), "notifications.json")))) {
			JsonObject notification = element.getAsJsonObject();
			notifications.put((int) BackendServer.getLong(notification, "id", 0), notification);
		}
	}

	void register() {
		server.post("/h/v2/notification/handleUserNotification", false, new Route() {
			public JsonElement handle(Params p) throws ApiException {
				return deliver(p);
			}
		});
		server.post("/h/v2/notification/getNotificationById", true, new Route() {
			public JsonElement handle(Params p) throws ApiException {
				return byId(p);
			}
		});
		server.post("/h/v2/notification/getCountNotReadByUserId", true, new Route() {
			public JsonElement handle(Params p) throws ApiException {
				return countNotRead(p);
			}
		});
		server.post("/h/v2/notification/getNotificationsByUserId", true, new Route() {
			public JsonElement handle(Params p) throws ApiException {
				return list(p);
			}
		});
		server.post("/h/v2/notification/clearAllByUserId", false, new Route() {
			public JsonElement handle(Params p) throws ApiException {
				return clearAll(p);
			}
		});
		server.post("/h/v2/notification/addDevice", false, new Route() {
			public JsonElement handle(Params p) throws ApiException {
				server.accounts.addDevice(p.str("token"), p.str("registrationId"));
				return null;
			}
		});
		server.post("/h/v2/notification/readNotification", false, new Route() {
			public JsonElement handle(Params p) throws ApiException {
				return read(p);
			}
		});
	}

	/** The token's user; null for a visitor; refused for a token that is not one. */
	private User userOrVisitor(Params p) throws ApiException {
		if (p.str("token").length() == 0) {
			return null;
		}
		return server.accounts.requireUser(p);
	}

	private List<Row> inbox(User user) {
		List<Row> rows = inboxes.get(user.id);
		if (rows == null) {
			rows = new ArrayList<Row>();
			inboxes.put(user.id, rows);
		}
		return rows;
	}

	private synchronized JsonElement deliver(Params p) throws ApiException {
		User user = userOrVisitor(p);
		if (user == null) {
			return null;
		}
		Set<Integer> done = delivered.get(user.id);
		if (done == null) {
			done = new HashSet<Integer>();
			delivered.put(user.id, done);
		}
		for (Integer id : notifications.keySet()) {
			if (done.add(id)) {
				Row row = new Row();
				row.id = nextRowId++;
				row.notificationId = id;
				inbox(user).add(row);
			}
		}
		return null;
	}

	private JsonObject rowJson(Row row) {
		JsonObject o = new JsonObject();
		o.addProperty("id", row.id);
		o.addProperty("isRead", row.read ? 1 : 0);
		o.add("notification", notifications.get(row.notificationId));
		return o;
	}

	private synchronized JsonElement byId(Params p) throws ApiException {
		int notificationId = p.integer("notificationId", 0);
		JsonObject data = new JsonObject();
		if (p.str("token").length() == 0) {
			JsonObject notification = notifications.get(notificationId);
			if (notification == null) {
				throw new ApiException(BackendServer.NOT_FOUND);
			}
			data.add("notification", notification);
			return data;
		}
		User user = server.accounts.requireUser(p);
		for (Row row : inbox(user)) {
			if (row.notificationId == notificationId && !row.cleared) {
				data.add("userNotification", rowJson(row));
			}
		}
		return data;
	}

	private synchronized JsonElement countNotRead(Params p) throws ApiException {
		User user = userOrVisitor(p);
		int count = 0;
		if (user != null) {
			for (Row row : inbox(user)) {
				if (!row.cleared && !row.read) {
					count++;
				}
			}
		}
		JsonObject data = new JsonObject();
		data.addProperty("countNotRead", count);
		return data;
	}

	/** The inbox, newest notification first. */
	private synchronized JsonElement list(Params p) throws ApiException {
		User user = userOrVisitor(p);
		List<Row> rows = new ArrayList<Row>();
		if (user != null) {
			for (Row row : inbox(user)) {
				if (!row.cleared) {
					rows.add(row);
				}
			}
		}
		Collections.sort(rows, new Comparator<Row>() {
			public int compare(Row a, Row b) {
				return Integer.compare(b.notificationId, a.notificationId);
			}
		});
		JsonArray array = new JsonArray();
		for (Row row : rows) {
			array.add(rowJson(row));
		}
		JsonObject data = new JsonObject();
		data.add("userNotifications", array);
		return data;
	}

	private synchronized JsonElement clearAll(Params p) throws ApiException {
		User user = server.accounts.requireUser(p);
		for (Row row : inbox(user)) {
			row.cleared = true;
		}
		return null;
	}

	private synchronized JsonElement read(Params p) throws ApiException {
		User user = server.accounts.requireUser(p);
		int id = p.integer("userNotificationId", 0);
		for (Row row : inbox(user)) {
			if (row.id == id && !row.cleared) {
				row.read = true;
				return null;
			}
		}
		throw new ApiException(BackendServer.NOT_FOUND);
	}
}
