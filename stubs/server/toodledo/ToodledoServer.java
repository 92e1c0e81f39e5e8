// Stands in for the Toodledo API (version 2), which cannot be had here: a small working replacement
// on 127.0.0.1 with in-memory data, serving the calls net.ixsaza.pi3.sync.net.toodledo.ToodledoNetUtils
// makes (form or query parameters, JSON replies; lists as [{"num","total"}, items...], errors as
// {"errorCode","errorDesc"}). It checks the app id, the signatures and the session key the client
// computes against the app id and token its starter gives it, and holds only the accounts its
// starter adds. Change times are whole seconds; account/get.php reports the latest ones, and the
// reply's Date header is the client's watermark.
package server.toodledo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.pio.PIOServer;

public class ToodledoServer {
	/** Item kinds as the paths name them, and the names account/get.php gives their change times. */
	static final String[][] KINDS = {
		{ "folders", "folder" }, { "contexts", "context" }, { "tasks", "task" }, { "notebooks", "notebook" }
	};
	/** Fields a task has from its creation, with their empty values; tasks/get.php sends those asked for. */
	static final Object[][] TASK_FIELDS = {
		{ "folder", "0" }, { "context", "0" }, { "tag", "" }, { "startdate", 0 }, { "duedate", 0 }, { "starttime", 0 },
		{ "duetime", 0 }, { "remind", 0 }, { "repeat", "" }, { "repeatfrom", 0 }, { "status", 0 }, { "star", 0 },
		{ "priority", 0 }, { "timer", 0 }, { "note", "" }, { "parent", "0" }
	};
	static final Object[][] NOTE_FIELDS = { { "title", "" }, { "text", "" }, { "folder", "0" }, { "private", 0 } };

	static class User {
		String mEmail;
		String mPassword;
		String mId;
		// The latest time (s) an account/get.php reply has shown; later changes get a later time.
		long mLastReported;
		HashMap<String, LinkedHashMap<String, JSONObject>> mItems = new HashMap<String, LinkedHashMap<String, JSONObject>>();
		HashMap<String, LinkedHashMap<String, Long>> mDeleted = new HashMap<String, LinkedHashMap<String, Long>>();
		HashMap<String, Long> mLastEdit = new HashMap<String, Long>();
		HashMap<String, Long> mLastDelete = new HashMap<String, Long>();
	}

	HttpServer mServer;
	String mUrl;
	String mAppId;
	String mAppToken;
	int mNextId = 1000;
	HashMap<String, User> mUsers = new HashMap<String, User>();
	HashMap<String, User> mKeys = new HashMap<String, User>();

