/*
 * Two side-by-side spinners choose an ordinal (first to fifth, or last) and a weekday or weekday
 * group, and turn the pair into RRULE BYDAY entries plus an optional BYSETPOS. Spinner positions
 * index the parallel tables below. Either spinner's change listener reads the other spinner's
 * current position and hands both to reportChange, which calls the onSelectionChanged hook that
 * subclasses override. setSelection runs the mapping backwards to position the spinners from
 * existing rule parts.
 */
package net.ixsaza.pi3.controls.rrule;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.google.ical.values.Weekday;
import com.google.ical.values.WeekdayNum;

import java.util.ArrayList;
import java.util.List;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.compatibility.ICSNumberPicker;
import net.ixsaza.pi3.shared.Utils;

public class WeekdayFilterPicker extends LinearLayout {

	/**
	 * Parallel to NUM_LABELS by position; -1 is the RRULE ordinal for the last occurrence.
	 */
	private final static int[] NUM_VALUES = new int[] { 1, 2, 3, 4, 5, -1 };
	private final static int[] NUM_LABELS = new int[] {
		R.string.label_recur_instance_first,
		R.string.label_recur_instance_second,
		R.string.label_recur_instance_third,
		R.string.label_recur_instance_fourth,
		R.string.label_recur_instance_fifth,
		R.string.label_recur_instance_last
	};
	
	private static int[] WDAY_LABELS = new int[] {
		R.string.label_weekday_sunday,
		R.string.label_weekday_monday,
		R.string.label_weekday_tuesday,
		R.string.label_weekday_wednesday,
		R.string.label_weekday_thursday,
		R.string.label_weekday_friday,
		R.string.label_weekday_saturday,
		R.string.label_weekday_weekday,
		R.string.label_weekday_weekend_day,
		R.string.label_weekday_day
	};
	
	/**
	 * Parallel to WDAY_LABELS; the last three rows are groups: Monday to Friday, Saturday and
	 * Sunday, and all seven days.
	 */
	private static Weekday[][] WDAY_VALUES = new Weekday[][] {
		{ Weekday.SU },
		{ Weekday.MO },
		{ Weekday.TU },
		{ Weekday.WE },
		{ Weekday.TH },
		{ Weekday.FR },
		{ Weekday.SA },
		{ Weekday.MO, Weekday.TU, Weekday.WE, Weekday.TH, Weekday.FR },
		{ Weekday.SA, Weekday.SU },
		{ Weekday.MO, Weekday.TU, Weekday.WE, Weekday.TH, Weekday.FR, Weekday.SA, Weekday.SU }
	};
	
	private final ICSNumberPicker mNumSpinner;
	private final ICSNumberPicker mWdaySpinner;
	
	public WeekdayFilterPicker(Context ctx) {
		super(ctx);

		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER);

		int margin = Utils.scale(ctx, 4);
		int height = Utils.scale(ctx, 150);
		
		LinearLayout.LayoutParams layout;
		
		mNumSpinner = new ICSNumberPicker(ctx, height);
		layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
											   LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.leftMargin = margin;
		layout.topMargin = margin;
		layout.bottomMargin = margin;
		mNumSpinner.setLayoutParams(layout);
		mNumSpinner.setMinValue(0);
		mNumSpinner.setMaxValue(NUM_LABELS.length - 1);
		String[] numStrings = new String[NUM_LABELS.length];
		for (int i = 0; i < NUM_LABELS.length; i++) {
			numStrings[i] = ctx.getString(NUM_LABELS[i]);
		}
		mNumSpinner.setDisplayedValues(numStrings);
		
		mNumSpinner.setOnValueChangedListener(new ICSNumberPicker.ICSOnValueChangeListener() {
			@Override
			public void onValueChange(ICSNumberPicker picker, int oldVal, int newVal) {
				// The changed spinner supplies its new position and the other spinner's current
				// one completes the pair.
				reportChange(NUM_VALUES[newVal],
							 WDAY_VALUES[mWdaySpinner.getValue()]);
			}
		});
		
		addView(mNumSpinner);
		
		mWdaySpinner = new ICSNumberPicker(ctx, height);		
		layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
											   LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.topMargin = margin;
		layout.rightMargin = margin;
		layout.bottomMargin = margin;
		mWdaySpinner.setLayoutParams(layout);
		mWdaySpinner.setMinValue(0);
		mWdaySpinner.setMaxValue(WDAY_LABELS.length - 1);
		String[] wdayStrings = new String[WDAY_LABELS.length];
		for (int i = 0; i < WDAY_LABELS.length; i++) {
			wdayStrings[i] = ctx.getString(WDAY_LABELS[i]);
		}
		mWdaySpinner.setDisplayedValues(wdayStrings);
		
