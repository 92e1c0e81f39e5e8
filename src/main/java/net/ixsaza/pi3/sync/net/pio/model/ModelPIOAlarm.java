package net.ixsaza.pi3.sync.net.pio.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.shared.json.PIJSONObject;
import net.ixsaza.pi3.sync.net.pio.PIONetUtils;
import net.ixsaza.pi3.sync.net.pio.PIOSyncEngine;
import net.ixsaza.pi3.sync.net.pio.PIOUtils;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIContract.PIReminders;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;

/**
 * Stores the model object associated with the server's Alarm object. This
 * object is used as an intermediate container to move an alarm from the
 * server to the device, or from the device to the server. It should not
 * be used as a live representation of the object on the server.
 **/
public class ModelPIOAlarm extends BasePIOModel
{
    /** The email that the alarm sends to. **/
    public static final String JSON_EMAIL = "email";
    
    /** The absolute date/time this alarm fires at. **/
    public static final String JSON_DATE = "triggerDate";
    
    /** The relative time offset this alarm fires at. **/
    public static final String JSON_RELATIVE = "relativeTrigger";
    
    /** The action this alarm performs. **/
    public static final String JSON_ACTION = "action";
    
    /** The sound this alarm makes. **/
    public static final String JSON_SOUND = "sound";
    
    /** The sequence of this alarm. **/
    public static final String JSON_SEQUENCE = "seq";
    
    /** The item this alarm is attached to. **/
    public static final String JSON_ITEM = "item";
    
    /** The relative trigger of this alarm, in seconds before the item's date. **/
    int mRelativeTrigger;
    
    /** The action this alarm performs. **/
    int mAction;
    
    /** The sequence of this alarm. **/
    int mSeq;
    
    /** The date/time this alarm fires at. **/
    long mTriggerDate;
    
    /** The sound this alarm makes when fired, if it is a sound-producing alarm. **/
    String mSound;
    
    /** The email to send, if it is an email-producing alarm. **/
    String mEmail;
    
    /** The uid of this alarm's parent item. **/
    String mItem;

    /**
     * Gets the logging type of this object. Used for
     * differentiation of logs by class.
     *
     * @return The logging type of this object.
     **/
    @Override
    public String getLogType()
    {
        return "alarm";
    }
    
    /**
     * Gets the logging name of this object. Used for
     * differentiation of logs by class.
     *
     * @return The logging name of this object.
     **/
    @Override
    public String getLogName()
    {
        return mTriggerDate + " :: " + mRelativeTrigger;
    }
    
    /**
     * Basic empty PIOAlarm constructor.
     */
    public ModelPIOAlarm()
    {
    }
    
    /**
     * Recreates this PIOAlarm from a JSON object.
     *
     * @param json The JSON object to create an alarm object from.
     **/
    public ModelPIOAlarm(PIJSONObject json)
    {
        // The base constructor reads uid and lastUpdated first. Absent keys keep 0 or null. A
        // parse error is logged and keeps whatever was already read.
        super(json);

        try
        {
            if(json.has(JSON_ITEM))
                mItem = json.getString(JSON_ITEM);
            
            if(json.has(JSON_DATE))
                mTriggerDate = PIOUtils.stringToDate(json.getString(JSON_DATE));
            
            if(json.has(JSON_RELATIVE))
                mRelativeTrigger = json.getInt(JSON_RELATIVE);
            
            if(json.has(JSON_ACTION))
                mAction = json.getInt(JSON_ACTION);
            
            if(json.has(JSON_SOUND))
                mSound = json.getString(JSON_SOUND);
            
            if(json.has(JSON_SEQUENCE))
                mSeq = json.getInt(JSON_SEQUENCE);
            
            if(json.has(JSON_EMAIL))
                mEmail = json.getString(JSON_EMAIL);
        }
        catch(Exception e)
        {
            Log.e("PIA3", "", e);
        }
    }
    
