/*
 * Turns a multi-selection of tasks, calendar instances, contacts and notes held by MainActivity
 * into menu entries and bulk edits. setupMultiselectMenu builds the top-level menu from a count of
 * selected model classes, and getSubmenuLabels and getSubmenuValues build the matching "set field"
 * submenu as parallel arrays. processMultiselectMenuCommand sorts the selected ids into per-type
 * lists and sends each list to the matching ActionTask, ActionEvent, ActionContact or ActionNote
 * call. Calendar instances go through ActionEvent.confirmRecur before any change, and the other
 * types are changed inside the same callback so that all of them are applied together.
 */
package net.ixsaza.pi3.actions;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.HashMap;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.ListDialog;
import net.ixsaza.pi3.controls.activities.ColorSelectionActivity;
import net.ixsaza.pi3.controls.activities.IconSelectionActivity;
import net.ixsaza.pi3.controls.date.DateTimeSelectionActivity;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelContact;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.ParcelablePair;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsText;

public class ActionMultiselect {
	
	// PROCESS MULTISELECTED ITEMS
	public static boolean hasSubmenu(final int command) {
		return command == R.id.menu_set_field;
	}

	/**
	 * The submenu depends on how many model classes are selected. It returns null for an empty
	 * selection, for three or more classes, or for one unrecognised class. Index i of this array
	 * must stay paired with index i of getSubmenuValues, including the 0 entries.
	 */
	public static CharSequence[] getSubmenuLabels(final MainActivity root, final int command) {
		final HashMap<String, Integer> classTypes = root.countMultiselectItemTypes();
		if (classTypes.size() != 0) {
			if (classTypes.size() == 1) {
				final String desc = classTypes.keySet().iterator().next();
				if (desc.equals(ModelInstance.class.getName())) {
					return UtilsText.getStringArray(root, new int[] { R.string.menu_tags, R.string.menu_calendar, R.string.menu_icon, R.string.menu_color});
				} else if (desc.equals(ModelTask.class.getName())) {			
					// When taskImportance is 1, three importance entries are shown between two 0
					// entries, giving 15 items instead of 11. The same 0 positions appear in
					// getSubmenuValues so that labels and ids stay aligned.
					if (Prefs.getInstance(root).getInt("taskImportance") == 1) {
						return UtilsText.getStringArray(root, new int[] { R.string.menu_completed, R.string.menu_starred, R.string.menu_tags, R.string.menu_folder, R.string.menu_context, R.string.menu_action, R.string.menu_parent, 0, R.string.menu_importance, R.string.menu_importance_letter, R.string.menu_importance_digit, 0, R.string.menu_account, R.string.menu_icon, R.string.menu_color} );
					} else {
						return UtilsText.getStringArray(root, new int[] { R.string.menu_completed, R.string.menu_starred, R.string.menu_tags, R.string.menu_folder, R.string.menu_context, R.string.menu_action, R.string.menu_parent, R.string.menu_importance, R.string.menu_account, R.string.menu_icon, R.string.menu_color} );
					}
				} else if (desc.equals(ModelContact.class.getName())) {
					return UtilsText.getStringArray(root, new int[] { R.string.menu_starred});
				} else if (desc.equals(ModelNote.class.getName())) {
					return UtilsText.getStringArray(root, new int[] { R.string.menu_starred, R.string.menu_tags, R.string.menu_folder, R.string.menu_account});
				}
			} else if (classTypes.size() == 2) {
				// With exactly two classes, only tags, icon and colour are offered.
				return UtilsText.getStringArray(root, new int[] { R.string.menu_tags, R.string.menu_icon, R.string.menu_color});
			}
		}
		return null;
	}

