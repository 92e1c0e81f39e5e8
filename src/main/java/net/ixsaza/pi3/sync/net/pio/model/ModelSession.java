/*
 * Holds one sync session from the server: a session ID plus, for each kind of synced record, the
 * time of its latest edit and its latest delete. All of these are read once, in the constructor,
 * from a PIJSONObject. Each timestamp string is turned into a long by PIOUtils.stringToDate, and
 * getLastModDate folds eighteen edit/delete pairs into the single newest value. The user ID is not
 * read from the JSON, so callers attach it afterwards with setUserId.
 */
package net.ixsaza.pi3.sync.net.pio.model;

import android.util.Log;

import net.ixsaza.pi3.shared.json.PIJSONObject;
import net.ixsaza.pi3.sync.net.pio.PIOUtils;

/**
 * ModelSession
 *
 * Constructed from a JSON object.
 */
public class ModelSession {

    /**
     * Keys of the session JSON object. Each edit/delete key pair feeds the matching mLast...Edit
     * and mLast...Del field in the constructor, so a key renamed here is picked up there without
     * further change.
     */
    public static final String JSON_SESSION_ID   = "sessionID";
    public static final String JSON_LAST_CAL_EDIT= "lastCalendarEdit";
    public static final String JSON_LAST_CAL_DEL = "lastCalendarDelete";
    public static final String JSON_LAST_CONTEXT_EDIT= "lastContextEdit";
    public static final String JSON_LAST_CONTEXT_DEL = "lastContextDelete";
    public static final String JSON_LAST_CONTACT_EDIT= "lastContactEdit";
    public static final String JSON_LAST_CONTACT_DEL = "lastContactDelete";
    public static final String JSON_LAST_TAG_EDIT= "lastTagEdit";
    public static final String JSON_LAST_TAG_DEL = "lastTagDelete";
    public static final String JSON_LAST_FOLDER_EDIT= "lastFolderEdit";
    public static final String JSON_LAST_FOLDER_DEL = "lastFolderDelete";
    public static final String JSON_LAST_TASK_EDIT= "lastTaskEdit";
    public static final String JSON_LAST_TASK_DEL = "lastTaskDelete";
    public static final String JSON_LAST_EVENT_EDIT= "lastEventEdit";
    public static final String JSON_LAST_EVENT_DEL = "lastEventDelete";
    public static final String JSON_LAST_NOTE_EDIT= "lastNoteEdit";
    public static final String JSON_LAST_NOTE_DEL = "lastNoteDelete";
    public static final String JSON_LAST_VOICE_NOTE_EDIT= "lastVoiceNoteEdit";
    public static final String JSON_LAST_VOICE_NOTE_DEL = "lastVoiceNoteDelete";
    public static final String JSON_LAST_TASK_TMPL_EDIT= "lastTaskTemplateEdit";
    public static final String JSON_LAST_TASK_TMPL_DEL = "lastTaskTemplateDelete";
    public static final String JSON_LAST_EVENT_TMPL_EDIT= "lastEventTemplateEdit";
    public static final String JSON_LAST_EVENT_TMPL_DEL = "lastEventTemplateDelete";
    public static final String JSON_LAST_EXC_EDIT= "lastExceptionEdit";
    public static final String JSON_LAST_EXC_DEL = "lastExceptionDelete";
    public static final String JSON_LAST_RECUR_EDIT= "lastRecurrenceEdit";
    public static final String JSON_LAST_RECUR_DEL = "lastRecurrenceDelete";
    public static final String JSON_LAST_ALARM_EDIT= "lastAlarmEdit";
    public static final String JSON_LAST_ALARM_DEL = "lastAlarmDelete";
    public static final String JSON_LAST_LOCATION_EDIT= "lastLocationEdit";
    public static final String JSON_LAST_LOCATION_DEL = "lastLocationDelete";
    public static final String JSON_LAST_ATTENDEE_EDIT= "lastAttendeeEdit";
    public static final String JSON_LAST_ATTENDEE_DEL = "lastAttendeeDelete";
    public static final String JSON_LAST_ATTACH_EDIT= "lastAttachmentEdit";
    public static final String JSON_LAST_ATTACH_DEL = "lastAttachmentDelete";
    public static final String JSON_LAST_SG_EDIT= "lastSmartGroupEdit";
    public static final String JSON_LAST_SG_DEL = "lastSmartGroupDelete";
    /**
     * These two keys are parsed like the others, but getLastModDate does not count the values they
     * fill, and this class gives them no getter.
     */
    public static final String JSON_LAST_PREF_EDIT = "lastPreferencesEdit";
    public static final String JSON_LAST_USER_MOD  = "lastUserModDate";

