/*
 * Carries out task actions for the app's screens. Some methods open an editor or picker activity
 * whose result comes back to the calling activity under a request code. Others write task rows and
 * their tag, location, reminder and attachment rows through the content resolver. Bulk operations
 * take task ids as strings, collect ContentProviderOperations and apply them in one batch, and
 * many writes end with Sync.triggerSync. Completing a repeating task first inserts a copy for the
 * next occurrence. Several setters first require all chosen tasks to share one account, and offer
 * to move them with setAccount when they don't.
 */
package net.ixsaza.pi3.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Entity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.View;

import com.google.ical.iter.RecurrenceIterator;
import com.google.ical.iter.RecurrenceIteratorFactory;
import com.google.ical.values.DateValue;
import com.google.ical.values.DateValueImpl;
import com.google.ical.values.RRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.ColorSelectionActivity;
import net.ixsaza.pi3.controls.activities.IconSelectionActivity;
import net.ixsaza.pi3.controls.activities.NoteEditActivity;
import net.ixsaza.pi3.controls.alarm.AlarmConfigureActivity;
import net.ixsaza.pi3.controls.date.DateTimeSelectionActivity;
import net.ixsaza.pi3.controls.location.LocationConfigureActivity;
import net.ixsaza.pi3.controls.rrule.RRuleConfigureActivity;
import net.ixsaza.pi3.controls.rrule.RRuleEndConfigureActivity;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelContact;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.mainview.editors.BaseEditorActivity;
import net.ixsaza.pi3.mainview.editors.EventEditorActivity;
import net.ixsaza.pi3.mainview.editors.TaskEditorActivity;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.MainActivityUtils;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsRRule;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

/**
 * Holds no state: every method is static and works only through the passed activity or context,
 * its content resolver and Prefs.
 */
public class ActionTask {


    /**
     * Shortcut with no contact and no preset title, so only the filter and the default template
     * can preset the editor.
     */
    public static void newTask(final Activity root, ModelTask.TaskFilter mTaskFilter) {
        newTask(root, mTaskFilter, 0, null);
    }

    /**
     * Opens the task editor for a new task after two guards, each of which returns silently from
     * here when it fails: a task calendar must exist, and MainActivityUtils.checkDemoLimit must
     * allow another task row. Optional extras are added only when set: the filter string, a
     * nonzero contact id and a title. A nonzero defaultTaskTemplate preference asks the editor to
     * apply that template. The result returns to root with request code 200, the code every
     * TaskEditorActivity launch in this class uses.
     */
    public static void newTask(Activity root, ModelTask.TaskFilter mTaskFilter, long contactId, String titleFromEvent) {
        if (!checkForDefaultCalendar(root)) return;
        if (!MainActivityUtils.checkDemoLimit(root, PIContract.PITasks.CONTENT_URI)) return;

        Intent i = new Intent(root, TaskEditorActivity.class);
        if (mTaskFilter != null) i.putExtra("filter", mTaskFilter.toString());
        if (contactId != 0) i.putExtra("contactId", contactId);
        if (titleFromEvent != null) i.putExtra("title", titleFromEvent);
        long defaultTemplateId = Prefs.getInstance(root).getLong("defaultTaskTemplate");
        if (defaultTemplateId != 0) i.putExtra("applyTemplate", defaultTemplateId);
        root.startActivityForResult(i, 200);
    }

    /**
     * Passing -1 for minutes and duration means neither extra is set, so only the day reaches the
     * editor.
     */
    public static void newTask(final Activity root, int day) {
        newTask(root, day, -1, -1);
    }

    /**
     * Routes a title through the main overload with no filter and contact 0.
     */
    public static void newTask(final Activity root, String title) {
        Log.i("PIA3", "New task with title");
        newTask(root, null, 0, title);
    }

    /**
     * Unlike newTask, this skips the demo-limit check and the default template. It hands the
     * editor an unsaved ParcelableEntity whose only value is the title.
     */
    public static void newTaskNoSave(final Activity root, String title) {
        if (!checkForDefaultCalendar(root)) return;

        Intent i = new Intent(root, TaskEditorActivity.class);
        ParcelableEntity modelEntity = new ParcelableEntity();
        modelEntity.getEntityValues().put("title", title);
        i.putExtra("model", modelEntity);

        root.startActivityForResult(i, 200);
    }

    public static void newTask(Activity root, ModelContact contact) {
        newTask(root, null, contact.mId, null);
    }

    /**
     * Makes sure a task calendar exists and keeps the defaultTaskCalendar preference pointing at
     * one. In the SQL sort, the expression _id!=stored is 0 for the stored row, so that calendar
     * comes first while it is still a task calendar; otherwise visible calendars come first.
     * Whatever row comes first is written back to the preference. Returns false after showing the
     * no-accounts dialog when nothing is found.
     */
    public static boolean checkForDefaultCalendar(Activity root) {
        Prefs prefs = Prefs.getInstance(root);
        long defaultCalendarId = prefs.getLong("defaultTaskCalendar");
        ContentResolver cr = root.getContentResolver();
        Cursor c = cr.query(PIContract.PICalendars.CONTENT_URI,
            new String[]{"_id"},
            "item_type=0", null,
            "_id!=" + defaultCalendarId + ", visible DESC");
        // A null cursor skips this block, so the stored preference value alone decides: a nonzero
        // saved id still passes.
        if (c != null) {
            if (c.moveToFirst()) {
                defaultCalendarId = c.getLong(0);
                prefs.setLong("defaultTaskCalendar", defaultCalendarId);
            } else {
                defaultCalendarId = 0;
            }
            c.close();
        }
        // This is 0 when the query found no calendar.
        if (defaultCalendarId == 0) {
            Utils.showOkDialog(root,
                    R.string.title_no_accounts,
                    R.string.message_no_accounts);
            return false;
        }
        return true;
    }

    /**
     * Opens the editor in template mode. Templates skip the demo-limit check that new tasks go
     * through.
     */
    public static void newTemplate(final Activity root) {
        if (!checkForDefaultCalendar(root)) return;

        Intent i = new Intent(root, TaskEditorActivity.class);
        i.putExtra("templateEdit", true);
        root.startActivityForResult(i, 200);
    }

    /**
     * Day uses the numbering of UtilsDate.getTodayJulianDay, which replaces any value of 0 or
     * below. Minutes and duration are sent only when they are not -1, so callers pass -1 to leave
     * the editor's defaults. Example: newTask(root, 0, 540, -1) opens today's day with minutes 540
     * and no duration extra. Both guards and the default template behave as in the filter
     * overload.
     */
    public static void newTask(final Activity root, int day, int minutes, int duration) {
        if (!checkForDefaultCalendar(root)) return;
        if (!MainActivityUtils.checkDemoLimit(root, PIContract.PITasks.CONTENT_URI)) return;

        Intent i = new Intent(root, TaskEditorActivity.class);
        i.putExtra("day", day <= 0 ? UtilsDate.getTodayJulianDay() : day);
        if (minutes != -1) i.putExtra("minutes", minutes);
        if (duration != -1) i.putExtra("duration", duration);
        long defaultTemplateId = Prefs.getInstance(root).getLong("defaultTaskTemplate");
        if (defaultTemplateId != 0) i.putExtra("applyTemplate", defaultTemplateId);
        root.startActivityForResult(i, 200);
    }


    /**
     * Opens an existing task by row id. No calendar or demo check is made because the row already
     * exists.
     */
    public static void edit(Activity root, long id) {
        Intent i = new Intent(root, TaskEditorActivity.class);
        i.putExtra("rowId", id);
        root.startActivityForResult(i, 200);
    }

    /**
     * Same as edit, but the editor is told the row is a template.
     */
    public static void editTemplate(Activity root, long id) {
        Intent i = new Intent(root, TaskEditorActivity.class);
        i.putExtra("rowId", id);
        i.putExtra("templateEdit", true);
        root.startActivityForResult(i, 200);
    }


    /**
     * Merges a template into a task being created. Title and note come from the template only when
     * the task's are empty or null, so text the user already entered is kept. The fields in
     * fieldList are passed to Utils.putContentValues, with the task values as target and the
     * template values as source. Sub rows lose their _id and their link to the template. Any sub
     * row that is not an attachment, location or tag link is not copied.
     */
    public static void applyTemplate(ParcelableEntity modelEntity, ParcelableEntity templateEntity) {
        ContentValues templateValues = templateEntity.getEntityValues();
        ContentValues taskValues = modelEntity.getEntityValues();
        String templateTitle = templateValues.getAsString("title");
        String taskTitle = taskValues.getAsString("title");
        if (TextUtils.isEmpty(taskTitle)) taskValues.put("title", templateTitle);
        String templateNote = templateValues.getAsString("note");
        String taskNote = taskValues.getAsString("note");
        if (TextUtils.isEmpty(taskNote)) taskValues.put("note", templateNote);

        String[] fieldList = new String[]{
            "calendar_id", "parentId",
            "contextId", "folderId",
            "starred", "action",
            "importance", "progress",
            "rrule", "recType",
            "task_icon", "task_color",
            "sensitivity",
        };
        Utils.putContentValues(taskValues, templateValues, fieldList);

        for (Entity.NamedContentValues namedContentValues : templateEntity.getSubValues()) {
            ContentValues values = new ContentValues(namedContentValues.values);
            // Dropping _id keeps the copy from carrying the template row's id into the new task.
            if (values.containsKey("_id")) values.remove("_id");
            // Attachments get parent_type 3 and locations parent_type 1, the types editAttachments
            // and editLocations use for tasks. The old parent_id is removed because the new task
            // has no id yet.
            if (namedContentValues.uri.equals(PIContract.PIAttachments.CONTENT_URI)) {
                values.remove("parent_id");
                values.put("parent_type", 3);
                modelEntity.addSubValue(PIContract.PIAttachments.CONTENT_URI, values);
            } else if (namedContentValues.uri.equals(PIContract.PILocations.CONTENT_URI)) {
                values.remove("parent_id");
                values.put("parent_type", 1);
                modelEntity.addSubValue(PIContract.PILocations.CONTENT_URI, values);
            } else if (namedContentValues.uri.equals(PIContract.PITasksTags.CONTENT_URI)) {
                values.remove("task_id");
                values.put("is_template", 0);
                modelEntity.addSubValue(PIContract.PITasksTags.CONTENT_URI, values);
            }
        }
    }