	/**
	 * This mirrors getSubmenuLabels branch for branch, so any entry added to one must be added to
	 * the other at the same index.
	 */
	public static int[] getSubmenuValues(final MainActivity root, final int command) {
		final HashMap<String, Integer> classTypes = root.countMultiselectItemTypes();
		if (classTypes.size() != 0) {
			if (classTypes.size() == 1) {
				final String desc = classTypes.keySet().iterator().next();
				if (desc.equals(ModelInstance.class.getName())) {
					return new int[] { R.id.menu_set_tags, R.id.menu_calendar, R.id.menu_set_icon, R.id.menu_set_color};
				} else if (desc.equals(ModelTask.class.getName())) {			
					if (Prefs.getInstance(root).getInt("taskImportance") == 1) {
						return new int[] { R.id.menu_completed, R.id.menu_starred, R.id.menu_set_tags, R.id.menu_folder, R.id.menu_context, R.id.menu_action, R.id.menu_parent, 0, R.id.menu_importance, R.id.menu_importance_letter, R.id.menu_importance_digit, 0, R.id.menu_account, R.id.menu_set_icon, R.id.menu_set_color} ;
					} else {
						return new int[] { R.id.menu_completed, R.id.menu_starred, R.id.menu_set_tags, R.id.menu_folder, R.id.menu_context, R.id.menu_action, R.id.menu_parent, R.id.menu_importance, R.id.menu_account, R.id.menu_set_icon, R.id.menu_set_color} ;
					}
				} else if (desc.equals(ModelContact.class.getName())) {
					return new int[] { R.id.menu_starred};
				} else if (desc.equals(ModelNote.class.getName())) {
					return new int[] { R.id.menu_starred, R.id.menu_set_tags, R.id.menu_folder, R.id.menu_account};
				}
			} else if (classTypes.size() == 2) {
				return new int[] { R.id.menu_set_tags, R.id.menu_set_icon, R.id.menu_set_color};
			}
		}
		return null;
	}

	/**
	 * The method appends to the caller's two lists in step, so each label has the command at the
	 * same index. An empty classTypes map still gets "select all".
	 */
	public static void setupMultiselectMenu(final Context context, final HashMap<String, Integer> classTypes, final ArrayList<CharSequence> newMenuLabels, final ArrayList<Integer> newMenuCommands) {
		if (classTypes.size() != 0) {
			newMenuLabels.add(context.getText(R.string.menu_delete));
			newMenuCommands.add(R.id.menu_delete);

			// Move is left out when contacts are selected. For example, tasks plus notes gives
			// delete, move, the multi-move row, tags, and then select all; "set field" is dropped
			// because notes are present.
			if (classTypes.size() <= 3 && !classTypes.containsKey(ModelContact.class.getName())) {
				newMenuLabels.add(context.getText(R.string.menu_move));
				newMenuCommands.add(R.id.menu_move);
				// drawable resource ids joined by '~'
				newMenuLabels.add("2130837506~2130837542~2130837525~2130837523");
				newMenuCommands.add(R.id.menu_move_multi);
			} 

			// Tags are offered for any single class, and for mixed selections only when no
			// contacts are included.
			if (classTypes.size() == 1 || !classTypes.containsKey(ModelContact.class.getName())) {
				newMenuLabels.add(context.getText(R.string.menu_set_tags));
				newMenuCommands.add(R.id.menu_set_tags);
			}

			// "Set field" is offered only when there is a single class, or a mix with neither
			// contacts nor notes. The null label paired with command 0 marks the separator that
			// follows it.
			if (classTypes.size() == 1 || (!classTypes.containsKey(ModelContact.class.getName()) && !classTypes.containsKey(ModelNote.class.getName()))) {
				newMenuLabels.add(context.getText(R.string.menu_set_field));
				newMenuCommands.add(R.id.menu_set_field);
				// add a separator
				newMenuLabels.add((String) null);
				newMenuCommands.add(0);
			}
		}

		newMenuLabels.add(context.getText(R.string.menu_select_all));
		newMenuCommands.add(R.id.menu_select_all);
	}

