/*
 * Builds and shows popup context menus for the main view. Each menu is two parallel lists, display
 * labels and integer menu ids, handed to PopupEngine.showPopupMenu, with a label of "-" paired
 * with id 0 as a separator. A clicked task, event instance, note or contact gets a per-type menu
 * whose listener sends the chosen id to ActionTask, ActionEvent, ActionNote or ActionContact. Any
 * id the per-type switch does not handle falls through to SetFieldMenuListener, which holds the
 * shared "set field" submenu and the field-editing and send actions. A clicked day, passed as an
 * Integer julian day, goes to a separate day menu for new items, clipboard paste and opening the
 * day on top; the clipboard view has its own one-item menu.
 */
package net.ixsaza.pi3.actions;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;

import java.util.ArrayList;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.data.model.ModelContact;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.mainview.BaseMainView;
import net.ixsaza.pi3.mainview.listitems.TaskView;
import net.ixsaza.pi3.mainview.xday.MainViewXDay;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.ParcelablePair;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsText;

/**
 * Stateless holder of static entry points; all per-menu state lives in the lists built inside each
 * call and in the listener objects passed to PopupEngine.
 */
public class ActionMenu {

    //------------------------------------------------------------------------
    // MAIN VIEW CONTEXT MENU
    //------------------------------------------------------------------------
    /**
     * Shows a context menu on main view on single item clicked or long clicked
     *
     * @param parent    parent activity
     * @param v         view that invoked the menu
     * @param item      clicked on object. It can be either ModelTask, ModelInstance,
     *                  ModelNote, ModelContact or Integer
     *                  with julian day (which means that clicked on day view) or
     *                  GroupedListItem with cookie set to one of the previous objects.
     *
     * @return true if this menu was shown (have appropriate object selected) or false if
     *         menu was not shown.
     */
    public static boolean showMainViewContextMenu(
            final MainActivity parent, final View v, final Object item) {
        // Views that implement either GroupedListAdapter interface remember where they were last
        // touched, so the menu can open at the touch point without the caller passing coordinates.
        Point coordinates;
        if(v instanceof GroupedListAdapter.ItemViewInterface) {
            coordinates = ((GroupedListAdapter.ItemViewInterface) v).getLastCoordinates();
        }
        else if(v instanceof GroupedListAdapter.HeaderViewInterface) {
            coordinates = ((GroupedListAdapter.HeaderViewInterface) v).getLastCoordinates();
        }
        else {
            // Any other view has no stored touch point, so the menu is anchored at the origin (0,
            // 0) before translation.
            coordinates = new Point(0, 0);
        }
        // All three overloads end in the Point version, which holds the whole menu-building logic.
        return showMainViewContextMenu(parent, v, coordinates, item);
    }

    /**
     * Shows a context menu on main view on single item clicked or long clicked
     *
     * @param parent    parent activity
     * @param v         view that invoked the menu
     * @param clickX    clicked coordinate x
     * @param clickY    clicked coordinate y
     * @param item      clicked on object. It can be either ModelTask, ModelInstance,
     *                  ModelNote, ModelContact or Integer
     *                  with julian day (which means that clicked on day view) or
     *                  GroupedListItem with cookie set to one of the previous objects.
     *
     * @return true if this menu was shown (have appropriate object selected) or false if
     *         menu was not shown.
     */
    public static boolean showMainViewContextMenu(
            final MainActivity parent, final View v, final int clickX, final int clickY,
            final Object item) {
        // Wraps the raw x/y into a Point so the callback-based overloads and this one share a
        // single implementation.
        Point coordinates = new Point(clickX, clickY);
        return showMainViewContextMenu(parent, v, coordinates, item);
    }