    /**
     * Converts this alarm object into a JSON object.
     *
     * @return JSON object representing the data of this object.
     **/
    @Override
    public PIJSONObject toJson()
    {
        PIJSONObject json;
        
        json = super.toJson();
        
        try
        {
            // The item UID is always written, even when null. A trigger date of 0 and a relative
            // trigger of 0 count as unset and are left out. Action and sequence are always sent.
            json.put(JSON_ITEM, mItem);

            if(mTriggerDate != 0)
                json.put(JSON_DATE, PIOUtils.dateToString(mTriggerDate));
            
            if(mRelativeTrigger != 0)
                json.put(JSON_RELATIVE, mRelativeTrigger);
            
            json.put(JSON_ACTION, mAction);
            
            if(!TextUtils.isEmpty(mSound))
                json.put(JSON_SOUND, mSound);

            json.put(JSON_SEQUENCE, mSeq);

            if(!TextUtils.isEmpty(mEmail))
                json.put(JSON_EMAIL, mEmail);
        }
        catch(Exception e)
        {
            Log.e("PIA3", "", e);
        }
        
        return json;
    }

    /**
     * Builds the provider operations for local alarm rows after server calls. Create writes the
     * server UID onto the row found by mLocalId and clears dirty. Update only clears dirty. Delete
     * removes only rows already flagged deleted that carry the given sync id.
     */
    static PIONetUtils.ContentProviderOperationCreator msUpdater = new PIONetUtils.ContentProviderOperationCreator()
    {
        @Override
        public ContentProviderOperation getCreatedOperation(long accountId, BasePIOModel model)
        {
            Uri uri;
            
            uri =
                PIReminders.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendPath("" + model.mLocalId).build();
            
            return

                ContentProviderOperation.newUpdate(uri).withValue("_sync_id", model.mUid).withValue("dirty", 0).build();
        }
        
        @Override
        public ContentProviderOperation getUpdatedOperation(long accountId, BasePIOModel model)
        {
            Uri uri;
            
            uri = PIReminders.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendPath("" + model.mLocalId).build();
            
            return ContentProviderOperation.newUpdate(uri).withValue("dirty", 0).build();
        }
        
        @Override
        public ContentProviderOperation getDeletedOperation(long accountId, String uid)
        {
            Uri uri;
            
            uri = PIReminders.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
            
            return
                ContentProviderOperation.newDelete(uri).withSelection("deleted=1 AND _sync_id=?", new String[]{uid}).build();
        }
        
        @Override
        public String getAuthority()
        {
            // This must be the authority of the provider behind PIReminders, or the operations
            // cannot be applied together.
            return "net.ixsaza.pi3.data";
        }
    };
    
    public static PIONetUtils.ContentProviderOperationCreator getUpdater()
    {return msUpdater;}

    /**
     * Returns true when the row had no sync id. A fresh "PIA_" UID is then assigned on the model
     * only; the created operation later writes it to the row. Parent types other than 0 or 1
     * throw, so templates are never uploaded from here. A parent absent from the index leaves
     * mItem null.
     */
    public boolean loadFromDevice(PIOSyncEngine engine, ContentValues cv)
    throws Exception
    {
        int type;
        long id;
        boolean result;
        
        mLocalId = cv.getAsLong("_id");
        mUid = cv.getAsString("_sync_id");
        result = TextUtils.isEmpty(mUid);

        if(result)
            mUid = "PIA_" + UUID.randomUUID().toString();

        type = cv.getAsInteger("parent_type");
        id = cv.getAsLong("parent_id");
        
        // Parent type 0 is an event, 1 is a task; others are not supported here.
        if(type == 0)
        {
            if(engine.mEventIndex.containsValue(id))
                mItem = engine.mEventIndex.getKeyByValue(id);
        }
        else if(type == 1)
        {
            if(engine.mTaskIndex.containsValue(id))
                mItem = engine.mTaskIndex.getKeyByValue(id);
        }
        else throw new Exception();
        
        mTriggerDate = cv.getAsLong("date");
        mRelativeTrigger = cv.getAsInteger("relative");
        mAction = cv.getAsInteger("action");
        mSound = cv.getAsString("sound");
        mSeq = cv.getAsInteger("seq");
        mEmail = cv.getAsString("email");
        
        return result;
    }
    