	/**
	 * "Select all" is handled first and returns early. Every other command first splits the
	 * current selection by class, and most of them hand onChange to the action so it runs after
	 * the change.
	 */
	public static void processMultiselectMenuCommand(final MainActivity root, final int command, final Runnable onChange) {
		if (command == R.id.menu_select_all) {
			ArrayList<BaseModel> allItems;
			// Search results, when present, take precedence over the main view as the source of
			// all models.
			if (root.getSearchControls() != null) {
				allItems = root.getSearchControls().getAllModels();
			} else {
				allItems = root.getMainView().getAllModels();
			}
			for (final BaseModel model : allItems) {
				final ParcelablePair<String, String> cur = new ParcelablePair<String, String>(model.getClass().getName(), String.class, model.getUniqueId(), String.class);
				// contains stops duplicates, so items that are already selected are not added
				// twice.
				if (!root.getMultiselectedItems().contains(cur)) {
					root.getMultiselectedItems().add(cur);
				}
			}
			root.updateViewButtons();
			// The event code and the two refresh calls follow the selection change so that buttons
			// and overlays show the new count.
			root.getController().sendEvent(root, 4096L);
			root.refreshOverlays();
			return;
		}
						
		// separate the selected tasks from the calendar instances
		final ArrayList<String> tasks = new ArrayList<String>();
		final ArrayList<String> instances = new ArrayList<String>();
		final ArrayList<String> contacts = new ArrayList<String>();
		final ArrayList<String> notes = new ArrayList<String>();
		// Each pair holds a class name and a unique id. Pairs whose class matches none of the four
		// model types are dropped here.
		for (final ParcelablePair<String, String> item : root.getMultiselectedItems()) {
			if (isTask(item.first)) {
				tasks.add(item.second);
			} else if (isInstance(item.first)) {
				instances.add(item.second);
			} else if (isContact(item.first)) {		
				contacts.add(item.second);
			} else if (isNote(item.first)) {		
				notes.add(item.second);
			}
		}

		switch (command) {
		case R.id.menu_move:
			// move the selected items
			final Intent i = new Intent(root, DateTimeSelectionActivity.class);
			i.putExtra("mode", 4);
			// An empty date is allowed only when no calendar instances are selected.
			i.putExtra("allowEmpty", instances.size() == 0);
			i.putExtra("date1", System.currentTimeMillis());
			// The chosen date comes back through the standard activity-result path under request
			// code 127.
			root.startActivityForResult(i, 127);
			break;

		case R.id.menu_delete:
			final Context context = root;
			final String title = context.getString(R.string.title_delete_items);
			final String message = String.format(context.getString(R.string.message_confirm_items_delete_template),
					root.getMultiselectedItems().size());

			ActionUtils.actionConfirmation(context, "confirmDeleteMulti", title, message,
					new Runnable() {
						public void run() {
							// confirmRecur fills exceptions from the selected instances. Its
							// CookieRunnable then receives mCookie, which is cast to Integer and
							// passed on to ActionEvent. Only event deletions report an error
							// count.
							final ArrayList<ModelInstance> exceptions = new ArrayList<ModelInstance>();
							ActionEvent.confirmRecur(root, instances, exceptions, new Utils.CookieRunnable() {
								public void run() {
									ActionTask.justDelete(root, tasks);
									final int nErrors = ActionEvent.justDelete(root, exceptions, (Integer) mCookie);
									ActionContact.justDelete(root, contacts);
									ActionNote.justDelete(root, notes);
									if (nErrors != 0) {
										Utils.showOkDialog(context, R.string.title_cannot_delete, String.format(context.getString(R.string.message_cannot_delete_n_items), nErrors));
									}
									if (onChange != null) onChange.run();
								}}, 1);
						}
					});
			break;

		case R.id.menu_set_tags:
			// selectTags fills selected before it invokes the runnable, so that list holds the
			// chosen tag ids when the updates run. Contacts are not given tags.
			final ArrayList<Long> selected = new ArrayList<Long>();
			ActionUtils.selectTags(root, selected, new Runnable() {
				public void run() {
					final ArrayList<ModelInstance> exceptions = new ArrayList<ModelInstance>();
					ActionEvent.confirmRecur(root, instances, exceptions, new Utils.CookieRunnable() {
						public void run() {
							// set the modified tags
							ActionTask.setTags(root, tasks, selected);
							final int nErrors = ActionEvent.setTags(root, exceptions, selected, (Integer) mCookie);
							ActionNote.setTags(root, notes, selected);
							if (nErrors != 0) {
								Utils.showOkDialog(root, R.string.title_cannot_set_tags, String.format(root.getString(R.string.message_cannot_set_tags_for_n_items), nErrors));
							}
							if (onChange != null) onChange.run();
						}}, 2);
				}});
			break;

		case R.id.menu_calendar:
			ActionEvent.setCalendar(root, instances, onChange);
			break;

		case R.id.menu_starred:
			final Resources res = root.getResources();
			final CharSequence items[] = UtilsText.getStringArray(root, new int[] { R.string.label_off, R.string.label_on });
			final Drawable[] icons = { res.getDrawable(R.drawable.icon_starred_off),
					res.getDrawable(R.drawable.icon_starred)};
			// The values { 0, 1 } map off to 0 and on to 1, and that value is passed straight to
			// the setStarred calls for each type.
			ListDialog.selectItem(root, R.string.title_set_starred, 0, items, icons, new int[] { 0, 1 }, new ListDialog.OnItemSelected() {
				public void onItemSelected(int constant) {
					ActionTask.setStarred(root, tasks, constant);
					ActionContact.setStarred(root, contacts, constant);
					ActionNote.setStarred(root, notes, constant);
					if (onChange != null) onChange.run();
				}});
			break;

		case R.id.menu_completed:
			// Only tasks can be completed, so any other selected types are unaffected.
			ListDialog.simpleSelectItem(root, R.string.title_set_completed, 0, UtilsText.getStringArray(root, new int[] { R.string.label_off, R.string.label_on }), null, new ListDialog.OnItemSelected() {
				public void onItemSelected(int constant) {
					ActionTask.setCompleted(root, tasks, constant);
					if (onChange != null) onChange.run();
				}});
			break;

		case R.id.menu_folder:
			// If both tasks and notes were selected, only the tasks would get the folder. The
			// submenu offers this entry only for a single class, though.
			if (tasks.size() != 0) {
				ActionTask.setFolder(root, tasks, onChange);
			} else if (notes.size() != 0) {
				ActionNote.setFolder(root, notes, onChange);
			}
			break;

		case R.id.menu_context:
			ActionTask.setContext(root, tasks, onChange);
			break;

		case R.id.menu_action:
			ActionTask.setAction(root, tasks, onChange);
			break;

		case R.id.menu_parent:
			ActionTask.setParent(root, tasks, onChange);
			break;

		case R.id.menu_importance:
			ActionTask.setImportance(root, tasks, onChange);
			break;

		case R.id.menu_importance_letter:
			ActionTask.setImportanceLetter(root, tasks, onChange);
			break;

		case R.id.menu_importance_digit:
			ActionTask.setImportanceDigit(root, tasks, onChange);
			break;

		case R.id.menu_account:
			// This uses the same precedence as the folder case: tasks first, then notes.
			if (tasks.size() != 0) {
				ActionTask.setAccount(root, tasks, onChange);
			} else if (notes.size() != 0) {
				ActionNote.setAccount(root, notes, onChange);
			}
			break;

		case R.id.menu_set_icon:
			final Intent iconIntent = new Intent(root, IconSelectionActivity.class);
			// The icon and colour pickers return their results under request codes 154 and 155.
			// Those results then arrive at processMultiselectIcon and processMultiselectColor
			// through the activity-result path.
			root.startActivityForResult(iconIntent, 154);
			break;

		case R.id.menu_set_color:
			final Intent colorIntent = new Intent(root, ColorSelectionActivity.class);
			colorIntent.putExtra("allowEmpty", true);
			root.startActivityForResult(colorIntent, 155);
			break;


		// All three commands start from today. The multi-move command keeps today unchanged.
		case R.id.menu_move_multi:
		case R.id.menu_note_move_month:
		case R.id.menu_note_move_year:
			final Time endd = new Time();
			endd.set(UtilsDate.getToday());
			switch (command) {
			case R.id.menu_note_move_month:
				// The day is incremented without normalising, so normalize at the
				// processMultiselectMove call handles rollover, for example from the 31st to the
				// 1st of the next month.
				endd.monthDay++;
				break;
			case R.id.menu_note_move_year:
				// At least one day is always added, so starting on a Monday lands on the following
				// Monday, seven days later. Starting on a Friday lands three days later.
				do {
					endd.monthDay++;
					endd.normalize(true);
				} while (endd.weekDay != Time.MONDAY);
				break;
			}
			
			// normalize(true) returns the date in milliseconds. When the move finishes, the
			// callback leaves multiselect mode instead of running the caller's onChange.
			processMultiselectMove(root, endd.normalize(true), new Runnable() {
				public void run() {
					root.multiselectMode(false);
				}});
			break;
			
		case R.id.menu_note_move_ndays:
			// The chosen number of days arrives as an Integer in mCookie.
			ActionUtils.selectNDays(root, new Utils.CookieRunnable() {
				public void run() {
					processMultiselectMoveNDays(root, (Integer) mCookie, new Runnable() {
						public void run() {
							root.multiselectMode(false);
						}});
				}});
			break;

		default:
			break;
		}
	}

