/*
 * Static client for the Toodledo web API used by sync. It obtains and caches a session key, then
 * downloads, uploads and deletes tasks, notes, folders and contexts. Every request goes through
 * getJSON, which sends it, records the server's Date header in mLastResponseDateTime, and returns
 * either the reply object or a plain-array reply wrapped under the "array" key. Failures are
 * reported into the caller's ErrorContext. Apart from authenticate and getUserId, each call takes
 * the session key that authenticate returns. Upload and delete calls send items in pages and turn
 * each id the server confirms into a ContentProviderOperation through a handler, then apply them
 * all in one batch at the end.
 */
package net.ixsaza.pi3.sync.net.toodledo;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.sync.net.toodledo.model.ModelToodledoContext;
import net.ixsaza.pi3.sync.net.toodledo.model.ModelToodledoFolder;
import net.ixsaza.pi3.sync.net.toodledo.model.ModelToodledoNote;
import net.ixsaza.pi3.sync.net.toodledo.model.ModelToodledoTask;
import net.ixsaza.pi3.sync.net.toodledo.model.ToodledoAccountInfo;
import net.ixsaza.pi3contract.model.SyncAccount;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds no instance state; the only shared mutable value is mLastResponseDateTime, which getJSON
 * writes on every 200 reply, alongside the shared timeFormat that getJSON uses to parse it.
 */
public class ToodledoNetUtils {
	/**
	 * Request parameter names. The key, password and user id parameters are each appended only
	 * after the URL has been logged, so those log lines are built without them.
	 */
	private static final String PARAM_EMAIL = "email";
	private static final String PARAM_PASSWORD = "pass";
	private static final String PARAM_APPID = "appid";
	private static final String PARAM_SIGNATURE = "sig";
	private static final String PARAM_USERID = "userid";
	private static final String PARAM_AFTER = "after";
	private static final String PARAM_MODAFTER = "modafter";
	private static final String PARAM_KEY = "key";
	private static final String PARAM_COMPLETED = "comp";
	private static final String PARAM_START = "start";
	private static final String PARAM_NUM = "num";
	private static final String PARAM_TASKS = "tasks";
	private static final String PARAM_NOTES = "notebooks";
	private static final String PARAM_ID = "id";
	private static final String PARAM_FIELDS = "fields";
	
	/**
	 * Keys read from reply objects. errorCode and errorDesc mark a server-side error, which
	 * parseError turns into a fatal ErrorContext entry.
	 */
	private static final String JSON_USERID = "userid";
	private static final String JSON_TOKEN = "token";
	private static final String JSON_ERROR = "errorCode";
	private static final String JSON_ERROR_DESC = "errorDesc";
	private static final String JSON_NUM = "num";
	private static final String JSON_TOTAL = "total";
	/**
	 * Must match the key getJSON uses when it wraps a plain-array reply, since every list reader
	 * looks the array up by this name.
	 */
	private static final String JSON_ARRAY = "array";
	private static final String JSON_DELETED = "deleted";
	private static final String JSON_ID = "id";
	
	/**
	 * APP_ID is sent as the appid parameter. APP_TOKEN is never sent itself; it is only mixed into
	 * the MD5 signatures and into the derived session key.
	 */
	private static final String APP_ID = "YOUR_TOODLEDO_APP_ID";
	private static final String APP_TOKEN = "YOUR_TOODLEDO_APP_TOKEN";
	
    public static final long TIME_ERROR_MARGIN = 5*1000; // 5 seconds
    /**
     * Downloads ask for 50 items per page via start and num; uploads and deletes send at most 25
     * items per request.
     */
    private static final int DOWNLOAD_PAGE_SIZE = 50;
    private static final int UPLOAD_PAGE_SIZE = 25;
    /**
     * Sent only by getModifiedTasks, as the fields parameter.
     */
    private static final String REQUESTED_FIELDS = "folder,context,tag,startdate,duedate,starttime,duetime,remind,repeat,repeatfrom,status,star,priority,timer,added,note,parent"; 
	
	/**
	 * Parses the HTTP Date header. Locale.US keeps the English day and month names parseable
	 * whatever the device locale is.
	 */
	static SimpleDateFormat timeFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
	
    /**
     * Server time in epoch milliseconds, taken from the Date header of the most recent 200 reply.
     * getAccountInfo reads it right after its own request.
     */
    static long mLastResponseDateTime;
	
    /**
     * Informational log under the same tag that the rest of the class uses for errors.
     */
    protected static void log(String val) {
    	Log.i("PIA3",val);
    }
    