    /**
     * Returns false, and fills only _sync_id, when the parent UID is in none of the indexes. Event
     * parents are checked first, then tasks (type 1), then task templates (type 3). dirty is set
     * to 0 so a downloaded alarm is not sent back.
     */
    public boolean saveToDevice(PIOSyncEngine engine, ContentValues cv)
    {
        // Attach the sync id of the object.
        cv.put("_sync_id", mUid);
        
        // Attach the parent item's type and local ID.
        if(engine.mEventIndex.containsKey(mItem))
        {
            cv.put("parent_type", 0);
            cv.put("parent_id", engine.mEventIndex.get(mItem));
        }
        else if(engine.mTaskIndex.containsKey(mItem) || engine.mTaskTemplateIndex.containsKey(mItem))
        {
            if(engine.mTaskIndex.containsKey(mItem))
            {
                cv.put("parent_type", 1);
                cv.put("parent_id", engine.mTaskIndex.get(mItem));
            }
            else if(engine.mTaskTemplateIndex.containsKey(mItem))
            {
                cv.put("parent_type", 3);
                cv.put("parent_id", engine.mTaskTemplateIndex.get(mItem));
            }
            
            // Turn a relative trigger into an absolute trigger date.
            if(mTriggerDate == 0 && mRelativeTrigger != 0)
            {
                ParcelableEntity task;
                ContentValues tmp;
                long calc;
                
                // Use the task's end date, else its start date, else the current time.
                task = cv.getAsInteger("parent_type") == 1 ? PIContractUtils.getTask(engine.mCtx, new String[]{"_id", "startDate", "endDate"}, cv.getAsLong("parent_id")) : null;
                tmp = task != null ? task.getEntityValues() : new ContentValues();
                calc = tmp.getAsLong("endDate") != null ? tmp.getAsLong("endDate") : 0;
                
                if(calc == 0 && tmp.getAsLong("startDate") != null)
                    calc = tmp.getAsLong("startDate");
                
                if(calc == 0)
                    calc = System.currentTimeMillis();
                
                // Only task and template alarms become absolute. With endDate 1,000,000,000 ms and
                // relative 900 s, the trigger is 999,100,000 and relative is reset to 0. 1000L
                // keeps the multiplication in long, so large offsets cannot overflow an int.
                mTriggerDate = calc - mRelativeTrigger * 1000L;
                mRelativeTrigger = 0;
            }
        }
        else return false;
        
        cv.put("date", mTriggerDate);
        cv.put("relative", mRelativeTrigger);
        cv.put("action", mAction);
        cv.put("sound", mSound);
        cv.put("seq", mSeq);
        cv.put("email", mEmail);
        cv.put("dirty", 0);
        
        return true;
    }
    