	/**
	 * Comparisons use the fully qualified class name stored in each selection pair. Calling equals
	 * on the constant means a null name simply fails to match.
	 */
	private static final boolean isTask(final String clazzName) {
		return ModelTask.class.getName().equals(clazzName);
	}

	private static final boolean isNote(final String clazzName) {
		return ModelNote.class.getName().equals(clazzName);
	}

	private static final boolean isInstance(final String clazzName) {
		return ModelInstance.class.getName().equals(clazzName);
	}

	private static final boolean isContact(final String clazzName) {
		return ModelContact.class.getName().equals(clazzName);
	}
	
	/**
	 * Task, contact and note ids are parsed as long, so a non-numeric uid throws
	 * NumberFormatException. Instance ids are passed through as strings. An unknown class yields
	 * null.
	 */
	public static BaseModel getModel(final Context context, final String clazzName, final String uid) {
		return isTask(clazzName) ? ModelTask.loadTask(context, Long.parseLong(uid)) :
			isInstance(clazzName) ? ModelInstance.getInstanceById(context, uid) :
				isContact(clazzName) ? ModelContact.loadContact(context, Long.parseLong(uid)) :
				isNote(clazzName) ? ModelNote.loadNote(context, Long.parseLong(uid)) :
					null;
	}

	/**
	 * Contacts are not collected here, so they are never moved. Notes are pinned to the date
	 * rather than moved.
	 */
	public static void processMultiselectMove(final MainActivity root, final long date, final Runnable onChange) {
		// separate the selected tasks from the calendar instances
		final ArrayList<String> tasks = new ArrayList<String>();
		final ArrayList<String> instances = new ArrayList<String>();
		final ArrayList<String> notes = new ArrayList<String>();
		for (final ParcelablePair<String, String> item : root.getMultiselectedItems()) {
			if (isTask(item.first)) {
				tasks.add(item.second);
			} else if (isInstance(item.first)) {
				instances.add(item.second);
			} else if (isNote(item.first)) {		
				notes.add(item.second);
			}
		}

		// move the selected items
		final ArrayList<ModelInstance> exceptions = new ArrayList<ModelInstance>();
		ActionEvent.confirmRecur(root, instances, exceptions, new Utils.CookieRunnable() {
			public void run() {
				ActionTask.justMove(root, tasks, date);
				ActionNote.justPin(root, notes, date);
				// Only calendar instances report failures. Tasks and notes have already been
				// processed by the time the error dialog appears.
				final int nErrors = ActionEvent.justMove(root, exceptions, date);
				if (nErrors != 0) {
					Utils.showOkDialog(root, R.string.title_cannot_move, String.format(root.getString(R.string.message_cannot_move_n_items), nErrors));
				}
				if (onChange != null) onChange.run();
			}}, 3);
	}

