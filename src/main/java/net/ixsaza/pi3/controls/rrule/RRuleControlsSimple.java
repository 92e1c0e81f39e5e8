/*
 * Shows a fixed list of six recurrence choices and translates between a list position and an
 * RRule. setRRule highlights the row that matches a given rule and base date. Tapping a row
 * highlights it and sends the listener a newly built rule, or null for Never. isSimple lets
 * callers check whether a rule fits one of these rows before picking this view over the advanced
 * one. The base date matters because a rule that names a weekday, day of month or month only
 * counts as simple when those agree with that date.
 */
package net.ixsaza.pi3.controls.rrule;

import android.text.format.Time;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import com.google.ical.values.WeekdayNum;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.SimpleIconTextAdapter;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsRRule;

// This ListView contains a list of simple recurrence options like Never, Every Day, Every Week,
// etc. It doesn't provide any customization, so it's useful when the user doesn't want to take on
// the complexity of the advanced recurrence screen.
public class RRuleControlsSimple extends ListView implements AdapterView.OnItemClickListener {
	/**
	 * Row positions. They must follow the order of ITEM_LABELS, because onItemClick hands the
	 * clicked list position straight to indexToRRule.
	 */
	private static final int INDEX_NEVER = 0;
	private static final int INDEX_EVERY_DAY = 1;
	private static final int INDEX_EVERY_WEEK = 2;
	private static final int INDEX_EVERY_2_WEEKS = 3;
	private static final int INDEX_EVERY_MONTH = 4;
	private static final int INDEX_EVERY_YEAR = 5;
	
	/**
	 * String resources for the rows, in the same order as the INDEX_ constants.
	 */
	public static final int[] ITEM_LABELS = new int[] {
		R.string.label_recur_simple_never,
		R.string.label_recur_simple_every_day,
		R.string.label_recur_simple_every_week,
		R.string.label_recur_simple_every_2_weeks,
		R.string.label_recur_simple_every_month,
		R.string.label_recur_simple_every_year,
	};
	
	RRuleConfigureActivity mParent;
	
	SimpleIconTextAdapter mAdapter;
	
	OnRRuleChangeListener mListener;
	
	long mBaseDate;
	
	public RRuleControlsSimple(RRuleConfigureActivity parent, OnRRuleChangeListener listener) {
		super(parent);
		mParent = parent;
		mListener = listener;

		setLayoutParams(Utils.fillLayout());

		ThemePrefs theme = ThemePrefs.getInstance(parent);

		// A zero (transparent) cache color hint stops the list from drawing a solid color over the
		// themed background while scrolling.
		setCacheColorHint(0);
		setChoiceMode(CHOICE_MODE_SINGLE);
		setOnItemClickListener(this);
		setBackgroundColor(theme.getColor(ThemePrefs.COLOR_BG_MAIN));
		setFadingEdgeLength(0);
		setLayoutParams(Utils.fillLayout());
		setSelector(theme.getButtonBg());
		
		CharSequence[] labels = new CharSequence[ITEM_LABELS.length];
		for (int i = 0; i < ITEM_LABELS.length; i++) {
			labels[i] = parent.getString(ITEM_LABELS[i]);
		}
		
		mAdapter = new SimpleIconTextAdapter(parent, labels, null);
		mAdapter.setMinHeight(Utils.scale(parent, 40.0F));
		mAdapter.setExtraLeftPadding(Utils.scale(parent, 5.0F));

		setAdapter(mAdapter);
	}

	/**
	 * True when rruleToIndex finds a matching row; a null rule counts as simple because it maps to
	 * Never.
	 */
	public static boolean isSimple(RRule rrule, long date) {
		return rruleToIndex(rrule, date) != -1;
	}
	
    public void setRRule(RRule rrule, long date) {
    	mBaseDate = date;
    	mAdapter.setSelectedItem(rruleToIndex(rrule, date));
    }