    /**
     * Shows a context menu on main view on single item clicked or long clicked
     *
     * @param parent    parent activity
     * @param v         view that invoked the menu
     * @param coordinates clicked coordinates
     * @param item      clicked on object. It can be either ModelTask, ModelInstance,
     *                  ModelNote, ModelContact or Integer
     *                  with julian day (which means that clicked on day view) or
     *                  GroupedListItem with cookie set to one of the previous objects.
     *
     * @return true if this menu was shown (have appropriate object selected) or false if
     *         menu was not shown.
     */
    public static boolean showMainViewContextMenu(
            final MainActivity parent, final View v, final Point coordinates,
            Object item) {

        // List rows arrive as GroupedListItem wrappers; unwrapping to the cookie lets the
        // instanceof chain below match the real model object, so a wrapped task gets the same menu
        // as a bare task.
        if(item instanceof GroupedListAdapter.GroupedListItem)
            item = ((GroupedListAdapter.GroupedListItem) item).mCookie;

        // labels and values must stay the same length and in the same order, because position i of
        // labels is the text for id i of values; every add to one list is paired with an add to
        // the other.
        ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
        ArrayList<Integer> values = new ArrayList<Integer>();
        Context ctx = parent;

        // Stays empty only if no branch sets it; every branch that reaches the popup assigns a
        // title, and the Integer and unknown branches return before it is used.
        CharSequence title = "";
        if(item instanceof ModelTask) {
            final ModelTask task = (ModelTask) item;

            labels.add(ctx.getString(R.string.menu_edit));
            values.add(R.id.MI_EDIT_TASK);
            labels.add(ctx.getString(R.string.menu_delete));
            values.add(R.id.MI_DELETE_TASK);
            labels.add(ctx.getString(R.string.menu_duplicate));
            values.add(R.id.MI_DUPLICATE);

            // The move entry opens the move flow; the next pair adds a second entry with a fixed
            // literal label, not a resource string, whose id MI_MOVE_TASK_TO_RELATIVE is handled
            // in the listener as a move relative to today.
            labels.add(ctx.getString(R.string.menu_move));
            values.add(R.id.MI_MOVE_TO);
            labels.add("2130837506~2130837542~2130837525~2130837523");
            values.add(R.id.MI_MOVE_TASK_TO_RELATIVE);

            // Only a top-level task (parent id 0) offers "new child", so a child task cannot get
            // children from this menu.
            if(task.mParentId == 0) {
                labels.add(ctx.getString(R.string.menu_new_child));
                values.add(R.id.MI_NEW_CHILD_TASK);
            }

            // A "-" label with id 0 is the separator convention used throughout; 0 matches no case
            // in any switch, so picking it does nothing.
            labels.add("-");
            values.add(0);
            labels.add(ctx.getString(R.string.menu_convert_to_event));
            values.add(R.id.MI_CONVERT_TO_EVENT);

            labels.add("-");
            values.add(0);
            // The label reflects the current state, so the same id MI_COMPLETE_TASK toggles
            // completion either way; the listener does not check the direction.
            labels.add(ctx.getString(task.isCompleted()? R.string.menu_unmark_completed :
                    R.string.menu_mark_completed));
            values.add(R.id.MI_COMPLETE_TASK);
            labels.add(ctx.getString(task.isStarred()? R.string.menu_set_starred_off :
                    R.string.menu_set_starred_on));
            values.add(R.id.MI_STARRED_TOGGLE);
            labels.add(ctx.getString(R.string.menu_set_tags));
            values.add(R.id.MI_EDIT_TAGS);
            labels.add(ctx.getString(R.string.menu_set_field));
            // MI_SUBMENU is not handled in the switch below; SetFieldMenuListener.hasSubmenu
            // claims it and supplies its entries.
            values.add(R.id.MI_SUBMENU);

            labels.add("-");
            values.add(0);
            labels.add(ctx.getString(R.string.menu_send));
            values.add(R.id.MI_SEND_MENU);

            title = task.getTitle();
        }
        else if(item instanceof ModelInstance) {
            // Event instances reuse the task ids for edit, delete, duplicate and move, so the
            // listener must branch on the model type first and then on the id.
            final ModelInstance event = (ModelInstance) item;

            labels.add(ctx.getString(R.string.menu_edit));
            values.add(R.id.MI_EDIT_TASK);
            labels.add(ctx.getString(R.string.menu_delete));
            values.add(R.id.MI_DELETE_TASK);
            labels.add(ctx.getString(R.string.menu_duplicate));
            values.add(R.id.MI_DUPLICATE);

            labels.add(ctx.getString(R.string.menu_move));
            values.add(R.id.MI_MOVE_TO);
            labels.add("2130837506~2130837542~2130837525~2130837523");
            values.add(R.id.MI_MOVE_TASK_TO_RELATIVE);

            // Events convert the other way, to a task, mirroring the task branch's
            // convert-to-event entry.
            labels.add("-");
            values.add(0);
            labels.add(ctx.getString(R.string.menu_convert_to_task));
            values.add(R.id.MI_CONVERT_TO_TASK);

            labels.add("-");
            values.add(0);
            // Copy and cut put the event into the activity clipboard; the day menu later offers
            // paste when the clipboard is not empty.
            labels.add(ctx.getString(R.string.menu_copy));
            values.add(R.id.MI_COPY_EVENT);
            labels.add(ctx.getString(R.string.menu_cut));
            values.add(R.id.MI_CUT_EVENT);

            labels.add("-");
            values.add(0);
            labels.add(ctx.getString(R.string.menu_set_tags));
            values.add(R.id.MI_EDIT_TAGS);
            labels.add(ctx.getString(R.string.menu_set_field));
            values.add(R.id.MI_SUBMENU);
            labels.add("-");
            values.add(0);
            labels.add(ctx.getString(R.string.menu_send));
            values.add(R.id.MI_SEND_MENU);

            title = event.getTitle();
        }
        else if(item instanceof ModelNote) {
            final ModelNote note = (ModelNote) item;

            // Notes get no move or convert entries; "pin to date" below is their only date-related
            // action.
            labels.add(ctx.getString(R.string.menu_edit));
            values.add(R.id.MI_EDIT_TASK);
            labels.add(ctx.getString(R.string.menu_delete));
            values.add(R.id.MI_DELETE_TASK);
            labels.add(ctx.getString(R.string.menu_duplicate));
            values.add(R.id.MI_DUPLICATE);
            labels.add("-");
            values.add(0);
            // As with tasks, the starred label follows the current state and a single id toggles
            // it.
            labels.add(ctx.getString(note.isStarred()?  R.string.menu_set_starred_off :
                    R.string.menu_set_starred_on));
            values.add(R.id.MI_STARRED_TOGGLE);
            labels.add(ctx.getString(R.string.menu_set_tags));
            values.add(R.id.MI_EDIT_TAGS);
            labels.add(ctx.getString(R.string.menu_set_field));
            values.add(R.id.MI_SUBMENU);
            labels.add(ctx.getString(R.string.menu_pin_to_date));
            values.add(R.id.MI_PIN_TO_DATE);
            labels.add("-");
            values.add(0);
            // Export is listed only for voice notes, so MI_EXPORT can reach the note handler only
            // for those.
            if(note.isVoiceNote()) {
                labels.add(ctx.getString(R.string.menu_export));
                values.add(R.id.MI_EXPORT);
            }
            labels.add(ctx.getString(R.string.menu_send));
            values.add(R.id.MI_SEND_MENU);

            title = note.getTitle();
        }
        else if(item instanceof ModelContact) {
            final ModelContact contact = (ModelContact) item;

            // Contacts have no "set field" submenu entry; SetFieldMenuListener returns null
            // submenus for them.
            labels.add(ctx.getString(R.string.menu_edit));
            values.add(R.id.MI_EDIT_TASK);
            labels.add(ctx.getString(R.string.menu_delete));
            values.add(R.id.MI_DELETE_TASK);
            labels.add(ctx.getString(R.string.menu_duplicate));
            values.add(R.id.MI_DUPLICATE);
            labels.add("-");
            values.add(0);
            // These create a new event or task tied to this contact, handled by
            // ActionEvent.newEvent and ActionTask.newTask overloads that take the contact.
            labels.add(ctx.getString(R.string.menu_new_event));
            values.add(R.id.MI_NEW_EVENT);
            labels.add(ctx.getString(R.string.menu_new_task));
            values.add(R.id.MI_NEW_TASK);
            labels.add("-");
            values.add(0);
            labels.add(ctx.getString(contact.isStarred()?  R.string.menu_set_starred_off :
                        R.string.menu_set_starred_on));
            values.add(R.id.MI_STARRED_TOGGLE);
            labels.add("-");
            values.add(0);
            labels.add(ctx.getString(R.string.menu_send));
            values.add(R.id.MI_SEND_MENU);

            // Preference "displayOrder" chooses the title form: 0 gives first-then-last name, any
            // other value gives last-then-first; the same title is later passed to contact delete.
            if(parent.getPrefs().getInt("displayOrder") == 0)
                title = contact.getFirstLastName();
            else
                title = contact.getLastFirstName();
        }
        else if(item instanceof Integer) {
            // A clicked day arrives as its julian day number; it is turned into a date and shown
            // through the day menu with no time part and duration -1, and the per-item popup is
            // skipped entirely.
            showDayContextMenu(parent, v, coordinates, UtilsDate.julianDayToDate((int) item));
            return true;
        }
        else {
            // Unknown item types show nothing, and the false result tells the caller no menu was
            // opened.
            return false;
        }

        // item was reassigned by the unwrap above, so final copies are needed for the anonymous
        // listener to capture it and the title.
        final Object finalItem = item;
        final CharSequence finalTitle = title;

        // The coordinates go through Utils.translateCoordinates with the invoking view and the
        // popup wrapper before the popup is placed with them.
        Utils.translateCoordinates(coordinates, v, parent.getPopupWrapper());
        // The listener extends SetFieldMenuListener with the unwrapped model, so ids this switch
        // does not handle (tags, submenu fields, send for non-contacts) still reach their actions
        // through super.itemSelected.
        PopupEngine.showPopupMenu(parent.getPopupWrapper(), title,
            Utils.toArrayCS(labels), Utils.toArrayInt(values), coordinates,
            PopupEngine.MenuDirection.UP_LEFT, new SetFieldMenuListener(parent, item) {

            // Dispatch is by model type first, then by id; each type's switch handles only the ids
            // that type's menu or its relative-move entry can produce.
            @Override
            public void itemSelected(int value) {
                if(finalItem instanceof ModelTask){
                    final ModelTask task = (ModelTask) finalItem;
                    switch (value) {
                        case R.id.MI_DELETE_TASK:
                            ActionTask.delete(parent.getPopupWrapper(), task, null);
                            break;

                        case R.id.MI_EDIT_TASK:
                            ActionTask.edit(parent, task.mId);
                            break;

                        case R.id.MI_COMPLETE_TASK:
                            // The callback runs after completion and flips the row's completed
                            // state on the invoking view only when that view is a TaskView; other
                            // views get no update from here.
                            ActionTask.completeFromMainView(parent, task, new Runnable() {
                                @Override
                                public void run() {
                                    if(v instanceof TaskView) {
                                        ((TaskView) v).toggleCompleted();
                                    }
                                }
                            });
                            break;

                        case R.id.MI_STARRED_TOGGLE:
                            ActionTask.toggleStarred(parent, task);
                            break;

                        case R.id.MI_NEW_CHILD_TASK:
                            ActionTask.newChild(parent, task);
                            break;

                        case R.id.MI_MOVE_TO:
                            ActionTask.move(parent, task);
                            break;

                        // Three relative-move ids share one path: all start from today and differ
                        // only in how many days are added before the move is processed.
                        case R.id.MI_MOVE_TASK_TO_RELATIVE:
                        case R.id.MI_MOVE_TASK_TO_RELATIVE_SMALL:
                        case R.id.MI_MOVE_TASK_TO_RELATIVE_IN_PANEL: {
                            Bundle bundle = new Bundle();
                            bundle.putString("cookie", task.getUniqueId());
                            // The base is today as given by UtilsDate.getToday; the plain
                            // MI_MOVE_TASK_TO_RELATIVE case adds nothing and moves the task to
                            // today.
                            Time time = new Time();
                            time.set(UtilsDate.getToday());
                            switch(value) {
                                // Adds one day; normalize further down carries an overflow into
                                // the next month, e.g. monthDay 31 of a 31-day month becomes day 1
                                // of the next month.
                                case R.id.MI_MOVE_TASK_TO_RELATIVE_SMALL:
                                    time.monthDay++;
                                    break;

                                // The do-while adds at least one day, so the target is always a
                                // later Monday: from a Wednesday it steps five times, and from a
                                // Monday it goes seven days ahead. normalize must run inside the
                                // loop because weekDay is recomputed only by normalize; without it
                                // the loop condition would never change.
                                case R.id.MI_MOVE_TASK_TO_RELATIVE_IN_PANEL:
                                    do {
                                        time.monthDay++;
                                        time.normalize(true);
                                    } while(time.weekDay != Time.MONDAY);
                                    break;
                            }
                            // normalize(true) returns the final millis, which is stored as "date1"
                            // next to the "cookie" unique id; processMove reads both keys from the
                            // bundle.
                            bundle.putLong("date1", time.normalize(true));
                            ActionTask.processMove(parent, bundle);
                            break;
                        }

                        // selectNDays supplies the chosen day count through the runnable's mCookie
                        // before run() is called.
                        case R.id.MI_SELECT_N_NEXT_DAYS:
                            ActionUtils.selectNDays(parent, new Utils.CookieRunnable() {
                                @Override
                                public void run() {
                                    // shift the task date by the selected number of days
                                    Time time = new Time();
                                    time.set(task.getDate());
                                    // The shift is from the task's own date, not from today; e.g.
                                    // monthDay 30 plus 5 gives 35, which normalize carries into
                                    // the following month.
                                    time.monthDay += (int) mCookie;
                                    Bundle bundle = new Bundle();
                                    bundle.putString("cookie", task.getUniqueId());
                                    bundle.putLong("date1", time.normalize(true));
                                    ActionTask.processMove(parent, bundle);
                                }
                            });
                            break;

                        // Duplicate creates a copy through ActionTask.copy; it is unrelated to the
                        // clipboard, which only event instances use here.
                        case R.id.MI_DUPLICATE: {
                            ActionTask.copy(parent, task);
                            break;
                        }

                        case R.id.MI_CONVERT_TO_EVENT:
                            ActionTask.convertToEvent(parent, task);
                            break;
                    }
                }
                else if(finalItem instanceof ModelInstance) {
                    // Event actions mirror the task ones but go through ActionEvent, and the
                    // relative and N-day moves use the event start time as their base.
                    final ModelInstance event = (ModelInstance) finalItem;
                    switch(value) {
                        case R.id.MI_DELETE_TASK:
                            ActionEvent.delete(parent.getPopupWrapper(), event, null);
                            break;

                        case R.id.MI_EDIT_TASK:
                            ActionEvent.edit(parent, event);
                            break;

                        case R.id.MI_MOVE_TO:
                            ActionEvent.move(parent, event);
                            break;

                        // Same relative-move arithmetic as the task branch: today, tomorrow, or
                        // the next Monday strictly after today, then ActionEvent.processMove.
                        case R.id.MI_MOVE_TASK_TO_RELATIVE:
                        case R.id.MI_MOVE_TASK_TO_RELATIVE_SMALL:
                        case R.id.MI_MOVE_TASK_TO_RELATIVE_IN_PANEL: {
                            Bundle bundle = new Bundle();
                            bundle.putString("cookie", event.getUniqueId());
                            Time time = new Time();
                            time.set(UtilsDate.getToday());
                            switch(value) {
                                case R.id.MI_MOVE_TASK_TO_RELATIVE_SMALL:
                                    time.monthDay++;
                                    break;

                                case R.id.MI_MOVE_TASK_TO_RELATIVE_IN_PANEL:
                                    do {
                                        time.monthDay++;
                                        time.normalize(true);
                                    } while(time.weekDay != Time.MONDAY);
                                    break;
                            }
                            bundle.putLong("date1", time.normalize(true));
                            ActionEvent.processMove(parent, bundle);
                            break;
                        }

                        case R.id.MI_SELECT_N_NEXT_DAYS:
                            ActionUtils.selectNDays(parent, new Utils.CookieRunnable() {
                                @Override
                                public void run() {
                                    // shift the event start by the selected number of days
                                    Time time = new Time();
                                    // The base is the instance start millis, so the time of day is
                                    // kept and only the date shifts by mCookie days.
                                    time.set(event.getStartMillis());
                                    time.monthDay += (int) mCookie;
                                    Bundle bundle = new Bundle();
                                    bundle.putString("cookie", event.getUniqueId());
                                    bundle.putLong("date1", time.normalize(true));
                                    ActionEvent.processMove(parent, bundle);
                                }
                            });
                            break;

                        // A clipboard entry pairs a flag with the event unique id; true marks a
                        // cut and false a copy. updateClipboard is called after each change so the
                        // clipboard view reflects the new entry.
                        case R.id.MI_CUT_EVENT:
                            parent.getClipboard().add(new ParcelablePair<Boolean, String>(true,
                                    Boolean.class, event.getUniqueId(), String.class));
                            parent.updateClipboard();
                            break;

                        // Same entry shape as cut but with false, so the later paste can tell the
                        // two apart.
                        case R.id.MI_COPY_EVENT:
                            parent.getClipboard().add(new ParcelablePair<Boolean, String>(false,
                                    Boolean.class, event.getUniqueId(), String.class));
                            parent.updateClipboard();
                            break;

                        // Conversion is delegated whole to ActionEvent.convertToTask with the
                        // instance object.
                        case R.id.MI_CONVERT_TO_TASK:
                            ActionEvent.convertToTask(parent, event);
                            break;

                        case R.id.MI_DUPLICATE:
                            ActionEvent.copy(parent, event);
                            break;
                    }
                }
                else if(finalItem instanceof ModelNote) {
                    // Notes are edited by id, while tags, folder, account and note text go through
                    // SetFieldMenuListener via super.
                    final ModelNote note = (ModelNote) finalItem;
                    switch(value) {
                        case R.id.MI_EDIT_TASK:
                            ActionNote.edit(parent, note.mId);
                            break;

                        case R.id.MI_DELETE_TASK:
                            ActionNote.delete(parent.getPopupWrapper(), note, null);
                            break;

                        case R.id.MI_PIN_TO_DATE:
                            ActionNote.pin(parent, note);
                            break;

                        case R.id.MI_DUPLICATE:
                            ActionNote.copy(parent, note);
                            break;

                        case R.id.MI_STARRED_TOGGLE:
                            ActionNote.toggleStarred(parent, note);
                            break;

                        case R.id.MI_EXPORT:
                            ActionNote.exportToFile(parent, note);
                            break;
                    }
                }
                else if(finalItem instanceof ModelContact) {
                    // Contacts handle send here because SetFieldMenuListener's send case covers
                    // only instances, tasks and notes.
                    final ModelContact contact = (ModelContact) finalItem;
                    switch(value) {
                        case R.id.MI_SEND_MENU:
                            ActionContact.send(parent, contact);
                            break;

                        // Delete takes the contact id and the title computed above, shown in the
                        // chosen name order.
                        case R.id.MI_DELETE_TASK:
                            ActionContact.delete(parent.getPopupWrapper(), contact.mId,
                                    finalTitle.toString(), null);
                            break;

                        case R.id.MI_EDIT_TASK:
                            ActionContact.edit(parent, contact);
                            break;

                        case R.id.MI_STARRED_TOGGLE:
                            ActionContact.toggleStarred(parent, contact);
                            break;

                        case R.id.MI_DUPLICATE:
                            ActionContact.copy(parent, contact);
                            break;

                        case R.id.MI_NEW_EVENT:
                            ActionEvent.newEvent(parent, contact);
                            break;

                        case R.id.MI_NEW_TASK:
                            ActionTask.newTask(parent, contact);
                            break;
                    }
                }
                // Always called, after the per-type switch, so shared ids reach
                // SetFieldMenuListener; no id is handled by both, since the per-type cases and the
                // shared cases do not overlap for any type.
                super.itemSelected(value);
            }
        });

        // Reaching here means a model menu was handed to PopupEngine; the result does not depend
        // on whether the user picks anything.
        return true;
    }

