/*
 * Talks to the PIO sync server over HTTP and mirrors changes the server accepted onto the device.
 * Each item kind has wrappers that pass a path name such as "tasks" to the shared getItems,
 * getDeleted, sendItems and deleteItems helpers. Those helpers build the URL from getServerUrl,
 * send it through getJSON and readReply, and turn the reply into models or uid strings. Request
 * and reply failures are logged and recorded in the caller's ErrorContext rather than thrown, and
 * the methods then return null or an empty or partial list. A session from startSession supplies
 * the sessionID that each item call sends.
 */
package net.ixsaza.pi3.sync.net.pio;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;

import net.ixsaza.pi3.shared.json.PIJSONArray;
import net.ixsaza.pi3.shared.json.PIJSONObject;
import net.ixsaza.pi3.sync.net.pio.model.BasePIOModel;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOAlarm;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOAttachment;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOAttendee;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOCalendar;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOContact;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOContext;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOEvent;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOEventTemplate;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOFolder;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOLocation;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIONote;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOSmartGroup;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOTag;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOTask;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOTaskTemplate;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOVoiceNote;
import net.ixsaza.pi3.sync.net.pio.model.ModelSession;
import net.ixsaza.pi3.sync.net.pio.model.ModelUser;
import net.ixsaza.pi3contract.provider.PIContract;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * The wire layer of the PIO online service. Every call is one HTTP request to the server address
 * plus a method path; parameters go form-encoded, lists of items as one JSON array parameter, and
 * each reply is a JSON object. A reply with "errorCode" is reported to the error context as fatal.
 * After the server accepts added, updated or deleted items, the model's operation creator is
 * applied to the device in one batch.
 */
public class PIONetUtils {
	/** The setting (a system property) holding the server address. */
	public static final String SERVER_URL_SETTING = "net.ixsaza.pi3.pio.server";
	/**
	 * Used only when the system property is unset.
	 */
	private static final String DEFAULT_SERVER_URL = "https://vendor.example/online-sync/";

	/**
	 * Form and query parameter names. "items" and "uids" are also the keys read back from replies.
	 */
	private static final String PARAM_SESSION = "sessionID";
	private static final String PARAM_SINCE = "since";
	private static final String PARAM_ITEMS = "items";
	private static final String PARAM_UIDS = "uids";

	private static String getServerUrl() {
		// Read again on every call, so a changed property takes effect from the next request on.
		String url = System.getProperty(SERVER_URL_SETTING, DEFAULT_SERVER_URL);
		// Every path is appended straight after this, so the slash is added when missing. For
		// example, a setting ending in "sync" becomes "sync/", and "authenticate" then joins to
		// "sync/authenticate".
		return url.endsWith("/") ? url : url + "/";
	}

	// ==== ACCOUNT AND SESSION ====

	/**
	 * Returns the user, or null when the server refuses the name and password.
	 */
	public static ModelUser authenticate(String user, String pass, ErrorContext ec) {
		// The name and password go form-encoded in the POST body, not in the URL. getJSON also
		// returns null on transport errors, non-200 statuses and errorCode replies, so null does
		// not only mean refused credentials.
		PIJSONObject json = getJSON(getServerUrl() + "authenticate",
				params("user", user, "pass", pass), "POST", ec);
		return json == null ? null : new ModelUser(json);
	}

	/**
	 * Returns the address that creates tasks by e-mail; reset asks the server for a new one.
	 */
	public static String getTaskMail(String user, String pass, ErrorContext ec, boolean reset) {
		// The reset flag is sent as "1" or "0".
		PIJSONObject json = getJSON(getServerUrl() + "taskmail",
				params("user", user, "pass", pass, "reset", reset ? "1" : "0"), "POST", ec);
		try {
			// A reply without "taskMail" gives null without touching ec. A failing getString is
			// caught below and only logged.
			return json == null || !json.has("taskMail") ? null : json.getString("taskMail");
		}
		catch (Exception ex) {
			Log.e("PIA3", "", ex);
			return null;
		}
	}

	public static ModelSession startSession(Context ctx, String userId, ErrorContext ec) {
		PIJSONObject json = getJSON(getServerUrl() + "session/start", params("userId", userId), "POST", ec);
		if (json == null) {
			return null;
		}
		ModelSession session = new ModelSession(json);
		// The user id comes from the argument and is set on the session after it is built from the
		// reply.
		session.setUserId(userId);
		return session;
	}

	/**
	 * Closes the session; the reply carries the server's last change times at that moment.
	 */
	public static ModelSession endSession(String sessionId, ErrorContext ec) {
		PIJSONObject json = getJSON(getServerUrl() + "session/end", params(PARAM_SESSION, sessionId), "POST", ec);
		// Any failure leaves null here and is recorded in ec by getJSON.
		return json == null ? null : new ModelSession(json);
	}

