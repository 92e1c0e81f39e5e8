/*
 * Pulls an Evernote account's changes into local folders, tags and notes and pushes device edits
 * back, saving the highest server update count reached so the next run fetches only later changes.
 * syncAccount reads the stored "lastChange" and the selected notebook guids from the account's
 * extra params. On a first run it lists notebooks, tags and each notebook's note metadata;
 * otherwise it pages through filtered sync chunks starting from that count. Folders and tags are
 * merged first, then mFolderIndex and mTagIndex are rebuilt from the provider before any note
 * merge. The new count and the sync start time are then saved through SyncPrefs.
 */
package net.ixsaza.pi3.sync.net.evernote;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteMetadata;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.notestore.NotesMetadataList;
import com.evernote.edam.notestore.NotesMetadataResultSpec;
import com.evernote.edam.notestore.SyncChunk;
import com.evernote.edam.notestore.SyncChunkFilter;
import com.evernote.edam.notestore.SyncState;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Tag;

import java.util.ArrayList;
import java.util.HashSet;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.sync.net.BaseSyncEngine;
import net.ixsaza.pi3.sync.net.evernote.model.ModelEvernoteFolder;
import net.ixsaza.pi3.sync.net.evernote.model.ModelEvernoteNote;
import net.ixsaza.pi3.sync.net.evernote.model.ModelEvernoteTag;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.SyncUtils;

import org.json.JSONArray;

public class EvernoteSyncEngine extends BaseSyncEngine {

    /* Keep track of tag and folder names and ids in the local database */
    public BiMap<String, Long> mFolderIndex, mTagIndex;

    public EvernoteSyncEngine(Context ctx) { super(ctx); }

    /**
     * Maximum number of entries asked for in each sync chunk or note metadata page.
     */
    public static final int PAGE_SIZE = 50;