    /**
     * Shows day context menu when user clicks near or on empty place in
     * XDay main view. Allows user to create new event etc...
     * @param parent    parent
     * @param v         view that received on click
     * @param coordinates  clicked coordinates
     * @param date      date that was clicked
     */
    public static void showDayContextMenu(final MainActivity parent, final View v,
            final Point coordinates, final long date) {
        // No time part is known, so apiAvailable is false and duration -1 is passed on.
        showDayContextMenu(parent, v, coordinates, date, false, -1);
    }

    /**
     * Shows day context menu when user clicks near or on empty place in
     * XDay main view. Allows user to create new event etc...
     *
     * @param parent    parent
     * @param v         view that received on click
     * @param coordinates  clicked coordinates
     * @param date      date that was clicked (time part can be filled out as well)
     * @param apiAvailable - if true then there is a time in date param, otherwise there is not
     * @param duration  duration passed on to the new event or task
     */
    public static void showDayContextMenu(final MainActivity parent, final View v,
            final Point coordinates, final long date, final boolean apiAvailable,
            final int duration) {
        ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
        ArrayList<Integer> values = new ArrayList<Integer>();
        Context ctx = parent;
        // Stays -1 unless the main view is the XDay view, which keeps the "open on top" entry out
        // of every other view.
        int dayIndex = -1;
        BaseMainView mainView = parent.getMainView();
        if(mainView instanceof MainViewXDay) {
            // The date is converted to a julian day so the XDay view can locate it among its
            // displayed days.
            dayIndex = ((MainViewXDay) mainView).getDayIndex(UtilsDate.getJulianDay(date));
        }

        labels.add(ctx.getString(R.string.menu_new_event));
        values.add(R.id.MI_NEW_EVENT);
        // "New task" appears only when the activity allows tasks to be displayed; "new event" is
        // always offered.
        if(parent.isTaskDisplayAllowed()) {
            labels.add(ctx.getString(R.string.menu_new_task));
            values.add(R.id.MI_NEW_TASK);
        }

        // Paste and clear are shown only while the clipboard has entries, so MI_PASTE never runs
        // on an empty clipboard from this menu.
        if(parent.getClipboard().size() != 0) {
            labels.add("-");
            values.add(0);
            labels.add(ctx.getString(R.string.menu_paste));
            values.add(R.id.MI_PASTE);
            labels.add(ctx.getString(R.string.menu_clear_clipboard));
            values.add(R.id.MI_CLEAR_CLIPBOARD);
        }

        // Requires the XDay view, an index above 0 so the first displayed day gets no entry, and
        // preference "xdayWeekStart" equal to 0.
        if( (dayIndex > 0) &&
            Prefs.getInstance(ctx).getInt("xdayWeekStart") == 0) {
            labels.add("-");
            values.add(0);
            labels.add(ctx.getString(R.string.menu_open_on_top));
            values.add(R.id.MI_OPEN_ON_TOP);
        }

        Utils.translateCoordinates(coordinates, v, parent.getPopupWrapper());
        // The title is the medium date string, followed by hours and minutes only when
        // apiAvailable says date carries a time.
        PopupEngine.showPopupMenu(parent.getPopupWrapper(),
                UtilsDate.dateToMediumString(ctx, date) + (apiAvailable? " " +
                    UtilsDate.dateToHoursMinutesStr(ctx, date) : ""),
                Utils.toArrayCS(labels), Utils.toArrayInt(values), coordinates,
                PopupEngine.MenuDirection.UP_LEFT, new PopupEngine.BasicMenuListener() {
                    @Override
                    public void itemSelected(int value) {
                        // -1 means no time of day; otherwise minutes since midnight, e.g. 14:30
                        // gives 14 * 60 + 30 = 870.
                        int timeMinutes = -1;
                        if(apiAvailable) {
                            Time time = new Time();
                            time.set(date);
                            // Read from the same date value as the title, so the new item's time
                            // matches what the header showed.
                            timeMinutes = time.hour * 60 + time.minute;
                        }
                        switch(value) {
                            case R.id.MI_NEW_EVENT:
                                ActionEvent.newEvent(parent, UtilsDate.getJulianDay(date), timeMinutes,
                                        duration);
                                break;

                            case R.id.MI_NEW_TASK:
                                ActionTask.newTask(parent, UtilsDate.getJulianDay(date), timeMinutes,
                                        duration);
                                break;

                            case R.id.MI_PASTE:
                                // Paste goes to the clicked day and, when known, its time;
                                // ActionEvent.doPaste reads the clipboard entries itself.
                                ActionEvent.doPaste(parent, UtilsDate.getJulianDay(date), timeMinutes);
                                break;

                            case R.id.MI_CLEAR_CLIPBOARD:
                                // Clearing is followed by updateClipboard so the clipboard view
                                // updates, the same pairing used by cut and copy.
                                parent.getClipboard().clear();
                                parent.updateClipboard();
                                break;

                            case R.id.MI_OPEN_ON_TOP:
                                // Makes the clicked julian day the current day of the main
                                // activity.
                                parent.switchCurrentDay(UtilsDate.getJulianDay(date));
                                break;
                        }
                    }
                });
    }