	/**
	 * Returns the cached session key while the username and the MD5 of the password match the
	 * stored ones and the expiry has not passed. Otherwise it fetches a new token and stores the
	 * derived key with a fresh expiry. Returns an empty string when no usable user id is obtained,
	 * and null when the token request fails or anything throws; both mean no key.
	 */
	public static String authenticate(Context ctx, SyncAccount account, ErrorContext errors) {
		try {
			// Read current data:
			JSONObject credInfo = account.mExtraParams;
			// The account's extras object is modified in place and written back through SyncPrefs
			// only after a new key has been obtained.
			String lastUsername = null;
			if (credInfo.has("lastUsername")) lastUsername = credInfo.getString("lastUsername");
			String lastPasswordDigest = null;
			if (credInfo.has("lastPasswordDigest")) lastPasswordDigest = credInfo.getString("lastPasswordDigest");
			String lastSessionKey = null;
			if (credInfo.has("lastSessionKey")) lastSessionKey = credInfo.getString("lastSessionKey");
			long lastTokenExpiration = 0;
			if (credInfo.has("lastTokenExpiration")) lastTokenExpiration = credInfo.getLong("lastTokenExpiration");
			
			// Check if SessionKey is still applicable:
			final String passwordDigest = Utils.getMD5Digest(account.mPassword);
			// All four conditions must hold. A changed username or password, a missing key or a
			// passed expiry each forces a new key.
			if (account.mUsername.equals(lastUsername) && passwordDigest.equals(lastPasswordDigest) &&
					!TextUtils.isEmpty(lastSessionKey) && System.currentTimeMillis() < lastTokenExpiration) {
				return lastSessionKey;
			}
			
			// Credentials have changed, get new one.
			// First init the UserId. If credentials are the same, a stored UserId may be reused:
			String userId="";
			// A stored user id is reused only for unchanged credentials, so a different login
			// never inherits it.
			if (account.mUsername.equals(lastUsername) && passwordDigest.equals(lastPasswordDigest)) {
			    if (credInfo.has("userId")) userId = credInfo.getString("userId");
			}
			if (TextUtils.isEmpty(userId)) {
				userId = ToodledoNetUtils.getUserId(account.mUsername, account.mPassword, errors);
				// Ids shorter than 10 characters are rejected. This path returns an empty string
				// rather than null.
				if (TextUtils.isEmpty(userId)||userId.length()<10) return "";
				// If we have a valid UserId, save this for future calls:
				credInfo.put("userId", userId);				
			}

			// Now get the SessionKey:
			ToodledoURL url = new ToodledoURL(null);
			url.setMethod(2); // authenticate
            url.addParam(PARAM_APPID, APP_ID);
            // The signature is the MD5 of the user id followed by the app token. The URL is logged
            // before the user id is appended.
            url.addParam(PARAM_SIGNATURE, Utils.getMD5Digest(userId+APP_TOKEN));
            log(url.toString());
            url.addParam(PARAM_USERID, userId);
            // Sent as a POST with params null, so getJSON attaches no request body.
            JSONObject jo = getJSON(url.toString(), null, "POST", errors);
			if (jo != null) {
				String token = jo.getString(JSON_TOKEN);
				// Reset this Session Key 4 hours from now (minus 5 mins just to be safe):
				lastTokenExpiration = System.currentTimeMillis() + (4*60*60*1000) - (5*60*1000); 
				// The key is derived locally from the password digest, the app token and the
				// server token; the server token itself is not stored.
				lastSessionKey = Utils.getMD5Digest(passwordDigest + APP_TOKEN + token);

                // Save updated credentials:
    			credInfo.put("lastUsername", account.mUsername);
    			// Only the password's digest is kept, which is what the comparison at the top
    			// checks against.
    			credInfo.put("lastPasswordDigest", passwordDigest);
    			credInfo.put("lastSessionKey", lastSessionKey);
    			credInfo.put("lastTokenExpiration", lastTokenExpiration);
    			// Persists the extras, including a newly fetched userId placed in them earlier in
    			// this call.
    			SyncPrefs.getInstance(ctx).updateAccountExtras(account);
    			return lastSessionKey;
			}
		}
		catch (Exception ex) {
			Log.e("PIA3", "", ex);
		}
        return null;
	}

    /**
     * Returns the server's userid, or null when getJSON yields no object or the reply lacks that
     * key. The username is trimmed for both the email parameter and the signature, and the
     * password is trimmed as well.
     */
    public static String getUserId(String username, String password, ErrorContext errors) {
		String userId = null;
		ToodledoURL url = new ToodledoURL(null);
		url.setMethod(1); // get user id
        url.addParam(PARAM_APPID, APP_ID);
        url.addParam(PARAM_EMAIL, username.trim());
        url.addParam(PARAM_SIGNATURE, Utils.getMD5Digest(username.trim()+APP_TOKEN));
        log(url.toString());
        url.addParam(PARAM_PASSWORD, password.trim());
        // Unlike authenticate, this passes getParams as the form-encoded POST body.
        JSONObject jo = getJSON(url.getUrl(), url.getParams(), "POST", errors);
		if (jo != null) {
	    	try {
	    		userId = jo.getString(JSON_USERID);	    		
			}
	    	catch (Exception ex) {}
		}
	    return userId;
    }
    
    /**
     * Builds the account info from the reply and stamps it with the server time that getJSON
     * recorded for this same reply. Returns null on a failed request or if the constructor throws.
     */
    public static ToodledoAccountInfo getAccountInfo(String sessionKey, ErrorContext error) {
		ToodledoURL url = new ToodledoURL(null);
		url.setMethod(3); // get account info
        url.addParam(PARAM_KEY, sessionKey);
        JSONObject jo = getJSON(url.toString(), null, "GET", error);
		if (jo != null) {
	    	try {
	    		ToodledoAccountInfo account = new ToodledoAccountInfo(jo);
	    		account.setServerTime(mLastResponseDateTime);
	    		return account;
			}
	    	catch (Exception ex) {}
		}
	    return null;
    }
    
