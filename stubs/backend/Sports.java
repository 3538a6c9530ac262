/*
 * Part of the small working replacement of the app's backend (stubs/backend/): sports data. The
 * bracelet's raw records per user, kept by (dayIndex, begin) so a record sent again replaces the
 * old one, with the earliest, the newest and those of a time range; the GPS personal sports as the
 * app serialised them, listed by month; the daily step ranking and the best day, both worked out
 * from the uploaded records. Days and months are counted in the server's time zone (the phone's).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import backend.Accounts.User;
import backend.BackendServer.ApiException;
import backend.BackendServer.Params;
import backend.BackendServer.Route;

class Sports {

	static final String[] RECORD_FIELDS = { "dayIndex", "begin", "duration", "isSleep", "state", "steps", "distance",
			"stepsPart", "distancePart" };
	/* thirty-second slots in a day */
	static final int SLOTS = 2880;
	static final int RANKED = 1000;
	static final long DAY = 86400000L;

	private final BackendServer server;
	private final Map<Integer, TreeMap<Long, JsonObject>> records = new HashMap<Integer, TreeMap<Long, JsonObject>>();
	private final Map<Integer, Long> uploadsFinished = new HashMap<Integer, Long>();
	private final Map<Integer, List<JsonObject>> personalSports = new HashMap<Integer, List<JsonObject>>();
	private int nextPersonalSportId = 1;

	Sports(BackendServer server) {
		this.server = server;
	}

	void register() {
		server.post("/magic/s/v1/sports/originalDataUpload", false, new Route() {
			public JsonElement handle(Params p) throws ApiException {
				return upload(p);
			}
		});
		server.post("/magic/s/v1/sports/originalDataUploadFinished", false, new Route() {
			public JsonElement handle(Params p) throws ApiException {
				return uploadFinished(p);
			}
		});
		server.post("/magic/s/v1/sports/getNewestOriginalData", true, new Route() {
			public JsonElement handle(Params p) throws ApiException {
				return edgeRecord(p, true);
			}
		});
		server.post("/magic/s/v1/sports/getEarliestOriginalData", true, new Route() {
			public JsonElement handle(Params p) throws ApiException {
				return edgeRecord(p, false);
			}
		});
		server.post("/magic/s/v1/sports/originalDataDownload", true, new Route() {
			public JsonElement handle(Params p) throws ApiException {
				return download(p);
			}
		});
		server.post("/magic/s/v1/sports/uploadPersonalSport", false, new Route() {
			public JsonElement handle(Params p) throws ApiException {
				return uploadPersonalSport(p);
			}
		});
		server.post("/magic/s/v1/sports/getPersonalSportList", false, new Route() {
			public JsonElement handle(Params p) throws ApiException {
				return personalSportList(p);
			}
		});
		server.post("/magic/s/v1/ranking/obtainSelfRanking", true, new Route() {
			public JsonElement handle(Params p) throws ApiException {
				return selfRanking(p);
			}
		});
		server.post("/magic/s/v1/ranking/obtainRankingList", true, new Route() {
			public JsonElement handle(Params p) throws ApiException {
				return rankingList(p);
			}
		});
		server.post("/magic/s/v1/ranking/getMaxRecordInHistory", false, new Route() {
			public JsonElement handle(Params p) throws ApiException {
				return maxRecord(p);
			}
		});
	}

	/* days are counted at the zone's standard offset, summer time left out, as the phone does */
	private long offset() {
		return TimeZone.getTimeZone(server.zone()).getRawOffset();
	}

	long timeOf(int dayIndex, int begin) {
		return dayIndex * DAY + begin * 30000L - offset();
	}

	int dayIndexOf(long time) {
		return (int) Math.floor((time + offset()) / (double) DAY);
	}

	private TreeMap<Long, JsonObject> recordsOf(User user) {
		TreeMap<Long, JsonObject> map = records.get(user.id);
		if (map == null) {
			map = new TreeMap<Long, JsonObject>();
			records.put(user.id, map);
		}
		return map;
	}

	private JsonElement upload(Params p) throws ApiException {
		User user = server.accounts.requireUser(p);
		JsonArray array = BackendServer.parseArray(p.str("data"));
		List<JsonObject> parsed = new ArrayList<JsonObject>();
		for (JsonElement element : array) {
			if (!element.isJsonObject()) {
				throw new ApiException(BackendServer.BAD_PARAMETER);
			}
			JsonObject record = new JsonObject();
			for (String field : RECORD_FIELDS) {
				long value = BackendServer.getLong(element.getAsJsonObject(), field, Long.MIN_VALUE);
				if (value == Long.MIN_VALUE) {
					throw new ApiException(BackendServer.BAD_PARAMETER);
				}
				record.addProperty(field, (int) value);
			}
			parsed.add(record);
		}
		synchronized (this) {
			TreeMap<Long, JsonObject> map = recordsOf(user);
			for (JsonObject record : parsed) {
				map.put(key(record), record);
			}
		}
		return null;
	}

	private static long key(JsonObject record) {
		return (long) record.get("dayIndex").getAsInt() * SLOTS + record.get("begin").getAsInt();
	}

	private synchronized JsonElement uploadFinished(Params p) throws ApiException {
		User user = server.accounts.requireUser(p);
		uploadsFinished.put(user.id, System.currentTimeMillis());
		return null;
	}

	private synchronized JsonElement edgeRecord(Params p, boolean newest) throws ApiException {
		User user = server.accounts.requireUser(p);
		TreeMap<Long, JsonObject> map = recordsOf(user);
		JsonObject data = new JsonObject();
		if (map.isEmpty()) {
			data.add("originalData", JsonNull.INSTANCE);
		} else {
			data.add("originalData", newest ? map.lastEntry().getValue() : map.firstEntry().getValue());
		}
		return data;
	}

	/** The records whose time lies in [from, to), oldest first. */
	private synchronized JsonElement download(Params p) throws ApiException {
		User user = server.accounts.requireUser(p);
		long from = p.longValue("from", 0);
		long to = p.longValue("to", 0);
		JsonArray result = new JsonArray();
		if (to > from) {
			long firstKey = (long) (dayIndexOf(from) - 1) * SLOTS;
			long lastKey = (long) (dayIndexOf(to) + 2) * SLOTS;
			for (JsonObject record : recordsOf(user).subMap(firstKey, lastKey).values()) {
				long time = timeOf(record.get("dayIndex").getAsInt(), record.get("begin").getAsInt());
				if (time >= from && time < to) {
					result.add(record);
				}
			}
		}
		JsonObject data = new JsonObject();
		data.add("originalDatas", result);
		return data;
	}

	/** Keeps the app's own JSON of the sport with a server id; a run sent again keeps its id. */
	private JsonElement uploadPersonalSport(Params p) throws ApiException {
		User user = server.accounts.requireUser(p);
		JsonObject sport = BackendServer.parseObject(p.str("personalSport"));
		long createTime = BackendServer.getLong(sport, "createTime", 0);
		synchronized (this) {
			List<JsonObject> list = personalSports.get(user.id);
			if (list == null) {
				list = new ArrayList<JsonObject>();
				personalSports.put(user.id, list);
			}
			int id = 0;
			for (int i = 0; i < list.size(); i++) {
				if (BackendServer.getLong(list.get(i), "createTime", 0) == createTime) {
					id = list.get(i).get("id").getAsInt();
					list.remove(i);
					break;
				}
			}
			if (id == 0) {
				id = nextPersonalSportId++;
			}
			sport.addProperty("id", id);
			sport.addProperty("userId", user.id);
			list.add(sport);
			JsonObject data = new JsonObject();
			data.addProperty("personalSportId", id);
			return data;
		}
	}

	private synchronized JsonElement personalSportList(Params p) throws ApiException {
		User user = server.accounts.requireUser(p);
		int year = p.integer("year", 0);
		int month = p.integer("month", 0);
		if (month < 1 || month > 12) {
			throw new ApiException(BackendServer.BAD_PARAMETER);
		}
		List<JsonObject> found = new ArrayList<JsonObject>();
		List<JsonObject> list = personalSports.get(user.id);
		if (list != null) {
			for (JsonObject sport : list) {
				ZonedDateTime time = Instant.ofEpochMilli(BackendServer.getLong(sport, "createTime", 0)).atZone(server.zone());
				if (time.getYear() == year && time.getMonthValue() == month) {
					found.add(sport);
				}
			}
		}
		Collections.sort(found, new Comparator<JsonObject>() {
			public int compare(JsonObject a, JsonObject b) {
				return Long.compare(BackendServer.getLong(a, "createTime", 0), BackendServer.getLong(b, "createTime", 0));
			}
		});
		JsonArray array = new JsonArray();
		for (JsonObject sport : found) {
			array.add(sport);
		}
		JsonObject data = new JsonObject();
		data.add("personalSports", array);
		return data;
	}

	private static class Standing {
		final User user;
		final int steps;

		Standing(User user, int steps) {
			this.user = user;
			this.steps = steps;
		}
	}

	/** Users with steps on the day, most steps first (equal steps: lower user id first). */
	private synchronized List<Standing> standings(long time) {
		int dayIndex = dayIndexOf(time);
		List<Standing> standings = new ArrayList<Standing>();
		for (User user : server.accounts.allUsers()) {
			TreeMap<Long, JsonObject> map = records.get(user.id);
			if (map == null) {
				continue;
			}
			int steps = 0;
			for (JsonObject record : map.subMap((long) dayIndex * SLOTS, (long) (dayIndex + 1) * SLOTS).values()) {
				steps += record.get("steps").getAsInt();
			}
			if (steps > 0) {
				standings.add(new Standing(user, steps));
			}
		}
		Collections.sort(standings, new Comparator<Standing>() {
			public int compare(Standing a, Standing b) {
				return a.steps != b.steps ? Integer.compare(b.steps, a.steps) : Integer.compare(a.user.id, b.user.id);
			}
		});
		return standings;
	}

	private static JsonObject rankingItem(int rank, Standing standing) {
		JsonObject item = new JsonObject();
		item.addProperty("id", rank);
		item.addProperty("nickName", standing.user.nickname);
		item.addProperty("userId", standing.user.id);
		item.addProperty("headImage", standing.user.portrait);
		item.addProperty("steps", standing.steps);
		return item;
	}

	private static long rankingTime(Params p) {
		long time = p.longValue("time", 0);
		return time > 0 ? time : System.currentTimeMillis();
	}

	/** The caller's place that day; null for a visitor or one without steps that day. */
	private JsonElement selfRanking(Params p) throws ApiException {
		User user = server.accounts.userOf(p.str("token"));
		JsonObject data = new JsonObject();
		data.add("userRanking", JsonNull.INSTANCE);
		if (user == null && p.str("token").length() > 0) {
			throw new ApiException(BackendServer.BAD_TOKEN);
		}
		if (user != null) {
			List<Standing> standings = standings(rankingTime(p));
			for (int i = 0; i < standings.size(); i++) {
				if (standings.get(i).user.id == user.id) {
					data.add("userRanking", rankingItem(i + 1, standings.get(i)));
				}
			}
		}
		return data;
	}

	/** A page of the day's ranking, at most the first thousand places. */
	private JsonElement rankingList(Params p) {
		List<Standing> standings = standings(rankingTime(p));
		int begin = Math.max(0, p.integer("begin", 0));
		int offset = p.integer("offset", 20);
		if (offset <= 0) {
			offset = 20;
		}
		int end = Math.min(Math.min(standings.size(), RANKED), begin + offset);
		JsonArray array = new JsonArray();
		for (int i = begin; i < end; i++) {
			array.add(rankingItem(i + 1, standings.get(i)));
		}
		JsonObject data = new JsonObject();
		data.add("userRankings", array);
		return data;
	}

	/** The caller's best day by steps (the earliest of equal days); zeros before any upload. */
	private synchronized JsonElement maxRecord(Params p) throws ApiException {
		User user = server.accounts.requireUser(p);
		Map<Integer, int[]> days = new TreeMap<Integer, int[]>();
		for (JsonObject record : recordsOf(user).values()) {
			int dayIndex = record.get("dayIndex").getAsInt();
			int[] totals = days.get(dayIndex);
			if (totals == null) {
				totals = new int[2];
				days.put(dayIndex, totals);
			}
			totals[0] += record.get("steps").getAsInt();
			totals[1] += record.get("distance").getAsInt();
		}
		int bestDay = -1;
		int[] best = { 0, 0 };
		for (Map.Entry<Integer, int[]> day : days.entrySet()) {
			if (day.getValue()[0] > best[0]) {
				bestDay = day.getKey();
				best = day.getValue();
			}
		}
		JsonObject record = new JsonObject();
		record.addProperty("steps", best[0]);
		record.addProperty("maxSteps", best[0]);
		record.addProperty("distance", best[1]);
		record.addProperty("dayIndex", bestDay < 0 ? 0 : bestDay);
		record.addProperty("time", bestDay < 0 ? 0 : timeOf(bestDay, 0));
		record.addProperty("date", bestDay < 0 ? "" : LocalDate.ofEpochDay(bestDay).toString());
		JsonArray array = new JsonArray();
		array.add(record);
		JsonObject data = new JsonObject();
		data.add("maxRecordInHistory", array);
		return data;
	}
}
