// Stands in for the maker's PIO online sync server, which cannot be had: a small working
// replacement on 127.0.0.1 with in-memory data, speaking what net.ixsaza.pi3.sync.net.pio.PIONetUtils
// sends (form-encoded requests, JSON replies). It keeps each user's items per kind with their
// change times and deletions, so the syncs of two devices meet. It holds only the accounts its
// starter gives it. Each account's expiration date goes to the app with the sign-in reply (none
// when the starter gave none), and the app's own subscription check stops the sync of an expired
// account.
package server.pio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PIOServer {
	/** Item kinds and the names their change times carry in a session reply. */
	static final String[][] KINDS = {
		{ "calendars", "Calendar" }, { "folders", "Folder" }, { "contexts", "Context" }, { "tags", "Tag" },
		{ "events", "Event" }, { "exceptions", "Exception" }, { "tasks", "Task" }, { "notes", "Note" },
		{ "voiceNotes", "VoiceNote" }, { "taskTemplates", "TaskTemplate" }, { "eventTemplates", "EventTemplate" },
		{ "alarms", "Alarm" }, { "locations", "Location" }, { "attendees", "Attendee" }, { "contacts", "Contact" },
		{ "attachments", "Attachment" }, { "smartGroups", "SmartGroup" }
	};

	static class User {
		String mName;
		String mPassword;
		String mId;
		long mExpiration;
		String mTaskMail;
		// The latest change time any session reply has shown; later changes get a later time.
		long mLastReported;
		HashMap<String, LinkedHashMap<String, JSONObject>> mItems = new HashMap<String, LinkedHashMap<String, JSONObject>>();
		HashMap<String, HashMap<String, Long>> mChanged = new HashMap<String, HashMap<String, Long>>();
		HashMap<String, HashMap<String, Long>> mDeleted = new HashMap<String, HashMap<String, Long>>();
	}

	HttpServer mServer;
	String mUrl;
	HashMap<String, User> mUsers = new HashMap<String, User>();
	HashMap<String, User> mSessions = new HashMap<String, User>();
	HashMap<String, User> mUploads = new HashMap<String, User>();
	HashMap<String, byte[]> mBlobs = new HashMap<String, byte[]>();

	/**
	 * Starts a server on a free port of 127.0.0.1; getUrl() gives the address to point the app at.
	 */
	public static PIOServer start() throws IOException {
		final PIOServer server = new PIOServer();
		server.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.mServer.createContext("/online-sync/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				server.handle(exchange);
			}
		});
		server.mServer.start();
		server.mUrl = "http://127.0.0.1:" + server.mServer.getAddress().getPort() + "/online-sync/";
		return server;
	}

	public String getUrl() {
		return mUrl;
	}

	public void stop() {
		mServer.stop(0);
	}

	/**
	 * Adds an account; expiration 0 means none given. The account starts with the two internal
	 * calendars every account has (tasks and notes). Returns the user id.
	 */
	public synchronized String addAccount(String name, String password, long expiration) {
		User user = new User();
		user.mName = name;
		user.mPassword = password;
		user.mId = "U" + (mUsers.size() + 1);
		user.mExpiration = expiration;
		mUsers.put(name, user);
		addInternalCalendars(user);
		return user.mId;
	}

	void addInternalCalendars(User user) {
		try {
			store(user, "calendars", new JSONObject().put("uid", "InternalTaskCalendarUID").put("title", "Tasks").put("color", "#2E7D32"));
			store(user, "calendars", new JSONObject().put("uid", "InternalNotesCalendarUID").put("title", "Notes").put("color", "#2E7D32"));
		}
		catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	// ==== What another device or a look at the server sees ====

	public synchronized ArrayList<JSONObject> getItems(String name, String kind) {
		return new ArrayList<JSONObject>(items(mUsers.get(name), kind).values());
	}

	public synchronized JSONObject getItem(String name, String kind, String uid) {
		return items(mUsers.get(name), kind).get(uid);
	}

	public synchronized void putItem(String name, String kind, JSONObject item) throws JSONException {
		store(mUsers.get(name), kind, item);
	}

	public synchronized void deleteItem(String name, String kind, String uid) {
		remove(mUsers.get(name), kind, uid);
	}

	// ==== Requests ====

	synchronized void handle(HttpExchange exchange) throws IOException {
		byte[] body = readAll(exchange.getRequestBody());
		String method = exchange.getRequestURI().getPath().substring("/online-sync/".length());
		try {
			if (method.startsWith("attachments/upload/")) {
				User user = mUploads.remove(method.substring("attachments/upload/".length()));
				if (user == null) {
					reply(exchange, error(404, "Unknown upload address"));
					return;
				}
				String key = UUID.randomUUID().toString();
				mBlobs.put(key, body);
				reply(exchange, new JSONObject().put("blobKey", key).put("size", body.length));
				return;
			}
			HashMap<String, String> params = parse(exchange.getRequestURI().getRawQuery());
			if ("POST".equals(exchange.getRequestMethod())) {
				params.putAll(parse(new String(body, "UTF-8")));
			}
			if (method.equals("attachments/blob")) {
				byte[] data = mSessions.containsKey(params.get("sessionID")) ? mBlobs.get(params.get("blobKey")) : null;
				exchange.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
				if (data != null) {
					exchange.getResponseBody().write(data);
				}
				exchange.close();
				return;
			}
			reply(exchange, answer(method, params));
		}
		catch (JSONException e) {
			reply(exchange, error(400, e.getMessage()));
		}
	}

	JSONObject answer(String method, HashMap<String, String> params) throws JSONException {
		if (method.equals("authenticate") || method.equals("taskmail")) {
			User user = mUsers.get(params.get("user"));
			if (user == null || !user.mPassword.equals(params.get("pass"))) {
				return error(401, "Wrong user name or password");
			}
			if (method.equals("authenticate")) {
				JSONObject result = new JSONObject().put("id", user.mId);
				if (user.mExpiration != 0) {
					result.put("expirationDate", format(user.mExpiration));
				}
				return result;
			}
			if (user.mTaskMail == null || "1".equals(params.get("reset"))) {
				user.mTaskMail = "tasks-" + UUID.randomUUID().toString().substring(0, 8) + "@vendor.example";
			}
			return new JSONObject().put("taskMail", user.mTaskMail);
		}
		if (method.equals("session/start")) {
			User user = userById(params.get("userId"));
			if (user == null) {
				return error(404, "Unknown user");
			}
			String sessionId = UUID.randomUUID().toString();
			mSessions.put(sessionId, user);
			return stamps(user).put("sessionID", sessionId);
		}
		User user = mSessions.get(params.get("sessionID"));
		if (user == null) {
			return error(403, "No open session");
		}
		if (method.equals("session/end")) {
			mSessions.remove(params.get("sessionID"));
			return stamps(user).put("sessionID", params.get("sessionID"));
		}
		if (method.equals("reset")) {
			// All data goes, without deletion records (devices keep theirs); the account starts
			// again with its two internal calendars.
			user.mItems.clear();
			user.mChanged.clear();
			user.mDeleted.clear();
			addInternalCalendars(user);
			return new JSONObject();
		}
		if (method.equals("attachments/uploadUrls")) {
			JSONArray urls = new JSONArray();
			for (int i = 0; i < Integer.parseInt(params.get("count")); i++) {
				String token = UUID.randomUUID().toString();
				mUploads.put(token, user);
				urls.put(mUrl + "attachments/upload/" + token);
			}
			return new JSONObject().put("urls", urls);
		}

		int slash = method.indexOf('/');
		String kind = slash < 0 ? "" : method.substring(0, slash);
		String action = method.substring(slash + 1);
		if (!isKind(kind)) {
			return error(404, "Unknown method " + method);
		}
		long since = params.containsKey("since") ? parseDate(params.get("since")) : 0;
		if (action.equals("get")) {
			JSONArray result = new JSONArray();
			HashMap<String, Long> changed = times(user.mChanged, kind);
			for (JSONObject item : items(user, kind).values()) {
				if (changed.get(item.getString("uid")) >= since) {
					result.put(item);
				}
			}
			return new JSONObject().put("items", result);
		}
		if (action.equals("deleted")) {
			JSONArray result = new JSONArray();
			for (HashMap.Entry<String, Long> entry : times(user.mDeleted, kind).entrySet()) {
				if (entry.getValue() >= since) {
					result.put(entry.getKey());
				}
			}
			return new JSONObject().put("uids", result);
		}
		if (action.equals("add") || action.equals("update")) {
			JSONArray items = new JSONArray(params.get("items"));
			JSONArray uids = new JSONArray();
			for (int i = 0; i < items.length(); i++) {
				uids.put(store(user, kind, items.getJSONObject(i)));
			}
			return new JSONObject().put("uids", uids);
		}
		if (action.equals("delete")) {
			JSONArray uids = new JSONArray(params.get("uids"));
			for (int i = 0; i < uids.length(); i++) {
				remove(user, kind, uids.getString(i));
			}
			return new JSONObject().put("uids", uids);
		}
		return error(404, "Unknown method " + method);
	}

	// ==== Data ====

	/**
	 * A change time in whole seconds, later than any time a session reply has already shown, so a
	 * device that starts from "last shown + 1 s" sees every later change.
	 */
	long nextTime(User user) {
		return Math.max(System.currentTimeMillis() / 1000 * 1000, user.mLastReported + 1000);
	}

	String store(User user, String kind, JSONObject item) throws JSONException {
		String uid = item.optString("uid", "");
		if (uid.length() == 0) {
			uid = "PIO_" + UUID.randomUUID().toString();
			item.put("uid", uid);
		}
		long time = nextTime(user);
		item.put("lastUpdated", format(time));
		items(user, kind).put(uid, item);
		times(user.mChanged, kind).put(uid, time);
		times(user.mDeleted, kind).remove(uid);
		return uid;
	}

	void remove(User user, String kind, String uid) {
		// Deleting what is not there (already deleted, or never sent) records nothing.
		if (items(user, kind).remove(uid) != null) {
			times(user.mChanged, kind).remove(uid);
			times(user.mDeleted, kind).put(uid, nextTime(user));
		}
	}

	/**
	 * The session reply: for each kind the latest change and deletion time.
	 */
	JSONObject stamps(User user) throws JSONException {
		JSONObject result = new JSONObject();
		for (String[] kind : KINDS) {
			long edit = latest(times(user.mChanged, kind[0]));
			long delete = latest(times(user.mDeleted, kind[0]));
			if (edit != 0) {
				result.put("last" + kind[1] + "Edit", format(edit));
			}
			if (delete != 0) {
				result.put("last" + kind[1] + "Delete", format(delete));
			}
			user.mLastReported = Math.max(user.mLastReported, Math.max(edit, delete));
		}
		return result;
	}

	static long latest(HashMap<String, Long> times) {
		long result = 0;
		for (long time : times.values()) {
			result = Math.max(result, time);
		}
		return result;
	}

	static boolean isKind(String kind) {
		for (String[] known : KINDS) {
			if (known[0].equals(kind)) {
				return true;
			}
		}
		return false;
	}

	User userById(String id) {
		for (User user : mUsers.values()) {
			if (user.mId.equals(id)) {
				return user;
			}
		}
		return null;
	}

	static LinkedHashMap<String, JSONObject> items(User user, String kind) {
		if (!user.mItems.containsKey(kind)) {
			user.mItems.put(kind, new LinkedHashMap<String, JSONObject>());
		}
		return user.mItems.get(kind);
	}

	static HashMap<String, Long> times(HashMap<String, HashMap<String, Long>> map, String kind) {
		if (!map.containsKey(kind)) {
			map.put(kind, new HashMap<String, Long>());
		}
		return map.get(kind);
	}

	// ==== Wire ====

	public static JSONObject error(int code, String message) {
		try {
			return new JSONObject().put("errorCode", code).put("errorDesc", message);
		}
		catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public static void reply(HttpExchange exchange, Object json) throws IOException {
		byte[] data = json.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	public static HashMap<String, String> parse(String form) throws IOException {
		HashMap<String, String> result = new HashMap<String, String>();
		if (form != null && form.length() != 0) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return result;
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int bytes;
		while ((bytes = in.read(buffer)) > 0) {
			data.write(buffer, 0, bytes);
		}
		return data.toByteArray();
	}

	static SimpleDateFormat dateFormat() {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		return df;
	}

	static String format(long time) {
		return dateFormat().format(time);
	}

	static long parseDate(String date) throws JSONException {
		try {
			return dateFormat().parse(date).getTime();
		}
		catch (Exception e) {
			throw new JSONException("Bad date " + date);
		}
	}
}
