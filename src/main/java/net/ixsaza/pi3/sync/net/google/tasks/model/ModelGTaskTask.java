package net.ixsaza.pi3.sync.net.google.tasks.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;

import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3.sync.net.google.tasks.GTaskSyncEngine;
import net.ixsaza.pi3contract.provider.PIContract.PITaskEntity;
import net.ixsaza.pi3contract.provider.PIContract.PITasks;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;
import net.ixsaza.pi3contract.shared.SyncUtils;

public class ModelGTaskTask {
	private static final String _INVALID_ID_ = "_invalid_id_";
	
	public static final String[] PROJECTION_TASK = {
		"_id",
		"dirty",
		"_sync_id",
		"title",
		"endDate",
		"endDateWithTime",
		"folderId",
		"note",
		"completed",
		"parentId"
	};
		
	private static final String STATUS_NEEDS_ACTION = "needsAction";
	private static final String STATUS_COMPLETED = "completed";

	public Task mTask;
	public String mTaskList;
	public String mOldTaskList;
	public long mLocalId;
	public long mLocalParentId;
	
	public ModelGTaskTask(Task task, String taskList, String oldTaskList, long localId, long localParentId) {
		mTask = task;
		mTaskList = taskList;
		mOldTaskList = oldTaskList;
		mLocalId = localId;
		mLocalParentId = localParentId;
	}

	/*
	 * Converts the device version of a task to the server version
	 */
	public static ModelGTaskTask deviceToServer(GTaskSyncEngine parent, ContentValues cv) {
		// parentId, _id, endDate, completed and folderId must be present, because a null would
		// throw when unboxed to long.
		long localParentId = cv.getAsLong("parentId");
		long localId = cv.getAsLong("_id");
		
		Task server = new Task();
		
		// basic
		server.setTitle(cv.getAsString("title"));
		
		// parent
		if(localParentId != 0) {
			String parentUid = getSyncIdById(parent.mCtx, PITasks.CONTENT_URI, localParentId);
			if(TextUtils.isEmpty(parentUid)) {
				// A parent without a sync id has not reached the server yet. The marker sends this
				// task to tasksToAddLater in syncTasks, so it is inserted only after its parent.
				parentUid = _INVALID_ID_;
			}
			server.setParent(parentUid);
		} else {
			server.setParent(null);
		}
		
		// correct the offset here
		TimeZone tz = TimeZone.getDefault();
		
		// due
		long endDate = cv.getAsLong("endDate");
		if(endDate==0) {
			server.setDue(null);
		} else {
			// Shifts the instant by the local offset so the local calendar date survives as a UTC
			// date. With UTC+2, local midnight on the 5th is 22:00 UTC on the 4th; adding 2 hours
			// gives 00:00 UTC on the 5th.
			server.setDue(new DateTime(endDate + tz.getOffset(endDate), 0));
		}

		// status
		long completedDate = cv.getAsLong("completed");
		if(completedDate != 0) {
			server.setStatus(STATUS_COMPLETED);
			server.setCompleted(new DateTime(completedDate, 0));
		} else {
			server.setStatus(STATUS_NEEDS_ACTION);
			server.setCompleted(null);
		}

		// note
		String notes = cv.getAsString("note");
		server.setNotes((TextUtils.isEmpty(notes) ? null : UtilsText.formatCS(notes).toString())); 

		// find out what task list this actually belongs in
		long folderId = cv.getAsLong("folderId");
		String taskList = "@default";
		// A folder with no matching task list falls back to "@default".
		if(folderId != 0 && parent.mFolderIndex.containsValue(folderId)) {
			taskList = parent.mFolderIndex.getKeyByValue(folderId);
		}
		
		// where is it now?
		// also check if this task has already been synced with the server (i.e. has an "id")
		String syncId = cv.getAsString("_sync_id");
		String oldTaskList = null;
		if(!TextUtils.isEmpty(syncId)) {
			// _sync_id has the form "taskList,taskId". Any other number of parts is treated as not
			// yet synced.
			String[] syncIds = syncId.split(",");
			if(syncIds.length==2) {
				oldTaskList = syncIds[0];
				// The default list is stored as "@default" so it compares equal to the taskList
				// chosen above.
				if(parent.mDefaultTaskList != null && parent.mDefaultTaskList.getId().equals(oldTaskList)) {
					oldTaskList = "@default";
				}
				server.setId(syncIds[1]);
			}
		}
		
		return new ModelGTaskTask(server, taskList, oldTaskList, localId, localParentId);
	}
	
