// Stands in for Google's Tasks v1 and Calendar v3 REST APIs (www.googleapis.com), which cannot be
// had here: a small working replacement on 127.0.0.1 with in-memory data, serving the calls the
// app's engines make through google-api-client 1.20.0 (JSON bodies, the models of the served
// service jars; batches as multipart/mixed posts to <root>/batch). Point the app at getUrl()
// through the setting GoogleAuth.SERVER_URL_SETTING. Each request carries the token of the
// GoogleAuthUtil stand-in ("account|scope"); the server holds only the accounts its starter adds
// and answers only within the token's scope. Every account starts with the default task list
// "My Tasks" and a primary calendar named after the account. Deletions are kept as deleted tasks
// and cancelled events, listed as Google lists them; each reply's Date header is the server time.
package server.google;

import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonErrorContainer;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.CalendarList;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.EventReminder;
import com.google.api.services.calendar.model.Events;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;
import com.google.api.services.tasks.model.Tasks;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import server.pio.PIOServer;

/**
 * Serves Tasks v1 and Calendar v3 calls from in-memory maps under one lock, checking each token in
 * user() and routing the request in call(). Every list reply holds all matching items at once with
 * no nextPageToken, whereas Google splits lists into pages set by maxResults and pageToken.
 */
public class GoogleServer {
	static final String SCOPE_PREFIX = "https://www.googleapis.com/auth/";
	static final GsonFactory JSON = new GsonFactory();

	/** A refused call: its HTTP status and Google's reason. */
	public static class Failure extends Exception {
		final int mCode;
		final String mReason;

		Failure(int code, String reason, String message) {
			super(message);
			mCode = code;
			mReason = reason;
		}
	}

	static class User {
		String mDefaultList;
		LinkedHashMap<String, TaskList> mLists = new LinkedHashMap<String, TaskList>();
		HashMap<String, LinkedHashMap<String, Task>> mTasks = new HashMap<String, LinkedHashMap<String, Task>>();
		LinkedHashMap<String, CalendarListEntry> mCalendars = new LinkedHashMap<String, CalendarListEntry>();
		HashMap<String, LinkedHashMap<String, Event>> mEvents = new HashMap<String, LinkedHashMap<String, Event>>();
	}

	HttpServer mServer;
	String mUrl;
	int mNextId = 1;
	HashMap<String, User> mUsers = new HashMap<String, User>();