    /**
     * Shows context menu for clipboard view
     *
     * @param parent    parent activity
     * @param v         clipboard views
     * @param coordinates  coordinates
     * @return true if this context menu was shown or false if the clipboard is empty
     */
    public static boolean showClipboardContextMenu(
            final MainActivity parent, final View v, final Point coordinates) {
        // With an empty clipboard no menu is shown and false tells the caller so.
        if(parent.getClipboard().size() == 0)
            return false;

        // Here the list named values carries the label strings and labels carries the ids; the
        // call below passes them in the right order.
        ArrayList<CharSequence> values = new ArrayList<CharSequence>();
        ArrayList<Integer> labels = new ArrayList<Integer>();
        Context ctx = parent;

        values.add(ctx.getString(R.string.menu_clear_clipboard));
        labels.add(R.id.MI_CLEAR_CLIPBOARD);
        Utils.translateCoordinates(coordinates, v, parent.getPopupWrapper());
        // A null title shows the menu without a header; the single entry clears the clipboard.
        PopupEngine.showPopupMenu(parent.getPopupWrapper(), null,
                Utils.toArrayCS(values), Utils.toArrayInt(labels), coordinates,
                PopupEngine.MenuDirection.UP_LEFT, new PopupEngine.BasicMenuListener() {
            @Override
            public void itemSelected(int value) {
                switch(value) {
                    case R.id.MI_CLEAR_CLIPBOARD:
                        parent.getClipboard().clear();
                        parent.updateClipboard();
                        break;
                }
            }
        });

        return true;
    }

