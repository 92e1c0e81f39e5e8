/*
 * Provides the Android editing screen for a single task or task template. onCreate builds a
 * ParcelableEntity from intent extras or the content provider, fills in defaults, and hands it to
 * TaskEditorAdapter. The adapter builds the ordered list of FieldInfo rows, and its dialogs and
 * sub-activity results write straight back into that same entity's values. Saving goes through
 * doSave, which compares calendar_id with the mInitialEntity snapshot taken in onCreate, then
 * doSaveInternal, which writes the row and applies tag, reminder, location and attachment changes
 * in one provider batch.
 */
package net.ixsaza.pi3.mainview.editors;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.amazon.android.Kiwi;
import com.google.ical.values.RRule;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionEvent;
import net.ixsaza.pi3.actions.ActionTask;
import net.ixsaza.pi3.actions.ActionUtils;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.alarm.AlarmConfigureActivity;
import net.ixsaza.pi3.controls.date.DateTimeSelectionActivity;
import net.ixsaza.pi3.controls.rrule.RRuleConfigureActivity;
import net.ixsaza.pi3.controls.rrule.RRuleEndConfigureActivity;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.mainview.editors.initializers.CheckBoxInitializer;
import net.ixsaza.pi3.mainview.editors.initializers.ColorInitializer;
import net.ixsaza.pi3.mainview.editors.initializers.IconInitializer;
import net.ixsaza.pi3.mainview.editors.initializers.IdValueInitializer;
import net.ixsaza.pi3.mainview.editors.initializers.MultiIdValueInitializer;
import net.ixsaza.pi3.mainview.editors.initializers.NoteInitializer;
import net.ixsaza.pi3.mainview.editors.views.ButtonFieldView;
import net.ixsaza.pi3.mainview.editors.views.EditFieldView;
import net.ixsaza.pi3.managers.ContextManagerActivity;
import net.ixsaza.pi3.managers.FolderManagerActivity;
import net.ixsaza.pi3.managers.TagManagerActivity;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsRRule;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

/**
 * Editor activity for tasks and templates; preference keys read here (defaults, field visibility,
 * importance style) come from the shared Prefs instance.
 */
public class TaskEditorActivity extends BaseEditorActivity {

	/**
	 * Virtual keys live in the entity values next to real columns so that extra fields have their
	 * own keys; doSaveInternal copies only named columns, so these never reach the provider as row
	 * columns.
	 */
	public static final String KEY_VIRTUAL_RRULE_RULE = "virtualRRuleRule";

	public static final String KEY_VIRTUAL_RRULE_ENDS = "virtualRRuleEnds";

	public static final String KEY_VIRTUAL_FC_LETTER = "virtualFCLetter";

	public static final String KEY_VIRTUAL_FC_DIGIT = "virtualFCDigit";
	
	/**
	 * Columns loaded for an existing task; template loading adds template_title to this same list.
	 */
	public static final String[] PROJECTION = {
		"_id",
		"title",
		"starred",
		"startDate",
		"startDateWithTime",
		"endDate",
		"endDateWithTime",
		"completed",
		"calendar_id",
		"contextId",
		"folderId",
		"parentId",
		"action",
		"importance",
		"progress",
		"rrule",
		"recType",
		"task_icon",
		"task_color",
		"note",
		"sensitivity",
		"fc_priority"
	};

	/**
	 * Assigned at the start of onCreate, before the early return for restored state, because the
	 * adapter and addMissingFields read it.
	 */
	Prefs mPrefs;
	
	/**
	 * When true, every optional field is added whatever its hide preference says; toggled by menu
	 * command 5021 and kept across recreation through the saved state.
	 */
	boolean mShowOptional;
	
	/**
	 * Switches storage to the template URIs, title validation to template_title, and drops the
	 * status, completion, dates and alarm fields and most menu entries.
	 */
	boolean mTemplateEdit;
	
	/**
	 * Unique instance id of the event this task was created from; when set, that event instance is
	 * deleted after a save that produced a task id.
	 */
	String mEventDeleteOnSave;
	
	/**
	 * Delete mode forwarded unchanged to ActionEvent.doDelete together with mEventDeleteOnSave.
	 */
	int mEventDeleteMode;
	
	/**
	 * True when the taskImportance preference is 1; addImportance then adds the letter and digit
	 * priority fields.
	 */
	boolean mFC;
	
