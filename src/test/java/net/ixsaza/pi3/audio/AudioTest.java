/*
 * Tests Audio's voice-note recording and playback under Robolectric. setUp registers one receiver
 * for the progress, finish and report broadcasts, and every intent it gets goes into mBroadcasts
 * in arrival order; last picks the latest one of an action. record drives ActionNote.newVoiceNote,
 * checks the recording dialog and the new voiceNote row, and then keeps or drops the note.
 * Playback works on uris that voice has registered with ShadowMediaPlayer, and the tests advance
 * the main looper so progress and finish fire.
 */
package net.ixsaza.pi3.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;

import net.ixsaza.pi3.EditorTestKit;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionNote;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3contract.provider.PIContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Voice notes: recording a new note and playing one back. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
	EditorTestKit mKit;
	Context mCtx;
	/**
	 * Filled by mReceiver and cleared by the tests before the part they check, so an older finish
	 * or progress cannot satisfy a later assertion.
	 */
	ArrayList<Intent> mBroadcasts = new ArrayList<Intent>();
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mBroadcasts.add(intent);
		}
	};

	@Before
	public void setUp() {
		mKit = new EditorTestKit();
		mCtx = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter(Audio.ACTION_PLAYBACK_PROGRESS);
		filter.addAction(Audio.ACTION_PLAYBACK_FINISH);
		filter.addAction(Audio.ACTION_PLAYBACK_REPORT);
		mCtx.registerReceiver(mReceiver, filter);
	}

	@After
	public void tearDown() {
		// Recording is ended with false and playback stopped before the receiver goes away, so a
		// test that fails midway leaves neither running for the next test.
		Audio.finishRecording(mCtx, false);
		Audio.stop(mCtx);
		mCtx.unregisterReceiver(mReceiver);
		mKit.tearDown();
	}

	/** Starts a voice note the way the notes view's "New voice note" does; returns the note's id. */
	long record(Activity host, boolean keep) {
		ActionNote.newVoiceNote(host, new ModelNote.NoteFilter(ModelNote.NoteFilter.FILTER_STARRED));
		EditorTestKit.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(host.getString(R.string.title_recording), shadowOf(dialog).getTitle().toString());
		// The newest note by _id is taken as the one just made; its voiceNote flag must be 1 while
		// the dialog is still open.
		Cursor c = mKit.mCr.query(PIContract.PINotes.CONTENT_URI, new String[] { "_id", "voiceNote" }, null, null, "_id DESC");
		assertTrue(c.moveToFirst());
		long id = c.getLong(0);
		assertEquals(1, c.getInt(1));
		c.close();
		// The positive button keeps the recording; the negative one drops it.
		dialog.getButton(keep ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		EditorTestKit.idle();
		assertFalse(dialog.isShowing());
		return id;
	}

	/**
	 * Notes' attachments use parent_type=1; the uri of the first match is returned, and its type
	 * must be audio. Null means no attachment.
	 */
	String attachment(long noteId) {
		Cursor c = mKit.mCr.query(PIContract.PIAttachments.CONTENT_URI, new String[] { "data_uri", "type" },
				"parent_type=1 AND parent_id=" + noteId, null, null);
		String uri = c.moveToFirst() ? c.getString(0) : null;
		if (uri != null)
			assertEquals(PIContract.PIAttachments.TYPE_AUDIO, c.getInt(1));
		c.close();
		return uri;
	}

	@Test
	public void recordsVoiceNoteOrDropsIt() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();

		long kept = record(host, true);
		String uri = attachment(kept);
		assertTrue(uri, uri.startsWith(PIContract.PIAttachments.CONTENT_FILE_URI.toString() + "/"));
		// in the default note calendar
		Cursor c = mKit.mCr.query(PIContract.PINotes.CONTENT_URI, new String[] { "calendar_id" }, "_id=" + kept, null, null);
		assertTrue(c.moveToFirst());
		Cursor cal = mKit.mCr.query(PIContract.PICalendars.CONTENT_URI, new String[] { "item_type" }, "_id=" + c.getLong(0), null, null);
		assertTrue(cal.moveToFirst());
		// The note sits in a calendar with item_type 1.
		assertEquals(1, cal.getInt(0));
		cal.close();
		c.close();

		long dropped = record(host, false);
		assertNull(attachment(dropped));
		c = mKit.mCr.query(PIContract.PINotes.CONTENT_URI, new String[] { "_id" }, "_id=" + dropped, null, null);
		// A dropped recording leaves neither an attachment nor the note row.
		assertEquals(0, c.getCount());
		c.close();
	}

	String voice(String name, int millis) {
		String uri = PIContract.PIAttachments.CONTENT_FILE_URI + "/" + name;
		// Registers a duration in milliseconds for the uri, so the shadow player can prepare and
		// time it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mCtx, Uri.parse(uri)), new ShadowMediaPlayer.MediaInfo(millis, 0));
		return uri;
	}

	Intent last(String action) {
		Intent found = null;
		for (Intent i : mBroadcasts) {
			if (action.equals(i.getAction()))
				found = i;
		}
		return found;
	}

	@Test
	public void playsWithProgressAndFinish() {
		String a = voice("a", 3000);
		String b = voice("b", 8000);
		assertEquals(3000, Audio.getDuration(mCtx, a));
		assertEquals(0, Audio.getDuration(mCtx, null));

		// Playback starts 1000 ms into the 3000 ms file, so after 500 ms the reported index must
		// lie from 1000 up to, but not including, 3000.
		Audio.play(mCtx, a, 1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		int index = last(Audio.ACTION_PLAYBACK_PROGRESS).getIntExtra("index", -1);
		assertTrue("index " + index, index >= 1000 && index < 3000);
		// The report broadcast names the uri that is playing.
		Audio.reportPlayback(mCtx);
		EditorTestKit.idle();
		assertEquals(a, last(Audio.ACTION_PLAYBACK_REPORT).getStringExtra("uri"));

		// the end of the recording finishes playback
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(a, last(Audio.ACTION_PLAYBACK_FINISH).getStringExtra("uri"));
		mBroadcasts.clear();
		Audio.reportPlayback(mCtx);
		EditorTestKit.idle();
		// Once playback has finished, the report carries no uri at all.
		assertFalse(last(Audio.ACTION_PLAYBACK_REPORT).hasExtra("uri"));

		// another note replaces the one playing, which reports its finish; stop stays silent
		Audio.play(mCtx, a, 0);
		Audio.play(mCtx, b, 0);
		EditorTestKit.idle();
		// Starting b while a plays sends a finish for a.
		assertEquals(a, last(Audio.ACTION_PLAYBACK_FINISH).getStringExtra("uri"));
		mBroadcasts.clear();
		Audio.stop(mCtx);
		// 9000 ms is longer than b's 8000, so any finish or progress from b would have appeared by
		// now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9000));
		assertNull(last(Audio.ACTION_PLAYBACK_FINISH));
		assertNull(last(Audio.ACTION_PLAYBACK_PROGRESS));
	}
}