	/*
	 * Returns the server's version of a task in a ContentValues for device use
	 */
	public static ContentValues serverToDevice(GTaskSyncEngine parent, Task server, long localId) {
		ContentValues cv = new ContentValues();
		cv.put("title", server.getTitle());
		TimeZone tz = TimeZone.getDefault();
		
		// parent
		String serverParentId = server.getParent();
		if(!TextUtils.isEmpty(serverParentId)) {
			cv.put("parentId", getIdBySyncId(parent.mCtx, PITasks.CONTENT_URI, serverParentId));
		} else {
			cv.put("parentId", 0);
		}
		
		// due
		if(server.getDue() != null) {
			long date = server.getDue().getValue();

			// The server's due value carries only the date. If the local task has an
			// end date with a time, its time of day is kept and only the date is taken
			// from the server.
			
			// correct for the time zone offset
			date = date - tz.getOffset(date); 
			
			if(localId!=0) {
				ParcelableEntity task = PIContractUtils.getTask(parent.mCtx, new String[] {"_id", "endDate", "endDateWithTime"}, localId);
				if(task != null) {
					long deviceDate = task.getEntityValues().getAsLong("endDate");
					boolean endDateTime = task.getEntityValues().getAsInteger("endDateWithTime") != 0;
					
					// compare end dates
					if(deviceDate != 0 && endDateTime) {
						Time time = new Time();
						time.set(deviceDate);

						Time serverTime = new Time();
						serverTime.set(date);
						
						// Takes only year, month and day from the server and keeps the local time
						// of day. normalize(true) ignores the DST flag and recomputes it for the
						// new date.
						time.year = serverTime.year;
						time.month = serverTime.month;
						time.monthDay = serverTime.monthDay;
						
						date = time.normalize(true);
					}
				}
			}
			
			cv.put("endDate", date);
		} else {
			cv.put("endDate", 0);
		}
		
		// status
		if(server.getStatus() != null && server.getStatus().equals(STATUS_COMPLETED) && server.getCompleted() != null) {
			cv.put("completed", server.getCompleted().getValue());
		} else {
			cv.put("completed", 0);
		}
		
		// notes
		cv.put("note", server.getNotes());
		
		// find out what folder this task list actually belongs in
		long folderId = 0;
		String taskList = "@default";
		if(parent.mTaskListIndex.containsKey(server.getId())) {
			taskList = parent.mTaskListIndex.get(server.getId());
			if(!(parent.mDefaultTaskList != null && taskList.equals(parent.mDefaultTaskList.getId())) && parent.mFolderIndex.containsKey(taskList)) {
				folderId = parent.mFolderIndex.get(taskList);
			}
		}
		cv.put("folderId", folderId);
		
		// not dirty
		cv.put("dirty", 0);
		
		// sync id
		cv.put("_sync_id", taskList + "," + server.getId());

		return cv;
	}

	/*
	 * Returns whether or not the task is in a different task list than it was before
	 */
	public static boolean needsRecreation(GTaskSyncEngine parent, ContentValues cv) {
		boolean needsRecreation = false;
		String syncId = cv.getAsString("_sync_id");
		
		if(!TextUtils.isEmpty(syncId)) {
			String[] syncIds = syncId.split(",");
			if(syncIds.length==2) {
				String oldTaskList = syncIds[0];
				// True only for a synced task whose stored list differs from the list its folder
				// maps to now.
				String newTaskList = parent.folderIdToTaskList(cv.getAsLong("folderId"));
				if(!oldTaskList.equals(newTaskList)) {
					needsRecreation = true;
				}
			}
		}
		
		return needsRecreation;	
	}
	
