/*
 * Converts notes between the device notes provider and Evernote Note objects, and runs the note
 * half of a sync for one account. syncNotes first applies server deletions and pulls each
 * server-modified note into the provider through saveToDevice, matching tag links with
 * saveTagsToDevice. If asked, it then pushes device deletions and dirty notes back through
 * loadFromDevice and the NoteStore client. Content is rewritten between a div-wrapped form on the
 * device and an en-note ENML document on the server. State shared across the calls lives in the
 * EvernoteSyncEngine passed in: its account settings, folder index and tag index, and
 * saveTagsToDevice adds newly created tags to that tag index.
 */
package net.ixsaza.pi3.sync.net.evernote.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteAttributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.sync.net.evernote.EvernoteSyncEngine;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.SyncUtils;

import org.json.JSONException;

public class ModelEvernoteNote
	{		
	/**
	 * Notes URI marked as a sync-adapter caller; every note row insert, update and delete here
	 * goes through it, with the row id appended when a single note is addressed.
	 */
	static Uri uri = PIContract.PINotes.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
	
    /**
     * Columns passed to SyncUtils.getModifiedNotes; loadFromDevice reads title, note, the reminder
     * columns, folderId, the dates, _sync_id and _id from the rows it returns.
     */
    public static final String[] PROJECTION_NOTE = new String[] {
        "_id",
        "_sync_id",
        "title",
        "note",
        "folderId",
        "pinDate",
        "completedDate",
        "createdDate",
        "modifiedDate",
        "reminderAdded"
    };
    
    /**
     * Copies a server note into provider column values and sets dirty to 0, so the row written
     * from it is not treated as a device change.
     */
    private static void saveToDevice(EvernoteSyncEngine parent, Note server, ContentValues device)
    	{
		device.put("title", server.getTitle());
		device.put("note", contentServerToDevice(server.getContent()));
		// Each reminder field is written only when the server set it; otherwise 0 is stored, so a
		// reminder removed on the server also clears the device value.
		if (server.getAttributes() != null && server.getAttributes().isSetReminderTime())
			device.put("pinDate", server.getAttributes().getReminderTime());
		else
			device.put("pinDate", 0);
		if (server.getAttributes() != null && server.getAttributes().isSetReminderDoneTime())
			device.put("completedDate", server.getAttributes().getReminderDoneTime());
		else
			device.put("completedDate", 0);
		if (server.getAttributes() != null && server.getAttributes().isSetReminderOrder())
			device.put("reminderAdded", server.getAttributes().getReminderOrder());
		else
			device.put("reminderAdded", 0);
		device.put("_sync_id", server.getGuid());
		
		String notebookGuid = server.getNotebookGuid();
		// folderId stays 0 when the note sits in the account's default notebook or in a notebook
		// missing from the folder index; loadFromDevice reads 0 back as the default notebook.
		long folderId = 0;
		
		if (!notebookGuid.isEmpty())
			{
			try
				{
				// The default notebook is checked first, so its notes never get a folder even if
				// the folder index also holds its guid.
				if (parent.mAccount.mExtraParams.has("defaultNotebook") && notebookGuid.equals(parent.mAccount.mExtraParams.getString("defaultNotebook")))
					{
					}
				else if (parent.mFolderIndex.containsKey(notebookGuid))
					{
					folderId = parent.mFolderIndex.get(notebookGuid);
					}
				}
			catch (JSONException e)
				{
				e.printStackTrace();
				}
			}
		
		device.put("folderId", folderId);
		device.put("createdDate", server.getCreated());
		device.put("modifiedDate", server.getUpdated());
        device.put("dirty", 0);
    	}
    
    /**
     * Fills a server Note from a device row and returns true when the row has no _sync_id yet;
     * syncNotes uses that to choose createNote over updateNote.
     */
    private static boolean loadFromDevice(EvernoteSyncEngine parent, ContentValues device, Note server, boolean syncTags)
    	{
    	String uid = device.getAsString("_sync_id");
    	boolean isNew = TextUtils.isEmpty(uid);
    	if (!isNew)
    		server.setGuid(uid);
    	server.setTitle(device.getAsString("title"));
    	server.setContent(contentDeviceToServer(device.getAsString("note")));
    	
    	// The attributes object is created only when absent so the reminder values can be set on
    	// it; device values go across unchanged, so 0 on the device is sent as 0.
    	if (server.getAttributes() == null)
    		server.setAttributes(new NoteAttributes());
    	server.getAttributes().setReminderTime(device.getAsLong("pinDate"));
    	server.getAttributes().setReminderDoneTime(device.getAsLong("completedDate"));
    	server.getAttributes().setReminderOrder(device.getAsLong("reminderAdded"));
    	
    	long folderId = device.getAsLong("folderId");
    	String notebookGuid = null;
    	
		// A nonzero folder found in the folder index maps back to its notebook guid. Otherwise the
		// account's default notebook is used, and if none is set the notebook guid is left unset.
		if (folderId != 0 && parent.mFolderIndex.containsValue(folderId))
			{
			notebookGuid = parent.mFolderIndex.getKeyByValue(folderId);
			}
		else if (parent.mAccount.mExtraParams.has("defaultNotebook"))
			{
			try
				{
				notebookGuid = parent.mAccount.mExtraParams.getString("defaultNotebook");
				}
			catch (JSONException e)
				{
				e.printStackTrace();
				}
			}
		
		if (notebookGuid != null)
			server.setNotebookGuid(notebookGuid);
    	
    	server.setCreated(device.getAsLong("createdDate"));
    	server.setUpdated(device.getAsLong("modifiedDate"));

    	// Tag names are replaced only when tag sync is on; loadTagsFromDevice returns null when
    	// the note has no known tags.
    	if (syncTags)
    		server.setTagNames(loadTagsFromDevice(parent, device.getAsLong("_id")));
    	
    	return isNew;
    	}
    
    /**
     * Returns true when at least one note was deleted, created or updated on the server.
     * serverModified and serverDeleted are server guids. firstSync skips both deletion passes, and
     * syncDeviceToServer gates the whole upload half.
     */
    public static boolean syncNotes(EvernoteSyncEngine parent, NoteStore.Client client, List<String> serverModified, List<String> serverDeleted, boolean syncDeviceToServer, boolean firstSync)
    {
    // Tag sync is on unless the account's extra params set syncTags to false.
    boolean syncTags = parent.mAccount.mExtraParams.optBoolean("syncTags", true);
    
    ContentResolver cr = parent.mCtx.getContentResolver();
    
    if (!firstSync)
    	{
        // The selection also requires this account's note calendar, so rows of other calendars
        // with the same guid are left alone.
        for (String uid : serverDeleted)
        	cr.delete(uri, "_sync_id = ? AND calendar_id=" + parent.mAccount.mNoteCalendarId, new String[] {uid});
    	}
    
    if (serverModified.size() != 0)
    	{
    	// Built once before the loop: a map from note id to its linked tag ids, which
    	// saveTagsToDevice compares with the server's tag names.
    	HashMap<Long, ArrayList<Long>> tagIndex = SyncUtils.buildTagIndex(parent.mCtx.getContentResolver(), PIContract.PINotesTags.CONTENT_URI, "note_id", "tag_id", null);
    	
        for (String noteGuid : serverModified)
        	{
        	// Looks up the local row for this guid; id stays 0 when none exists, which selects an
        	// insert below.
        	Cursor c = cr.query(uri, new String[] {"_id"}, "_sync_id = ? AND calendar_id=" + parent.mAccount.mNoteCalendarId, new String[] {noteGuid}, null);
        	
        	long id = 0;
        	
    		if (c != null)
    			{
    			if (c.getCount() > 0)
    				{
    				c.moveToFirst();
    				id = c.getLong(0);
    				}
    			
    			c.close();
    			}
    		
    		try
    			{
    			// Fetches the note with its content but without resource data, recognition or
    			// alternate data.
    			Note n = client.getNote(parent.mAccount.mPassword, noteGuid, true, false, false, false);
    			
    			ContentValues cv = new ContentValues();
    			saveToDevice(parent, n, cv);
    			cv.put("calendar_id", parent.mAccount.mNoteCalendarId);
            
    			if (id == 0)
    				{
    				// The new row id is the last path segment of the returned URI; if the insert
    				// returns null, id stays 0 and the tag step is skipped.
    				Uri u = cr.insert(uri, cv);
    				if (u != null)
    					id = Long.parseLong(u.getLastPathSegment());
    				}
            			else
            				cr.update(uri.buildUpon().appendPath("" + id).build(), cv, null, null);
    				
    			if (id != 0 && syncTags)
    				saveTagsToDevice(parent, id, client.getNoteTagNames(parent.mAccount.mPassword, noteGuid), tagIndex);
    			}
    		catch (Exception e)
    			{
    			// A failure on one note is printed and the loop moves on to the next guid.
    			e.printStackTrace();
    			}
    		}
    	}
    
    boolean serverChanges = false;
    
    if (syncDeviceToServer)
    	{
    	ArrayList<ParcelableEntity> deviceModified = SyncUtils.getModifiedNotes(cr, PROJECTION_NOTE, parent.mAccount.mNoteCalendarId);
    	
    	// First delete any notes no longer on the device
    	
        if (!firstSync)
        	{
        	ArrayList<String> deviceDeleted = SyncUtils.getDeletedNotes(cr, parent.mAccount.mNoteCalendarId);
        	
            for (String uid : deviceDeleted)
            	{
            	try
            		{
            		// The local row is removed only after the server delete succeeds; if the call
            		// throws, the row is kept and serverChanges is not set.
            		client.deleteNote(parent.mAccount.mPassword, uid);
            		
            		
                	cr.delete(uri, "_sync_id = ? AND calendar_id=" + parent.mAccount.mNoteCalendarId, new String[] {uid});
                	
                	
            		serverChanges = true;
            		}
            	catch (Exception e)
            		{
            		Log.v("PIA3", "Delete ex", e);
            		}
            	}
        	}
        
    	// Then create / update any notes on the device
    	
    	for (ParcelableEntity note : deviceModified)
     		{
    		Note n = new Note();
    		// Each dirty row is sent as a fresh Note built from its values, and the row is marked
    		// clean only after the server call succeeds.
    		boolean isNew = loadFromDevice(parent, note.getEntityValues(), n, syncTags);
    		Uri u = uri.buildUpon().appendPath(note.getEntityValues().getAsString("_id")).build();
    		ContentValues cv = new ContentValues();
    		cv.put("dirty", 0);
    		
    		if (isNew)
    			{
    			try
    				{
    	    		n = client.createNote(parent.mAccount.mPassword, n);
    	    		// The guid assigned by the server is stored along with dirty=0, so the next
    	    		// upload of this row sends an update rather than another create.
    	    		cv.put("_sync_id", n.getGuid());
    	    		cr.update(u, cv, null, null);
    	    		serverChanges = true;
    				}
    			catch (Exception e)
    				{
    				Log.v("PIA3", "Create ex", e);
    				Log.v("PIA3", "title=" + n.getTitle());
    				}
    			
    			}
    		else
    			{
    			try
    				{
	    			client.updateNote(parent.mAccount.mPassword, n);
					cr.update(u, cv, null, null);
					serverChanges = true;
    				}
    			catch (Exception e)
    				{
    				Log.v("PIA3", "Update ex", e);
    				}
    			}
     		}
    	}
    
    return serverChanges;
    }
    
    /**
     * Wraps device content as an ENML document. Text starting with an XML declaration is returned
     * as is, and text starting with an en-note tag only gains the header. A single outer div is
     * renamed to en-note, keeping its attributes, and anything else is wrapped in a new en-note.
     * For example, '<div>a</div>' becomes the header plus '<en-note>a</en-note>'.
     */
    private static String contentDeviceToServer(String device)
    	{
    	if (!device.startsWith("<?xml"))
    		{
    		if (device.startsWith("<en-note"))
    			{
    			device = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + 
    						"<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">" + device;
    			}
    		else
    			{
    			// isSingleDiv rejects text such as '<div>a</div><div>b</div>', where the first div
    			// closes before the end; renaming its outer tags would pair an opening tag with
    			// the wrong closing tag.
    			if (device.startsWith("<div") && device.endsWith("</div>") && isSingleDiv(device))
    				device = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + 
    						"<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">" + 
    						"<en-note" + device.substring(4, device.length()-6) + "</en-note>";
    			else
    				device = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + 
    						"<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">" + 
    						"<en-note>" + device + "</en-note>";
    			}
    		}
    	
    	return device;
    	}
    
    /**
     * Returns true when the first div in s is closed by the final "</div>" of s.
     */
    private static boolean isSingleDiv(String s)
    	{
    	// depth counts open div tags, and each matched tag is skipped as a whole.
    	int depth = 0;
    	int i = 0;
    	while (i < s.length())
    		{
    		if (s.startsWith("</div>", i))
    			{
    			depth--;
    			i += 6;
    			// The first return to depth zero means the outermost div has closed, and the
    			// result is whether that closing tag ended the string. For
    			// '<div><div>x</div></div>', depth goes 1, 2, 1, 0 with i reaching 23, the length,
    			// so the result is true.
    			if (depth == 0)
    				return i == s.length();
    			}
    		else if (s.startsWith("<div", i))
    			{
    			depth++;
    			i += 4;
    			}
    		else
    			i++;
    		}
    	// Reached when no closing div brings depth back to zero, for example text with no closing
    	// div tag.
    	return false;
    	}
    
    /**
     * Drops everything before the en-note start tag, such as the XML declaration and doctype. It
     * then replaces every occurrence of en-note with div, which turns the start and end tags into
     * divs. Content without en-note is returned unchanged.
     */
    private static String contentServerToDevice(String server)
    	{
    	String device = server;
    	int loc = server.indexOf("<en-note");
    	
    	if (loc != -1)
    		{
    		device = server.substring(loc);
    		device = device.replaceAll("en-note", "div");
    		}
    	
    	return device;
    	}
    
    /**
     * Makes the note's tag links match the server's tag names. Each name is trimmed and looked up
     * in the engine's tag index. An unknown name gets a new tag row with a fresh color and is
     * added to the index, so later notes reuse it. Missing links are inserted and links the server
     * lacks are deleted, all in one batch.
     */
    private static void saveTagsToDevice(EvernoteSyncEngine parent, long noteId, List<String> tagNames, HashMap<Long, ArrayList<Long>> tagIndex)
    	{
    	ContentResolver cr = parent.mCtx.getContentResolver();
    	
    	ArrayList<Long> serverTags = new ArrayList<Long>();
    	
    	// A null name list leaves serverTags empty, which removes every existing link of this
    	// note.
    	if (tagNames != null)
    		{
    		for (String tagName : tagNames)
    			{
    			tagName = tagName.trim();
    			
    			if (parent.mTagIndex.containsKey(tagName))
    				{
    				serverTags.add(parent.mTagIndex.get(tagName));
    				}
    			else
    				{
    				Uri u = PIContract.PITags.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendQueryParameter("account_id", "" + parent.mAccount.mId).build();
    				
    	        	ContentValues cv = new ContentValues();
    	        	cv.put("tag_title", tagName);
    	        	cv.put("tag_color", Utils.getNewColor(parent.mCtx, PIContract.PITags.CONTENT_URI, "tag_color"));
    	        	Uri idUri = cr.insert(u, cv);
    				long tagId = Long.parseLong(idUri.getLastPathSegment());
    				parent.mTagIndex.put(tagName, tagId);
    				
    				serverTags.add(tagId);
    				}
    			}
    		}
    	
    	ArrayList<Long> deviceTags;
    	
    	// A note absent from the prebuilt index, such as one just inserted, starts with no links.
    	if (tagIndex.containsKey(noteId))
    		deviceTags = tagIndex.get(noteId);
    	else
    		deviceTags = new ArrayList<Long>();
    	
    	ArrayList <ContentProviderOperation> operations = new ArrayList <ContentProviderOperation>();

    	for (Long serverTag : serverTags)
    		{
    		if (!deviceTags.contains(serverTag))
    			{
    			ContentValues cv = new ContentValues();
    			cv.put("tag_id", serverTag);
    			cv.put("note_id", noteId);
    			operations.add(ContentProviderOperation.newInsert(PIContract.PINotesTags.CONTENT_URI).withValues(cv).build());
    			}
    		}
    	
    	for (Long deviceTag : deviceTags)
    		{
    		if (!serverTags.contains(deviceTag))
	    		{
	    		operations.add(ContentProviderOperation.newDelete(PIContract.PINotesTags.CONTENT_URI).withSelection("tag_id=" + deviceTag + " AND " + "note_id" + "=" + noteId, null).build());
	    		}
    		}
    	
		try
			{
            // When nothing differs, no batch is sent at all.
            if (operations.size() != 0)
            	cr.applyBatch("net.ixsaza.pi3.data", operations);
			}
		catch (Exception e)
			{
			// A failed batch is only logged, and the sync carries on.
			Log.e("PIA3", "", e);
			}
    	}
    
    /**
     * Maps the note's tag links back to names through the engine's tag index and skips tag ids it
     * does not hold. It returns null rather than an empty list when no names remain.
     */
    private static ArrayList<String> loadTagsFromDevice(EvernoteSyncEngine parent, long noteId)
    	{
    	ArrayList<String> tags = null;
    	
    	ContentResolver cr = parent.mCtx.getContentResolver();
    	
    	Cursor c = cr.query(PIContract.PINotesTags.CONTENT_URI, new String[] {"tag_id"}, "note_id=" + noteId, null, null);
    	
		if (c != null)
			{
			if (c.moveToFirst())
				{
				tags = new ArrayList<String>();
				
				do
					{
					long tagId = c.getLong(0);
					
					if (parent.mTagIndex.containsValue(tagId))
						tags.add(parent.mTagIndex.getKeyByValue(tagId));
					}
				while (c.moveToNext());
				}
			
			c.close();
			}
		
		if (tags != null && tags.size() == 0)
			tags = null;
		
		return tags;
    	}
    }