    /**
     * Duplicates a task: it loads the full entity with sub rows and removes ids, sync fields and
     * view-only fields. The editor then gets it as an unsaved model, so saving creates a new task
     * instead of changing the original.
     */
    public static void copy(Activity root, ModelTask model) {
        Intent i = new Intent(root, TaskEditorActivity.class);
        ParcelableEntity modelEntity = PIContractUtils.getTask(root, null, model.mId);
        ActionUtils.deleteIds(modelEntity);
        PIContractUtils.removeTaskSyncFields(modelEntity);
        PIContractUtils.removeTaskViewFields(modelEntity.getEntityValues());
        i.putExtra("model", modelEntity);
        root.startActivityForResult(i, 200);
    }

    /**
     * Hands the full task entity to the event editor under the task extra. The result returns with
     * request code 201, and this method deletes nothing itself.
     */
    public static void convertToEvent(Activity root, ModelTask model) {
        ParcelableEntity modelEntity = PIContractUtils.getTask(root, null, model.mId);
        Intent i = new Intent(root, EventEditorActivity.class);
        i.putExtra("task", modelEntity);
        root.startActivityForResult(i, 201);
    }

    /**
     * Prefills a new subtask with the parent's calendar, its id as parentId, and its folder.
     * Context, tags and dates are not inherited.
     */
    public static void newChild(Activity root, ModelTask model) {
        Intent i = new Intent(root, TaskEditorActivity.class);
        ParcelableEntity modelEntity = new ParcelableEntity();
        modelEntity.getEntityValues().put("calendar_id", model.mCalendarId);
        modelEntity.getEntityValues().put("parentId", model.mId);
        modelEntity.getEntityValues().put("folderId", model.mFolderId);
        i.putExtra("model", modelEntity);
        root.startActivityForResult(i, 200);
    }

    /**
     * Asks for a new date in picker mode 4, starting from the task's date, or from today when it
     * has none. The task's getUniqueId value travels in cookie and comes back through request code
     * 501; processMove uses it as the row id. allowEmpty lets the user choose no date.
     */
    public static void move(Activity root, ModelTask model) {
        Intent i = new Intent(root, DateTimeSelectionActivity.class);
        i.putExtra("mode", 4);
        i.putExtra("allowEmpty", true);
        i.putExtra("date1", model.getDate() == 0 ? UtilsDate.getToday() : model.getDate());
        i.putExtra("cookie", model.getUniqueId());
        root.startActivityForResult(i, 501);
    }


    /**
     * Handles the result of move. The cookie becomes a one-item id list and date1 becomes the
     * target. A missing or 0 date1 reads as 0, which makes justMove clear both dates.
     */
    public static void processMove(Activity root, Bundle extras) {
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(extras.getString("cookie"));
        long date = extras.getLong("date1");
        justMove(root, ids, date);
    }