	/*
	 * Synchronizes Google server tasks to the Pi3 Tasks calendar
	 */
	public static void syncTasks(GTaskSyncEngine parent) throws IOException {
		ContentResolver cr = parent.mCtx.getContentResolver();
		
		// find out if this is a first sync
		boolean firstSync = (parent.mAccount.mLastServerChange==0);
		ArrayList<Task> serverTasks = new ArrayList<Task>();
		ArrayList<Task> serverDeletedTasks = new ArrayList<Task>();
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		ArrayList<ModelGTaskTask> tasksToMove = new ArrayList<ModelGTaskTask>();
		ArrayList<ModelGTaskTask> tasksToAddLater = new ArrayList<ModelGTaskTask>();
		ArrayList<ModelGTaskTask> tasksToAddFirst = new ArrayList<ModelGTaskTask>();
		ContentValues deviceCV;
		BatchRequest batch;
		ModelGTaskTask newServerTask;
		Uri uri;
		
		// get the server's delta
		getTasksModifiedDeletedAfter(parent, parent.mAccount.mLastServerChange, serverTasks, serverDeletedTasks);
		
		// get device's additions
		ArrayList<ParcelableEntity> modifiedTasks = SyncUtils.getModifiedTasks(cr, PROJECTION_TASK, parent.mAccount.mTaskCalendarId);
		for(ParcelableEntity entity : modifiedTasks) {
			deviceCV = entity.getEntityValues();
			// Only rows that never got a sync id count as additions here. Modified rows that are
			// already synced are handled after the server delta is applied.
			if(TextUtils.isEmpty(deviceCV.getAsString("_sync_id"))) {
				ModelGTaskTask model = deviceToServer(parent, deviceCV);
				tasksToMove.add(model);
				if(_INVALID_ID_.equals(model.mTask.getParent())) {
					tasksToAddLater.add(model);
				} else {
					tasksToAddFirst.add(model);
				}
			}
		}

		// perform device additions whose parent is already known on the server
		batch = parent.mClient.batch();
		for(ModelGTaskTask task : tasksToAddFirst) {
			parent.mClient.tasks().insert(task.mTaskList, task.mTask).queue(batch, 
				new InsertCallback(task.mLocalId, task.mTaskList, operations));
		}

		// push them to the server so we get their Ids, then update their parent Id of device tasks
		if(tasksToAddLater.size() != 0) {
			// Executing the batch runs the InsertCallbacks, and applying their operations writes
			// the parents' new sync ids locally. updateParentId needs those ids, so this must
			// happen before it.
			applyChanges(cr, batch, operations);
			operations.clear();
			batch = parent.mClient.batch();
			
			// update their parent tasks and queue up those changes
			updateParentId(parent, tasksToAddLater);
			
			// perform device additions that have a parent (we don't know their parent's ID yet)
			for(ModelGTaskTask task : tasksToAddLater) {
				parent.mClient.tasks().insert(task.mTaskList, task.mTask).queue(batch, 
					new InsertCallback(task.mLocalId, task.mTaskList, operations));
			}
		}	

		// move the added tasks under their parents
		if(tasksToMove.size() != 0) {
			applyChanges(cr, batch, operations);
			operations.clear();
			batch = parent.mClient.batch();
			
			for(ModelGTaskTask task : tasksToMove) {
				String parentId;
				try {
					parentId = task.mTask.getParent();
					// A failure while queuing one move is logged and does not stop the remaining
					// moves.
					parent.mClient.tasks().move(task.mTaskList, getSyncIdById(parent.mCtx, PITasks.CONTENT_URI, task.mLocalId)).setParent(parentId).queue(batch, new EmptyCallback());
				} catch (Exception e) {
					Log.i("PIA3", "Task move exception", e);
				}
			}
		}
		
		// get device's deletions if this isn't a first sync
		if(!firstSync) {
			ArrayList<String> deviceDeleted = SyncUtils.getDeletedTasks(cr, parent.mAccount.mTaskCalendarId);
			for(String uid : deviceDeleted) {
				String[] ids = uid.split(",");
				if(ids.length==2) {
					parent.mClient.tasks().delete(ids[0], ids[1]).queue(batch, 
						new DeleteCallback(ids[1], operations, parent.mAccount.mTaskCalendarId));
				}
			}
		}
		
		// perform satisfied requests
		boolean childTasksStarted = false;
		for(Task serverTask : serverTasks) {
			// flush changes before child tasks
			if(!childTasksStarted && !TextUtils.isEmpty(serverTask.getParent())) {
				childTasksStarted = true;
				applyChanges(cr, batch, operations);
				operations.clear();
				batch = parent.mClient.batch();
			}
			
			// see if this task exists locally
			Cursor c = cr.query(PITasks.CONTENT_URI, PROJECTION_TASK, 
					"_sync_id LIKE ? AND calendar_id=" + parent.mAccount.mTaskCalendarId, new String[] {"%," + serverTask.getId()}, null);
			if(c!=null) {
				long id = 0;
				ParcelableEntityIterator i = PITaskEntity.newEntityIterator(c, null);
				if(i.hasNext()) {
					ParcelableEntity deviceTask = i.next();
					deviceCV = deviceTask.getEntityValues();
					id = deviceCV.getAsLong("_id");
					
					// entry exists on the device!
					if(deviceCV.getAsInteger("dirty")!=0) {
						// entry has also been updated locally -- conflict! 
						// task list changes override other changes
						newServerTask = deviceToServer(parent, deviceCV);
						// mTaskListIndex is filled for every server task in
						// getTasksModifiedDeletedAfter. The task list a task belongs to is not
						// changed by update, so a list change becomes a delete in the old list and
						// an insert in the new one. The default list is compared as "@default", as
						// deviceToServer names it.
						String serverTaskList = parent.mTaskListIndex.get(serverTask.getId());
						if(parent.mDefaultTaskList != null && parent.mDefaultTaskList.getId().equals(serverTaskList)) {
							serverTaskList = "@default";
						}
						if(!serverTaskList.equals(newServerTask.mTaskList)) {
							parent.mClient.tasks().delete(parent.mTaskListIndex.get(serverTask.getId()), serverTask.getId())
								.queue(batch, new DeleteCallback(serverTask.getId(), operations, parent.mAccount.mTaskCalendarId));
							// A null id lets the server assign a new one. InsertCallback then
							// stores the new id in this row's _sync_id.
							newServerTask.mTask.setId(null);
							parent.mClient.tasks().insert(newServerTask.mTaskList, newServerTask.mTask).queue(batch, 
								new InsertCallback(newServerTask.mLocalId, newServerTask.mTaskList, operations));
						} else {
							parent.mClient.tasks().update(newServerTask.mTaskList, newServerTask.mTask.getId(), newServerTask.mTask)
								.queue(batch, new UpdateCallback(newServerTask.mLocalId, operations));
						}
					} else {
						// entry has not been updated locally -- 
						deviceCV = serverToDevice(parent, serverTask, id);
						deviceCV.put("calendar_id", parent.mAccount.mTaskCalendarId);
						uri = PITasks.CONTENT_URI.buildUpon().appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true").appendPath(id + "").build();
						operations.add(ContentProviderOperation.newUpdate(uri).withValues(deviceCV).build());
					}
				}
				i.close();
				
				// if entry does not exist locally, create it
				if(id == 0) {
					deviceCV = serverToDevice(parent, serverTask, id);
					deviceCV.put("calendar_id", parent.mAccount.mTaskCalendarId);
					operations.add(ContentProviderOperation.newInsert(PITasks.CONTENT_URI).withValues(deviceCV).build());
				}
			}
		}
		
		// delete tasks locally that are no longer on the server
		if(!firstSync) {
			for(Task serverTask : serverDeletedTasks) {
				uri = PITasks.CONTENT_URI.buildUpon().appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true").build();
				operations.add(ContentProviderOperation.newDelete(uri).withSelection("_sync_id LIKE ? AND calendar_id=" + parent.mAccount.mTaskCalendarId, new String[] {"%," + serverTask.getId()}).build());
			}
		}

		// flush changes
		applyChanges(cr, batch, operations);
		operations.clear();
		batch = parent.mClient.batch();
		
		// get device's modifications
		ArrayList<ParcelableEntity> deviceModified = SyncUtils.getModifiedTasks(cr, PROJECTION_TASK, parent.mAccount.mTaskCalendarId);
		if(deviceModified.size() == 0) {
			return;
		}

		tasksToMove = new ArrayList<ModelGTaskTask>();
		
		for(ParcelableEntity deviceModel : deviceModified) {
			ModelGTaskTask model = deviceToServer(parent, deviceModel.getEntityValues());
			// Tasks without a server id were inserted earlier in this sync and are skipped here.
			if(!TextUtils.isEmpty(model.mTask.getId())) {
				tasksToMove.add(model);
				// A null mOldTaskList means the old list could not be read from _sync_id, so the
				// task is updated in place.
				if(model.mOldTaskList != null && !model.mOldTaskList.equals(model.mTaskList)) {
					// delete and re-create it in the new task list
					parent.mClient.tasks().delete(model.mOldTaskList, model.mTask.getId()).queue(batch, 
						new DeleteCallback(model.mTask.getId(), operations, parent.mAccount.mTaskCalendarId));
					model.mTask.setId(null);
					parent.mClient.tasks().insert(model.mTaskList, model.mTask).queue(batch, 
						new InsertCallback(model.mLocalId, model.mTaskList, operations));
				} else {
					parent.mClient.tasks().update(model.mTaskList, model.mTask.getId(), model.mTask).queue(batch, 
						new UpdateCallback(model.mLocalId, operations));
				}
			}
		}
		
		if(tasksToMove.size() != 0) {
			applyChanges(cr, batch, operations);
			operations.clear();
			batch = parent.mClient.batch();
			
			for(ModelGTaskTask task : tasksToMove) {
				String parentId;
				try {
					parentId = task.mTask.getParent();
					parent.mClient.tasks().move(task.mTaskList, getSyncIdById(parent.mCtx, PITasks.CONTENT_URI, task.mLocalId)).setParent(parentId).queue(batch, new EmptyCallback());
				} catch (Exception e) {
					Log.i("PIA3", "Task move exception", e);
				}
			}
		}
		
		// apply changes
		applyChanges(cr, batch, operations);
	}
	