    // Returns an index if the rule matches one of the simple rules, and -1 if not.
	private static int rruleToIndex(RRule rrule, long date) {
		// No rule means no recurrence.
		if (rrule == null) {
			return INDEX_NEVER;
		}
		// Any exception thrown while inspecting the rule is swallowed and the method returns -1,
		// so a rule that can't be read is treated as not simple.
		try {
			if (rrule.getFreq() == Frequency.DAILY && rrule.getInterval() == 1) {
				return INDEX_EVERY_DAY;
			}
			// Weekly if they appear to want one of the few simple variants (every week or every two weeks on the same day of the week).
			if (rrule.getFreq() == Frequency.WEEKLY && (rrule.getInterval() == 1 || rrule.getInterval() == 2)) {
				// With no BYDAY, the weekly rule repeats on the base date's own weekday, so
				// interval 1 or 2 alone picks the row.
				if (rrule.getByDay().size() == 0) {
					return (rrule.getInterval() == 1 ? INDEX_EVERY_WEEK : INDEX_EVERY_2_WEEKS);
				} else if (rrule.getByDay().size() == 1) {
					WeekdayNum wdayNum = rrule.getByDay().get(0);
					// The one BYDAY entry must have no ordinal (num 0) and must pass
					// UtilsRRule.confirmWeekday against the base date. For example, WEEKLY with
					// INTERVAL=2 and BYDAY=TU gives Every 2 weeks only if that check accepts the
					// base date.
					if (wdayNum.num == 0 && UtilsRRule.confirmWeekday(date, wdayNum.wday)) {
						return (rrule.getInterval() == 1 ? INDEX_EVERY_WEEK : INDEX_EVERY_2_WEEKS);
					}
				}
			}
			if (rrule.getFreq() == Frequency.MONTHLY && rrule.getInterval() == 1 && (rrule.getByDay() == null || rrule.getByDay().size() == 0)) { // Every month
				if (rrule.getByMonthDay() == null || rrule.getByMonthDay().length == 0) {
					return INDEX_EVERY_MONTH;
				} else if (rrule.getByMonthDay().length == 1) {
					Time t = new Time();
					t.set(date);
					// A single BYMONTHDAY has to equal the base date's day of the month.
					// BYMONTHDAY=15 with a base date on the 15th gives Every month, but on the
					// 16th it gives -1.
					if (rrule.getByMonthDay()[0] == t.monthDay) {
						return INDEX_EVERY_MONTH;
					}
				}
			}
			if (rrule.getFreq() == Frequency.YEARLY && rrule.getInterval() == 1 && (rrule.getByDay() == null || rrule.getByDay().size() == 0)) { // Every year
				if ((rrule.getByMonthDay() == null || rrule.getByMonthDay().length == 0) &&
					(rrule.getByMonth() == null || rrule.getByMonth().length == 0)) {
					return INDEX_EVERY_YEAR;
				} else if (rrule.getByMonthDay() != null && rrule.getByMonthDay().length == 1 &&
					rrule.getByMonth() != null && rrule.getByMonth().length == 1) {
					Time t = new Time();
					t.set(date);
					// Time.month is 0-based while BYMONTH is 1-based. A base date of 15 March has
					// t.month 2, so it needs BYMONTH=3 and BYMONTHDAY=15.
					if (rrule.getByMonthDay()[0] == t.monthDay && rrule.getByMonth()[0] == t.month + 1) {
						return INDEX_EVERY_YEAR;
					}
				}
			}
		} catch (Exception e) {}
		return -1;
	}
	
	/**
	 * Builds a bare rule with only FREQ and INTERVAL set, so the day and month come from the
	 * event's start date. INDEX_NEVER returns null.
	 */
	private static RRule indexToRRule(int index) {
		RRule rrule = null;
		if (index > INDEX_NEVER) {
			// We have some kind of rule. Build a new one.
			rrule = new RRule();
			switch (index) {
			case INDEX_EVERY_DAY:
				rrule.setFreq(Frequency.DAILY);
				rrule.setInterval(1);
				break;
			case INDEX_EVERY_2_WEEKS:
				rrule.setFreq(Frequency.WEEKLY);
				rrule.setInterval(2);
				break;
			case INDEX_EVERY_WEEK:
				rrule.setFreq(Frequency.WEEKLY);
				rrule.setInterval(1);
				break;
			case INDEX_EVERY_MONTH:
				rrule.setFreq(Frequency.MONTHLY);
				rrule.setInterval(1);
				break;
			case INDEX_EVERY_YEAR:
				rrule.setFreq(Frequency.YEARLY);
				rrule.setInterval(1);
				break;
			}
		}
		return rrule;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The highlight is updated first, so the list shows the choice even when no listener is
		// set.
		mAdapter.setSelectedItem(position);
		if (mListener != null) {
			mListener.onRRuleChanged(RRuleControlsSimple.indexToRRule(position));
		}
	}
}