	/**
	 * Handles the command ids that initMenu pairs with its labels, for example 7005 for delete and
	 * 1600 for conversion to an event.
	 */
	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		return new PopupEngine.BasicMenuListener() {
			@Override
			public void itemSelected(int command) {
				switch (command) {
					case 7005: {
						if (mTemplateEdit) {
							// Templates and tasks are deleted through different ActionTask calls;
							// both close the editor through mOkCloseRunnable when done.
							ActionTask.deleteTemplate(getPopupWrapper(), mAdapter.getEntity().getEntityValues(), mOkCloseRunnable);
						} else {
							ActionTask.delete(getPopupWrapper(), mAdapter.getEntity().getEntityValues(), mOkCloseRunnable);
						}
						break;
					}
					
					case 1600: {
						// Passes the current entity, including unsaved edits, to the event editor;
						// this editor finishes right after launching it, so nothing is saved here.
						Intent i = new Intent(TaskEditorActivity.this, EventEditorActivity.class);
						ParcelableEntity task = mAdapter.getEntity();
						i.putExtra("task", task);
						startActivityForResult(i, 201);
						finish();
	
						break;
					}
						
					case 5020:
						showEditListActivity(Prefs.TASK_EDIT_FIELDS);
						
						break;
						
					case 5021:
						// Rebuilding the adapter from the current entity keeps all edits while the
						// optional fields are added or dropped.
						mShowOptional = !mShowOptional;
		
						initAdapter(mAdapter.getEntity());
						
						break;
										
					case 5004:
						// addMissingFields runs after the template is applied so every column that
						// the adapter and doSaveInternal unbox has a value again.
						applyTemplate();
						addMissingFields(mAdapter.getEntity());
						
						break;
						
					case 5005:
						saveAsNewTemplate();
						
						break;
				}
			}
		};
	}

	/**
	 * Fills defaults only for keys that are absent; a key that is present, even with a null value,
	 * is left alone. For an empty new entity this gives starred 0, completed 0, the default task
	 * calendar, no context, folder or parent, importance 2, progress 0, recurrence based on due
	 * date, no color and normal sensitivity. Title, dates, rrule, note and icon get no default
	 * here.
	 */
	private void addMissingFields(ParcelableEntity task) {
		ContentValues cv = task.getEntityValues();
		
		if (!cv.containsKey("starred")) {
			cv.put("starred", 0);
		}
		
		if (!cv.containsKey("completed")) {
			cv.put("completed", 0);
		}

		if (!cv.containsKey("calendar_id")) {
			cv.put("calendar_id", mPrefs.getLong("defaultTaskCalendar"));
		}
		
		if (!cv.containsKey("contextId")) {
			cv.put("contextId", 0L);
		}

		if (!cv.containsKey("folderId")) {
			cv.put("folderId", 0L);
		}

		if (!cv.containsKey("parentId")) {
			cv.put("parentId", 0L);
		}
		
		if (!cv.containsKey("action")) {
			cv.put("action", ModelTask.ACTION_NONE);
		}
		
		if (!cv.containsKey("importance")) {
			cv.put("importance", 2);
		}
		
		if (!cv.containsKey("progress")) {
			cv.put("progress", 0);
		}
		
		if (!cv.containsKey("recType")) {
			cv.put("recType", PIContract.PITasks.REC_TYPE_DUE);
		}
		
		if (!cv.containsKey("task_color")) {
			cv.put("task_color", 0);
		}
		
		if (!cv.containsKey("sensitivity")) {
			cv.put("sensitivity", PIContract.PITasks.SENS_NORMAL);
		}
	}

	/**
	 * Runs the whole editor setup; on recreation it returns right after computing mPrefs and mFC,
	 * leaving the rest to onRestoreInstanceState and the base class. For a fresh start the order
	 * matters: load the entity, apply event, template, contact and title extras, then default
	 * dates, then addMissingFields, then the filter, so later steps override earlier ones.
	 */
	private void onCreateTaskEditorActivity(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mPrefs = Prefs.getInstance(this);
		mFC = mPrefs.getInt("taskImportance") == 1;
		
		if (savedInstanceState != null) {
			return;
		}

		Intent intent = getIntent();
		
		mTemplateEdit = intent.getBooleanExtra("templateEdit", false);
		mShowOptional = false;

		ParcelableEntity task;
		// A passed-in entity wins; otherwise the row is loaded by rowId, which defaults to 0 when
		// the extra is missing.
		if (intent.hasExtra("model")) {
			task = intent.getParcelableExtra("model");
		} else {
			if (mTemplateEdit) {
				task = PIContractUtils.getTaskTemplate(this, Utils.combine(PROJECTION, new String[] { "template_title"}), intent.getLongExtra("rowId", 0L));
			} else {
				task = PIContractUtils.getTask(this, PROJECTION, intent.getLongExtra("rowId", 0L));
			}
		}

		ContentValues cv = task.getEntityValues();

		// When created from an event, its instance id (event _id plus dtstart) is remembered only
		// if the event has an id, so unsaved events are never deleted later.
		if (intent.hasExtra("event")) {
			ParcelableEntity event = intent.getParcelableExtra("event");
			if (event.getEntityValues().getAsString("_id") != null) {
				mEventDeleteOnSave = ModelInstance.getUniqueId(event.getEntityValues().getAsString("_id"), 
						event.getEntityValues().getAsString("dtstart"));
				mEventDeleteMode = intent.getIntExtra("eventMode", 0);
			}
			applyEventTask(event, false, task);
		}

		if (intent.hasExtra("applyTemplate")) {
			applyTemplate(intent.getLongExtra("applyTemplate", 0L), false, task, false);
		}
				
		if (intent.hasExtra("contactId")) {
			attachContact(task, intent.getLongExtra("contactId", 0L), 3);
		}

		// A title extra also triggers the auto-save at the end of this method.
		if (intent.hasExtra("title")) {
			Log.i("PIA3", "Setting title to new task");
			cv.put("title", intent.getStringExtra("title"));
		}
		
		int today = UtilsDate.getTodayJulianDay();
		// Default dates are computed only when either date key is missing, and then both dates are
		// overwritten.
		if (!cv.containsKey("startDate") || !cv.containsKey("endDate")) {
			
			// Stored day offsets of 100 or more are written back as 0, so only smaller values
			// shift the default dates.
			if (mPrefs.getInt("appTaskStartDate") >= 100) {
				mPrefs.setInt("appTaskStartDate", 0);
			}
			if (mPrefs.getInt("appTaskEndDate") >= 100) {
				mPrefs.setInt("appTaskEndDate", 0);
			}
			
			Time time = new Time();
			UtilsDate.jdToTime(intent.getIntExtra("day", today), time);
			if (intent.getIntExtra("day", today) == today) {
				time.monthDay += mPrefs.getInt("appTaskStartDate");
			}
			
			time.second = 0;

			if (!intent.hasExtra("minutes")) {
				int startTimeMinutes = mPrefs.getInt("appTaskStartTime");
				int endTimeMinutes = mPrefs.getInt("appTaskEndTime");
				
				// Preference times are minutes after midnight, so 570 gives hour 9 and minute 30.
				time.minute = startTimeMinutes % 60;
				time.hour = startTimeMinutes / 60;
				cv.put("startDate", time.normalize(true));
				
				time.minute = endTimeMinutes % 60;
				time.hour = endTimeMinutes / 60;
				// The end-day offset is skipped when a day extra is passed, even if that day is
				// today, so then start and end share the day.
				if (!intent.hasExtra("day")) {
					time.monthDay += mPrefs.getInt("appTaskEndDate") - mPrefs.getInt("appTaskStartDate");
				}
				cv.put("endDate", time.normalize(true));
				
				cv.put("startDateWithTime", mPrefs.getBoolean("appTaskStartTimeShow") ? 1 : 0);
				cv.put("endDateWithTime", mPrefs.getBoolean("appTaskEndTimeShow") ? 1 : 0);
			} else {
				// Example: minutes 600 and duration 90 give start 10:00; adding 90 to minute makes
				// 10:90, which normalize carries to 11:30.
				int minutesStart = intent.getIntExtra("minutes", 0);
				time.minute = minutesStart % 60;
				time.hour = minutesStart / 60;
				cv.put("startDate", time.normalize(true));
				
				int minutesDuration = intent.getIntExtra("duration", 60);
				time.minute += minutesDuration;
				cv.put("endDate", time.normalize(true));

				cv.put("startDateWithTime", 1);
				cv.put("endDateWithTime", 1);
			}
			
			// A stored date of 0 means no date; getBaseDate and the alarm logic treat 0 that way.
			if (!mPrefs.getBoolean("appTaskStartDateShow")) {
				cv.put("startDate", 0);
			}
			
			if (!mPrefs.getBoolean("appTaskEndDateShow")) {
				cv.put("endDate", 0);
			}
			
		}

		// Defaults are filled after all intent overrides so they never replace values from the
		// event, template or title.
		addMissingFields(task);
		
		// The filter comes after the defaults, so it can set context, folder and other values that
		// the defaults just filled.
		if (intent.hasExtra("filter")) {
			ModelTask.TaskFilter filter = new ModelTask.TaskFilter(intent.getStringExtra("filter"));
			filter.applyToModel(this, task);
		}

		// calendar_id can still be null if the key was present with a null value, since
		// addMissingFields only fills absent keys.
		if (task != null && task.getEntityValues().get("calendar_id") == null) {
			ActionTask.checkForDefaultCalendar(this);
			task.getEntityValues().put("calendar_id", mPrefs.getLong("defaultTaskCalendar"));
		}
		
		initAdapter(task);
		
		// Snapshot copy taken after the adapter is built; doSave compares its calendar_id with the
		// edited one to detect a calendar change.
		mInitialEntity = new ParcelableEntity(mAdapter.getEntity());

		// The help is shown only for new tasks, which are the ones whose multi-line title
		// doSaveInternal splits into several tasks.
		if (task.getEntityValues().get("_id") == null) {
			Utils.showHelp(this, getPopupWrapper(), R.string.label_multi_task_help, "helpMultiTask");
		}
		
		// Auto-save always saves as a task (template false) and finishes, so the editor is never
		// used interactively in this case.
		if (intent.hasExtra("title")) {
			Log.i("PIA3", "Auto-save new task");

			doSave(task, false);
			finish();
		}		
	}
		
	/**
	 * Saves the editor flags; mPrefs and mFC are not stored because onCreate recomputes them
	 * before its early return.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("templateEdit", mTemplateEdit);
		outState.putBoolean("showOptional", mShowOptional);
		outState.putString("idToDelete", mEventDeleteOnSave);
		outState.putInt("eventMode", mEventDeleteMode);
		
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Restores the flags before the base class restores its own state, which may rebuild the
	 * adapter that reads them.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		mTemplateEdit = savedInstanceState.getBoolean("templateEdit");
		mShowOptional = savedInstanceState.getBoolean("showOptional");
		mEventDeleteOnSave = savedInstanceState.getString("idToDelete");
		mEventDeleteMode = savedInstanceState.getInt("eventMode");
		
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Each call replaces the adapter, then rebuilds views and menu, so the menu label for optional
	 * fields follows mShowOptional.
	 */
	@Override
	protected void initAdapter(ParcelableEntity entity) {
		mAdapter = new TaskEditorAdapter(entity);
		initViews();
		initMenu();
		
		if (!isNew()) {
			// For existing tasks the keyboard is kept hidden on phones, while tablets resize the
			// window instead.
			if (!Utils.isTablet(this)) {
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			} else {
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);	
			}
		}
	}

	/**
	 * Labels and commands are parallel lists; each label index matches the command at the same
	 * index, and 0/0 pairs are placed between groups.
	 */
	@Override
	protected void initMenu() {
		ArrayList<Integer> labels = new ArrayList<Integer>();
		ArrayList<Integer> commands = new ArrayList<Integer>();

		if (!isNew()) {
			labels.add(R.string.menu_delete);
			commands.add(7005);
		}

		if (!mTemplateEdit) {
			labels.add(R.string.menu_convert_to_event);
			commands.add(1600);

			labels.add(0);
			commands.add(0);
			
			labels.add(R.string.menu_edit_fields_list);
			commands.add(5020);

			labels.add(mShowOptional ? R.string.menu_hide_optional_fields : R.string.menu_show_optional_fields);
			commands.add(5021);

			labels.add(0);
			commands.add(0);

			labels.add(R.string.menu_apply_template);
			commands.add(5004);
			
			labels.add(R.string.menu_save_as_new_template);
			commands.add(5005);
		}
		
		// A new template has no delete entry and no task entries, so the lists stay empty and the
		// menu is hidden.
		if (labels.size() == 0) {
			mActionBar.hideMenu();
		} else {
			mActionBar.setMenuInt(labels, commands);
		}
	}

	@Override
	protected int verify(ParcelableEntity task) {
		ContentValues model = task.getEntityValues();
		
		if (mTemplateEdit) {
			if (TextUtils.isEmpty(model.getAsString("template_title"))) {
				return R.string.error_template_title_empty;
			}
		} else {
			if (TextUtils.isEmpty(model.getAsString("title"))) {
				return R.string.error_task_title_empty;
			}
		}
		
		// Unboxing needs a non-null calendar_id, which onCreate guarantees before building the
		// adapter.
		long calendarIdAfterSave = model.getAsLong("calendar_id");
		if (!PIContractUtils.isCalendarVisible(this, calendarIdAfterSave)) {
			return -R.string.warning_account_invisible;
		}
		
		return 0;
	}
	
	/**
	 * Builds mFields in display order and owns the per-field behavior. Each optional field is
	 * added when mShowOptional is on, a template is edited, its hide preference is off, or
	 * editShowNotEmptyOptional is on and the field already holds a value. Fields that are not
	 * added leave their FieldInfo reference null, which the refresh methods check.
	 */
	class TaskEditorAdapter extends BaseEditorAdapter {
		/**
		 * Calendars that hold tasks; shared by the calendar field and the title lookup in the
		 * context and folder dialogs.
		 */
		ArrayList<ContentValues> mCalendars;
		
		FieldInfo mCalendarsField;
		
		FieldInfo mContextsField;
		
		FieldInfo mFoldersField;
		
		FieldInfo mTagsField;
		
		FieldInfo mParentsField;

		FieldInfo mRRuleField;

		FieldInfo mRRuleEndsField;
		
		FieldInfo mRRuleTypeField;

		CalendarInitializer mCalendarInitializer;
		
		IdValueInitializer mContextInitializer;

		IdValueInitializer mFolderInitializer;
		
		FieldInfo mCompletionDateField;
		
		StatusInitializer mStatusInitializer;
		
		/**
		 * Maps a calendar id to its account id; contexts, folders and attachments are looked up by
		 * account, not by calendar.
		 */
		BiMap<Long, Long> mCalendarAccounts;
		
		/**
		 * Set in addParent when other tasks point to this task as their parent.
		 */
		boolean mHasChildren;
		
		public TaskEditorAdapter(ParcelableEntity entity) {
			super(TaskEditorActivity.this, entity);
			
			Context ctx = TaskEditorActivity.this;
			ContentResolver cr = getContentResolver();
			boolean hideEmptyOptional = mPrefs.getBoolean("editShowNotEmptyOptional");
			ContentValues model = entity.getEntityValues();
			
			mCalendarAccounts = PIContractUtils.getCalendarAccounts(TaskEditorActivity.this, true);
			
			mCalendars = loadCalendars(cr, PIContract.PICalendars.ITEM_TYPE_TASK);
			mCalendarsField = new FieldInfo(getString(R.string.label_account), "calendar_id", 1, mCalendars);
			// Contexts and folders belong to an account and parents to a calendar, so a calendar
			// change rebuilds all three lists and resets values that no longer fit.
			mCalendarInitializer = new CalendarInitializer(TaskEditorActivity.this, mCalendars) {
				@Override
				protected void onCalendarChange() {
					refreshContexts();
					refreshFolders();
					refreshParents();
				}

				@Override
				protected void onMakeDefault() {
					// Stores the chosen calendar as the default for new tasks and confirms with a
					// short toast naming it.
					long calendarId = getEntity().getEntityValues().getAsLong("calendar_id");
					mPrefs.setLong("defaultTaskCalendar", calendarId);
					
					ParcelableEntity data = PIContractUtils.getCalendar(TaskEditorActivity.this, new String[] { "_id", "calendar_displayName" }, calendarId);
					String displayName = data.getEntityValues().getAsString("calendar_displayName");
					
					PopupEngine.showToast(mContentView, String.format(getString(R.string.label_default_task_calendar_template), displayName), 1500L);
				}
			};
			mCalendarsField.setCustomInitializer(mCalendarInitializer);
			mFields.add(mCalendarsField);
			
			if (mTemplateEdit) {
				mFields.add(new FieldInfo(getString(R.string.label_template_title), "template_title", 0));
			}		

			FieldInfo field = new FieldInfo(getString(R.string.label_title), "title", 0);
			// New tasks get a multi-line title box so several titles can be typed; doSaveInternal
			// saves each non-empty line as its own task.
			field.setCustomInitializer(new TitleStarredInitializer("starred") {
				@Override
				public void init(Object parent, FieldInfo field) {
					super.init(parent, field);

					if (parent instanceof EditFieldView) {
						EditFieldView editParent = (EditFieldView)parent;
						if (getEntity().getEntityValues().get("_id") == null) {
							editParent.mEdit.setSingleLine(false);
						}
					}
				}
			});
			mFields.add(field);

			if (!mTemplateEdit) {
				field = new FieldInfo(getString(R.string.label_edit_task_status), "completed", 1);
				mStatusInitializer = new StatusInitializer(TaskEditorActivity.this);
				field.setCustomInitializer(mStatusInitializer);
				mFields.add(field);
				
				// completed holds a completion time in milliseconds, 0 meaning active; the
				// completion date field gets type 5 while active and 1 otherwise, and
				// StatusInitializer flips that type.
				long completed = model.getAsLong("completed");
				mCompletionDateField = new FieldInfo(getString(R.string.label_edit_task_status_completed), "completed", completed == 0 ? 5 : 1);
				mCompletionDateField.setCustomInitializer(new BasicCustomInitializer() {
					@Override
					public void init(Object parent, FieldInfo field) {
						ButtonFieldView buttonView = (ButtonFieldView)parent;
						buttonView.mButton.setPadding(0, buttonView.mPadding, 0, buttonView.mPadding);
						
						ContentValues model = buttonView.getModel();
						buttonView.mValue.setText(UtilsDate.formatDayTime(mCtx, model.getAsLong("completed"), true));
						buttonView.mValue.setCompoundDrawables(null, null, null, null);
					}
					@Override
					public void onClick(Object parent) {
						ButtonFieldView buttonView = (ButtonFieldView)parent;
						Intent i = new Intent(mCtx, DateTimeSelectionActivity.class);
						i.putExtra("mode", 3);
						// The current completion time is passed out, and the chosen date comes
						// back as date1 to replace it.
						i.putExtra("date1", buttonView.getModel().getAsLong("completed")); 
						i.putExtra("cookie", (String)buttonView.mInfo.mKey);
						startActivityForResult(i, 112);
					}
					@Override
					public void onActivityResult(ParcelableEntity entity, FieldInfo info, Bundle extras) {
						ContentValues model = entity.getEntityValues();
						model.put("completed", extras.getLong("date1"));
						
						mAdapter.notifyDataSetChanged();
					}
				});
				mFields.add(mCompletionDateField);
			}

			// Same optional-field rule as the other optional fields, using the location hide
			// preference.
			if (mShowOptional || mTemplateEdit || !mPrefs.getBoolean("fieldTaskLocationHide") || (hideEmptyOptional && hasLocations())) {
				addLocations(false);
			}

			addSeparator();
			
			// Templates have no dates, but recurrence is always added since templates can carry an
			// rrule.
			if (!mTemplateEdit) {
				addDates();
			}
			
			addRRule();

			addSeparator();

			if (!mTemplateEdit) {
				// Alarms are keyed by the reminders URI and kept as sub values of the entity, not
				// as a column.
				field = new FieldInfo(getString(R.string.label_alarms), PIContract.PIReminders.CONTENT_URI, 1);
				field.setCustomInitializer(new BasicCustomInitializer() {
					@Override
					public void init(Object parent, FieldInfo field) {
						ButtonFieldView buttonView = (ButtonFieldView)parent;
						buttonView.mButton.setPadding(0, buttonView.mPadding, 0, buttonView.mPadding);
						
						// getBaseDate is the reference date both for the summary text and for the
						// alarm editor.
						CharSequence str = AlarmConfigureActivity.formatTaskAlarms(mCtx, getBaseDate(), getEntity().getSubValues(PIContract.PIReminders.CONTENT_URI));
						if (TextUtils.isEmpty(str)) {
							str = mCtx.getText(R.string.label_none);
						}
						buttonView.mValue.setText(str);
						buttonView.mValue.setCompoundDrawables(null, null, null, null);
					}
					@Override
					public void onClick(Object parent) {
						ButtonFieldView buttonView = (ButtonFieldView)parent;
						Intent i = new Intent(ctx, AlarmConfigureActivity.class);
						i.putExtra("mode", 2);
						i.putParcelableArrayListExtra("list", getEntity().getSubValues(PIContract.PIReminders.CONTENT_URI));
						i.putExtra("cookie", ((Uri)buttonView.mInfo.mKey).toString());
						i.putExtra("date", getBaseDate());
						startActivityForResult(i, 116);
					}
					@Override
					public void onActivityResult(ParcelableEntity entity, FieldInfo info, Bundle extras) {
						ArrayList<ContentValues> alarms = extras.getParcelableArrayList("list");
						// The returned list replaces the whole reminder sub value list;
						// doSaveInternal later matches it against stored rows by _id.
						getEntity().setSubValues(PIContract.PIReminders.CONTENT_URI, alarms);
						
						mAdapter.notifyDataSetChanged();
					}
				});
				mFields.add(field);

				addSeparator();
			}
			
			if (mShowOptional || mTemplateEdit || !mPrefs.getBoolean("fieldTaskContextHide") || (hideEmptyOptional && hasContexts())) {
				addContexts();
			}
			
			if (mShowOptional || mTemplateEdit || !mPrefs.getBoolean("fieldTaskFolderHide") || (hideEmptyOptional && hasFolders())) {
				addFolders();
			}

			if (mShowOptional || mTemplateEdit || !mPrefs.getBoolean("fieldTaskParentHide") || (hideEmptyOptional && hasParent())) {
				addParent();
			}

			addSeparator();
			
			if (mShowOptional || mTemplateEdit || !mPrefs.getBoolean("fieldTaskActionHide") || (hideEmptyOptional && hasAction())) {
				ArrayList<ContentValues> actions = new ArrayList<ContentValues>(); 
				
				// One entry per action constant, each with its label and icon.
				for (int i = 0; i < ModelTask._ACTION_COUNT; i++) {
					addToListIcon(actions, i, getString(ModelTask.LABELS_ACTION[i]), ModelTask.ICONS_ACTION[i]);
				}
				
				field = new FieldInfo(getString(R.string.label_action), "action", 1, actions);
				field.setCustomInitializer(new IdValueInitializer());
				mFields.add(field);
			}

			if (mShowOptional || mTemplateEdit || !mPrefs.getBoolean("fieldTaskImportanceHide") || (hideEmptyOptional && hasImportance())) {
				addImportance();
			}
						
			if (mShowOptional || mTemplateEdit || !mPrefs.getBoolean("fieldTaskProgressHide") || (hideEmptyOptional && hasProgress())) {
				field = new FieldInfo(getString(R.string.label_progress), "progress", 3);
				field.setCustomInitializer(new BasicCustomInitializer() {
					@Override
					public void onValueChange() {
						int progress = mAdapter.getEntity().getEntityValues().getAsInteger("progress");
						boolean completed = mAdapter.getEntity().getEntityValues().getAsInteger("completed") != 0;
						if (mStatusInitializer != null) {
							if (progress == 100) {
								if (!completed) {
									mStatusInitializer.onClick(null);
								}
							} else {
								if (completed) {
									mStatusInitializer.onClick(null);
								}
							}
						}
					}
				});
				mFields.add(field);
			}

			addSeparator();
			
			if (mShowOptional || mTemplateEdit || !mPrefs.getBoolean("fieldTaskTagsHide") || (hideEmptyOptional && hasTags())) {
				addTags();
			}
			
			if (mShowOptional || mTemplateEdit || !mPrefs.getBoolean("fieldTaskIconHide") || (hideEmptyOptional && hasIcon())) {
				field = new FieldInfo(getString(R.string.label_icon), "task_icon", 1);
				field.setCustomInitializer(new IconInitializer());
				mFields.add(field);
			}
			
			if (mShowOptional || mTemplateEdit || !mPrefs.getBoolean("fieldTaskColorHide") || (hideEmptyOptional && hasColor())) {
				field = new FieldInfo(getString(R.string.label_color), "task_color", 1);
				field.setCustomInitializer(new ColorInitializer().setAllowNone(true));
				mFields.add(field);
			}
			

			if (mShowOptional || mTemplateEdit || !mPrefs.getBoolean("fieldTaskAttachmentsHide") || (hideEmptyOptional && hasAttachments())) {
				addAttachments();
			}
			
			addSeparator();

			// One entry per sensitivity label; the list index is the stored value.
			if (mShowOptional || mTemplateEdit || !mPrefs.getBoolean("fieldTaskSensitivityHide") || (hideEmptyOptional && hasPrivacy())) {
				ArrayList<ContentValues> sens = new ArrayList<ContentValues>();
				for (int i = 0; i < BaseModel.SENS_LABELS.length; i++) {
					addToList(sens, i, getString(BaseModel.SENS_LABELS[i]));
				}
				
				field = new FieldInfo(getString(R.string.label_sensitivity), "sensitivity", 1, sens);
				field.setCustomInitializer(new IdValueInitializer());
				mFields.add(field);
			}
			
			addSeparator();
			
			field = new FieldInfo(getString(R.string.label_note), "note", 1);
			field.setCustomInitializer(new NoteInitializer());
			mFields.add(field);
			
			// Lists are refreshed once all fields exist, so ids that do not belong to the current
			// account or calendar are reset before the first display.
			refreshContexts();
			refreshFolders();
			refreshParents();
			refreshTags();
		}
		
		/**
		 * Matches calendar_id against each entry's rowId and returns its value text, or an empty
		 * string when no calendar matches.
		 */
		private String getCurrentCalendarTitle(ArrayList<ContentValues> calendars) {
			long calendarId = getEntity().getEntityValues().getAsLong("calendar_id");
			for (ContentValues cv : calendars) {
				if (cv.getAsLong("rowId") == calendarId) {
					return cv.getAsString("value");
				}
			}
			return "";
		}

		/**
		 * Prefers the due date, then the start date, then the current time; for example start set
		 * and due 0 gives the start date.
		 */
		private long getBaseDate() {
			ContentValues model = getEntity().getEntityValues();
			
			long date = model.getAsLong("endDate");
			if (date == 0) {
				date = model.getAsLong("startDate");
			}
			if (date == 0) {
				date = System.currentTimeMillis();
			}
			
			return date;
		}

		/**
		 * Rebuilds every id list, including attachments, and redraws.
		 */
		public void refreshEverything() {
			refreshContexts();
			refreshFolders();
			refreshParents();
			refreshTags();
			refreshAttachments();
			notifyDataSetChanged();
		}
		
		@Override
		public void notifyDataSetChanged() {
			boolean hasRRule = !TextUtils.isEmpty(getEntity().getEntityValues().getAsString("rrule"));
			mRRuleEndsField.mType = hasRRule ? 1 : 5; 
			mRRuleTypeField.mType = !hasRRule ? 5 : 1; 
			
			super.notifyDataSetChanged();
		}
		
		/**
		 * Builds the context choices: a none entry with rowId 0 first, then the contexts of the
		 * current calendar's account sorted case-insensitively. If the stored contextId is not
		 * among them, for example after switching to an account whose contexts do not include it,
		 * contextId is reset to 0.
		 */
		private void refreshContexts() {
			if (mContextsField != null) {
				ArrayList<ContentValues> contexts = new ArrayList<ContentValues>();
				
				ContentValues cv = new ContentValues();
				cv.put("rowId", 0);
				cv.put("value", getString(R.string.label_none));
				cv.put("color", 0);
				contexts.add(cv);
	
				long context = getEntity().getEntityValues().getAsLong("contextId");
				boolean found = context == 0;
				ContentResolver cr = TaskEditorActivity.this.getContentResolver();
				// The account comes from mCalendarAccounts; the unboxing needs the current
				// calendar to be in that map.
				long account = mCalendarAccounts.get(getEntity().getEntityValues().getAsLong("calendar_id"));

				Cursor c = cr.query(PIContract.PIContexts.CONTENT_URI,
						new String[] { "_id", "context_title" }, 
						"context_account_id=" + account, 
						null, 
						"context_title COLLATE NOCASE");
				if (c != null) {
					if (c.moveToFirst()) {
						do {
							long id = c.getLong(0);
							if (!found) {
								found = context == id;
							}
							
							addToListIcon(contexts, id, c.getString(1), R.drawable.icon_context);
						} while (c.moveToNext());
					}
					
					c.close();
				}
	
				if (!found) {
					getEntity().getEntityValues().put("contextId", 0);
				}
	
				mContextsField.mExtraValues = contexts;
			}
		}
		
		/**
		 * Uses the base class helper, which takes the account id and the key of the value to keep
		 * valid.
		 */
		private void refreshFolders() {
			if (mFoldersField != null) {
				mFoldersField.mExtraValues = refreshFolders(TaskEditorActivity.this, 
						mCalendarAccounts.get(getEntity().getEntityValues().getAsLong("calendar_id")),
						"folderId");
			}
		}
		
		/**
		 * Parent choices are active top-level tasks (completed 0, parentId 0) of the same
		 * calendar, excluding this task itself; a parentId not in that list is reset to 0.
		 */
		private void refreshParents() {
			if (mParentsField != null) {
				ArrayList<ContentValues> parents = new ArrayList<ContentValues>();
				
				ContentValues cv = new ContentValues();
				cv.put("rowId", 0);
				cv.put("value", getString(R.string.label_none));
				cv.put("color", 0);
				parents.add(cv);
	
				long context = getEntity().getEntityValues().getAsLong("parentId");
				boolean found = context == 0;
				ContentResolver cr = TaskEditorActivity.this.getContentResolver();
				// Despite its name this local holds the calendar id, so parents are limited to one
				// calendar rather than one account.
				long account = getEntity().getEntityValues().getAsLong("calendar_id");

				Cursor c = cr.query(PIContract.PITasks.CONTENT_URI,
						new String[] { "_id", "title" }, 
						"calendar_id=" + account + 
							" AND completed=0" + 
							" AND parentId=0" +
							(getEntity().getEntityValues().get("_id") == null ? "" : " AND _id!=" + getEntity().getEntityValues().getAsLong("_id")), 
						null, 
						"title COLLATE NOCASE");
				if (c != null) {
					if (c.moveToFirst()) {
						do {
							long id = c.getLong(0);
							if (!found) {
								found = context == id;
							}
							
							addToListIcon(parents, id, c.getString(1), R.drawable.icon_task);
						} while (c.moveToNext());
					}
					
					c.close();
				}
	
				if (!found) {
					getEntity().getEntityValues().put("parentId", 0);
				}
	
				mParentsField.mExtraValues = parents;
			}
		}
		
		/**
		 * Rebuilds the tag choices through the base class helper keyed by tag_id.
		 */
		private void refreshTags() {
			if (mTagsField != null) {
				mTagsField.mExtraValues = refreshTags(getContentResolver(), PIContract.PITasksTags.CONTENT_URI, "tag_id");
			}
		}
		
		private void addDates() {
			// A single field shows the start and due dates on two lines, each with or without time
			// by its WithTime flag.
			FieldInfo field = new FieldInfo(getString(R.string.label_start) + "\n" + getString(R.string.label_due), "startDate", 1);
			field.setCustomInitializer(new BasicCustomInitializer() {
				@Override
				public void init(Object parent, FieldInfo field) {
					ButtonFieldView buttonView = (ButtonFieldView)parent;
					buttonView.mButton.setPadding(0, buttonView.mPadding, 0, buttonView.mPadding);
					
					ContentValues model = buttonView.getModel();
					buttonView.mValue.setText(
							UtilsDate.formatDayTime(mCtx, model.getAsLong("startDate"), model.getAsInteger("startDateWithTime") != 0) +
							"\n" + 
							UtilsDate.formatDayTime(mCtx, model.getAsLong("endDate"), model.getAsInteger("endDateWithTime") != 0));
					buttonView.mValue.setCompoundDrawables(null, null, null, null);
				}
				@Override
				public void onClick(Object parent) {
					ButtonFieldView buttonView = (ButtonFieldView)parent;
					Intent i = new Intent(mCtx, DateTimeSelectionActivity.class);
					i.putExtra("mode", 1);
					i.putExtra("date1", buttonView.getModel().getAsLong("startDate")); 
					i.putExtra("date2", buttonView.getModel().getAsLong("endDate")); 
					i.putExtra("time1", buttonView.getModel().getAsInteger("startDateWithTime") != 0); 
					i.putExtra("time2", buttonView.getModel().getAsInteger("endDateWithTime") != 0); 
					// The row id and a generated task are passed along with the dates and flags;
					// the picker result returns as date1, date2, time1 and time2.
					i.putExtra("rowId", buttonView.getModel().getAsLong("_id")); 
					i.putExtra("model", ModelTask.generateTaskFromCV(buttonView.getModel())); 
					i.putExtra("cookie", (String)buttonView.mInfo.mKey);
					startActivityForResult(i, 112);
				}
				@Override
				public void onActivityResult(final ParcelableEntity entity, FieldInfo info, Bundle extras) {
					ContentValues model = entity.getEntityValues();
					
					// Old dates are read before being overwritten so the alarm move below can
					// compare days.
					final long oldStart = model.getAsLong("startDate");
					final long oldEnd = model.getAsLong("endDate");
					final long newStart = extras.getLong("date1");
					final long newEnd = extras.getLong("date2");
					
					model.put("startDate", newStart);
					model.put("endDate", newEnd);
					model.put("startDateWithTime", extras.getBoolean("time1") ? 1 : 0);
					model.put("endDateWithTime", extras.getBoolean("time2") ? 1 : 0);

					mAdapter.notifyDataSetChanged();
					
					// Moving alarms is offered only when at least one new date is set, reminders
					// exist, and the start day or the due day actually changed.
					if ((newStart != 0 || newEnd != 0) && entity.hasSubValues(PIContract.PIReminders.CONTENT_URI)) {
						final int oldStartDay = oldStart == 0 ? 0 : UtilsDate.getJulianDay(oldStart);
						final int oldEndDay = oldEnd == 0 ? 0 : UtilsDate.getJulianDay(oldEnd);
						final int newStartDay = newStart == 0 ? 0 : UtilsDate.getJulianDay(newStart);
						final int newEndDay = newEnd == 0 ? 0 : UtilsDate.getJulianDay(newEnd);
						if (oldStartDay != newStartDay || oldEndDay != newEndDay) {
							Utils.showYesNoDialog(TaskEditorActivity.this, R.string.title_move_alarms, R.string.message_move_alarms, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// An alarm on the old start day follows the new start day, one
									// on the old due day follows the new due day, and any other
									// follows the new due day, or the new start day when there is
									// no due date. Example: start D to D+1 and due D+2 to D+3: an
									// alarm on D moves to D+1, on D+2 to D+3, on D+5 to D+3.
									// Alarms with date 0 are skipped.
									for (ContentValues alarm : entity.getSubValues(PIContract.PIReminders.CONTENT_URI)) {
										long alarmTime = alarm.getAsLong("date");
										if (alarmTime == 0) {
											continue;
										}
										
										long newAlarmTime = 0;
										int alarmDay = UtilsDate.getJulianDay(alarmTime);
										if (alarmDay == oldStartDay && newStartDay != 0) {
											newAlarmTime = UtilsDate.moveToJulianDay(alarmTime, newStartDay);
										} else if (alarmDay == oldEndDay && newEndDay != 0) {
											newAlarmTime = UtilsDate.moveToJulianDay(alarmTime, newEndDay);
										} else {
											int day = newEndDay != 0 ? newEndDay : newStartDay;
											if (day != 0) {
												newAlarmTime = UtilsDate.moveToJulianDay(alarmTime, day);
											}
										}
										
										if (newAlarmTime != 0) {
											alarm.put("date", newAlarmTime);
										}
									}
									
									TaskEditorAdapter.this.notifyDataSetChanged();
								}
							});
						}
					}
				}
			});
			mFields.add(field);
		}
	
		/**
		 * Both recurrence fields need their own key, so the rrule is copied into two virtual keys,
		 * while their initializers read and write the real rrule column. The field types are set
		 * from the rrule now and kept up to date by notifyDataSetChanged.
		 */
		private void addRRule() {
			ContentValues model = mEntity.getEntityValues();
			
			model.put(KEY_VIRTUAL_RRULE_RULE, model.getAsString("rrule"));
			model.put(KEY_VIRTUAL_RRULE_ENDS, model.getAsString("rrule"));
			
			boolean hasRRule = !TextUtils.isEmpty(model.getAsString("rrule"));
	
			mRRuleField = new FieldInfo(getString(R.string.label_recurrence), KEY_VIRTUAL_RRULE_RULE, 1);
			mRRuleField.setCustomInitializer(new BasicCustomInitializer() {
				@Override
				public void init(Object parent, FieldInfo field) {
					ButtonFieldView buttonView = (ButtonFieldView)parent;
					
					ContentValues task = buttonView.getModel();
					
					RRule event = null;
					// An empty rrule or one that does not parse is shown as none.
					String rruleStr = task.getAsString("rrule");
					if (!TextUtils.isEmpty(rruleStr)) {
						event = UtilsRRule.stringToRRule(rruleStr);
					}
					
					if (event == null) {
						buttonView.mValue.setText(mCtx.getString(R.string.label_none));
					} else {
						buttonView.mValue.setText(UtilsRRule.rruleToDesc(mCtx, event, UtilsRRule.DESC_RULE));
					}

					buttonView.mValue.setCompoundDrawables(null, null, null, null);
				}
				@Override
				public void onClick(Object parent) {
					ButtonFieldView buttonView = (ButtonFieldView)parent;
					
					ContentValues task = buttonView.getModel();
					Intent i = new Intent(mCtx, RRuleConfigureActivity.class);
					i.putExtra("cookie", (String)buttonView.mInfo.mKey); 
					i.putExtra("rule", task.getAsString("rrule"));
					
					// Same fallback as getBaseDate: due date, then start date, then now.
					long baseDate = task.getAsLong("endDate");
					if (baseDate == 0) {
						baseDate = task.getAsLong("startDate");
					}
					if (baseDate == 0) {
						baseDate = System.currentTimeMillis();
					}
					
					i.putExtra("date", baseDate);
					
					startActivityForResult(i, 113);
				}
				@Override
				public void onActivityResult(ParcelableEntity entity, FieldInfo info, Bundle extras) {
					// Writing rrule and notifying through the adapter updates the type of the ends
					// and basis fields at once.
					entity.getEntityValues().put("rrule", extras.getString("rule"));
					
					TaskEditorAdapter.this.notifyDataSetChanged();
				}
			});
			mFields.add(mRRuleField);
	
			mRRuleEndsField = new FieldInfo(getString(R.string.label_recur_ends), KEY_VIRTUAL_RRULE_ENDS, hasRRule ? 1 : 5);
			mRRuleEndsField.setCustomInitializer(new BasicCustomInitializer() {
				@Override
				public void init(Object parent, FieldInfo field) {
					ButtonFieldView buttonView = (ButtonFieldView)parent;
					
					ContentValues task = buttonView.getModel();
					
					RRule event = null;
					String rruleStr = task.getAsString("rrule");
					if (!TextUtils.isEmpty(rruleStr)) {
						event = UtilsRRule.stringToRRule(rruleStr);
					}
					
					// A rule with no end description, like a missing rule, is shown as never
					// ending.
					if (event == null) {
						buttonView.mValue.setText(R.string.label_never);
					} else {
						String desc = UtilsRRule.rruleToDesc(mCtx, event, UtilsRRule.DESC_ENDS);
						if (TextUtils.isEmpty(desc)) {
							buttonView.mValue.setText(R.string.label_never);
						} else {
							buttonView.mValue.setText(desc);
						}
					}
					buttonView.mValue.setCompoundDrawables(null, null, null, null);
				}
				@Override
				public void onClick(Object parent) {
					ButtonFieldView buttonView = (ButtonFieldView)parent;
					
					ContentValues task = buttonView.getModel();
					

					// The end editor gets the whole rule and returns a whole rule, which replaces
					// rrule just as the rule editor does.
					Intent i = new Intent(mCtx, RRuleEndConfigureActivity.class);
					i.putExtra("cookie", (String)buttonView.mInfo.mKey); 
					i.putExtra("rule", task.getAsString("rrule"));
					
					long baseDate = task.getAsLong("endDate");
					if (baseDate == 0) {
						baseDate = task.getAsLong("startDate");
					}
					if (baseDate == 0) {
						baseDate = System.currentTimeMillis();
					}
					
					i.putExtra("date", baseDate);
					
					startActivityForResult(i, 114);
				}
				@Override
				public void onActivityResult(ParcelableEntity entity, FieldInfo info, Bundle extras) {
					entity.getEntityValues().put("rrule", extras.getString("rule"));
					
					TaskEditorAdapter.this.notifyDataSetChanged();
				}
			});
			mFields.add(mRRuleEndsField);
	
			// The three ways a recurring task can base its next date, stored in recType.
			ArrayList<ContentValues> recTypes = new ArrayList<ContentValues>();
			addToList(recTypes, PIContract.PITasks.REC_TYPE_DUE, getString(R.string.label_task_recur_details_desc_due_short));
			addToList(recTypes, PIContract.PITasks.REC_TYPE_COMPLETED, getString(R.string.label_task_recur_details_desc_completed_short));
			addToList(recTypes, PIContract.PITasks.REC_TYPE_START, getString(R.string.label_task_recur_details_desc_start_short));
	
			mRRuleTypeField = new FieldInfo(getString(R.string.label_recur_based), "recType", !hasRRule ? 5 : 1, recTypes);
			mRRuleTypeField.setCustomInitializer(new IdValueInitializer());
			mFields.add(mRRuleTypeField);
		}
		
		/**
		 * getAsInteger returns null for a missing key, which counts as no context.
		 */
		private boolean hasContexts() {
			Integer id = getEntity().getEntityValues().getAsInteger("contextId");
			return (id != null && id != 0);
		}

		/**
		 * The context dialog is titled with the current account and offers two extra buttons: set
		 * account opens the calendar picker and then reopens the context picker for the new
		 * account, and manage opens the context manager.
		 */
		private void addContexts() {
			mContextsField = new FieldInfo(getString(R.string.label_context), "contextId", 1);
			mContextInitializer = new IdValueInitializer() {
				@Override
				protected void configureAlert(AlertDialog.Builder alert) {
					super.configureAlert(alert);
					
					// Title with the current account in smaller text
					SpannableStringBuilder str = new SpannableStringBuilder();
					str.append(getString(R.string.label_context));
					int pos = str.length();
					str.append(" ");
					str.append(String.format(getString(R.string.label_for_account), getCurrentCalendarTitle(mCalendars)));
					str.setSpan(new RelativeSizeSpan(0.75f), pos, str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

					alert.setTitle(str);
					
					alert.setNegativeButton(R.string.button_set_account, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ButtonFieldView fieldsView = new ButtonFieldView(TaskEditorAdapter.this);
							fieldsView.setFieldInfo(mCalendarsField, 0);
							// Chained runnables: after the calendar is picked the context picker
							// reopens with lists already refreshed by onCalendarChange, and its
							// result redraws the adapter.
							mCalendarInitializer.onClick(fieldsView, new Runnable() {
								@Override
								public void run() {
									ButtonFieldView fieldsView = new ButtonFieldView(TaskEditorAdapter.this);
									fieldsView.setFieldInfo(mContextsField, 0);
									mContextInitializer.onClick(fieldsView, new Runnable() {
										@Override
										public void run() {
											TaskEditorAdapter.this.notifyDataSetChanged();
										}
									});
								}
							});
						}
					});
					
					alert.setNeutralButton(R.string.button_manage, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent(TaskEditorActivity.this, ContextManagerActivity.class);
							i.putExtra("mode", 0);
							// Request 111 comes back to onActivityResultTaskEditorActivity, which
							// refreshes the contexts.
							startActivityForResult(i, 111);
						}
					});
				}
			};
			mContextsField.setCustomInitializer(mContextInitializer);
			mFields.add(mContextsField);
		}

		private boolean hasFolders() {
			Integer id = getEntity().getEntityValues().getAsInteger("folderId");
			return (id != null && id != 0);
		}

		/**
		 * Same layout as addContexts for folders; manage uses request 109, which refreshes the
		 * folders on return.
		 */
		private void addFolders() {
			mFoldersField = new FieldInfo(getString(R.string.label_folder), "folderId", 1);
			mFolderInitializer = new IdValueInitializer() {
				@Override
				protected void configureAlert(AlertDialog.Builder alert) {
					super.configureAlert(alert);
					
					// Title with the current account in smaller text
					SpannableStringBuilder str = new SpannableStringBuilder();
					str.append(getString(R.string.label_folder));
					int pos = str.length();
					str.append(" ");
					str.append(String.format(getString(R.string.label_for_account), getCurrentCalendarTitle(mCalendars)));
					str.setSpan(new RelativeSizeSpan(0.75f), pos, str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

					alert.setTitle(str);
					
					alert.setNegativeButton(R.string.button_set_account, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ButtonFieldView fieldsView = new ButtonFieldView(TaskEditorAdapter.this);
							fieldsView.setFieldInfo(mCalendarsField, 0);
							mCalendarInitializer.onClick(fieldsView, new Runnable() {
								@Override
								public void run() {
									ButtonFieldView fieldsView = new ButtonFieldView(TaskEditorAdapter.this);
									fieldsView.setFieldInfo(mFoldersField, 0);
									mFolderInitializer.onClick(fieldsView, new Runnable() {
										@Override
										public void run() {
											TaskEditorAdapter.this.notifyDataSetChanged();
										}
									});
								}
							});
						}
					});
					
					alert.setNeutralButton(R.string.button_manage, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent(TaskEditorActivity.this, FolderManagerActivity.class);
							i.putExtra("mode", 0);
							startActivityForResult(i, 109);
						}
					});
				}
			};
			mFoldersField.setCustomInitializer(mFolderInitializer);
			mFields.add(mFoldersField);
		}

		/**
		 * Missing key or 0 both mean top-level task.
		 */
		private boolean hasParent() {
			Integer id = getEntity().getEntityValues().getAsInteger("parentId");
			return (id != null && id != 0);
		}

		/**
		 * Counts the tasks whose parent is this task. Parent choices are only top-level tasks, and
		 * a task with children cannot pick a parent until its children are detached.
		 */
		private void addParent() {
			String taskId = mEntity.getEntityValues().getAsString("_id");
			ContentResolver cr = mCtx.getContentResolver();
			
			if (taskId != null) {
				Cursor c = cr.query(PIContract.PITasks.CONTENT_URI, new String[] { ("COUNT(*)") }, "parentId=" + taskId, null, null);
				if (c != null) {
					if (c.moveToFirst()) {
						mHasChildren = c.getInt(0) != 0; 
					}
					
					c.close();
				}
			}
			mParentsField = new FieldInfo(getString(R.string.label_parent), "parentId", 1);
			mParentsField.setCustomInitializer(new IdValueInitializer() {
				@Override
				public void onClick(final Object parent) {
					if (mHasChildren) {
						AlertDialog.Builder alert = new AlertDialog.Builder(mCtx);
						alert.setInverseBackgroundForced(true);
						alert.setTitle(R.string.title_already_has_children);
						alert.setMessage(R.string.message_already_has_children);
						alert.setNeutralButton(R.string.button_ok, null);
						final IdValueInitializer initializer = this;
						alert.setPositiveButton(R.string.button_detach, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Utils.showYesNoDialog(mCtx, R.string.title_detach_children, R.string.message_detach_children, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										ContentValues cv = new ContentValues();
										cv.put("parentId", 0);
										// Detaching writes to the provider at once, not at save,
										// then clears the flag and reopens the picker.
										cr.update(PIContract.PITasks.CONTENT_URI, cv, "parentId=" + taskId, null);
										mHasChildren = false;
										initializer.onClick(parent);
									}
								});
							}
						});
						
						alert.show();
					} else {
						super.onClick(parent);
					}
				}
			});
			mFields.add(mParentsField);
		}
	
		private void addImportance() {
			// With the letter and digit fields, importance and those two fields are framed by
			// separators of their own.
			if (mFC) {
				addSeparator();
			}
			
			ArrayList<ContentValues> importances = new ArrayList<ContentValues>();
			ThemePrefs theme = ThemePrefs.getInstance(TaskEditorActivity.this);
			// Five importance values from ActionUtils.IMPORTANCES, each with its label and theme
			// color.
			for (int i = 0; i < 5; i++) {
				int importance = ActionUtils.IMPORTANCES[i];
				addToListColor(importances, importance, mCtx.getString(ModelTask.LABELS_IMPORTANCE[importance]), ModelTask.getImportanceColor(theme, importance));
			}
			
			FieldInfo field = new FieldInfo(getString(R.string.label_importance), "importance", 1, importances);
			field.setCustomInitializer(new IdValueInitializer());
			mFields.add(field);
			
			if (mFC) {
				ContentValues model = mEntity.getEntityValues();
				String fc = model.getAsString("fc_priority");
				// fc_priority is split into the two virtual keys through the Utils helpers, and
				// each field's onValueUpdated joins them back into fc_priority.
				model.put(KEY_VIRTUAL_FC_LETTER, Utils.fcToLetter(fc));
				model.put(KEY_VIRTUAL_FC_DIGIT, Utils.fcToDigit(fc));

				ArrayList<ContentValues> letters = new ArrayList<ContentValues>();
				ArrayList<ContentValues> digits = new ArrayList<ContentValues>();
				addToList(letters, 0L, mCtx.getString(R.string.label_none));
				addToList(digits, 0L, mCtx.getString(R.string.label_none));
				
				// Letters map to ids by position, A to 1 through Z to 26, with 0 for none; digits
				// run from 1 to 99.
				for (char i = 'A'; i <= 'Z'; i++) {
					addToList(letters, i - 'A' + 1, String.valueOf(i));
				}

				for (int i = 1; i <= 99; i++) {
					addToList(digits, i, String.valueOf(i));
				}
				
				field = new FieldInfo(getString(R.string.label_fc_letter), KEY_VIRTUAL_FC_LETTER, 1, letters);
				field.setCustomInitializer(new IdValueInitializer() {
					@Override
					public void onValueUpdated() {
						ContentValues model = mEntity.getEntityValues();
						long letter = model.getAsLong(KEY_VIRTUAL_FC_LETTER);
						// Clearing the letter also clears the digit before fc_priority is rebuilt.
						if (letter == 0) {
							model.put(KEY_VIRTUAL_FC_DIGIT, 0L);
						}
						model.put("fc_priority", Utils.letterDigitToFc(letter, model.getAsLong(KEY_VIRTUAL_FC_DIGIT), true));
					}
				});
				mFields.add(field);
				
				field = new FieldInfo(getString(R.string.label_fc_digit), KEY_VIRTUAL_FC_DIGIT, 1, digits);
				field.setCustomInitializer(new IdValueInitializer() {
					@Override
					public void onValueUpdated() {
						ContentValues model = mEntity.getEntityValues();
						model.put("fc_priority", Utils.letterDigitToFc(model.getAsLong(KEY_VIRTUAL_FC_LETTER), model.getAsLong(KEY_VIRTUAL_FC_DIGIT), false));
					}
				});
				mFields.add(field);

				addSeparator();
			}
		}

		private boolean hasTags() {
			ParcelableEntity model = getEntity();
			return model.hasSubValues(PIContract.PITasksTags.CONTENT_URI);
		}

		/**
		 * Tags are keyed by the task tags URI and kept as sub values; manage uses request 106,
		 * which refreshes the tag list on return.
		 */
		private void addTags() {
			FieldInfo field = new FieldInfo(getString(R.string.label_tags), PIContract.PITasksTags.CONTENT_URI, 4);
			field.setCustomInitializer(new MultiIdValueInitializer() {
				@Override
				protected String getIdKey() {
					return "tag_id";
				}

				@Override
				protected void configureAlert(AlertDialog.Builder alert) {
					super.configureAlert(alert);
					
					alert.setNeutralButton(R.string.button_manage, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent(TaskEditorActivity.this, TagManagerActivity.class);
							i.putExtra("mode", 0);
							startActivityForResult(i, 106);
						}
					});
				}
				@Override
				protected void configureEmptyAlert(AlertDialog.Builder alert) {
					super.configureEmptyAlert(alert);
					alert.setMessage(R.string.message_no_tags);
				}
			});
			mTagsField = field;
			mFields.add(mTagsField);
		}

		private boolean hasAction() {
			// Unboxes action, which addMissingFields always supplies.
			return getEntity().getEntityValues().getAsInteger("action") != ModelTask.ACTION_NONE;
		}
		
		/**
		 * Importance 0 and the default 2 both count as not set.
		 */
		private boolean hasImportance() {
			int importance = getEntity().getEntityValues().getAsInteger("importance");
			return importance != 0 && importance != 2;
		}
		
		private boolean hasProgress() {
			return getEntity().getEntityValues().getAsInteger("progress") != 0;
		}
		
		private boolean hasColor() {
			Integer color = getEntity().getEntityValues().getAsInteger("task_color");
			return color != null && color != 0; 
		}

		private boolean hasIcon() {
			return !TextUtils.isEmpty(getEntity().getEntityValues().getAsString("task_icon"));
		}

		private boolean hasPrivacy() {
			return getEntity().getEntityValues().getAsInteger("sensitivity") != PIContract.PITasks.SENS_NORMAL;
		}

		/**
		 * Toggles completed between 0 and the current time and switches the completion date
		 * field's type to match, so checking status shows the completion date and unchecking drops
		 * it.
		 */
		private class StatusInitializer extends CheckBoxInitializer implements View.OnClickListener {
			ButtonFieldView mCheckView;
			
			public StatusInitializer(Context ctx) {
				super(ctx);
			}
			
			@Override
			public void init(Object parent, FieldInfo field) {
				super.init(parent, field);
				
				if (parent instanceof ButtonFieldView) {
					mCheckView = (ButtonFieldView)parent;
					
					if (mAdapter.getEntity().getEntityValues().getAsLong("completed") == 0) {
						mCheckView.mValue.setText(R.string.label_edit_task_status_active);
					} else {
						mCheckView.mValue.setText(R.string.label_edit_task_status_completed);
					}
	
					// The button handles clicks itself so onClick can also be called with null
					// from the progress field.
					mCheckView.mButton.setOnClickListener(this);
				}
			}
			
			@Override
			public void onClick(View v) {
				// Reads the value under the field's key, which is completed; any non-zero time
				// counts as checked.
				boolean checked = mCheckView.getModel().getAsInteger((String)mCheckView.mInfo.mKey) != 0;
				
				// Example: an active task gets completed set to the current time, and a completed
				// one goes back to 0.
				mAdapter.getEntity().getEntityValues().put("completed", checked ? 0 : System.currentTimeMillis());
				
				mCompletionDateField.mType = checked ? 5 : 1;
				
				// Re-running init updates the label between active and completed.
				init(mCheckView, mCheckView.mInfo);
				TaskEditorAdapter.this.notifyDataSetChanged();
			}
			
		}
}
	
	@Override
	protected void doSave(ParcelableEntity task) {
		doSave(task, mTemplateEdit);
	}

	/**
	 * When an existing row's calendar changed, the old row is deleted and _id cleared, so
	 * doSaveInternal inserts a new row in the new calendar. accountUpdated then makes the stored
	 * alarms be deleted and re-added, and is passed on to location and attachment saving.
	 */
	protected void doSave(ParcelableEntity task, boolean template) {
		ContentValues model = task.getEntityValues();
		ContentResolver cr = getContentResolver();

		// Delete the task if its calendar has changed
		boolean accountUpdated = false;
		if (mInitialEntity.getEntityValues().getAsLong("calendar_id").longValue() != model.getAsLong("calendar_id").longValue() && model.get("_id") != null) {
			cr.delete((template ? PIContract.PITaskTemplates.CONTENT_URI : PIContract.PITasks.CONTENT_URI).buildUpon().appendPath(model.getAsString("_id")).build(), null, null);
			
			accountUpdated = true;
			model.putNull("_id");
		}
		
		doSaveInternal(task, template, accountUpdated);
	}	
		
	/**
	 * Writes the row, then syncs sub rows in one batch. For a new task with a multi-line title and
	 * at least two non-empty lines, each line becomes a copy of the task saved by a recursive call
	 * and this call stops; with only one non-empty line the title is saved as typed, newlines
	 * included. Example: "Milk\n\nBread" gives two tasks, "Milk\n" gives one.
	 */
	private void doSaveInternal(final ParcelableEntity task, boolean template, boolean accountUpdated) {
		ContentValues model = task.getEntityValues();
		ContentValues cv = new ContentValues();
		ContentResolver cr = getContentResolver();

		if (template) {
			cv.put("template_title", model.getAsString("template_title"));
			cv.put("title", model.getAsString("title"));
		} else {
			String title = model.getAsString("title");
			if (!accountUpdated && model.get("_id") == null && title.contains("\n")) {
				String[] split = TextUtils.split(title, "\n");
				ArrayList<String> notEmptyTitles = new ArrayList<String>();
				for (String part : split) {
					if (!TextUtils.isEmpty(part)) {
						notEmptyTitles.add(part);
					}
				}
				
				if (notEmptyTitles.size() > 1) {
					for (String part : notEmptyTitles) {
						ParcelableEntity recursiveTask = new ParcelableEntity(task);
						recursiveTask.getEntityValues().put("title", part);
						
						doSaveInternal(recursiveTask, false, false);
					}
					
					return;
				}
			}
			
			cv.put("title", title);
		}

		// An existing recurring task that is marked completed is saved as active first, and
		// completed afterwards through ActionTask.setCompleted so it recurs.
		boolean newRecurring = model.get("_id") != null && 
				!TextUtils.isEmpty(model.getAsString("rrule")) && 
				model.getAsLong("completed") != 0;

		cv.put("starred", model.getAsInteger("starred"));
		cv.put("startDate", model.getAsLong("startDate"));
		cv.put("endDate", model.getAsLong("endDate"));
		cv.put("startDateWithTime", model.getAsInteger("startDateWithTime"));
		cv.put("endDateWithTime", model.getAsInteger("endDateWithTime"));
		cv.put("calendar_id", model.getAsLong("calendar_id"));
		cv.put("completed", newRecurring ? 0L : model.getAsLong("completed"));
		cv.put("contextId", model.getAsLong("contextId"));
		cv.put("folderId", model.getAsLong("folderId"));
		cv.put("parentId", model.getAsLong("parentId"));
		cv.put("action", model.getAsInteger("action"));
		cv.put("importance", model.getAsInteger("importance"));
		cv.put("progress", model.getAsInteger("progress"));
		cv.put("rrule", model.getAsString("rrule"));
		cv.put("recType", model.getAsString("recType"));
		cv.put("task_icon", model.getAsString("task_icon"));
		cv.put("task_color", model.getAsInteger("task_color"));
		cv.put("note", model.getAsString("note"));
		cv.put("sensitivity", model.getAsInteger("sensitivity"));
		cv.put("fc_priority", model.getAsString("fc_priority"));

		Uri uri = null;
		String taskId = null;
		// A new row takes its id from the last segment of the insert URI; if the insert returns
		// null, sub rows and event deletion are skipped but sync is still triggered.
		if (model.get("_id") == null) {
			uri = cr.insert(template ? PIContract.PITaskTemplates.CONTENT_URI : PIContract.PITasks.CONTENT_URI, cv); 
			if (uri != null) {
				taskId = uri.getLastPathSegment();
			}
		} else {
			taskId = model.getAsString("_id");
			uri = (template ? PIContract.PITaskTemplates.CONTENT_URI : PIContract.PITasks.CONTENT_URI).buildUpon().appendPath(taskId).build();

			cr.update(uri, cv, null, null);
		}

		if (taskId != null) {
			Log.i("PIA3", "Task saved");
			
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			
			// Tag links are diffed against the stored rows: a stored link whose tag is still
			// chosen is kept and dropped from the list, any other is deleted, and what is left in
			// the list is inserted. Example: stored {1,2}, chosen {2,3}: delete 1, keep 2, insert
			// 3.
			ArrayList<ContentValues> tags = task.getSubValues(PIContract.PITasksTags.CONTENT_URI);
			Cursor cTagsAssigned = cr.query(PIContract.PITasksTags.CONTENT_URI, new String[] { "tag_id" }, "task_id=" + taskId + " AND is_template=" + (template ? 1 : 0), null, "tag_title COLLATE NOCASE");
			if (cTagsAssigned != null) {
				if (cTagsAssigned.moveToFirst()) {
					do {
						long tagId = cTagsAssigned.getLong(0);
						ContentValues cvAssigned = Utils.cvGet(tags, "tag_id", tagId);
						if (cvAssigned != null) {
							tags.remove(cvAssigned);
						} else {
							ops.add(ContentProviderOperation.newDelete(PIContract.PITasksTags.CONTENT_URI).
									withSelection("tag_id=" + tagId + " AND task_id=" + taskId + " AND is_template=" + (template ? 1 : 0), null).
									build());
						}
					} while (cTagsAssigned.moveToNext());
				}

				cTagsAssigned.close();
			}
			
			for (ContentValues tag : tags) {
				ContentValues cvTag = new ContentValues();
				cvTag.put("tag_id", tag.getAsLong("tag_id"));
				cvTag.put("task_id", taskId);
				cvTag.put("is_template", template ? 1 : 0);

				ops.add(ContentProviderOperation.newInsert(PIContract.PITasksTags.CONTENT_URI).withValues(cvTag).build());
			}
			
			ArrayList<ContentValues> alarms = task.getSubValues(PIContract.PIReminders.CONTENT_URI);
			// Reminders are matched by _id within this parent (parent_type 3 for templates, 1 for
			// tasks): matches are updated without their _id, unmatched stored ones deleted, and
			// the rest inserted. After a calendar change nothing matches, so every stored reminder
			// is deleted.
			Cursor cAlarmsAssigned = cr.query(PIContract.PIReminders.CONTENT_URI, 
					new String[] { "_id" },
					"parent_type=" + (template ? 3 : 1) + 
					" AND parent_id=" + taskId,
					null,  
					null);
			if (cAlarmsAssigned != null) {
				if (cAlarmsAssigned.moveToFirst()) {
					do {
						long id = cAlarmsAssigned.getLong(0);
						Uri iUri = PIContract.PIReminders.CONTENT_URI.buildUpon().appendPath(id + "").build();
						
						ContentValues match = accountUpdated ? null : Utils.cvGet(alarms, "_id", id);
						if (match != null) {
							ContentValues updateCv = new ContentValues(match);
							updateCv.remove("_id");
							ops.add(ContentProviderOperation.newUpdate(iUri).withValues(updateCv).build());
							alarms.remove(match);
						} else {
							ops.add(ContentProviderOperation.newDelete(iUri).build());
						}
					} while (cAlarmsAssigned.moveToNext());
				}

				cAlarmsAssigned.close();
			}
			
			for (ContentValues alarm : alarms) {
				ContentValues addCv = new ContentValues(alarm); 
				addCv.remove("_id");
				addCv.put("parent_type", template ? 3 : 1);
				addCv.put("parent_id", taskId);
				ops.add(ContentProviderOperation.newInsert(PIContract.PIReminders.CONTENT_URI).withValues(addCv).build());
			}
			
			saveLocations(cr, task, taskId, template ? 5 : 1, accountUpdated, ops);

			// Save attachments
			saveAttachments(cr, task.getSubValues(PIContract.PIAttachments.CONTENT_URI), taskId, template ? 5 : 3, accountUpdated, ((TaskEditorAdapter)mAdapter).mCalendarAccounts.get(model.getAsLong("calendar_id")), ops);
			
			try {
				// All sub row changes go in one batch; a failing batch is only logged and the row
				// itself stays saved.
				cr.applyBatch("net.ixsaza.pi3.data", ops);
			} catch (Exception e) {
				Log.e("PIA3", "", e);
			}
		}
		
		// A completed recurring task is completed through ActionTask so that it recurs
		if (newRecurring) {
			ActionTask.setCompleted(this, ModelTask.generateTaskFromCV(model), model.getAsLong("completed"));
		}
		
		// Templates trigger sync with a different account selection than tasks.
		Sync.triggerSync(this, template ? "account_type=1" : "account_type!=0");
		
		// The source event instance is deleted only after the task got an id, and only if that
		// instance can still be found.
		if (mEventDeleteOnSave != null && taskId != null) {
			ModelInstance model2 = ModelInstance.getInstanceById(this, mEventDeleteOnSave);
			if (model2 != null) {
				ParcelableEntity modelEvent = PICalendarContractUtils.getEvent(this, null, model2.mId);
				ActionEvent.doDelete(mContentView, modelEvent.getEntityValues(), model2.startMillis, model2.endMillis, mEventDeleteMode, null);
			}
		}
	}
	
	/**
	 * Kiwi gets the result first; only results it does not consume reach the editor's own
	 * handling.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!Kiwi.onActivityResult(this, requestCode, resultCode, data)) {
			onActivityResultTaskEditorActivity(requestCode, resultCode, data);
		}
	}
	private void onActivityResultTaskEditorActivity(int requestCode, int resultCode, Intent data) {
		// Manager activities return here so the changed lists are reloaded; any other request goes
		// to the base class.
		switch (requestCode) {
		case 106:
			((TaskEditorAdapter)mAdapter).refreshTags();
			
			break;

		case 109:
			((TaskEditorAdapter)mAdapter).refreshFolders();
			
			break;

		case 111:
			((TaskEditorAdapter)mAdapter).refreshContexts();
			
			break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		onCreateTaskEditorActivity(bundle);
		Kiwi.onCreate(this, true);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = Kiwi.onCreateDialog(this, id);
		return dialog != null ? dialog : super.onCreateDialog(id);
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle bundle) {
		Dialog dialog = Kiwi.onCreateDialog(this, id);
		return dialog != null ? dialog : super.onCreateDialog(id, bundle);
	}

	@Override
	public void onDestroy() {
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