    @Override
    public void syncAccount(SyncAccount account) {
        // The class-wide lock makes the isSyncing check and startSync one atomic step across all
        // instances, so two calls cannot both start; the network work runs outside the lock.
        synchronized (EvernoteSyncEngine.class) {
            // This return happens before the try, so a rejected call never reaches reportFinish or
            // endSync.
            if (isSyncing()) return;

            super.syncAccount(account);
            startSync(account.mId);
        }

        try {
            reportProgress(R.string.message_sync_authenticating, -1, -1);
            ContentResolver cr = mCtx.getContentResolver();

            /* stash the current time for future syncs */
            long curSyncStart = System.currentTimeMillis();
            reportProgress(R.string.message_sync, -1, -1);

            /* extract the last synced update count */
            int lastSyncedChange = 0;
            if (mAccount.mExtraParams.has("lastChange")) {
                lastSyncedChange = mAccount.mExtraParams.getInt("lastChange");
            }

            NoteStore.Client client = PI.getEvernoteSession(mCtx).getClientFactory().createNoteStoreClient().getClient();

            // A stored count of 0 means no earlier sync saved a count, so a full listing is forced
            // without asking the server.
            boolean syncRequired = lastSyncedChange == 0;
            boolean firstSync = lastSyncedChange == 0;
            if (!syncRequired) {
                SyncState state = client.getSyncState(mAccount.mPassword);
                // If the server count equals the stored one, syncRequired stays false and only the
                // device-to-server note push runs.
                if (state.getUpdateCount() > lastSyncedChange)
                    syncRequired = true;
            }

            // getJSONArray throws when "notebooks" is absent, which sends the run to the catch
            // without saving anything.
            JSONArray notebooksToSync = mAccount.mExtraParams.getJSONArray("notebooks");
            HashSet<String> setToSync = new HashSet<String>();
            for (int i = 0; i < notebooksToSync.length(); i++) {
                setToSync.add(notebooksToSync.getString(i));
            }

            /* get a list of all notebooks to sync */
            ArrayList<Notebook> notebooks = new ArrayList<Notebook>();
            ArrayList<String> notebooksDeleted = new ArrayList<String>();
            /* and of the tags, when the account syncs them */
            boolean syncTags = mAccount.mExtraParams.optBoolean("syncTags", true);
            ArrayList<Tag> tags = new ArrayList<Tag>();
            ArrayList<String> tagsDeleted = new ArrayList<String>();

            // The folder/tag chunk pass and the note chunk pass each keep their own cursor, both
            // starting from the stored count.
            int folderTagLastSyncedChange = lastSyncedChange;
            int noteLastSyncedChange = lastSyncedChange;

            if (syncRequired) {
                if (firstSync) {
                    for (Notebook notebook : client.listNotebooks(mAccount.mPassword)) if (setToSync.contains(notebook.getGuid())) notebooks.add(notebook);
                    if (syncTags) tags.addAll(client.listTags(mAccount.mPassword));
                    // The count is read after listing, so it covers at least the notebooks and
                    // tags just fetched.
                    folderTagLastSyncedChange = client.getSyncState(mAccount.mPassword).getUpdateCount();
                } else {
                    SyncChunkFilter filter = new SyncChunkFilter();
                    filter.setIncludeNotebooks(true);
                    filter.setIncludeTags(syncTags);
                    filter.setIncludeExpunged(true);

                    SyncChunk chunk;
                    do {
                        chunk = client.getFilteredSyncChunk(mAccount.mPassword, folderTagLastSyncedChange, PAGE_SIZE, filter);
                        // A chunkHighUSN of 0 means the chunk holds nothing newer than the
                        // requested count, so paging stops.
                        if (chunk.getChunkHighUSN() == 0) break;
                        // Only selected notebooks are kept, but every expunged guid is passed on;
                        // deleting an unknown guid matches no local row.
                        if (chunk.getNotebooks() != null) for (Notebook element : chunk.getNotebooks()) if (setToSync.contains(element.getGuid())) notebooks.add(element);
                        if (chunk.getExpungedNotebooks() != null) for (String element : chunk.getExpungedNotebooks()) notebooksDeleted.add(element);
                        if (chunk.getTags() != null) tags.addAll(chunk.getTags());
                        if (chunk.getExpungedTags() != null) tagsDeleted.addAll(chunk.getExpungedTags());
                        // Each request starts after the last chunk's high count. For example, with
                        // stored 100 and server 230, chunks may end at 150 and then 230, and the
                        // loop stops once chunkHighUSN equals the update count.
                        folderTagLastSyncedChange = chunk.getChunkHighUSN();

                    } while(chunk.getUpdateCount() != chunk.getChunkHighUSN());
                }
            }

            boolean serverChanges = false;

            /* Sync Folders */
            serverChanges |= ModelEvernoteFolder.syncFolders(this, client, notebooks, notebooksDeleted);
            if (syncTags) serverChanges |= ModelEvernoteTag.syncTags(this, client, tags, tagsDeleted);
            // Rebuilt only after the folder and tag merge so the indexes include rows inserted
            // just above.
            mFolderIndex = SyncUtils.buildFolderIndex(cr, mAccount.mId);
            mTagIndex = buildTagNameIndex(cr, mAccount.mId);
            // Only the first syncNotes call gets true; it is cleared after each call, so device
            // changes are pushed at most once per run.
            boolean syncDeviceToServer = true;

            reportProgress(R.string.message_sync_notes, -1, -1);

            if (syncRequired) {
                if (firstSync) {
                    ArrayList<String> notesDeleted = new ArrayList<String>();
                    for (Notebook notebook : notebooks) {
                        if (setToSync.contains(notebook.getGuid())) {
                            int offset = 0;
                            NotesMetadataList result; /* keep calling this until we get everything */
                            do {
                                ArrayList<String> notes = new ArrayList<String>();
                                NoteFilter filter = new NoteFilter();
                                filter.setNotebookGuid(notebook.getGuid());
                                NotesMetadataResultSpec spec = new NotesMetadataResultSpec();
                                result = client.findNotesMetadata(mAccount.mPassword, filter, offset, PAGE_SIZE, spec);
                                for (NoteMetadata note: result.getNotes()) notes.add(note.getGuid());
                                // On a first sync nothing is ever added to notesDeleted, so this
                                // pass never deletes local notes.
                                serverChanges |= ModelEvernoteNote.syncNotes(this, client, notes, notesDeleted, syncDeviceToServer, firstSync);
                                syncDeviceToServer = false;
                                // The offset moves by the number of notes returned. With 120
                                // notes, pages start at 0, 50 and 100, and the loop ends when the
                                // offset reaches 120.
                                offset += result.getNotesSize();
                                // Keeps the largest update count any metadata page reported as the
                                // note pass's high mark.
                                noteLastSyncedChange = Math.max(noteLastSyncedChange, result.getUpdateCount());
                            } while (result != null && result.getTotalNotes() > offset);
                        }
                    }
                } else {
                    SyncChunkFilter filter = new SyncChunkFilter();
                    filter.setIncludeNotes(true);
                    filter.setIncludeNoteAttributes(true);
                    if (!firstSync) filter.setIncludeExpunged(true);

                    /* page through the sync chunks */
                    SyncChunk chunk;
                    do {
                        ArrayList<String> notes = new ArrayList<String>();
                        ArrayList<String> notesDeleted = new ArrayList<String>();
                        chunk = client.getFilteredSyncChunk(mAccount.mPassword, noteLastSyncedChange, PAGE_SIZE, filter);
                        if (chunk.getChunkHighUSN() == 0) break;
                        // Notes in unselected notebooks are ignored; inactive notes are treated as
                        // deletions.
                        if (chunk.getNotes() != null) for (Note element : chunk.getNotes()) if (setToSync.contains(element.getNotebookGuid())) {
                            if (element.isActive()) notes.add(element.getGuid());
                            else if (!firstSync) notesDeleted.add(element.getGuid());
                        }
                        if (chunk.getExpungedNotes() != null) for (String element : chunk.getExpungedNotes()) notesDeleted.add(element);
                        serverChanges |= ModelEvernoteNote.syncNotes(this, client, notes, notesDeleted, syncDeviceToServer, firstSync);
                        syncDeviceToServer = false;
                        // Same paging rule as the folder/tag loop, but run on the note cursor.
                        noteLastSyncedChange = chunk.getChunkHighUSN();
                    } while(chunk.getUpdateCount() != chunk.getChunkHighUSN());
                }
            } else {
                // Nothing changed on the server, so empty lists make syncNotes only push device
                // edits.
                ArrayList<String> notes = new ArrayList<String>();
                ArrayList<String> notesDeleted = new ArrayList<String>();
                serverChanges |= ModelEvernoteNote.syncNotes(this, client, notes, notesDeleted, true, firstSync);
            }

            /* update the highest synced ID */
            lastSyncedChange = Math.max(lastSyncedChange, folderTagLastSyncedChange);
            lastSyncedChange = Math.max(lastSyncedChange, noteLastSyncedChange);

            // Uploads made by this run raise the server's count, so it is re-read here; otherwise
            // the next run would fetch this run's own uploads as server changes.
            if (serverChanges) {
                SyncState state = client.getSyncState(mAccount.mPassword);
                lastSyncedChange = state.getUpdateCount();
            }

            /* update the account model's synced time and upload modifications */
            mAccount.mExtraParams.put("lastChange", lastSyncedChange);
            // The start time is stamped before any network work, so edits made while the sync is
            // running fall after mLastSync.
            account.mLastSync = curSyncStart;
            SyncPrefs.getInstance(mCtx).updateAccount(account);

        } catch (Exception e) {
            // Failures are only logged. Because any earlier exception skips saving, the next run
            // starts again from the previous stored count.
            Log.e("PIA3", "Evernote sync exception", e);
        } finally {
            // Runs whether or not the sync succeeded, so progress reporting ends and the account's
            // sync flag is released.
            reportFinish();
            endSync(account.mId);
        }
    }

    /**
     * Maps each trimmed local tag title to its row id for one account, querying as the sync
     * adapter. A null cursor or no rows gives an empty index.
     */
    public static BiMap<String, Long> buildTagNameIndex(ContentResolver cr, long accountId) {
        Cursor c = cr.query(
                PIContract.PITags.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendQueryParameter("account_id", "" + accountId).build(),
                new String[] { "tag_title", "_id"}, null, null, null);

        BiMap<String, Long> index = new BiMap<String, Long>();
        if (c != null) {
            if (c.moveToFirst()) {
                // Titles are trimmed, so titles that differ only in outer whitespace share one
                // key.
                do { index.put(c.getString(0).trim(), c.getLong(1)); } while (c.moveToNext());
            }
            c.close();
        }
        return index;
    }
}