	/**
	 * This works like processMultiselectMove, but shifts items by nDays relative to each one
	 * instead of to a fixed date.
	 */
	public static void processMultiselectMoveNDays(final MainActivity root, final int nDays, final Runnable onChange) {
		// separate the selected tasks from the calendar instances
		final ArrayList<String> tasks = new ArrayList<String>();
		final ArrayList<String> instances = new ArrayList<String>();
		final ArrayList<String> notes = new ArrayList<String>();
		for (final ParcelablePair<String, String> item : root.getMultiselectedItems()) {
			if (isTask(item.first)) {
				tasks.add(item.second);
			} else if (isInstance(item.first)) {
				instances.add(item.second);
			} else if (isNote(item.first)) {		
				notes.add(item.second);
			}
		}

		// move the selected items
		final ArrayList<ModelInstance> exceptions = new ArrayList<ModelInstance>();
		ActionEvent.confirmRecur(root, instances, exceptions, new Utils.CookieRunnable() {
			public void run() {
				ActionTask.justMoveNDays(root, tasks, nDays);
				ActionNote.justPinNDays(root, notes, nDays);
				final int nErrors = ActionEvent.justMoveNDays(root, exceptions, nDays);
				if (nErrors != 0) {
					Utils.showOkDialog(root, R.string.title_cannot_move, String.format(root.getString(R.string.message_cannot_move_n_items), nErrors));
				}
				if (onChange != null) onChange.run();
			}}, 3);
	}
	