    /**
     * Menu listener that provides the "set field" submenu and handles the field
     * editing and send actions for tasks, events and notes.
     */
    public static class SetFieldMenuListener extends PopupEngine.BasicMenuListener {

        /**
         * Activity passed to every action call and used to read preferences for the submenu
         * layout.
         */
        Activity mRoot;
        /**
         * The unwrapped clicked object; its runtime type picks both the submenu layout and which
         * action class a field edit goes to.
         */
        Object mModel;

        public SetFieldMenuListener(Activity root, Object model) {
            super();
            mRoot = root;
            mModel = model;
        }

        @Override
        public boolean hasSubmenu(int value) {
            // Only MI_SUBMENU opens a submenu; PopupEngine asks for values and labels with this
            // same id.
            return value == R.id.MI_SUBMENU;
        }

        @Override
        public int[] getSubmenuValues(int value) {
            if(value == R.id.MI_SUBMENU) {
                // getSubmenuValues and getSubmenuLabels must return arrays of equal length in
                // matching order for each model type, or entries would get the wrong labels:
                // instances have 6, notes 4, tasks 11 or 15.
                if(mModel instanceof ModelInstance)
                   return new int[] {R.id.MI_EDIT_TAGS, R.id.MI_EDIT_ALARMS,
                        R.id.MI_EDIT_CALENDAR, R.id.MI_EDIT_NOTE, R.id.MI_EDIT_ICON,
                        R.id.MI_EDIT_COLOR};
                else if(mModel instanceof ModelTask) {
                    // Preference "taskImportance" equal to 1 adds the letter and digit importance
                    // entries, set off by two 0 separators, giving 15 entries instead of 11.
                    if(Prefs.getInstance(mRoot).getInt("taskImportance") == 1) {
                        return new int[] {R.id.MI_EDIT_TAGS, R.id.MI_EDIT_ALARMS,
                            R.id.MI_EDIT_FOLDER, R.id.MI_EDIT_CONTEXT,
                            R.id.MI_EDIT_ACTION, R.id.MI_EDIT_PARENT, 0,
                            R.id.MI_EDIT_IMPORTANCE, R.id.MI_EDIT_IMPORTANCE_LETTER,
                            R.id.MI_EDIT_IMPORTANCE_DIGIT, 0, R.id.MI_EDIT_ACCOUNT,
                            R.id.MI_EDIT_NOTE, R.id.MI_EDIT_ICON, R.id.MI_EDIT_COLOR};

                    }
                    else {
                        // Without that preference importance is a single entry and there are no
                        // separators.
                        return new int[] {R.id.MI_EDIT_TAGS, R.id.MI_EDIT_ALARMS,
                            R.id.MI_EDIT_FOLDER, R.id.MI_EDIT_CONTEXT, R.id.MI_EDIT_ACTION,
                            R.id.MI_EDIT_PARENT, R.id.MI_EDIT_IMPORTANCE, R.id.MI_EDIT_ACCOUNT,
                            R.id.MI_EDIT_NOTE, R.id.MI_EDIT_ICON, R.id.MI_EDIT_COLOR};
                    }
                }
                else if(mModel instanceof ModelNote) {
                    // Notes get only tags, folder, account and note text; no alarms, icon or
                    // color.
                    return new int[] {R.id.MI_EDIT_TAGS, R.id.MI_EDIT_FOLDER, R.id.MI_EDIT_ACCOUNT,
                            R.id.MI_EDIT_NOTE};
                }
            }

            // Contacts and any other type get no submenu entries.
            return null;
        }