    /**
     * Pages through tasks changed after afterDate (milliseconds, sent as whole seconds) until the
     * server's counts show that all have been fetched, then orders parentless tasks first. A
     * failed page, an empty array or a parse error ends the loop but keeps the tasks already
     * collected.
     */
    public static ArrayList<ModelToodledoTask> getModifiedTasks(ToodledoAccountInfo account, long afterDate, boolean includeCompleted, String sessionKey, ErrorContext error) {
    	ArrayList<ModelToodledoTask> tasks = new ArrayList<ModelToodledoTask>();
    	boolean hasMore = true;
    	int pageNum = 0;
    	while (hasMore) {
    		ToodledoURL url = new ToodledoURL(account);
    		url.setMethod(11); // get modified tasks
    		url.addParam(PARAM_MODAFTER, Long.toString(afterDate/1000));
    		// start is an item offset: 0, 50 and 100 for pages 0, 1 and 2.
    		url.addParam(PARAM_START, ""+(pageNum*DOWNLOAD_PAGE_SIZE));
    		url.addParam(PARAM_NUM, ""+DOWNLOAD_PAGE_SIZE);
    		url.addParam(PARAM_FIELDS, REQUESTED_FIELDS);
    		// comp=0 is added only when completed tasks should be left out.
    		if (!includeCompleted) url.addParam(PARAM_COMPLETED, "0");
            log(url.toString());
            // The key is appended after logging, so the logged URL leaves it out.
            url.addParam(PARAM_KEY, sessionKey);
            JSONObject jo = getJSON(url.toString(), null, "GET", error);
			if (jo != null && jo.has(JSON_ARRAY)) {
				try {
					JSONArray jArray = jo.getJSONArray(JSON_ARRAY);
					if (jArray.length()>0) {
						// Element 0 of every page is a summary holding num (items in this page)
						// and total; the tasks themselves start at index 1.
						JSONObject info = jArray.getJSONObject(0);
						// Example with total 120: page 0 gives 50+0<120, page 1 gives 50+50<120,
						// and page 2 gives 20+100=120, which is not less, so the loop ends after
						// three requests.
						hasMore = (info.getInt(JSON_NUM)+(pageNum*DOWNLOAD_PAGE_SIZE))<info.getInt(JSON_TOTAL);
		                for (int i=1; i<jArray.length(); i++) {
	    	            	tasks.add(new ModelToodledoTask(jArray.getJSONObject(i)));
	        	    	}
		                pageNum++; // for next page
					}
					else break;
				}
				catch (Exception ex) {
					Log.e("PIA3", "", ex);
					break;
				}
			}
			else break;
    	}

    	// Tasks without a parent come first:
    	Collections.sort(tasks, new Comparator<ModelToodledoTask>() {
			@Override
			public int compare(ModelToodledoTask lhs, ModelToodledoTask rhs) {
				// Returns 0 when both tasks have a parent or both lack one, so only the
				// null/non-null split decides the order. Collections.sort is stable, so each group
				// keeps its download order.
				if ((lhs.mParentUid==null&&rhs.mParentUid==null) ||
					(lhs.mParentUid!=null&&rhs.mParentUid!=null))
				{
					return 0;
				}
				else if (lhs.mParentUid==null)
					return -1;
				return 1;
			}
    	});
    	
    	return tasks;
    }
    
    /**
     * A single unpaged request for tasks deleted after afterDate, sent in seconds. Element 0 of
     * the reply is skipped as with the modified lists, and a parse error returns the ids read so
     * far.
     */
    public static ArrayList<String> getDeletedTasks(ToodledoAccountInfo account, long afterDate, String sessionKey, ErrorContext error) {
    	ArrayList<String> uids = new ArrayList<String>();
		ToodledoURL url = new ToodledoURL(account);
		url.setMethod(12); // get deleted tasks
		// Deleted lists filter with after rather than modafter.
		url.addParam(PARAM_AFTER, Long.toString(afterDate/1000));		
        log(url.toString());
        url.addParam(PARAM_KEY, sessionKey);
        JSONObject jo = getJSON(url.toString(), null, "GET", error);
		if (jo != null && jo.has(JSON_ARRAY)) {
			try {
				JSONArray jArray = jo.getJSONArray(JSON_ARRAY);
				if (jArray.length()>0) {
	                for (int i=1; i<jArray.length(); i++) {
	                	uids.add(jArray.getJSONObject(i).getString(JSON_ID));
	    	    	}
				}
			}
			catch (Exception ex) {
				Log.e("PIA3", "", ex);
			}
		}
    	return uids;
    }
    
    public static void addTasks(ContentResolver cr, ToodledoAccountInfo account, ArrayList<ModelToodledoTask> tasks, String sessionKey, ErrorContext error, ItemAddedHandler addTaskHandler) {
    	addEditTasks(cr, account, tasks, sessionKey, error, addTaskHandler, null);
    }