    /**
     * Pulls server changes first, applies them locally, then pushes device changes. Finally it
     * rebuilds calendar reminders for every touched event. The session is closed around local work
     * and reopened before leaving.
     */
    public static void syncAlarms(PIOSyncEngine engine)
    {
        ArrayList<String> deletedItems;
        ArrayList<ModelPIOAlarm> serverModifiedFiltered;
        ArrayList<ModelPIOAlarm> serverModified;
        ArrayList<ModelPIOAlarm> newItems;
        ArrayList<ModelPIOAlarm> updatedItems;
        ArrayList<ContentValues> deviceDeleted;
        ArrayList<ParcelableEntity> deviceModified;
        ContentResolver cr;
        boolean firstSync;
        HashSet<Long> eventRemindersToUpdate;
        
        // Grab content resolver.
        cr = engine.mCtx.getContentResolver();
        
        // Local IDs of events whose calendar reminders have to be rebuilt.
        eventRemindersToUpdate = new HashSet<Long>();

        // Fetch alarms modified on the server since the last sync.
        firstSync = engine.mAccount.mLastServerChange == 0;
        serverModified = PIONetUtils.getAlarms(engine.mCtx, engine.mSessionInfo, engine.mAccount.mLastServerChange, engine.mErrorContext);
        
        // Ignore deleted items on the server if this is the first time we are syncing.
        // We have no local copies to delete yet.
        if(!firstSync)
        {
            deletedItems = PIONetUtils.getDeletedAlarms(engine.mCtx, engine.mSessionInfo, engine.mAccount.mLastServerChange, engine.mErrorContext);
            engine.endSession(deletedItems);
            
            // Delete alarms based on the server response.
            for(String u : deletedItems)
            {
                // Grab the parent object before deletion so we know which event to sync.
                Cursor c = cr.query(PIReminders.CONTENT_URI, new String[]{"parent_type", "parent_id"}, "_sync_id = ?", new String[]{u}, null);
                
                if(c != null)
                {
                    // Only event parents (type 0) are queued; task alarms have no calendar
                    // reminder to rebuild.
                    if(c.moveToFirst() && c.getInt(0) == 0)
                        eventRemindersToUpdate.add(c.getLong(1));

                    c.close();
                }
                
                // Delete the alarm.
                cr.delete(PIReminders.CONTENT_URI, "_sync_id = ?", new String[]{u});
            }
        }
        
        engine.endSession(serverModified);
        
        // Filter downloaded modifications.
        {
            // Alarms without an item are dropped. An alarm is also skipped when both its relative
            // value and its date already appear for that item. The two are checked separately, not
            // as a pair: after (900, 0) and (0, 5000), an alarm (900, 5000) is skipped.
            ArrayList<Integer> relativeList;
            ArrayList<Long> dateList;
            HashMap<String, ArrayList<Integer>> map1;
            HashMap<String, ArrayList<Long>> map2;
            
            serverModifiedFiltered = new ArrayList<ModelPIOAlarm>();
            map1 = new HashMap<String, ArrayList<Integer>>();
            map2 = new HashMap<String, ArrayList<Long>>();
            
            for(ModelPIOAlarm m : serverModified)
            {
                if(!TextUtils.isEmpty(m.mItem))
                {
                    if(map1.containsKey(m.mItem) && map2.containsKey(m.mItem))
                    {
                        boolean hasRelative, hasDate;
                        
                        relativeList = map1.get(m.mItem);
                        dateList = map2.get(m.mItem);
                        hasRelative = relativeList.contains(m.mRelativeTrigger);
                        hasDate = dateList.contains(m.mTriggerDate);

                        if(hasRelative && hasDate)
                            continue;
                        else
                        {
                            if(!hasRelative)
                                relativeList.add(m.mRelativeTrigger);
                            
                            if(!hasDate)
                                dateList.add(m.mTriggerDate);
                        }
                    }
                    else
                    {
                        relativeList = map1.containsKey(m.mItem) ? map1.get(m.mItem) : new ArrayList<Integer>();
                        relativeList.add(m.mRelativeTrigger);
                        map1.put(m.mItem, relativeList);
                        dateList = map2.containsKey(m.mItem) ? map2.get(m.mItem) : new ArrayList<Long>();
                        dateList.add(m.mTriggerDate);
                        map2.put(m.mItem, dateList);
                    }
                    
                    serverModifiedFiltered.add(m);
                }
            }
            
            serverModified = serverModifiedFiltered;
        }
        
        for(ModelPIOAlarm m : serverModified)
        {
            long localId;
            
            localId = 0;
            
            // Check if this alarm has been downloaded before.
            {
                // A local row with the same sync id means update. localId 0 means insert.
                Cursor c = cr.query(PIReminders.CONTENT_URI, new String[]{"_id"}, "_sync_id = ?", new String[]{m.getUid()}, null);
                
                if(c != null)
                {
                    if(c.getCount() > 0)
                    {
                        c.moveToFirst();
                        localId = c.getLong(0);
                    }
                    
                    c.close();
                }
            }
            
            // Save the alarm to the device.
            {
                ContentValues cv = new ContentValues();
                
                // If the parent item is unknown locally, the alarm is skipped entirely this pass.
                if(m.saveToDevice(engine, cv))
                {
                    Uri url;
                    
                    // Insert a new alarm or update the existing one.
                    url =
                        PIReminders.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
                    
                    if(localId == 0)
                        cr.insert(url, cv);
                    else
                    {
                        url = url.buildUpon().appendPath("" + localId).build();
                        cr.update(url, cv, null, null);
                    }
                    
                    // Add any parent events to be re-alarmed.
                    if(cv.getAsInteger("parent_type") == 0)
                        eventRemindersToUpdate.add(cv.getAsLong("parent_id"));
                }
            }
        }
        
        // Grab dirty objects on the devices.
        deviceModified = getModifiedAlarms(cr);
        // The list is reused for device-side deletions to send to the server.
        deletedItems = new ArrayList<String>();
        
        // Ignore deleted items if we haven't synced our new additions yet.
        if(!firstSync)
        {
            deviceDeleted = getDeletedAlarms(cr);
            
            for(ContentValues cv : deviceDeleted)
            {
                String uid = cv.getAsString("_sync_id");
                
                // Rows without a sync id never reached the server, so there is nothing to delete
                // remotely. Rows whose parent is unknown are not reported either.
                if(!TextUtils.isEmpty(uid))
                {
                    long id = cv.getAsLong("parent_id");
                    int type = cv.getAsInteger("parent_type");
                    
                    // Only report the deletion if the parent item is known to the sync engine.
                    if(type == 0 && engine.mEventIndex.containsValue(id) ||
                        type == 1 && engine.mTaskIndex.containsValue(id) ||
                        type == 2 && engine.mEventTemplateIndex.containsValue(id) ||
                        type == 3 && engine.mTaskTemplateIndex.containsValue(id))
                        deletedItems.add(uid);
                }
            }
        }
        
        // Separate new items from existing items.
        newItems = new ArrayList<ModelPIOAlarm>();
        updatedItems = new ArrayList<ModelPIOAlarm>();
        
        for(ParcelableEntity pe : deviceModified)
        {
            ModelPIOAlarm model = new ModelPIOAlarm();
            
            try
            {
                // A failing load (unsupported parent type, missing column) silently drops the
                // alarm from this upload. Its row stays dirty and is tried again next sync.
                boolean isNew = model.loadFromDevice(engine, pe.getEntityValues());
                
                if(isNew)
                    newItems.add(model);
                else
                    updatedItems.add(model);
            }
            catch(Exception e)
            {}
        }
        
        // Open the PIO session back up before sending changes to the server.
        engine.startSession();
        
        // Deletes go first, then additions, then updates, all tagged with the account id.
        PIONetUtils.deleteAlarms(engine.mCtx, engine.mSessionInfo, deletedItems, engine.mErrorContext, engine.mAccount.mId);
        PIONetUtils.addAlarms(engine.mCtx, engine.mSessionInfo, newItems, engine.mErrorContext, engine.mAccount.mId);
        PIONetUtils.updateAlarms(engine.mCtx, engine.mSessionInfo, updatedItems, engine.mErrorContext, engine.mAccount.mId);

        engine.endSession(eventRemindersToUpdate);
        
        // Delete and re-do each event's reminders.
        for(long eventId : eventRemindersToUpdate)
        {
            Uri calendarReminderUrl =
                PIOwnCalendarContract.Reminders.CONTENT_URI.
                buildUpon().
                appendQueryParameter("caller_is_syncadapter", "true").
                appendQueryParameter("account_name", "PIO Calendar").
                appendQueryParameter("account_type", PI.PIO_ACCOUNT_TYPE).
                build();
            
            // Delete the parent event's reminders.
            cr.delete(calendarReminderUrl, "event_id=" + eventId, null);
            
            // Find all the other alarms on the same parent, and re-do them.
            {
                Cursor c = cr.query
                (PIReminders.CONTENT_URI,
                 new String[]{"relative"},
                 "parent_type=0 AND parent_id=" + eventId,
                 null,
                 null);
                
                if(c != null)
                {
                    if(c.moveToFirst())
                    {
                        do
                        {
                            int relative = c.getInt(0);
                            
                            if(relative != 0)
                            {
                                ContentValues cv2 = new ContentValues();
                                
                                // Seconds become whole minutes by integer division: 900 gives 15,
                                // 90 gives 1. Rows with relative 0 (absolute dates) get no
                                // calendar reminder.
                                cv2.put("minutes", relative / 60);
                                cv2.put("event_id", eventId);
                                cv2.put("method", 1);
                                cr.insert(calendarReminderUrl, cv2);
                            }
                        }
                        while(c.moveToNext());
                    }

                    c.close();
                }
            }
        }
        
        engine.startSession();
    }
    