	/**
	 * Deletes all data the user keeps on the server.
	 */
	public static void resetServer(String userId, String sessionId) {
		// Uses a fresh ErrorContext, so a failed reset is only logged and the caller gets no sign
		// of it.
		getJSON(getServerUrl() + "reset", params("userId", userId, PARAM_SESSION, sessionId), "POST", new ErrorContext());
	}

	// ==== ITEMS ====

	public static ArrayList<ModelPIOCalendar> getCalendars(Context ctx, ModelSession session, long since, ErrorContext ec) {
		// Every kind follows the same pattern: its string is both the URL path segment and the
		// switch key in newModel. A kind missing from that switch is built as ModelPIOSmartGroup.
		return getItems("calendars", session, since, ec);
	}
	public static ArrayList<String> getDeletedCalendars(Context ctx, ModelSession session, long since, ErrorContext ec) {
		// Returns the uids the server reports as deleted since the given time. Those uids are not
		// applied to the device here.
		return getDeleted("calendars", session, since, ec);
	}
	public static void addCalendars(Context ctx, ModelSession session, ArrayList<ModelPIOCalendar> items, ErrorContext ec, long accountId) {
		// Plain add and update use the event updater, so the device batch goes to that updater's
		// authority.
		sendItems(ctx, "calendars", true, session, items, ec, accountId, ModelPIOCalendar.getEventUpdater());
	}
	public static void updateCalendars(Context ctx, ModelSession session, ArrayList<ModelPIOCalendar> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "calendars", false, session, items, ec, accountId, ModelPIOCalendar.getEventUpdater());
	}
	/** The task and note calendars live in the app's own provider, hence their own updater. */
	public static void addPICalendars(Context ctx, ModelSession session, ArrayList<ModelPIOCalendar> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "calendars", true, session, items, ec, accountId, ModelPIOCalendar.getUpdater());
	}
	public static void updatePICalendars(Context ctx, ModelSession session, ArrayList<ModelPIOCalendar> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "calendars", false, session, items, ec, accountId, ModelPIOCalendar.getUpdater());
	}

	public static ArrayList<ModelPIOFolder> getFolders(Context ctx, ModelSession session, long since, ErrorContext ec) {
		return getItems("folders", session, since, ec);
	}
	public static ArrayList<String> getDeletedFolders(Context ctx, ModelSession session, long since, ErrorContext ec) {
		return getDeleted("folders", session, since, ec);
	}
	public static void addFolders(Context ctx, ModelSession session, ArrayList<ModelPIOFolder> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "folders", true, session, items, ec, accountId, ModelPIOFolder.getUpdater());
	}
	public static void updateFolders(Context ctx, ModelSession session, ArrayList<ModelPIOFolder> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "folders", false, session, items, ec, accountId, ModelPIOFolder.getUpdater());
	}
	public static void deleteFolders(Context ctx, ModelSession session, ArrayList<String> uids, ErrorContext ec, long accountId) {
		// Only uids are sent. After the server accepts them, the updater's deleted operation is
		// applied for each uid.
		deleteItems(ctx, "folders", session, uids, ec, accountId, ModelPIOFolder.getUpdater());
	}

	public static ArrayList<ModelPIOContext> getContexts(Context ctx, ModelSession session, long since, ErrorContext ec) {
		return getItems("contexts", session, since, ec);
	}
	public static ArrayList<String> getDeletedContexts(Context ctx, ModelSession session, long since, ErrorContext ec) {
		return getDeleted("contexts", session, since, ec);
	}
	public static void addContexts(Context ctx, ModelSession session, ArrayList<ModelPIOContext> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "contexts", true, session, items, ec, accountId, ModelPIOContext.getUpdater());
	}
	public static void updateContexts(Context ctx, ModelSession session, ArrayList<ModelPIOContext> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "contexts", false, session, items, ec, accountId, ModelPIOContext.getUpdater());
	}
	public static void deleteContexts(Context ctx, ModelSession session, ArrayList<String> uids, ErrorContext ec, long accountId) {
		deleteItems(ctx, "contexts", session, uids, ec, accountId, ModelPIOContext.getUpdater());
	}

	public static ArrayList<ModelPIOTag> getTags(Context ctx, ModelSession session, long since, ErrorContext ec) {
		return getItems("tags", session, since, ec);
	}
	public static ArrayList<String> getDeletedTags(Context ctx, ModelSession session, long since, ErrorContext ec) {
		return getDeleted("tags", session, since, ec);
	}
	public static void addTags(Context ctx, ModelSession session, ArrayList<ModelPIOTag> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "tags", true, session, items, ec, accountId, ModelPIOTag.getUpdater());
	}
	public static void updateTags(Context ctx, ModelSession session, ArrayList<ModelPIOTag> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "tags", false, session, items, ec, accountId, ModelPIOTag.getUpdater());
	}
	public static void deleteTags(Context ctx, ModelSession session, ArrayList<String> uids, ErrorContext ec, long accountId) {
		deleteItems(ctx, "tags", session, uids, ec, accountId, ModelPIOTag.getUpdater());
	}

	public static ArrayList<ModelPIOEvent> getEvents(Context ctx, ModelSession session, long since, ErrorContext ec) {
		return getItems("events", session, since, ec);
	}
	public static ArrayList<String> getDeletedEvents(Context ctx, ModelSession session, long since, ErrorContext ec) {
		return getDeleted("events", session, since, ec);
	}
	public static void addEvents(Context ctx, ModelSession session, ArrayList<ModelPIOEvent> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "events", true, session, items, ec, accountId, ModelPIOEvent.getUpdater());
	}
	public static void updateEvents(Context ctx, ModelSession session, ArrayList<ModelPIOEvent> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "events", false, session, items, ec, accountId, ModelPIOEvent.getUpdater());
	}
	public static void deleteEvents(Context ctx, ModelSession session, ArrayList<String> uids, ErrorContext ec, long accountId) {
		deleteItems(ctx, "events", session, uids, ec, accountId, ModelPIOEvent.getUpdater());
	}

	/** Exceptions of repeating events are events of their own kind on the server. */
	public static ArrayList<ModelPIOEvent> getExceptions(Context ctx, ModelSession session, long since, ErrorContext ec) {
		return getItems("exceptions", session, since, ec);
	}
	public static ArrayList<String> getDeletedExceptions(Context ctx, ModelSession session, long since, ErrorContext ec) {
		return getDeleted("exceptions", session, since, ec);
	}
	public static void addExceptions(Context ctx, ModelSession session, ArrayList<ModelPIOEvent> items, ErrorContext ec, long accountId) {
		// Exceptions reuse the event updater, so their device rows get the same operations as
		// events.
		sendItems(ctx, "exceptions", true, session, items, ec, accountId, ModelPIOEvent.getUpdater());
	}
	public static void updateExceptions(Context ctx, ModelSession session, ArrayList<ModelPIOEvent> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "exceptions", false, session, items, ec, accountId, ModelPIOEvent.getUpdater());
	}
	public static void deleteExceptions(Context ctx, ModelSession session, ArrayList<String> uids, ErrorContext ec, long accountId) {
		deleteItems(ctx, "exceptions", session, uids, ec, accountId, ModelPIOEvent.getUpdater());
	}

	public static ArrayList<ModelPIOTask> getTasks(Context ctx, ModelSession session, long since, ErrorContext ec) {
		return getItems("tasks", session, since, ec);
	}
	public static ArrayList<String> getDeletedTasks(Context ctx, ModelSession session, long since, ErrorContext ec) {
		return getDeleted("tasks", session, since, ec);
	}
	public static void addTasks(Context ctx, ModelSession session, ArrayList<ModelPIOTask> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "tasks", true, session, items, ec, accountId, ModelPIOTask.getUpdater());
	}
	public static void updateTasks(Context ctx, ModelSession session, ArrayList<ModelPIOTask> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "tasks", false, session, items, ec, accountId, ModelPIOTask.getUpdater());
	}
	public static void deleteTasks(Context ctx, ModelSession session, ArrayList<String> uids, ErrorContext ec, long accountId) {
		deleteItems(ctx, "tasks", session, uids, ec, accountId, ModelPIOTask.getUpdater());
	}

	public static ArrayList<ModelPIONote> getNotes(Context ctx, ModelSession session, long since, ErrorContext ec) {
		return getItems("notes", session, since, ec);
	}
	public static ArrayList<String> getDeletedNotes(Context ctx, ModelSession session, long since, ErrorContext ec) {
		return getDeleted("notes", session, since, ec);
	}
	public static void addNotes(Context ctx, ModelSession session, ArrayList<ModelPIONote> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "notes", true, session, items, ec, accountId, ModelPIONote.getUpdater());
	}
	public static void updateNotes(Context ctx, ModelSession session, ArrayList<ModelPIONote> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "notes", false, session, items, ec, accountId, ModelPIONote.getUpdater());
	}
	public static void deleteNotes(Context ctx, ModelSession session, ArrayList<String> uids, ErrorContext ec, long accountId) {
		deleteItems(ctx, "notes", session, uids, ec, accountId, ModelPIONote.getUpdater());
	}

	public static ArrayList<ModelPIOVoiceNote> getVoiceNotes(Context ctx, ModelSession session, long since, ErrorContext ec) {
		return getItems("voiceNotes", session, since, ec);
	}
	public static ArrayList<String> getDeletedVoiceNotes(Context ctx, ModelSession session, long since, ErrorContext ec) {
		return getDeleted("voiceNotes", session, since, ec);
	}
	public static void addVoiceNotes(Context ctx, ModelSession session, ArrayList<ModelPIOVoiceNote> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "voiceNotes", true, session, items, ec, accountId, ModelPIOVoiceNote.getUpdater());
	}
	public static void updateVoiceNotes(Context ctx, ModelSession session, ArrayList<ModelPIOVoiceNote> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "voiceNotes", false, session, items, ec, accountId, ModelPIOVoiceNote.getUpdater());
	}
	public static void deleteVoiceNotes(Context ctx, ModelSession session, ArrayList<String> uids, ErrorContext ec, long accountId) {
		deleteItems(ctx, "voiceNotes", session, uids, ec, accountId, ModelPIOVoiceNote.getUpdater());
	}

	public static ArrayList<ModelPIOTaskTemplate> getTaskTemplates(Context ctx, ModelSession session, long since, ErrorContext ec) {
		return getItems("taskTemplates", session, since, ec);
	}
	public static ArrayList<String> getDeletedTaskTemplates(Context ctx, ModelSession session, long since, ErrorContext ec) {
		return getDeleted("taskTemplates", session, since, ec);
	}
	public static void addTaskTemplates(Context ctx, ModelSession session, ArrayList<ModelPIOTaskTemplate> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "taskTemplates", true, session, items, ec, accountId, ModelPIOTaskTemplate.getUpdater());
	}
	public static void updateTaskTemplates(Context ctx, ModelSession session, ArrayList<ModelPIOTaskTemplate> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "taskTemplates", false, session, items, ec, accountId, ModelPIOTaskTemplate.getUpdater());
	}
	public static void deleteTaskTemplates(Context ctx, ModelSession session, ArrayList<String> uids, ErrorContext ec, long accountId) {
		deleteItems(ctx, "taskTemplates", session, uids, ec, accountId, ModelPIOTaskTemplate.getUpdater());
	}

	public static ArrayList<ModelPIOEventTemplate> getEventTemplates(Context ctx, ModelSession session, long since, ErrorContext ec) {
		return getItems("eventTemplates", session, since, ec);
	}
	public static ArrayList<String> getDeletedEventTemplates(Context ctx, ModelSession session, long since, ErrorContext ec) {
		return getDeleted("eventTemplates", session, since, ec);
	}
	public static void addEventTemplates(Context ctx, ModelSession session, ArrayList<ModelPIOEventTemplate> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "eventTemplates", true, session, items, ec, accountId, ModelPIOEventTemplate.getUpdater());
	}
	public static void updateEventTemplates(Context ctx, ModelSession session, ArrayList<ModelPIOEventTemplate> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "eventTemplates", false, session, items, ec, accountId, ModelPIOEventTemplate.getUpdater());
	}
	public static void deleteEventTemplates(Context ctx, ModelSession session, ArrayList<String> uids, ErrorContext ec, long accountId) {
		deleteItems(ctx, "eventTemplates", session, uids, ec, accountId, ModelPIOEventTemplate.getUpdater());
	}

	public static ArrayList<ModelPIOAlarm> getAlarms(Context ctx, ModelSession session, long since, ErrorContext ec) {
		return getItems("alarms", session, since, ec);
	}
	public static ArrayList<String> getDeletedAlarms(Context ctx, ModelSession session, long since, ErrorContext ec) {
		return getDeleted("alarms", session, since, ec);
	}
	public static void addAlarms(Context ctx, ModelSession session, ArrayList<ModelPIOAlarm> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "alarms", true, session, items, ec, accountId, ModelPIOAlarm.getUpdater());
	}
	public static void updateAlarms(Context ctx, ModelSession session, ArrayList<ModelPIOAlarm> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "alarms", false, session, items, ec, accountId, ModelPIOAlarm.getUpdater());
	}
	public static void deleteAlarms(Context ctx, ModelSession session, ArrayList<String> uids, ErrorContext ec, long accountId) {
		deleteItems(ctx, "alarms", session, uids, ec, accountId, ModelPIOAlarm.getUpdater());
	}

	public static ArrayList<ModelPIOLocation> getLocations(Context ctx, ModelSession session, long since, ErrorContext ec) {
		return getItems("locations", session, since, ec);
	}
	public static ArrayList<String> getDeletedLocations(Context ctx, ModelSession session, long since, ErrorContext ec) {
		return getDeleted("locations", session, since, ec);
	}
	public static void addLocations(Context ctx, ModelSession session, ArrayList<ModelPIOLocation> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "locations", true, session, items, ec, accountId, ModelPIOLocation.getUpdater());
	}
	public static void updateLocations(Context ctx, ModelSession session, ArrayList<ModelPIOLocation> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "locations", false, session, items, ec, accountId, ModelPIOLocation.getUpdater());
	}
	public static void deleteLocations(Context ctx, ModelSession session, ArrayList<String> uids, ErrorContext ec, long accountId) {
		deleteItems(ctx, "locations", session, uids, ec, accountId, ModelPIOLocation.getUpdater());
	}

	public static ArrayList<ModelPIOAttendee> getAttendees(Context ctx, ModelSession session, long since, ErrorContext ec) {
		return getItems("attendees", session, since, ec);
	}
	public static ArrayList<String> getDeletedAttendees(Context ctx, ModelSession session, long since, ErrorContext ec) {
		return getDeleted("attendees", session, since, ec);
	}
	public static void addAttendees(Context ctx, ModelSession session, ArrayList<ModelPIOAttendee> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "attendees", true, session, items, ec, accountId, ModelPIOAttendee.getUpdater());
	}
	public static void updateAttendees(Context ctx, ModelSession session, ArrayList<ModelPIOAttendee> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "attendees", false, session, items, ec, accountId, ModelPIOAttendee.getUpdater());
	}
	public static void deleteAttendees(Context ctx, ModelSession session, ArrayList<String> uids, ErrorContext ec, long accountId) {
		deleteItems(ctx, "attendees", session, uids, ec, accountId, ModelPIOAttendee.getUpdater());
	}

	public static ArrayList<ModelPIOContact> getContacts(Context ctx, ModelSession session, long since, ErrorContext ec) {
		return getItems("contacts", session, since, ec);
	}
	public static ArrayList<String> getDeletedContacts(Context ctx, ModelSession session, long since, ErrorContext ec) {
		return getDeleted("contacts", session, since, ec);
	}
	public static void addContacts(Context ctx, ModelSession session, ArrayList<ModelPIOContact> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "contacts", true, session, items, ec, accountId, ModelPIOContact.getUpdater());
	}
	public static void updateContacts(Context ctx, ModelSession session, ArrayList<ModelPIOContact> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "contacts", false, session, items, ec, accountId, ModelPIOContact.getUpdater());
	}
	public static void deleteContacts(Context ctx, ModelSession session, ArrayList<String> uids, ErrorContext ec, long accountId) {
		deleteItems(ctx, "contacts", session, uids, ec, accountId, ModelPIOContact.getUpdater());
	}

	public static ArrayList<ModelPIOAttachment> getAttachments(Context ctx, ModelSession session, long since, ErrorContext ec) {
		return getItems("attachments", session, since, ec);
	}
	public static ArrayList<String> getDeletedAttachments(Context ctx, ModelSession session, long since, ErrorContext ec) {
		return getDeleted("attachments", session, since, ec);
	}
	public static void addAttachments(Context ctx, ModelSession session, ArrayList<ModelPIOAttachment> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "attachments", true, session, items, ec, accountId, ModelPIOAttachment.getUpdater());
	}
	public static void updateAttachments(Context ctx, ModelSession session, ArrayList<ModelPIOAttachment> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "attachments", false, session, items, ec, accountId, ModelPIOAttachment.getUpdater());
	}
	public static void deleteAttachments(Context ctx, ModelSession session, ArrayList<String> uids, ErrorContext ec, long accountId) {
		deleteItems(ctx, "attachments", session, uids, ec, accountId, ModelPIOAttachment.getUpdater());
	}

	public static ArrayList<ModelPIOSmartGroup> getSmartGroups(Context ctx, ModelSession session, long since, ErrorContext ec) {
		// smartGroups has no case of its own in newModel; it is built by the switch's default
		// branch.
		return getItems("smartGroups", session, since, ec);
	}
	public static ArrayList<String> getDeletedSmartGroups(Context ctx, ModelSession session, long since, ErrorContext ec) {
		return getDeleted("smartGroups", session, since, ec);
	}
	public static void addSmartGroups(Context ctx, ModelSession session, ArrayList<ModelPIOSmartGroup> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "smartGroups", true, session, items, ec, accountId, ModelPIOSmartGroup.getUpdater());
	}
	public static void updateSmartGroups(Context ctx, ModelSession session, ArrayList<ModelPIOSmartGroup> items, ErrorContext ec, long accountId) {
		sendItems(ctx, "smartGroups", false, session, items, ec, accountId, ModelPIOSmartGroup.getUpdater());
	}
	public static void deleteSmartGroups(Context ctx, ModelSession session, ArrayList<String> uids, ErrorContext ec, long accountId) {
		deleteItems(ctx, "smartGroups", session, uids, ec, accountId, ModelPIOSmartGroup.getUpdater());
	}

	// ==== ATTACHMENT FILES ====

	/**
	 * Asks for count one-time addresses to upload attachment files to.
	 */
	public static ArrayList<String> getUploadUrls(Context ctx, ModelSession session, String userId, int count, ErrorContext ec) {
		// The list is returned even when no request is made or the request fails.
		ArrayList<String> urls = new ArrayList<String>();
		// No request is sent for a count of zero or a missing session, and ec is left unchanged in
		// both cases.
		if (count == 0 || session == null) {
			return urls;
		}
		PIJSONObject json = getJSON(getServerUrl() + "attachments/uploadUrls",
				params(PARAM_SESSION, session.getSessionId(), "userId", userId, "count", "" + count), "POST", ec);
		// Whatever the reply's "urls" array holds is appended. The list can be empty or shorter
		// than count, so callers should check its size before pairing URLs with files.
		readStrings(json, "urls", urls);
		return urls;
	}

	/**
	 * Sends the file behind dataUri to uploadUrl. The reply describes the stored file (its blob
	 * info), which the attachment item then carries; null when the upload failed.
	 */
	public static PIJSONObject uploadAttachment(Context ctx, String sessionId, String dataUri, String uploadUrl, ErrorContext ec) {
		try {
			// The whole file is read into memory before the request, so memory use grows with the
			// file's size.
			InputStream in = ctx.getContentResolver().openInputStream(Uri.parse(dataUri));
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int bytes;
			try {
				// Copies in 4096-byte chunks until read reports the end of the stream.
				while ((bytes = in.read(buffer)) > 0) {
					data.write(buffer, 0, bytes);
				}
			}
			finally {
				// Closed in finally so the input stream is released even when a read fails.
				in.close();
			}

			// Joins the sessionID with "&" when the URL already has a query and with "?"
			// otherwise. For example, "u?x=1" becomes "u?x=1&sessionID=S".
			HttpPost request = new HttpPost(uploadUrl + (uploadUrl.contains("?") ? "&" : "?") + PARAM_SESSION + "=" + sessionId);
			request.setEntity(new ByteArrayEntity(data.toByteArray()));
			// A new client per upload. readReply returns null with ec set on a non-200 status or
			// an errorCode reply.
			return readReply(new DefaultHttpClient().execute(request), ec);
		}
		catch (Exception ex) {
			Log.e("PIA3", "", ex);
			// Any exception here, from opening the URI through parsing the reply, marks ec fatal
			// with no code or message.
			ec.reportError();
			return null;
		}
	}

	/**
	 * Fetches the file a blob info describes into a new attachment file and returns that file's
	 * URI, or null when the download failed.
	 */
	public static String downloadAttachment(ContentResolver cr, String sessionId, PIJSONObject blobInfo) {
		try {
			// A blob info without "blobKey" throws here and ends in the catch below with null.
			// Both parameters are form-encoded into the query string.
			String url = getServerUrl() + "attachments/blob?" + URLEncodedUtils.format(
					params(PARAM_SESSION, sessionId, "blobKey", blobInfo.getString("blobKey")), "UTF-8");
			HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
			// A non-200 status returns null without logging. This method has no error context, so
			// null is the only sign of failure.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return null;
			}
			// The whole reply body is held in memory before anything is written.
			byte[] data = EntityUtils.toByteArray(response.getEntity());

			// A random UUID path segment under the attachments file URI gives each download its
			// own file.
			Uri fileUri = PIContract.PIAttachments.CONTENT_FILE_URI.buildUpon().appendPath(UUID.randomUUID().toString()).build();
			// The resolver is asked for a read-write descriptor at that URI, and the bytes are
			// written through it.
			ParcelFileDescriptor pfd = cr.openFileDescriptor(fileUri, "rw");
			FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());
			try {
				out.write(data);
			}
			finally {
				// Both the stream and the descriptor are closed even when the write throws.
				out.close();
				pfd.close();
			}
			return fileUri.toString();
		}
		catch (Exception ex) {
			Log.e("PIA3", "", ex);
			return null;
		}
	}

	// ==== REQUESTS ====

	@SuppressWarnings("unchecked")
	private static <T extends BasePIOModel> ArrayList<T> getItems(String kind, ModelSession session, long since, ErrorContext ec) {
		// The result list is returned even when the request fails.
		ArrayList<T> result = new ArrayList<T>();
		// A GET with the session and optional since time in the query string. For tasks with since
		// set, the path is "tasks/get?sessionID=…&since=…". params is null because GET carries no
		// body.
		PIJSONObject json = getJSON(getServerUrl() + kind + "/get?" + URLEncodedUtils.format(sinceParams(session, since), "UTF-8"), null, "GET", ec);
		try {
			// A reply without "items" gives an empty list without touching ec.
			if (json != null && json.has(PARAM_ITEMS)) {
				PIJSONArray items = json.getJSONArray(PARAM_ITEMS);
				for (int i = 0; i < items.length(); i++) {
					// The cast is unchecked. newModel must build the type the wrapper declares;
					// for example, "exceptions" must give ModelPIOEvent for getExceptions.
					result.add((T) newModel(kind, items.getJSONObject(i)));
				}
			}
		}
		catch (Exception ex) {
			// A parse failure keeps the items already added and marks ec fatal, so a partial list
			// can come back with isFatal true.
			Log.e("PIA3", "", ex);
			ec.reportError();
		}
		return result;
	}

	private static ArrayList<String> getDeleted(String kind, ModelSession session, long since, ErrorContext ec) {
		ArrayList<String> result = new ArrayList<String>();
		// Built like getItems but on the "/deleted" path.
		PIJSONObject json = getJSON(getServerUrl() + kind + "/deleted?" + URLEncodedUtils.format(sinceParams(session, since), "UTF-8"), null, "GET", ec);
		// Transport and server errors are recorded in ec by getJSON. A malformed "uids" array is
		// only logged by readStrings, leaving a partial list.
		readStrings(json, PARAM_UIDS, result);
		return result;
	}

	/**
	 * Sends new (add) or changed items; once the server has them, each item's created or updated
	 * operation is applied to the device.
	 */
	private static void sendItems(Context ctx, String kind, boolean add, ModelSession session,
			ArrayList<? extends BasePIOModel> items, ErrorContext ec, long accountId, ContentProviderOperationCreator creator) {
		// An empty list sends nothing and leaves ec unchanged.
		if (items.size() == 0) {
			return;
		}
		// A missing session is treated as fatal before any request is built.
		if (session == null) {
			ec.reportError();
			return;
		}
		PIJSONArray array = new PIJSONArray();
		for (BasePIOModel item : items) {
			// Each item is serialized with toJson. put unwraps the returned object into the
			// org.json array.
			array.put(item.toJson());
		}
		// All items travel as one form parameter holding the array's JSON text. The add flag picks
		// the "/add" or "/update" path.
		PIJSONObject json = getJSON(getServerUrl() + kind + (add ? "/add" : "/update"),
				params(PARAM_SESSION, session.getSessionId(), PARAM_ITEMS, array.toString()), "POST", ec);
		// Device operations are built only when the server accepted the call. On a null reply,
		// device rows are left untouched.
		if (json != null) {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			for (BasePIOModel item : items) {
				// One operation per item, in list order. The reply's content is not used to build
				// them.
				ops.add(add ? creator.getCreatedOperation(accountId, item) : creator.getUpdatedOperation(accountId, item));
			}
			try {
				// One batch under the creator's authority. A failure here marks ec fatal even
				// though the server already holds the items.
				ctx.getContentResolver().applyBatch(creator.getAuthority(), ops);
			}
			catch (Exception ex) {
				Log.e("PIA3", "Error while applying changes", ex);
				ec.reportError();
			}
		}
	}

	private static void deleteItems(Context ctx, String kind, ModelSession session, ArrayList<String> uids,
			ErrorContext ec, long accountId, ContentProviderOperationCreator creator) {
		// An empty list sends nothing and leaves ec unchanged; a null session below is fatal.
		if (uids.size() == 0) {
			return;
		}
		if (session == null) {
			ec.reportError();
			return;
		}
		PIJSONArray array = new PIJSONArray();
		for (String uid : uids) {
			// The uids are sent as a JSON array of strings in one form parameter.
			array.put(uid);
		}
		PIJSONObject json = getJSON(getServerUrl() + kind + "/delete",
				params(PARAM_SESSION, session.getSessionId(), PARAM_UIDS, array.toString()), "POST", ec);
		// Local delete operations follow only a successful reply.
		if (json != null) {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			for (String uid : uids) {
				ops.add(creator.getDeletedOperation(accountId, uid));
			}
			// Goes through applyOperations, where a failed batch is only logged and ec stays
			// unchanged.
			applyOperations(ctx, creator, ops);
		}
	}

	/**
	 * Applies all operations as one batch under the creator's authority. Exceptions are logged and
	 * not rethrown.
	 */
	private static void applyOperations(Context ctx, ContentProviderOperationCreator creator, ArrayList<ContentProviderOperation> ops) {
		try {
			ctx.getContentResolver().applyBatch(creator.getAuthority(), ops);
		}
		catch (Exception ex) {
			Log.e("PIA3", "Error while applying changes", ex);
		}
	}

	private static BasePIOModel newModel(String kind, PIJSONObject json) {
		// Switches on the same kind string used for the URL path. "events" and "exceptions" share
		// ModelPIOEvent.
		switch (kind) {
		case "calendars": return new ModelPIOCalendar(json);
		case "folders": return new ModelPIOFolder(json);
		case "contexts": return new ModelPIOContext(json);
		case "tags": return new ModelPIOTag(json);
		case "events":
		case "exceptions": return new ModelPIOEvent(json);
		case "tasks": return new ModelPIOTask(json);
		case "notes": return new ModelPIONote(json);
		case "voiceNotes": return new ModelPIOVoiceNote(json);
		case "taskTemplates": return new ModelPIOTaskTemplate(json);
		case "eventTemplates": return new ModelPIOEventTemplate(json);
		case "alarms": return new ModelPIOAlarm(json);
		case "locations": return new ModelPIOLocation(json);
		case "attendees": return new ModelPIOAttendee(json);
		case "contacts": return new ModelPIOContact(json);
		case "attachments": return new ModelPIOAttachment(json);
		// Reached by "smartGroups" and by any kind not listed above.
		default: return new ModelPIOSmartGroup(json);
		}
	}

	/**
	 * The session and, except on a first sync (0), the change time to start from.
	 */
	private static ArrayList<NameValuePair> sinceParams(ModelSession session, long since) {
		// A null session still sends the request, with an empty sessionID value.
		ArrayList<NameValuePair> result = params(PARAM_SESSION, session == null ? "" : session.getSessionId());
		if (since != 0) {
			// The time is formatted by PIOUtils.dateToString before it goes into the query.
			result.add(new BasicNameValuePair(PARAM_SINCE, PIOUtils.dateToString(since)));
		}
		return result;
	}

	private static ArrayList<NameValuePair> params(String... namesAndValues) {
		ArrayList<NameValuePair> result = new ArrayList<NameValuePair>();
		// Reads names and values in pairs. An odd count drops the last name, for example
		// ("a","1","b") gives only a=1.
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			result.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
		}
		return result;
	}

	/**
	 * Appends to the caller's list. A missing key adds nothing. On a parse error the entries read
	 * so far stay, the error is logged, and ec is left unchanged.
	 */
	private static void readStrings(PIJSONObject json, String key, ArrayList<String> result) {
		try {
			if (json != null && json.has(key)) {
				PIJSONArray array = json.getJSONArray(key);
				for (int i = 0; i < array.length(); i++) {
					result.add(array.getString(i));
				}
			}
		}
		catch (Exception ex) {
			Log.e("PIA3", "", ex);
		}
	}

	/**
	 * One request; params (if any) go form-encoded in the body of a POST. Returns the reply's
	 * JSON object, or null after reporting a failure to the error context.
	 */
	private static PIJSONObject getJSON(String url, ArrayList<NameValuePair> params, String action, ErrorContext error) {
		PIJSONObject response = null;
		// A new client per call. It is shut down in finally so its connections are released
		// whether the call succeeds or fails.
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpUriRequest request = null;
			// Only "GET" and "POST" produce a request. A GET never gets a body, so its parameters
			// must already be in the URL.
			if (action.equals("GET"))
				request = new HttpGet(url);
			else if (action.equals("POST"))
				request = new HttpPost(url);
			if (request instanceof HttpEntityEnclosingRequest && params != null) {
				// Example: user "a b" and pass "x" become the body "user=a+b&pass=x".
				StringEntity entity = new StringEntity(URLEncodedUtils.format(params, "UTF-8"));
				entity.setContentEncoding("UTF-8");
				entity.setContentType("application/x-www-form-urlencoded");
				((HttpEntityEnclosingRequest) request).setEntity(entity);
			}
			// readReply returns null after reporting HTTP or server errors itself. Exceptions it
			// throws land in the catch below.
			response = readReply(httpclient.execute(request), error);
		}
		catch (Exception ex) {
			Log.e("PIA3", "", ex);
			// Any exception marks the error fatal with no code or message.
			error.reportError();
		}
		finally {
			httpclient.getConnectionManager().shutdown();
		}
		return response;
	}

	private static PIJSONObject readReply(HttpResponse httpResponse, ErrorContext error) throws Exception {
		int status = httpResponse.getStatusLine().getStatusCode();
		// The body is read before the status check, so the entity is consumed in every case; it is
		// an empty string when the reply has none.
		String body = httpResponse.getEntity() == null ? "" : EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
		if (status != HttpStatus.SC_OK) {
			// The HTTP status becomes the error code and the reason phrase the message, always as
			// fatal.
			error.reportError(status, true, httpResponse.getStatusLine().getReasonPhrase());
			return null;
		}
		// A body that is not a JSON object throws PIJSONException. getJSON then marks ec fatal
		// with no code.
		PIJSONObject json = new PIJSONObject(body);
		if (json.has("errorCode")) {
			// Example: {"errorCode":7} with no "errorDesc" is recorded as code 7, fatal, with
			// message "".
			error.reportError(json.getInt("errorCode"), true, json.has("errorDesc") ? json.getString("errorDesc") : "");
			return null;
		}
		return json;
	}

	/**
	 * Builds the device operations that follow a server call: the created operation stores the
	 * item's server id and clears dirty, the updated one clears dirty, the deleted one removes the
	 * row marked deleted. All operations of one call go to getAuthority() as one batch.
	 */
	public static interface ContentProviderOperationCreator {
		public ContentProviderOperation getCreatedOperation(long accountId, BasePIOModel model);
		public ContentProviderOperation getUpdatedOperation(long accountId, BasePIOModel model);
		public ContentProviderOperation getDeletedOperation(long accountId, String uid);
		/**
		 * The authority that every operation of one batch is sent to through applyBatch.
		 */
		public String getAuthority();
	}

	/**
	 * One context is passed through a series of calls and its state builds up. Once fatal, it
	 * stays fatal until a reportError call with fatal false.
	 */
	public static class ErrorContext {
		// Result code from the server (or the HTTP status):
		public int mErrorCode = 0;
		// Whether the error is fatal:
		public boolean mFatalError = false;
		// Error message:
		public String mError = null;

		/**
		 * Marks the error fatal but leaves code and message unchanged.
		 */
		public void reportError() {
			mFatalError = true;
		}

		public void reportError(int code, boolean fatal, String message) {
			// Overwrites any earlier code, flag and message, so the last report wins.
			mErrorCode = code;
			mFatalError = fatal;
			mError = message;
			Log.w("PIA3", "PIO error: code=" + code + ", fatal=" + fatal + ", message: " + message);
		}

		/**
		 * Callers check this after a run of calls, since the methods above return null or lists
		 * instead of throwing.
		 */
		public boolean isFatal() {
			return mFatalError;
		}
	}
}
