/*
 * Two-way sync of tasks between the device's task provider and an Exchange Tasks folder tree,
 * using the parent engine's service, account and indexes. syncTasks first collects the root Tasks
 * folder and those subfolders of class IPF.Task that parent.mFolderIndex already knows. It then
 * pushes dirty device tasks to the server, pushes device deletions on later syncs, and pulls each
 * folder's item changes with syncFolderItems. The HashSet of item ids touched during the upload is
 * shared with syncFolderTasks, so the server's echoes of those uploads are not written back to the
 * device. Device writes are mostly queued as ContentProviderOperations and applied in two batches;
 * each folder's sync state is kept in the account's mExtraParams.
 */
package net.ixsaza.pi3.sync.net.extask.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import microsoft.exchange.webservices.data.ChangeCollection;
import microsoft.exchange.webservices.data.ChangeType;
import microsoft.exchange.webservices.data.ConflictResolutionMode;
import microsoft.exchange.webservices.data.DeleteMode;
import microsoft.exchange.webservices.data.FindFoldersResults;
import microsoft.exchange.webservices.data.Folder;
import microsoft.exchange.webservices.data.FolderId;
import microsoft.exchange.webservices.data.FolderView;
import microsoft.exchange.webservices.data.Importance;
import microsoft.exchange.webservices.data.Item;
import microsoft.exchange.webservices.data.ItemChange;
import microsoft.exchange.webservices.data.ItemId;
import microsoft.exchange.webservices.data.MessageBody;
import microsoft.exchange.webservices.data.PropertySet;
import microsoft.exchange.webservices.data.Recurrence;
import microsoft.exchange.webservices.data.Sensitivity;
import microsoft.exchange.webservices.data.StringList;
import microsoft.exchange.webservices.data.SyncFolderItemsScope;
import microsoft.exchange.webservices.data.Task;
import microsoft.exchange.webservices.data.WellKnownFolderName;

import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.sync.net.extask.ExTaskSyncEngine;
import net.ixsaza.pi3.sync.net.extask.Exchange;
import net.ixsaza.pi3.sync.net.extask.ExchangeRecurUtils;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.SyncUtils;

/**
 * Synchronizes tasks between the device and the Exchange server,
 * using the connection, account and indexes of the parent
 * ExTaskSyncEngine.
 */
public class ModelExTaskTask {

	/**
	 * Columns read for each modified device task and for the existing row loaded before a server
	 * update; serverToDevice and deviceToServer use the same keys.
	 */
	public static final String[] PROJECTION_TASK = new String[] {
        "_id",
        "_sync_id",
        "title",
        "endDate",
        "startDate",
        "completed",
        "progress",
        "note",
        "folderId",
        "recType",
        "rrule",
        "importance",
        "sensitivity"
	};
	
	/**
	 * Builds a device row from a server task; the old row, when one exists, supplies each date's
	 * previous device value to Exchange.dateServerToDevice. Any exception is logged and the values
	 * filled so far are still returned, always with dirty 0 so the row reads as in sync.
	 */
	public static ContentValues serverToDevice(Task server, ContentValues oldDevice) {

		ContentValues device = new ContentValues();
		
		try {
			device.put("title", server.getSubject());
			device.put("_sync_id", server.getId().toString());
			device.put("endDate", Exchange.dateServerToDevice(oldDevice == null ? 0 : oldDevice.getAsLong("endDate"), server.getDueDate()));
			device.put("startDate", Exchange.dateServerToDevice(oldDevice == null ? 0 : oldDevice.getAsLong("startDate"), server.getStartDate()));
			device.put("completed", Exchange.dateServerToDevice(oldDevice == null ? 0 : oldDevice.getAsLong("completed"), server.getCompleteDate()));

			Double complete = server.getPercentComplete();
			// A null percentage stores 0; otherwise it is truncated, so 37.5 becomes 37.
			device.put("progress", complete == null ? 0: complete.intValue());
			device.put("importance", importanceServerToDevice(server.getImportance()));
			device.put("sensitivity", sensitivityServerToDevice(server.getSensitivity()));

			// The item is loaded from the server before recurrence and body are read; if this
			// throws, rrule, recType and note are left out of the values.
			server.load();
			Recurrence recur = server.getRecurrence();
			device.put("rrule", ExchangeRecurUtils.toRfc2445(recur));
			// recType is only written for a recurring task: a regenerating pattern maps to
			// REC_TYPE_COMPLETED, any other pattern to REC_TYPE_DUE.
			if (recur != null)
				device.put("recType", ExchangeRecurUtils.isRegeneratingPattern(recur) ? PIContract.PITasks.REC_TYPE_COMPLETED : PIContract.PITasks.REC_TYPE_DUE);

			MessageBody body = server.getBody();
			device.put("note", body == null ? null : body.toString());

		} catch (Exception e) {
			Log.i("PIA3", "serverToDevice", e);
		}

		device.put("dirty", 0);
		return device;
	}

