/*
 * Lets the user choose how a recurrence ends: never, after a number of occurrences, or on a date.
 * The screen is split by a draggable divider into a controls column and a calendar preview, and
 * the split ratio is saved for each orientation. The column holds a radio group above a frame that
 * stacks the count and date panels. The rule, base date and optional cookie and rowId come from
 * the intent or from saved state. Each panel reports edits through onRRuleChanged, which stores
 * the rule and refreshes the preview, and Done returns the rule as a string. All views must exist
 * before init runs, because init pushes the rule into them.
 */
package net.ixsaza.pi3.controls.rrule;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.amazon.android.Kiwi;
import com.google.ical.values.DateValueImpl;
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

// This activity lets the user change when the recurrence rule ends.
//
// All of the complicated stuff is done by child views. This root-level activity just acts as a traffic
// cop to alert the different views when the rule changes, display a live preview, and save the data once done.
public class RRuleEndConfigureActivity extends ActionBarFrameActivity implements CurrentDayTracker, OnRRuleChangeListener {
	/**
	 * Used both as the radio control ids and as the "type" value in saved state.
	 */
	public static final int TYPE_NEVER = 1;
	public static final int TYPE_COUNT = 2;
	public static final int TYPE_DATE = 3;
	
	/**
	 * The same object is handed to both panels, which change it in place, so it is shared by this
	 * activity and its children.
	 */
	RRule mRRule;
	long mBaseDate;
	/**
	 * Taken from the "cookie" extra and passed back unchanged with the result and in saved state.
	 */
	String mCookie;
	
	RatioPrefs mRatioPrefs;
	ThemePrefs mTheme;
	
	FlexibleDividerViewGroup mRoot;
	LinearLayout mControlsContainer;
	FrameLayout mControlsFrame;
	RRuleEndControlsCount mCountControls;
	RRuleEndControlsDate mDateControls;
	CalendarListView mPreview;
	DataLoaderRecur mPreviewLoader;
	PIRadioGroup mSelectorType;
	