	private static void updateParentId(GTaskSyncEngine parent, ArrayList<ModelGTaskTask> list) {
		for(ModelGTaskTask task : list) {
			task.mTask.setParent(getSyncIdById(parent.mCtx, PITasks.CONTENT_URI, task.mLocalParentId));
		}
		
	}

	/*
	 * Gets tasks modified after the specified date and sorts parents to the front of the list
	 */
	public static void getTasksModifiedDeletedAfter(final GTaskSyncEngine parent, long date, final ArrayList<Task> modified, final ArrayList<Task> deleted) throws IOException {
		// set up the date
		final DateTime dt = new DateTime(date, 0);

		BatchRequest batch = parent.mClient.batch();
		
		// perform a delta query on every task list
		for(final TaskList taskList : parent.mTaskLists) {
			final Tasks.TasksOperations.List tasksRequest = parent.mClient.tasks().list(taskList.getId());
			// Each list is read page by page, with each request capped at 10000 items.
			tasksRequest.setMaxResults(10000L);
			tasksRequest.setUpdatedMin(dt.toStringRfc3339());
			tasksRequest.setShowCompleted(true);
			// Deleted entries are requested only after an earlier sync. A first sync has nothing
			// local to remove.
			tasksRequest.setShowDeleted(date>0);
			
			class TaskListCallback extends JsonBatchCallback<com.google.api.services.tasks.model.Tasks> {
				TaskList mTaskList;
				
				public TaskListCallback(TaskList taskList) {
					super();
					mTaskList = taskList;
				}
		
				@Override
				public void onSuccess(com.google.api.services.tasks.model.Tasks tasks, HttpHeaders responseHeaders) throws IOException {
					if(tasks != null && tasks.getItems() != null) {
						for(Task task : tasks.getItems()) {
							// Tasks with an empty title are dropped entirely and are not recorded
							// in mTaskListIndex.
							if(task.getTitle()==null || task.getTitle().length()==0) {
								continue;

							}
							if(task.getDeleted()!=null && task.getDeleted()) {
								deleted.add(task);							
							} else {
								modified.add(task);
							}
							parent.mTaskListIndex.put(task.getId(), mTaskList.getId());
						}
					}
					if(tasks != null && !TextUtils.isEmpty(tasks.getNextPageToken())) {
						tasksRequest.setPageToken(tasks.getNextPageToken());
						onSuccess(tasksRequest.execute(), responseHeaders);
					}
				}
		
				@Override
				public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
					// Throwing here ends batch.execute, and the IOException propagates out of
					// syncTasks.
					throw new IOException("Error getting tasks from the server");
				}
			}
			
			tasksRequest.queue(batch, new TaskListCallback(taskList));
		}
		