	/**
	 * Copies a device row onto a server task without saving it; the caller saves or updates. An
	 * exception part way leaves the task partly filled, and the device folder id is still returned
	 * so the caller can choose the target folder.
	 */
	public static long deviceToServer(ExTaskSyncEngine parent, ContentValues device, Task server) {
		try {
			server.setSubject(device.getAsString("title"));
			server.setDueDate(Exchange.dateDeviceToServer(device.getAsLong("endDate")));
			server.setStartDate(Exchange.dateDeviceToServer(device.getAsLong("startDate")));
			server.setCompleteDate(Exchange.dateDeviceToServer(device.getAsLong("completed")));
			// Progress is passed to the server as its string form.
			server.setPercentComplete(device.getAsString("progress"));
			server.setImportance(importanceDeviceToServer(device.getAsInteger("importance")));
			server.setSensitivity(sensitivityDeviceToServer(device.getAsInteger("sensitivity")));

			String note = device.getAsString("note");
			// A null or empty note clears the server body.
			server.setBody(TextUtils.isEmpty(note) ? null : new MessageBody(note));

			long taskId = device.getAsLong("_id");
			// The reminder comes from the parent's reminder index keyed by the device task id; a
			// task with no entry gets its server reminder switched off.
			if (parent.mTaskReminderIndex.containsKey(taskId)) {
				server.setReminderDueBy(Exchange.dateDeviceToServer(parent.mTaskReminderIndex.get(taskId)));
				server.setIsReminderSet(true);
			} else {
				server.setIsReminderSet(false);
			}

			// The regenerating flag mirrors serverToDevice: only recType REC_TYPE_COMPLETED builds
			// a pattern that repeats from completion.
			server.setRecurrence(ExchangeRecurUtils.fromRfc2445(
					device.getAsString("rrule"), 
					device.getAsLong("endDate"), 
					device.getAsInteger("recType") == PIContract.PITasks.REC_TYPE_COMPLETED));

			// Categories come from the parent's tag index; with no entry they are cleared on the
			// server.
			if (parent.mTaskTagIndex.containsKey(taskId))
				server.setCategories(parent.mTaskTagIndex.get(taskId));
			else
				server.setCategories(null);

		} catch (Exception e) {
			Log.i("PIA3", "deviceToServer", e);
		}	
		return device.getAsLong("folderId");
	}

	/**
	 * Get server folder ID based on device folder ID,
	 * falling back to the default Tasks folder
	 * @param deviceFolderId
	 */
	private static FolderId getServerFolderId(ExTaskSyncEngine parent, long deviceFolderId)
	{
		try {
			// mFolderIndex maps server folder id strings to device folder ids, so the reverse
			// lookup yields the server id. Device id 0, an unknown id or any exception falls
			// through to the well-known Tasks folder.
			if (deviceFolderId != 0 && parent.mFolderIndex.containsValue(deviceFolderId))
				return new FolderId(parent.mFolderIndex.getKeyByValue(deviceFolderId));
		}
		catch (Exception e) {
		}

		return new FolderId(WellKnownFolderName.Tasks);
	}