    /**
     * Package-private, so other classes in this package can read or set them directly. mSessionId
     * stays null when the JSON has no sessionID key, and mUserId is filled only through setUserId.
     */
    String mSessionId;
    String mUserId;
    /**
     * Timestamps as returned by PIOUtils.stringToDate. A key missing from the JSON, or skipped
     * because an earlier read threw, leaves its field at the Java default of 0.
     */
    long mLastCalEdit;
    long mLastCalDel;
    long mLastContextEdit;
    long mLastContextDel;
    long mLastContactEdit;
    long mLastContactDel;
    long mLastTagEdit;
    long mLastTagDel;
    long mLastFolderEdit;
    long mLastFolderDel;
    long mLastTaskEdit;
    long mLastTaskDel;
    long mLastEventEdit;
    long mLastEventDel;
    long mLastNoteEdit;
    long mLastNoteDel;
    long mLastVoiceNoteEdit;
    long mLastVoiceNoteDel;
    long mLastTaskTmplEdit;
    long mLastTaskTmplDel;
    long mLastEventTmplEdit;
    long mLastEventTmplDel;
    long mLastExcEdit;
    long mLastExcDel;
    /**
     * The recurrence pair has no getter in this class but is still counted by getLastModDate.
     */
    long mLastRecurEdit;
    long mLastRecurDel;
    long mLastAlarmEdit;
    long mLastAlarmDel;
    long mLastLocationEdit;
    long mLastLocationDel;
    long mLastAttendeeEdit;
    long mLastAttendeeDel;
    long mLastAttachEdit;
    long mLastAttachDel;
    long mLastSmartGroupEdit;
    long mLastSmartGroupDel;
    long mLastPrefEdit;
    long mLastUserMod;

    /**
     * Each getter returns 0 when the JSON lacked the key or parsing stopped before reaching it.
     */
    public long getLastCalEdit() { return mLastCalEdit; }
    public long getLastCalDel() { return mLastCalDel; }
    public long getLastContextEdit() { return mLastContextEdit; }
    public long getLastContextDel() { return mLastContextDel; }
    public long getLastContactEdit() { return mLastContactEdit; }
    public long getLastContactDel() { return mLastContactDel; }
    public long getLastTagEdit() { return mLastTagEdit; }
    public long getLastTagDel() { return mLastTagDel; }
    public long getLastExcEdit() { return mLastExcEdit; }
    public long getLastExcDel() { return mLastExcDel; }

    public long getLastFolderEdit() { return mLastFolderEdit; }
    public long getLastFolderDel() { return mLastFolderDel; }
    public long getLastTaskEdit() { return mLastTaskEdit; }
    public long getLastTaskDel() { return mLastTaskDel; }
    public long getLastEventEdit() { return mLastEventEdit; }
    public long getLastEventDel() { return mLastEventDel; }
    public long getLastAlarmEdit() { return mLastAlarmEdit; }
    public long getLastAlarmDel() { return mLastAlarmDel; }
    public long getLastLocationEdit() { return mLastLocationEdit; }
    public long getLastLocationDel() { return mLastLocationDel; }

