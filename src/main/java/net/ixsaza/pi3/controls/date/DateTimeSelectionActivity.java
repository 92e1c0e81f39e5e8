/*
 * Runs a date/time picker screen whose editing logic comes from a mode-specific DateControls view,
 * picked in init() from the "mode" extra. The activity stacks that view above a frame of four
 * selectors (year, date, time, timezone) and shows only the selector matching the field checked in
 * the VirtualRadioGroup. Selector callbacks (dayChanged, timeChanged, timezoneChanged) write back
 * into the checked field, and updateControls() pushes the field's values into the visible
 * selector. The time selector's pending edits must be pulled with pullChanges() before a field
 * switch, a save or a default change. On Done the date controls serialize into the result extras
 * with the cookie and mode.
 */
package net.ixsaza.pi3.controls.date;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.amazon.android.Kiwi;

import java.util.ArrayList;

import net.ixsaza.pi3.ModelLoader;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.CurrentDayTracker;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.VirtualRadioGroup;
import net.ixsaza.pi3.controls.activities.ActionBarFrameActivity;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.RatioPrefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

/**
 * Date/time selection activity.  Most of the functions live in separate
 * date controls objects; this class only covers the surrounding UI.
 */
public class DateTimeSelectionActivity
	extends ActionBarFrameActivity
	implements CurrentDayTracker, VirtualRadioGroup.SelectionListener {
	/**
	 * Mode codes read from the "mode" extra; init() switches on them to build the matching
	 * DateControls, and the same code is returned in the result extras.
	 */
	public static final int MODE_EVENT_EDIT = 0;
	public static final int MODE_TASK_EDIT = 1;
	public static final int MODE_EVENT_MOVE = 2;
	public static final int MODE_DATE_TIME_PICKER = 3;
	public static final int MODE_DATE_PICKER = 4;
	public static final int MODE_EVENT_TEMPLATE_EDIT = 5;
	public static final int MODE_NOTE_EDIT = 6;

	// Responsibility of date controls is to keep data and updates to date
	// control modes/fields and field combinations.  They are not supposed to
	// keep the field container state or layout.  For this, use the layout
	// fields.  When updating layout, call update controls to refresh layout
	// appropriately.
	public interface DateControls {
		/**
		 * Field ids shared between the date controls and the radio group; each _1 id has a _2
		 * counterpart, so one view can edit two date/time sets.
		 */
		public static final int ID_MONTHDAY_1 = 1;
		public static final int ID_YEAR_1 = 2;

		public static final int ID_TIME_1 = 3;

		public static final int ID_MONTHDAY_2 = 4;
		public static final int ID_YEAR_2 = 5;
		public static final int ID_TIME_2 = 6;

		public static final int ID_NONE_1 = 10;
		public static final int ID_NONE_2 = 11;

		public static final int ID_TZ_1 = 15;
		public static final int ID_TZ_2 = 16;

		/**
		 * Groups the ids of each set: month-day, year, time, none and timezone.
		 */
		public static final int[] IDS_1 = new int[] { ID_MONTHDAY_1, ID_YEAR_1, ID_TIME_1, ID_NONE_1, ID_TZ_1 };
		public static final int[] IDS_2 = new int[] { ID_MONTHDAY_2, ID_YEAR_2, ID_TIME_2, ID_NONE_2, ID_TZ_2 };

		/**
		 * Called once in init() before the menu is built, so a field is checked before the first
		 * updateControls().
		 */
		void selectFirstField();

		boolean hasTzEditor();

		void updateFloatModel();

		void saveState(Bundle bundle);

		int getDay(int cid);

		void setDay(int cid, int julianDay);

		int getTime(int cid);

		void setTime(int cid, int dayTime);

		String getTz(int cid);

		void setTz(int cid, String tz);
	}

	// Passed into the activity.
	//
	String mCookie;
	ModelLoader mModelLoader;
	BaseModel mModel;

	// Preferences.
	//
	Prefs mPrefs;
	RatioPrefs mRatioPrefs;
	ThemePrefs mTheme;

	// UI.
	//
	int mMode;
	LinearLayout mRoot;
	FrameLayout mSelectorContainer;
	SelectorYear mSelectorYear;
	SelectorDate mSelectorDate;
	SelectorTime mSelectorTime;
	SelectorTz mSelectorTz;
	VirtualRadioGroup mGroup;

	// Responsible for currently selected date selectors object and its stuff.
	//
	DateControls mDateControls;

	// System constants.
	//
	boolean mIs24;
	/**
	 * Today's Julian day, taken once in onCreate.
	 */
	int mJdToday;

	/**
	 * When true, updateControls() uses -1 as the control id, so every selector gets GONE.
	 */
	boolean mHideSelectors;

	public Prefs getPrefs() {
		return mPrefs;
	}

	public RatioPrefs getRatioPrefs() {
		return mRatioPrefs;
	}

	/**
	 * The layout is refreshed at once, without resetting the selectors.
	 */
	public void setHideSelectors(final boolean hideSelectors) {
		mHideSelectors = hideSelectors;
		updateControls(false);
	}

	public ModelLoader getLoader() {
		return mModelLoader;
	}

	/**
	 * Builds the action bar menu handler; the command ids match the ones registered in initMenu().
	 */
	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		return new PopupEngine.BasicMenuListener() {
			@Override
			public void itemSelected(final int id) {
				int jd = 0;

				// The three date commands only set jd; the shared block after the switch applies
				// it to the checked field.
				switch (id) {
				case (9000): {
					jd = UtilsDate.getTodayJulianDay();
					break;
				}

				case (9001): {
					jd = UtilsDate.getTodayJulianDay() + 1;
					break;
				}

				case (9002): {
					// Starts from tomorrow, so on a Monday with Julian day X the loop begins at
					// X+1 and stops at X+7, never on today; weekday 1 is Monday.
					jd = UtilsDate.getTodayJulianDay() + 1;
					// Advance to Monday.
					while (UtilsDate.julianDayToWeekday(jd) != 1)
						++jd;
					break;
				}

				case (5000): {
					// Pulls the time selector's pending edit first, so setDefault() stores what is
					// on screen.
					pullChanges();
					if (mDateControls instanceof DateControlsTask) {
						((DateControlsTask) mDateControls).setDefault();
						Utils.showOkDialog(
							DateTimeSelectionActivity.this,
							R.string.title_defaults_set,
							getString(R.string.message_task_defaults_set)
								+ "\n\n" + Prefs.getInstance(DateTimeSelectionActivity.this).getTaskDefaultDateDesc());
					} else if (mDateControls instanceof DateControlsEvent) {
						((DateControlsEvent) mDateControls).setDefault();
						Utils.showOkDialog(
							DateTimeSelectionActivity.this,
							R.string.title_defaults_set,
							getString(R.string.message_event_defaults_set)
								+ "\n\n" + Prefs.getInstance(DateTimeSelectionActivity.this).getEventDefaultDateDesc());
					}
					break;
				}

				case (8700): {
					// Flips the stored timezone-editor visibility flag.
					boolean visible = !mPrefs.getBoolean("appShowTimezoneEdit");
					mPrefs.setBoolean("appShowTimezoneEdit", visible);

					if (mDateControls instanceof DateControlsEvent) {
						((DateControlsEvent) mDateControls).updateShowTz();
					}

					// If control with timezone is currently selected, move
					// selection to field that is still visible.
					if (!visible) {
						// Moves the selection to the month-day field of the same set, so no
						// selector is left open for a hidden editor.
						if (mGroup.getCheckedControl() == DateControls.ID_TZ_1) {
							mGroup.checkControl(DateControls.ID_MONTHDAY_1);
						} else if (mGroup.getCheckedControl() == DateControls.ID_TZ_2) {
							mGroup.checkControl(DateControls.ID_MONTHDAY_2);
						}
						updateControls(false);
					}

					// Rebuilt so the menu label switches between show and hide timezone.
					initMenu();
					break;
				}
				}

				// jd stays 0 for the default and timezone commands, so they skip this step.
				if (jd != 0) {
					mDateControls.setDay(mGroup.getCheckedControl(), jd);
					updateControls(false);
				}
			}
		};
	}

	/**
	 * Each Kiwi-forwarded lifecycle override calls this as its body; when state is being restored,
	 * init() runs later from onRestoreInstanceState() instead of here.
	 */
	private void onCreateDateTimeSelectionActivity(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPrefs = Prefs.getInstance(this);
		mRatioPrefs = RatioPrefs.getInstance(this);
		mTheme = ThemePrefs.getInstance(this);
		mIs24 = DateFormat.is24HourFormat(this);
		mJdToday = UtilsDate.getTodayJulianDay();

		// Create model loader.
		//
		mModelLoader = new ModelLoader(this);

		// Get virtual radio group object for (de)selecting items.  Only one is
		// checked at any time.
		//
		mGroup = new VirtualRadioGroup(this);

		// Root: picker fields and editors above picker container.
		//
		mRoot = new LinearLayout(this);
		mRoot.setOrientation(LinearLayout.VERTICAL);
		// mContainer is the frame supplied by ActionBarFrameActivity; everything this screen
		// builds hangs under mRoot.
		mContainer.addView(mRoot);

		// Add cancel/save actions to action bar.
		//
		mActionBar.addButton(mActionBar.getTextButton(
			true,
			R.string.button_cancel,
			R.drawable.btn_cancel,
			new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Cancel returns no data.
					setResult(RESULT_CANCELED);
					finish();
				}
			}
			));

		mActionBar.addButton(mActionBar.getTextButton(
			true,
			R.string.button_done,
			R.drawable.btn_finish,
			new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					Intent data = new Intent();
					Bundle extras = new Bundle();
					// The pending time edit is pulled before saveState(), or a typed but unpulled
					// time would be left out of the result.
					pullChanges();
					mDateControls.saveState(extras);
					// The chosen timezone goes into the selector's recents only on Done, not on
					// Cancel.
					mSelectorTz.addToRecents();
					if (mCookie != null) {
						extras.putString("cookie", mCookie);
					}
					extras.putInt("mode", mMode);
					data.putExtras(extras);
					setResult(RESULT_OK, data);
					finish();
				}
			}
			));

		// Initialize picker if not recovering instance state.
		//
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			init(extras);
			// The first-use help differs by mode; the remaining modes show none.
			if (mMode == MODE_TASK_EDIT) {
				Utils.showHelp(this, getPopupWrapper(), R.string.label_default_task_date_help, "helpDefaultTaskTime");
			} else if (mMode == MODE_EVENT_EDIT) {
				Utils.showHelp(this, getPopupWrapper(), R.string.label_default_event_duration_help, "helpDefaultEventDuration");
			}
		}
	}

	/**
	 * Builds the whole picker from a bundle, either the launching intent's extras or a saved-state
	 * bundle. It reads the cookie, mode and model, creates the mode's DateControls, lays out that
	 * view with the selector frame below it, then checks a field and refreshes the selectors. A
	 * mode outside the switch leaves mDateControls unset.
	 */
	private void init(final Bundle extras) {
		// Initialize picker.
		//
		if (extras.containsKey("cookie")) {
			mCookie = extras.getString("cookie");
		}
		mMode = extras.getInt("mode");
		mModel = (BaseModel) extras.getParcelable("model");

		// Create date controls object for particular mode.
		//
		switch (mMode) {
		case (MODE_EVENT_EDIT):
			mDateControls = new DateControlsEvent(this, extras);
			break;
		case (MODE_TASK_EDIT):
			mDateControls = new DateControlsTask(this, extras);
			break;
		case (MODE_NOTE_EDIT):
			mDateControls = new DateControlsNote(this, extras);
			break;
		case (MODE_EVENT_MOVE):
			mDateControls = new DateControlsMove(this, extras);
			break;
		case (MODE_EVENT_TEMPLATE_EDIT):
			mDateControls = new DateControlsEventTemplate(this, extras);
			break;
		case (MODE_DATE_TIME_PICKER):
			mDateControls = new DateControlsDateTimePicker(this, extras);
			break;
		case (MODE_DATE_PICKER):
			mDateControls = new DateControlsDatePicker(this, extras);
			break;
		}
		
		((View) mDateControls).setLayoutParams(Utils.fillLineLayout());

		// Add date controls above picker.
		//
		FrameLayout group = new FrameLayout(this);
		// On tablets the field view is padded on both sides, 120 scaled units in landscape and 30
		// in portrait.
		if (Utils.isTablet(this)) {
			int padding = Utils.scale(this, Utils.isLandscape(this) ? 120 : 30);
			group.setPadding(padding, 0, padding, 0);
		}
		group.addView((View) mDateControls);
		mRoot.addView(group);
		mRoot.addView(Utils.getSeparatorView(this, mTheme.getColor(ThemePrefs.COLOR_SEPARATORS), 1));

		// Container for date selectors.
		//
		mSelectorContainer = new FrameLayout(this);
		mSelectorContainer.setLayoutParams(Utils.fillLayout());
		mRoot.addView(mSelectorContainer);

		// All four selectors share one FrameLayout; updateControls() sets each one VISIBLE or
		// GONE.
		mSelectorYear = new SelectorYear(this);
		mSelectorContainer.addView(mSelectorYear);

		mSelectorDate = new SelectorDate(this);
		mSelectorContainer.addView(mSelectorDate);

		mSelectorTime = new SelectorTime(this);
		mSelectorContainer.addView(mSelectorTime);

		mSelectorTz = new SelectorTz(this);
		mSelectorContainer.addView(mSelectorTz);

		// Select the first editor field and populate the model.
		//
		mDateControls.selectFirstField();
		mDateControls.updateFloatModel();

		// Init options menu entries and proper visibility.
		//
		initMenu();

		// If instance state was saved, use it on top of new state to render
		// saved selections.
		//
		if (extras.containsKey("selected")) {
			mGroup.checkControl(extras.getInt("selected"));
		}
		updateControls(false);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // getNumber() gives the character a key produces; digits reach the time selector only
	    // while it is shown, and every key still goes on to the superclass.
	    char c = event.getNumber();	    	 	    
	    if (c >= '0' && c <= '9' && mSelectorTime.getVisibility() == View.VISIBLE) {
	    	mSelectorTime.consumeNumber(c);
	    }
	    return super.onKeyDown(keyCode, event);
	}

	/**
	 * Rebuilds the action bar menu as parallel label and command lists. The three date commands
	 * are always present; task and event modes add the defaults command after a null label paired
	 * with command 0; the timezone toggle appears only when the date controls have a timezone
	 * editor, and its label follows the stored preference.
	 */
	private void initMenu() {
		ArrayList<CharSequence> labels = new ArrayList<>();
		ArrayList<Integer> commands = new ArrayList<>();

		labels.add(getText(R.string.menu_set_today));
		commands.add(Integer.valueOf(9000));

		labels.add(getText(R.string.menu_set_tomorrow));
		commands.add(Integer.valueOf(9001));

		labels.add(getText(R.string.menu_set_next_monday));
		commands.add(Integer.valueOf(9002));

		if (mMode == MODE_TASK_EDIT
				|| mMode == MODE_EVENT_EDIT) {
			labels.add(null);
			commands.add(Integer.valueOf(0));
			labels.add(getText(R.string.menu_set_default));
			commands.add(Integer.valueOf(5000));
		}

		if (mDateControls.hasTzEditor()) {
			boolean show = mPrefs.getBoolean("appShowTimezoneEdit");
			labels.add(getText(show ? R.string.menu_hide_timezone : R.string.menu_show_timezone));
			commands.add(Integer.valueOf(8700));
		}

		mActionBar.setMenu(labels, commands);
	}

	private void onResumeDateTimeSelectionActivity() {
		super.onResume();
		// The loader's background thread starts on every resume.
		mModelLoader.startBackgroundThread();
	}

	private void onPauseDateTimeSelectionActivity() {
		super.onPause();
	}

	@Override
	public int getCurrentDay() {
		return UtilsDate.getTodayJulianDay();
	}

	/**
	 * Selector callback: the value goes to whichever field is checked, so the radio group decides
	 * which date is edited.
	 */
	public void dayChanged(final int jd) {
		mDateControls.setDay(mGroup.getCheckedControl(), jd);
	}

	public void timeChanged(final int minutes) {
		mDateControls.setTime(mGroup.getCheckedControl(), minutes);
	}

	public void timezoneChanged(final String tz) {
		mDateControls.setTz(mGroup.getCheckedControl(), tz);
	}

	@Override
	public void setCurrentMonthYear(final int month, final int year) {
	}

	@Override
	public void beforeRadioSelected() {
		pullChanges();
	}

	/** When a radio is selected, refresh the selectors. */
	@Override
	public void radioSelected(final int controlId) {
		updateControls(true);
	}

	/** Calling this before date controls is switched or saved ensures that
	 *  current value is transferred from selector fields and saved to date
	 *  controls. */
	public void pullChanges() {
		if (mSelectorTime.getVisibility() == View.VISIBLE) {
			mSelectorTime.pullChanges();
		}
	}

	/** When some mode changes, update selectors visibility and pass new data
	 *  to them. */
	public void updateControls(final boolean resetSelectors) {
		// Returns until init() has created the selectors, so calls arriving earlier do nothing.
		if (mSelectorYear == null) {
			return;
		}

		int controlId = mHideSelectors ? -1 : mGroup.getCheckedControl();

		mSelectorYear.setVisibility(
			(controlId == DateControls.ID_YEAR_1 ||
			controlId == DateControls.ID_YEAR_2) ?
				View.VISIBLE : View.GONE
			);

		mSelectorDate.setVisibility(
			(controlId == DateControls.ID_MONTHDAY_1 ||
			controlId == DateControls.ID_MONTHDAY_2 ||
			controlId == DateControls.ID_NONE_1 ||
			controlId == DateControls.ID_NONE_2) ?
				View.VISIBLE : View.GONE
			);

		mSelectorTime.setVisibility(
			(controlId == DateControls.ID_TIME_1 ||
			controlId == DateControls.ID_TIME_2) ?
				View.VISIBLE : View.GONE
			);

		mSelectorTz.setVisibility(
			(controlId == DateControls.ID_TZ_1 ||
			controlId == DateControls.ID_TZ_2) ?
				View.VISIBLE : View.GONE
			);

		// A day of 0 from the field falls back to today, so the selectors always open on a real
		// date.
		int jd = mDateControls.getDay(controlId);
		if (jd == 0) {
			jd = UtilsDate.getTodayJulianDay();
		}

		if (mSelectorYear.getVisibility() == View.VISIBLE) {
			mSelectorYear.setDay(jd);
		}
		if (mSelectorDate.getVisibility() == View.VISIBLE) {
			mSelectorDate.setDay(jd);
		}
		if (mSelectorTime.getVisibility() == View.VISIBLE) {
			mSelectorTime.setDayTime(jd, mDateControls.getTime(controlId));
		}
		// The timezone selector gets its zone whether or not it is visible, together with the
		// selected date.
		String tz = mDateControls.getTz(controlId);
		mSelectorTz.setTz(tz, UtilsDate.julianDayToDate(jd));
	}

	/** Rebuilds the picker from the saved state bundle. */
	@Override
	protected void onRestoreInstanceState(final Bundle extras) {
		// init() must run before the superclass restores view state, because the views it restores
		// are created by init().
		init(extras);
		super.onRestoreInstanceState(extras);
	}

	/** Saves the picker state, including the current selection, so it can be
	 *  rebuilt in onRestoreInstanceState(). */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// The pending time edit is pulled first so the saved state holds it.
		pullChanges();
		if (mCookie != null) {
			outState.putString("cookie", mCookie);
		}
		outState.putInt("mode", mMode);
		outState.putInt("selected", mGroup.getCheckedControl());
		// The model is saved only when it is a ModelInstance or ModelTask; any other model is not
		// stored.
		if (mModel instanceof ModelInstance) {
			outState.putParcelable("model", (ModelInstance) mModel);
		} else if (mModel instanceof ModelTask) {
			outState.putParcelable("model", (ModelTask) mModel);
		}
		mDateControls.saveState(outState);
		super.onSaveInstanceState(outState);
	}

	// ----------------------------------------------------------------------
	// Lifecycle hooks forwarded to Kiwi.
	// ----------------------------------------------------------------------

	@Override
	public void onActivityResult(
			final int requestCode,
			final int resultCode,
			final Intent data) {
		// Kiwi gets the first chance at the result; the superclass sees it only when Kiwi returns
		// false.
		if (!Kiwi.onActivityResult(this, requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The screen is built first, then Kiwi is notified.
		onCreateDateTimeSelectionActivity(savedInstanceState);
		Kiwi.onCreate(this, true);
	}

	@Override
	public Dialog onCreateDialog(final int id) {
		// A dialog from Kiwi takes precedence; otherwise the superclass creates it. Both overloads
		// ask Kiwi with the id alone.
		Dialog dialog = Kiwi.onCreateDialog(this, id);
		return (dialog != null) ? dialog : super.onCreateDialog(id);
	}

	@Override
	public Dialog onCreateDialog(final int id, final Bundle args) {
		Dialog dialog = Kiwi.onCreateDialog(this, id);
		return (dialog != null) ? dialog : super.onCreateDialog(id, args);
	}

	@Override
	public void onDestroy() {
		// The superclass runs before Kiwi here, as in onStart and onStop.
		super.onDestroy();
		Kiwi.onDestroy(this);
	}

	@Override
	public void onPause() {
		onPauseDateTimeSelectionActivity();
		Kiwi.onPause(this);
	}

	@Override
	public void onResume() {
		onResumeDateTimeSelectionActivity();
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