    /**
     * Returns dirty, non-deleted rows, both new and previously synced. The iterator's close also
     * releases the cursor. A null cursor gives an empty list.
     */
    public static ArrayList<ParcelableEntity> getModifiedAlarms(ContentResolver cr)
    {
        ArrayList<ParcelableEntity> models = new ArrayList<ParcelableEntity>();
        Cursor c = cr.query(
        PIReminders.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(),
        null,
        "dirty = 1 AND deleted = 0",
        null,
        null);
        
        if(c != null)
        {
            ParcelableEntityIterator i = PIContract.PIReminderEntity.newEntityIterator(c);
            
            while(i.hasNext())
            {
                ParcelableEntity entity = i.next();
                models.add(entity);
            }
            
            i.close();
        }
        
        return models;
    }
    
    /**
     * Returns every row flagged deleted, including ones never synced. syncAlarms filters those by
     * sync id.
     */
    public static ArrayList<ContentValues> getDeletedAlarms(ContentResolver cr)
    {
        ArrayList<ContentValues> models = new ArrayList<ContentValues>();
        Cursor c = cr.query(
        PIReminders.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(),
        null,
        "deleted = 1",
        null,
        null);
        
        if(c != null)
        {
            ParcelableEntityIterator i = PIContract.PIReminderEntity.newEntityIterator(c);
            
            while(i.hasNext())
            {
                ParcelableEntity entity = i.next();
                models.add(entity.getEntityValues());
            }
            
            i.close();
        }
        
        return models;
    }