		mWdaySpinner.setOnValueChangedListener(new ICSNumberPicker.ICSOnValueChangeListener() {
			@Override
			public void onValueChange(ICSNumberPicker picker, int oldVal, int newVal) {
				reportChange(NUM_VALUES[mNumSpinner.getValue()],
							 WDAY_VALUES[newVal]);
			}
		});
		
		addView(mWdaySpinner);
	}
	
	public void reportChange(int num, Weekday[] wdays) {
		onSelectionChanged(getSelection(num, wdays), getBySetPos(num, wdays));
	}
	
	/**
	 * Empty here; subclasses override it to receive each change.
	 */
	protected void onSelectionChanged(ArrayList<WeekdayNum> selection, int[] bysetpos) {
		
	}
	
	// A single weekday carries the ordinal itself; a group of weekdays uses BYSETPOS instead
	public ArrayList<WeekdayNum> getSelection(int num, Weekday[] wdays) {
		// For num 2 and {TU} this gives [2TU]; for num -1 and the weekend row it gives SA and SU
		// each with ordinal 0, the -1 going to BYSETPOS instead.
		ArrayList<WeekdayNum> selection = new ArrayList<WeekdayNum>();
		for (Weekday wday : wdays) {
			selection.add(new WeekdayNum(wdays.length == 1 ? num : 0, wday));
		}
		return selection;
	}
	
	public int[] getBySetPos(int num, Weekday[] wdays) {
		// For the weekend row with num -1 this returns {-1}; a single weekday returns an empty
		// array, so a rule never gets both ordinals.
		return (wdays.length > 1) ? new int[] { num } : new int[] {};
	}
	
	public ArrayList<WeekdayNum> getSelection() {
		return getSelection(NUM_VALUES[mNumSpinner.getValue()],
							WDAY_VALUES[mWdaySpinner.getValue()]);
	}

	public void setSelection(List<WeekdayNum> weekdays, int[] bysetpos) {
		// A null or empty list leaves both spinners where they are.
		if (weekdays == null || weekdays.size() == 0) return;
		
		int numIndex = -1;
		
		// A group keeps its ordinal in BYSETPOS; bysetpos is only read when more than one weekday
		// is passed, so a single weekday may come with any array.
		if (weekdays.size() > 1 && bysetpos.length == 1) {
			numIndex = indexOf(NUM_VALUES, bysetpos[0]);
		}
		
		Weekday[] wdays = new Weekday[weekdays.size()];
		for (int i = 0; i < weekdays.size(); i++) {
			WeekdayNum wday = weekdays.get(i);
			wdays[i] = wday.wday;
			// Otherwise the ordinal comes from the first weekday whose num is in NUM_VALUES; a
			// group without a single BYSETPOS carries 0, which matches nothing, so it selects
			// nothing.
			if (numIndex == -1) {
				numIndex = indexOf(NUM_VALUES, wday.num);
			}
		}
		
		// The spinners move only when both the ordinal and the weekday set match a table entry;
		// otherwise the previous selection stays.
		if (numIndex != -1) {
			int wdayIndex = indexOf(WDAY_VALUES, wdays);
			if (wdayIndex != -1) {
				mNumSpinner.setValue(numIndex);
				mWdaySpinner.setValue(wdayIndex);
			}
		}
	}
	
	private static int indexOf(int[] array, int value) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value) return i;
		}
		return -1;
	}
	
	/**
	 * Weekday values are enum constants, so identity comparison is enough.
	 */
	private static int indexOf(Weekday[] array, Weekday value) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value) return i;
		}
		return -1;
	}
	
	/**
	 * A row matches when it has the same length as value and holds every element of value in any
	 * order, so {SU, SA} finds the weekend row.
	 */
	private static int indexOf(Weekday[][] array, Weekday[] value) {
		for (int i = 0; i < array.length; i++) {
			boolean found = array[i].length == value.length;
			if (found) {
				for (int j = 0; j < value.length; j++) {
					if (indexOf(array[i], value[j]) == -1) {
						found = false;
						break;
					}
				}
			}
			
			if (found) {
				return i;
			}
		}
		return -1;
	}
	
}