	/**
	 * Starts a server on a free port of 127.0.0.1; getUrl() gives the root address to point the app at.
	 */
	public static GoogleServer start() throws IOException {
		final GoogleServer server = new GoogleServer();
		server.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.mServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				server.handle(exchange);
			}
		});
		server.mServer.start();
		server.mUrl = "http://127.0.0.1:" + server.mServer.getAddress().getPort() + "/";
		return server;
	}

	public String getUrl() {
		return mUrl;
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Adds a Google account with its default task list and its primary calendar (reminder: popup 10 min). */
	public synchronized void addAccount(String email) {
		User user = new User();
		mUsers.put(email, user);
		user.mDefaultList = insertTaskList(email, new TaskList().setTitle("My Tasks")).getId();
		user.mCalendars.put(email, new CalendarListEntry().setKind("calendar#calendarListEntry").setId(email).setSummary(email)
				.setTimeZone("UTC").setBackgroundColor("#9fc6e7").setAccessRole("owner").setPrimary(true)
				.setDefaultReminders(Arrays.asList(new EventReminder().setMethod("popup").setMinutes(10))));
		user.mEvents.put(email, new LinkedHashMap<String, Event>());
	}

	// ==== Tasks ====

	public synchronized List<TaskList> getTaskLists(String user) {
		return new ArrayList<TaskList>(mUsers.get(user).mLists.values());
	}

	public synchronized TaskList insertTaskList(String user, TaskList list) {
		// Task lists here get no etag or selfLink, while Google's task list replies carry both.
		list = copy(list).setKind("tasks#taskList").setId("L" + mNextId++).setUpdated(now());
		mUsers.get(user).mLists.put(list.getId(), list);
		mUsers.get(user).mTasks.put(list.getId(), new LinkedHashMap<String, Task>());
		return list;
	}

	public synchronized void deleteTaskList(String user, String listId) throws Failure {
		TaskList list = taskList(user, listId);
		mUsers.get(user).mLists.remove(list.getId());
		mUsers.get(user).mTasks.remove(list.getId());
	}

	/** All tasks of the list, deleted ones too (flagged). */
	public synchronized List<Task> getTasks(String user, String listId) throws Failure {
		return new ArrayList<Task>(tasks(user, listId).values());
	}

	/** The body's parent is read-only, as at Google: parent (or null) places the task. */
	public synchronized Task insertTask(String user, String listId, Task task, String parent) throws Failure {
		// New tasks get no position, etag or selfLink, and the previous parameter is never read,
		// whereas Google gives each task a position and uses previous to place it among its
		// siblings.
		task = copy(task).setKind("tasks#task").setId("T" + mNextId++).setParent(parent).setDeleted(null).setUpdated(now());
		if (task.getStatus() == null) {
			task.setStatus("needsAction");
		}
		tasks(user, listId).put(task.getId(), task);
		return task;
	}

	public synchronized Task updateTask(String user, String listId, String taskId, Task task) throws Failure {
		Task old = task(user, listId, taskId);
		// The completed time is kept only as the body gives it; Google fills it in when a task's
		// status becomes completed without one.
		task = copy(task).setKind("tasks#task").setId(taskId).setParent(old.getParent()).setDeleted(old.getDeleted()).setUpdated(now());
		tasks(user, listId).put(taskId, task);
		return task;
	}

	public synchronized Task moveTask(String user, String listId, String taskId, String parent) throws Failure {
		return task(user, listId, taskId).setParent(parent).setUpdated(now());
	}

	public synchronized void deleteTask(String user, String listId, String taskId) throws Failure {
		task(user, listId, taskId).setDeleted(true).setUpdated(now());
	}

	TaskList taskList(String user, String listId) throws Failure {
		TaskList list = mUsers.get(user).mLists.get("@default".equals(listId) ? mUsers.get(user).mDefaultList : listId);
		if (list == null) {
			throw new Failure(404, "notFound", "Not Found");
		}
		return list;
	}

	LinkedHashMap<String, Task> tasks(String user, String listId) throws Failure {
		return mUsers.get(user).mTasks.get(taskList(user, listId).getId());
	}

	Task task(String user, String listId, String taskId) throws Failure {
		Task task = tasks(user, listId).get(taskId);
		if (task == null) {
			throw new Failure(404, "notFound", "Not Found");
		}
		return task;
	}

	// ==== Calendar ====

	public synchronized List<CalendarListEntry> getCalendars(String user) {
		return new ArrayList<CalendarListEntry>(mUsers.get(user).mCalendars.values());
	}

	/** All events of the calendar, cancelled ones too. */
	public synchronized List<Event> getEvents(String user, String calendarId) throws Failure {
		return new ArrayList<Event>(events(user, calendarId).values());
	}

	/**
	 * A new event gets an id of its own; an exception of a series (recurringEventId and
	 * originalStartTime) gets its instance's id, "seriesId_yyyyMMddTHHmmssZ", as at Google.
	 */
	public synchronized Event insertEvent(String user, String calendarId, Event event) throws Failure {
		LinkedHashMap<String, Event> events = events(user, calendarId);
		event = copy(event);
		if (event.getId() == null) {
			event.setId(event.getRecurringEventId() != null && event.getOriginalStartTime() != null
					? event.getRecurringEventId() + "_" + instanceSuffix(event.getOriginalStartTime()) : "e" + mNextId++);
		}
		if (events.containsKey(event.getId())) {
			throw new Failure(409, "duplicate", "The requested identifier already exists.");
		}
		// Stored events get no etag, iCalUID or htmlLink here, all of which Google sets on every
		// event it returns.
		events.put(event.getId(), store(event.setCreated(now()), null));
		return event;
	}

	public synchronized Event updateEvent(String user, String calendarId, String eventId, Event event) throws Failure {
		Event old = event(user, calendarId, eventId);
		event = store(copy(event).setId(eventId).setCreated(old.getCreated()), old);
		events(user, calendarId).put(eventId, event);
		return event;
	}

	public synchronized void deleteEvent(String user, String calendarId, String eventId) throws Failure {
		Event event = event(user, calendarId, eventId);
		if ("cancelled".equals(event.getStatus())) {
			throw new Failure(410, "deleted", "Resource has been deleted");
		}
		event.setStatus("cancelled").setUpdated(now());
	}

	/** Fills in what Google fills in on a write. */
	static Event store(Event event, Event old) {
		event.setKind("calendar#event").setUpdated(now());
		if (event.getStatus() == null) {
			event.setStatus("confirmed");
		}
		if (event.getSequence() == null) {
			event.setSequence(old == null ? 0 : old.getSequence());
		}
		if (event.getReminders() == null) {
			event.setReminders(new Event.Reminders().setUseDefault(true));
		}
		else if (event.getReminders().getUseDefault() == null) {
			event.getReminders().setUseDefault(false);
		}
		return event;
	}

	static String instanceSuffix(EventDateTime original) {
		DateTime time = original.getDate() != null ? original.getDate() : original.getDateTime();
		SimpleDateFormat df = new SimpleDateFormat(time.isDateOnly() ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss'Z'", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return df.format(time.getValue());
	}

	CalendarListEntry calendar(String user, String calendarId) throws Failure {
		CalendarListEntry calendar = mUsers.get(user).mCalendars.get(calendarId);
		if (calendar == null) {
			throw new Failure(404, "notFound", "Not Found");
		}
		return calendar;
	}

	LinkedHashMap<String, Event> events(String user, String calendarId) throws Failure {
		return mUsers.get(user).mEvents.get(calendar(user, calendarId).getId());
	}

	Event event(String user, String calendarId, String eventId) throws Failure {
		Event event = events(user, calendarId).get(eventId);
		if (event == null) {
			throw new Failure(404, "notFound", "Not Found");
		}
		return event;
	}

	static DateTime now() {
		return new DateTime(false, System.currentTimeMillis(), 0);
	}

	// ==== REST ====

	/**
	 * One call; returns the reply's model, or null for an empty reply. path is the path below the
	 * root, its segments still encoded.
	 */
	synchronized GenericJson call(String method, String path, Map<String, String> query, String authorization, String body)
			throws Failure, IOException {
		String[] p = path.split("/");
		for (int i = 0; i < p.length; i++) {
			p[i] = URLDecoder.decode(p[i], "UTF-8");
		}
		String user = user(authorization, p[0]);
		String route = method + " " + p[0] + (p.length > 2 ? " " + p[2] : "") + " " + p.length + (p.length > 6 ? " " + p[6] : "");
		if (route.equals("GET tasks users 5")) {
			return new TaskLists().setKind("tasks#taskLists").setItems(getTaskLists(user));
		}
		if (route.equals("POST tasks users 5")) {
			return insertTaskList(user, JSON.fromString(body, TaskList.class));
		}
		if (route.equals("GET tasks users 6")) {
			return taskList(user, p[5]);
		}
		if (route.equals("PATCH tasks users 6")) {
			return merge(taskList(user, p[5]), JSON.fromString(body, TaskList.class)).setUpdated(now());
		}
		if (route.equals("DELETE tasks users 6")) {
			deleteTaskList(user, p[5]);
			return null;
		}
		if (route.equals("GET tasks lists 5")) {
			ArrayList<Task> items = new ArrayList<Task>();
			for (Task task : tasks(user, p[3]).values()) {
				// Only showDeleted, showCompleted and updatedMin are read; Google also filters by
				// dueMin, dueMax, completedMin, completedMax and showHidden.
				if ((task.getDeleted() == null || "true".equals(query.get("showDeleted")))
						&& (task.getCompleted() == null || !"false".equals(query.get("showCompleted")))
						&& !before(task.getUpdated(), query.get("updatedMin"))) {
					items.add(task);
				}
			}
			return new Tasks().setKind("tasks#tasks").setItems(items);
		}
		if (route.equals("POST tasks lists 5")) {
			return insertTask(user, p[3], JSON.fromString(body, Task.class), query.get("parent"));
		}
		if (route.equals("GET tasks lists 6")) {
			return task(user, p[3], p[5]);
		}
		if (route.equals("PUT tasks lists 6")) {
			return updateTask(user, p[3], p[5], JSON.fromString(body, Task.class));
		}
		if (route.equals("DELETE tasks lists 6")) {
			deleteTask(user, p[3], p[5]);
			return null;
		}
		if (route.equals("POST tasks lists 7 move")) {
			// Only parent is read, while Google's move also takes previous to set the task's
			// position.
			return moveTask(user, p[3], p[5], query.get("parent"));
		}
		if (route.equals("GET calendar users 5")) {
			return new CalendarList().setKind("calendar#calendarList").setItems(getCalendars(user));
		}
		if (route.equals("GET calendar users 6")) {
			return calendar(user, p[5]);
		}
		if (route.equals("PATCH calendar users 6")) {
			return merge(calendar(user, p[5]), JSON.fromString(body, CalendarListEntry.class));
		}
		if (route.equals("GET calendar calendars 5")) {
			// Cancelled events only with showDeleted or updatedMin, but cancelled instances always
			ArrayList<Event> items = new ArrayList<Event>();
			// timeMin, timeMax, singleEvents and orderBy are not read, so series come back
			// unexpanded and unfiltered by time, whereas Google limits the list to the time window
			// and expands series into instances when singleEvents is true.
			for (Event event : events(user, p[3]).values()) {
				if (!before(event.getUpdated(), query.get("updatedMin")) && (!"cancelled".equals(event.getStatus())
						|| "true".equals(query.get("showDeleted")) || query.containsKey("updatedMin") || event.getRecurringEventId() != null)) {
					items.add(event);
				}
			}
			return new Events().setKind("calendar#events").setSummary(p[3]).setItems(items);
		}
		if (route.equals("POST calendar calendars 5")) {
			return insertEvent(user, p[3], JSON.fromString(body, Event.class));
		}
		if (route.equals("GET calendar calendars 6")) {
			return event(user, p[3], p[5]);
		}
		if (route.equals("PUT calendar calendars 6")) {
			return updateEvent(user, p[3], p[5], JSON.fromString(body, Event.class));
		}
		if (route.equals("DELETE calendar calendars 6")) {
			deleteEvent(user, p[3], p[5]);
			return null;
		}
		throw new Failure(404, "notFound", "Not Found");
	}

	/** The account the token names, if the server holds it and the token's scope covers the service. */
	String user(String authorization, String service) throws Failure {
		String[] token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).split("\\|") : new String[0];
		try {
			if (token.length == 2 && mUsers.containsKey(URLDecoder.decode(token[0], "UTF-8"))) {
				for (String scope : URLDecoder.decode(token[1], "UTF-8").replace("oauth2:", "").split(" ")) {
					if (scope.equals(SCOPE_PREFIX + service)) {
						return URLDecoder.decode(token[0], "UTF-8");
					}
				}
				throw new Failure(403, "insufficientPermissions", "Insufficient Permission");
			}
		}
		catch (IOException e) {
			// an undecodable token is refused below
		}
		throw new Failure(401, "authError", "Invalid Credentials");
	}

	/** A copy through JSON, as the server takes a body in (clone() can't copy every list type). */
	@SuppressWarnings("unchecked")
	static <T extends GenericJson> T copy(T item) {
		try {
			return (T) JSON.fromString(JSON.toString(item), item.getClass());
		}
		catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	static <T extends GenericJson> T merge(T target, GenericJson patch) {
		for (Map.Entry<String, Object> entry : patch.entrySet()) {
			target.set(entry.getKey(), entry.getValue());
		}
		return target;
	}

	static boolean before(DateTime updated, String min) {
		return min != null && updated.getValue() < DateTime.parseRfc3339(min.replace(' ', '+')).getValue();
	}

	/** Runs one call and gives its status and JSON body ("" when empty). */
	Object[] reply(String method, String override, URI uri, String authorization, String body) throws IOException {
		try {
			GenericJson result = call(override != null ? override : method, uri.getRawPath().substring(1),
					PIOServer.parse(uri.getRawQuery()), authorization, body);
			return result == null ? new Object[] { 204, "" } : new Object[] { 200, JSON.toString(result) };
		}
		catch (Failure e) {
			return new Object[] { e.mCode, error(e.mCode, e.mReason, e.getMessage()) };
		}
		catch (IllegalArgumentException e) {
			return new Object[] { 400, error(400, "parseError", "Parse Error") };
		}
	}

	static String error(int code, String reason, String message) throws IOException {
		GoogleJsonError.ErrorInfo info = new GoogleJsonError.ErrorInfo();
		info.setDomain("global");
		info.setReason(reason);
		info.setMessage(message);
		GoogleJsonError error = new GoogleJsonError();
		error.setErrors(Collections.singletonList(info));
		error.setCode(code);
		error.setMessage(message);
		GoogleJsonErrorContainer container = new GoogleJsonErrorContainer();
		container.setError(error);
		return JSON.toString(container);
	}

	void handle(HttpExchange exchange) throws IOException {
		String body = new String(PIOServer.readAll(exchange.getRequestBody()), "UTF-8");
		Object[] reply;
		String type = "application/json; charset=UTF-8";
		if (exchange.getRequestURI().getRawPath().equals("/batch")) {
			type = "multipart/mixed; boundary=batch_pi3";
			reply = new Object[] { 200, batch(exchange.getRequestHeaders().getFirst("Content-Type"), body) };
		}
		else {
			reply = reply(exchange.getRequestMethod(), exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override"),
					exchange.getRequestURI(), exchange.getRequestHeaders().getFirst("Authorization"), body);
		}
		byte[] data = ((String) reply[1]).getBytes("UTF-8");
		if (data.length != 0) {
			exchange.getResponseHeaders().set("Content-Type", type);
		}
		exchange.sendResponseHeaders((Integer) reply[0], data.length == 0 ? -1 : data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	/**
	 * A batch: each part of the multipart/mixed body holds one HTTP request (request line with its
	 * URL, headers, JSON body); each reply part holds its HTTP response, in the same order.
	 */
	String batch(String contentType, String body) throws IOException {
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
		StringBuilder result = new StringBuilder();
		String[] parts = body.split(Pattern.quote("--" + boundary));
		for (int i = 1; i < parts.length && !parts[i].startsWith("--"); i++) {
			String request = parts[i].substring(parts[i].indexOf("\r\n\r\n") + 4);
			int end = request.indexOf("\r\n\r\n");
			String[] head = (end < 0 ? request : request.substring(0, end)).split("\r\n");
			String content = end < 0 ? "" : request.substring(end + 4).replaceAll("\r\n$", "");
			HashMap<String, String> headers = new HashMap<String, String>();
			for (int h = 1; h < head.length; h++) {
				int colon = head[h].indexOf(':');
				headers.put(head[h].substring(0, colon).trim().toLowerCase(Locale.US), head[h].substring(colon + 1).trim());
			}
			String[] line = head[0].split(" ");
			Object[] reply = reply(line[0], headers.get("x-http-method-override"), URI.create(line[1]), headers.get("authorization"), content);
			String json = (String) reply[1];
			// Each reply part's Content-ID is response- plus the part's position, while Google
			// echoes response- followed by the request part's own Content-ID.
			result.append("--batch_pi3\r\nContent-Type: application/http\r\nContent-ID: response-").append(i)
					.append("\r\n\r\nHTTP/1.1 ").append(reply[0]).append((Integer) reply[0] < 300 ? " OK" : " Error")
					.append("\r\nContent-Type: application/json; charset=UTF-8\r\nContent-Length: ")
					.append(json.getBytes("UTF-8").length).append("\r\n\r\n").append(json).append("\r\n");
		}
		return result.append("--batch_pi3--\r\n").toString();
	}
}