    /**
     * Toggles completion from the main list and asks the user only when the change would touch
     * related tasks. Reactivating a task whose parent is completed asks first, then also
     * reactivates the parent and sets its progress to 0. Completing a task with open direct
     * children asks first, then completes those children too; deeper descendants are not queried.
     * onChange runs only after a write, not when the user declines.
     */
    public static void completeFromMainView(final Context root, final ModelTask model, final Runnable onChange) {
        final ContentResolver cr = root.getContentResolver();
        if (model.isCompleted()) {
            boolean hasCompletedParent = false;
            // A parent id of 0 means top level, so no parent query is made and the task is
            // reactivated directly.
            if (model.mParentId != 0) {
                Cursor c = cr.query(PIContract.PITasks.CONTENT_URI,
                    new String[]{"COUNT(*)"},
                    "completed!=0 AND _id=" + model.mParentId,
                    null, null);
                if (c != null) {
                    if (c.moveToFirst()) hasCompletedParent = c.getInt(0) != 0 ? true : false;
                    c.close();
                }
            }
            if (!hasCompletedParent) {
                setCompleted(root, model, 0);
                if (onChange != null) onChange.run();
            } else {
                Utils.showYesNoDialog(root,
                    R.string.title_activate_task,
                    R.string.message_has_completed_parent,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The task is reactivated first, then the parent through its own
                            // update on its row URI.
                            setCompleted(root, model, 0);
                            ContentValues cv = new ContentValues();
                            cv.put("completed", 0L);
                            cv.put("progress", 0);
                            cr.update(PIContract.PITasks.CONTENT_URI.buildUpon().appendPath("" + model.mParentId).build(), cv, null, null);
                            if (onChange != null) onChange.run();
                        }
                    }
                );
            }
        } else {
            // Counts only direct children that are still open; completed children do not trigger
            // the prompt.
            int childTasks = 0;
            Cursor c = cr.query(PIContract.PITasks.CONTENT_URI,
                new String[]{"COUNT(*)"},
                "completed=0 AND parentId=" + model.mId,
                null, null);
            if (c != null) {
                if (c.moveToFirst()) childTasks = c.getInt(0);
                c.close();
            }
            if (childTasks == 0) {
                setCompleted(root, model, System.currentTimeMillis());
                if (onChange != null) onChange.run();
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(root);
                alert.setInverseBackgroundForced(true);
                alert.setTitle(R.string.title_complete_task);
                // One open child gets a fixed message. With more, the count fills the template,
                // e.g. 3 children gives the template formatted with 3.
                if (childTasks == 1) {
                    alert.setMessage(R.string.message_has_active_child);
                } else {
                    alert.setMessage(String.format(
                            root.getString(R.string.message_has_active_children_template),
                            childTasks));
                }
                alert.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // setCompleted on the parent changes only its own row, so the query below
                        // still finds the children with completed=0 and parentId equal to this
                        // task's id.
                        setCompleted(root, model, System.currentTimeMillis());
                        ContentValues cv = new ContentValues();
                        Cursor cTasks = cr.query(PIContract.PITasks.CONTENT_URI, ModelTask.TASK_PROJECTION,
                            "completed=0 AND parentId=" + model.mId,
                            null, null);
                        if (cTasks != null) {
                            ArrayList<BaseModel> models = new ArrayList<BaseModel>();
                            // buildTasksFromCursor fills models before the cursor is closed. Each
                            // child then goes through setCompleted, so a repeating child also gets
                            // its next occurrence.
                            ModelTask.buildTasksFromCursor(models, cTasks, root, 0, 0);
                            cTasks.close();
                            for (BaseModel model : models) {
                                ModelTask subTask = (ModelTask) model;
                                setCompleted(root, subTask, System.currentTimeMillis());
                            }
                        }
                        if (onChange != null) onChange.run();
                    }
                });
                alert.setNegativeButton(R.string.button_no, null);
                alert.show();
            }
        }
    }


    /**
     * Makes the same decisions as completeFromMainView but with no dialogs and no callback. A
     * completed parent is reactivated at once, and open direct children are completed at once.
     * Here the parent update writes only its completed column, with 0.
     */
    public static void complete(final Context root, final ModelTask model) {
        final ContentResolver cr = root.getContentResolver();
        if (model.isCompleted()) {
            boolean hasCompletedParent = false;
            if (model.mParentId != 0) {
                Cursor c = cr.query(PIContract.PITasks.CONTENT_URI,
                    new String[]{"COUNT(*)"},
                    "completed!=0 AND _id=" + model.mParentId,
                    null, null);
                if (c != null) {
                    if (c.moveToFirst()) hasCompletedParent = c.getInt(0) != 0 ? true : false;
                    c.close();
                }
            }
            if (!hasCompletedParent) {
                setCompleted(root, model, 0);
            } else {
                setCompleted(root, model, 0);
                ContentValues cv = new ContentValues();
                cv.put("completed", 0L);
                cr.update(PIContract.PITasks.CONTENT_URI.buildUpon().appendPath("" + model.mParentId).build(), cv, null, null);

            }
        } else {
            int childTasks = 0;
            Cursor c = cr.query(PIContract.PITasks.CONTENT_URI, new String[]{"COUNT(*)"},
                "completed=0 AND parentId=" + model.mId,
                null, null);
            if (c != null) {
                if (c.moveToFirst()) childTasks = c.getInt(0);
                c.close();
            }
            // With no open children only the task changes. Otherwise the children are read back
            // after the task is completed and completed one by one.
            if (childTasks == 0) {
                setCompleted(root, model, System.currentTimeMillis());
            } else {
                setCompleted(root, model, System.currentTimeMillis());
                Cursor cTasks = cr.query(PIContract.PITasks.CONTENT_URI, ModelTask.TASK_PROJECTION,
                    "completed=0 AND parentId=" + model.mId,
                    null, null);
                if (cTasks != null) {
                    ArrayList<BaseModel> models = new ArrayList<BaseModel>();
                    ModelTask.buildTasksFromCursor(models, cTasks, root, 0, 0);
                    cTasks.close();
                    for (BaseModel subModel : models) {
                        ModelTask subTask = (ModelTask) subModel;
                        setCompleted(root, subTask, System.currentTimeMillis());
                    }
                }
            }
        }
    }

    /**
     * Writes completion for one task: a nonzero time means done with progress 100, and 0 means
     * open with progress 0. When a repeating task is completed, a copy moved to the next
     * occurrence is inserted first, with the task's sub rows copied onto it. The original's rule
     * is then cleared so only the copy repeats. A failure in that step is logged and the original
     * is still updated. When the rule yields no later date, no copy is made and the original keeps
     * its rule.
     */
    public static void setCompleted(Context root, ModelTask model, long completed) {
        final ContentResolver cr = root.getContentResolver();
        ContentValues cvTask = new ContentValues();
        cvTask.put("completed", completed);
        cvTask.put("progress", completed == 0 ? 0 : 100);

        if (completed != 0 && model.isRepeating()) {
            try {
                ParcelableEntity oldTaskEntity = PIContractUtils.getTask(root, null, model.mId);
                ContentValues oldTask = oldTaskEntity.getEntityValues();
                long oldEndMillis = model.getEndMillis();
                long oldStartMillis = model.getStartMillis();
                long endMillis = oldEndMillis;
                long startMillis = oldStartMillis;
                // recType picks the base date. REC_TYPE_START repeats from the start date.
                // REC_TYPE_COMPLETED uses today's date with the end's clock time. Any other value
                // uses the end date. A missing base date is replaced by the current time.
                int recType = oldTask.getAsInteger("recType");
                Time time = new Time();
                if (recType == PIContract.PITasks.REC_TYPE_START) {
                    if (startMillis == 0) startMillis = System.currentTimeMillis();
                    time.set(startMillis);
                } else {
                    if (endMillis == 0) endMillis = System.currentTimeMillis();
                    time.set(endMillis);
                    // Only the date fields are replaced. Example: a task due at 17:00 on the 3rd
                    // and completed on the 10th gets a base of 17:00 on the 10th.
                    if (recType == PIContract.PITasks.REC_TYPE_COMPLETED) {
                        Time curTime = new Time();
                        curTime.set(System.currentTimeMillis());
                        time.monthDay = curTime.monthDay;
                        time.month = curTime.month;
                        time.year = curTime.year;
                    }
                }
                // Time.month counts from 0 and DateValueImpl from 1, so one is added here and
                // subtracted again when nextDate is read back.
                DateValueImpl oldDate = new DateValueImpl(time.year, time.month + 1, time.monthDay);
                RRule rrule = UtilsRRule.stringToRRule(model.mRRule);
                // The iterator starts at the base date, and every value equal to it is skipped, so
                // completing never reuses the same day. Example: a weekly rule with a base of
                // Monday the 3rd yields Monday the 10th.
                RecurrenceIterator iterator = RecurrenceIteratorFactory.createRecurrenceIterator(
                    rrule, oldDate, TimeZone.getDefault());
                // first occurrence after the current one, or null when the rule has ended
                DateValue nextDate = null;
                while (iterator.hasNext()) {
                    DateValue candidate = iterator.next();
                    if (!candidate.equals(oldDate)) {
                        nextDate = candidate;
                        break;
                    }
                }

                // time still holds the base clock time, so only year, month and day move to the
                // next occurrence before the new millis are computed.
                if (nextDate != null) {
                    time.year = nextDate.year();
                    time.month = nextDate.month() - 1;
                    time.monthDay = nextDate.day();
                    long newStartMillis;
                    long newEndMillis;
                    long delta;
                    // For REC_TYPE_START the start moves to the next date and the end shifts by
                    // the same delta. Example: start 09:00 and end 17:00 on Monday the 3rd, with a
                    // next date of Monday the 10th, give a 7-day delta and 09:00 to 17:00 on the
                    // 10th. A task with only an end measures delta from the current-time base,
                    // shifts its end by it and again gets no start. A task with neither date gets
                    // only a start.
                    if (recType == PIContract.PITasks.REC_TYPE_START) {
                        newStartMillis = time.normalize(true);
                        if (oldStartMillis != 0) startMillis = oldStartMillis;
                        delta = newStartMillis - startMillis;
                        newEndMillis = oldEndMillis == 0 ? 0 : oldEndMillis + delta;
                        if (newEndMillis != 0) {
                            if (oldStartMillis == 0) newStartMillis = 0;
                        }
                    } else {
                        if (oldEndMillis == 0 && oldStartMillis != 0) {
                            newStartMillis = time.normalize(true);
                            if (oldStartMillis != 0) startMillis = oldStartMillis;
                            delta = newStartMillis - startMillis;
                            newEndMillis = 0;
                        } else {
                            newEndMillis = time.normalize(true);
                            if (oldEndMillis != 0) endMillis = oldEndMillis;
                            delta = newEndMillis - endMillis;
                            newStartMillis = oldStartMillis == 0 ? 0 : oldStartMillis + delta;
                            if (newStartMillis != 0) {
                                if (oldEndMillis == 0) newEndMillis = 0;
                            }
                        }
                    }
                    // The copy starts from every stored column and drops the row id, the sync
                    // columns, the deleted and visible flags, startDay and endDay, and the
                    // calendar, tag, context and folder display columns. It is then inserted with
                    // the new dates and progress 0.
                    ContentValues newTask = new ContentValues(oldTask);
                    newTask.remove("_id");
                    newTask.remove("_sync_id");
                    newTask.remove("dirty");
                    newTask.remove("deleted");
                    newTask.remove("startDay");
                    newTask.remove("endDay");
                    newTask.remove("visible");
                    newTask.remove("calendar_color");
                    newTask.remove("tag_color");
                    newTask.remove("tag_icon");
                    newTask.remove("context_title");
                    newTask.remove("context_icon");
                    newTask.remove("folder_title");
                    newTask.put("startDate", newStartMillis);
                    newTask.put("endDate", newEndMillis);
                    newTask.put("progress", 0);
                    // A COUNT in the rule is lowered by one on the copy, e.g. COUNT=5 becomes
                    // COUNT=4, because the completed task used up one occurrence. With a count of
                    // 0 the copy keeps the rule string exactly as stored.
                    if (rrule.getCount() != 0) {
                        rrule.setCount(rrule.getCount() - 1);
                        newTask.put("rrule", UtilsRRule.rruleToString(rrule));
                    }
                    Uri uri = cr.insert(PIContract.PITasks.CONTENT_URI, newTask);
                    // The original loses its rule only after the insert returns. If building or
                    // inserting the copy throws, the completed task keeps its rule.
                    cvTask.putNull("rrule");

                    // The new task id is read from the last path segment of the inserted row's URI
                    // and written into each copied sub row.
                    long newTaskId = Long.parseLong(uri.getLastPathSegment());
                    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                    // Sub rows are copied onto the new task. Tag links get the new task_id, and
                    // locations, reminders and attachments get the new parent_id. Reminders with a
                    // nonzero date move by the same delta as the task, so an alarm one hour before
                    // the old start stays one hour before the new start. Rows under any other URI
                    // are inserted with their values unchanged.
                    for (Entity.NamedContentValues ncv : oldTaskEntity.getSubValues()) {
                        ContentValues cv = new ContentValues(ncv.values);
                        if (cv.containsKey("_id")) cv.remove("_id");
                        if (ncv.uri.equals(PIContract.PITasksTags.CONTENT_URI)) cv.put("task_id", newTaskId);
                        else if (ncv.uri.equals(PIContract.PILocations.CONTENT_URI)) cv.put("parent_id", newTaskId);
                        else if (ncv.uri.equals(PIContract.PIReminders.CONTENT_URI)) { // alarms
                            cv.put("parent_id", newTaskId);
                            long alarmDate = cv.getAsLong("date");
                            if (alarmDate != 0) cv.put("date", alarmDate + delta);
                        } else if (ncv.uri.equals(PIContract.PIAttachments.CONTENT_URI))
                            cv.put("parent_id", newTaskId);
                        operations.add(ContentProviderOperation.newInsert(ncv.uri)
                            .withValues(cv)
                            .build());
                    }
                    // A failed sub-row batch is only logged. The copy stays inserted and the
                    // original is still completed below.
                    if (operations.size() != 0) {
                        try {
                            cr.applyBatch("net.ixsaza.pi3.data", operations);
                        } catch (Exception e) {
                            Log.e("PIA3", "", e);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("PIA3", "", e);
            }
        }


        // This update runs whether or not a copy was made. Its rrule value is null only when the
        // copy insert returned.
        cr.update(PIContract.PITasks.CONTENT_URI.buildUpon().appendPath("" + model.mId).build(), cvTask, null, null);
        Sync.triggerSync(root, "account_type!=0");
    }

    /**
     * Builds a ContentValues with just the id and the title, the only two keys the other delete
     * overload reads.
     */
    public static void delete(final View rootView, ModelTask task, final Runnable onDelete) {
        ContentValues cv = new ContentValues();
        cv.put("_id", task.mId);
        cv.put("title", task.mTitle);
        delete(rootView, cv, onDelete);
    }

    /**
     * Asks for confirmation under the confirmDelete key, then deletes the task row, requests a
     * sync and runs onDelete. A toast with an undo button is then shown for 3000 ms. Undo sets
     * deleted back to 0 on the same id, requests sync again and runs onDelete a second time, so
     * onDelete must cope with being called twice.
     */
    public static void delete(final View rootView, final ContentValues task, final Runnable onDelete) {
        final Context ctx = rootView.getContext();
        final ContentResolver cr = ctx.getContentResolver();
        String title = ctx.getString(R.string.title_delete_task);
        String message = String.format(ctx.getString(R.string.message_confirm_task_delete_template),
            task.getAsString("title"));
        ActionUtils.actionConfirmation(ctx, "confirmDelete", title, message, new Runnable() {
            @Override
            public void run() {
                cr.delete(PIContract.PITasks.CONTENT_URI.buildUpon()
                    .appendPath(task.getAsString("_id"))
                    .build(), null, null);
                Sync.triggerSync(ctx, "account_type!=0");
                if (onDelete != null) onDelete.run();

                PopupEngine.showToast(rootView,
                    ctx.getString(R.string.toast_task_deleted),
                    R.drawable.btn_undo, new Runnable() {
                        public void run() {
                            ContentValues cv = new ContentValues();
                            cv.put("deleted", 0);
                            cr.update(PIContract.PITasks.CONTENT_URI.buildUpon()
                                .appendPath(task.getAsString("_id"))
                                .build(), cv, null, null);
                            Sync.triggerSync(ctx, "account_type!=0");
                            if (onDelete != null) onDelete.run();
                        }
                    }, 3000L);
            }
        });
    }

    /**
     * Same flow as delete, for a row of the task templates table shown by its template_title. Sync
     * is requested only for accounts with account_type 1.
     */
    public static void deleteTemplate(final View rootView, final ContentValues task, final Runnable onDelete) {
        final Context ctx = rootView.getContext();
        final ContentResolver cr = ctx.getContentResolver();

        String title = ctx.getString(R.string.title_delete_template);
        String message = String.format(ctx.getString(R.string.message_confirm_template_delete_template),
            task.getAsString("template_title"));
        ActionUtils.actionConfirmation(ctx, "confirmDelete", title, message, new Runnable() {
            @Override
            public void run() {
                cr.delete(Uri.withAppendedPath(PIContract.PITaskTemplates.CONTENT_URI,
                    task.getAsString("_id")),
                    null, null);
                Sync.triggerSync(ctx, "account_type=1");
                if (onDelete != null) onDelete.run();

                PopupEngine.showToast(rootView,
                    ctx.getString(R.string.toast_template_deleted),
                    R.drawable.btn_undo,
                    new Runnable() {
                        public void run() {
                            ContentValues cv = new ContentValues();
                            cv.put("deleted", 0);
                            cr.update(Uri.withAppendedPath(PIContract.PITaskTemplates.CONTENT_URI,
                                task.getAsString("_id")),
                                cv, null, null);
                            Sync.triggerSync(ctx, "account_type=1");
                            if (onDelete != null) onDelete.run();
                        }
                    }, 3000L);
            }
        });
    }

    /**
     * Deletes every listed task in one batch without asking. An empty list returns before anything
     * is built, a failed batch is logged, and sync is requested either way.
     */
    public static void justDelete(Activity root, ArrayList<String> ids) {
        if (ids.size() == 0) return;
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (String id : ids) {
            operations.add(ContentProviderOperation.newDelete(Uri.withAppendedPath(PIContract.PITasks.CONTENT_URI, id)).
                build());
        }
        try {
            root.getContentResolver().applyBatch("net.ixsaza.pi3.data", operations);
        } catch (Exception e) {
            PI.log(e);
        }
        Sync.triggerSync(root, "account_type!=0");
    }

    /**
     * True when any listed task has at least one reminder with parent_type 1 and relative 0. This
     * is the same filter moveAlarms uses to pick the alarms it changes.
     */
    public static boolean haveAlarms(Activity root, ArrayList<String> ids) {
        boolean haveAlarms = false;
        Cursor c = root.getContentResolver().query(PIContract.PIReminders.CONTENT_URI,
            new String[]{"_id"},
            "parent_type=1" +
                " AND relative=0" +
                " AND parent_id IN (" + Utils.listStrToString(ids) + ")",
            null, null);
        if (c != null) {
            if (c.getCount() > 0) haveAlarms = true;
            c.close();
        }
        return haveAlarms;
    }

    /**
     * Moves each absolute reminder of the listed tasks to the calendar date of the given time
     * while keeping the reminder's own clock time. Example: an alarm at 08:30 on the 2nd, moved
     * with a date on the 9th, becomes 08:30 on the 9th. Reminders with date 0 are skipped. All
     * updates go in one batch, and its failure is logged.
     */
    public static boolean moveAlarms(Activity root, ArrayList<String> ids, long date) {
        boolean haveAlarms = false;
        ContentResolver cr = root.getContentResolver();
        Cursor c = cr.query(PIContract.PIReminders.CONTENT_URI,
            new String[]{"_id", "date"},
            "parent_type=1" +
                " AND relative=0" +
                " AND parent_id IN (" + Utils.listStrToString(ids) + ")",
            null, null);
        if (c != null) {
            Time newTime = new Time();
            newTime.set(date);
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            while (c.moveToNext()) {
                long id = c.getLong(0);
                long curDate = c.getLong(1);
                if (curDate != 0) {
                    Time curTime = new Time();
                    curTime.set(curDate);
                    curTime.year = newTime.year;
                    curTime.month = newTime.month;
                    curTime.monthDay = newTime.monthDay;
                    operations.add(ContentProviderOperation
                        .newUpdate(Uri.withAppendedPath(PIContract.PIReminders.CONTENT_URI, "" + id))
                        .withValue("date", curTime.toMillis(true))
                        .build());
                }
            }
            c.close();

            if (operations.size() != 0) {
                try {
                    cr.applyBatch("net.ixsaza.pi3.data", operations);
                } catch (Exception e) {
                    Log.e("PIA3", "Exception when moving alarms", e);
                }
            }
        }
        return haveAlarms;
    }

    /**
     * Shifts each task's start and end by a number of calendar days through Time fields, so clock
     * times stay as they were. Example: days 2 turns a start at 09:00 on the 10th into 09:00 on
     * the 12th, and -1 moves it back one day. Tasks without dates are written back unchanged and
     * get no delta. Reminders of the moved tasks shift by the same delta whatever their relative
     * flag, and everything is applied in one batch.
     */
    public static void justMoveNDays(final Activity root, ArrayList<String> ids, long days) {
        if (ids.size() == 0) return;
        ContentResolver cr = root.getContentResolver();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        Cursor c = cr.query(PIContract.PITasks.CONTENT_URI,
            new String[] {"_id", "startDate", "endDate"},
            "_id IN (" + TextUtils.join(",", ids) + ")",
            null, null);
        HashMap<String, Long> taskDeltas = new HashMap<String, Long>();
        Time time = new Time();
        if (c != null) {
            while (c.moveToNext()) {
                String id = c.getString(0);
                long start = c.getLong(1);
                long oldStart = start;
                long delta = 0;
                if (start != 0) {
                    time.set(start);
                    // monthDay may leave the month's range; normalize rolls it into the next month
                    // or year, e.g. day 30 plus 2 in a 30-day month gives day 2 of the next month.
                    time.monthDay += days;
                    start = time.normalize(true);
                    delta = start - oldStart;
                }
                long end = c.getLong(2);
                long oldEnd = end;
                if (end != 0) {
                    time.set(end);
                    time.monthDay += days;
                    end = time.normalize(true);
                    // When both dates exist, the end's delta replaces the start's and is the one
                    // applied to reminders.
                    delta = end - oldEnd;
                }
                if (delta != 0) taskDeltas.put(id, delta);
                ContentValues cv = new ContentValues();
                cv.put("startDate", start);
                cv.put("endDate", end);
                operations.add(ContentProviderOperation
                    .newUpdate(Uri.withAppendedPath(PIContract.PITasks.CONTENT_URI, id))
                    .withValues(cv)
                    .build());
            }
            c.close();
        }
        c = cr.query(PIContract.PIReminders.CONTENT_URI,
            new String[] {"_id", "parent_id", "date"},
            "parent_type=1 AND " +
                "parent_id IN (" + TextUtils.join(",", ids) + ")",
            null, null);
        if (c != null) {
            while (c.moveToNext()) {
                String id = c.getString(0);
                String taskId = c.getString(1);
                long date = c.getLong(2);
                if (taskDeltas.containsKey(taskId)) {
                    date += taskDeltas.get(taskId);
                    ContentValues cv = new ContentValues();
                    cv.put("date", date);
                    operations.add(ContentProviderOperation
                        .newUpdate(Uri.withAppendedPath(PIContract.PIReminders.CONTENT_URI, id))
                        .withValues(cv)
                        .build());
                }
            }
            c.close();
        }
        try {
            if (operations.size() != 0) cr.applyBatch("net.ixsaza.pi3.data", operations);
        } catch (Exception e) {
            PI.log(e);
        }
        Sync.triggerSync(root, "account_type!=0");
    }

    /**
     * Moves the listed tasks to one target day, or clears both dates when newDate is 0. Each task
     * keeps its clock times. Reminders of tasks that actually moved follow by the same delta in
     * the same batch.
     */
    public static void justMove(final Activity root, final ArrayList<String> ids, final long newDate) {
        if (ids.size() == 0) return;
        final ContentResolver cr = root.getContentResolver();
        if (newDate == 0) {
            ContentValues cv = new ContentValues();
            cv.put("startDate", 0);
            cv.put("endDate", 0);
            cr.update(PIContract.PITasks.CONTENT_URI, cv, "_id IN (" + TextUtils.join(",", ids) + ")", null);
        } else {
            Time time = new Time();
            time.set(newDate);
            Prefs prefs = Prefs.getInstance(root);
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            Cursor c = cr.query(PIContract.PITasks.CONTENT_URI,
                new String[] {"_id", "startDate", "endDate"},
                "_id IN (" + TextUtils.join(",", ids) + ")",
                null, null);
            HashMap<String, Long> taskDeltas = new HashMap<String, Long>();
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        String id = c.getString(0);
                        long start = c.getLong(1);
                        long end = c.getLong(2);
                        long delta = 0;
                        // With both dates, the end is put on the target day and the start keeps
                        // its distance from the end. Example: start 10:00 on the 1st and end 18:00
                        // on the 3rd, moved to the 10th, give end 18:00 on the 10th and start
                        // 10:00 on the 8th.
                        if (start != 0 && end != 0) {
                            Time endTime = new Time();
                            endTime.set(end);
                            endTime.year = time.year;
                            endTime.month = time.month;
                            endTime.monthDay = time.monthDay;
                            long newEnd = endTime.normalize(true);
                            start = newEnd + (start - end);
                            delta = newEnd - end;
                            end = newEnd;
                        } else if (start != 0) {
                            Time startTime = new Time();
                            startTime.set(start);
                            startTime.year = time.year;
                            startTime.month = time.month;
                            startTime.monthDay = time.monthDay;
                            long newStart = startTime.normalize(true);
                            delta = newStart - start;
                            start = newStart;
                        } else if (end != 0) {
                            Time endTime = new Time();
                            endTime.set(end);
                            endTime.year = time.year;
                            endTime.month = time.month;
                            endTime.monthDay = time.monthDay;
                            long newEnd = endTime.normalize(true);
                            delta = newEnd - end;
                            end = newEnd;
                        } else {
                            // task has no dates: use default start (8:00) or end (18:00) time
                            // depending on which date field is shown
                            time.second = 0;
                            time.minute = 0;
                            time.hour = 8;
                            // Only the clock fields of the shared time change here, so later rows
                            // still read the same target date. When both or neither date field is
                            // shown, the task stays without dates and gets no delta.
                            boolean useStart = prefs.getBoolean("appTaskStartDateShow");
                            boolean useEnd = prefs.getBoolean("appTaskEndDateShow");
                            if (useStart && !useEnd) start = time.normalize(true);
                            time.hour = 18;
                            if (!useStart && useEnd) end = time.normalize(true);
                        }
                        if (delta != 0) taskDeltas.put(id, delta);
                        ContentValues cv = new ContentValues();
                        cv.put("startDate", start);
                        cv.put("endDate", end);
                        operations.add(ContentProviderOperation
                            .newUpdate(Uri.withAppendedPath(PIContract.PITasks.CONTENT_URI, id))
                            .withValues(cv)
                            .build());
                    } while (c.moveToNext());
                }
                c.close();
            }
            // Reminders shift only for tasks recorded in taskDeltas, so a task that just received
            // a default date leaves its reminders untouched.
            c = cr.query(PIContract.PIReminders.CONTENT_URI,
                new String[] {"_id", "parent_id", "date"},
                "parent_type=1 AND " +
                "parent_id IN (" + TextUtils.join(",", ids) + ")",
                null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    String id = c.getString(0);
                    String taskId = c.getString(1);
                    long date = c.getLong(2);
                    if (taskDeltas.containsKey(taskId)) {
                        date += taskDeltas.get(taskId);
                        ContentValues cv = new ContentValues();
                        cv.put("date", date);
                        operations.add(ContentProviderOperation
                            .newUpdate(Uri.withAppendedPath(PIContract.PIReminders.CONTENT_URI, id))
                            .withValues(cv)
                            .build());
                    }
                }
                c.close();
            }
            try {
                if (operations.size() != 0) cr.applyBatch("net.ixsaza.pi3.data", operations);
            } catch (Exception e) {
                PI.log(e);
            }
            Sync.triggerSync(root, "account_type!=0");
        }
    }

    /**
     * Sets starred to the given value on all listed tasks through ActionUtils.setMultiple, then
     * requests sync.
     */
    public static void setStarred(Activity root, ArrayList<String> ids, int value) {
        ContentValues cv = new ContentValues();
        cv.put("starred", value);
        ActionUtils.setMultiple(root, ids, PIContract.PITasks.CONTENT_URI, cv);
        Sync.triggerSync(root, "account_type!=0");
    }

    /**
     * Opens the color picker with empty allowed. The result returns with request code 162, and the
     * task id as cookie is what processEditColor reads.
     */
    public static void editColor(Activity root, ModelTask model) {
        Intent i = new Intent(root, ColorSelectionActivity.class);
        i.putExtra("cookie", String.valueOf(model.mId));
        i.putExtra("allowEmpty", true);
        root.startActivityForResult(i, 162);
    }

    /**
     * Composes an email about the task. The subject is the task label plus the display title. The
     * body gives the title, then From and To sections when those dates exist, then the note when
     * it is not empty. Each date line is an optional day name from UtilsDate.getDayName followed
     * by the formatted date. The note is read from the provider with a two-column query.
     */
    public static void send(Activity root, ModelTask model) {
        StringBuffer subject = new StringBuffer();
        subject.append(root.getString(R.string.label_task));
        subject.append(": ");
        subject.append(model.getDisplayTitle(root));
        StringBuffer buf = new StringBuffer();
        buf.append(model.getDisplayTitle(root));
        buf.append("\n");
        buf.append("\n");
        long dateStart = model.getStartMillis();
        long dateEnd = model.getEndMillis();
        int jdToday = UtilsDate.getTodayJulianDay();
        String dayName;
        StringBuilder taskFrom = new StringBuilder();
        if (dateStart != 0) {
            dayName = UtilsDate.getDayName(root, model.getStartDay(), jdToday);
            if (!TextUtils.isEmpty(dayName)) {
                taskFrom.append(dayName);
                taskFrom.append(", ");
            }
            taskFrom.append(UtilsDate.dateToWeekDateMonth(root, dateStart));
            // The time goes in front: ")" is appended, then " (" and the time are inserted at
            // index 0, so "day, date" becomes "time (day, date)".
            if (model.getStartDateWithTime()) {
                taskFrom.append(")");
                taskFrom.insert(0, " (");
                String time = UtilsDate.dateToHoursMinutesStr(root, dateStart);
                taskFrom.insert(0, time);
            }
        }
        StringBuilder taskTo = new StringBuilder();
        if (dateEnd != 0) {
            dayName = UtilsDate.getDayName(root, model.getEndDay(), jdToday);
            if (!TextUtils.isEmpty(dayName)) {
                taskTo.append(dayName);
                taskTo.append(", ");
            }
            taskTo.append(UtilsDate.dateToWeekDateMonth(root, dateEnd));
            if (model.getEndDateWithTime()) {
                taskTo.append(")");
                taskTo.insert(0, " (");
                String time = UtilsDate.dateToHoursMinutesStr(root, dateEnd);
                taskTo.insert(0, time);
            }
        }
        if (taskFrom.length() != 0) {
            buf.append(root.getString(R.string.label_from));
            buf.append(":\n");
            buf.append(taskFrom);
            buf.append("\n");
        }
        if (taskTo.length() != 0) {
            buf.append(root.getString(R.string.label_to));
            buf.append(":\n");
            buf.append(taskTo);
            buf.append("\n");
        }
        // A null entity leaves the note section out.
        ParcelableEntity entity = PIContractUtils.getTask(root, new String[]{"_id", "note"}, model.mId);
        if (entity != null) {
            ContentValues cv = entity.getEntityValues();
            String note = cv.getAsString("note");
            if (!TextUtils.isEmpty(note)) {
                buf.append("\n");
                buf.append(root.getString(R.string.label_note));
                buf.append(": ");
                buf.append("\n");
                buf.append(note);
            }
        }
        ActionUtils.sendEmail(root, subject.toString(), buf.toString());
    }

    /**
     * Opens the icon picker. The result returns with request code 163 and the task id as cookie.
     */
    public static void editIcon(Activity root, ModelTask model) {
        Intent i = new Intent(root, IconSelectionActivity.class);
        i.putExtra("cookie", String.valueOf(model.mId));
        root.startActivityForResult(i, 163);
    }


    /**
     * Turns a picker result into a one-item update. The cookie carries the task id that editColor
     * put there.
     */
    public static void processEditColor(Activity root, Bundle extras) {
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(extras.getString("cookie"));
        setColor(root, ids, extras.getInt("color"));
    }

    public static void processEditIcon(Activity root, Bundle extras) {
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(extras.getString("cookie"));
        setIcon(root, ids, extras.getString("icon"));
    }


    /**
     * Writes task_color for all listed tasks; unlike setIcon, no sync is requested here.
     */
    public static void setColor(Activity root, ArrayList<String> ids, int value) {
        ContentValues cv = new ContentValues();
        cv.put("task_color", value);
        ActionUtils.setMultiple(root, ids, PIContract.PITasks.CONTENT_URI, cv);
    }

    /**
     * Writes task_icon and requests sync only for accounts with account_type 1.
     */
    public static void setIcon(Activity root, ArrayList<String> ids, String value) {
        ContentValues cv = new ContentValues();
        cv.put("task_icon", value);
        ActionUtils.setMultiple(root, ids, PIContract.PITasks.CONTENT_URI, cv);
        Sync.triggerSync(root, "account_type=1");
    }

    /**
     * Loads each task so setCompleted can see its rule. A value of 1 completes the task at the
     * current time, and any other value reactivates it.
     */
    public static void setCompleted(Activity root, ArrayList<String> ids, int value) {
        for (String id : ids) {
            ModelTask model = (ModelTask) ModelTask.loadTask(root, Long.parseLong(id));
            setCompleted(root, model, value == 1 ? System.currentTimeMillis() : 0L);
        }
    }

    /**
     * Replaces the tag set of each listed task in one batch. All deletes come first; then, per
     * task, one insert per tag id and an update setting dirty to 1, so the task row itself counts
     * as changed. An empty tag list leaves the tasks with no tags. A failed batch is logged and no
     * sync is requested.
     */
    public static void setTags(Activity root, ArrayList<String> ids, ArrayList<Long> tags) {
        if (ids.size() == 0) return;
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (String id : ids) {
            operations.add(ContentProviderOperation
                .newDelete(PIContract.PITasksTags.CONTENT_URI)
                .withSelection("task_id=" + id, null)
                .build());
        }

        for (String id : ids) {
            for (Long tagId : tags) {
                ContentValues cv = new ContentValues();
                cv.put("task_id", id);
                cv.put("tag_id", tagId);
                operations.add(ContentProviderOperation
                    .newInsert(PIContract.PITasksTags.CONTENT_URI)
                    .withValues(cv)
                    .build());
            }
            ContentValues cv = new ContentValues();
            cv.put("dirty", 1);
            operations.add(ContentProviderOperation
                .newUpdate(Uri.withAppendedPath(PIContract.PITasks.CONTENT_URI, "" + id))
                .withValues(cv)
                .build());
        }

        try {
            root.getContentResolver().applyBatch("net.ixsaza.pi3.data", operations);
        } catch (Exception e) {
            PI.log(e);
            return;
        }

        Sync.triggerSync(root, "account_type!=0");
    }

    /**
     * Lets the user move tasks to another task calendar. The chooser is preselected with the
     * calendar all tasks share, or -1 when they differ. A task moves by deleting its row and
     * committing a stripped copy with the new calendar_id, so every task gets a new id. After a
     * successful batch the caller's ids list is refilled in place with those ids before onChange
     * runs. A choice of -1, or a failed batch, leaves the list unchanged.
     */
    public static void setAccount(final Activity root, final ArrayList<String> ids, final Runnable onChange) {
        if (ids.size() == 0) return;

        final Utils.LongArg selected = new Utils.LongArg(-1L);
        boolean sameCalendars = true;
        for (String id : ids) {
            ModelTask model = (ModelTask) ModelTask.loadTask(root, Long.parseLong(id));
            if (!sameCalendars) continue;
            if (selected.getValue() == -1L) {
                selected.setValue(model.mCalendarId);
            } else if (selected.getValue() != model.mCalendarId) {
                selected.setValue(-1L);
                break;
            }
        }

        ActionUtils.selectAccount(root, PIContract.PICalendars.ITEM_TYPE_TASK, selected, new Runnable() {
            public void run() {
                long calendarId = selected.getValue();
                if (calendarId == -1) return;

                ArrayList<String> newIds = new ArrayList<String>();
                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                ContentResolver cr = root.getContentResolver();
                for (String id : ids) {
                    ParcelableEntity task = PIContractUtils.getTask(root, null, Long.parseLong(id));
                    operations.add(ContentProviderOperation
                        .newDelete(Uri.withAppendedPath(PIContract.PITasks.CONTENT_URI, id))
                        .build());
                    ActionUtils.deleteIds(task);
                    PIContractUtils.removeTaskSyncFields(task);
                    PIContractUtils.removeTaskViewFields(task.getEntityValues());
                    task.getEntityValues().put("calendar_id", calendarId);

                    // commitTask adds the copy's operations to the same batch as the delete, and
                    // the value it returns is kept as the task's new id.
                    newIds.add(String.valueOf(PIContractUtils.commitTask(cr, task, operations)));
                }

                if (operations.size() != 0) {
                    try {
                        cr.applyBatch("net.ixsaza.pi3.data", operations);
                    } catch (Exception e) {
                        PI.log(e);
                        return;
                    }
                }

                ids.clear();
                for (String id : newIds) ids.add(id);
                if (onChange != null) onChange.run();
                Sync.triggerSync(root, "account_type!=0");
            }
        });
    }

    public static void setContext(final Activity root, final ArrayList<String> ids, final Runnable onChange) {
        setContext(root, ids, -1L, onChange);
    }

    /**
     * Sets one context on all listed tasks. The context picker is scoped to an account id, so
     * checkUpdateAccount first requires the tasks to share an account. If they don't, it offers
     * setAccount and then calls this method again with the same list, which setAccount has
     * refilled with the new ids by then. The picker is preselected with contextId, and its result
     * is written to every listed task in one update.
     */
    public static void setContext(final Activity root, final ArrayList<String> ids, final long contextId, final Runnable onChange) {
        if (ids.size() == 0) return;

        Utils.LongArg account = new Utils.LongArg(-1L);
        if (!checkUpdateAccount(root, ids, account, null, new Runnable() {
            public void run() {
                setContext(root, ids, contextId, onChange);
            }
        })) return;

        final Utils.LongArg selected = new Utils.LongArg(contextId);
        ActionUtils.selectContext(root, account.getValue(), selected, new Runnable() {
            public void run() {
                ContentValues cv = new ContentValues();
                cv.put("contextId", selected.getValue());
                root.getContentResolver().update(PIContract.PITasks.CONTENT_URI, cv, "_id IN (" + TextUtils.join(",", ids) + ")", null);
                if (onChange != null) onChange.run();
            }
        });
    }

    public static void setFolder(final Activity root, ArrayList<String> ids, Runnable onChange) {
        setFolder(root, ids, -1L, onChange);
    }

    /**
     * Same flow as setContext, for folders: the account check may route through setAccount and
     * retry, and the folder picker is scoped to the shared account.
     */
    public static void setFolder(final Activity root, final ArrayList<String> ids, final long folderId, final Runnable onChange) {
        if (ids.size() == 0) return;

        Utils.LongArg account = new Utils.LongArg(-1L);
        if (!checkUpdateAccount(root, ids, account, null, new Runnable() {
            public void run() {
                setFolder(root, ids, folderId, onChange);
            }
        })) return;

        final Utils.LongArg selected = new Utils.LongArg(folderId);
        ActionUtils.selectFolder(root, account.getValue(), selected, new Runnable() {
            public void run() {
                ContentValues cv = new ContentValues();
                cv.put("folderId", selected.getValue());
                root.getContentResolver().update(PIContract.PITasks.CONTENT_URI, cv, "_id IN (" + TextUtils.join(",", ids) + ")", null);
                if (onChange != null) onChange.run();
            }
        });
    }

    public static void setParent(final Activity root, ArrayList<String> ids, Runnable onChange) {
        setParent(root, ids, -1L, onChange);
    }

    /**
     * Same flow for the parent task. The check also records the calendar of the first mapped task,
     * and the parent picker gets that calendar plus the ids being moved.
     */
    public static void setParent(final Activity root, final ArrayList<String> ids, final long parentId, final Runnable onChange) {
        if (ids.size() == 0) return;

        Utils.LongArg account = new Utils.LongArg(-1L);
        Utils.LongArg calendar = new Utils.LongArg(-1L);
        if (!checkUpdateAccount(root, ids, account, calendar, new Runnable() {
            public void run() {
                setParent(root, ids, parentId, onChange);
            }
        })) return;

        final Utils.LongArg selected = new Utils.LongArg(parentId);
        ActionUtils.selectParent(root, ids, calendar.getValue(), selected, new Runnable() {
            public void run() {
                ContentValues cv = new ContentValues();
                cv.put("parentId", selected.getValue());
                root.getContentResolver().update(PIContract.PITasks.CONTENT_URI, cv, "_id IN (" + TextUtils.join(",", ids) + ")", null);
                if (onChange != null) onChange.run();
            }
        });
    }

    public static void setAction(final Activity root, ArrayList<String> ids, Runnable onChange) {
        setAction(root, ids, -1, onChange);
    }

    /**
     * Action needs no account check. The picker starts at the given action, and its result is
     * written to all listed tasks.
     */
    public static void setAction(final Activity root, final ArrayList<String> ids, final int action, final Runnable onChange) {
        if (ids.size() == 0) return;

        final Utils.IntegerArg selected = new Utils.IntegerArg(action);
        ActionUtils.selectAction(root, selected, new Runnable() {
            public void run() {
                ContentValues cv = new ContentValues();
                cv.put("action", selected.getValue());
                root.getContentResolver().update(PIContract.PITasks.CONTENT_URI, cv, "_id IN (" + TextUtils.join(",", ids) + ")", null);
                if (onChange != null) onChange.run();
            }
        });
    }

    /**
     * Preselects the importance shared by all tasks, or -1 when they differ, then writes the
     * chosen value to every listed task.
     */
    public static void setImportance(final Activity root, final ArrayList<String> ids, final Runnable onChange) {
        if (ids.size() == 0) return;

        final Utils.IntegerArg selected = new Utils.IntegerArg(-1);
        boolean sameImportance = true;
        for (String id : ids) {
            ModelTask model = (ModelTask) ModelTask.loadTask(root, Long.parseLong(id));
            if (!sameImportance) continue;
            if (selected.getValue() == -1) {
                selected.setValue(model.mImportance);
            } else if (selected.getValue() != model.mImportance) {
                selected.setValue(-1);
                break;
            }
        }

        ActionUtils.selectImportance(root, selected, new Runnable() {
            public void run() {
                ContentValues cv = new ContentValues();
                cv.put("importance", selected.getValue());
                root.getContentResolver().update(PIContract.PITasks.CONTENT_URI, cv, "_id IN (" + TextUtils.join(",", ids) + ")", null);
                if (onChange != null) onChange.run();
            }
        });
    }

    /**
     * Changes only the letter part of each task's fc_priority value. Every task's current value is
     * cached in fcMap, which is why the loop keeps visiting ids after a mismatch and only stops
     * comparing. On save each task keeps its own digit, unless the new letter is 0, which also
     * clears the digit. The letter and digit are then combined with Utils.letterDigitToFc.
     */
    public static void setImportanceLetter(final Activity root, final ArrayList<String> ids, final Runnable onChange) {
        if (ids.size() == 0) return;

        final Utils.IntegerArg selected = new Utils.IntegerArg(-1);
        boolean sameImportance = true;
        final HashMap<String, String> fcMap = new HashMap<String, String>();
        for (String id : ids) {
            ModelTask model = (ModelTask) ModelTask.loadTask(root, Long.parseLong(id));
            fcMap.put(id, model.mFCPriority);
            if (!sameImportance) continue;
            if (selected.getValue() == -1) {
                selected.setValue((int) Utils.fcToLetter(model.mFCPriority));
            } else if (selected.getValue() != (int) Utils.fcToLetter(model.mFCPriority)) {
                sameImportance = false;
                selected.setValue(-1);
            }
        }

        ActionUtils.selectImportanceLetter(root, selected, new Runnable() {
            public void run() {
                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                int newLetter = selected.getValue();
                for (String id : ids) {
                    long digit = Utils.fcToDigit(fcMap.containsKey(id) ? fcMap.get(id) : null);
                    if (newLetter == 0) digit = 0;
                    String newFc = Utils.letterDigitToFc(newLetter, digit, true);
                    operations.add(ContentProviderOperation
                        .newUpdate(Uri.withAppendedPath(PIContract.PITasks.CONTENT_URI, id))
                        .withValue("fc_priority", newFc)
                        .build());
                }
                if (operations.size() != 0) {
                    try {
                        root.getContentResolver().applyBatch("net.ixsaza.pi3.data", operations);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (onChange != null) onChange.run();
            }
        });
    }

    /**
     * Mirror of setImportanceLetter for the digit. Each task keeps its own letter from fcMap and
     * only the digit is replaced with the chosen one.
     */
    public static void setImportanceDigit(final Activity root, final ArrayList<String> ids, final Runnable onChange) {
        if (ids.size() == 0) return;

        final Utils.IntegerArg selected = new Utils.IntegerArg(-1);
        boolean sameImportance = true;
        final HashMap<String, String> fcMap = new HashMap<String, String>();
        for (String id : ids) {
            ModelTask model = (ModelTask) ModelTask.loadTask(root, Long.parseLong(id));
            fcMap.put(id, model.mFCPriority);
            if (!sameImportance) continue;
            if (selected.getValue() == -1) {
                selected.setValue((int) Utils.fcToDigit(model.mFCPriority));
            } else if (selected.getValue() != (int) Utils.fcToDigit(model.mFCPriority)) {
                sameImportance = false;
                selected.setValue(-1);
            }
        }

        ActionUtils.selectImportanceDigit(root, selected, new Runnable() {
            public void run() {
                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                int newDigit = selected.getValue();
                for (String id : ids) {
                    long letter = Utils.fcToLetter(fcMap.containsKey(id) ? fcMap.get(id) : null);
                    String newFc = Utils.letterDigitToFc(letter, newDigit, false);
                    operations.add(ContentProviderOperation
                        .newUpdate(Uri.withAppendedPath(PIContract.PITasks.CONTENT_URI, id))
                        .withValue("fc_priority", newFc)
                        .build());
                }
                if (operations.size() != 0) {
                    try {
                        root.getContentResolver().applyBatch("net.ixsaza.pi3.data", operations);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (onChange != null) onChange.run();
            }
        });
    }

    /**
     * Returns true when the tasks share one account, having filled account and, if given,
     * calendar. Otherwise it shows a yes/no dialog offering to move all tasks with setAccount and
     * returns false. The retry is left to onChange, which setAccount runs after the move.
     */
    public static boolean checkUpdateAccount(final Activity root, final ArrayList<String> ids,
        Utils.LongArg account, Utils.LongArg calendar, final Runnable onChange) {

        if (!checkSameAccount(root, ids, account, calendar)) {
            Utils.showYesNoDialog(root,
                R.string.title_multiple_acconts,
                R.string.message_multiple_accounts,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setAccount(root, ids, onChange);
                    }
                }
            );
            return false;
        }

        return true;
    }

    public static boolean checkSameAccount(Context ctx, ArrayList<String> ids, Utils.LongArg accountId) {
        return checkSameAccount(ctx, ids, accountId, null);
    }

    /**
     * Maps each task's calendar_id to its account through the calendar-to-account map. Tasks whose
     * calendar is missing from the map are skipped, so they never cause a mismatch. The first
     * mapped task sets accountId and, when calendarId is given, calendarId; any later task with
     * another account returns false at once. With no mapped task at all, the result is true and
     * accountId stays -1.
     */
    public static boolean checkSameAccount(Context ctx, ArrayList<String> ids,
        Utils.LongArg accountId, Utils.LongArg calendarId) {

        accountId.setValue(-1L);
        long curCalendarId;
        long curAccountId;

        BiMap<Long, Long> calendarAccounts = PIContractUtils.getCalendarAccounts(ctx, true);
        for (String taskId : ids) {
            ParcelableEntity entity = PIContractUtils.getTask(ctx, new String[]{"_id", "calendar_id"}, Long.parseLong(taskId));
            curCalendarId = entity.getEntityValues().getAsLong("calendar_id");
            if (!calendarAccounts.containsKey(curCalendarId)) continue;
            curAccountId = calendarAccounts.get(curCalendarId);
            if (accountId.getValue() == -1L) {
                if (calendarId != null) calendarId.setValue(curCalendarId);
                accountId.setValue(curAccountId);
            } else if (accountId.getValue() != curAccountId) {
                return false;
            }
        }

        return true;
    }

    /**
     * Opens the date picker in mode 1 with both dates and their has-time flags. The result returns
     * with request code 112 and the task's getUniqueId as cookie.
     */
    public static void editDateTime(Activity root, final ModelTask model) {
        Intent i = new Intent(root, DateTimeSelectionActivity.class);
        i.putExtra("mode", 1);
        i.putExtra("date1", model.mStartDate);
        i.putExtra("date2", model.mEndDate);
        i.putExtra("time1", model.mStartDateWithTime);
        i.putExtra("time2", model.mEndDateWithTime);
        i.putExtra("rowId", model.mId);
        i.putExtra("model", model);
        i.putExtra("cookie", model.getUniqueId());
        root.startActivityForResult(i, 112);
    }

    /**
     * Writes both dates and the has-time flags. If the task has absolute reminders, it then asks
     * whether to move them to the date of the end, or of the start when there is no end. When both
     * dates are 0 the question is skipped. Moving keeps each alarm's clock time, as moveAlarms
     * does.
     */
    public static void editDate(Activity root, long id, long start, long end, boolean startTime, boolean endTime) {
        ContentValues cv = new ContentValues();
        cv.put("startDate", start);
        cv.put("endDate", end);
        cv.put("startDateWithTime", startTime ? 1 : 0);
        cv.put("endDateWithTime", endTime ? 1 : 0);
        root.getContentResolver().update(Uri.withAppendedPath(PIContract.PITasks.CONTENT_URI, String.valueOf(id)), cv, null, null);
        final ArrayList<String> tasks = new ArrayList<String>();
        tasks.add("" + id);
        if (haveAlarms(root, tasks)) {
            if (end == 0) end = start;
            if (end != 0) {
                final long date = end;
                final Activity rf = root;
                Utils.showYesNoDialog(root,
                    R.string.title_move_alarms,
                    R.string.message_move_alarms,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            moveAlarms(rf, tasks, date);
                        }
                    });
            }
        }
    }

    /**
     * Shows the task's location sub rows on a map through ActionUtils.showOnMap.
     */
    public static void showOnMap(Activity root, long id) {
        ParcelableEntity entity = PIContractUtils.getTask(root, null, id);
        ActionUtils.showOnMap(root, entity.getSubValues(PIContract.PILocations.CONTENT_URI));
    }

    /**
     * Single-task wrappers around the multi-task setters, using getUniqueId as the id string.
     */
    public static void editAccount(final Activity root, final ModelTask model) {
        final ArrayList<String> ids = new ArrayList<String>();
        ids.add(model.getUniqueId());
        setAccount(root, ids, null);
    }

    public static void editImportance(Activity root, final ModelTask model) {
        final ArrayList<String> ids = new ArrayList<String>();
        ids.add(model.getUniqueId());
        setImportance(root, ids, null);
    }

    public static void editImportanceLetter(Activity root, final ModelTask model) {
        final ArrayList<String> ids = new ArrayList<String>();
        ids.add(model.getUniqueId());
        setImportanceLetter(root, ids, null);
    }

    public static void editImportanceDigit(Activity root, final ModelTask model) {
        final ArrayList<String> ids = new ArrayList<String>();
        ids.add(model.getUniqueId());
        setImportanceDigit(root, ids, null);
    }

    /**
     * The rule editor gets a base date: the end, else the start, else now. Its result returns with
     * request code 113, shared with editRecurrenceEnd.
     */
    public static void editRecurrence(Activity root, final ModelTask model) {
        Intent i = new Intent(root, RRuleConfigureActivity.class);
        i.putExtra("cookie", model.getUniqueId());
        i.putExtra("rule", model.mRRule);
        long baseDate = model.mEndDate;
        if (baseDate == 0) baseDate = model.mStartDate;
        if (baseDate == 0) baseDate = System.currentTimeMillis();
        i.putExtra("date", baseDate);
        root.startActivityForResult(i, 113);
    }

    /**
     * Same base date rule and request code 113 as editRecurrence, but opens the editor for the end
     * of the rule.
     */
    public static void editRecurrenceEnd(Activity root, final ModelTask model) {
        Intent i = new Intent(root, RRuleEndConfigureActivity.class);
        i.putExtra("cookie", model.getUniqueId());
        i.putExtra("rule", model.mRRule);
        long baseDate = model.mEndDate;
        if (baseDate == 0) baseDate = model.mStartDate;
        if (baseDate == 0) baseDate = System.currentTimeMillis();
        i.putExtra("date", baseDate);
        root.startActivityForResult(i, 113);
    }

    /**
     * Stores the rule string as given; no occurrence, date or reminder is recomputed here.
     */
    public static void editRecurrence(Activity root, long id, String rrule) {
        ContentValues cv = new ContentValues();
        cv.put("rrule", rrule);
        root.getContentResolver().update(Uri.withAppendedPath(PIContract.PITasks.CONTENT_URI, String.valueOf(id)), cv, null, null);
    }

    /**
     * Opens the location editor with the task's current location rows. The result returns with
     * request code 132; the list overload of editLocations below writes such a list back.
     */
    public static void editLocations(Activity root, final ModelTask model) {
        ParcelableEntity entity = PIContractUtils.getTask(root, null, model.mId);
        Intent i = new Intent(root, LocationConfigureActivity.class);
        i.putParcelableArrayListExtra("list", entity.getSubValues(PIContract.PILocations.CONTENT_URI));
        i.putExtra("cookie", model.getUniqueId());
        root.startActivityForResult(i, 132);
    }

    /**
     * Opens the alarm editor in mode 2 for a task, not a template, with its reminder rows and
     * date. The result returns with request code 116.
     */
    public static void editAlarms(Activity root, final ModelTask model) {
        ParcelableEntity entity = PIContractUtils.getTask(root, null, model.mId);
        Intent i = new Intent(root, AlarmConfigureActivity.class);
        i.putExtra("mode", 2);
        i.putExtra("templateEdit", false);
        i.putParcelableArrayListExtra("list", entity.getSubValues(PIContract.PIReminders.CONTENT_URI));
        i.putExtra("date", model.getDate());
        i.putExtra("cookie", model.getUniqueId());
        root.startActivityForResult(i, 116);
    }

    /**
     * Reuses the note editor for the title as plain text, with empty input not allowed. A null
     * title starts as an empty string. Result code 135.
     */
    public static void editTitle(Activity root, ModelTask model) {
        Intent i = new Intent(root, NoteEditActivity.class);
        i.putExtra("note", model.mTitle == null ? "" : model.mTitle.toString());
        i.putExtra("allowEmpty", false);
        i.putExtra("richEdit", false);
        i.putExtra("cookie", model.getUniqueId());
        root.startActivityForResult(i, 135);
    }

    /**
     * Writes the title directly; no sync is requested.
     */
    public static void editTitle(Activity root, long id, String title) {
        ContentValues cv = new ContentValues();
        cv.put("title", title);
        root.getContentResolver().update(Uri.withAppendedPath(PIContract.PITasks.CONTENT_URI, String.valueOf(id)), cv, null, null);
    }

    /**
     * Loads the full task to get its note for the editor. Result code 141.
     */
    public static void editNote(Activity root, ModelTask model) {
        ParcelableEntity entity = PIContractUtils.getTask(root, null, model.mId);
        Intent i = new Intent(root, NoteEditActivity.class);
        i.putExtra("note", entity.getEntityValues().getAsString("note"));
        i.putExtra("cookie", model.getUniqueId());
        root.startActivityForResult(i, 141);
    }

    public static void editNote(Activity root, long id, String title) {
        ContentValues cv = new ContentValues();
        cv.put("note", title);
        root.getContentResolver().update(Uri.withAppendedPath(PIContract.PITasks.CONTENT_URI, String.valueOf(id)), cv, null, null);
    }

    /**
     * Writes 0 when the model says starred and 1 otherwise, so the result depends on the model's
     * state at call time.
     */
    public static void toggleStarred(Activity root, final ModelTask model) {
        ContentValues cv = new ContentValues();
        cv.put("starred", model.isStarred() ? 0 : 1);
        root.getContentResolver().update(Uri.withAppendedPath(PIContract.PITasks.CONTENT_URI, String.valueOf(model.mId)), cv, null, null);
    }

    /**
     * Replaces the task's locations. The old ones are deleted in the same batch, and
     * each new value has its id removed and is linked to the task. The passed ContentValues are
     * changed in place, and an empty list leaves the task with no locations.
     */
    public static void editLocations(Activity root, ModelTask model, ArrayList<ContentValues> locations) {
        ContentResolver cr = root.getContentResolver();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        operations.add(ContentProviderOperation
            .newDelete(PIContract.PILocations.CONTENT_URI)
            .withSelection("parent_id=" + model.mId + " AND parent_type=1", null)
            .build());
        for (ContentValues location : locations) {
            if (location.containsKey("_id")) location.remove("_id");
            location.put("parent_type", 1);
            location.put("parent_id", model.mId);
            ContentProviderOperation op = ContentProviderOperation
                .newInsert(PIContract.PILocations.CONTENT_URI)
                .withValues(location)
                .build();
            operations.add(op);
        }
        try {
            if (operations.size() != 0) cr.applyBatch("net.ixsaza.pi3.data", operations);
        } catch (Exception e) {
            Log.e("PIA3", "Exception when saving locations", e);
        }
    }

    public static void deleteAlarms(Activity root, ModelTask model) {
        editAlarms(root, model, new ArrayList<ContentValues>());
    }

    /**
     * Replaces a task's reminders. One batch deletes all reminders with this parent id and
     * parent_type 1, then inserts each given alarm without its _id and linked to the task. The
     * passed ContentValues are changed in place. deleteAlarms passes an empty list, so only the
     * delete runs. A failed batch is logged.
     */
    public static void editAlarms(Activity root, ModelTask model, ArrayList<ContentValues> alarms) {
        ContentResolver cr = root.getContentResolver();

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        operations.add(ContentProviderOperation
            .newDelete(PIContract.PIReminders.CONTENT_URI)
            .withSelection("parent_id=" + model.mId + " AND parent_type=1", null)
            .build());
        for (ContentValues alarm : alarms) {
            if (alarm.containsKey("_id")) alarm.remove("_id");
            alarm.put("parent_type", 1);
            alarm.put("parent_id", model.mId);
            ContentProviderOperation op = ContentProviderOperation
                .newInsert(PIContract.PIReminders.CONTENT_URI)
                .withValues(alarm)
                .build();
            operations.add(op);
        }
        try {
            if (operations.size() != 0) cr.applyBatch("net.ixsaza.pi3.data", operations);
        } catch (Exception e) {
            Log.e("PIA3", "Exception when saving alarms", e);
        }
    }

    /**
     * Preselects the task's current tag ids. When the tag chooser's callback runs, whatever the
     * selected list then holds is saved through setTags, which replaces all tag links and marks
     * the task dirty.
     */
    public static void editTags(final Activity root, ModelTask model) {
        final ArrayList<Long> selected = new ArrayList<Long>();
        ParcelableEntity entity = PIContractUtils.getTask(root, new String[]{"_id"}, model.mId);
        for (ContentValues tag : entity.getSubValues(PIContract.PITasksTags.CONTENT_URI)) {
            selected.add(tag.getAsLong("tag_id"));
        }
        final long taskId = model.mId;
        ActionUtils.selectTags(root, selected, new Runnable() {
            @Override
            public void run() {
                ArrayList<String> ids = new ArrayList<String>();
                ids.add(String.valueOf(taskId));
                setTags(root, ids, selected);
            }
        });
    }

    /**
     * Removes every tag link of the task in one delete. Unlike setTags, it leaves dirty alone and
     * requests no sync.
     */
    public static void deleteTags(Activity root, ModelTask model) {
        root.getContentResolver().delete(PIContract.PITasksTags.CONTENT_URI, "task_id=" + model.mId, null);
    }

    /**
     * Opens the attachment editor with the full task entity. Result code 151.
     */
    public static void editAttachments(Activity root, ModelTask model) {
        ParcelableEntity entity = PIContractUtils.getTask(root, null, model.mId);
        ActionUtils.editAttachments(root, entity, model.getUniqueId(), 151);
    }

    /**
     * Saves attachments for a task through BaseEditorActivity.saveAttachments. It passes parent
     * type 3, the task id as a string and the account that owns the task's calendar, and collects
     * the operations into one batch.
     */
    public static void editAttachments(Activity root, long id, ArrayList<ContentValues> attachments) {
        ParcelableEntity entity = PIContractUtils.getTask(root, null, id);
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        ContentResolver cr = root.getContentResolver();
        BiMap<Long, Long> calendarAccounts = PIContractUtils.getCalendarAccounts(root, true);
        long accountId = calendarAccounts.get(entity.getEntityValues().getAsLong("calendar_id"));
        BaseEditorActivity.saveAttachments(cr, attachments, String.valueOf(id),
            3, false, accountId,
            operations);
        try {
            if (operations.size() != 0) cr.applyBatch("net.ixsaza.pi3.data", operations);
        } catch (Exception e) {
            Log.e("PIA3", "Exception when saving attachments", e);
        }
    }

    /**
     * Single-task wrappers that preselect the task's current value. These use the numeric id,
     * while editAccount and the importance editors use getUniqueId.
     */
    public static void editFolder(Activity root, ModelTask model) {
        final ArrayList<String> ids = new ArrayList<String>();
        ids.add(String.valueOf(model.mId));
        setFolder(root, ids, model.mFolderId, null);
    }

    public static void editContext(Activity root, ModelTask model) {
        final ArrayList<String> ids = new ArrayList<String>();
        ids.add(String.valueOf(model.mId));
        setContext(root, ids, model.mContextId, null);
    }

    public static void editParent(Activity root, ModelTask model) {
        final ArrayList<String> ids = new ArrayList<String>();
        ids.add(String.valueOf(model.mId));
        setParent(root, ids, model.mParentId, null);
    }

    public static void editAction(Activity root, ModelTask model) {
        final ArrayList<String> ids = new ArrayList<String>();
        ids.add(String.valueOf(model.mId));
        setAction(root, ids, model.mAction, null);
    }

    /**
     * Detaches all direct children of the task by setting their parentId to 0, making them
     * top-level tasks; the task itself is unchanged.
     */
    public static void removeChildren(Activity root, ModelTask model) {
        ContentValues cv = new ContentValues();
        cv.put("parentId", 0);
        root.getContentResolver().update(PIContract.PITasks.CONTENT_URI, cv, "parentId=" + model.mId, null);
    }
}
