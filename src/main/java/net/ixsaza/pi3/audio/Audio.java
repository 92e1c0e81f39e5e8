package net.ixsaza.pi3.audio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import java.util.UUID;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

/**
 * Voice notes: records a new note into an attachment file (MediaRecorder, MPEG-4/AAC) and plays
 * one back (MediaPlayer). One recording and one playback exist at a time, process wide. Playback
 * state goes out as broadcasts: ACTION_PLAYBACK_PROGRESS ("index", the position in ms),
 * ACTION_PLAYBACK_FINISH ("uri") and, on request, ACTION_PLAYBACK_REPORT ("uri" while playing).
 */
public class Audio {
	public static final String ACTION_PLAYBACK_PROGRESS = "net.ixsaza.pi3.audio.Audio.ACTION_PLAYBACK_PROGRESS";
	public static final String ACTION_PLAYBACK_FINISH = "net.ixsaza.pi3.audio.Audio.ACTION_PLAYBACK_FINISH";
	public static final String ACTION_PLAYBACK_REPORT = "net.ixsaza.pi3.audio.Audio.ACTION_PLAYBACK_REPORT";

	static final int PROGRESS_INTERVAL = 200;

	static Handler msHandler;

	// recording
	static MediaRecorder msRecorder;
	static ParcelFileDescriptor msRecordingFd;
	static long msRecordingNoteId;
	static long msRecordingStart;
	static AlertDialog msRecordingDialog;
	static TextView msRecordingTime;

	// playback
	static Context msContext;
	static MediaPlayer msPlayer;
	static String msPlayingUri;

	static Handler getHandler() {
		if (msHandler == null)
			msHandler = new Handler(Looper.getMainLooper());
		return msHandler;
	}

	// ------------------------------------------------------------------------

	// Recording