    /**
     * Sends uids in pages of 25 as a JSON array in the tasks parameter, asks deleteTaskHandler for
     * one operation per id the server echoes back, and applies all collected operations in one
     * batch after the last page. A page that fails is skipped without stopping later pages; an
     * empty list returns before any request is made.
     */
    public static void deleteTasks(ContentResolver cr, ToodledoAccountInfo account, ArrayList<String> uids, String sessionKey, ErrorContext error, ItemDeletedHandler deleteTaskHandler) {
    	if (uids.size()==0) return;
    	ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    	int pageNum=0;
    	while (true) {
    		// Append this page of items that need to be deleted:
    		ToodledoURL url = new ToodledoURL(account);
    		url.setMethod(14); // delete tasks
    		JSONArray jArray = new JSONArray();
    		int offset = pageNum*UPLOAD_PAGE_SIZE;
    		// Page bounds with 60 ids: page 0 covers indexes 0–24, page 1 covers 25–49, and page 2
    		// covers 50–59.
    		for (int i=offset; i<uids.size()&&i<offset+UPLOAD_PAGE_SIZE; i++) jArray.put(uids.get(i));
			url.addParam(PARAM_TASKS, jArray.toString());
	        log(url.toString());
	        url.addParam(PARAM_KEY, sessionKey);
	        JSONObject jo = getJSON(url.getUrl(), url.getParams(), "POST", error);
	        if (jo != null && jo.has(JSON_ARRAY)) {
				try {
					jArray = jo.getJSONArray(JSON_ARRAY);
					for (int i=0; i<jArray.length(); i++) {
						try {
							String uid = jArray.getJSONObject(i).getString(JSON_ID);
							// Only ids returned by the server produce operations, so items the
							// server did not confirm get no local change. A malformed entry is
							// skipped on its own.
							if (!TextUtils.isEmpty(uid)) ops.add(deleteTaskHandler.itemDeleted(uid));
						}
						catch (Exception ex) {}
					}
				}
				catch (Exception ex) {
					Log.e("PIA3", "", ex);
				}
	        }
	        // Ends once this page reached the list's end. For 60 ids, 25<60 and 50<60 continue,
	        // while 75>=60 stops.
	        if ((pageNum+1)*UPLOAD_PAGE_SIZE>=uids.size()) break;
	        pageNum++;
    	}
    	if (ops.size()!=0) {
    		try {
    			// One batch covers every page; if it throws, the error is only logged.
    			cr.applyBatch("net.ixsaza.pi3.data", ops);
    		}
    		catch (Exception ex) {
    			Log.e("PIA3", "", ex);
    		}
    	}
    }
    
    public static void editTasks(ContentResolver cr, ToodledoAccountInfo account, ArrayList<ModelToodledoTask> tasks, String sessionKey, ErrorContext error, ItemEditedHandler editTaskHandler) {
    	addEditTasks(cr, account, tasks, sessionKey, error, null, editTaskHandler);
    }
    
    /**
     * Shared by addTasks and editTasks. The add handler takes precedence when both are set, and
     * with neither set it returns before any request. Each page of up to 25 tasks is sent as their
     * toJson objects, and reply entries are matched to tasks by position: the i-th entry is taken
     * as the result for the i-th task sent in that page.
     */
    public static void addEditTasks(ContentResolver cr, ToodledoAccountInfo account, ArrayList<ModelToodledoTask> tasks, String sessionKey, ErrorContext error, ItemAddedHandler addTaskHandler, ItemEditedHandler editTaskHandler) {
    	if (tasks.size()==0) return;
    	ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    	int pageNum=0;
    	while (true) {
    		// Append this page of items that need to be added or edited:
    		ToodledoURL url = new ToodledoURL(account);
    		if (addTaskHandler!=null) url.setMethod(13); // add tasks
    		else if (editTaskHandler!=null) url.setMethod(15); // edit tasks
    		else return;
    		JSONArray jArray = new JSONArray();
    		int offset = pageNum*UPLOAD_PAGE_SIZE;
    		// Page 1 sends tasks 25–49, and so on, using the same bounds as deleteTasks.
    		for (int i=offset; i<tasks.size()&&i<offset+UPLOAD_PAGE_SIZE; i++) jArray.put(tasks.get(i).toJson());
			url.addParam(PARAM_TASKS, jArray.toString());
	        log(url.toString());
	        url.addParam(PARAM_KEY, sessionKey);
	        JSONObject jo = getJSON(url.getUrl(), url.getParams(), "POST", error);
	        if (jo != null && jo.has(JSON_ARRAY)) {
				try {
					jArray = jo.getJSONArray(JSON_ARRAY);
					// Starts at the page's first task. It advances for every reply entry,
					// including entries that throw, so later entries stay aligned with their
					// tasks.
					int taskIndex = pageNum*UPLOAD_PAGE_SIZE;
					for (int i=0; i<jArray.length(); i++) {
						try
						{
							// Guards against a reply with more entries than there are tasks left.
							if (taskIndex<tasks.size()) {
								ModelToodledoTask task = tasks.get(taskIndex);
								String uid = jArray.getJSONObject(i).getString(JSON_ID);
								if (!TextUtils.isEmpty(uid)) {
									// An add records the server id against the local id; an edit
									// needs only the local id.
									if (addTaskHandler!=null) ops.add(addTaskHandler.itemAdded(task.getLocalId(), uid));
									else if (editTaskHandler!=null) ops.add(editTaskHandler.itemEdited(task.getLocalId()));
								}
							}							
						}
						catch (Exception ex) {}
						taskIndex++;
					}
				}
				catch (Exception ex) {
					Log.e("PIA3", "", ex);
				}
	        }
	        // Same page-end test as deleteTasks.
	        if ((pageNum+1)*UPLOAD_PAGE_SIZE>=tasks.size()) break;
	        pageNum++;
    	}
    	if (ops.size()!=0) {
    		try {
    			cr.applyBatch("net.ixsaza.pi3.data", ops);
    		}
    		catch (Exception ex) {
    			Log.e("PIA3", "", ex);
    		}
    	}
    }
    
