/*
 * Edits a calendar event, or an event template when the templateEdit extra is set, as one
 * ParcelableEntity. Its main ContentValues hold the event row, and its sub-value lists hold
 * alarms, attendees, locations and attachments. onCreate loads or builds that entity, fills
 * defaults for new events and shifts stored times into device-local wall-clock form.
 * EventEditorAdapter then turns the entity into field rows; each row's initializer displays a
 * value, launches a picker activity and writes the picker's result back into the entity. doSave
 * reverses the time shifts, writes the main row, syncs the sub-records through batched provider
 * operations and triggers a sync. mTemplateEdit, mShowOptional and mSingleInstanceMode decide
 * which fields and URIs are used, and they are assigned before any adapter is built.
 */
package net.ixsaza.pi3.mainview.editors;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import com.amazon.android.Kiwi;
import com.google.ical.values.RRule;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionEvent;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.alarm.AlarmConfigureActivity;
import net.ixsaza.pi3.controls.attendee.AttendeesConfigureActivity;
import net.ixsaza.pi3.controls.date.DateTimeSelectionActivity;
import net.ixsaza.pi3.controls.rrule.RRuleConfigureActivity;
import net.ixsaza.pi3.controls.rrule.RRuleEndConfigureActivity;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.mainview.editors.initializers.CheckBoxInitializer;
import net.ixsaza.pi3.mainview.editors.initializers.ColorInitializer;
import net.ixsaza.pi3.mainview.editors.initializers.IconInitializer;
import net.ixsaza.pi3.mainview.editors.initializers.IdValueInitializer;
import net.ixsaza.pi3.mainview.editors.initializers.MultiIdValueInitializer;
import net.ixsaza.pi3.mainview.editors.initializers.NoteInitializer;
import net.ixsaza.pi3.mainview.editors.views.ButtonFieldView;
import net.ixsaza.pi3.managers.TagManagerActivity;
import net.ixsaza.pi3.prefs.CalendarInfoCache;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsRRule;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class EventEditorActivity extends BaseEditorActivity {

    /**
     * Keys of virtual values that live only in the edited ContentValues, where they drive editor
     * rows. doSave copies chosen keys into a fresh ContentValues, so these keys never reach the
     * provider. It reads KEY_VIRTUAL_TEMPLATE_USE_TIME back to decide whether template times are
     * written as zero.
     */
    private static final String KEY_VIRTUAL_RRULE_ENDS = "virtualRRuleEnds";
    private static final String KEY_VIRTUAL_RRULE_RULE = "virtualRRuleRule";
    private static final String KEY_VIRTUAL_TEMPLATE_USE_TIME = "virtualTemplateUseTime";

    /**
     * mTemplateEdit selects template URIs, labels and a reduced menu. mShowOptional is flipped by
     * menu item 5021 and forces every optional row to show. mTaskDeleteOnSave holds the _id of the
     * task this event was planned from; doSave deletes that task once the event has an id.
     */
    boolean mTemplateEdit;
    boolean mShowOptional;
    String mTaskDeleteOnSave;

    Prefs mPrefs;

    /**
     * mSingleInstanceMode drops the recurrence rows and makes doSave copy the exception columns
     * instead of rrule. When mThisAndFutureInstance is set, doSave truncates that series' rule at
     * the instance start.
     */
    boolean mSingleInstanceMode;
    ModelInstance mThisAndFutureInstance;

    @Override
    protected PopupEngine.MenuListener prepareMenuListener() {
        // Handles the menu ids that initMenu registers; any other id falls through to the default
        // branch and does nothing.
        return new PopupEngine.BasicMenuListener() {
            @Override
            public void itemSelected(int id) {
                switch (id) {
                    case 5004:
                        applyTemplate();
                        break;

                    case 1601: {
                        // Converting to a task hands the current unsaved entity to
                        // TaskEditorActivity with eventMode 1 and then closes this editor without
                        // saving anything here.
                        Intent intent = new Intent(EventEditorActivity.this, TaskEditorActivity.class);
                        ParcelableEntity entity = mAdapter.getEntity();
                        intent.putExtra("event", entity);
                        intent.putExtra("eventMode", 1);
                        startActivityForResult(intent, 200);
                        finish();

                        break;
                    }

                    case 5005:
                        saveAsNewTemplate();
                        break;

                    case 5020:
                        // Both this case and 5021 return instead of break; since nothing follows
                        // the switch, the two behave the same.
                        showEditListActivity(Prefs.EVENT_EDIT_FIELDS);
                        return;

                    case 5021:
                        // Flips the flag and rebuilds the whole adapter. initAdapter also calls
                        // initMenu, so the show/hide optional label swaps at the same time.
                        mShowOptional = !mShowOptional;
                        initAdapter(mAdapter.getEntity());
                        return;

                    case 7005:
                        // Title and message of the confirmation depend on the editor mode; the
                        // deletion itself only runs in the yes callback.
                        Utils.showYesNoDialog(EventEditorActivity.this,
                                mTemplateEdit ? R.string.title_delete_template : R.string.title_delete_event,
                                mTemplateEdit ? R.string.message_confirm_template_delete : R.string.message_confirm_event_delete,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Templates and events are removed through different
                                        // ActionEvent helpers. Both receive the current entity
                                        // values and mOkCloseRunnable.
                                        if (mTemplateEdit) {
                                            ActionEvent.doDeleteTemplate(getPopupWrapper(), mAdapter.getEntity().getEntityValues(), mOkCloseRunnable);
                                        } else {
                                            ActionEvent.doDelete(getPopupWrapper(), mAdapter.getEntity().getEntityValues(), 0L, 0L, 1, mOkCloseRunnable);
                                        }
                                    }
                                }
                        );
                        break;

                    default:
                        break;
                }
            }
        };
    }

    /**
     * When savedInstanceState is non-null, nothing beyond the base onCreate runs here; the mode
     * fields come back through onRestoreInstanceState instead.
     */
    private void onCreateEventEditorActivity(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPrefs = Prefs.getInstance(this);

        if (savedInstanceState == null) {
            ParcelableEntity entity = null;

            //make new entity or use passed one
            Intent intent = getIntent();
            // Reset on a fresh start, since onRestoreInstanceState is what restores them on
            // recreation.
            mTemplateEdit = intent.getBooleanExtra("templateEdit", false);
            mShowOptional = false;
            mTaskDeleteOnSave = null;

            //load entity
            if (intent.hasExtra("event")) {
                // The entity comes from one of three sources, in this order: an "event" extra,
                // else a template row looked up by rowId, else an event row looked up by rowId.
                // rowId defaults to 0, and a failed lookup yields null, which is handled just
                // below.
                entity = intent.getParcelableExtra("event");

            } else  if (mTemplateEdit) {
                entity = PIContractUtils.getEventTemplate(this, null, intent.getLongExtra("rowId", 0L));

            } else {
                entity = PICalendarContractUtils.getEvent(this, null, intent.getLongExtra("rowId", 0L));
            }

            // mSingleInstanceMode must be set before initAdapter, because the adapter constructor
            // skips the recurrence rows when it is true.
            mSingleInstanceMode = intent.getBooleanExtra("singleInstance", false);
            mThisAndFutureInstance = intent.getParcelableExtra("thisAndFutureInstance");

            //new entity
            if (entity == null) {
                entity = new ParcelableEntity();
            }

            ContentValues cv = entity.getEntityValues();
            // An empty value set marks a new event. Only in that case are defaults, task data, the
            // day and minutes extras, a template and a contact applied. Loaded events skip
            // straight to the all-day shift.
            if (cv.size() == 0) {
                //new event - fill defaults
                cv.put("calendar_id", mPrefs.getLong("defaultEventCalendar"));
                cv.put("eventTimezone", TimeZone.getDefault().getID());
                cv.put("eventEndTimezone", TimeZone.getDefault().getID());
                // availability 0 is the value the status field labels busy. accessLevel 3 is one
                // of the two values the sensitivity field offers.
                cv.put("accessLevel", 3);
                cv.put("availability", 0);

                //initialize data from task if planned
                if (intent.hasExtra("task")) {
                    ActionEvent.checkForDefaultCalendar(this);

                    ParcelableEntity task = intent.getParcelableExtra("task");
                    // The task's _id is kept so doSave can delete the task after the event is
                    // written. The task's data is merged into this same entity, so the checks
                    // below see its values.
                    mTaskDeleteOnSave = task.getEntityValues().getAsString("_id");

                    applyEventTask(task, true, entity);
                }

                Time tNow = new Time();
                tNow.set(System.currentTimeMillis());

                Time tDate = new Time();
                // The day extra is a Julian day number that defaults to today. Seconds are cleared
                // so the computed times fall on whole minutes.
                UtilsDate.jdToTime(intent.getIntExtra("day", UtilsDate.getTodayJulianDay()), tDate);
                tDate.second = 0;

                //all day flag from entity or from preferences
                boolean allDay;
                // An allDay value already present, for example one copied from the task, wins over
                // the appEventAllDay preference.
                if (cv.containsKey("allDay")) {
                    allDay = (cv.getAsInteger("allDay") == 1);

                } else {
                    allDay = mPrefs.getBoolean("appEventAllDay");
                }

                //time selected by caller
                if (intent.hasExtra("minutes")) {
                    // The caller gives minutes since midnight: 570 becomes 9:30. The duration
                    // defaults to 30 for all-day and to appEventDuration otherwise. It is added to
                    // the minute field, and normalize carries the overflow: 30+90=120 minutes
                    // yields 11:00. allDay is forced to 0 because the caller chose a specific
                    // time.
                    int min = intent.getIntExtra("minutes", 0);
                    tDate.hour = min/60;
                    tDate.minute = min%60;

                    entity.getEntityValues().put("dtstart", tDate.normalize(true));
                    min = intent.getIntExtra("duration", allDay ? 30 : mPrefs.getInt("appEventDuration"));
                    min += tDate.minute;

                    tDate.minute = min;
                    cv.put("dtend", tDate.normalize(true));

                    cv.put("allDay", 0);

                } else {
                    cv.put("allDay", allDay ? 1 : 0);

                    // With no start time, the start defaults to the next full hour on the chosen
                    // day; at 14:37 it becomes 15:00. At 23:xx the extra hour would roll over into
                    // the next day, so it is undone and the start stays at 23:00.
                    if (!cv.containsKey("dtstart") || cv.getAsLong("dtstart") == 0) {
                        tDate.minute = 0;
                        tDate.hour = tNow.hour;
                        tDate.normalize(true);

                        int day = tDate.monthDay;
                        tDate.hour++;
                        tDate.normalize(true);

                        //don't jump to next day at midnight
                        if (day != tDate.monthDay) {
                            tDate.hour--;
                        }

                        cv.put("dtstart", tDate.normalize(true));
                    } else {
                        // An existing start is kept, and tDate is loaded from it so that the
                        // default end is counted from that start.
                        tDate.set(cv.getAsLong("dtstart"));
                    }

                    if (!cv.containsKey("dtend") || cv.getAsLong("dtend") == 0) {
                        // The same appEventDuration preference counts days for all-day events and
                        // minutes for timed ones; normalize carries any month or hour overflow.
                        if (allDay) {
                            tDate.monthDay += mPrefs.getInt("appEventDuration");
                        } else {
                            tDate.minute += mPrefs.getInt("appEventDuration");
                        }
                        cv.put("dtend", tDate.normalize(true));
                    }
                }

                //apply template
                if (intent.hasExtra("applyTemplate")) {
                    // The template is applied after the time defaults, to the same entity,
                    // followed by the contact attachment.
                    applyTemplate(intent.getLongExtra("applyTemplate", 0L), true, entity, false);
                }

                //attach contact
                if (intent.hasExtra("contactId")) {
                    attachContact(entity, intent.getLongExtra("contactId", 0L), 2);
                }

                //all day events are stored in UTC - shift them to local time for editing
            } else if (cv.getAsInteger("allDay") == 1) {
                // Loaded all-day times sit at UTC midnight, and subtracting the device zone's
                // offset turns that into local midnight. On a device at UTC+2, 00:00 UTC becomes
                // 22:00 UTC of the previous day, which displays as local 00:00 on the original
                // date.
                long date = cv.getAsLong("dtstart");
                String tzAllDay = TimeZone.getDefault().getID();
                cv.put("dtstart", date - TimeZone.getTimeZone(tzAllDay).getOffset(date));

                // The end is shifted only when it is present and non-zero; repeating events are
                // written by doSave with dtend null and rely on duration instead.
                if (entity.getEntityValues().get("dtend")!= null && entity.getEntityValues().getAsLong("dtend") != 0) {
                    date = cv.getAsLong("dtend");
                    cv.put("dtend", date - TimeZone.getTimeZone(tzAllDay).getOffset(date));
                }
            }

            //ensure DTEND
            if (entity.getEntityValues().get("dtend") == null || entity.getEntityValues().getAsLong("dtend") == 0) {
                // A missing end is derived from the duration string, which UtilsRRule.Duration
                // parses. For all-day events one day is taken off, so a two-day duration ends one
                // day after the start, on the last day that is shown. With no duration, the end
                // defaults to start plus 30 minutes (1800000 ms).
                String dur = entity.getEntityValues().getAsString("duration");
                long time = entity.getEntityValues().getAsLong("dtstart");

                if (!TextUtils.isEmpty(dur)) {
                    UtilsRRule.Duration duration = new UtilsRRule.Duration();
                    duration.parse(dur);

                    //for all-day events duration in days is end date plus 1 so it cannot be directly used
                    if (entity.getEntityValues().getAsInteger("allDay") == 1) {
                        duration.days -= 1;
                    }

                    time += duration.getMillis();

                } else {
                    time += 1800000L;
                }

                entity.getEntityValues().put("dtend", time);

            } else if (cv.getAsInteger("allDay") == 1) {
                //all day end is stored exclusive - show the last day
                cv.put("dtend", cv.getAsLong("dtend") - DateUtils.DAY_IN_MILLIS);
                if (cv.getAsLong("dtend") < cv.getAsLong("dtstart")) {
                    cv.put("dtend", cv.getAsLong("dtstart") + DateUtils.DAY_IN_MILLIS - 1000L);
                }
            }

            //check sensitivity
            int sens = cv.getAsInteger("accessLevel");
            // Folds sensitivity onto the two values the sensitivity field offers. 3 and 2 are
            // kept, 0 becomes 3, and any other value, for example 1, becomes 2.
            if (sens != 3 && sens != 2) {
                if (sens == 0) {
                    cv.put("accessLevel", 3);
                } else {
                    cv.put("accessLevel", 2);
                }
            }

            //create virtual timezone if necessary only for non-all day events
            if (cv.getAsInteger("allDay") != 1) {
                String tzBegin = cv.getAsString("eventTimezone");
                String tzEnd = cv.getAsString("eventEndTimezone");
                TimeZone tzMain = TimeZone.getDefault();

                if (TextUtils.isEmpty(tzEnd)) {
                    tzEnd = tzBegin;
                }

                if (!TextUtils.isEmpty(tzBegin) && !tzMain.getID().equals(tzBegin)) {
                    TimeZone tzSrc = TimeZone.getTimeZone(tzBegin);
                    long time = cv.getAsLong("dtstart");
                    cv.put("dtstart", time + (tzSrc.getOffset(time)- tzMain.getOffset(time)));
                }

                if (!TextUtils.isEmpty(tzEnd) && !tzMain.getID().equals(tzEnd)) {
                    TimeZone tzDst = TimeZone.getTimeZone(tzEnd);
                    long time = cv.getAsLong("dtend");
                    cv.put("dtend", time + (tzDst.getOffset(time)- tzMain.getOffset(time)));
                }
            }

            // Building the adapter adds the virtual keys to the entity, because addDates and
            // addRRule write them. Taking the snapshot afterwards means it includes those keys.
            // doSave reads the original calendar_id from this snapshot.
            initAdapter(entity);

            mInitialEntity = new ParcelableEntity(mAdapter.getEntity());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read in onRestoreInstanceState; mTaskDeleteOnSave is
        // stored under idToDelete.
        outState.putBoolean("singleInstance", mSingleInstanceMode);
        outState.putParcelable("thisAndFutureInstance", mThisAndFutureInstance);
        outState.putBoolean("templateEdit", mTemplateEdit);
        outState.putBoolean("showOptional", mShowOptional);
        outState.putString("idToDelete", mTaskDeleteOnSave);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The mode fields are restored before the superclass call, so they are already in place
        // for anything that call triggers.
        mSingleInstanceMode = savedInstanceState.getBoolean("singleInstance");
        mThisAndFutureInstance = savedInstanceState.getParcelable("thisAndFutureInstance");
        mTemplateEdit = savedInstanceState.getBoolean("templateEdit");
        mShowOptional = savedInstanceState.getBoolean("showOptional");
        mTaskDeleteOnSave = savedInstanceState.getString("idToDelete");

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void initAdapter(ParcelableEntity entity) {
        // Called both on creation and on every optional-field toggle. The adapter constructor
        // reads the mode fields to pick its rows, and the menu is rebuilt right after the rows.
        mAdapter = new EventEditorAdapter(entity);

        initViews();
        initMenu();

        //existing item: adjust soft input mode
        if (!isNew()) {
            if (!Utils.isTablet(this)) {
                getWindow().setSoftInputMode(3);

            } else {
                getWindow().setSoftInputMode(16);
            }
        }
    }

    @Override
    protected void initMenu() {
        // labels and ids are parallel lists, and a 0/0 pair inserts a separator. Templates only
        // ever get delete, so a new template ends up with an empty menu, which is hidden instead
        // of set.
        ArrayList<Integer> ids = new ArrayList<Integer>();
        ArrayList<Integer> labels = new ArrayList<Integer>();

        if (!isNew()) {
            labels.add(R.string.menu_delete);
            ids.add(7005);
        }

        if (!mTemplateEdit) {
            labels.add(R.string.menu_convert_to_task);
            ids.add(1601);

            //add separator
            labels.add(0);
            ids.add(0);

            labels.add(R.string.menu_edit_fields_list);
            ids.add(5020);

            // The label tracks mShowOptional, which is why the 5021 handler rebuilds the menu
            // after toggling.
            labels.add(mShowOptional ? R.string.menu_hide_optional_fields : R.string.menu_show_optional_fields);
            ids.add(5021);

            labels.add(0);
            ids.add(0);

            //templates are not available for template edit
            labels.add(R.string.menu_apply_template);
            ids.add(5004);

            labels.add(R.string.menu_save_as_new_template);
            ids.add(5005);
        }

        if (labels.size() == 0) {
            //hide off-screen menu
            mActionBar.hideMenu();

        } else {
            mActionBar.setMenuInt(labels, ids);
        }
    }

    private void onActivityResultEventEditorActivity(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request 106 comes from the tag field's manage button; reloading the tag list picks
            // up tags created or renamed there. Every other request code goes to the base class.
            case 106:
                ((EventEditorAdapter)mAdapter).refreshTags();
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void doSave(ParcelableEntity entity) {
        // The editor mode decides whether the template or the event tables are written.
        doSave(entity, mTemplateEdit);
    }

    /**
     * Steps run in this order: resolve the calendar, delete the old row if the calendar changed,
     * build the main values, undo the time shifts, insert or update, write availabilityStatus,
     * sync the sub-records in batches, truncate any this-and-future series, trigger sync, delete
     * the source task. The model is mutated along the way: its times are unshifted and its _id may
     * be cleared.
     */
    protected void doSave(ParcelableEntity entity, boolean template) {
        ContentValues cv;

        ContentValues model = entity.getEntityValues();
        cv = new ContentValues();
        ContentResolver cr = getContentResolver();
        boolean replaced = false;

        //ensure calendar exists, else fall back to default
        long idCalendarOrig = mInitialEntity.getEntityValues().getAsLong("calendar_id");
        long idCalendar = model.getAsLong("calendar_id");

        // Calendar fallback chain: the chosen calendar, then the defaultEventCalendar preference,
        // then whatever checkForDefaultCalendar sets up. If that call returns false, the method
        // returns before anything is written.
        ParcelableEntity calendar = PICalendarContractUtils.getCalendar(this, idCalendar);
        if (calendar == null) {
            idCalendar = Prefs.getInstance(this).getLong("defaultEventCalendar");
            calendar = PICalendarContractUtils.getCalendar(this, idCalendar);

            if (calendar == null) {
                if (!ActionEvent.checkForDefaultCalendar(this)) {
                    //cannot proceed here
                    return;

                } else {
                    //check default calendar
                    idCalendar = Prefs.getInstance(this).getLong("defaultEventCalendar");
                    calendar = PICalendarContractUtils.getCalendar(this, idCalendar);
                }
            }
        }

        // Moving an existing event to another calendar deletes the old row and clears _id, so the
        // insert branch below creates a new row. replaced then makes the alarm and attendee sync
        // skip id matching and insert every listed entry.
        if (idCalendarOrig != idCalendar && model.get("_id") != null) {
            //calendar changed - delete event from old calendar first
            replaced = true;
            cr.delete((template ? PIContract.PIEventTemplates.CONTENT_URI : PIOwnCalendarContract.Events.CONTENT_URI).buildUpon().appendPath(model.getAsString("_id")).build(), null, null);
            model.putNull("_id");
        }

        if (template) {
            cv.put("template_title", model.getAsString("template_title"));
        }
        cv.put("title", model.getAsString("title"));

        // Any non-zero allDay counts as all-day and is written as 1.
        boolean allDay = model.getAsInteger("allDay") != 0;
        cv.put("allDay", allDay ? 1 : 0);

        //[AVAIL] availability
        cv.put("availability", model.getAsInteger("availability"));
        cv.put("calendar_id", idCalendar);

        //timezone "UTC" for all day events, if not visible use default
        if (allDay) {
            cv.put("eventTimezone", "UTC");
            if (Utils.isAPI(14)) cv.put("eventEndTimezone", "UTC");

        } else if (mPrefs.getBoolean("appShowTimezoneEdit")) {
            cv.put("eventTimezone", model.getAsString("eventTimezone"));
            if (Utils.isAPI(14)) cv.put("eventEndTimezone", model.getAsString("eventEndTimezone"));

        } else {
            cv.put("eventTimezone", TimeZone.getDefault().getID());
            if (Utils.isAPI(14)) cv.putNull("eventEndTimezone");
        }

        //ensure timezone
        if (cv.get("eventTimezone") == null) {
            cv.put("eventTimezone", TimeZone.getDefault().getID());
        }

        //[NOTE] notes
        cv.put("description", model.getAsString("description"));

        //[SENS] sensitivity
        cv.put("accessLevel", model.getAsInteger("accessLevel"));

        //convert dates back from event timezones, only for non-all day events
        if (!allDay) {
            // Inverse of the shift applied in onCreate: the same zone difference is subtracted,
            // written back into model. Continuing the earlier example, 09:00 UTC plus 6h gives
            // 15:00 UTC again. All-day events skip this step because they are normalized to GMT
            // below.
            String tzBegin = model.getAsString("eventTimezone");
            String tzEnd = model.getAsString("eventEndTimezone");
            TimeZone tzMain = TimeZone.getDefault();

            if (TextUtils.isEmpty(tzEnd)) {
                tzEnd = tzBegin;
            }

            if (!TextUtils.isEmpty(tzBegin) && !tzMain.getID().equals(tzBegin)) {
                TimeZone tzSrc = TimeZone.getTimeZone(tzBegin);
                long time = model.getAsLong("dtstart");
                model.put("dtstart", time - (tzSrc.getOffset(time)- tzMain.getOffset(time)));
            }

            if (!TextUtils.isEmpty(tzEnd) && !tzMain.getID().equals(tzEnd)) {
                TimeZone tzDst = TimeZone.getTimeZone(tzEnd);
                long time = model.getAsLong("dtend");
                model.put("dtend", time - (tzDst.getOffset(time)- tzMain.getOffset(time)));
            }
        }

        //location
        ArrayList<ContentValues> values = entity.getSubValues(PIContract.PILocations.CONTENT_URI);
        // Only the first location's title becomes eventLocation. The full location list is written
        // separately by saveLocations.
        if (values.size() == 0) {
            cv.putNull("eventLocation");
        } else {
            cv.put("eventLocation", values.get(0).getAsString("title"));
        }

        //normalize all day events
        long date1 = model.getAsLong("dtstart");
        long date2 = model.getAsLong("dtend");

        // All-day dates become GMT midnights: the start day's midnight, and the midnight after the
        // end day, which makes the end exclusive. Start and end both on day D give D 00:00 GMT to
        // D+1 00:00 GMT. If the end ends up before the start, it becomes start plus one day minus
        // one second.
        if (allDay) {
            date1 = UtilsDate.julianDayToDate(UtilsDate.getJulianDay(date1), "GMT");
            date2 = UtilsDate.julianDayToDate(UtilsDate.getJulianDay(date2) + 1, "GMT");
            if (date2 < date1) {
                date2 = date1 + DateUtils.DAY_IN_MILLIS - 1000L;
            }
        }

        boolean useTime = true;
        // For templates with use-time unchecked, both start and, for non-repeating rows, end are
        // written as 0.
        if (mTemplateEdit) {
            useTime = (model.getAsInteger(KEY_VIRTUAL_TEMPLATE_USE_TIME) != 0);
        }

        cv.put("dtstart", useTime ? date1 : 0L);

        //[RRULE] rrule
        String rrule = null;
        // In single-instance mode the rule is not copied; the exception's original_sync_id,
        // originalInstanceTime, originalAllDay and eventStatus are copied instead. rrule then
        // stays null, so the dtend branch below applies.
        if (!mSingleInstanceMode) {
            rrule = model.getAsString("rrule");
            cv.put("rrule", rrule);
        } else {
            cv.put("original_sync_id", model.getAsString("original_sync_id"));
            cv.put("originalInstanceTime", model.getAsLong("originalInstanceTime"));
            cv.put("originalAllDay", model.getAsInteger("originalAllDay"));
            cv.put("eventStatus", model.getAsInteger("eventStatus"));
        }

        // Non-repeating rows store dtend and clear duration. Repeating rows clear dtend and store
        // a duration that UtilsRRule.getDuration computes from the normalized start and end.
        if (TextUtils.isEmpty(rrule)) {
            //non-repeating events need dtend field
            cv.put("dtend", useTime ? date2 : 0L);
            cv.putNull("duration");
        } else {
            //repeating events use duration
            cv.putNull("dtend");
            cv.put("duration", UtilsRRule.getDuration(date1, date2, allDay));
        }

        //get all alarms
        ArrayList<ContentValues> alarms = entity.getSubValues(template ? PIContract.PIReminders.CONTENT_URI : PIOwnCalendarContract.Reminders.CONTENT_URI);

        // hasAlarm is written only below API 14, based on whether the reminder list is empty.
        if (!Utils.isAPI(14)) {
            //[ALARM]
            cv.put("hasAlarm", alarms.size() == 0 ? 0 : 1);
        }

        //get all attendees
        ArrayList<ContentValues> attendees = entity.getSubValues(template ? PIContract.PIAttendees.CONTENT_URI : PIOwnCalendarContract.Attendees.CONTENT_URI);

        //attendees check - if calendar was changed remove old owner as organizer
        if (idCalendarOrig != idCalendar) {
            // When the event moves between calendars, an organizer entry for the old calendar's
            // owner is dropped. The loop stops at the first attendee with that email, whether or
            // not it was removed, so the list is never iterated after a removal. Owner accounts
            // without '@' are ignored.
            ParcelableEntity calendarOrig = PICalendarContractUtils.getCalendar(this, idCalendarOrig);
            if (calendarOrig != null) {
                String ownerAccount = calendarOrig.getEntityValues().getAsString("ownerAccount");

                if (!TextUtils.isEmpty(ownerAccount) && ownerAccount.indexOf('@') != -1) {
                    for (ContentValues value : attendees) {
                        if (ownerAccount.equals(value.getAsString("attendeeEmail"))) {
                            if (value.get("attendeeRelationship") != null &&
                                    value.getAsInteger("attendeeRelationship") == PIContract.PIAttendees.RELATIONSHIP_ORGANIZER) {
                                attendees.remove(value);
                            }
                            break;
                        }
                    }
                }
            }
        }

        String ownerAccount = calendar.getEntityValues().getAsString("ownerAccount");
        String accountType = calendar.getEntityValues().getAsString("account_type");

        //for exchange form attendee
        if (!TextUtils.isEmpty(ownerAccount) && ownerAccount.indexOf('@') != -1 && !TextUtils.isEmpty(accountType) && accountType.toLowerCase().contains("exchange")) {
            boolean found = false;
            for (ContentValues value : attendees) {
                if (ownerAccount.equals(value.getAsString("attendeeEmail"))) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                ContentValues value = new ContentValues();
                value.put("attendeeEmail", ownerAccount);
                value.put("attendeeRelationship", PIContract.PIAttendees.RELATIONSHIP_ORGANIZER);
                value.put("attendeeStatus", PIContract.PIAttendees.ATTENDEE_STATUS_ACCEPTED);
                value.put("attendeeType", PIContract.PIAttendees.TYPE_NONE);
                attendees.add(0, value);
            }
        }

        //insert or update event
        String IdEvent = null;
        // A missing _id means insert, and the new id is taken from the last path segment of the
        // returned URI. If insert returns null, IdEvent stays null: sub-records and task deletion
        // are then skipped, but the series truncation and sync still run.
        if (model.get("_id") == null) {
            Uri uri = cr.insert(template ? PIContract.PIEventTemplates.CONTENT_URI : PIOwnCalendarContract.Events.CONTENT_URI, cv);
            if (uri != null) {
                IdEvent = uri.getLastPathSegment();
            }

        } else {
            IdEvent = model.getAsString("_id");
            cr.update((template ? PIContract.PIEventTemplates.CONTENT_URI : PIOwnCalendarContract.Events.CONTENT_URI).buildUpon().appendPath(IdEvent).build(), cv, null, null);
        }

        //[AVAIL] availabilityStatus
        try {
            // availabilityStatus is written in a separate update: free (availability 1) maps to 0,
            // and anything else maps to 2. Any exception here is swallowed, so the save carries
            // on.
            cv = new ContentValues();
            int status = model.getAsInteger("availability");
            cv.put("availabilityStatus", status == 1 ? 0 : 2);
            cr.update((template ? PIContract.PIEventTemplates.CONTENT_URI : PIOwnCalendarContract.Events.CONTENT_URI).buildUpon().appendPath(IdEvent).build(), cv, null, null);
        } catch (Exception e) {
            //ignored
        }

        //add alarms
        if (IdEvent != null) {
            // Template sub-records go to the "net.ixsaza.pi3.data" authority and event sub-records
            // to the calendar authority. Each batch can only target one authority. Locations and
            // attachments are always added to operations.
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            ArrayList<ContentProviderOperation> operationsAndroid = new ArrayList<ContentProviderOperation>();

            // IdEvent is a numeric row id from the insert URI or from model._id.
            long rowId = Long.parseLong(IdEvent);

            //[TAGS]
            if (template) {
                PICalendarContractUtils.saveTemplateTags(cr, rowId, PICalendarContractUtils.loadTemplateTagsAsLong(entity));
                PICalendarContractUtils.saveTemplateIcon(cr, rowId, PICalendarContractUtils.loadTemplateIcon(entity));
                PICalendarContractUtils.saveTemplateColor(cr, rowId, PICalendarContractUtils.loadTemplateColor(entity));

            } else {
                PICalendarContractUtils.saveEventTags(cr, rowId, PICalendarContractUtils.loadEventTagsAsLong(getContentResolver(), entity));
                PICalendarContractUtils.saveEventIcon(cr, rowId, PICalendarContractUtils.loadEventIcon(entity));
                PICalendarContractUtils.saveEventColor(cr, rowId, PICalendarContractUtils.loadEventColor(entity));
            }

            // Reminder sync works against the rows already stored for this id. A row whose _id
            // matches a list entry is updated, and that entry is removed from the list. A row with
            // no match is deleted. Whatever is left in the list is inserted afterwards. Template
            // reminders are scoped by parent_id and parent_type=2.
            Cursor c = cr.query(template ? PIContract.PIReminders.CONTENT_URI : PIOwnCalendarContract.Reminders.CONTENT_URI,
                    new String[]{"_id"},
                    (template ? "parent_id" : "event_id") + "="+IdEvent +
                            (template ? " AND parent_type=2" : ""),
                            null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        long id = c.getLong(0);
                        Uri uri = (template ? PIContract.PIReminders.CONTENT_URI : PIOwnCalendarContract.Reminders.CONTENT_URI).buildUpon().appendPath(id+"").build();

                        ContentValues value = null;

                        //calendar changed - recreate all alarms
                        if (!replaced) {
                            //check if we have it in new alarms
                            value = Utils.cvGet(alarms, "_id", id);
                        }

                        if (value != null) {
                            //update existing alarm
                            ContentValues cvUpdate = new ContentValues(value);
                            // _id is dropped from the update values because it is already in the
                            // URI.
                            cvUpdate.remove("_id");
                            (template ? operations : operationsAndroid).add(ContentProviderOperation.newUpdate(uri)
                                    .withValues(cvUpdate)
                                    .build());
                            alarms.remove(value);

                        } else {
                            //alarm no longer present - delete it
                            (template ? operations : operationsAndroid).add(ContentProviderOperation.newDelete(uri).build());
                        }
                    } while (c.moveToNext());
                }
                c.close();
            }

            //save all items
            for (ContentValues value : alarms) {
                // Leftover alarms are new. Their _id is removed so that the provider assigns one,
                // and they are linked either through event_id or, for templates, through parent_id
                // with parent_type 2.
                ContentValues newValue = new ContentValues(value);
                newValue.remove("_id");
                if (template) {
                    newValue.put("parent_id", IdEvent);
                    newValue.put("parent_type", 2);
                } else {
                    newValue.put("event_id", IdEvent);
                }

                (template ? operations : operationsAndroid).add(ContentProviderOperation.newInsert(template ? PIContract.PIReminders.CONTENT_URI : PIOwnCalendarContract.Reminders.CONTENT_URI)
                        .withValues(newValue).build());
            }


            //add attendees
            c = cr.query(template ? PIContract.PIAttendees.CONTENT_URI : PIOwnCalendarContract.Attendees.CONTENT_URI,
                    new String[]{"_id"}, "event_id=" + IdEvent +
                        (template ? " AND is_template=1" : ""),
                        null, null);
            // Attendees follow the same pattern: update rows that match, delete rows that don't,
            // insert what remains. Template attendees are additionally filtered by is_template=1.
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        long id = c.getLong(0);
                        Uri uri = (template ? PIContract.PIAttendees.CONTENT_URI : PIOwnCalendarContract.Attendees.CONTENT_URI).buildUpon().appendPath(id + "").build();

                        //calendar changed - recreate all attendees
                        ContentValues value = null;
                        if (!replaced) {
                            value = Utils.cvGet(attendees, "_id", id);
                        }

                        if (value != null) {
                            //update existing attendee
                            ContentValues cvUpdate = new ContentValues(value);
                            cvUpdate.remove("_id");
                            (template ? operations : operationsAndroid).add(ContentProviderOperation.newUpdate(uri)
                                    .withValues(cvUpdate)
                                    .build());
                            attendees.remove(value);

                        } else {
                            //attendee no longer present - delete it
                            (template ? operations : operationsAndroid).add(ContentProviderOperation.newDelete(uri).build());
                        }
                    } while (c.moveToNext());
                }
                c.close();
            }

            //save all local attendees
            for (ContentValues value : attendees) {
                // Only name, email and, when present, relationship, type and status are copied
                // into the insert; other keys in the entry are not written.
                ContentValues cvInsert;
                cvInsert = new ContentValues();

                cvInsert.put("attendeeName", value.getAsString("attendeeName"));
                cvInsert.put("attendeeEmail", value.getAsString("attendeeEmail"));
                if (value.containsKey("attendeeRelationship")) {
                    cvInsert.put("attendeeRelationship", value.getAsInteger("attendeeRelationship"));
                }
                if (value.containsKey("attendeeType")) {
                    cvInsert.put("attendeeType", value.getAsInteger("attendeeType"));
                }
                if (value.containsKey("attendeeStatus")) {
                    cvInsert.put("attendeeStatus", value.getAsInteger("attendeeStatus"));
                }

                if (template) {
                    cvInsert.put("event_id", IdEvent);
                    cvInsert.put("is_template", 1);
                } else {
                    cvInsert.put("event_id", IdEvent);
                }

                (template ? operations : operationsAndroid).add(ContentProviderOperation.newInsert(template ? PIContract.PIAttendees.CONTENT_URI : PIOwnCalendarContract.Attendees.CONTENT_URI)
                        .withValues(cvInsert).build());
            }

            //add all locations
            saveLocations(cr, entity, IdEvent, template ? 4 : 0,
                    replaced, operations);
            // Locations and attachments go into the "net.ixsaza.pi3.data" batch for both modes,
            // and both receive the replaced flag. The attachments also get the sync account
            // resolved for the chosen calendar.
            long idAccount = SyncPrefs.getInstance(this).getAccountForEventCalendar(idCalendar);

            //add all attachments
            ArrayList<ContentValues> attachments = entity.getSubValues(PIContract.PIAttachments.CONTENT_URI);
            saveAttachments(cr, attachments, IdEvent, template ? 4 : 2,
                    replaced, idAccount, operations);

            //apply
            try {
                // Each batch goes to its own authority, and empty batches are skipped. A failure
                // is logged and swallowed, so the main row that was already written stays in
                // place.
                if (operations.size() != 0) {
                    cr.applyBatch("net.ixsaza.pi3.data", operations);
                }
                if (operationsAndroid.size() != 0) {
                    cr.applyBatch("net.ixsaza.pi3.provider.calendar", operationsAndroid);
                }
            } catch (Exception e) {
                Log.e("PIA3", "", e);
            }
        }

        //for repeating event limit rrule for this and future events
        if (!template && mThisAndFutureInstance != null) {
            RRule rule = UtilsRRule.stringToRRule(mThisAndFutureInstance.mRRule);
            UtilsRRule.limitToDate(rule, mThisAndFutureInstance.startMillis);

            //get event
            ParcelableEntity event = PICalendarContractUtils.getEvent(this, new String[]{"_id", "dtstart"}, mThisAndFutureInstance.mId);

            ContentValues cvUpdate = new ContentValues();
            cvUpdate.put("rrule", UtilsRRule.rruleToString(rule));
            cvUpdate.put("dtstart", event.getEntityValues().getAsLong("dtstart"));
            cr.update(Uri.withAppendedPath(PIOwnCalendarContract.Events.CONTENT_URI, mThisAndFutureInstance.mId+""), cvUpdate, null, null);
        }

        // Templates trigger sync only for account_type=1, while events also include
        // account_type=5.
        Sync.triggerSync(this, template ? "account_type=1" : "account_type=1 OR account_type=5");

        //if we update event created from task we delete old task
        if (mTaskDeleteOnSave != null && IdEvent != null) {
            cr.delete(Uri.withAppendedPath(PIContract.PITasks.CONTENT_URI, mTaskDeleteOnSave), null, null);
            Sync.triggerSync(EventEditorActivity.this, "account_type!=0");
        }
    }

    @Override
    protected int verify(ParcelableEntity entity) {
        // Returns 0 when the entity may be saved, or otherwise a string resource id. Templates are
        // checked on template_title and events on title. A calendar that isn't visible is reported
        // as the negated warning id, unlike the title errors.
        ContentValues model = entity.getEntityValues();

        if (mTemplateEdit) {
            if (TextUtils.isEmpty(model.getAsString("template_title"))) {
                return R.string.error_template_title_empty;
            }

        } else {
            if (TextUtils.isEmpty(model.getAsString("title"))) {
                return R.string.error_event_title_empty;
            }
        }

        //verify calendar
        long idCalendar = model.getAsLong("calendar_id");
        if (!Prefs.isCalendarVisible(this, idCalendar)) {
            return -R.string.warning_calendar_invisible;
        }

        return 0;
    }


    /**
     * Builds mFields in a fixed display order. The rows that need later changes are kept in
     * fields. Initializers read and write the shared entity, and the virtual keys they add stay
     * inside it.
     */
    class EventEditorAdapter extends BaseEditorAdapter {

        /**
         * mDatesField's type is toggled by the use-time checkbox, and mRRuleEndsField's type is
         * toggled in notifyDataSetChanged. mTagsField stays null when the tags row is hidden, and
         * refreshTags checks for that.
         */
        private FieldInfo mDatesField;
        private FieldInfo mRRuleField;
        private FieldInfo mRRuleEndsField;
        private FieldInfo mTagsField;

        public EventEditorAdapter(ParcelableEntity entity) {
            super(EventEditorActivity.this, entity);

            FieldInfo info;
            // An optional row is shown when optional rows are forced, in template mode, when its
            // hide preference is off, or when editShowNotEmptyOptional is on and the row already
            // has a value.
            boolean showNotEmptyOptional = mPrefs.getBoolean("editShowNotEmptyOptional");

            addCalendars();

            if (mTemplateEdit) {
                mFields.add(new FieldInfo(getString(R.string.label_template_title), "template_title", 0));
            }
            mFields.add(new FieldInfo(getString(R.string.label_title), "title", 0));

            if (mShowOptional || mTemplateEdit || !mPrefs.getBoolean("fieldEventLocationHide")|| (showNotEmptyOptional && hasLocations())) {
                addLocations(true);
            }
            addDates();

            if (mShowOptional || mTemplateEdit|| !mPrefs.getBoolean("fieldEventStatusHide")) {
                addStatus();
            }

            //add separator
            addSeparator();

            // Without recurrence rows, mRRuleField and mRRuleEndsField stay null in
            // single-instance mode.
            if (!mSingleInstanceMode) {
                //add recurrence
                addRRule();

                //add separator
                addSeparator();
            }

            //add alarms
            addAlarms();

            //add separator
            addSeparator();

            if (mShowOptional || mTemplateEdit || !mPrefs.getBoolean("fieldEventTagsHide")|| (showNotEmptyOptional && hasTags())) {
                addTags();
            }
            if (mShowOptional || mTemplateEdit || !mPrefs.getBoolean("fieldEventAttendeesHide")|| (showNotEmptyOptional && hasAttendees())) {
                addAttendees();
            }
            if (mShowOptional || mTemplateEdit || !mPrefs.getBoolean("fieldEventIconHide") || (showNotEmptyOptional && hasIcon())) {
                info = new FieldInfo(getString(R.string.label_icon), "template_icon", 1);
                info.setCustomInitializer(new IconInitializer(){
                    @Override
                    protected void setIcon(ParcelableEntity entity, FieldInfo info, String icon) {
                        if (mTemplateEdit) {
                            PICalendarContractUtils.saveTemplateIcon(entity, icon);
                        } else {
                            PICalendarContractUtils.saveEventIcon(entity, icon);
                        }
                    }

                    @Override
                    protected String getIcon(ParcelableEntity entity, FieldInfo info) {
                        return mTemplateEdit ? PICalendarContractUtils.loadTemplateIcon(entity) : PICalendarContractUtils.loadEventIcon(entity);
                    }
                });
                mFields.add(info);
            }

            if (mShowOptional || mTemplateEdit || !mPrefs.getBoolean("fieldEventColorHide") || (showNotEmptyOptional && hasColor())) {
                info = new FieldInfo(getString(R.string.label_color), "eventColor", 1);
                info.setCustomInitializer(new ColorInitializer(){
                    @Override
                    protected void setColor(ParcelableEntity entity, FieldInfo info, int color) {
                        if (mTemplateEdit) {
                            PICalendarContractUtils.saveTemplateColor(entity, color);
                        } else {
                            PICalendarContractUtils.saveEventColor(entity, color);
                        }
                    }

                    @Override
                    protected int getColor(ParcelableEntity entity, FieldInfo info) {
                        return mTemplateEdit ? PICalendarContractUtils.loadTemplateColor(entity) : PICalendarContractUtils.loadEventColor(entity);
                    }
                }.setAllowNone(true));
                mFields.add(info);
            }

            if (mShowOptional || mTemplateEdit || !mPrefs.getBoolean("fieldEventAttachmentsHide") || (showNotEmptyOptional && hasAttachments())) {
                addAttachments();
            }

            //add separator
            addSeparator();

            if (mShowOptional || mTemplateEdit || !mPrefs.getBoolean("fieldEventSensitivityHide") || (showNotEmptyOptional && hasPrivacy())) {
                // Sensitivity offers only 3 and 2, which are the two values onCreate folds every
                // stored level onto.
                ArrayList<ContentValues> statuses = new  ArrayList<ContentValues>();
                EventEditorActivity.addToList(statuses, 3L, getString(BaseModel.SENS_LABELS[0]));
                EventEditorActivity.addToList(statuses, 2L, getString(BaseModel.SENS_LABELS[2]));
                info = new FieldInfo(getString(R.string.label_sensitivity), "accessLevel", 1, statuses);
                info.setCustomInitializer(new IdValueInitializer());
                mFields.add(info);
            }

            //add separator
            addSeparator();

            //add note
            addNote();

            // Runs last because mTagsField is only assigned inside addTags.
            refreshTags();
        }

        /**
         * Reloads the tag and attachment display data, then redraws every row.
         */
        public void refreshEverything() {
            refreshTags();
            refreshAttachments();
            notifyDataSetChanged();
        }

        /**
         * Rebuilds the tags row's display values from the entity's current tag ids. The assigner
         * writes a new selection back into the entity through the template or event helper; the
         * stored tags are written only by doSave.
         */
        private void refreshTags() {
            if (mTagsField != null) {
                mTagsField.mExtraValues = refreshTags(EventEditorActivity.this.getContentResolver(),
                        mTemplateEdit ? PICalendarContractUtils.loadTemplateTagsAsLong(getEntity()) :
                                PICalendarContractUtils.loadEventTagsAsLong(EventEditorActivity.this.getContentResolver(), getEntity()),
                        new TagAssigner() {
                            @Override
                            public void setTags(ArrayList<Long> tags) {
                                if (mTemplateEdit) {
                                    PICalendarContractUtils.saveTemplateTags(EventEditorAdapter.this.getEntity(), tags);
                                } else {
                                    PICalendarContractUtils.saveEventTags(EventEditorActivity.this.getContentResolver(), EventEditorAdapter.this.getEntity(), tags);
                                }
                            }
                        });
            }
        }

        @Override
        public void notifyDataSetChanged() {
            // The ends row takes type 5 when there is no rule and type 1 otherwise. The check is
            // skipped in single-instance mode because the row was never created there.
            if (!mSingleInstanceMode) {
                String rrule = getEntity().getEntityValues().getAsString("rrule");
                mRRuleEndsField.mType = TextUtils.isEmpty(rrule) ? 5 : 1;
            }

            super.notifyDataSetChanged();
        }

        private void loadCalendars(ContentResolver cr, ArrayList<ContentValues> calendars) {
            // Builds the calendar choices. Unless hidden calendars are shown, the visibility
            // column or the appHiddenCalendars id list filters them. The current calendar_id is
            // always OR-ed in so the selection still appears: with hidden ids "4,7" and current 7,
            // the selection is "_id NOT IN (4,7) OR _id=7".
            ContentValues model = mEntity.getEntityValues();

            boolean showHidden = mPrefs.getBoolean("appShowHiddenCalendars");
            String selection = null;

            if (!showHidden) {
                if (mPrefs.getBoolean("appUseACalVisibility")) {
                    //ensure to include current model no matter what visibility setting is
                    selection = " visible =1 OR _id=" + model.getAsString("calendar_id");

                } else {
                    String ids = mPrefs.getString("appHiddenCalendars");
                    if (!TextUtils.isEmpty(ids)) {
                        selection = " _id NOT IN ("+ids+") OR _id=" + model.getAsString("calendar_id");
                    }
                }
            }

            Cursor c = cr.query(PIOwnCalendarContract.Calendars.CONTENT_URI,
                    new String[] {"_id", "calendar_displayName", "calendar_color", "ownerAccount"},
                    selection, null, " calendar_displayName COLLATE NOCASE");
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        String display = c.getString(1);
                        String acc = c.getString(3);

                        //use only useful values
                        if (acc != null && acc.endsWith("calendar.google.com")) {
                            acc = "";
                        }

                        // Shown as "Name (account)" only when both are non-empty and differ.
                        if (!TextUtils.isEmpty(display) && !TextUtils.isEmpty(acc) && !display.equals(acc)) {
                            display = display + " (" + acc + ")";
                        }

                        long rowId = c.getLong(0);
                        // The cached color wins. A cached 0 falls back to the column color with
                        // full alpha forced, so 0x3366cc becomes 0xff3366cc.
                        int color = CalendarInfoCache.getInstance(mCtx).getColor(rowId);

                        if (color == 0) {
                            color = 0xff000000 | c.getInt(2);
                        }

                        EventEditorActivity.addToListColor(calendars, rowId, display, color);
                    } while (c.moveToNext());
                }
                c.close();
            }
        }

        private void addCalendars() {
            final ContentResolver cr = mCtx.getContentResolver();
            // The same calendars list is held by the field and by the dialog buttons. Reloading
            // clears and refills it in place, so the field sees the new entries without being
            // rebuilt.
            final ArrayList<ContentValues> calendars = new  ArrayList<ContentValues>();

            loadCalendars(cr, calendars);

            final FieldInfo calendarsField = new FieldInfo(getString(R.string.label_calendar), "calendar_id", 1,
                    calendars);
            calendarsField.setCustomInitializer(new IdValueInitializer(){
                Object mParent;

                @Override
                public void init(Object parent, FieldInfo info) {
                    super.init(parent, info);
                    mParent = parent;

                    // Colors the row with the selected calendar's color and contrasting text. When
                    // no entry's rowId matches, color stays 0 and the default look is kept.
                    long calendarSelected = EventEditorAdapter.this.getEntity().getEntityValues().getAsLong("calendar_id");
                    int color = 0;
                    for (ContentValues value: calendars) {
                        if (value.getAsLong("rowId") == calendarSelected) {
                            color = 0xff000000 | value.getAsInteger("color");
                            break;
                        }
                    }
                    ButtonFieldView parentV = (ButtonFieldView)parent;

                    if (color != 0) {
                        parentV.setBackgroundColor(color);
                        int contrastColor = Utils.getContrastColor(color);
                        ((ButtonFieldView)parent).mLabel.setTextColor(contrastColor);
                        ((ButtonFieldView)parent).mValue.setTextColor(contrastColor);
                    }

                    ((ButtonFieldView)parent).mValue.setCompoundDrawables(null, null , null,null);
                    if (Utils.isTablet(parentV.getContext())) {
                        parentV.mValue.setPadding(parentV.mPadding, 0, 0, 0);
                    }
                }

                @Override
                protected void onValueUpdated() {
                    EventEditorAdapter.this.notifyDataSetChanged();
                }

                @Override
                protected void configureAlert(AlertDialog.Builder alert) {
                    // The negative button toggles whether hidden calendars are listed. It reloads
                    // the list in place, redraws the row and reopens the picker through the same
                    // initializer.
                    alert.setNegativeButton(mPrefs.getBoolean("appShowHiddenCalendars") ? R.string.button_hide_hidden : R.string.button_show_hidden,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mPrefs.setBoolean("appShowHiddenCalendars", !mPrefs.getBoolean("appShowHiddenCalendars"));
                                    calendars.clear();
                                    loadCalendars(mCtx.getContentResolver(), calendars);
                                    init(mParent, calendarsField);
                                    calendarsField.getCustomInitializer().onClick(mParent);
                                }
                            });
                    // The neutral button stores the current selection as defaultEventCalendar and
                    // shows a toast with that calendar's display name.
                    alert.setNeutralButton(R.string.button_make_default,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    long calendarId = EventEditorAdapter.this.getEntity().getEntityValues().getAsLong("calendar_id");
                                    mPrefs.setLong("defaultEventCalendar", calendarId);
                                    ParcelableEntity entity = PICalendarContractUtils.getCalendar(EventEditorActivity.this, calendarId);
                                    PopupEngine.showToast(mContentView, String.format(getString(R.string.label_default_event_calendar_template), entity.getEntityValues().getAsString("calendar_displayName")), 1500L);
                                }
                            });
                }
            } );
            mFields.add(calendarsField);
        }

        private void addDates() {
            // Event rows always show dates. For templates, a stored start of 0 means times are
            // unused; this is mirrored into the virtual key so the checkbox starts in the matching
            // state.
            boolean useTime = true;

            if (mTemplateEdit) {
                ContentValues cv = mEntity.getEntityValues();
                useTime = (cv.getAsLong("dtstart") != 0);
                cv.put(KEY_VIRTUAL_TEMPLATE_USE_TIME, useTime? 1 : 0);

                //use virtual field here
                FieldInfo info = new FieldInfo(getString(R.string.label_use_time), KEY_VIRTUAL_TEMPLATE_USE_TIME, 1);
                info.setCustomInitializer(new CheckBoxInitializer(EventEditorActivity.this) {
                    @Override
                    public void onValueChange() {
                        // Unchecking use-time switches the dates row to type 5, and checking it
                        // switches back to type 1.
                        boolean useTime = (EventEditorAdapter.this.getEntity().getEntityValues().getAsInteger(KEY_VIRTUAL_TEMPLATE_USE_TIME) != 0);
                        mDatesField.mType = useTime ? 1 : 5;
                        EventEditorAdapter.this.notifyDataSetChanged();
                    }
                });
                mFields.add(info);
            }

            mDatesField = new FieldInfo(getString(R.string.label_from) + "\n" + getString(R.string.label_to), "dtstart",
                    useTime ? 1 : 5);
            mDatesField.setCustomInitializer(new BasicCustomInitializer(){
                @Override
                public void init(Object parent, FieldInfo info) {
                    ButtonFieldView parentV = (ButtonFieldView)parent;
                    parentV.mButton.setPadding(0, parentV.mPadding, 0, parentV.mPadding);

                    ContentValues model = parentV.getModel();
                    boolean allDay = model.getAsInteger("allDay") != 0;

                    if (mTemplateEdit) {
                        if (allDay) {
                            // Template all-day rows show a length instead of dates. The day
                            // difference is truncated, so a gap under one day gives 0, which is
                            // shown as 1.
                            int days = (int) ((model.getAsLong("dtend") - model.getAsLong("dtstart"))/DateUtils.DAY_IN_MILLIS);
                            if (days == 0) {
                                days = 1;
                            }

                            parentV.mLabel.setText(getString(R.string.label_all_day));
                            parentV.mValue.setText(UtilsDate.formatInterval(EventEditorAdapter.this.mCtx, days, R.string.label_day, R.string.label_days));

                        } else {
                            parentV.mLabel.setText(getString(R.string.label_from)+"\n"+getString(R.string.label_to));
                            parentV.mValue.setText(UtilsDate.dateToHoursMinutesStr(EventEditorAdapter.this.mCtx,
                                    model.getAsLong("dtstart"))
                                    +
                                    "\n"+
                                    UtilsDate.dateToHoursMinutesStr(EventEditorAdapter.this.mCtx,
                                            model.getAsLong("dtend")));
                        }

                    } else {
                        // Event rows show start and end on separate lines. Each line adds the
                        // short zone name when its zone differs from the device zone. All-day rows
                        // show neither times nor zones.
                        StringBuffer value = new StringBuffer();
                        String tzBegin = model.getAsString("eventTimezone");
                        String tzEnd = model.getAsString("eventEndTimezone");

                        value.append(UtilsDate.formatDayTime(EventEditorAdapter.this.mCtx, model.getAsLong("dtstart"), !allDay));

                        //add start timezone only for non-all day
                        if (!allDay && !TextUtils.isEmpty(tzBegin) && !tzBegin.equals(TimeZone.getDefault().getID())) {
                            value.append(" (");
                            value.append(TimeZone.getTimeZone(tzBegin).getDisplayName(false, TimeZone.SHORT, Locale.getDefault()));
                            value.append(")");
                        }
                        value.append("\n");

                        value.append(UtilsDate.formatDayTime(EventEditorAdapter.this.mCtx, model.getAsLong("dtend"), !allDay));
                        //add end timezone only for non-all day
                        if (!allDay && !TextUtils.isEmpty(tzEnd) && !tzEnd.equals(TimeZone.getDefault().getID())) {
                            value.append(" (");
                            value.append(TimeZone.getTimeZone(tzEnd).getDisplayName(false, TimeZone.SHORT, Locale.getDefault()));
                            value.append(")");
                        }
                        parentV.mValue.setText(value.toString());
                    }

                    parentV.mValue.setCompoundDrawables(null, null , null,null);
                }

                @Override
                public void onClick(Object parent) {
                    ButtonFieldView parentV = (ButtonFieldView)parent;
                    // The picker runs in mode 5 for templates and 0 for events. It receives both
                    // times, allDay, both zones and a ModelInstance built from the row. The field
                    // key is sent as cookie, and request code 112 is used.
                    Intent intent = new Intent(EventEditorAdapter.this.mCtx, DateTimeSelectionActivity.class);
                    intent.putExtra("mode", mTemplateEdit ? 5 : 0);
                    intent.putExtra("date1", parentV.getModel().getAsLong("dtstart"));
                    intent.putExtra("date2", parentV.getModel().getAsLong("dtend"));
                    intent.putExtra("allDay", parentV.getModel().getAsInteger("allDay") != 0);
                    intent.putExtra("rowId", parentV.getModel().getAsLong("_id"));
                    intent.putExtra("tz1", parentV.getModel().getAsString("eventTimezone"));
                    intent.putExtra("tz2", parentV.getModel().getAsString("eventEndTimezone"));
                    intent.putExtra("date2", parentV.getModel().getAsLong("dtend"));
                    intent.putExtra("model",
                            ModelInstance.generateInstanceFromCV(EventEditorAdapter.this.mCtx, parentV.getModel()));
                    intent.putExtra("cookie", (String) parentV.mInfo.mKey);
                    startActivityForResult(intent, 112);
                }

                @Override
                public void onActivityResult(ParcelableEntity entity, FieldInfo info, Bundle extra) {
                    // Stores the picker's times and zones. availability is adjusted by comparing
                    // the old allDay with the new one before allDay is overwritten: switching to
                    // all-day sets free (1), and switching back sets busy (0).
                    ContentValues model = entity.getEntityValues();
                    model.put("dtstart", extra.getLong("date1"));
                    model.put("dtend", extra.getLong("date2"));
                    model.put("eventTimezone", extra.getString("tz1"));
                    model.put("eventEndTimezone", extra.getString("tz2"));

                    //change availability according to all day setting
                    if (model.getAsInteger("allDay") == 0 && extra.getBoolean("allDay")) {
                        model.put("availability", 1);

                    } else if (model.getAsInteger("allDay") == 1 && !extra.getBoolean("allDay")) {
                        model.put("availability", 0);
                    }
                    model.put("allDay", extra.getBoolean("allDay") ? 1 : 0);

                    mAdapter.notifyDataSetChanged();
                }
            });
            mFields.add(mDatesField);
        }

        private void addStatus() {
            // The ids 0 and 1 are the availability values written to the event row; doSave also
            // maps them to availabilityStatus.
            ArrayList<ContentValues> statuses = new  ArrayList<ContentValues>();
            EventEditorActivity.addToList(statuses, 0L, getString(R.string.label_status_busy));
            EventEditorActivity.addToList(statuses, 1L, getString(R.string.label_status_free));
            FieldInfo info = new FieldInfo(getString(R.string.label_status), "availability", 1, statuses);
            info.setCustomInitializer(new IdValueInitializer());
            mFields.add(info);
        }

        private void addRRule() {
            ContentValues model = mEntity.getEntityValues();
            // Both virtual keys are seeded with the current rule so each row has its own key. The
            // rows themselves read and write "rrule" directly.
            model.put(KEY_VIRTUAL_RRULE_RULE, model.getAsString("rrule"));
            model.put(KEY_VIRTUAL_RRULE_ENDS, model.getAsString("rrule"));

            //rules field
            mRRuleField = new FieldInfo(getString(R.string.label_recurrence), KEY_VIRTUAL_RRULE_RULE, 1);
            mRRuleField.setCustomInitializer(new BasicCustomInitializer(){
                @Override
                public void init(Object parent, FieldInfo info) {
                    ButtonFieldView parentV = (ButtonFieldView)parent;
                    ContentValues model = parentV.getModel();
                    RRule rrule = null;

                    String rule = model.getAsString("rrule");
                    // An empty rule, or one that stringToRRule returns null for, is shown as none.
                    if (!TextUtils.isEmpty(rule))
                        rrule = UtilsRRule.stringToRRule(rule);

                    if (rrule == null) {
                        parentV.mValue.setText(EventEditorAdapter.this.mCtx.getString(R.string.label_none));
                    } else {
                        parentV.mValue.setText(UtilsRRule.rruleToDesc(EventEditorAdapter.this.mCtx, rrule, UtilsRRule.DESC_RULE));
                    }

                    parentV.mValue.setCompoundDrawables(null, null , null,null);
                }

                @Override
                public void onClick(Object parent) {
                    ButtonFieldView parentV = (ButtonFieldView)parent;
                    ContentValues model = parentV.getModel();

                    Intent intent = new Intent(EventEditorAdapter.this.mCtx, RRuleConfigureActivity.class);
                    intent.putExtra("cookie", (String) parentV.mInfo.mKey);
                    intent.putExtra("rule", model.getAsString("rrule"));
                    long date = model.getAsLong("dtstart");
                    // A template without times has start 0, so the current time is passed as the
                    // reference date instead.
                    if (date == 0) {
                        date = System.currentTimeMillis();
                    }
                    intent.putExtra("date", date);
                    startActivityForResult(intent, 113);
                }

                @Override
                public void onActivityResult(ParcelableEntity entity, FieldInfo info, Bundle extra) {
                    ContentValues model = entity.getEntityValues();
                    String rule = extra.getString("rule");
                    // notifyDataSetChanged also updates the ends row's type for the new rule.
                    model.put("rrule", rule);
                    EventEditorAdapter.this.notifyDataSetChanged();
                }
            });
            mFields.add(mRRuleField);

            //virtual ends value
            String rruleEnds = model.getAsString("rrule");
            // With no rule the ends row is created as type 5, and notifyDataSetChanged keeps it in
            // step afterwards.
            mRRuleEndsField = new FieldInfo(getString(R.string.label_recur_ends), KEY_VIRTUAL_RRULE_ENDS,
                    TextUtils.isEmpty(rruleEnds) ? 5 : 1);
            mRRuleEndsField.setCustomInitializer(new BasicCustomInitializer(){
                @Override
                public void init(Object parent, FieldInfo info) {
                    ButtonFieldView parentV = (ButtonFieldView)parent;
                    ContentValues model = parentV.getModel();
                    RRule rrule = null;

                    String rule = model.getAsString("rrule");
                    if (!TextUtils.isEmpty(rule))
                        rrule = UtilsRRule.stringToRRule(rule);

                    // Shows never both when there is no rule and when the rule's end description
                    // is empty.
                    if (rrule == null) {
                        parentV.mValue.setText(R.string.label_never);
                    } else {
                        String desc = UtilsRRule.rruleToDesc(EventEditorAdapter.this.mCtx, rrule, UtilsRRule.DESC_ENDS);
                        if (TextUtils.isEmpty(desc)) {
                            parentV.mValue.setText(R.string.label_never);
                        } else {
                            parentV.mValue.setText(desc);
                        }
                    }

                    parentV.mValue.setCompoundDrawables(null, null , null,null);
                }

                @Override
                public void onClick(Object parent) {
                    ButtonFieldView parentV = (ButtonFieldView)parent;
                    ContentValues model = parentV.getModel();

                    Intent intent = new Intent(EventEditorAdapter.this.mCtx, RRuleEndConfigureActivity.class);
                    intent.putExtra("cookie", (String) parentV.mInfo.mKey);
                    intent.putExtra("rule", model.getAsString("rrule"));
                    long date = model.getAsLong("dtstart");
                    if (date == 0) {
                        date = System.currentTimeMillis();
                    }
                    intent.putExtra("date", date);
                    startActivityForResult(intent, 114);
                }

                @Override
                public void onActivityResult(ParcelableEntity entity, FieldInfo info, Bundle extra) {
                    ContentValues model = entity.getEntityValues();
                    String rule = extra.getString("rule");
                    model.put("rrule", rule);
                    EventEditorAdapter.this.notifyDataSetChanged();
                }
            });
            mFields.add(mRRuleEndsField);
        }

        private void addAlarms() {
            // The field key is the reminders URI for the mode, and the picker receives it as a
            // string cookie.
            FieldInfo info = new FieldInfo(getString(R.string.label_alarms),
                    mTemplateEdit ? PIContract.PIReminders.CONTENT_URI : PIOwnCalendarContract.Reminders.CONTENT_URI,
                    1);
            info.setCustomInitializer(new BasicCustomInitializer(){
                @Override
                public void init(Object parent, FieldInfo info) {
                    ButtonFieldView parentV = (ButtonFieldView)parent;
                    parentV.mButton.setPadding(0, parentV.mPadding, 0, parentV.mPadding);

                    CharSequence desc = AlarmConfigureActivity.formatEventAlarms(EventEditorAdapter.this.mCtx,
                            EventEditorAdapter.this.getEntity().getSubValues(mTemplateEdit ? PIContract.PIReminders.CONTENT_URI : PIOwnCalendarContract.Reminders.CONTENT_URI),
                            mTemplateEdit);
                    if (TextUtils.isEmpty(desc)) {
                        desc = EventEditorAdapter.this.mCtx.getText(R.string.label_none);
                    }
                    parentV.mValue.setText(desc);
                    parentV.mValue.setCompoundDrawables(null, null , null,null);
                }

                @Override
                public void onClick(Object parent) {
                    ButtonFieldView parentV = (ButtonFieldView)parent;

                    Intent intent = new Intent(EventEditorAdapter.this.mCtx, AlarmConfigureActivity.class);
                    intent.putExtra("mode", 1);
                    intent.putExtra("templateEdit", mTemplateEdit);
                    intent.putParcelableArrayListExtra("list", EventEditorAdapter.this.getEntity().getSubValues(mTemplateEdit ? PIContract.PIReminders.CONTENT_URI : PIOwnCalendarContract.Reminders.CONTENT_URI));
                    intent.putExtra("cookie", ((Uri)parentV.mInfo.mKey).toString());
                    startActivityForResult(intent, 116);
                }

                @Override
                public void onActivityResult(ParcelableEntity entity, FieldInfo info, Bundle extra) {
                    // The returned list replaces the entity's reminders wholesale; doSave later
                    // compares it against the stored rows.
                    ArrayList<ContentValues> alarms = extra.getParcelableArrayList("list");
                    EventEditorAdapter.this.getEntity().setSubValues(mTemplateEdit ? PIContract.PIReminders.CONTENT_URI : PIOwnCalendarContract.Reminders.CONTENT_URI, alarms);

                    //refresh the whole list
                    mAdapter.notifyDataSetChanged();
                }
            });
            mFields.add(info);
        }

        private boolean hasTags() {
            ParcelableEntity entity = getEntity();
            long[] tags;

            if (mTemplateEdit) {
                tags = PICalendarContractUtils.loadTemplateTagsAsLong(entity);
            } else {
                tags = PICalendarContractUtils.loadEventTagsAsLong(EventEditorActivity.this.getContentResolver(), entity);
            }

            // True only when at least one tag id is present.
            return tags != null && tags.length != 0;
        }

        private void addTags() {
            // Both modes use the "template_tags" key with type 4; the ids themselves go through
            // getIds and setIds below.
            mTagsField = new FieldInfo(getString(R.string.label_tags), "template_tags", 4);
            mTagsField.setCustomInitializer(new MultiIdValueInitializer(){
                @Override
                protected String getIdKey() {
                    return null;
                }

                @Override
                protected ArrayList<Long> getIds(ParcelableEntity entity, FieldInfo info) {
                    return Utils.fromArrayLong(mTemplateEdit ? PICalendarContractUtils.loadTemplateTagsAsLong(entity) :
                            PICalendarContractUtils.loadEventTagsAsLong(EventEditorActivity.this.getContentResolver(), entity));
                }

                @Override
                protected void setIds(ParcelableEntity entity, FieldInfo info, ArrayList<Long> ids) {
                    if (mTemplateEdit) {
                        PICalendarContractUtils.saveTemplateTags(entity, ids);
                    } else {
                        PICalendarContractUtils.saveEventTags(EventEditorActivity.this.getContentResolver(), entity, ids);
                    }
                }

                @Override
                protected void configureAlert(AlertDialog.Builder alert) {
                    super.configureAlert(alert);

                    // Manage opens TagManagerActivity with request 106, and
                    // onActivityResultEventEditorActivity reloads the tags when it returns.
                    alert.setNeutralButton(R.string.button_manage, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(EventEditorActivity.this, TagManagerActivity.class);
                            intent.putExtra("mode", 0);
                            startActivityForResult(intent, 106);
                        }
                    });
                }

                @Override
                protected void configureEmptyAlert(AlertDialog.Builder alert) {
                    super.configureEmptyAlert(alert);
                    alert.setMessage(R.string.message_no_tags);
                }
            });
            mFields.add(mTagsField);
        }

        private boolean hasAttendees() {
            // Checks the attendee list for the current mode.
            return getEntity().hasSubValues(mTemplateEdit ? PIContract.PIAttendees.CONTENT_URI : PIOwnCalendarContract.Attendees.CONTENT_URI);
        }

        private void addAttendees() {
            FieldInfo info = new FieldInfo(getString(R.string.label_attendees),
                    mTemplateEdit ? PIContract.PIAttendees.CONTENT_URI : PIOwnCalendarContract.Attendees.CONTENT_URI,
                    1);
            info.setCustomInitializer(new BasicCustomInitializer(){
                @Override
                public void init(Object parent, FieldInfo info) {
                    ButtonFieldView parentV = (ButtonFieldView)parent;
                    CharSequence desc = AttendeesConfigureActivity.formatEventAttendees(EventEditorAdapter.this.getEntity(), mTemplateEdit);
                    if (TextUtils.isEmpty(desc)) {
                        parentV.mValue.setText(R.string.label_none);
                    } else {
                        // The button orientation changes only when there is a description to show.
                        parentV.setButtonOrientation(1);
                        parentV.mValue.setText(desc);
                    }
                }

                @Override
                public void onClick(Object parent) {
                    ButtonFieldView parentV = (ButtonFieldView)parent;

                    Intent intent = new Intent(EventEditorAdapter.this.mCtx, AttendeesConfigureActivity.class);
                    intent.putExtra("templateEdit", mTemplateEdit);
                    intent.putParcelableArrayListExtra("list", EventEditorAdapter.this.getEntity().getSubValues(mTemplateEdit ? PIContract.PIAttendees.CONTENT_URI : PIOwnCalendarContract.Attendees.CONTENT_URI));
                    intent.putExtra("cookie", ((Uri)parentV.mInfo.mKey).toString());
                    startActivityForResult(intent, 130);
                }

                @Override
                public void onActivityResult(ParcelableEntity entity, FieldInfo info, Bundle extra) {
                    // The returned list replaces the attendees wholesale; doSave adds or drops the
                    // organizer when saving.
                    ArrayList<ContentValues> values = extra.getParcelableArrayList("list");
                    EventEditorAdapter.this.getEntity().setSubValues(mTemplateEdit ? PIContract.PIAttendees.CONTENT_URI : PIOwnCalendarContract.Attendees.CONTENT_URI, values);

                    //refresh the whole list
                    mAdapter.notifyDataSetChanged();
                }
            });
            mFields.add(info);
        }

        private void addNote() {
            FieldInfo info = new FieldInfo(getString(R.string.label_note), "description", 1);
            info.setCustomInitializer(new NoteInitializer());
            mFields.add(info);
        }

        private boolean hasIcon() {
            ParcelableEntity entity = getEntity();
            String icon;

            if (mTemplateEdit) {
                icon = PICalendarContractUtils.loadTemplateIcon(entity);
            } else {
                icon = PICalendarContractUtils.loadEventIcon(entity);
            }

            // An empty or null icon counts as no icon.
            return !TextUtils.isEmpty(icon);
        }

        private boolean hasColor() {
            ParcelableEntity entity = getEntity();
            int color;

            if (mTemplateEdit) {
                color = PICalendarContractUtils.loadTemplateColor(entity);
            } else {
                color = PICalendarContractUtils.loadEventColor(entity);
            }

            // A color of 0 counts as no color.
            return color != 0;
        }

        private boolean hasPrivacy() {
            ContentValues model = getEntity().getEntityValues();
            // Any non-zero accessLevel counts as a value for the show-non-empty rule.
            return model.getAsInteger("accessLevel") != 0;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Kiwi sees every result first; the editor handles a result only when
        // Kiwi.onActivityResult returns false.
        if (!Kiwi.onActivityResult(this, requestCode, resultCode, data)) {
            onActivityResultEventEditorActivity(requestCode, resultCode, data);
        }
    }
    @Override
    public void onCreate(Bundle icicle) {
        // The editor setup, including the base onCreate, runs before Kiwi.onCreate.
        onCreateEventEditorActivity(icicle);
        Kiwi.onCreate(this, true);
    }
    public Dialog onCreateDialog(int id) {
        // A dialog from Kiwi is used when it returns one; otherwise the base class builds the
        // dialog.
        Dialog dlg = Kiwi.onCreateDialog(this, id);
        if (dlg == null) {
            dlg = super.onCreateDialog(id);
        }
        return dlg;
    }
    public Dialog onCreateDialog(int id, Bundle args) {
        // Kiwi is asked with the id only; args reach only the base class.
        Dialog dlg = Kiwi.onCreateDialog(this, id);
        if (dlg == null) {
            dlg = super.onCreateDialog(id, args);
        }
        return dlg;
    }
    @Override
    public void onDestroy() {
        // Each lifecycle callback below runs the base implementation first and then Kiwi.
        super.onDestroy();
        Kiwi.onDestroy(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        Kiwi.onPause(this);
    }
    @Override
    public void onResume() {
        super.onResume();
        Kiwi.onResume(this);
    }
    @Override
    public void onStart() {
        super.onStart();
        Kiwi.onStart(this);
    }
    @Override
    public void onStop() {
        super.onStop();
        Kiwi.onStop(this);
    }
}