		if(batch.size() != 0) {
			batch.execute();
		}

		// sort the tasks so that "parent" tasks come before their child tasks
		Collections.sort(modified, new Comparator<Task>() {
			@Override
			public int compare(Task lhs, Task rhs) {
				if(lhs.getParent() == null && rhs.getParent() == null || lhs.getParent() != null && rhs.getParent() != null) {
					return 0;
				}
				return lhs.getParent() == null ? -1 : 1;
			}
		});
	}
	
	/*
	 * Executes the batch and then applies the given content provider operations
	 */
	public static void applyChanges(ContentResolver cr, BatchRequest batch, ArrayList<ContentProviderOperation> operations) throws IOException {
		// Execute is skipped when no request was queued.
		if(batch.size() != 0) {
			batch.execute();
		}
		if(operations.size() != 0) {
			try {
				// Batch callbacks append to operations while execute runs, so the batch must run
				// before applyBatch. Provider errors are logged and thrown, so the sync stops.
				cr.applyBatch("net.ixsaza.pi3.data", operations);
			} catch (Exception e) {
				Log.e("PIA3", "Error while applying changes", e);
				throw new IOException("Error while applying changes", e);
			}
		}
	}
	
	/*
	 * Gets a task's server id by its local id
	 */
	public static String getSyncIdById(Context ctx, Uri uri, long rowId) {
		ContentResolver cr = ctx.getContentResolver();
		
		String syncId = null;
		Cursor c = cr.query(uri.buildUpon().appendPath(rowId + "").build(), new String[] { "_sync_id" }, null, null, null);
		if(c != null) {
			if(c.moveToFirst()) {
				String longSyncId = c.getString(0);
				// This returns only the task id part, or null when the row is missing or has no
				// two-part _sync_id.
				if(!TextUtils.isEmpty(longSyncId)) {
					String[] ids = TextUtils.split(c.getString(0), ",");
					if(ids.length==2) {
						syncId = ids[1];
					}
				}
			}
			c.close();
		}
		
		return syncId;
	}

	/*
	 * Gets a task's local id by its server id
	 */
	public static long getIdBySyncId(Context ctx, Uri uri, String syncId) {
		ContentResolver cr = ctx.getContentResolver();
		
		long rowId = 0;
		// This is not limited to one calendar. The first row whose _sync_id ends in ",syncId"
		// wins, and 0 means none.
		Cursor c = cr.query(uri, new String[] { "_id" }, "_sync_id LIKE ?", new String[] {"%," + syncId}, null);
		if(c != null) {
			if(c.moveToFirst()) {
				rowId = c.getLong(0);
			}
			c.close();
		}
		
		return rowId;
	}

	static class InsertCallback extends JsonBatchCallback<Task> {
		
		long mLocalId;
		String mTaskList;
		ArrayList<ContentProviderOperation> mOperations;
		
		public InsertCallback(long localId, String taskList, ArrayList<ContentProviderOperation> operations) {
			super();
			mLocalId = localId;
			mTaskList = taskList;
			mOperations = operations;
		}

		@Override
		public void onSuccess(Task t, HttpHeaders responseHeaders) throws IOException {
			Uri uri;
			
			// update the local task
			uri = PITasks.CONTENT_URI.buildUpon().appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true").appendPath(Long.toString(mLocalId)).build();
			// This clears dirty and records which list the task was created in together with its
			// new server id.
			mOperations.add(ContentProviderOperation.newUpdate(uri)
				.withValue("dirty", 0)
				.withValue("_sync_id", mTaskList + "," + t.getId())
				.build());
		}

		@Override
		public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
			Log.w("PIA3", e.toString());
		}
	}

	static class UpdateCallback extends JsonBatchCallback<Task> {
		long mLocalId;
		ArrayList<ContentProviderOperation> mOperations;
		
		public UpdateCallback(long localId, ArrayList<ContentProviderOperation> operations) {
			super();
			mLocalId = localId;
			mOperations = operations;
		}

		@Override
		public void onSuccess(Task t, HttpHeaders responseHeaders) throws IOException {
			Uri uri;
			
			// update the local task
			uri = PITasks.CONTENT_URI.buildUpon().appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true").appendPath(Long.toString(mLocalId)).build();
			// On success only dirty is cleared. The stored _sync_id stays as it was.
			mOperations.add(ContentProviderOperation.newUpdate(uri)
				.withValue("dirty", 0)
				.build());
		}

		@Override
		public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
			Log.w("PIA3", e.toString());
		}
	}
	
	static class EmptyCallback extends JsonBatchCallback<Task> {
		@Override
		public void onSuccess(Task t, HttpHeaders responseHeaders) throws IOException {
		}

		@Override
		public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
			Log.w("PIA3", e.toString());
		}
	}
	
	static class DeleteCallback extends JsonBatchCallback<Void> {
		String mUid;
		ArrayList<ContentProviderOperation> mOperations;
		long mCalendarId;
		
		public DeleteCallback(String uid, ArrayList<ContentProviderOperation> operations, long calendarId) {
			super();
			mUid = uid;
			mOperations = operations;
			mCalendarId = calendarId;
		}

		@Override
		public void onSuccess(Void t, HttpHeaders responseHeaders) throws IOException {
			Uri uri;
			
			// delete local entry
			uri = PITasks.CONTENT_URI.buildUpon().appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true").build();
			// The deleted=1 condition removes only rows that were deleted locally. When a task
			// moves between lists, its still-live row survives, because the delete and insert for
			// that row are queued together.
			mOperations.add(ContentProviderOperation.newDelete(uri)
				.withSelection("_sync_id LIKE ? AND deleted=1 AND calendar_id=" + mCalendarId, new String[] {"%," + mUid})
				.build());
		}

		@Override
		public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
			Log.w("PIA3", e.toString());
		}
	}

}
