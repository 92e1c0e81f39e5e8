package net.ixsaza.pi3.sync.net.evernote.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.Notebook;

import java.util.ArrayList;
import java.util.List;

import net.ixsaza.pi3.sync.net.evernote.EvernoteSyncEngine;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.SyncUtils;

import org.json.JSONException;

/**
 * Mirrors Evernote notebooks as local folders for the account held by the sync engine.
 */
public class ModelEvernoteFolder {

    /**
     * Every query, insert, update and delete here goes through this sync-adapter URI.
     */
    static Uri uri = PIContract.PIFolders.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
    public static final String[] PROJECTION_FOLDER = new String[] { "_id", "_sync_id", "folder_title"};

    /**
     * Clearing dirty keeps folders written from server data from being pushed back to the server.
     */
    private static void saveToDevice(Notebook server, ContentValues device) {
        device.put("folder_title", server.getName());
        device.put("_sync_id", server.getGuid());
        device.put("dirty", 0);
    }

    /**
     * Returns true when the folder has no _sync_id, meaning it was never created on the server.
     */
    private static boolean loadFromDevice(ContentValues device, Notebook server) {
        String uid = device.getAsString("_sync_id");
        boolean isNew = TextUtils.isEmpty(uid);
        if (!isNew) server.setGuid(uid);
        server.setName(device.getAsString("folder_title"));
        return isNew;
    }

    /* merge server notebooks into device folders, then push device changes to the server */
    public static boolean syncFolders(EvernoteSyncEngine parent, NoteStore.Client client, List<Notebook> serverModified, List<String> serverDeleted) {
        ContentResolver cr = parent.mCtx.getContentResolver();
        // First sync here is judged by the stored "lastChange" being 0. Both deletion passes are skipped
        // then.
        boolean firstSync = parent.mAccount.mExtraParams.optInt("lastChange") == 0;

        /* Step 1: delete folders locally that were expunged on the server */
        if (!firstSync) for (String uid : serverDeleted) cr.delete(uri, "_sync_id = ? AND folder_account_id=" + parent.mAccount.mId, new String[] { uid });

        /* Step 2: add/merge/sync from server -> client */
        for (Notebook folder : serverModified) {
            try {
                // The default notebook is never stored as a folder. If reading the setting fails,
                // the error is printed and the notebook is processed as usual.
                if (parent.mAccount.mExtraParams.has("defaultNotebook") && folder.getGuid().equals(parent.mAccount.mExtraParams.getString("defaultNotebook"))) {
                    continue;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            /* do we already have this active model, updated? */
            Cursor c = cr.query(uri, new String[] { "_id" }, "_sync_id = ? AND folder_account_id=" + parent.mAccount.mId, new String[] { folder.getGuid() }, null);
            long id = 0;
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    id = c.getLong(0);
                } else {
                    /* the model may exist but we haven't pulled down its updated sync ID - so search by name */
                    Cursor cByName = cr.query(uri, new String[] { "_id" }, "folder_title=? AND folder_account_id=" + parent.mAccount.mId, new String[] { folder.getName() }, null);
                    if (cByName != null) {
                        if (cByName.getCount() > 0) {
                            cByName.moveToFirst();
                            id = cByName.getLong(0);
                        }
                        cByName.close();
                    }
                }
                c.close();
            }

            /* either update or insert entity model */
            ContentValues cv = new ContentValues();
            ModelEvernoteFolder.saveToDevice(folder, cv);
            cv.put("folder_account_id", parent.mAccount.mId);
            // An id of 0 means neither lookup matched, so a new row is inserted.
            if (id == 0) cr.insert(uri, cv); else cr.update(uri.buildUpon().appendPath("" + id).build(), cv, null, null);
        }

        boolean serverChanges = false;
        // Modified folders are read before the delete pass below.
        ArrayList<ParcelableEntity> deviceModified = SyncUtils.getModifiedFolders(cr, PROJECTION_FOLDER, parent.mAccount.mId);

        /* skip device delete pass if this is our first run */
        if (!firstSync) {
            ArrayList<String> deviceDeleted = SyncUtils.getDeletedFolders(cr, parent.mAccount.mId);
            for (String uid : deviceDeleted) {
                // These deletions only remove local rows. Errors are ignored per folder, and the
                // server notebook is not touched here.
                try { cr.delete(uri, "_sync_id = ? AND folder_account_id=" + parent.mAccount.mId, new String[] { uid }); } catch (Exception ignored) { }
            }
        }

        /* push all changes to server */
        for (ParcelableEntity folder : deviceModified) {
            Notebook serverModel = new Notebook();
            boolean isNew = loadFromDevice(folder.getEntityValues(), serverModel);
            Uri modelUri = uri.buildUpon().appendPath(folder.getEntityValues().getAsString("_id")).build();

            ContentValues cv = new ContentValues();
            // Dirty is cleared only after the server call succeeds. On failure the row stays dirty
            // and is tried again on the next sync.
            cv.put("dirty", 0);

            if (isNew) {
                /* create new folder on the server and notify of any changes */
                try { cv.put("_sync_id", client.createNotebook(parent.mAccount.mPassword, serverModel).getGuid()); cr.update(modelUri, cv, null, null); serverChanges = true; }
                catch (Exception e) { }
            } else {
                /* update existing model */
                try { client.updateNotebook(parent.mAccount.mPassword, serverModel); cr.update(modelUri, cv, null, null); serverChanges = true; }
                catch (Exception e) { }
            }
        }
        // True when any server write succeeded. The engine then re-reads the server update count.
        return serverChanges;
    }
}