	/**
	 * Smallest share the divider may give the first view (the controls), for landscape and
	 * portrait. It is passed to mRoot.init.
	 */
	public static final float MIN_RATIO_L = 0.6f;
	public static final float MIN_RATIO_P = 0.4f;
	public static final float DEFAULT_RATIO_L = 0.7f;
	public static final float DEFAULT_RATIO_P = 0.6f;
	
	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		return new PopupEngine.BasicMenuListener() {
			@Override
			public void itemSelected(int id) {
			}
		};
	}
	
	/**
	 * When there is saved state, onCreate skips init and it runs here instead, from the saved
	 * bundle. It runs before super so the rule is loaded before the base class restores view
	 * state.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		init(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Writes the same keys init reads, so a restore follows the same path as a fresh start.
		// "type" keeps the user's radio choice instead of working it out again from the rule.
		if (mCookie != null) {
			outState.putString("cookie", mCookie);
		}
		outState.putInt("type", mSelectorType.getCheckedControl());
		outState.putLong("date", mBaseDate);
		outState.putString("rule", UtilsRRule.rruleToString(mRRule));
		// rowId is copied from the intent because on restore onCreate reads it from this saved
		// bundle, not from the intent.
		Bundle extras = getIntent().getExtras();
		if (extras.containsKey("rowId")) {
			outState.putLong("rowId", extras.getLong("rowId"));
		}
		super.onSaveInstanceState(outState);
	}
	
	private void onCreateRRuleEndConfigureActivity(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mRatioPrefs = RatioPrefs.getInstance(this);
		mTheme = ThemePrefs.getInstance(this);
		
		// When a drag ends, the new ratio is saved under the key for the current orientation, the
		// same key read below when the layout is built.
		mRoot = new FlexibleDividerViewGroup(this) {
			@Override
			protected void trackingFinished() {
				float newRatio = this.getRatio();
				RRuleEndConfigureActivity.this.mRatioPrefs.setFloat(
						Utils.isLandscape(this.getContext())
						? "appRecEndRatioL" : "appRecEndRatioP",
						newRatio);
			}
		};
		
		mContainer.addView(mRoot);
		
		boolean landscape = Utils.isLandscape(this);

		mControlsContainer = new LinearLayout(this);
		mControlsContainer.setOrientation(LinearLayout.VERTICAL);
		
		// Create an array containing the rowId of the event we're editing. We'll plug this into the event loader
		// to exclude that event from our preview.
		Bundle bundle;
		// On a restore the extras are not read, which is why onSaveInstanceState copies rowId
		// across.
		if (savedInstanceState == null) {
			bundle = getIntent().getExtras();
		} else {
			bundle = savedInstanceState;
		}
		long[] currentEventRowIds;
		if (bundle.containsKey("rowId")) {
			currentEventRowIds = new long[] { bundle.getLong("rowId") };
		} else {
			currentEventRowIds = new long[] { };
		}

		mPreviewLoader = new DataLoaderRecur();
		// The preview shows existing events, leaving out the one being edited by row id, together
		// with the occurrences from mPreviewLoader, which init and onRRuleChanged fill in.
		mPreview = new CalendarListView(this, this, false, new IDataLoader[] { new DataLoaderEvents(3, currentEventRowIds), mPreviewLoader }) {
			@Override
			public void onDayTapped(int jd) {
			}
		};
		
		mPreview.getBoxLines().set(landscape, !landscape, false, false);
		
		float ratio = mRatioPrefs.getFloat(landscape ? "appRecEndRatioL" : "appRecEndRatioP");
		float minRatio = (landscape ? MIN_RATIO_L: MIN_RATIO_P);
		
		// The controls come first, then the preview. In landscape they sit side by side, in
		// portrait one above the other.
		mRoot.init(new View[] {
			mControlsContainer,
			mPreview,
		}, landscape ? FlexibleDividerViewGroup.Orientation.LEFT_RIGHT : FlexibleDividerViewGroup.Orientation.TOP_BOTTOM, ratio, minRatio, 1.0f);

		mActionBar.addButton(mActionBar.getTextButton(true, R.string.button_cancel, R.drawable.btn_cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RRuleEndConfigureActivity.this.setResult(RESULT_CANCELED);
				RRuleEndConfigureActivity.this.finish();
			}
		}));

		mActionBar.addButton(mActionBar.getTextButton(true, R.string.button_done, R.drawable.btn_finish, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				if (mCookie != null) {
					i.putExtra("cookie", mCookie);
				}
				// The rule is returned as a string made by UtilsRRule.rruleToString, the same
				// format init reads from "rule".
				i.putExtra("rule", UtilsRRule.rruleToString(mRRule));
				RRuleEndConfigureActivity.this.setResult(RESULT_OK, i);
				RRuleEndConfigureActivity.this.finish();
			}
		}));
		
		// Controls.
		
		mSelectorType = new PIRadioGroup(this) {
			@Override
			public void radioSelected(int id) {
				super.radioSelected(id);
				// Each change of the radio selection makes updateVisibility bring the rule's end
				// settings into line with the chosen type.
				RRuleEndConfigureActivity.this.updateVisibility();
			}
		};
		mSelectorType.addControl(TYPE_NEVER).setText(R.string.label_never);
		mSelectorType.addControl(TYPE_COUNT).setText(R.string.label_recur_end_count);
		mSelectorType.addControl(TYPE_DATE).setText(R.string.label_recur_end_date);
		mControlsContainer.addView(mSelectorType);
		mControlsContainer.addView(Utils.getSeparatorView(this, mTheme.getColor(ThemePrefs.COLOR_SEPARATORS), 1));
		
		mControlsFrame = new FrameLayout(this);
		mControlsFrame.setLayoutParams(Utils.fillLayout());
		mControlsContainer.addView(mControlsFrame);
		
		// Both panels share one FrameLayout, and updateVisibility shows at most one of them.
		mCountControls = new RRuleEndControlsCount(this, this);
		mDateControls = new RRuleEndControlsDate(this, this);
		mControlsFrame.addView(mCountControls);
		mControlsFrame.addView(mDateControls);
		
		// For a fresh start the intent extras go to init. With saved state, init is left to
		// onRestoreInstanceState.
		if (savedInstanceState == null) {
			init(getIntent().getExtras());
		}
	}
	
	@Override
	public int getCurrentDay() {
		return UtilsDate.getTodayJulianDay();
	}
	
	@Override
	public void setCurrentMonthYear(int monthIndex, int year) {
	}
	
	/**
	 * Loads the rule and base date, points the preview at them and picks the end type. A saved
	 * "type" wins; otherwise a nonzero count means Count, then a non-null until means Date, and
	 * anything else is Never. For example, a rule with COUNT=5 and no saved type opens on the
	 * count panel.
	 */
	private void init(Bundle bundle) {
		if (bundle.containsKey("cookie")) {
			mCookie = bundle.getString("cookie");
		}
		mRRule = UtilsRRule.stringToRRule(bundle.getString("rule"));
		mBaseDate = bundle.getLong("date");
        mPreviewLoader.setRRule(mBaseDate, mRRule);
    	int checked;
    	if (bundle.containsKey("type")) {
    		checked = bundle.getInt("type");
    	} else if (mRRule.getCount() != 0) {
    		checked = TYPE_COUNT;
    	} else if (mRRule.getUntil() != null) {
    		checked = TYPE_DATE;
    	} else {
    		checked = TYPE_NEVER;
    	}
    	// Both panels get the rule before the selection is applied, so whichever one
    	// updateVisibility shows already refers to the current rule.
    	mCountControls.setRRule(mRRule, mBaseDate);
    	mDateControls.setRRule(mRRule, mBaseDate);
    	mSelectorType.checkControl(checked);
    	updateVisibility();
    }

	/**
	 * Keeps COUNT and UNTIL mutually exclusive for the chosen type: Count clears until, Date
	 * clears count, and Never clears both. It also supplies a default when the chosen type has no
	 * value yet.
	 */
	final void updateVisibility() {
    	int checked = mSelectorType.getCheckedControl();
    	if (checked == TYPE_COUNT) {
    		mCountControls.setVisibility(View.VISIBLE);
    		mDateControls.setVisibility(View.GONE);
    		// Switching to Count with no count set starts at 10 occurrences and refreshes the
    		// preview.
    		if (mRRule.getCount() == 0) {
    			mRRule.setCount(10);
    			onRRuleChanged(mRRule);
    		}
    		mRRule.setUntil(null);
    		mCountControls.setRRule(mRRule, mBaseDate);
    	} else if (checked == TYPE_DATE) {
    		mDateControls.setVisibility(View.VISIBLE);
    		mCountControls.setVisibility(View.GONE);
    		
    		if (mRRule.getUntil() == null) {
    			// Default end date: one month after the base date.
    			Time time = new Time();
    			time.set(mBaseDate);
    			// One month ahead, normalised (15 December gives 15 January, 31 March 1 May).
    			// Time.month is 0-based, DateValueImpl's month 1-based.
    			time.month++;
    			time.normalize(true);
    			DateValueImpl until = new DateValueImpl(time.year, time.month + 1, time.monthDay);
    			mRRule.setUntil(until);
    			this.onRRuleChanged(mRRule);
    		}
    		
    		// A count of 0 is what init reads as "no count", so this rule is restored as Date from
    		// now on.
    		mRRule.setCount(0);
    		mDateControls.setRRule(mRRule, mBaseDate);
    	} else { // never
    		mCountControls.setVisibility(View.GONE);
    		mDateControls.setVisibility(View.GONE);
    		mRRule.setCount(0);
    		mRRule.setUntil(null);
    	}
    }

	@Override
	public void onRRuleChanged(RRule rrule) {
		mRRule = rrule;
    	mPreviewLoader.setRRule(mBaseDate, mRRule);
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// The Kiwi library gets the first chance to handle the result, and the base class only
    	// sees it when Kiwi returns false.
    	if (!Kiwi.onActivityResult(this, requestCode, resultCode, data)) {
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	// The views are built first, then Kiwi is told about the new activity. The lifecycle
    	// methods below forward each event to Kiwi in the same way.
    	onCreateRRuleEndConfigureActivity(savedInstanceState);
    	Kiwi.onCreate(this, true);
	}
    
    @Override
	public Dialog onCreateDialog(int id) {
		// A dialog from Kiwi is used when it provides one; otherwise the base class builds it.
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