	/**
	 * Every task URI here carries caller_is_syncadapter=true, so the provider can tell writes made
	 * by the sync from user edits.
	 */
	static Uri.Builder getContentUri() {
		return PIContract.PITasks.CONTENT_URI.buildUpon()
				.appendQueryParameter("caller_is_syncadapter","true");
	}
	
	public static void syncTasks(ExTaskSyncEngine parent) throws Exception
	{
	    ContentResolver cr = parent.mCtx.getContentResolver();
	    // A zero last-sync time marks the first sync, on which device deletions are not pushed to
	    // the server.
	    boolean firstSync = parent.mAccount.mLastSync == 0;
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		// index of device folder ID -> EWS folder; the root Tasks folder has device ID 0
		BiMap<Long, Folder> folderIndex = new BiMap<Long, Folder>();

		// ignore items to be changed by current synchronization
		HashSet<String> ignoreChanges = new HashSet<String>();
		
	    Folder mainTask = Folder.bind(parent.mService, WellKnownFolderName.Tasks);
    	folderIndex.put(0L, mainTask);
		// One view of Integer.MAX_VALUE entries fetches all subfolders in a single call.
		FindFoldersResults folders = mainTask.findFolders(new FolderView(Integer.MAX_VALUE));
		
		for (Folder folder : folders)
			if (folder.getFolderClass() != null && folder.getFolderClass().equals("IPF.Task")) {
				String folderId = folder.getId().toString();
				// Only task folders already in the parent's folder index are synced; other
				// subfolders are skipped.
				if (parent.mFolderIndex.containsKey(folderId))
					folderIndex.put(parent.mFolderIndex.get(folderId), folder);
			}

	    //upload changes from *PI
	    ArrayList<ParcelableEntity> modifiedTasks = SyncUtils.getModifiedTasks(cr, PROJECTION_TASK, parent.mAccount.mTaskCalendarId);
	    for(ParcelableEntity entity : modifiedTasks) {
	    	try {
	    		ContentValues cv = entity.getEntityValues();

	    		Task model = null;
	    		// A row with no _sync_id has never reached the server, so a new task is saved into
	    		// the folder mapped from its device folder id.
	    		if (TextUtils.isEmpty(cv.getAsString("_sync_id"))) {
	    			// creating new task on server
	    			model = new Task(parent.mService);
	    			long deviceFolderId = deviceToServer(parent, cv, model);
	    			model.save(getServerFolderId(parent, deviceFolderId));
	    			// The new id is remembered so the Create change for it in this sync's folder
	    			// pass is skipped.
	    			ignoreChanges.add(model.getId().toString());
	    		}
	    		else {
	    			// updating existing task on server
	    			model = Task.bind(parent.mService, new ItemId(cv.getAsString("_sync_id")));
	    			long deviceFolderId = deviceToServer(parent, cv, model);
	    			// Existing tasks are updated with AutoResolve and then moved to the mapped
	    			// folder. Both the pre-move and post-move ids go into ignoreChanges, since a
	    			// move can give the item a new id.
	    			model.update(ConflictResolutionMode.AutoResolve);
	    			ignoreChanges.add(model.getId().toString());
	    			Item moved = model.move(getServerFolderId(parent, deviceFolderId));
	    			if (moved instanceof Task)
	    				model = (Task) moved;
	    			ignoreChanges.add(model.getId().toString());
	    		}
	    		    		
	    		// Queues clearing dirty and storing the server id, which after a move is the moved
	    		// item's id.
	    		operations.add(ContentProviderOperation.newUpdate(getContentUri().appendPath(cv.getAsString("_id")).build())
	    				.withValue("dirty", 0)
	    				.withValue("_sync_id", model.getId().toString())
	    				.build());
			} catch (Exception e) {
				// A failed upload queues nothing, so the device row keeps its dirty flag and old
				// _sync_id.
				Log.i("PIA3", "Task upload problem", e);
				continue;
			}
	    }
		// Upload results are applied before the download phase, and the list is cleared for reuse;
		// a failed batch throws and ends the sync.
		applyChanges(cr, operations);
		operations.clear();

		if (!firstSync) {
		    //upload deleted tasks to server
		    ArrayList<String> deviceDeleted = SyncUtils.getDeletedTasks(cr, parent.mAccount.mTaskCalendarId);
		    for(String uid : deviceDeleted) {
		    	try {
		    		Task model = Task.bind(parent.mService, new ItemId(uid));
		    		// The id is added before deleting so the server's Delete change for it is
		    		// ignored in the folder pass.
		    		ignoreChanges.add(uid);
		    		model.delete(DeleteMode.HardDelete);
		
		    		// The device row is removed by _sync_id only after the server delete succeeds;
		    		// a failed bind or delete leaves the row in place.
		    		operations.add(ContentProviderOperation.newDelete(getContentUri().build())
		    				.withSelection("_sync_id=?", new String[]{uid})
		    				.build());
				} catch (Exception e) {
					continue;
				}
		    }
		}
		
		// Each folder, root included with device id 0, adds its changes to the same list, which is
		// applied in one batch together with the deletions.
		for (Folder folder : folderIndex.values())
			syncFolderTasks(parent, folder, folderIndex.getKeyByValue(folder), operations, ignoreChanges);
		
		applyChanges(cr, operations);
	}