    /**
     * Same paging and summary-element handling as getModifiedTasks, but with no fields or
     * completed filter and no sorting.
     */
    public static ArrayList<ModelToodledoNote> getModifiedNotes(ToodledoAccountInfo account, long afterDate, String sessionKey, ErrorContext error) {
    	ArrayList<ModelToodledoNote> notes = new ArrayList<ModelToodledoNote>();
    	boolean hasMore = true;
    	int pageNum = 0;
    	while (hasMore) {
    		ToodledoURL url = new ToodledoURL(account);
    		url.setMethod(31); // get modified notes
    		url.addParam(PARAM_MODAFTER, Long.toString(afterDate/1000));
    		url.addParam(PARAM_START, ""+(pageNum*DOWNLOAD_PAGE_SIZE));
    		url.addParam(PARAM_NUM, ""+DOWNLOAD_PAGE_SIZE);
            log(url.toString());
            url.addParam(PARAM_KEY, sessionKey);
            JSONObject jo = getJSON(url.toString(), null, "GET", error);
			if (jo != null && jo.has(JSON_ARRAY)) {
				try {
					JSONArray jArray = jo.getJSONArray(JSON_ARRAY);
					if (jArray.length()>0) {
						JSONObject info = jArray.getJSONObject(0);
						hasMore = (info.getInt(JSON_NUM)+(pageNum*DOWNLOAD_PAGE_SIZE))<info.getInt(JSON_TOTAL);
		                for (int i=1; i<jArray.length(); i++) {
	    	            	notes.add(new ModelToodledoNote(jArray.getJSONObject(i)));
	        	    	}
		                pageNum++; // for next page
					}
					else break;
				}
				catch (Exception ex) {
					Log.e("PIA3", "", ex);
					break;
				}
			}
			else break;
    	}
    	return notes;
    }
    
    /**
     * Mirrors getDeletedTasks for notes; the reply's first element is skipped.
     */
    public static ArrayList<String> getDeletedNotes(ToodledoAccountInfo account, long afterDate, String sessionKey, ErrorContext error) {
    	ArrayList<String> uids = new ArrayList<String>();
		ToodledoURL url = new ToodledoURL(account);
		url.setMethod(32); // get deleted notes
		url.addParam(PARAM_AFTER, Long.toString(afterDate/1000));		
        log(url.toString());
        url.addParam(PARAM_KEY, sessionKey);
        JSONObject jo = getJSON(url.toString(), null, "GET", error);
		if (jo != null && jo.has(JSON_ARRAY)) {
			try {
				JSONArray jArray = jo.getJSONArray(JSON_ARRAY);
				if (jArray.length()>0) {
	                for (int i=1; i<jArray.length(); i++) {
	                	uids.add(jArray.getJSONObject(i).getString(JSON_ID));
	    	    	}
				}
			}
			catch (Exception ex) {
				Log.e("PIA3", "", ex);
			}
		}
    	return uids;
    }
    
    public static void addNotes(ContentResolver cr, ToodledoAccountInfo account, ArrayList<ModelToodledoNote> notes, String sessionKey, ErrorContext error, ItemAddedHandler addNoteHandler) {
    	addEditNotes(cr, account, notes, sessionKey, error, addNoteHandler, null);
    }

    /**
     * Mirrors deleteTasks, sending each page of ids under the notebooks parameter.
     */
    public static void deleteNotes(ContentResolver cr, ToodledoAccountInfo account, ArrayList<String> uids, String sessionKey, ErrorContext error, ItemDeletedHandler deleteNotesHandler) {
    	if (uids.size()==0) return;
    	ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    	int pageNum=0;
    	while (true) {
    		// Append this page of items that need to be deleted:
    		ToodledoURL url = new ToodledoURL(account);
    		url.setMethod(34); // delete notes
    		JSONArray jArray = new JSONArray();
    		int offset = pageNum*UPLOAD_PAGE_SIZE;
    		for (int i=offset; i<uids.size()&&i<offset+UPLOAD_PAGE_SIZE; i++) jArray.put(uids.get(i));
			url.addParam(PARAM_NOTES, jArray.toString());
	        log(url.toString());
	        url.addParam(PARAM_KEY, sessionKey);
	        JSONObject jo = getJSON(url.getUrl(), url.getParams(), "POST", error);
	        if (jo != null && jo.has(JSON_ARRAY)) {
				try {
					jArray = jo.getJSONArray(JSON_ARRAY);
					for (int i=0; i<jArray.length(); i++) {
						try {
							String uid = jArray.getJSONObject(i).getString(JSON_ID);
							if (!TextUtils.isEmpty(uid)) ops.add(deleteNotesHandler.itemDeleted(uid));
						}
						catch (Exception ex) {}
					}
				}
				catch (Exception ex) {
					Log.e("PIA3", "", ex);
				}
	        }
	        if ((pageNum+1)*UPLOAD_PAGE_SIZE>=uids.size()) break;
	        pageNum++;
    	}
    	if (ops.size()!=0) {
    		try {
    			cr.applyBatch("net.ixsaza.pi3.data", ops);
    		}
    		catch (Exception ex) {
    			Log.e("PIA3", "", ex);
    		}
    	}
    }
    
