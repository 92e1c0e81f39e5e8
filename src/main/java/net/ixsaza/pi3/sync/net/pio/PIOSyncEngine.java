/*
 * Runs one sync of an account against the server. It authenticates, broadcasts the subscription
 * expiration date, opens a session, then syncs each kind of data in a fixed order. Lookup indexes
 * are rebuilt between those steps. The model classes get the engine itself and read its public
 * fields (error context, session, indexes, user id), so each field must be set before the step
 * that reads it. Any session still open is ended in finally. The account's sync timestamps are
 * saved only when the closing session call succeeds without a fatal error. resetServer reuses the
 * same authenticate, session and end sequence to ask the server for a reset.
 */
package net.ixsaza.pi3.sync.net.pio;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.util.Collection;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.sync.net.BaseSyncEngine;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOAlarm;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOAttachment;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOAttendee;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOCalendar;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOContact;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOContext;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOEvent;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOEventTemplate;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOFolder;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOLocation;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIONote;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOSmartGroup;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOTag;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOTask;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOTaskTemplate;
import net.ixsaza.pi3.sync.net.pio.model.ModelPIOVoiceNote;
import net.ixsaza.pi3.sync.net.pio.model.ModelSession;
import net.ixsaza.pi3.sync.net.pio.model.ModelUser;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.SyncUtils;