	private static void syncFolderTasks(ExTaskSyncEngine parent, Folder folder, long deviceFolderId, ArrayList<ContentProviderOperation> operations, HashSet<String> ignoreChanges) throws Exception
	{
		// Reads one page of at most Exchange.SYNC_PAGE changes since the folder's stored sync
		// state; with no stored state a null is passed, which starts from the beginning.
		ChangeCollection<ItemChange> changes = parent.mService.syncFolderItems(folder.getId(), PropertySet.FirstClassProperties, null, Exchange.SYNC_PAGE, SyncFolderItemsScope.NormalItems, parent.mAccount.mExtraParams.optString("folderItemsSyncState_" + folder.getId().toString(), null));

		for (ItemChange change : changes) {
			Item item = change.getItem();

			//process deleted tasks
			if (item == null && change.getChangeType() == ChangeType.Delete) {
				if (!ignoreChanges.contains(change.getItemId().toString()) && parent.mTaskIndex.containsKey(change.getItemId().toString())) {
					long taskId = parent.mTaskIndex.get(change.getItemId().toString());
					operations.add(ContentProviderOperation.newDelete(getContentUri().appendPath(taskId+"").build())
	    				.build());
				}
				continue;
			}
			
			if (item == null || item.getId() == null)
				continue;
	
			if (ignoreChanges.contains(item.getId().toString()))
				continue;
	
			// Changes to items that are not tasks, and change types other than Create and Update,
			// are ignored.
			if (!(item instanceof Task)) // not a task
				continue;
	
			Task task = (Task)item;
	
			switch (change.getChangeType()) {
			case Create :
			case Update :
			
	            // An id missing from the task index gives 0, which selects the insert path below.
	            long taskId = parent.mTaskIndex.containsKey(task.getId().toString()) ? parent.mTaskIndex.get(task.getId().toString()) : 0;
	            ContentValues oldDevice = taskId != 0 ? PIContractUtils.getTask(parent.mCtx, PROJECTION_TASK, taskId).getEntityValues() : null;

	            ContentValues cv = serverToDevice(task, oldDevice);
				cv.put("folderId", deviceFolderId);
				cv.put("calendar_id", parent.mAccount.mTaskCalendarId);

				// Existing rows are updated in the batch, but new rows are inserted at once,
				// because reminder and tag rows queued next need the new row id.
				if (taskId != 0)
					operations.add(ContentProviderOperation.newUpdate(getContentUri().appendPath(taskId+"").build())
	    				.withValues(cv)
	    				.build());
				else {
					Uri result = parent.mCtx.getContentResolver().insert(getContentUri().build(), cv);
					if (result != null)
						taskId = Long.parseLong(result.getLastPathSegment());
				}
				
				Date alarm = null;
				try {
					// The reminder is read unless the server flag is explicitly false, so a null
					// flag counts as set; an exception leaves alarm null, which removes any device
					// reminder.
					if (!Boolean.FALSE.equals(task.getIsReminderSet()))
						alarm = task.getReminderDueBy();
				}
				catch (Exception e) {
				}
				saveAlarmsToDevice(parent, taskId, alarm, operations);
				saveTagsToDevice(parent, taskId, task.getCategories(), operations);
			}
	        
		}
		
		// The new sync state is stored once the folder's changes are queued, so the next sync
		// resumes from here.
		parent.mAccount.mExtraParams.put("folderItemsSyncState_" + folder.getId().toString(), changes.getSyncState());
	}