    public static void editNotes(ContentResolver cr, ToodledoAccountInfo account, ArrayList<ModelToodledoNote> notes, String sessionKey, ErrorContext error, ItemEditedHandler editTaskHandler) {
    	addEditNotes(cr, account, notes, sessionKey, error, null, editTaskHandler);
    }
    
    /**
     * Mirrors addEditTasks for notes: the add handler wins, pages of 25 go under the notebooks
     * parameter, and reply entries are matched to notes by position within the page.
     */
    public static void addEditNotes(ContentResolver cr, ToodledoAccountInfo account, ArrayList<ModelToodledoNote> notes, String sessionKey, ErrorContext error, ItemAddedHandler addNoteHandler, ItemEditedHandler editTaskHandler) {
    	if (notes.size()==0) return;
    	ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    	int pageNum=0;
    	while (true) {
    		// Append this page of items that need to be added or edited:
    		ToodledoURL url = new ToodledoURL(account);
    		if (addNoteHandler!=null) url.setMethod(33); // add notes
    		else if (editTaskHandler!=null) url.setMethod(35); // edit notes
    		else return;
    		JSONArray jArray = new JSONArray();
    		int offset = pageNum*UPLOAD_PAGE_SIZE;
    		for (int i=offset; i<notes.size()&&i<offset+UPLOAD_PAGE_SIZE; i++) jArray.put(notes.get(i).toJson());
			url.addParam(PARAM_NOTES, jArray.toString());
	        log(url.toString());
	        url.addParam(PARAM_KEY, sessionKey);
	        JSONObject jo = getJSON(url.getUrl(), url.getParams(), "POST", error);
	        if (jo != null && jo.has(JSON_ARRAY)) {
				try {
					jArray = jo.getJSONArray(JSON_ARRAY);
					int noteIndex = pageNum*UPLOAD_PAGE_SIZE;
					for (int i=0; i<jArray.length(); i++) {
						try {
							if (noteIndex<notes.size()) {
								ModelToodledoNote note = notes.get(noteIndex);
								String uid = jArray.getJSONObject(i).getString(JSON_ID);
								if (!TextUtils.isEmpty(uid)) {
									if (addNoteHandler!=null) ops.add(addNoteHandler.itemAdded(note.getLocalId(), uid));
									else if (editTaskHandler!=null) ops.add(editTaskHandler.itemEdited(note.getLocalId()));
								}
							}							
						}
						catch (Exception ex) {}
						noteIndex++;
					}
				}
				catch (Exception ex) {
					Log.e("PIA3", "", ex);
				}
	        }
	        if ((pageNum+1)*UPLOAD_PAGE_SIZE>=notes.size()) break;
	        pageNum++;
    	}
    	if (ops.size()!=0) {
    		try {
    			cr.applyBatch("net.ixsaza.pi3.data", ops);
    		}
    		catch (Exception ex) {
    			Log.e("PIA3", "", ex);
    		}
    	}
    }
    
    /**
     * Unlike the task and note lists, this reply is read with no summary element, so every array
     * entry becomes a folder. An error partway through returns the folders read so far.
     */
    public static ArrayList<ModelToodledoFolder> getFolders(ToodledoAccountInfo account, String sessionKey, ErrorContext error) {
    	ArrayList<ModelToodledoFolder> folders = new ArrayList<ModelToodledoFolder>();
		ToodledoURL url = new ToodledoURL(account);
		url.setMethod(5); // get folders
        url.addParam(PARAM_KEY, sessionKey);
        JSONObject jo = getJSON(url.toString(), null, "GET", error);
		if (jo != null && jo.has(JSON_ARRAY)) {
			try {
				JSONArray jArray = jo.getJSONArray(JSON_ARRAY);
                for (int i=0; i<jArray.length(); i++) {
                	folders.add(new ModelToodledoFolder(jArray.getJSONObject(i)));
    	    	}
			}
			catch (Exception ex) {
			}
		}
    	return folders;
    }
    
    /**
     * True only when the reply's deleted value equals the requested id. A missing key, a different
     * id or a failed request gives false.
     */
    public static boolean deleteFolder(ToodledoAccountInfo account, String serverRemoteUid, String sessionKey, ErrorContext error) {
    	ToodledoURL url = new ToodledoURL(account);
    	url.setMethod(20); // delete folder
    	url.addParam(PARAM_ID, serverRemoteUid);		
        url.addParam(PARAM_KEY, sessionKey);
        JSONObject jo = getJSON(url.toString(), null, "GET", error);
		if (jo != null) {
			try {
				// String equality, so the reply must echo the id in exactly the form it was sent.
				if (jo.getString(JSON_DELETED).equals(serverRemoteUid)) return true;
			}
			catch (Exception ex) {
			}
		}
		return false;
    }

