/*
 * Runs one Google Calendar sync pass for an account. A class-wide lock makes the "already
 * syncing?" check and the start marking a single step. The pass then builds an authenticated
 * Calendar client, reconciles the calendar list through ModelGCalCalendar, builds the local
 * calendar index and syncs events through ModelGCalEvent. The public fields are the state shared
 * with those model classes, and they are filled in that order, each one before the step that reads
 * it. Any exception is logged and swallowed, and the finish report and sync end always run once
 * the sync has been marked started.
 */
package net.ixsaza.pi3.sync.net.google.calendar;

import android.content.Context;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.EventReminder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.sync.net.BaseSyncEngine;
import net.ixsaza.pi3.sync.net.google.calendar.model.ModelGCalCalendar;
import net.ixsaza.pi3.sync.net.google.calendar.model.ModelGCalEvent;
import net.ixsaza.pi3.sync.ui.google.GoogleAuth;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.shared.BiMap;

/**
 * Sync engine for syncing with Google Calendar
 */

public class GCalSyncEngine extends BaseSyncEngine {

    // Client object used to communicate with the calendar server
    public com.google.api.services.calendar.Calendar mClient;
    // Calendars on the server side
    public ArrayList<CalendarListEntry> mCalendars;
    // Index with key=calendar ID, value=default reminders of that calendar
    public HashMap<String, List<EventReminder>> mCalendarRemindersIndex;
    // Calendar index (uid on server, _id in local database)
    public BiMap<String, Long> mCalendarIndex;
    // Organized index for finding the calendar uid the event belongs to (event uid, calendar uid)
    public HashMap<String, String> mEventCalendarIndex;

    /**
     * Constructor
     *
     * @param ctx Context
     */
    public GCalSyncEngine(Context ctx) {
        super(ctx);
    }

    //--------------------------------------------------------------------------

    @Override
    public void syncAccount(SyncAccount account) {
        // The lock is on the class, not the instance, so two engines cannot both pass isSyncing
        // for the same account id before either calls startSync.
        synchronized (GCalSyncEngine.class) {
            if (isSyncing(account.mId))
                return;

            super.syncAccount(account);
            startSync(account.mId);
        }

        try {
            Log.e("PIA3", "GCal sync started");
            reportProgress (R.string.message_sync_authenticating, -1, -1);

            // Taken before any network call. It is stored as mLastSync only if the whole pass
            // completes without an exception.
            long curSyncStart = System.currentTimeMillis();

            ///////////// AUTHENTICATE /////////////

            HashSet<String> scopes = new HashSet<String>();
            scopes.add ("https://www.googleapis.com/auth/calendar");
            // The credential carries the full read/write calendar scope for the account's
            // username. Authentication happens lazily on the client's first request, so an auth
            // failure surfaces as an exception later in this try block.
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                    mCtx, scopes);
            credential.setSelectedAccountName(account.mUsername);

            mClient = new com.google.api.services.calendar.Calendar.Builder(
                    AndroidHttp.newCompatibleTransport(),
                    new GsonFactory(),
                    credential)
                    .setRootUrl(GoogleAuth.getRootUrl())
                    .setApplicationName("PocketInformantAndroid/3.0")
                    .build();

            ///////////// LOAD SERVER CALENDARS /////////////

            reportProgress (R.string.message_sync_folders, -1, -1);

            // These are recreated on every pass because syncCalendars only appends to them from
            // its list callback; reusing them would duplicate calendars from the previous pass.
            mCalendars = new ArrayList<CalendarListEntry>();
            mCalendarRemindersIndex = new HashMap<String, List<EventReminder>>();
            ModelGCalCalendar.syncCalendars(this);
            Log.e("PIA3", "GCal: Calendars synced");
            // Built after syncCalendars has applied its inserts and deletes, so the index reflects
            // the reconciled set of local calendars.
            mCalendarIndex = ModelGCalCalendar.buildCalendarIndex(mCtx.getContentResolver());

            ///////////// SYNC EVENTS /////////////

            mEventCalendarIndex = new HashMap<String, String>();

            reportProgress (R.string.message_sync_events, -1, -1);

            // Runs only after mCalendarIndex and mEventCalendarIndex are set, since the engine
            // passes itself and its fields to the event model.
            ModelGCalEvent.syncEvents(this);
            Log.e("PIA3", "GCal: Events synced");

            ///////////// COMMIT SYNC /////////////

            account.mLastServerChange = getServerTime();
            // Reached only when calendars and events synced without throwing; getServerTime issues
            // one more request first, and if it fails the account keeps its previous timestamps.
            account.mLastSync = curSyncStart;
            SyncPrefs.getInstance(mCtx).updateAccount(account);

            Log.e("PIA3", "GCal sync finished");
        } catch (Exception e) {
            // Every failure, including authentication and the IOException thrown by calendar batch
            // callbacks, ends here, and the account is left unchanged.
            Log.e("PIA3", "GCal sync exception", e);
        } finally {
            // Runs on success and failure alike, so the account is always released for the next
            // sync.
            reportFinish();
            endSync(account.mId);
        }
    }

    /**
     * Requests the calendar list and returns the server time from the Date header of the response
     * @return unix time for server
     * @throws Exception
     */
    public long getServerTime() throws Exception {
        // Sends a plain calendar-list request only to read the HTTP Date header, without parsing
        // the body.
        Calendar.CalendarList.List tasksRequest = mClient.calendarList().list();
        HttpResponse response = tasksRequest.executeUnparsed();
        try {
            String serverDate = response.getHeaders().getDate();
            // The header uses the RFC 1123 layout with English day and month names. Locale.US
            // keeps parsing correct on devices set to other languages.
            SimpleDateFormat df = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
            return df.parse(serverDate).getTime();
        } finally {
            // Releases the connection even when the header is missing or fails to parse.
            response.disconnect();
        }
    }

}
