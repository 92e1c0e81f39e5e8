package net.ixsaza.pi3.controls.rrule;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.amazon.android.Kiwi;
import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.CurrentDayTracker;
import net.ixsaza.pi3.controls.FlexibleDividerViewGroup;
import net.ixsaza.pi3.controls.PIRadioGroup;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.ActionBarFrameActivity;
import net.ixsaza.pi3.mainview.calendar.CalendarListView;
import net.ixsaza.pi3.mainview.calendar.DataLoaderEvents;
import net.ixsaza.pi3.mainview.calendar.DataLoaderRecur;
import net.ixsaza.pi3.mainview.calendar.IDataLoader;
import net.ixsaza.pi3.prefs.RatioPrefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsRRule;

public class RRuleConfigureActivity extends ActionBarFrameActivity implements CurrentDayTracker, OnRRuleChangeListener {

	/*---------------------------------------------------------------------------------------------
	|	C O N S T A N T S
	---------------------------------------------------------------------------------------------*/
	public static final float DEFAULT_RATIO_P = 0.6f;
	public static final float DEFAULT_RATIO_L = 0.7f;
	public static final float MIN_RATIO_P = 0.4f;
	public static final float MIN_RATIO_L = 0.6f;

	/**
	 * These are the radio control ids, and they are also the values stored under "type".
	 */
	public static final int TYPE_SIMPLE = 1;
	public static final int TYPE_CUSTOM = 2;

	/*---------------------------------------------------------------------------------------------
	|	M E M B E R S
	---------------------------------------------------------------------------------------------*/
	FlexibleDividerViewGroup mRoot;
	CalendarListView mPreview;
	DataLoaderRecur mPreviewLoader;
	LinearLayout mControlsContainer;
	FrameLayout mControlsFrame;
	PIRadioGroup mSelectorType;
	RRuleControlsSimple mSimpleControls;
	RRuleControlsCustom mCustomControls;
	RatioPrefs mRatioPrefs;
	ThemePrefs mTheme;

	RRule mRRule;
	long mBaseDate;