    /**
     * Copies the calendar reminders of the event with local id m.mLocalId into PIReminders. Each
     * becomes a dirty row without a sync id, so the next sync uploads it as new, e.g. 15 minutes
     * becomes relative 900. Nothing happens when the event is not found.
     */
    public static void createReminders(Context ctx, BasePIOModel m)
    {
        ParcelableEntity pe = PICalendarContractUtils.getEvent(ctx, null, m.mLocalId);
        
        if(pe != null)
        {
            ArrayList<Entity.NamedContentValues> ncvs;
            ContentResolver cr;

            ncvs = pe.getSubValues();
            cr = ctx.getContentResolver();

            for(Entity.NamedContentValues ncv : ncvs)
            {
                // If this is a reminder table, we should add it as a reminder in the PIReminders table.
                if(ncv.uri.equals(PIOwnCalendarContract.Reminders.CONTENT_URI))
                {
                    ContentValues cv1;
                    ContentValues cv2;
        
                    cv1 = ncv.values;
                    cv2 = new ContentValues();
                    cv2.put("parent_id", m.mLocalId);
                    cv2.put("parent_type", 0);
                    cv2.put("relative", cv1.getAsInteger("minutes") * 60);
                    cv2.put("dirty", 1);

                    cr.insert
                    (PIReminders.CONTENT_URI.buildUpon().
                        appendQueryParameter("caller_is_syncadapter", "true").
                        build(),
                     cv2);
                }
            }
        }
    }

    /**
     * Only flags the event's alarms as deleted, without removing them. The next sync then reports
     * them to the server and purges them through the delete operation.
     */
    public static void deleteReminders(Context ctx, String uid)
    {
        ParcelableEntity pe = PICalendarContractUtils.getEvent(ctx, new String[]{"_id"}, "_sync_id=?", new String[]{uid});
        ContentResolver cr = ctx.getContentResolver();
        ContentValues cv = new ContentValues();
        
        cv.put("deleted", 1);
        cr.update
        (PIReminders.CONTENT_URI.buildUpon().
            appendQueryParameter("caller_is_syncadapter", "true").
            build(),
         cv,
         "parent_type=0 AND parent_id=" + pe.getEntityValues().getAsString("_id"),
         null);
    }
}