        @Override
        public CharSequence[] getSubmenuLabels(int value) {
            if(value == R.id.MI_SUBMENU) {
                // Label ids follow the value ids one to one; a 0 in the tasks' array sits at the
                // same position as the 0 separator in the values array.
                if(mModel instanceof ModelInstance)
                   return UtilsText.getStringArray(mRoot,
                           new int[] {
                               R.string.menu_tags, R.string.menu_alarm,
                               R.string.menu_calendar, R.string.menu_note,
                               R.string.menu_icon, R.string.menu_color});
                else if(mModel instanceof ModelTask) {
                    // Must test the same preference as getSubmenuValues so both arrays use the
                    // same layout.
                    if(Prefs.getInstance(mRoot).getInt("taskImportance") == 1) {
                        return UtilsText.getStringArray(mRoot,
                                new int[] {R.string.menu_tags, R.string.menu_alarm,
                                   R.string.menu_folder, R.string.menu_context,
                                   R.string.menu_action, R.string.menu_parent, 0,
                                   R.string.menu_importance, R.string.menu_importance_letter,
                                   R.string.menu_importance_digit, 0, R.string.menu_account,
                                   R.string.menu_note, R.string.menu_icon,
                                   R.string.menu_color});

                    }
                    else {
                        return UtilsText.getStringArray(mRoot, new int[] {
                                R.string.menu_tags, R.string.menu_alarm,
                                R.string.menu_folder, R.string.menu_context,
                                R.string.menu_action, R.string.menu_parent,
                                R.string.menu_importance, R.string.menu_account,
                                R.string.menu_note, R.string.menu_icon,
                                R.string.menu_color});
                    }
                }
                else if(mModel instanceof ModelNote) {
                    return UtilsText.getStringArray(mRoot, new int[] {
                            R.string.menu_tags, R.string.menu_folder,
                            R.string.menu_account, R.string.menu_note});
                }
            }
            // Matches getSubmenuValues returning null for the same inputs.
            return null;
        }