    /**
     * Each name/value pair becomes a request parameter. Returns the id of the first entry in the
     * reply array, or null on any failure.
     */
    public static String addFolder(ToodledoAccountInfo account, ArrayList<BasicNameValuePair> values, String sessionKey, ErrorContext error) {
    	ToodledoURL url = new ToodledoURL(account);
    	url.setMethod(7); // add folder
    	for (BasicNameValuePair item : values) url.addParam(item.getName(), item.getValue());
        url.addParam(PARAM_KEY, sessionKey);
        JSONObject jo = getJSON(url.toString(), null, "GET", error);
		if (jo != null) {
			try {
				// This works because getJSON wraps a plain-array reply under the array key.
				return jo.getJSONArray(JSON_ARRAY).getJSONObject(0).getString(JSON_ID);				
			}
			catch (Exception ex) {
			}
		}
		return null;
    }
    
    /**
     * True when the first reply entry carries an id; the id's value is not compared with anything.
     */
    public static boolean editFolder(ToodledoAccountInfo account, ArrayList<BasicNameValuePair> values, String sessionKey, ErrorContext error) {
    	ToodledoURL url = new ToodledoURL(account);
    	url.setMethod(9); // edit folder
    	for (BasicNameValuePair item : values) url.addParam(item.getName(), item.getValue());
        url.addParam(PARAM_KEY, sessionKey);
        JSONObject jo = getJSON(url.toString(), null, "GET", error);
		if (jo != null) {
			try {
				return jo.getJSONArray(JSON_ARRAY).getJSONObject(0).has(JSON_ID);				
			}
			catch (Exception ex) {
			}
		}
		return false;
    }
    
    /**
     * Same as getFolders, but for contexts: every entry is read, with no summary element.
     */
    public static ArrayList<ModelToodledoContext> getContexts(ToodledoAccountInfo account, String sessionKey, ErrorContext error) {
    	ArrayList<ModelToodledoContext> contexts = new ArrayList<ModelToodledoContext>();
		ToodledoURL url = new ToodledoURL(account);
		url.setMethod(6); // get contexts
        url.addParam(PARAM_KEY, sessionKey);
        JSONObject jo = getJSON(url.toString(), null, "GET", error);
		if (jo != null && jo.has(JSON_ARRAY)) {
			try {
				JSONArray jArray = jo.getJSONArray(JSON_ARRAY);
                for (int i=0; i<jArray.length(); i++) {
                	contexts.add(new ModelToodledoContext(jArray.getJSONObject(i)));
    	    	}
			}
			catch (Exception ex) {
			}
		}
    	return contexts;
    }
    
    /**
     * Same check as deleteFolder: true only when the echoed deleted value equals serverRemoteUid.
     */
    public static boolean deleteContext(ToodledoAccountInfo account, String serverRemoteUid, String sessionKey, ErrorContext error) {
    	ToodledoURL url = new ToodledoURL(account);
    	url.setMethod(21); // delete context
    	url.addParam(PARAM_ID, serverRemoteUid);		
        url.addParam(PARAM_KEY, sessionKey);
        JSONObject jo = getJSON(url.toString(), null, "GET", error);
		if (jo != null) {
			try {
				if (jo.getString(JSON_DELETED).equals(serverRemoteUid)) return true;
			}
			catch (Exception ex) {
			}
		}
		return false;
    }

    /**
     * Same as addFolder: returns the first reply entry's id, or null.
     */
    public static String addContext(ToodledoAccountInfo account, ArrayList<BasicNameValuePair> values, String sessionKey, ErrorContext error) {
    	ToodledoURL url = new ToodledoURL(account);
    	url.setMethod(8); // add context
    	for (BasicNameValuePair item : values) url.addParam(item.getName(), item.getValue());
        url.addParam(PARAM_KEY, sessionKey);
        JSONObject jo = getJSON(url.toString(), null, "GET", error);
		if (jo != null) {
			try {
				return jo.getJSONArray(JSON_ARRAY).getJSONObject(0).getString(JSON_ID);				
			}
			catch (Exception ex) {
			}
		}
		return null;
    }
    
    /**
     * Same as editFolder: true when the first reply entry has an id.
     */
    public static boolean editContext(ToodledoAccountInfo account, ArrayList<BasicNameValuePair> values, String sessionKey, ErrorContext error) {
    	ToodledoURL url = new ToodledoURL(account);
    	url.setMethod(10); // edit context
    	for (BasicNameValuePair item : values) url.addParam(item.getName(), item.getValue());
        url.addParam(PARAM_KEY, sessionKey);
        JSONObject jo = getJSON(url.toString(), null, "GET", error);
		if (jo != null) {
			try {
				return jo.getJSONArray(JSON_ARRAY).getJSONObject(0).has(JSON_ID);				
			}
			catch (Exception ex) {
			}
		}
		return false;
    }
    
