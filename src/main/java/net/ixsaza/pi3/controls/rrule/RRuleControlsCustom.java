/*
 * A scrolling form that edits one recurrence rule in place. It has frequency radios, an interval
 * button that opens a picker dialog, weekday checkboxes for weekly rules and month checkboxes for
 * yearly rules, plus a choice between month-day checkboxes and a weekday filter for monthly and
 * yearly rules. Each control callback writes straight into the shared mRRule and clears the fields
 * the new choice ignores; most then call updateControls to re-sync visibility and selections, and
 * notifyListener to report the rule. setRRule must run before any control fires, because every
 * callback and updateControls read mRRule.
 */
package net.ixsaza.pi3.controls.rrule;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import com.google.ical.values.Weekday;
import com.google.ical.values.WeekdayNum;

import java.util.ArrayList;
import java.util.List;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.PICheckGroup;
import net.ixsaza.pi3.controls.PIRadioGroup;
import net.ixsaza.pi3.controls.SimpleIconTextAdapter;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsRRule;

public class RRuleControlsCustom extends ScrollView
//
//
// Constants.
//
//
{
    /**
     * Radio ids for the month-day versus week-day choice: month-day fills by-month-day, while
     * week-day fills by-day and by-set-pos.
     */
    public static final int MASK_MONTH_DAY  = 1;
    public static final int MASK_WEEK_DAY   = 2;


    /**
     * Radio ids for frequency, mapped to Frequency values in radioSelected and back again in
     * updateControls.
     */
    public static final int TYPE_DAILY      = 1;
    public static final int TYPE_WEEKLY     = 2;
    public static final int TYPE_MONTHLY    = 3;
    public static final int TYPE_YEARLY     = 4;


    /**
     * Row count of the interval dialog, so intervals 1 through 100 can be picked.
     */
    private static final int NUM_INTERVALS  = 100;


//
//
// Private data.
//
//
    OnRRuleChangeListener                       mListener;
    /**
     * Used by updateInterval to load the plural format strings.
     */
    RRuleConfigureActivity                      mParent;
    /**
     * The rule object being edited, mutated by every callback and handed to the listener as this
     * same instance.
     */
    RRule                                       mRRule;
    /**
     * Supplies the default weekday when the week-day mask is chosen while by-day is empty.
     */
    long                                        mBaseDate;

    LinearLayout        mContainer;
    PIRadioGroup        mFrequency;
    Button              mInterval;
    PICheckGroup        mWeekdayMask;
    PICheckGroup        mMonthMask;
    PIRadioGroup        mMaskType;
    WeekdayFilterPicker mWeekdayFilter;
    PICheckGroup        mMonthDayMask;


//
//
// Constructor.
//
//
    public RRuleControlsCustom(RRuleConfigureActivity parent, OnRRuleChangeListener listener)
    {
        super(parent);
        mParent = parent;
        mListener = listener;
        setLayoutParams(Utils.fillLayout());

        // The container linear layout.
        mContainer = new LinearLayout(parent);
        mContainer.setLayoutParams(Utils.fillLayout());
        mContainer.setOrientation(LinearLayout.VERTICAL);
        addView(mContainer);


        //
        //
        // FREQUENCY RADIOS
        //
        //
        mFrequency = new PIRadioGroup(parent)
        {
            @Override
            public void radioSelected(int id)
            {
                super.radioSelected(id);

                // An id outside the four types leaves the frequency unchanged, but the clearing
                // below still runs.
                switch (id)
                {
                    case TYPE_DAILY:    mRRule.setFreq(Frequency.DAILY);    break;
                    case TYPE_WEEKLY:   mRRule.setFreq(Frequency.WEEKLY);   break;
                    case TYPE_MONTHLY:  mRRule.setFreq(Frequency.MONTHLY);  break;
                    case TYPE_YEARLY:   mRRule.setFreq(Frequency.YEARLY);   break;
                }

                // Daily and weekly don't look at the by-set-pos.
                if (id == TYPE_WEEKLY || id == TYPE_DAILY)
                {
                    // Clearing these keeps stale monthly or yearly filters from being carried into
                    // a daily or weekly rule.
                    mRRule.setBySetPos(new int[0]);
                    mRRule.setByMonthDay(new int[0]);
                }
                // By-month is only edited and shown for yearly rules, so any other frequency drops
                // it.
                if (id != TYPE_YEARLY)
                    mRRule.setByMonth(new int[0]);

                // Daily doesn't look at by-day at all. Weekly only looks at the ones w/o number prefix.
                if (id != TYPE_WEEKLY)
                {
                    if (id == TYPE_DAILY) // daily doesn't look at by-day at all.
                        mRRule.setByDay(new ArrayList<>());
                    else
                    if (mRRule.getByDay().size() != 0)
                    {
                        // Only the first entry is checked, so the list is treated as all-numbered
                        // or all-plain. For example, a weekly MO,WE list switched to monthly has
                        // num 0 and is cleared, while a monthly 2MO switched to weekly is also
                        // cleared.
                        WeekdayNum wdayNum = mRRule.getByDay().get(0);
                        if (wdayNum.num == 0)
                            mRRule.setByDay(new ArrayList<>());
                    }
                }
                else
                {
                    if (mRRule.getByDay().size() != 0)
                    {
                        WeekdayNum wdayNum = mRRule.getByDay().get(0);
                        if (wdayNum.num != 0) // weekly can't use entries with a # prefix, so drop them.
                            mRRule.setByDay(new ArrayList<>());
                    }
                }

                // updateControls runs before notifying, because it may insert a default by-day
                // entry that the listener should receive.
                updateControls();
                notifyListener();
            }

        };

        mFrequency.addControl(TYPE_DAILY).setText(R.string.label_recurrence_type_daily);
        mFrequency.addControl(TYPE_WEEKLY).setText(R.string.label_recurrence_type_weekly);
        mFrequency.addControl(TYPE_MONTHLY).setText(R.string.label_recurrence_type_monthly);
        mFrequency.addControl(TYPE_YEARLY).setText(R.string.label_recurrence_type_yearly);
        mContainer.addView(mFrequency);

        //
        //
        // INTERVAL BUTTON
        //
        //
        int spacing = (Utils.scale(parent, 5)) / 2;

        // The label is set by updateInterval, not here.
        mInterval = new Button(parent);
        mInterval.setMinHeight(0);
        mInterval.setMinWidth(0);
        mInterval.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
        mInterval.setOnClickListener(new IntervalClickListener());
        mContainer.addView(mInterval);

        //
        //
        // WEEKDAY FLAGS FOR WEEKLY RECURRENCES.
        //
        //
        mWeekdayMask = new PICheckGroup(parent)
        {
            @Override
            public void selectionChanged(SparseArray<Boolean> selection)
            {
                super.selectionChanged(selection);
                // Just generate a list of weekday nums.
                ArrayList<WeekdayNum> byDay = new ArrayList<>();
                // Index 0 is Sunday through index 6 Saturday; this order must match the WEEKDAY_2
                // labels and the reverse mapping in updateControls.
                if (selection.get(0, false))
                     byDay.add(new WeekdayNum(0, Weekday.SU));
                if (selection.get(1, false))
                     byDay.add(new WeekdayNum(0, Weekday.MO));
                if (selection.get(2, false))
                     byDay.add(new WeekdayNum(0, Weekday.TU));
                if (selection.get(3, false))
                     byDay.add(new WeekdayNum(0, Weekday.WE));
                if (selection.get(4, false))
                     byDay.add(new WeekdayNum(0, Weekday.TH));
                if (selection.get(5, false))
                     byDay.add(new WeekdayNum(0, Weekday.FR));
                if (selection.get(6, false))
                     byDay.add(new WeekdayNum(0, Weekday.SA));
                // Entries carry num 0 (no ordinal prefix); unchecking every box leaves by-day
                // empty.
                mRRule.setByDay(byDay);
                updateControls();
                notifyListener();
            }
        };
        mWeekdayMask.addControl(0).setText(UtilsDate.WEEKDAY_2[0]);
        mWeekdayMask.addControl(1).setText(UtilsDate.WEEKDAY_2[1]);
        mWeekdayMask.addControl(2).setText(UtilsDate.WEEKDAY_2[2]);
        mWeekdayMask.addControl(3).setText(UtilsDate.WEEKDAY_2[3]);
        mWeekdayMask.addControl(4).setText(UtilsDate.WEEKDAY_2[4]);
        mWeekdayMask.addControl(5).setText(UtilsDate.WEEKDAY_2[5]);
        mWeekdayMask.addControl(6).setText(UtilsDate.WEEKDAY_2[6]);
        mContainer.addView(mWeekdayMask);

        //
        //
        // MONTH FLAGS FOR YEARLY RECURRENCES.
        //
        //
        mMonthMask = new PICheckGroup(parent)
        {
            @Override
            public void selectionChanged(SparseArray<Boolean> selection)
            {
                super.selectionChanged(selection);
                // Just generate a list of month numbers.
                ArrayList<Integer> byMonth = new ArrayList<>();
                // Control ids 1 to 12 equal month numbers, e.g. checking the first and third boxes
                // gives by-month [1, 3].
                for (int i = 0; i < 12; i++)
                    if (selection.get(i + 1, false))
                        byMonth.add(i + 1);
                mRRule.setByMonth(Utils.toArrayInt(byMonth));
                // No updateControls call here, since the month choice changes no other control's
                // visibility.
                notifyListener();
            }
        };
        for (int i = 0; i < 12; i++)
            mMonthMask.addControl(i + 1).setText(UtilsDate.MONTH_3[i]);
        // Six months per row in landscape gives two rows; four in portrait gives three.
        mMonthMask.setPerLine(Utils.isLandscape(parent) ? 6 : 4);
        mContainer.addView(mMonthMask);

        //
        //
        // MONTH/WEEK DAY SELECTOR.
        //
        //
        mMaskType = new PIRadioGroup(parent)
        {
            @Override
            public void radioSelected(int id)
            {
                super.radioSelected(id);

                switch (id)
                {
                    case MASK_MONTH_DAY:
                        // Choosing month days drops the weekday filter fields; updateControls then
                        // shows the month-day checkboxes because by-day is empty.
                        mRRule.setByDay(new ArrayList<>());
                        mRRule.setBySetPos(new int[0]);
                        break;

                    case MASK_WEEK_DAY:
                        // Choosing week days drops month days; updateControls then finds by-day
                        // empty and inserts a default, e.g. a base date on a Tuesday yields 1TU,
                        // the first Tuesday.
                        mRRule.setByMonthDay(new int[0]);
                        break;
                }

                updateControls();
                notifyListener();
            }
        };
        mMaskType.addControl(MASK_MONTH_DAY).setText(R.string.label_recur_mask_month_day);
        mMaskType.addControl(MASK_WEEK_DAY).setText(R.string.label_recur_mask_week_day);
        // This default stays in effect when a monthly or yearly rule has neither by-day nor
        // by-month-day, so month-day checkboxes are shown.
        mMaskType.checkControl(MASK_MONTH_DAY);
        mContainer.addView(mMaskType);

        //
        //
        // WEEK DAYS FLAGS FOR MONTH/YEARLY RECURRENCES.
        //
        //
        mWeekdayFilter = new WeekdayFilterPicker(parent)
        {
            @Override
            protected void onSelectionChanged(ArrayList<WeekdayNum> selection, int[] bySetPos)
            {
                // The picker's result replaces both fields together. With no updateControls call,
                // the filter stays visible even if the selection empties, until the next refresh.
                mRRule.setByDay(selection);
                mRRule.setBySetPos(bySetPos);
                notifyListener();
            }
        };
        mContainer.addView(mWeekdayFilter);

        //
        //
        // MONTH DAY FLAGS FOR MONTH/YEARLY RECURRENCES.
        //
        //
        mMonthDayMask = new PICheckGroup(parent)
        {
            @Override
            public void selectionChanged(SparseArray<Boolean> selection)
            {
                super.selectionChanged(selection);
                // Just generate a list of month day numbers.
                ArrayList<Integer> byMonthDay = new ArrayList<>();
                // Ids 1 to 31 are the day numbers themselves; checking 1 and 15 gives [1, 15].
                for (int i = 0; i < 31; i++)
                    if (selection.get(i + 1, false))
                        byMonthDay.add(i + 1);
                mRRule.setByMonthDay(Utils.toArrayInt(byMonthDay));
                notifyListener();
            }
        };
        for (int i = 0; i < 31; i++)
            mMonthDayMask.addControl(i + 1).setText(Integer.toString(i + 1));
        // Eleven per row in landscape fills three rows; seven in portrait mirrors a calendar week.
        mMonthDayMask.setPerLine(Utils.isLandscape(parent) ? 11 : 7);
        mContainer.addView(mMonthDayMask);
    }


//
//
// Update entity.
//
//
    public void setRRule(RRule rrule, long baseDate)
    {
        // The caller's rule object is kept, not copied, so later edits change it directly.
        mBaseDate = baseDate;
        mRRule = rrule;

        // With no rule, editing starts from daily, every one day.
        if (mRRule == null)
        {
            mRRule = new RRule();
            mRRule.setFreq(Frequency.DAILY);
            mRRule.setInterval(1);
        }
        // No listener call here; only user actions notify.
        updateControls();
    }


//
//
// Private implementation (egh).
//
//
    private void notifyListener()
    {
        if (mListener != null)
            mListener.onRRuleChanged(mRRule);
    }


    private void updateControls()
    {
        // The switch below dereferences this value, so the rule must carry a non-null frequency.
        Frequency freq = mRRule.getFreq();

        // SELECT CORRECT FREQUENCY COMBO.
        switch (freq)
        {
            case WEEKLY:    mFrequency.checkControl(TYPE_WEEKLY);    break;
            case MONTHLY:   mFrequency.checkControl(TYPE_MONTHLY);   break;
            case YEARLY:    mFrequency.checkControl(TYPE_YEARLY);    break;
            // Daily and any frequency other than the four shown select the daily radio without
            // changing the rule.
            default:        mFrequency.checkControl(TYPE_DAILY);     break;
        }

        // UPDATE INTERVAL COMBO
        updateInterval();

        // WEEKDAY FLAGS.
        mWeekdayMask.setVisibility(freq == Frequency.WEEKLY ? View.VISIBLE : View.GONE);
        if (freq == Frequency.WEEKLY)
        {
            List<WeekdayNum> byDay = mRRule.getByDay();
            SparseArray<Boolean> selection = new SparseArray<>();
            for (WeekdayNum wdayNum : byDay)
            {
                // Ordinal prefixes are ignored here, so 2MO would still check Monday; the
                // frequency callback keeps numbered entries out of weekly rules.
                switch (wdayNum.wday)
                {
                    case SU: selection.put(0, true); break;
                    case MO: selection.put(1, true); break;
                    case TU: selection.put(2, true); break;
                    case WE: selection.put(3, true); break;
                    case TH: selection.put(4, true); break;
                    case FR: selection.put(5, true); break;
                    case SA: selection.put(6, true); break;
                }
            }
            mWeekdayMask.setSelection(selection);
        }

        // MONTH/WEEK DAY CHOOSER.
        boolean maskType = freq == Frequency.MONTHLY || freq == Frequency.YEARLY;
        mMaskType.setVisibility(maskType ? View.VISIBLE : View.GONE);
        // By-day wins over by-month-day when both are set. If both are empty, the radio keeps its
        // previous choice.
        if (maskType)
        {
            // We automatically choose the mask type.
            if (mRRule.getByDay().size() != 0)
                mMaskType.checkControl(MASK_WEEK_DAY);
            else
            if (mRRule.getByMonthDay().length != 0)
                mMaskType.checkControl(MASK_MONTH_DAY);

            // If week day is selected we need to make sure something is there.
            if (mMaskType.getCheckedControl() == MASK_WEEK_DAY)
                if (mRRule.getByDay().size() == 0)
                {
                    // This writes into the rule during a refresh, so the week-day mode always has
                    // at least one entry for the filter to show.
                    ArrayList<WeekdayNum> defaultWeekDay = new ArrayList<>();
                    defaultWeekDay.add(new WeekdayNum(1, UtilsRRule.getWeekday(mBaseDate)));
                    mRRule.setByDay(defaultWeekDay);
                }
        }

        // WEEKDAY SELECTION EGH
        boolean weekdayFilter = (freq == Frequency.MONTHLY || freq == Frequency.YEARLY) && mRRule.getByDay().size() != 0;
        // Visibility follows by-day content rather than the radio; after the default above they
        // agree.
        mWeekdayFilter.setVisibility(weekdayFilter ? View.VISIBLE : View.GONE);
        if (weekdayFilter)
            mWeekdayFilter.setSelection(mRRule.getByDay(), mRRule.getBySetPos());

        // MONTH DAYS FLAGS.
        boolean monthDayMask = (freq == Frequency.MONTHLY || freq == Frequency.YEARLY) && !weekdayFilter;
        // Exactly one of the weekday filter and the month-day checkboxes is visible for monthly
        // and yearly rules; neither is visible otherwise.
        mMonthDayMask.setVisibility(monthDayMask ? View.VISIBLE : View.GONE);
        if (monthDayMask)
            mMonthDayMask.setSelection(mRRule.getByMonthDay());

        // MONTH FLAGS.
        boolean monthMask = freq == Frequency.YEARLY;
        // Month checkboxes appear only for yearly rules, matching the frequency callback that
        // clears by-month for every other frequency.
        mMonthMask.setVisibility(monthMask ? View.VISIBLE : View.GONE);
        if (monthMask)
            mMonthMask.setSelection(mRRule.getByMonth());
    }


    private void updateInterval()
    {
        // UPDATE THE INTERVAL RESOURCE.
        int interval = mRRule.getInterval();
        // An interval of 1 uses the singular label, which has no placeholder. Any other value
        // fills the plural format, e.g. weekly with 3 formats the week_n string with 3.
        boolean singular = interval == 1;
        int resId = getIntervalResource(mRRule.getFreq(), singular);
        if (singular)
            mInterval.setText(resId);
        else
            mInterval.setText(String.format(mParent.getString(resId), interval));
    }


    private int getIntervalResource(Frequency freq, boolean singular)
    {
        // Picks the singular or plural label for the frequency; unlisted frequencies fall back to
        // the day labels.
        int ret;
        switch (freq)
        {
            case DAILY:     ret = singular ? R.string.label_recur_interval_day_1   : R.string.label_recur_interval_day_n;   break;
            case WEEKLY:    ret = singular ? R.string.label_recur_interval_week_1  : R.string.label_recur_interval_week_n;  break;
            case MONTHLY:   ret = singular ? R.string.label_recur_interval_month_1 : R.string.label_recur_interval_month_n; break;
            case YEARLY:    ret = singular ? R.string.label_recur_interval_year_1  : R.string.label_recur_interval_year_n;  break;
            default:        ret = singular ? R.string.label_recur_interval_day_1   : R.string.label_recur_interval_day_n;   break;
        }
        return ret;
    }


//
//
// Private class - interval click listener.
//
//
    private class IntervalClickListener implements View.OnClickListener
    {

        //
        //
        // View.OnClickListener
        //
        //
        @Override
        public void onClick(View v)
        {
            // Builds a fresh list on each click, so labels always match the current frequency.
            Context ctx = v.getContext();

            // List of items.
            CharSequence[] items = new CharSequence[NUM_INTERVALS];

            // Add at least the first entry here.
            int resId = getIntervalResource(mRRule.getFreq(), true);
            // Row i stands for interval i + 1; only row 0 uses the singular string.
            items[0] = ctx.getString(resId);

            // Add all other entries.
            resId = getIntervalResource(mRRule.getFreq(), false);
            for (int i = 1; i < NUM_INTERVALS; i++)
                items[i] = String.format(ctx.getString(resId), i + 1);

            // Create the wrapping adapter with certain properties.
            SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(ctx, items, null);
            // Highlights the row of the current interval, e.g. an interval of 2 marks row 1.
            adapter.setSelectedItem(mRRule.getInterval() - 1);
            // Padding and height are scaled from density-independent units through Utils.scale.
            adapter.setExtraLeftPadding(Utils.scale(ctx, 5));
            adapter.setMinHeight(Utils.scale(ctx, 40));

            // Configure the alert dialog.
            AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
            alert.setInverseBackgroundForced(true);
            alert.setTitle(R.string.title_select_interval);
            // The tapped row index arrives as which; the adapter, not the checked-item argument,
            // carries the current highlight.
            alert.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Maps the row back to an interval, e.g. tapping the fourth row (which 3) sets
                    // 4.
                    mRRule.setInterval(which + 1);
                    dialog.dismiss();
                    // Refreshes the button label to the new interval before the listener sees the
                    // rule.
                    updateControls();
                    notifyListener();
                }

            });
            alert.show();
        }

    }


}