	/**
	 * Applies all changes performed on the device
	 * @param operations - List of actions to be performed
	 * @throws IOException 
	 */
	private static void applyChanges(ContentResolver cr, ArrayList<ContentProviderOperation> operations) throws IOException
	{
		// An empty list is skipped; a failed batch is logged and thrown, so none of its
		// operations take effect and the sync stops.
		if (operations.size() == 0)
			return;
		
		try {
			cr.applyBatch("net.ixsaza.pi3.data", operations);
		} catch (Exception e) {
			Log.e("PIA3", "Error while applying changes", e);
			throw new IOException("Error while applying changes", e);
		}
	}

	/**
	 * Saves the tags associated with a task to *PI 
	 * 
	 * @param taskId - ID of task
	 * @param tags - tags for task
	 * @param operations - list of DB operations 
	 */
	private static void saveTagsToDevice(ExTaskSyncEngine parent, long taskId, StringList tags, ArrayList<ContentProviderOperation> operations)
	{
		// Resolves each trimmed category name through the parent's tag index, so " Work " and
		// "Work" map to the same tag. Unknown names are inserted as new tags straight away, not
		// batched, and cached with their new id. The task's existing non-template links are then
		// diffed against that list: missing links are queued for insert and extra links for
		// delete.
		ContentResolver cr = parent.mCtx.getContentResolver();
		ArrayList<Long> serverTags = new ArrayList<Long>();
		if (tags != null && tags.getSize() > 0)
			for (int i = 0; i < tags.getSize(); i++) {
			String tag = tags.getString(i).trim();
				if (parent.mTagIndex.containsKey(tag))
					serverTags.add(parent.mTagIndex.get(tag));
				else {
					ContentValues cv = new ContentValues();
					cv.put("tag_title", tag);
					cv.put("tag_color", Utils.getNewColor(parent.mCtx, PIContract.PITags.CONTENT_URI, "tag_color"));
					cv.put("dirty", 0);
					
					Uri uri = cr.insert(PIContract.PITags.CONTENT_URI.buildUpon()
							.appendQueryParameter("caller_is_syncadapter", "true")
							.appendQueryParameter("account_id", "" + parent.mAccount.mId).build(), cv);
					long id = Long.parseLong(uri.getLastPathSegment());
					
					parent.mTagIndex.put(tag, id);
					serverTags.add(id);
				}
			}

		ArrayList<Long> deviceTags = new ArrayList<Long>();
		Cursor c = cr.query(PIContract.PITasksTags.CONTENT_URI, new String[]{"tag_id"}, 
				"task_id=" + taskId + 
				" AND is_template=0", null, null);
		if (c != null) {
			if (c.moveToFirst())
				do {
					deviceTags.add(c.getLong(0));
				} while (c.moveToNext());
			c.close();
		}

		for (Long serverTag : serverTags)
			if (!deviceTags.contains(serverTag)) {
				ContentValues cv = new ContentValues();
				cv.put("tag_id", serverTag);
				cv.put("task_id", taskId);
				cv.put("is_template", 0);
				operations.add(ContentProviderOperation.newInsert(PIContract.PITasksTags.CONTENT_URI).withValues(cv).build());
			}
			
		for (Long deviceTag : deviceTags)
			if (!serverTags.contains(deviceTag)) {
				operations.add(ContentProviderOperation.newDelete(PIContract.PITasksTags.CONTENT_URI).withSelection(
						"tag_id=" + deviceTag + 
						" AND task_id=" + taskId +
						" AND is_template=0", null).build());
			}			
	}