	/**
	 * Creates a voice note (voiceNote=1) in the default note calendar, with the filter's folder,
	 * tag or star applied, and its audio attachment (parent_type=1), then records into that file
	 * while a dialog shows the elapsed time. Done keeps the note, Cancel deletes it.
	 */
	public static void startRecording(Activity activity, ModelNote.NoteFilter filter) {
		if (msRecorder != null) {
			resumeRecordingIfNeeded(activity);
			return;
		}

		ContentResolver cr = activity.getContentResolver();
		long calendarId = getNoteCalendar(activity);
		if (calendarId == 0L) {
			Utils.showOkDialog(activity, R.string.title_no_accounts, R.string.message_no_accounts);
			return;
		}

		long now = System.currentTimeMillis();
		ParcelableEntity entity = new ParcelableEntity();
		ContentValues values = entity.getEntityValues();
		values.put("title", DateUtils.formatDateTime(activity, now, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
		values.put("note", "");
		values.put("voiceNote", 1);
		values.put("starred", 0);
		values.put("calendar_id", calendarId);
		values.put("folderId", 0L);
		values.put("pinDate", 0L);
		values.put("sensitivity", PIContract.PINotes.SENS_NORMAL);
		if (filter != null)
			filter.applyToModel(activity, entity);

		Uri noteUri = cr.insert(PIContract.PINotes.CONTENT_URI, values);
		if (noteUri == null)
			return;
		long noteId = Long.parseLong(noteUri.getLastPathSegment());

		for (ContentValues tag : entity.getSubValues(PIContract.PINotesTags.CONTENT_URI)) {
			ContentValues cv = new ContentValues();
			cv.put("tag_id", tag.getAsLong("tag_id"));
			cv.put("note_id", noteId);
			cr.insert(PIContract.PINotesTags.CONTENT_URI, cv);
		}

		// the applied filter may have moved the note to another calendar
		Long accountId = PIContractUtils.getCalendarAccounts(activity, false).get(values.getAsLong("calendar_id"));
		Uri fileUri = PIContract.PIAttachments.CONTENT_FILE_URI.buildUpon().appendPath(UUID.randomUUID().toString()).build();
		ContentValues cv = new ContentValues();
		cv.put("account_id", accountId != null ? accountId.longValue() : 0L);
		cv.put("parent_type", 1);
		cv.put("parent_id", noteId);
		cv.put("type", PIContract.PIAttachments.TYPE_AUDIO);
		cv.put("data_uri", fileUri.toString());
		cr.insert(PIContract.PIAttachments.CONTENT_URI, cv);

		MediaRecorder recorder = new MediaRecorder();
		try {
			msRecordingFd = cr.openFileDescriptor(fileUri, "rw");
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(msRecordingFd.getFileDescriptor());
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			Log.e("PIA3", "Voice note recording failed", e);
			recorder.release();
			closeRecordingFile();
			deleteNote(cr, noteId);
			return;
		}

		msRecorder = recorder;
		msRecordingNoteId = noteId;
		msRecordingStart = SystemClock.elapsedRealtime();
		showRecordingDialog(activity);
	}

	/**
	 * Shows the recording dialog again on activity, e.g. after the activity that showed it was
	 * recreated. Does nothing when no recording runs.
	 */
	public static void resumeRecordingIfNeeded(Activity activity) {
		if (msRecorder == null)
			return;

		if (msRecordingDialog != null) {
			if (msRecordingDialog.getOwnerActivity() == activity && msRecordingDialog.isShowing())
				return;
			try {
				msRecordingDialog.dismiss();
			} catch (Exception e) {
				// the window of the old activity may be gone already
			}
		}
		showRecordingDialog(activity);
	}

	private static void showRecordingDialog(final Activity activity) {
		final Context appContext = activity.getApplicationContext();

		msRecordingTime = new TextView(activity);
		msRecordingTime.setGravity(Gravity.CENTER);
		msRecordingTime.setTextSize(30.0f);
		int padding = Utils.scale(activity, 10.0f);
		msRecordingTime.setPadding(padding, padding, padding, padding);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.title_recording);
		builder.setView(msRecordingTime);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.button_done, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finishRecording(appContext, true);
			}
		});
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finishRecording(appContext, false);
			}
		});

		msRecordingDialog = builder.create();
		msRecordingDialog.setOwnerActivity(activity);
		msRecordingDialog.show();

		getHandler().removeCallbacks(msRecordingTicker);
		msRecordingTicker.run();
	}

	static Runnable msRecordingTicker = new Runnable() {
		public void run() {
			if (msRecorder != null && msRecordingTime != null) {
				msRecordingTime.setText(Utils.formatDuration((int) (SystemClock.elapsedRealtime() - msRecordingStart)));
				getHandler().postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Ends the running recording. keep=true leaves the note saved and starts a sync; otherwise
	 * the note and its attachment are deleted.
	 */
	static void finishRecording(Context ctx, boolean keep) {
		if (msRecorder == null)
			return;

		getHandler().removeCallbacks(msRecordingTicker);
		try {
			msRecorder.stop();
		} catch (Exception e) {
			// stop throws when nothing was recorded; the file then stays empty
			Log.e("PIA3", "Voice note stop failed", e);
		}
		msRecorder.release();
		msRecorder = null;

		closeRecordingFile();

		if (msRecordingDialog != null) {
			try {
				msRecordingDialog.dismiss();
			} catch (Exception e) {
			}
		}
		msRecordingDialog = null;
		msRecordingTime = null;

		ContentResolver cr = ctx.getContentResolver();
		if (keep) {
			Sync.triggerSync(ctx, "account_type!=0");
		} else {
			deleteNote(cr, msRecordingNoteId);
		}
		msRecordingNoteId = 0;
	}

	private static void closeRecordingFile() {
		try {
			if (msRecordingFd != null)
				msRecordingFd.close();
		} catch (Exception e) {
		}
		msRecordingFd = null;
	}

	// removes a voice note that is not kept, with its attachment row
	private static void deleteNote(ContentResolver cr, long noteId) {
		cr.delete(PIContract.PIAttachments.CONTENT_URI, "parent_type=1 AND parent_id=" + noteId, null);
		cr.delete(Uri.withAppendedPath(PIContract.PINotes.CONTENT_URI, String.valueOf(noteId)), null, null);
	}

	/**
	 * The stored default note calendar while it is still a note calendar, else the first visible
	 * one (which becomes the default); 0 when there is none.
	 */
	private static long getNoteCalendar(Context ctx) {
		Prefs prefs = Prefs.getInstance(ctx);
		long calendarId = prefs.getLong("defaultNoteCalendar");
		Cursor c = ctx.getContentResolver().query(PIContract.PICalendars.CONTENT_URI, new String[] { "_id" }, "item_type=1",
				null, "_id!=" + calendarId + ", visible DESC");
		calendarId = 0L;
		if (c != null) {
			if (c.moveToFirst()) {
				calendarId = c.getLong(0);
				prefs.setLong("defaultNoteCalendar", calendarId);
			}
			c.close();
		}
		return calendarId;
	}

	// ------------------------------------------------------------------------

	// Playback

	/**
	 * Plays the attachment at uri from pos (ms). A playback of another note ends first, with a
	 * finish broadcast for that note.
	 */
	public static void play(Context ctx, String uri, int pos) {
		if (msPlayer != null) {
			String previous = msPlayingUri;
			stop(ctx);
			if (previous != null && !previous.equals(uri))
				broadcast(ctx, ACTION_PLAYBACK_FINISH, previous);
		}

		if (uri == null)
			return;

		msContext = ctx.getApplicationContext();
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(msContext, Uri.parse(uri));
			player.prepare();
			if (pos > 0 && pos < player.getDuration())
				player.seekTo(pos);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					if (mp == msPlayer) {
						String finished = msPlayingUri;
						stop(msContext);
						broadcast(msContext, ACTION_PLAYBACK_FINISH, finished);
					}
				}
			});
			player.start();
		} catch (Exception e) {
			Log.e("PIA3", "Voice note playback failed", e);
			player.release();
			broadcast(msContext, ACTION_PLAYBACK_FINISH, uri);
			return;
		}

		msPlayer = player;
		msPlayingUri = uri;
		getHandler().post(msProgressTicker);
	}

	static Runnable msProgressTicker = new Runnable() {
		public void run() {
			if (msPlayer != null) {
				Intent intent = new Intent(ACTION_PLAYBACK_PROGRESS);
				intent.putExtra("index", msPlayer.getCurrentPosition());
				msContext.sendBroadcast(intent);
				getHandler().postDelayed(this, PROGRESS_INTERVAL);
			}
		}
	};

	/**
	 * Stops the playback, if any. The caller resets its own views, so no finish goes out.
	 */
	public static void stop(Context ctx) {
		getHandler().removeCallbacks(msProgressTicker);
		if (msPlayer != null) {
			try {
				msPlayer.stop();
			} catch (Exception e) {
			}
			msPlayer.release();
			msPlayer = null;
		}
		msPlayingUri = null;
	}

	/**
	 * Length of the attachment at uri in ms, 0 when it can't be read.
	 */
	public static int getDuration(Context ctx, String uri) {
		if (uri == null)
			return 0;
		if (msPlayer != null && uri.equals(msPlayingUri))
			return msPlayer.getDuration();

		int duration = 0;
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(ctx.getApplicationContext(), Uri.parse(uri));
			player.prepare();
			duration = Math.max(0, player.getDuration());
		} catch (Exception e) {
			Log.e("PIA3", "Voice note duration", e);
		}
		player.release();
		return duration;
	}

	/**
	 * Answers with ACTION_PLAYBACK_REPORT, whose "uri" names the note playing, if one is.
	 */
	public static void reportPlayback(Context ctx) {
		broadcast(ctx, ACTION_PLAYBACK_REPORT, msPlayer != null ? msPlayingUri : null);
	}

	private static void broadcast(Context ctx, String action, String uri) {
		Intent intent = new Intent(action);
		if (uri != null)
			intent.putExtra("uri", uri);
		ctx.sendBroadcast(intent);
	}
}
