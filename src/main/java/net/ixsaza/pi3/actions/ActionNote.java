/*
 * Runs user actions on notes held in the app's content provider. Some actions start an editor or
 * picker activity with startActivityForResult and pass the note's unique id as the "cookie" extra;
 * companion methods such as editTitle(long, String), editNote(long, String), editAttachments(long,
 * ArrayList) and processPin then write back what the activity returned. Other actions write
 * directly through ContentResolver updates and deletes, or through batches of
 * ContentProviderOperation against the notes and note-tag tables, and most of these then call
 * Sync.triggerSync with "account_type!=0". Actions on several notes take a list of string ids, and
 * setFolder may first route through setAccount when the notes belong to different accounts.
 */
package net.ixsaza.pi3.actions;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.audio.Audio;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.NoteEditActivity;
import net.ixsaza.pi3.controls.date.DateTimeSelectionActivity;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.mainview.editors.BaseEditorActivity;
import net.ixsaza.pi3.mainview.editors.NoteEditorActivity;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.MainActivityUtils;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class ActionNote {

    /**
     * Characters that exportToFile replaces with '_' when it turns a note title into a file name;
     * for example the title "a/b:c" becomes "a_b_c".
     */
    private static final char[] FILE_NAME_RESERVED = {'|', '\\', '/', '?', '*', '<', '\"', ':', '>'};

	/**
	 * Chooses a notes calendar (item_type=1) before opening the editor. The order "_id!=<stored
	 * id>" sorts the stored default first, because its row yields false (0), and then visible
	 * calendars. So the stored default is kept if it still exists; otherwise the first row found
	 * becomes the new default. If no rows come back, the stored value is left unchanged.
	 */
	public static void newNote(Activity activity, ModelNote.NoteFilter filter) {
		Prefs prefs = Prefs.getInstance(activity);
		long calendarId = prefs.getLong("defaultNoteCalendar");
		ContentResolver cr = activity.getContentResolver();
		Cursor c = cr.query(PIContract.PICalendars.CONTENT_URI, new String[] { "_id" }, "item_type=1",
				null, "_id!=" + calendarId + ", visible DESC");
		if (c != null) {
			if (c.moveToFirst()) {
				calendarId = c.getLong(0);
				prefs.setLong("defaultNoteCalendar", calendarId);
			}
			c.close();
		}

		// Zero here means no calendar row was found and no default was stored, so there is no
		// account to hold a new note.
		if (calendarId == 0L) {
			Utils.showOkDialog(activity, R.string.title_no_accounts, R.string.message_no_accounts);
			return;
		}

		// If checkDemoLimit returns false, nothing opens.
		if (!MainActivityUtils.checkDemoLimit(activity, PIContract.PINotes.CONTENT_URI))
			return;

		Intent i = new Intent(activity, NoteEditorActivity.class);
		if (filter != null)
			i.putExtra("filter", filter.toString());
		// newNote, edit and copy all start the editor with request code 124, so one result handler
		// covers all three.
		activity.startActivityForResult(i, 124);
	}

	public static void newVoiceNote(Activity activity, ModelNote.NoteFilter filter) {
		if (!MainActivityUtils.checkDemoLimit(activity, PIContract.PINotes.CONTENT_URI))
			return;
		Audio.startRecording(activity, filter);
	}

	public static void edit(Activity activity, long id) {
		Intent i = new Intent(activity, NoteEditorActivity.class);
		i.putExtra("rowId", id);
		activity.startActivityForResult(i, 124);
	}

    /**
     * Loads the full note entity and strips its ids, sync fields and view fields. The editor then
     * receives only the content, as the "model" extra, and no "rowId".
     */
    public static void copy(Activity activity, ModelNote note) {
        Intent i = new Intent(activity, NoteEditorActivity.class);

        // Remove all ids
        ParcelableEntity noteModel = PIContractUtils.getNote(activity, null, note.mId);
        ActionUtils.deleteIds(noteModel);
        PIContractUtils.removeNoteSyncFields(noteModel);
        PIContractUtils.removeNoteViewFields(noteModel.getEntityValues());

        i.putExtra("model", noteModel);

        activity.startActivityForResult(i, 124);
    }

    /**
     * Shares the note as plain text through a chooser. For voice notes, the stream extra is the
     * voice attachment URI with ".mp4" appended.
     */
    public static void send(Context ctx, ModelNote note) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		if (note.isVoiceNote())
			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(note.getVoiceAttachmentUri(ctx) + ".mp4"));
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, note.mTitle);
		sendIntent.putExtra(Intent.EXTRA_TEXT, note.mNote);
		ctx.startActivity(Intent.createChooser(sendIntent, ctx.getText(R.string.label_send_note)));
	}

	/**
	 * Wraps the id and title in ContentValues so that both delete entry points share one
	 * confirmation flow.
	 */
	public static void delete(final View rootView, ModelNote note, final Runnable onDelete) {
		ContentValues cv = new ContentValues();
		cv.put("_id", Long.valueOf(note.mId));
		cv.put("title", note.mTitle);
		delete(rootView, cv, onDelete);
	}

	/**
	 * Nothing is deleted until the user confirms (the confirmation is keyed "confirmDelete").
	 * After the delete, sync and onDelete, a toast stays up for 3000 ms with an undo action that
	 * writes back to the same id URI. onDelete runs again after an undo, so the caller can refresh
	 * in both cases.
	 */
	public static void delete(final View rootView, final ContentValues note, final Runnable onDelete) {
		final Context ctx = rootView.getContext();

		String title = ctx.getString(R.string.title_delete_note);
		String message = String.format(ctx.getString(R.string.message_confirm_note_delete_template), note.getAsString("title"));
		ActionUtils.actionConfirmation(ctx, "confirmDelete", title, message, new Runnable() {
			@Override
			public void run() {
				final ContentResolver cr = ctx.getContentResolver();
				cr.delete(PIContract.PINotes.CONTENT_URI.buildUpon().appendPath(note.getAsString("_id")).build(), null, null);

				Sync.triggerSync(ctx, "account_type!=0");

				if (onDelete != null)
					onDelete.run();

				// Undo restores the note by clearing its deleted flag
				PopupEngine.showToast(rootView, ctx.getString(R.string.toast_note_deleted), R.drawable.btn_undo, new Runnable() {
					@Override
					public void run() {
						ContentValues cv = new ContentValues();
						cv.put("deleted", Integer.valueOf(0));
						cr.update(PIContract.PINotes.CONTENT_URI.buildUpon().appendPath(note.getAsString("_id")).build(), cv, null, null);
						Sync.triggerSync(ctx, "account_type!=0");
						if (onDelete != null)
							onDelete.run();
					}
				}, 3000L);
			}
		});
	}

	/**
	 * Deletes every id in one batch. An empty list returns before any work or sync. A failed batch
	 * is only logged, and sync still runs.
	 */
	public static void justDelete(Activity root, ArrayList<String> ids) {
		if (ids.size() == 0)
			return;

		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		for (String id : ids)
			operations.add(ContentProviderOperation.newDelete(Uri.withAppendedPath(PIContract.PINotes.CONTENT_URI, id)).build());

		try {
			root.getContentResolver().applyBatch("net.ixsaza.pi3.data", operations);
		} catch (Exception e) {
			PI.log(e);
		}

		Sync.triggerSync(root, "account_type!=0");
	}

	/**
	 * Writes the same starred value to every id through ActionUtils.setMultiple. Unlike its
	 * neighbours, this method has no empty-list check.
	 */
	public static void setStarred(Activity root, ArrayList<String> ids, int value) {
		ContentValues cv = new ContentValues();
		cv.put("starred", Integer.valueOf(value));
		ActionUtils.setMultiple(root, ids, PIContract.PINotes.CONTENT_URI, cv);
		Sync.triggerSync(root, "account_type!=0");
	}

	/**
	 * Replaces the whole tag set of each note. Every delete is queued before any insert, so no
	 * later delete can remove a link that was just inserted. For example, 2 ids and 3 tags give 2
	 * deletes and 6 inserts, 8 operations in all. An empty tags list just clears the tags of every
	 * note.
	 */
	public static void setTags(Activity root, ArrayList<String> ids, ArrayList<Long> tags) {
		if (ids.size() == 0)
			return;

		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		for (String id : ids) {
			operations.add(ContentProviderOperation.newDelete(PIContract.PINotesTags.CONTENT_URI)
					.withSelection("note_id=" + id, null).build());
		}

		for (String id : ids) {
			for (Long tagId : tags) {
				ContentValues cv = new ContentValues();
				cv.put("note_id", id);
				cv.put("tag_id", tagId);
				operations.add(ContentProviderOperation.newInsert(PIContract.PINotesTags.CONTENT_URI).withValues(cv).build());
			}
		}

		// Batch failures are only logged.
		try {
			root.getContentResolver().applyBatch("net.ixsaza.pi3.data", operations);
		} catch (Exception e) {
			PI.log(e);
		}

		Sync.triggerSync(root, "account_type!=0");
	}

	public static void setAccount(final Activity root, final ArrayList<String> ids, final Runnable onChange) {
		if (ids.size() == 0)
			return;

		// The starting selection for the picker is the calendar shared by all the notes, or -1 if
		// they differ. For example, calendars 5,5 give 5, and 5,7 give -1.
		final Utils.LongArg selected = new Utils.LongArg(-1L);
		boolean sameCalendars = true;
		for (String id : ids) {
			ModelNote model = (ModelNote) ModelNote.loadNote(root, Long.parseLong(id));
			if (!sameCalendars)
				continue;
			if (selected.getValue() == -1L)
				selected.setValue(model.mCalendarId);
			else if (selected.getValue() != model.mCalendarId) {
				selected.setValue(-1L);
				break;
			}
		}

		ActionUtils.selectAccount(root, PIContract.PICalendars.ITEM_TYPE_NOTE, selected, new Runnable() {
			@Override
			public void run() {
				long calendarId = selected.getValue();
				// -1 means no calendar was chosen, so nothing changes.
				if (calendarId == -1L)
					return;

				ArrayList<String> newIds = new ArrayList<String>();

				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
				final ContentResolver cr = root.getContentResolver();
				for (String id : ids) {
					ParcelableEntity note = PIContractUtils.getNote(root, null, Long.parseLong(id));

					// Move the note by deleting it and inserting a copy into the new calendar
					operations.add(ContentProviderOperation.newDelete(Uri.withAppendedPath(PIContract.PINotes.CONTENT_URI, id)).build());
					ActionUtils.deleteIds(note);
					PIContractUtils.removeNoteSyncFields(note);
					PIContractUtils.removeNoteViewFields(note.getEntityValues());
					note.getEntityValues().put("calendar_id", Long.valueOf(calendarId));

					// The value returned by commitNote is collected as the id of the new copy. The
					// delete and the insert for each note go into the same batch.
					newIds.add(String.valueOf(PIContractUtils.commitNote(cr, note, operations)));
				}

				if (operations.size() != 0)
					try {
						cr.applyBatch("net.ixsaza.pi3.data", operations);
					} catch (Exception e) {
						PI.log(e);
						// On batch failure the method returns before ids is replaced and before
						// onChange runs, so the caller's list still holds the old ids.
						return;
					}

				// The caller's list is changed in place. setFolder depends on this: its retry
				// closure holds the same list and calls setFolder again once setAccount has moved
				// the notes.
				ids.clear();
				for (String id : newIds)
					ids.add(id);

				if (onChange != null)
					onChange.run();
			}
		});
	}

	public static void setFolder(final Activity root, final ArrayList<String> ids, final Runnable onChange) {
		setFolder(root, ids, -1L, onChange);
	}

	/**
	 * The folder picker is limited to a single account. If the notes span accounts, a yes/no
	 * dialog offers to move them with setAccount, and setFolder is then entered again with the new
	 * ids. Once the user picks a folder, one update sets "folderId" on every id through an IN
	 * clause. The two-argument overload passes -1 as the initial folder.
	 */
	public static void setFolder(final Activity root, final ArrayList<String> ids, final long folderId, final Runnable onChange) {
		if (ids.size() == 0)
			return;

		final Utils.LongArg account = new Utils.LongArg(-1L);
		if (!checkSameAccount(root, ids, account)) {
			Utils.showYesNoDialog(root, R.string.title_multiple_acconts, R.string.message_multiple_accounts, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setAccount(root, ids, new Runnable() {
						@Override
						public void run() {
							setFolder(root, ids, folderId, onChange);
						}
					});
				}
			});
			return;
		}

		final Utils.LongArg selected = new Utils.LongArg(folderId);
		ActionUtils.selectFolder(root, account.getValue(), selected, new Runnable() {
			@Override
			public void run() {
				ContentValues cv = new ContentValues();
				cv.put("folderId", Long.valueOf(selected.getValue()));
				root.getContentResolver().update(PIContract.PINotes.CONTENT_URI, cv, "_id IN (" + TextUtils.join(",", ids) + ")", null);

				if (onChange != null)
					onChange.run();
			}
		});
	}

	/**
	 * Maps each note's calendar to its account and writes the first account found into accountId.
	 * Notes whose calendar is missing from the map are skipped. The method returns false at the
	 * first different account. If no note matches, including when the list is empty, it returns
	 * true and accountId stays -1.
	 */
	public static boolean checkSameAccount(Context ctx, ArrayList<String> ids, Utils.LongArg accountId) {
		accountId.setValue(-1L);
		BiMap<Long, Long> calendarAccounts = PIContractUtils.getCalendarAccounts(ctx, false);

		for (String taskId : ids) {
			ParcelableEntity entity = PIContractUtils.getNote(ctx, new String[] { "_id", "calendar_id" }, Long.parseLong(taskId));
			long calendarId = entity.getEntityValues().getAsLong("calendar_id");
			if (!calendarAccounts.containsKey(calendarId))
				continue;

			long curAccountId = calendarAccounts.get(calendarId).longValue();
			if (accountId.getValue() == -1L)
				accountId.setValue(curAccountId);
			else if (accountId.getValue() != curAccountId)
				return false;
		}
		return true;
	}

	/**
	 * Single-note form of setAccount. It uses the model's unique id as the id string and passes no
	 * onChange.
	 */
	public static void editAccount(Activity root, ModelNote model) {
		ArrayList<String> ids = new ArrayList<String>();
		ids.add(model.getUniqueId());
		setAccount(root, ids, null);
	}

	/**
	 * Opens the plain-text editor on the title, with empty input refused. The cookie identifies
	 * the note when the result comes back under request code 136, and editTitle(long, String)
	 * stores it.
	 */
	public static void editTitle(Activity root, ModelNote model) {
		Intent i = new Intent(root, NoteEditActivity.class);
		i.putExtra("note", model.mTitle == null ? "" : model.mTitle.toString());
		i.putExtra("allowEmpty", false);
		i.putExtra("richEdit", false);
		i.putExtra("cookie", model.getUniqueId());
		root.startActivityForResult(i, 136);
	}

	public static void editTitle(Activity root, long id, String title) {
		ContentValues cv = new ContentValues();
		cv.put("title", title);
		root.getContentResolver().update(Uri.withAppendedPath(PIContract.PINotes.CONTENT_URI, String.valueOf(id)), cv, null, null);
	}

	public static void editNote(Activity root, ModelNote model) {
		// Loads the note body from the provider, because the model passed in is not used as the
		// source of the text.
		ParcelableEntity entity = PIContractUtils.getNote(root, null, model.mId);

		Intent i = new Intent(root, NoteEditActivity.class);
		i.putExtra("note", entity.getEntityValues().getAsString("note"));
		i.putExtra("cookie", model.getUniqueId());
		root.startActivityForResult(i, 142);
	}

	/**
	 * Despite the parameter name, the value is written to the "note" body column, matching the
	 * result of editNote(Activity, ModelNote).
	 */
	public static void editNote(Activity root, long id, String title) {
		ContentValues cv = new ContentValues();
		cv.put("note", title);
		root.getContentResolver().update(Uri.withAppendedPath(PIContract.PINotes.CONTENT_URI, String.valueOf(id)), cv, null, null);
	}

	/**
	 * Flips the value from the model's loaded state rather than re-reading the row. No sync is
	 * triggered here.
	 */
	public static void toggleStarred(Activity root, ModelNote model) {
		ContentValues cv = new ContentValues();
		cv.put("starred", Integer.valueOf(model.isStarred() ? 0 : 1));
		root.getContentResolver().update(Uri.withAppendedPath(PIContract.PINotes.CONTENT_URI, String.valueOf(model.mId)), cv, null, null);
	}

	/**
	 * Uses the note's current tag links as the initial selection. selectTags edits the selected
	 * list in place, and the callback then passes that list to setTags, which replaces all links
	 * for this note.
	 */
	public static void editTags(final Activity root, final ModelNote model) {
		final ArrayList<Long> selected = new ArrayList<Long>();
		ParcelableEntity entity = PIContractUtils.getNote(root, new String[] { "_id" }, model.mId);
		for (ContentValues values : entity.getSubValues(PIContract.PINotesTags.CONTENT_URI))
			selected.add(values.getAsLong("tag_id"));

		ActionUtils.selectTags(root, selected, new Runnable() {
			@Override
			public void run() {
				ArrayList<String> ids = new ArrayList<String>();
				ids.add(String.valueOf(model.mId));
				ActionNote.setTags(root, ids, selected);
			}
		});
	}

	/**
	 * Removes every tag link of the note. No sync is triggered.
	 */
	public static void deleteTags(Activity root, ModelNote model) {
		root.getContentResolver().delete(PIContract.PINotesTags.CONTENT_URI, "note_id=" + model.mId, null);
	}

	/**
	 * Passes the full entity and cookie to the attachment editor under request code 152.
	 * editAttachments(long, ArrayList) handles the result.
	 */
	public static void editAttachments(Activity root, ModelNote model) {
		ParcelableEntity entity = PIContractUtils.getNote(root, null, model.mId);
		ActionUtils.editAttachments(root, entity, model.getUniqueId(), 152);
	}

	/**
	 * Queues attachment changes for the note, tagged with the account of the note's calendar, and
	 * applies them in one batch only if any were queued. Failures are logged.
	 */
	public static void editAttachments(Activity root, long id, ArrayList<ContentValues> attachments) {
		ParcelableEntity entity = PIContractUtils.getNote(root, null, id);
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		ContentResolver cr = root.getContentResolver();

		BiMap<Long, Long> calendarAccounts = PIContractUtils.getCalendarAccounts(root, false);
		// The account comes from the note's calendar; a calendar missing from the map gives 0.
		Long accountId = calendarAccounts.get(entity.getEntityValues().getAsLong("calendar_id"));

		BaseEditorActivity.saveAttachments(cr, attachments, String.valueOf(id), 1, false, accountId != null ? accountId.longValue() : 0L, operations);

		try {
			if (operations.size() != 0)
				cr.applyBatch("net.ixsaza.pi3.data", operations);
		} catch (Exception e) {
			PI.log(e);
		}
	}

	public static void editFolder(Activity root, ModelNote model) {
		ArrayList<String> ids = new ArrayList<String>();
		ids.add(String.valueOf(model.mId));
		setFolder(root, ids, model.mFolderId, null);
	}

    /**
     * Copies the voice attachment into a fixed folder on external storage. The file name comes
     * from the title after reserved characters are replaced.
     */
    public static void exportToFile(Activity root, ModelNote model) {
        File fileDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "PocketInformant");
        String fileName = model.getTitle();
        for(char c : FILE_NAME_RESERVED)
            fileName = fileName.replace(c, '_');
        File file = new File(fileDir + "/" + fileName + ".mp4");
        int index = 1;
        // Pick the first file name that is not taken yet
        while(file.exists())
            file = new File(fileDir + "/" + fileName + "-" + index++ + ".mp4");

        String noteUri = model.getVoiceAttachmentUri(root);

        ParcelFileDescriptor fd = null;
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try
        {
            // The folder may not exist yet, so it is created before the file.
            fileDir.mkdirs();
            file.createNewFile();
            fd = root.getContentResolver()
                    .openFileDescriptor(Uri.parse(noteUri), "r");
            inputStream = new FileInputStream(fd.getFileDescriptor());
            outputStream = new FileOutputStream(file);
            Utils.streamCopy(inputStream, outputStream);
            // The streams are closed inside the try so that the success dialog appears only after
            // the copy is flushed. The finally block closes them again and ignores errors, which
            // covers the paths where an exception was thrown.
            inputStream.close();
            outputStream.close();
            fd.close();

            Utils.showOkDialog(root, R.string.title_export_finished, root.getString(R.string.message_export_finished, fileName, "PocketInformant"));
        }
        catch (Exception ex)
        {
            // A failed export is only logged, and the user sees no dialog.
            Log.e("PIA3", "Note export exception", ex);
        }
        finally
        {
            try { if (inputStream != null) inputStream.close(); } catch (Exception e) { }
            try { if (outputStream != null) outputStream.close(); } catch (Exception e) { }
            try { if (fd != null) fd.close(); } catch (Exception e) { }
        }
    }

    /**
     * Opens the date-time picker at the current pin date, with an empty choice allowed. "time1" is
     * set when that date carries a time of day, and processPin reads the result returned under
     * request code 502.
     */
    public static void pin(Activity activity, ModelNote note) {
		Intent i = new Intent(activity, DateTimeSelectionActivity.class);
		i.putExtra("mode", 6);
		i.putExtra("allowEmpty", true);
		i.putExtra("date1", note.getPinDate());
		i.putExtra("time1", UtilsDate.hasNonZeroTime(note.getPinDate()));
		i.putExtra("cookie", note.getUniqueId());
		activity.startActivityForResult(i, 502);
	}

	/**
	 * If the user left the time out, the date is cut to the start of its day before the single id
	 * from the cookie is pinned.
	 */
	public static void processPin(Activity activity, Bundle bundle) {
		ArrayList<String> ids = new ArrayList<String>();
		ids.add(bundle.getString("cookie"));
		long date = bundle.getLong("date1");
		if (!bundle.getBoolean("time1"))
			date = UtilsDate.truncateDate(date);
		justPin(activity, ids, date);
	}

	/**
	 * Toggles completion: a completedDate of 0 becomes the current time, and any other value is
	 * reset to 0.
	 */
	public static void complete(Context ctx, ModelNote note) {
		ContentResolver cr = ctx.getContentResolver();
		ContentValues cv = new ContentValues();
		cv.put("completedDate", Long.valueOf(note.mCompletedDate == 0L ? System.currentTimeMillis() : 0L));
		cr.update(ContentUris.withAppendedId(PIContract.PINotes.CONTENT_URI, note.mId), cv, null, null);
		Sync.triggerSync(ctx, "account_type!=0");
	}

	/**
	 * Sets one pin date on all ids with a single IN-clause update. A value of 0 is what
	 * justPinNDays treats as not pinned.
	 */
	public static void justPin(Activity root, ArrayList<String> ids, long newDate) {
		if (ids.size() == 0)
			return;

		ContentResolver cr = root.getContentResolver();
		ContentValues cv = new ContentValues();
		cv.put("pinDate", Long.valueOf(newDate));
		cr.update(PIContract.PINotes.CONTENT_URI, cv, "_id IN (" + TextUtils.join(",", ids) + ")", null);
		Sync.triggerSync(root, "account_type!=0");
	}

	/**
	 * Moves each pinned note's pin date by nDays calendar days. Time.normalize carries the
	 * overflow, so a pin on Jan 30 plus 3 days becomes Feb 2; a negative nDays moves the pin
	 * earlier. Rows with pin 0 still get an update, which writes 0 back unchanged.
	 */
	public static void justPinNDays(Activity root, ArrayList<String> ids, int nDays) {
		if (ids.size() == 0)
			return;

		ContentResolver cr = root.getContentResolver();
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		Cursor c = cr.query(PIContract.PINotes.CONTENT_URI, new String[] { "_id", "pinDate" }, "_id IN (" + TextUtils.join(",", ids) + ")",
				null, null);

		Time time = new Time();
		if (c != null) {
			while (c.moveToNext()) {
				String id = c.getString(0);
				long pin = c.getLong(1);

				// Only shift notes that are already pinned
				if (pin != 0L) {
					time.set(pin);
					time.monthDay += nDays;
					// normalize(true) recomputes the daylight-saving state instead of keeping the
					// old flag, so the wall-clock time is preserved across a switch.
					pin = time.normalize(true);
				}

				ContentValues cv = new ContentValues();
				cv.put("pinDate", Long.valueOf(pin));
				operations.add(ContentProviderOperation.newUpdate(Uri.withAppendedPath(PIContract.PINotes.CONTENT_URI, id)).withValues(cv).build());
			}
			c.close();
		}

		try {
			if (operations.size() != 0)
				cr.applyBatch("net.ixsaza.pi3.data", operations);
		} catch (Exception e) {
			PI.log(e);
		}

		Sync.triggerSync(root, "account_type!=0");
	}
}