	/**
	 * Starts a server on a free port of 127.0.0.1 that answers the app with this id and token;
	 * getUrl() gives the address to point the app at.
	 */
	public static ToodledoServer start(String appId, String appToken) throws IOException {
		final ToodledoServer server = new ToodledoServer();
		server.mAppId = appId;
		server.mAppToken = appToken;
		server.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.mServer.createContext("/2/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				server.handle(exchange);
			}
		});
		server.mServer.start();
		server.mUrl = "http://127.0.0.1:" + server.mServer.getAddress().getPort() + "/2/";
		return server;
	}

	public String getUrl() {
		return mUrl;
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Adds an account and returns its user id. */
	public synchronized String addAccount(String email, String password) {
		User user = new User();
		user.mEmail = email;
		user.mPassword = password;
		user.mId = "td" + UUID.randomUUID().toString().replace("-", "").substring(0, 14);
		mUsers.put(email, user);
		return user.mId;
	}

	// ==== What another device or a look at the server sees ====

	public synchronized ArrayList<JSONObject> getItems(String email, String kind) {
		return new ArrayList<JSONObject>(items(mUsers.get(email), kind).values());
	}

	/** Adds an item (without "id") or changes the fields given (with "id"); returns its id. */
	public synchronized String putItem(String email, String kind, JSONObject item) throws JSONException {
		return store(mUsers.get(email), kind, item).getString("id");
	}

	public synchronized void deleteItem(String email, String kind, String id) {
		remove(mUsers.get(email), kind, id);
	}

	// ==== Requests ====

	synchronized void handle(HttpExchange exchange) throws IOException {
		byte[] body = PIOServer.readAll(exchange.getRequestBody());
		String method = exchange.getRequestURI().getPath().substring("/2/".length());
		HashMap<String, String> params = PIOServer.parse(exchange.getRequestURI().getRawQuery());
		params.putAll(PIOServer.parse(new String(body, "UTF-8")));
		Object result;
		try {
			result = answer(method, params);
		}
		catch (JSONException e) {
			result = PIOServer.error(500, e.getMessage());
		}
		PIOServer.reply(exchange, result);
		if (method.equals("account/get.php") && mKeys.containsKey(params.get("key"))) {
			// After the reply, so no later change shares the second its Date header shows.
			mKeys.get(params.get("key")).mLastReported = System.currentTimeMillis() / 1000;
		}
	}

	Object answer(String method, HashMap<String, String> params) throws JSONException {
		if (method.equals("account/lookup.php")) {
			String email = params.get("email");
			if (!mAppId.equals(params.get("appid")) || !md5(email + mAppToken).equals(params.get("sig"))) {
				return PIOServer.error(4, "Invalid appid or signature");
			}
			User user = mUsers.get(email);
			if (user == null || !user.mPassword.equals(params.get("pass"))) {
				return PIOServer.error(102, "Invalid email or password");
			}
			return new JSONObject().put("userid", user.mId);
		}
		if (method.equals("account/token.php")) {
			String userId = params.get("userid");
			if (!mAppId.equals(params.get("appid")) || !md5(userId + mAppToken).equals(params.get("sig"))) {
				return PIOServer.error(4, "Invalid appid or signature");
			}
			for (User user : mUsers.values()) {
				if (user.mId.equals(userId)) {
					String token = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
					mKeys.put(md5(md5(user.mPassword) + mAppToken + token), user);
					return new JSONObject().put("token", token);
				}
			}
			return PIOServer.error(101, "Invalid userid");
		}
		User user = mKeys.get(params.get("key"));
		if (user == null) {
			return PIOServer.error(2, "Invalid key");
		}
		if (method.equals("account/get.php")) {
			JSONObject result = new JSONObject().put("userid", user.mId).put("pro", 0).put("timezone", 0);
			for (String[] kind : KINDS) {
				result.put("lastedit_" + kind[1], stamp(user.mLastEdit, kind[0]));
				if (kind[0].equals("tasks") || kind[0].equals("notebooks")) {
					result.put("lastdelete_" + kind[1], stamp(user.mLastDelete, kind[0]));
				}
			}
			return result;
		}

		int slash = method.indexOf('/');
		String kind = slash < 0 ? "" : method.substring(0, slash);
		String action = method.substring(slash + 1);
		if (kind.equals("folders") || kind.equals("contexts")) {
			// One item a call, named by the parameters id and name.
			String id = params.get("id");
			if (action.equals("get.php")) {
				return new JSONArray(items(user, kind).values());
			}
			if (action.equals("add.php") || action.equals("edit.php")) {
				if (action.equals("edit.php") && !items(user, kind).containsKey(id) || params.get("name") == null) {
					return PIOServer.error(6, "Invalid " + kind + " id or name");
				}
				JSONObject item = new JSONObject().put("name", params.get("name"));
				if (action.equals("edit.php")) {
					item.put("id", id);
				}
				return new JSONArray().put(store(user, kind, item));
			}
			if (action.equals("delete.php")) {
				if (!items(user, kind).containsKey(id)) {
					return PIOServer.error(6, "Invalid " + kind + " id");
				}
				remove(user, kind, id);
				return new JSONObject().put("deleted", id);
			}
		}
		if (kind.equals("tasks") || kind.equals("notebooks")) {
			if (action.equals("get.php")) {
				long after = Long.parseLong(value(params, "modafter", "0"));
				int comp = Integer.parseInt(value(params, "comp", "-1"));
				int start = Integer.parseInt(value(params, "start", "0"));
				int num = Integer.parseInt(value(params, "num", "1000"));
				ArrayList<JSONObject> found = new ArrayList<JSONObject>();
				for (JSONObject item : items(user, kind).values()) {
					boolean done = item.optLong("completed", 0) != 0;
					if (item.getLong("modified") > after && (comp < 0 || done == (comp == 1))) {
						found.add(item);
					}
				}
				JSONArray result = new JSONArray().put(new JSONObject());
				for (int i = start; i < found.size() && i < start + num; i++) {
					result.put(kind.equals("tasks") ? taskFields(found.get(i), value(params, "fields", "")) : found.get(i));
				}
				result.getJSONObject(0).put("num", result.length() - 1).put("total", found.size());
				return result;
			}
			if (action.equals("deleted.php")) {
				long after = Long.parseLong(value(params, "after", "0"));
				JSONArray result = new JSONArray().put(new JSONObject());
				for (HashMap.Entry<String, Long> entry : deleted(user, kind).entrySet()) {
					if (entry.getValue() > after) {
						result.put(new JSONObject().put("id", entry.getKey()).put("stamp", entry.getValue()));
					}
				}
				result.getJSONObject(0).put("num", result.length() - 1);
				return result;
			}
			if (!action.equals("add.php") && !action.equals("edit.php") && !action.equals("delete.php")) {
				return PIOServer.error(3, "Unknown method " + method);
			}
			// A list of items (or of ids to delete) in the parameter named as the kind; the
			// reply answers each in the order sent, with an error entry where one fails.
			JSONArray sent = new JSONArray(value(params, kind, "[]"));
			JSONArray result = new JSONArray();
			for (int i = 0; i < sent.length(); i++) {
				if (action.equals("delete.php")) {
					String id = sent.getString(i);
					if (items(user, kind).containsKey(id)) {
						remove(user, kind, id);
						result.put(new JSONObject().put("id", id));
					}
					else {
						result.put(PIOServer.error(6, "Invalid id").put("ref", id));
					}
					continue;
				}
				JSONObject item = sent.getJSONObject(i);
				boolean known = item.has("id") && items(user, kind).containsKey(item.getString("id"));
				if (action.equals("add.php") ? item.has("id") || item.optString("title", "").length() == 0 : !known) {
					result.put(PIOServer.error(6, "Invalid id or empty title"));
				}
				else {
					item = store(user, kind, item);
					result.put(kind.equals("tasks") ? taskFields(item, "") : item);
				}
			}
			return result;
		}
		return PIOServer.error(3, "Unknown method " + method);
	}

	// ==== Data ====

	/** A change time in seconds, later than any an account/get.php reply has already shown. */
	static long nextTime(User user) {
		return Math.max(System.currentTimeMillis() / 1000, user.mLastReported + 1);
	}

	/** Adds the item (no id) or merges its fields into the stored one; returns the stored item. */
	JSONObject store(User user, String kind, JSONObject item) throws JSONException {
		long time = nextTime(user);
		JSONObject stored = item.has("id") ? items(user, kind).get(item.getString("id")) : null;
		if (stored == null) {
			stored = new JSONObject().put("id", item.has("id") ? item.getString("id") : "" + (++mNextId));
			Object[][] fields = kind.equals("tasks") ? TASK_FIELDS : kind.equals("notebooks") ? NOTE_FIELDS : new Object[0][];
			for (Object[] field : fields) {
				stored.put((String) field[0], field[1]);
			}
			if (fields.length != 0) {
				stored.put("added", time);
			}
			items(user, kind).put(stored.getString("id"), stored);
		}
		for (Iterator<?> keys = item.keys(); keys.hasNext();) {
			String key = (String) keys.next();
			stored.put(key, item.get(key));
		}
		if (kind.equals("tasks") || kind.equals("notebooks")) {
			stored.put("modified", time);
		}
		deleted(user, kind).remove(stored.getString("id"));
		user.mLastEdit.put(kind, time);
		return stored;
	}

	void remove(User user, String kind, String id) {
		if (items(user, kind).remove(id) != null) {
			long time = nextTime(user);
			deleted(user, kind).put(id, time);
			// Folders and contexts have no deletion time of their own: the list changed.
			(kind.equals("tasks") || kind.equals("notebooks") ? user.mLastDelete : user.mLastEdit).put(kind, time);
		}
	}

	/** The fields tasks/get.php always sends, and those of the list asked for. */
	static JSONObject taskFields(JSONObject task, String fields) throws JSONException {
		JSONObject result = new JSONObject().put("id", task.get("id")).put("title", task.opt("title"))
				.put("modified", task.get("modified")).put("completed", task.optLong("completed", 0));
		for (String field : fields.split(",")) {
			if (field.length() != 0 && task.has(field)) {
				result.put(field, task.get(field));
			}
		}
		return result;
	}

	static long stamp(HashMap<String, Long> times, String kind) {
		return times.containsKey(kind) ? times.get(kind) : 0;
	}

	static String value(HashMap<String, String> params, String name, String fallback) {
		return params.containsKey(name) ? params.get(name) : fallback;
	}

	static LinkedHashMap<String, JSONObject> items(User user, String kind) {
		if (!user.mItems.containsKey(kind)) {
			user.mItems.put(kind, new LinkedHashMap<String, JSONObject>());
		}
		return user.mItems.get(kind);
	}

	static LinkedHashMap<String, Long> deleted(User user, String kind) {
		if (!user.mDeleted.containsKey(kind)) {
			user.mDeleted.put(kind, new LinkedHashMap<String, Long>());
		}
		return user.mDeleted.get(kind);
	}

	static String md5(String text) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, hash));
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