	/*---------------------------------------------------------------------------------------------
	|	C O N S T R U C T I O N
	---------------------------------------------------------------------------------------------*/
	String mCookie;

	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		// Menu selections are ignored by this screen.
		return new PopupEngine.BasicMenuListener() {
			@Override
			public void itemSelected(int itemId) {
			}
		};
	}

	private void onCreateRRuleConfigureActivity(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		mRatioPrefs = RatioPrefs.getInstance(this);
		mTheme = ThemePrefs.getInstance(this);

		// The FDV is the root view for this activity.
		mRoot = new FlexibleDividerViewGroup(this) {
			@Override
			protected void trackingFinished() {
				float ratio = getRatio();
				// The keys are per orientation and must match the ones read back when the ratio is
				// restored below.
				String key = Utils.isLandscape(getContext()) ? "appRecRatioL" : "appRecRatioP";
				mRatioPrefs.setFloat(key, ratio);
			}
		};
		mContainer.addView(mRoot);

		// Find orientation, will need this later.
		boolean isLandscape = Utils.isLandscape(this);

		// We will be stowing the controls in a block.
		mControlsContainer = new LinearLayout(this);
		mControlsContainer.setOrientation(LinearLayout.VERTICAL);

		// Read the arguments from the intent, or from the saved state when restoring.
		Bundle intentBundle = (savedInstanceState == null) ? getIntent().getExtras() : savedInstanceState;

		// We'll exclude the target event from the calendar list view.
		long[] exclusions = (intentBundle.containsKey("rowId"))
				? new long[] { intentBundle.getLong("rowId") }
				: new long[0];

		// Build the data loader used for the preview.
		mPreviewLoader = new DataLoaderRecur();
		mPreview = new CalendarListView(this, this, false,
				new IDataLoader[] {
						new DataLoaderEvents(3, exclusions),
						mPreviewLoader
				})
		{
			// Taps on the preview are ignored, so it serves only as a display.
			@Override
			public void onDayTapped(int jd) {
			}
		};
		mPreview.getBoxLines().set(isLandscape, !isLandscape, false, false);

		// Restore the ratio to its previous value.
		float ratio = mRatioPrefs.getFloat(isLandscape ? "appRecRatioL" : "appRecRatioP");
		// The landscape split keeps a larger minimum share than portrait.
		float min = isLandscape ? MIN_RATIO_L : MIN_RATIO_P;
		mRoot.init(
				new View[] { mControlsContainer, mPreview },
				isLandscape ? FlexibleDividerViewGroup.Orientation.LEFT_RIGHT : FlexibleDividerViewGroup.Orientation.TOP_BOTTOM,
				ratio, min, 1.0f);

		// Add the complete/cancel buttons.
		mActionBar.addButton(
				mActionBar.getTextButton(true, R.string.button_cancel, R.drawable.btn_cancel, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						setResult(RESULT_CANCELED);
						finish();
					}
				})
		);
		mActionBar.addButton(
				mActionBar.getTextButton(true, R.string.button_done, R.drawable.btn_finish, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent();
						// The cookie is echoed back only when the caller supplied one.
						if (mCookie != null) {
							intent.putExtra("cookie", mCookie);
						}
						// The result is the serialized current rule, including any default created
						// when switching to custom.
						intent.putExtra("rule", UtilsRRule.rruleToString(mRRule));
						setResult(RESULT_OK, intent);
						finish();
					}
				})
		);

		// This radio group governs the controls that are currently drawn below.
		mSelectorType = new PIRadioGroup(this) {
			@Override
			public void radioSelected(int control) {
				super.radioSelected(control);
				updateVisibility();
			}
		};
		mSelectorType.addControl(TYPE_SIMPLE).setText(R.string.label_recurrence_simple);
		mSelectorType.addControl(TYPE_CUSTOM).setText(R.string.label_recurrence_custom);
		mControlsContainer.addView(mSelectorType);
		mControlsContainer.addView(Utils.getSeparatorView(this, mTheme.getColor(ThemePrefs.COLOR_SEPARATORS), 1));

		// The 'mControlsFrame' provides a viewport over which we can display the simple or
		// custom recurrence controls.  At any given time, one of the controls will be visible
		// while the other is invisible (as determined by the radio group above).
		mControlsFrame = new FrameLayout(this);
		mControlsFrame.setLayoutParams(Utils.fillLayout());
		mControlsContainer.addView(mControlsFrame);

		// Build the simple and custom controls and add them to the frame layout.
		mSimpleControls = new RRuleControlsSimple(this, this);
		mCustomControls = new RRuleControlsCustom(this, this);
		mControlsFrame.addView(mSimpleControls);
		mControlsFrame.addView(mCustomControls);

		// If this is the first initialization, then load up the parameters.
		if (savedInstanceState == null) {
			init(getIntent().getExtras());
		}
	}



	/*---------------------------------------------------------------------------------------------
	|	C U R R E N T   D A Y   T R A C K E R
	---------------------------------------------------------------------------------------------*/
	@Override
	public int getCurrentDay() {
		// Today is given as a Julian day, the same unit the preview uses for days.
		return UtilsDate.getTodayJulianDay();
	}

	@Override
	public void setCurrentMonthYear(int month, int year) {
		// Don't need to do anything here.
	}



	/*---------------------------------------------------------------------------------------------
	|	I N I T I A L I Z A T I O N
	---------------------------------------------------------------------------------------------*/
	private void init(Bundle bundle) {

		// Arguments:
		//	cookie: optional value handed back unchanged with the result.
		//	rule: serialized recurrence rule string.
		//	date: base date for the rule.
		//	type: optional, simple or custom controls.

		if (bundle.containsKey("cookie")) {
			mCookie = bundle.getString("cookie");
		}
		mRRule = UtilsRRule.stringToRRule(bundle.getString("rule"));
		mBaseDate = bundle.getLong("date");

		// Set the preview to reflect this recurrence rule.
		mPreviewLoader.setRRule(mBaseDate, mRRule);

		// Before we give these controls any state, we'd like to know if the control data is
		// describing something that is simple or complex.  This is determined by both the
		// rule itself and the base date that it is applied to.
		int type;
		if (bundle.containsKey("type")) {
			type = bundle.getInt("type");
		}
		else {
			// With no explicit type, the simple controls are chosen only when they can express
			// this rule at this base date.
			type = (RRuleControlsSimple.isSimple(mRRule, mBaseDate))
					? TYPE_SIMPLE
					: TYPE_CUSTOM;
		}

		// At this point, let's feed both the simple and custom controls with the rule and
		// base date.  We will only show one, but the other will be getting fed with a reasonable
		// representation of the rule as well.
		mSimpleControls.setRRule(mRRule, mBaseDate);
		mCustomControls.setRRule(mRRule, mBaseDate);

		// Now that both the simple and custom controls are loaded with consistent data,
		// show the correct versions, and hide the others.
		mSelectorType.checkControl(type);
		updateVisibility();
	}

	/**
	 * Acts only when the selection differs from the control currently shown; both controls start
	 * visible, so the first call from init always takes a branch. The control being revealed is
	 * re-fed with the current rule so that edits made in the other control carry over.
	 */
	final void updateVisibility() {

		int type = mSelectorType.getCheckedControl();
		if (type == TYPE_SIMPLE) {
			if (mCustomControls.getVisibility() == View.VISIBLE) {
				mSimpleControls.setVisibility(View.VISIBLE);
				mCustomControls.setVisibility(View.GONE);
				mSimpleControls.setRRule(mRRule, mBaseDate);
			}
		}
		else {
			if (mSimpleControls.getVisibility() == View.VISIBLE) {
				mCustomControls.setVisibility(View.VISIBLE);
				mSimpleControls.setVisibility(View.GONE);
				// The custom controls need a rule to show, so a missing rule becomes daily with
				// interval 1. It goes through onRRuleChanged so the preview picks it up as well.
				if (mRRule == null) {
					RRule rrule = new RRule();
					rrule.setFreq(Frequency.DAILY);
					rrule.setInterval(1);
					onRRuleChanged(rrule);
				}
				mCustomControls.setRRule(mRRule, mBaseDate);
			}
		}
	}



	/*---------------------------------------------------------------------------------------------
	|	S T A T E   M A N A G E M E N T
	---------------------------------------------------------------------------------------------*/
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The saved bundle holds the same keys as the launch intent, so init rebuilds everything
		// from it. The saved "type" wins over the simple/custom detection, which keeps the user's
		// last choice. init runs before super, so any view state the framework restores lands on
		// top of what init sets.
		init(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle out) {
		if (mCookie != null) {
			out.putString("cookie", mCookie);
		}
		// Saving the checked control keeps the user's choice across restarts instead of
		// re-detecting it.
		out.putInt("type", mSelectorType.getCheckedControl());
		out.putLong("date", mBaseDate);
		out.putString("rule", UtilsRRule.rruleToString(mRRule));
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("rowId")) {
			out.putLong("rowId", extras.getLong("rowId"));
		}
		super.onSaveInstanceState(out);
	}



	/*---------------------------------------------------------------------------------------------
	|	R R U L E   C H A N G E   L I S T E N E R
	---------------------------------------------------------------------------------------------*/
	@Override
	public void onRRuleChanged(RRule rrule) {
		mRRule = rrule;
		// Every change is pushed to the preview loader against the fixed base date.
		mPreviewLoader.setRRule(mBaseDate, mRRule);
	}



	/*---------------------------------------------------------------------------------------------
	|	K I W I
	---------------------------------------------------------------------------------------------*/
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Kiwi gets the first chance at each result. The activity's own handling runs only when
		// Kiwi does not consume it.
		if (!Kiwi.onActivityResult(this, requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		onCreateRRuleConfigureActivity(savedInstanceState);
		// Kiwi is set up only after the activity has built its views.
		Kiwi.onCreate(this, true);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		// Kiwi supplies the dialog for ids it owns. A null falls back to the activity's own
		// dialogs.
		Dialog dialog = Kiwi.onCreateDialog(this, id);
		return (dialog != null) ? dialog : super.onCreateDialog(id);
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = Kiwi.onCreateDialog(this, id);
		return (dialog != null) ? dialog : super.onCreateDialog(id, args);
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