    public long getLastNoteEdit() { return mLastNoteEdit; }
    public long getLastNoteDel() { return mLastNoteDel; }
    public long getLastVoiceNoteEdit() { return mLastVoiceNoteEdit; }
    public long getLastVoiceNoteDel() { return mLastVoiceNoteDel; }
    public long getLastAttendeeEdit() { return mLastAttendeeEdit; }
    public long getLastAttendeeDel() { return mLastAttendeeDel; }
    public long getLastAttachEdit() { return mLastAttachEdit; }
    public long getLastAttachDel() { return mLastAttachDel; }
    public long getLastSmartGroupEdit() { return mLastSmartGroupEdit; }
    public long getLastSmartGroupDel() { return mLastSmartGroupDel; }
    /**
     * These getter names spell out Template, while the fields use Tmpl. Both pairs come from the
     * lastTaskTemplate... and lastEventTemplate... keys.
     */
    public long getLastEventTemplateEdit() { return mLastEventTmplEdit; }
    public long getLastEventTemplateDel() { return mLastEventTmplDel; }
    public long getLastTaskTemplateEdit() { return mLastTaskTmplEdit; }
    public long getLastTaskTemplateDel() { return mLastTaskTmplDel; }

    public String getSessionId() { return mSessionId; }
    /**
     * Replaces whatever sessionID the constructor read, and accepts null.
     */
    public void setSessionId(String value) { mSessionId = value; }

    /**
     * Returns the largest of the 36 edit and delete timestamps across eighteen record kinds,
     * folding them pairwise with Math.max. Example: if only mLastTaskEdit is 500 and mLastEventDel
     * is 900, with every other field 0, the result is 900. If nothing was parsed, the result is 0.
     * mLastPrefEdit and mLastUserMod are left out, so a change reported only through them does not
     * raise the result.
     */
    public long getLastModDate() {
        // The running maximum starts from the calendar pair rather than from a constant. A new
        // record kind is counted only if it gets its own line below.
        long retVal = Math.max(mLastCalEdit, mLastCalDel);
        retVal = Math.max(retVal, Math.max(mLastContextEdit, mLastContextDel));
        retVal = Math.max(retVal, Math.max(mLastContactEdit, mLastContactDel));
        retVal = Math.max(retVal, Math.max(mLastTagEdit, mLastTagDel));
        retVal = Math.max(retVal, Math.max(mLastFolderEdit, mLastFolderDel));
        retVal = Math.max(retVal, Math.max(mLastTaskEdit, mLastTaskDel));
        retVal = Math.max(retVal, Math.max(mLastEventEdit, mLastEventDel));
        retVal = Math.max(retVal, Math.max(mLastNoteEdit, mLastNoteDel));
        retVal = Math.max(retVal, Math.max(mLastVoiceNoteEdit, mLastVoiceNoteDel));
        retVal = Math.max(retVal, Math.max(mLastTaskTmplEdit, mLastTaskTmplDel));
        retVal = Math.max(retVal, Math.max(mLastEventTmplEdit, mLastEventTmplDel));
        retVal = Math.max(retVal, Math.max(mLastExcEdit, mLastExcDel));
        // The recurrence pair is counted here even though no getter exposes it.
        retVal = Math.max(retVal, Math.max(mLastRecurEdit, mLastRecurDel));
        retVal = Math.max(retVal, Math.max(mLastAlarmEdit, mLastAlarmDel));
        retVal = Math.max(retVal, Math.max(mLastLocationEdit, mLastLocationDel));
        retVal = Math.max(retVal, Math.max(mLastAttendeeEdit, mLastAttendeeDel));
        retVal = Math.max(retVal, Math.max(mLastAttachEdit, mLastAttachDel));
        retVal = Math.max(retVal, Math.max(mLastSmartGroupEdit, mLastSmartGroupDel));
        return retVal;
    }

    public String getUserId() { return mUserId; }
    /**
     * The constructor never sets this, so it returns null until setUserId is called.
     */
    public void setUserId(String value) { mUserId = value; }