	/**
	 * Saves the reminder associated with a task to *PI 
	 * 
	 * @param taskId - ID of task
	 * @param alarmDate - reminder date for task
	 * @param operations - list of DB operations 
	 */
	private static void saveAlarmsToDevice(ExTaskSyncEngine parent, long taskId, Date alarmDate, ArrayList<ContentProviderOperation> operations)
	{
		// A zero result is treated as no server reminder.
		long serverAlarm = Exchange.dateServerToDevice(0, alarmDate);
		if (serverAlarm != 0) {
			boolean insertRequired = true;
			if (parent.mTaskReminderIndex.containsKey(taskId)) {
				long deviceAlarm = parent.mTaskReminderIndex.get(taskId);
				// A changed reminder deletes every reminder of the task (parent_type 1) before the
				// new one is inserted; an equal one queues nothing.
				if (deviceAlarm != serverAlarm) {
					operations.add(ContentProviderOperation.newDelete(PIContract.PIReminders.CONTENT_URI)
							.withSelection("parent_type=1" + 
									" AND parent_id=" + taskId, null)
							.build());
				}
				else
					insertRequired = false;
			}
			
			if (insertRequired) {
				ContentValues cv = new ContentValues();
				cv.put("parent_id", taskId);
				cv.put("parent_type", 1);
				cv.put("date", serverAlarm);
				operations.add(ContentProviderOperation.newInsert(PIContract.PIReminders.CONTENT_URI).withValues(cv).build());
			}
		}
		else{
			// With no server reminder all of the task's reminders are removed, even if none
			// existed.
			operations.add(ContentProviderOperation.newDelete(PIContract.PIReminders.CONTENT_URI)
					.withSelection("parent_type=1" + 
							" AND parent_id=" + taskId, null)
					.build());
		}
	}
	
	/**
	 * Convert EWS importance to device importance
	 * 
	 * Low -> 1
	 * Normal -> 2
	 * High -> 3
	 */
    private static int importanceServerToDevice(Importance server)
    {
    	// Normal and any other value fall through to 2.
    	switch (server) {
    	case Low: return 1;
    	case High: return 3;
    	}
        return 2;
    }	

	/**
	 * Convert device importance to EWS importance
	 * 
	 * 1 -> Low
	 * 3, 4 -> High
	 * anything else -> Normal
	 */
	private static Importance importanceDeviceToServer(int device)
	{
    	// Device value 4 becomes High, which comes back from the server as 3, so 4 does not
    	// survive a round trip.
    	switch (device) {
    	case 1: return Importance.Low;
    	case 3: return Importance.High;
    	case 4: return Importance.High;
    	}
    	
    	return Importance.Normal;
	}

	/**
	 * Convert EWS sensitivity to device sensitivity
	 * 
	 * Normal -> [0]
	 * Personal -> 1
	 * Private -> 2
	 * Confidential -> 3
	 */
    private static int sensitivityServerToDevice(Sensitivity server)
    {
    	switch (server) {
    	case Personal: return PIContract.PITasks.SENS_PERSONAL;
    	case Private: return PIContract.PITasks.SENS_PRIVATE;
    	case Confidential: return PIContract.PITasks.SENS_CONFIDENTIAL;
    	}
        return PIContract.PITasks.SENS_NORMAL;
    }

	/**
	 * Convert device sensitivity to EWS sensitivity
	 * 
	 * 1 -> Personal
	 * 2 -> Private
	 * 3 -> Confidential
	 * anything else -> Normal
	 */
	private static Sensitivity sensitivityDeviceToServer(int device)
	{
    	// Unknown device values are sent as Normal and so come back as SENS_NORMAL on the next
    	// download.
    	switch (device) {
    	case PIContract.PITasks.SENS_PERSONAL: return Sensitivity.Personal;
    	case PIContract.PITasks.SENS_PRIVATE: return Sensitivity.Private;
    	case PIContract.PITasks.SENS_CONFIDENTIAL: return Sensitivity.Confidential;
    	}
    	
    	return Sensitivity.Normal;
	}
}
