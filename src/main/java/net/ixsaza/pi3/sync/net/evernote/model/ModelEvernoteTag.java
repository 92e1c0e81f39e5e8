/*
 * Syncs one account's tags between the device tags provider and the server. syncTags first applies
 * server deletions, then upserts each server-modified tag, matching a local row by guid or,
 * failing that, by an equal title. It then handles device deletions and pushes dirty device tags
 * through the NoteStore client. saveToDevice and loadFromDevice convert between Tag objects and
 * provider values.
 */
package net.ixsaza.pi3.sync.net.evernote.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.Tag;

import java.util.ArrayList;
import java.util.List;

import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.sync.net.evernote.EvernoteSyncEngine;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.SyncUtils;

public class ModelEvernoteTag
	{		
	static Uri uri = PIContract.PITags.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
	
    /**
     * Copies name and guid and sets dirty to 0, so the written row is not treated as a local
     * change.
     */
    private static void saveToDevice(Tag server, ContentValues device)
    	{
    	device.put("tag_title", server.getName());
    	device.put("_sync_id", server.getGuid());
        device.put("dirty", 0);
    	}
    
    /**
     * Returns true when the row has no guid yet, so syncTags creates the tag on the server instead
     * of updating it.
     */
    private static boolean loadFromDevice(ContentValues device, Tag server)
    	{
    	String uid = device.getAsString("_sync_id");
    	boolean isNew = TextUtils.isEmpty(uid);
    	if (!isNew)
    		server.setGuid(uid);
    	server.setName(device.getAsString("tag_title"));
    	return isNew;
    	}
    
    /**
     * Returns true when at least one tag was created or updated on the server. Each provider URI
     * built here carries the account id as a query parameter.
     */
    public static boolean syncTags(EvernoteSyncEngine parent, NoteStore.Client client, List<Tag> serverModified, List<String> serverDeleted)
    	{
        ContentResolver cr = parent.mCtx.getContentResolver();
        
        // A sync is treated as the first one when no server change ("lastChange") has been recorded yet.
        // Deletions are skipped in that case.
        boolean firstSync = (parent.mAccount.mExtraParams.optInt("lastChange") == 0);
        
        if (!firstSync)
        	{
            for (String uid : serverDeleted)
            	cr.delete(PIContract.PITags.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendQueryParameter("account_id", "" + parent.mAccount.mId).build(), "_sync_id=?", new String[] {uid});
        	}
        
        for (Tag tag : serverModified)
        	{
        	Cursor c = cr.query(PIContract.PITags.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendQueryParameter("account_id", "" + parent.mAccount.mId).build(), new String[] {"_id"}, "_sync_id=?", new String[] {tag.getGuid()}, null);
        	
        	long id = 0;
        	
    		if (c != null)
    			{
    			if (c.getCount() > 0)
    				{
    				c.moveToFirst();
    				id = c.getLong(0);
    				}
    			else
    				{
    				// With no guid match, a local tag with the same title is reused, so a tag made
    				// on both sides ends up as one row instead of two.
    				Cursor c2 = cr.query(PIContract.PITags.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendQueryParameter("account_id", "" + parent.mAccount.mId).build(), new String[] {"_id"}, "tag_title=?", new String[] {tag.getName()}, null);
    				
    				if (c2 != null)
    					{
    					if (c2.getCount() > 0)
    						{
    						c2.moveToFirst();
    						id = c2.getLong(0);
    						}
    					
    					c2.close();
    					}
    				}
    			
    			c.close();
    			}
    		
			ContentValues cv = new ContentValues();
			saveToDevice(tag, cv);
			
			Uri u = PIContract.PITags.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendQueryParameter("account_id", "" + parent.mAccount.mId).build();
    		
    		// Only new rows get a color from Utils.getNewColor; an update leaves the color alone
    		// because cv holds only title, guid and dirty.
    		if (id == 0)
    			{
    			cv.put("tag_color", Utils.getNewColor(parent.mCtx, PIContract.PITags.CONTENT_URI, "tag_color"));
    			Uri u2 = cr.insert(u, cv);
    			Long.parseLong(u2.getLastPathSegment());
    			}
    		else
    			{
    			u = u.buildUpon().appendPath("" + id).build();
    			cr.update(u, cv, null, null);
    			}
        	}
        
        boolean serverChanges = false;
        
    	ArrayList<ParcelableEntity> deviceModified = SyncUtils.getModifiedTags(cr, parent.mAccount.mId);
    	
        if (!firstSync)
        	{
        	ArrayList<String> deviceDeleted = SyncUtils.getDeletedTags(cr, parent.mAccount.mId);
        	
            // Each guid reported as deleted on the device has its local row removed; a failing
            // delete is ignored and the loop continues.
            for (String uid : deviceDeleted)
            	{
            	try
            		{
            		cr.delete(PIContract.PITags.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendQueryParameter("account_id", "" + parent.mAccount.mId).build(), "_sync_id = ?", new String[] {uid});
            		}
            	catch (Exception e)
            		{
            		}
            	}
        	}
        
    	for (ParcelableEntity tag : deviceModified)
    		{
    		Tag t = new Tag();
    		boolean isNew = loadFromDevice(tag.getEntityValues(), t);
    		Uri u = PIContract.PITags.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendQueryParameter("account_id", "" + parent.mAccount.mId).appendPath(tag.getEntityValues().getAsString("_id")).build();
    		ContentValues cv = new ContentValues();
    		cv.put("dirty", 0);
    		
    		if (isNew)
    			{
    			try
    				{
	    			// The returned Tag supplies the server guid, stored with dirty=0; if the call
	    			// throws, the row stays dirty and has no guid.
	    			t = client.createTag(parent.mAccount.mPassword, t);
    	    		cv.put("_sync_id", t.getGuid());
    	    		cr.update(u, cv, null, null);
    	    		serverChanges = true;
    				}
    			catch (Exception e)
    				{
    				}
    			
    			}
    		else
    			{
    			try
    				{
					// The row is marked clean only after the server update succeeds.
					client.updateTag(parent.mAccount.mPassword, t);
					cr.update(u, cv, null, null);
					serverChanges = true;
    				}
    			catch (Exception e)
    				{
    				}
    			}
    		}
    	
    	return serverChanges;
    	}
    }