    /**
     * Reads each key only if it is present, so a partial JSON yields a partial session rather than
     * an error. All reads share one try block. The first exception, whether from a read or from
     * stringToDate, skips every later key: values already assigned are kept and the rest stay at
     * their defaults. A null json throws NullPointerException at the first has call, which is
     * caught the same way and leaves every field at its default.
     */
    public ModelSession(PIJSONObject json) {
        try {
            // sessionID is kept as the raw string and is not passed through stringToDate.
            if (json.has(JSON_SESSION_ID))
                this.mSessionId = json.getString(JSON_SESSION_ID);
            // Example of a partial result: if converting lastCalendarDelete throws, mSessionId and
            // mLastCalEdit keep their parsed values, while mLastCalDel and every field below stay
            // 0.
            if (json.has(JSON_LAST_CAL_EDIT))
                mLastCalEdit = PIOUtils.stringToDate(json.getString(JSON_LAST_CAL_EDIT));
            if (json.has(JSON_LAST_CAL_DEL))
                mLastCalDel = PIOUtils.stringToDate(json.getString(JSON_LAST_CAL_DEL));
            if (json.has(JSON_LAST_CONTEXT_EDIT))
                mLastContextEdit = PIOUtils.stringToDate(json.getString(JSON_LAST_CONTEXT_EDIT));
            if (json.has(JSON_LAST_CONTEXT_DEL))
                mLastContextDel = PIOUtils.stringToDate(json.getString(JSON_LAST_CONTEXT_DEL));
            if (json.has(JSON_LAST_CONTACT_EDIT))
                mLastContactEdit = PIOUtils.stringToDate(json.getString(JSON_LAST_CONTACT_EDIT));
            if (json.has(JSON_LAST_CONTACT_DEL))
                mLastContactDel = PIOUtils.stringToDate(json.getString(JSON_LAST_CONTACT_DEL));
            if (json.has(JSON_LAST_TAG_EDIT))
                mLastTagEdit = PIOUtils.stringToDate(json.getString(JSON_LAST_TAG_EDIT));
            if (json.has(JSON_LAST_TAG_DEL))
                mLastTagDel = PIOUtils.stringToDate(json.getString(JSON_LAST_TAG_DEL));
            if (json.has(JSON_LAST_FOLDER_EDIT))
                mLastFolderEdit = PIOUtils.stringToDate(json.getString(JSON_LAST_FOLDER_EDIT));
            if (json.has(JSON_LAST_FOLDER_DEL))
                mLastFolderDel = PIOUtils.stringToDate(json.getString(JSON_LAST_FOLDER_DEL));
            if (json.has(JSON_LAST_TASK_EDIT))
                mLastTaskEdit = PIOUtils.stringToDate(json.getString(JSON_LAST_TASK_EDIT));
            if (json.has(JSON_LAST_TASK_DEL))
                mLastTaskDel = PIOUtils.stringToDate(json.getString(JSON_LAST_TASK_DEL));
            if (json.has(JSON_LAST_EVENT_EDIT))
                mLastEventEdit = PIOUtils.stringToDate(json.getString(JSON_LAST_EVENT_EDIT));
            if (json.has(JSON_LAST_EVENT_DEL))
                mLastEventDel = PIOUtils.stringToDate(json.getString(JSON_LAST_EVENT_DEL));
            if (json.has(JSON_LAST_NOTE_EDIT))
                mLastNoteEdit = PIOUtils.stringToDate(json.getString(JSON_LAST_NOTE_EDIT));
            if (json.has(JSON_LAST_NOTE_DEL))
                mLastNoteDel = PIOUtils.stringToDate(json.getString(JSON_LAST_NOTE_DEL));
            if (json.has(JSON_LAST_VOICE_NOTE_EDIT))
                mLastVoiceNoteEdit = PIOUtils.stringToDate(json.getString(JSON_LAST_VOICE_NOTE_EDIT));
            if (json.has(JSON_LAST_VOICE_NOTE_DEL))
                mLastVoiceNoteDel = PIOUtils.stringToDate(json.getString(JSON_LAST_VOICE_NOTE_DEL));

            // The template, exception, recurrence, alarm, location, attendee and attachment pairs
            // follow the same pattern. The order of these blocks decides which fields survive a
            // failure partway through.
            if (json.has(JSON_LAST_TASK_TMPL_EDIT))
                mLastTaskTmplEdit = PIOUtils.stringToDate(json.getString(JSON_LAST_TASK_TMPL_EDIT));
            if (json.has(JSON_LAST_TASK_TMPL_DEL))
                mLastTaskTmplDel = PIOUtils.stringToDate(json.getString(JSON_LAST_TASK_TMPL_DEL));
            if (json.has(JSON_LAST_EVENT_TMPL_EDIT))
                mLastEventTmplEdit = PIOUtils.stringToDate(json.getString(JSON_LAST_EVENT_TMPL_EDIT));
            if (json.has(JSON_LAST_EVENT_TMPL_DEL))
                mLastEventTmplDel = PIOUtils.stringToDate(json.getString(JSON_LAST_EVENT_TMPL_DEL));

            if (json.has(JSON_LAST_EXC_EDIT))
                mLastExcEdit = PIOUtils.stringToDate(json.getString(JSON_LAST_EXC_EDIT));
            if (json.has(JSON_LAST_EXC_DEL))
                mLastExcDel = PIOUtils.stringToDate(json.getString(JSON_LAST_EXC_DEL));
            if (json.has(JSON_LAST_RECUR_EDIT))
                mLastRecurEdit = PIOUtils.stringToDate(json.getString(JSON_LAST_RECUR_EDIT));
            if (json.has(JSON_LAST_RECUR_DEL))
                mLastRecurDel = PIOUtils.stringToDate(json.getString(JSON_LAST_RECUR_DEL));
            if (json.has(JSON_LAST_ALARM_EDIT))
                mLastAlarmEdit = PIOUtils.stringToDate(json.getString(JSON_LAST_ALARM_EDIT));
            if (json.has(JSON_LAST_ALARM_DEL))
                mLastAlarmDel = PIOUtils.stringToDate(json.getString(JSON_LAST_ALARM_DEL));
            if (json.has(JSON_LAST_LOCATION_EDIT))
                mLastLocationEdit = PIOUtils.stringToDate(json.getString(JSON_LAST_LOCATION_EDIT));
            if (json.has(JSON_LAST_LOCATION_DEL))
                mLastLocationDel = PIOUtils.stringToDate(json.getString(JSON_LAST_LOCATION_DEL));
            if (json.has(JSON_LAST_ATTENDEE_EDIT))
                mLastAttendeeEdit = PIOUtils.stringToDate(json.getString(JSON_LAST_ATTENDEE_EDIT));
            if (json.has(JSON_LAST_ATTENDEE_DEL))
                mLastAttendeeDel = PIOUtils.stringToDate(json.getString(JSON_LAST_ATTENDEE_DEL));
            if (json.has(JSON_LAST_ATTACH_EDIT))
                mLastAttachEdit = PIOUtils.stringToDate(json.getString(JSON_LAST_ATTACH_EDIT));
            if (json.has(JSON_LAST_ATTACH_DEL))
                mLastAttachDel = PIOUtils.stringToDate(json.getString(JSON_LAST_ATTACH_DEL));

            if (json.has(JSON_LAST_SG_EDIT))
                mLastSmartGroupEdit = PIOUtils.stringToDate(json.getString(JSON_LAST_SG_EDIT));
            if (json.has(JSON_LAST_SG_DEL))
                mLastSmartGroupDel = PIOUtils.stringToDate(json.getString(JSON_LAST_SG_DEL));

            // Parsed after all the record timestamps, so a failure here leaves every value used by
            // getLastModDate already filled.
            if (json.has(JSON_LAST_PREF_EDIT))
                mLastPrefEdit = PIOUtils.stringToDate(json.getString(JSON_LAST_PREF_EDIT));
            if (json.has(JSON_LAST_USER_MOD))
                mLastUserMod = PIOUtils.stringToDate(json.getString(JSON_LAST_USER_MOD));

        } catch (Exception e) {
            // The exception is logged under tag PIA3 with an empty message and is not rethrown.
            // The caller always gets an object and, apart from the log, cannot tell a failed parse
            // from absent keys.
            Log.e("PIA3", "", e);
        }
        
    }
}