        @Override
        public void itemSelected(int value) {
            // Each case checks the model type and does nothing when no branch matches, e.g.
            // MI_EDIT_CONTEXT on a note or MI_EDIT_COLOR on a contact.
            switch(value) {
                case R.id.MI_EDIT_TAGS:
                    if(mModel instanceof ModelTask) {
                        ActionTask.editTags(mRoot, (ModelTask) mModel);
                    }
                    else if(mModel instanceof ModelInstance) {
                        ActionEvent.editTags(mRoot, (ModelInstance) mModel);
                    }
                    else if(mModel instanceof ModelNote) {
                        ActionNote.editTags(mRoot, (ModelNote) mModel);
                    }
                    // Tags are the only field here with an action for all three types that have a
                    // submenu.
                    break;

                case R.id.MI_EDIT_ALARMS:
                    if(mModel instanceof ModelTask) {
                        ActionTask.editAlarms(mRoot, (ModelTask) mModel);
                    }
                    else if(mModel instanceof ModelInstance) {
                        ActionEvent.editAlarms(mRoot, (ModelInstance) mModel);
                    }
                    break;

                case R.id.MI_EDIT_FOLDER:
                    if(mModel instanceof ModelTask) {
                        ActionTask.editFolder(mRoot, (ModelTask) mModel);
                    }
                    else if(mModel instanceof ModelNote) {
                        ActionNote.editFolder(mRoot, (ModelNote) mModel);
                    }
                    break;

                // Context, action, parent and the importance variants exist only for tasks,
                // matching the task-only submenu entries.
                case R.id.MI_EDIT_CONTEXT:
                    if(mModel instanceof ModelTask) {
                        ActionTask.editContext(mRoot, (ModelTask) mModel);
                    }
                    break;

                case R.id.MI_EDIT_ACTION:
                    if(mModel instanceof ModelTask) {
                        ActionTask.editAction(mRoot, (ModelTask) mModel);
                    }
                    break;

                case R.id.MI_EDIT_PARENT:
                    if(mModel instanceof ModelTask) {
                        ActionTask.editParent(mRoot, (ModelTask) mModel);
                    }
                    break;

                case R.id.MI_EDIT_IMPORTANCE:
                    if(mModel instanceof ModelTask) {
                        ActionTask.editImportance(mRoot, (ModelTask) mModel);
                    }
                    break;

                case R.id.MI_EDIT_IMPORTANCE_LETTER:
                    if(mModel instanceof ModelTask) {
                        ActionTask.editImportanceLetter(mRoot, (ModelTask) mModel);
                    }
                    break;

                case R.id.MI_EDIT_IMPORTANCE_DIGIT:
                    if(mModel instanceof ModelTask) {
                        ActionTask.editImportanceDigit(mRoot, (ModelTask) mModel);
                    }
                    break;

                case R.id.MI_EDIT_ACCOUNT:
                    if(mModel instanceof ModelTask) {
                        ActionTask.editAccount(mRoot, (ModelTask) mModel);
                    }
                    else if(mModel instanceof ModelNote) {
                        ActionNote.editAccount(mRoot, (ModelNote) mModel);
                    }
                    break;

                // Calendar applies only to event instances, as only their submenu lists it.
                case R.id.MI_EDIT_CALENDAR:
                    if(mModel instanceof ModelInstance) {
                        ActionEvent.editCalendar(mRoot, (ModelInstance) mModel);
                    }
                    break;

                case R.id.MI_EDIT_NOTE:
                    if(mModel instanceof ModelTask) {
                        ActionTask.editNote(mRoot, (ModelTask) mModel);
                    }
                    else if(mModel instanceof ModelInstance) {
                        ActionEvent.editNote(mRoot, (ModelInstance) mModel);
                    }
                    else if(mModel instanceof ModelNote) {
                        ActionNote.editNote(mRoot, (ModelNote) mModel);
                    }
                    break;

                case R.id.MI_EDIT_ICON:
                    if(mModel instanceof ModelInstance) {
                        ActionEvent.editIcon(mRoot, (ModelInstance) mModel);
                    }
                    else if(mModel instanceof ModelTask) {
                        ActionTask.editIcon(mRoot, (ModelTask) mModel);
                    }
                    break;

                case R.id.MI_EDIT_COLOR:
                    if(mModel instanceof ModelInstance) {
                        ActionEvent.editColor(mRoot, (ModelInstance) mModel);
                    }
                    else if(mModel instanceof ModelTask) {
                        ActionTask.editColor(mRoot, (ModelTask) mModel);
                    }
                    break;

                // Sends a task, event or note; contacts are sent from the main menu listener, so
                // this case ignores them.
                case R.id.MI_SEND_MENU:
                    if(mModel instanceof ModelInstance) {
                        ActionEvent.send(mRoot, (ModelInstance) mModel);
                    }
                    else if(mModel instanceof ModelTask) {
                        ActionTask.send(mRoot, (ModelTask) mModel);
                    }
                    else if(mModel instanceof ModelNote) {
                        ActionNote.send(mRoot, (ModelNote) mModel);
                    }
                    break;
            }
        }
    }
}
