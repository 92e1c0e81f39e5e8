/*
 * Shows a centered number picker for a recurrence's occurrence count, from 1 to MAX_COUNT, labeled
 * like "5 occurrences". setRRule loads the rule's count into the picker. Turning the picker writes
 * the new count into that same RRule object and then tells the listener, so the activity sees the
 * edited rule.
 */
package net.ixsaza.pi3.controls.rrule;

import android.view.Gravity;
import android.widget.LinearLayout;

import com.google.ical.values.RRule;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.compatibility.ICSNumberPicker;
import net.ixsaza.pi3.shared.Utils;

public class RRuleEndControlsCount extends LinearLayout {
	/**
	 * Highest count offered; the array of displayed labels is sized to match.
	 */
	private static final int MAX_COUNT = 100;
	
	RRuleEndConfigureActivity mParent;
	
	RRule mRRule;
	
	private final ICSNumberPicker mCountSpinner;
	
	long mBaseDate;
	
	OnRRuleChangeListener mListener;
	
	
	public RRuleEndControlsCount(RRuleEndConfigureActivity parent, OnRRuleChangeListener listener) {
		super(parent);
		mParent = parent;
		mListener = listener;
		
		this.setLayoutParams(Utils.fillLayout());

		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER);
		
		int p = Utils.scale(parent, 4.0F);
		int s = Utils.scale(parent, 200.0F);
		
		mCountSpinner = new ICSNumberPicker(parent, s);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = p;
		layoutParams.topMargin = p;
		layoutParams.bottomMargin = p;
		mCountSpinner.setLayoutParams(layoutParams);
		mCountSpinner.setMinValue(1);
		mCountSpinner.setMaxValue(MAX_COUNT);
		
		// Displayed values line up from the minimum value, so index i is shown for count i + 1.
		// Index 0 gets the singular label, and index 4, for example, reads "5" followed by the
		// plural label.
		String[] numStrings = new String[MAX_COUNT];
		numStrings[0] = "1 " + parent.getString(R.string.label_recur_details_occurrence);
		String occurrences = " " + parent.getString(R.string.label_recur_details_occurrences);
		for (int i = 1; i < MAX_COUNT; i++) {
			numStrings[i] = String.valueOf(i + 1) + occurrences;
		}
		mCountSpinner.setDisplayedValues(numStrings);
		
		mCountSpinner.setOnValueChangedListener(new ICSNumberPicker.ICSOnValueChangeListener() {
			@Override
			public void onValueChange(ICSNumberPicker picker, int oldVal, int newVal) {
				// The count is changed on the shared rule in place, so setRRule must have been
				// called before the picker is used.
				mRRule.setCount(newVal);
				if (mListener != null) {
					mListener.onRRuleChanged(mRRule);
				}
			}
		});
		
		this.addView(mCountSpinner);
	}

	public void setRRule(RRule rrule, long baseDate) {
		mBaseDate = baseDate;
		mRRule = rrule;
    	// When the activity switches to Count, updateVisibility gives the rule a count of 10 if it
    	// has none before calling this.
    	mCountSpinner.setValue(mRRule.getCount());
	}
}