public class PIOSyncEngine
extends
		BaseSyncEngine
{
	public PIOSyncEngine(Context ctx)
	{
		super(ctx);
	}

	/**
	 * The reset call is made only when a session was opened and the error context holds no fatal
	 * error. Exceptions are logged rather than rethrown, so callers get no failure signal beyond
	 * the error context and reportFinish.
	 */
	public void resetServer(String strAccount, String strPassword)
	{
		ModelUser userInfo = null;

		try
		{
			mErrorContext = new PIONetUtils.ErrorContext() {
				@Override
				public void reportError()
				{
					super.reportError();
				}
			};

			userInfo = PIONetUtils.authenticate(strAccount, strPassword, mErrorContext);
			mUserId = userInfo.getUID();
			mSessionInfo = PIONetUtils.startSession(mCtx, mUserId, mErrorContext);

			if (!mErrorContext.isFatal() && (mSessionInfo != null))
			{
				PIONetUtils.resetServer(mUserId, mSessionInfo.getSessionId());
			}
		}
		catch (Exception ex)
		{
			Log.e("PIA3", "PIO sync exception", ex);
		}
		finally
		{
			// Clearing the field after ending keeps a later call on this engine from ending the
			// same session again.
			if (mSessionInfo != null)
			{
				PIONetUtils.endSession(mSessionInfo.getSessionId(), mErrorContext);
				mSessionInfo = null;
			}
			reportFinish();
		}
	}

	@Override
	public void syncAccount(SyncAccount account)
	{
		ContentResolver cr;
		ModelUser userInfo;
		Intent msg;
		long lastServerChange;
		long lastSync;
		long curSyncStart;

		// Locking on the class makes the isSyncing check and startSync one step across every
		// engine instance, so two threads cannot both start syncing the same account.
		synchronized (PIOSyncEngine.class)
		{
			if (isSyncing(account.mId))
			{
				return;
			}

			super.syncAccount(account);
			startSync(account.mId);
		}

		try
		{
			reportProgress(R.string.message_sync_authenticating, -1, -1);

			lastServerChange = account.mLastServerChange;
			lastSync = account.mLastSync;
			// Taken before any network work; it becomes mLastSync only if the whole run succeeds.
			curSyncStart = System.currentTimeMillis();

			mErrorContext = new PIONetUtils.ErrorContext() {
				@Override
				public void reportError()
				{
					super.reportError();
				}
			};

			userInfo = PIONetUtils.authenticate(account.mUsername, account.mPassword, mErrorContext);
			mUserId = userInfo.getUID();

			// The task mail address is fetched only while none is stored. A non-empty result is
			// persisted so later runs skip the call; an empty result saves nothing, so the next
			// run asks again.
			if (TextUtils.isEmpty(account.mExtraParams.optString("taskMail")))
			{
				String taskMail;

				taskMail = PIONetUtils.getTaskMail(account.mUsername, account.mPassword, mErrorContext, false);
				if (!TextUtils.isEmpty(taskMail))
				{
					account.mExtraParams.put("taskMail", taskMail);
					SyncPrefs.getInstance(mCtx).updateAccount(account);
				}
			}

			// Sent before the expiration check, so listeners get the date even when the run stops
			// for an expired account.
			msg = new Intent("net.ixsaza.pi3.sync.net.SyncService.ACTION_PIO_EXPIRATION");
			msg.putExtra("date", userInfo.getExpirationDate());
			msg.putExtra("userId", mUserId);
			mCtx.sendBroadcast(msg);

			// A date equal to the current time already counts as expired; the return still runs
			// finally, so reportFinish and endSync happen.
			if (userInfo.getExpirationDate() <= System.currentTimeMillis())
			{
				return;
			}

			mSessionInfo = PIONetUtils.startSession(mCtx, mUserId, mErrorContext);

			// If the error is fatal but a session object exists, finally ends that session.
			if (mErrorContext.isFatal() || (mSessionInfo == null))
			{
				return;
			}

			cr = mCtx.getContentResolver();

			// Each index is rebuilt right after its own kind is synced, so events and tasks, which
			// receive this engine, see current folder, context, tag and calendar indexes.
			reportProgress(R.string.message_sync_calendars, -1, -1);
			ModelPIOCalendar.syncEventCalendars(this);
			mCalendarIndex = ModelPIOCalendar.buildCalendarIndex(cr);

			reportProgress(R.string.message_sync_folders, -1, -1);
			ModelPIOFolder.syncFolders(this);
			mFolderIndex = SyncUtils.buildFolderIndex(cr, mAccount.mId);

			reportProgress(R.string.message_sync_contexts, -1, -1);
			ModelPIOContext.syncContexts(this);
			mContextIndex = SyncUtils.buildContextIndex(cr, mAccount.mId);

			reportProgress(R.string.message_sync_tags, -1, -1);
			ModelPIOTag.syncTags(this);
			mTagIndex = SyncUtils.buildTagIndex(cr, mAccount.mId);

			reportProgress(R.string.message_sync_events, -1, -1);
			ModelPIOEvent.syncEvents(this);

			reportProgress(R.string.message_sync_tasks, -1, -1);
			ModelPIOTask.syncTasks(this);

			reportProgress(R.string.message_sync_notes, -1, -1);
			ModelPIONote.syncNotes(this);
			ModelPIOVoiceNote.syncVoiceNotes(this);

			ModelPIOEventTemplate.syncEventTemplates(this);
			ModelPIOTaskTemplate.syncTaskTemplates(this);

			// These indexes are built only after notes, tasks, events and templates are synced,
			// and before alarms, locations, attendees and attachments run.
			mNoteIndex = ModelPIONote.buildNoteIndex(cr);
			mTaskIndex = ModelPIOTask.buildTaskIndex(cr);
			mEventIndex = ModelPIOEvent.buildEventIndex(cr);
			mTaskTemplateIndex = ModelPIOTaskTemplate.buildTaskTemplateIndex(cr);
			mEventTemplateIndex = ModelPIOEventTemplate.buildEventTemplateIndex(cr);

			ModelPIOAlarm.syncAlarms(this);
			ModelPIOLocation.syncLocations(this);
			ModelPIOAttendee.syncAttendees(this);

			ModelPIOContact.syncContacts(this);
			mContactIndex = ModelPIOContact.buildContactIndex(cr);

			ModelPIOAttachment.syncAttachments(this);
			ModelPIOSmartGroup.syncSmartGroups(this);

			// The value returned by endSession replaces the session field, so the field is null on
			// both branches below and finally does not end it twice. The next change window starts
			// one second past the server's last modification, e.g. 5,000 ms is stored as 6,000 ms.
			mSessionInfo = PIONetUtils.endSession(mSessionInfo.getSessionId(), mErrorContext);

			if ((mSessionInfo != null) && !mErrorContext.isFatal())
			{
				account.mLastServerChange = mSessionInfo.getLastModDate() + 1000L;
				account.mLastSync = curSyncStart;
				mSessionInfo = null;

				SyncPrefs.getInstance(mCtx).updateAccount(account);
			}
			else
			{
				mSessionInfo = null;
			}
		}
		catch (Exception ex)
		{
			Log.e("PIA3", "PIO sync exception", ex);
		}
		finally
		{
			if (mSessionInfo != null)
			{
				PIONetUtils.endSession(mSessionInfo.getSessionId(), mErrorContext);
				mSessionInfo = null;
			}
			reportFinish();
			endSync(account.mId);
		}
	}

	/**
	 * Reopens a session on demand, for example after endSession(deletedList) dropped one; does
	 * nothing while a session is open.
	 */
	public void startSession()
	{
		if (mSessionInfo == null)
		{
			mSessionInfo = PIONetUtils.startSession(mCtx, mUserId, mErrorContext);
		}
	}

	/**
	 * Ends the session only when the list holds more than TOO_MANY_CHANGES items: 6 deletions end
	 * it, 5 keep it open. deletedList must not be null.
	 */
	public void endSession(Collection<?> deletedList)
	{
		if ((mSessionInfo != null) && (deletedList.size() > TOO_MANY_CHANGES))
		{
			PIONetUtils.endSession(mSessionInfo.getSessionId(), mErrorContext);
			mSessionInfo = null;
		}
	}

	/**
	 * Public state shared with the model sync classes; each index stays null until its build step
	 * in syncAccount has run.
	 */
	public PIONetUtils.ErrorContext mErrorContext;
	public ModelSession mSessionInfo;
	public BiMap<String, Long> mFolderIndex;
	public BiMap<String, Long> mContextIndex;
	public BiMap<String, Long> mTagIndex;
	public BiMap<String, Long> mNoteIndex;
	public BiMap<String, Long> mTaskIndex;
	public BiMap<String, Long> mEventIndex;
	public BiMap<String, Long> mTaskTemplateIndex;
	public BiMap<String, Long> mEventTemplateIndex;
	public BiMap<String, Long> mCalendarIndex;
	public BiMap<String, Long> mContactIndex;
	public String mUserId;

	private static final int TOO_MANY_CHANGES = 5;

}