	/**
	 * Only tasks and instances receive the icon. Selected notes and contacts are ignored, and no
	 * recurrence confirmation is requested.
	 */
	public static void processMultiselectIcon(final MainActivity root, final String icon, final Runnable onChange) {
		// separate the selected tasks from the calendar instances
		final ArrayList<String> tasks = new ArrayList<String>();
		final ArrayList<String> instances = new ArrayList<String>();
		for (final ParcelablePair<String, String> item : root.getMultiselectedItems()) {
			if (isTask(item.first)) {
				tasks.add(item.second);
			} else if (isInstance(item.first)) {
				instances.add(item.second);
			}
		}
		ActionTask.setIcon(root, tasks, icon);
		ActionEvent.setIcon(root, instances, icon);
		if (onChange != null) onChange.run();
	}
	
	/**
	 * Colour follows the same rules as the icon path: tasks and instances are changed directly,
	 * and onChange runs afterwards.
	 */
	public static void processMultiselectColor(final MainActivity root, final int color, final Runnable onChange) {
		// separate the selected tasks from the calendar instances
		final ArrayList<String> tasks = new ArrayList<String>();
		final ArrayList<String> instances = new ArrayList<String>();
		for (final ParcelablePair<String, String> item : root.getMultiselectedItems()) {
			if (isTask(item.first)) {
				tasks.add(item.second);
			} else if (isInstance(item.first)) {
				instances.add(item.second);
			}
		}
		ActionTask.setColor(root, tasks, color);
		ActionEvent.setColor(root, instances, color);
		if (onChange != null) onChange.run();
	}
}