    /**
     * Sends one request with a fresh client and returns the reply as a JSONObject, or null. An
     * exception, such as a 200 reply without a Date header, reports a fatal error. A server
     * errorCode is reported by parseError and also yields null.
     */
    public static JSONObject getJSON(String url, String params, String action, ErrorContext error) {
    	JSONObject response = null;
    	HttpClient httpclient = null;
    	try {
	        httpclient = new DefaultHttpClient();
	        HttpUriRequest request = null;
	        if (action.equals("GET"))
	        	request = new HttpGet(url);
	        else if (action.equals("PUT"))
	        	request = new HttpPut(url);
	        else if (action.equals("POST"))
	        	request = new HttpPost(url);
	        else if (action.equals("DELETE"))
	        	request = new HttpDelete(url);
	        // Only PUT and POST carry a body, and only when params is non-null. GET and DELETE
	        // callers must put everything in the URL.
	        if (request!=null && request instanceof HttpEntityEnclosingRequest && params!=null) {
	        	HttpEntityEnclosingRequest eeRequest = ((HttpEntityEnclosingRequest)request);
	            StringEntity entity = new StringEntity(params); 
	            entity.setContentEncoding("UTF-8");  
	            // params is sent as is, so it must already be form-encoded text.
	            entity.setContentType("application/x-www-form-urlencoded");  
	            eeRequest.setEntity(entity);  
	        }
	        HttpResponse httpResponse = httpclient.execute((request));
	        // Only a 200 reply is read; any other status returns null without reporting anything
	        // to error. The Date header is parsed before the body, so the server time updates even
	        // when the reply turns out to carry an errorCode.
	        if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	        	// Get date from the response:
	        	mLastResponseDateTime = timeFormat.parse(httpResponse.getFirstHeader("Date").getValue()).getTime();
	        	// Process the json reply:
	            BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
	            // Lines are rejoined with newlines, which is harmless to the JSON parsers below.
	            StringBuilder builder = new StringBuilder();
	            for (String line = null; (line = reader.readLine()) != null;) {
	                builder.append(line).append("\n");
	            }
	            reader.close();
	            PI.log("TDLD "+builder.toString());
            	// The body is kept as a string because it may have to be tokenized a second time.
            	JSONTokener tokener = new JSONTokener(builder.toString());
	            try {
	            	JSONObject json = new JSONObject(tokener);
	            	// A reply object with errorCode is reported and dropped, so callers see null
	            	// just as they would for a failed request.
	            	if (json!=null&&parseError(json, error)) response = json;	            	
	            }
	            catch (JSONException ex) {
	            	// Not an object, the reply is a plain array:
	            	tokener = new JSONTokener(builder.toString());
	            	JSONArray jsona = new JSONArray(tokener);
	                if (jsona!=null) {
	                	response = new JSONObject();
	                	// Wrapped under the same key as JSON_ARRAY, so the list readers treat both
	                	// reply shapes alike.
	                	response.put("array", jsona);
	            	}
	            }
	        }
    	}
    	catch (Exception ex) {
    		Log.e("PIA3", "", ex);
    		error.reportError();
    	}
    	finally {
    		// Each call creates its own client and shuts it down here, so no connection is reused
    		// between requests.
    		if (httpclient != null) httpclient.getConnectionManager().shutdown();
    	}
        return response;
    }
    
    /**
     * Returns true when the reply carries no errorCode. Otherwise it records the code and
     * errorDesc as a fatal error and returns false. A missing errorDesc throws JSONException,
     * which getJSON's array fallback then catches.
     */
    public static boolean parseError(JSONObject json, ErrorContext errors) throws JSONException {
    	if (json.has(JSON_ERROR)) {
    		errors.reportError(json.getInt(JSON_ERROR), true, json.getString(JSON_ERROR_DESC));
    		return false;
    	}
    	return true;
    }
    
    /**
     * Each handler returns the local ContentProviderOperation for one item the server confirmed.
     * The upload and delete methods collect these and apply them in one batch.
     */
    public static interface ItemAddedHandler {
    	public ContentProviderOperation itemAdded(long localId, String uid);
	}
	
    /**
     * Receives only the local id, since an edit keeps the existing server id.
     */
    public static interface ItemEditedHandler {
    	public ContentProviderOperation itemEdited(long localId);
	}

    /**
     * Receives the server id that the reply echoed back.
     */
    public static interface ItemDeletedHandler {
    	public ContentProviderOperation itemDeleted(String uid);
    }
    
    /**
     * Each report overwrites the previous code, fatal flag and message, so only the latest report
     * remains; isFatal reads the flag.
     */
    public static class ErrorContext
    {
    	// Result Code:
    	public int mErrorCode=0;
    	// Internal error id:
    	public int mErrorId=0;
    	// Whether the error is fatal:
    	public boolean mFatalError=false;
    	// Error message:
    	public String mError=null;
    	// Whether the error was reported by the server:
    	public boolean mErrorFromServer=false;
    	
    	/**
    	 * Used for local exceptions in getJSON. It only sets the fatal flag, leaving mErrorCode
    	 * and mError as they were.
    	 */
    	public void reportError() {
    		mFatalError = true;
    	}
    	
    	/**
    	 * Records the code and flag with an empty message.
    	 */
    	public void reportError(int code, boolean fatal) {
    		reportError(code,fatal,"");
    	}
    	
    	public void reportError(int code, boolean fatal, String customMessage) {
    		mErrorCode = code;
			mFatalError = fatal;
			mError = customMessage;
    		Log.w("PIA3", "Error occured: code="+code+", fatal = "+fatal+", custom message: "+customMessage);
    	}
    	
    	/**
    	 * Callers can check this after any call to tell a fatal failure apart from an empty
    	 * result.
    	 */
    	public boolean isFatal() { return mFatalError; }
    }
}
