package net.ixsaza.pi3.mainview.xday.list;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.actions.ActionMenu;
import net.ixsaza.pi3.compatibility.loader.ActivityWithLoader;
import net.ixsaza.pi3.controls.BoxLines;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.mainview.ModelComparators;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

/**
 * The events, tasks and notes of one day as a list, with a day label above it in multi-day views.
 * It is given the models of a whole range and keeps those of its own day. In MainActivity a tap
 * on a row opens the item, a long press shows the item's menu, and a long press on empty space
 * shows the day's menu.
 */
public class DayListView extends ViewGroup implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	/** MainActivity or DateTimeSelectionActivity. */
	ActivityWithLoader mActivity;
	Prefs mPrefs;
	ThemePrefs mTheme;
	int mDay;
	int mNumDays;
	/** Only all-day items (the all-day area above the hour grid). */
	boolean mAllDay;
	/** The day pane of the month view. */
	boolean mMonth;
	BoxLines mBoxLines;
	TextView mHeader;
	public ListView mListView;
	ModelListAdapter mAdapter;
	GestureDetector mGestureDetector;

	/**
	 * @param day julian day shown
	 * @param index position among the days of the container
	 * @param numDays days in the container, which sets the font size
	 * @param allDay show only all-day items
	 * @param month day pane of the month view
	 * @param hasDivider draw separator lines between the rows
	 */
	public DayListView(ActivityWithLoader parent, int day, int index, int numDays, boolean allDay,
			boolean month, boolean hasDivider) {
		super(parent);
		mActivity = parent;
		mPrefs = Prefs.getInstance(parent);
		mTheme = ThemePrefs.getInstance(parent);
		mDay = day;
		mNumDays = numDays;
		mAllDay = allDay;
		mMonth = month;
		mBoxLines = new BoxLines(parent);
		setWillNotDraw(false);

		float fontSize = mPrefs.applySize(allDay ? "fontDayHourP" : month ? "fontMonthP" : "fontDayListP",
				getListFontSizeForDays(parent, numDays));

		// The hour grid's all-day area has its own day labels, and the month and 1-day views show
		// the date in their navigation bar.
		if (!allDay && !month && numDays > 1) {
			mHeader = new TextView(parent);
			mHeader.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize * 0.8f);
			mHeader.setGravity(Gravity.CENTER);
			mHeader.setSingleLine();
			addView(mHeader);
		}

		mListView = new ListView(parent);
		mListView.setCacheColorHint(0);
		mListView.setVerticalScrollBarEnabled(false);
		mListView.setFadingEdgeLength(0);
		mListView.setSelector(mTheme.getButtonBg());
		if (hasDivider) {
			mListView.setDivider(new ColorDrawable(mTheme.getColor(ThemePrefs.COLOR_SEPARATORS)));
			mListView.setDividerHeight(1);
		} else {
			mListView.setDivider(null);
			mListView.setDividerHeight(0);
		}
		String timePos = month ? "timePosMonth" : numDays == 1 ? "timePos1Day" : "timePosMultiday";
		boolean singleLine = allDay || (numDays == 7 && mPrefs.getBoolean("xday7SingleLine"));
		mAdapter = new ModelListAdapter(this, timePos, fontSize, singleLine, false);
		mAdapter.setDay(day);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mGestureDetector = new GestureDetector(parent, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent e) {
				dayLongPressed(e);
			}
		});
		mListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only watched here; the list goes on to scroll and click as usual.
				mGestureDetector.onTouchEvent(event);
				return false;
			}
		});
		addView(mListView);

		updateDay();
	}

	/**
	 * Font size, in dip, of the list rows for a view of numDays days.
	 */
	public static float getListFontSizeForDays(Context ctx, int numDays) {
		float size = numDays <= 1 ? 20 : numDays <= 3 ? 17 : 15;
		return Utils.isTablet(ctx) ? size + 2 : size;
	}

	/**
	 * Whether the model is shown on the day: an event on each day it covers, a note on its pin
	 * day, and a task by the task logic setting taskLogicKey (0 from start to due, else only on
	 * its due day), on the day it was completed, and on today (or, with singleDay, on any day)
	 * when it is starred, undated or overdue and the matching option is on.
	 */
	public static boolean isModelOnDay(Context ctx, BaseModel m, int day, String taskLogicKey, boolean singleDay) {
		Prefs prefs = Prefs.getInstance(ctx);
		if (m instanceof ModelInstance) {
			ModelInstance e = (ModelInstance) m;
			if (e.allDay || prefs.getBoolean("calendarLocalTimezone"))
				return day >= e.startDay && day <= e.endDay;
			int first = UtilsDate.getJulianDay(e.getStartAbsoluteMillis());
			int last = UtilsDate.getJulianDay(e.getEndAbsoluteMillis());
			// An event ending at midnight does not reach into that day, as in the provider's days.
			if (last > first && UtilsDate.computeMinutes(e.getEndAbsoluteMillis()) == 0)
				last--;
			return day >= first && day <= last;
		}
		if (m instanceof ModelNote)
			return ((ModelNote) m).getPinDay() == day;
		if (!(m instanceof ModelTask))
			return false;
		ModelTask t = (ModelTask) m;
		if (t.mCompletedDay != 0 && t.mCompletedDay == day)
			return true;
		if (prefs.getInt(taskLogicKey) == Prefs.TASK_LOGIC_IN_PROGRESS) {
			// No start means it begins on its due day; no due date means it runs on.
			int first = t.mStartDay != 0 ? t.mStartDay : t.mEndDay;
			int last = t.mEndDay != 0 ? t.mEndDay : Integer.MAX_VALUE;
			if (first != 0 && day >= first && day <= last)
				return true;
		} else if (t.mEndDay != 0 && day == t.mEndDay) {
			return true;
		}
		int today = UtilsDate.getTodayJulianDay();
		return (t.isStarred() && rescued(prefs, "taskStarred", day == today, singleDay))
				|| (t.isUndated() && rescued(prefs, "taskUndated", day == today, singleDay))
				|| (t.isOverdue(today) && rescued(prefs, "taskOverdue", day == today, singleDay));
	}

	private static boolean rescued(Prefs prefs, String kind, boolean today, boolean singleDay) {
		return (today && prefs.getBoolean(kind + "Today")) || (singleDay && prefs.getBoolean(kind + "1DayEveryday"));
	}

	public BoxLines getBoxLines() {
		return mBoxLines;
	}

	public ListView getListView() {
		return mListView;
	}

	public int getCurrentDay() {
		return mDay;
	}

	/**
	 * Moves the view to another day. The models stay until the next setModels.
	 */
	public void setCurrentDay(int day) {
		mDay = day;
		mAdapter.setDay(day);
		updateDay();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Keeps the models of this view's day out of the models loaded for numDays days, adds the
	 * floating model and sorts them.
	 */
	public void setModels(ArrayList<BaseModel> models, int numDays) {
		boolean singleDay = numDays == 1;
		String logic = mMonth ? "taskLogicMonth" : singleDay ? "taskLogic1Day" : "taskLogicMultiday";
		Context ctx = getContext();
		ArrayList<BaseModel> own = new ArrayList<BaseModel>();
		for (BaseModel m : models) {
			if (m == null || !isModelOnDay(ctx, m, mDay, logic, singleDay))
				continue;
			if (mAllDay && !m.drawAsAllDay()) {
				// The hour grid draws a timed task on the days of its own times; on any other day
				// it is shown here.
				if (!(m instanceof ModelTask))
					continue;
				ModelTask t = (ModelTask) m;
				int first = t.mStartDate != 0 ? t.mStartDay : t.mEndDay;
				int last = t.mEndDate != 0 ? t.mEndDay : t.mStartDay;
				if (mDay >= first && mDay <= last)
					continue;
			}
			own.add(m);
		}
		mAdapter.mModels = own;
		mAdapter.updateFloatModel();
		Collections.sort(own, ModelComparators.eventTaskComparator(ctx));
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Adds this day's models to out, each once.
	 */
	public void getModels(ArrayList<BaseModel> out) {
		for (BaseModel m : mAdapter.mModels) {
			if (!out.contains(m))
				out.add(m);
		}
	}

	public void setFloatModel(BaseModel model) {
		mAdapter.setFloatModel(model);
		if (model != null) {
			mAdapter.updateFloatModel();
			Collections.sort(mAdapter.mModels, ModelComparators.eventTaskComparator(getContext()));
		}
		mAdapter.notifyDataSetChanged();
	}

	public void refreshDisplay() {
		updateDay();
		mAdapter.notifyDataSetChanged();
	}

	public int getDayColor(int day) {
		return Utils.getDayColor(getContext(), day, UtilsDate.getTodayJulianDay());
	}

	/** Marked rows are the ones selected in MainActivity's multiselect. */
	public boolean isMarked(BaseModel model) {
		if (mActivity instanceof MainActivity) {
			MainActivity main = (MainActivity) mActivity;
			return main.isMultiselect() && main.isMultiselected(model);
		}
		return false;
	}

	/** Day colours and label, which depend on the day and on today. */
	private void updateDay() {
		mListView.setBackgroundColor(getDayColor(mDay));
		if (mHeader != null) {
			Time time = new Time();
			UtilsDate.jdToTime(mDay, time);
			int color;
			if (mDay == UtilsDate.getTodayJulianDay())
				color = mTheme.getColor(ThemePrefs.COLOR_HEADER_TODAY);
			else if (!UtilsDate.isWorking(getContext(), time.weekDay))
				color = mTheme.getColor(ThemePrefs.COLOR_HEADER_HOLIDAY);
			else
				color = mTheme.getColor(ThemePrefs.COLOR_HEADER_WORK);
			mHeader.setBackgroundColor(color);
			mHeader.setTextColor(Utils.getContrastColor(color));
			mHeader.setText(UtilsDate.WEEKDAY_2[time.weekDay] + " " + time.monthDay);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mActivity instanceof MainActivity)
			((MainActivity) mActivity).openModel((BaseModel) mAdapter.getItem(position));
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (mActivity instanceof MainActivity)
			return ActionMenu.showMainViewContextMenu((MainActivity) mActivity, view, mAdapter.getItem(position));
		return false;
	}

	private void dayLongPressed(MotionEvent e) {
		int x = (int) e.getX(), y = (int) e.getY();
		// A press on a row is the row's own long click.
		if (mActivity instanceof MainActivity && mListView.pointToPosition(x, y) == AdapterView.INVALID_POSITION) {
			ActionMenu.showDayContextMenu((MainActivity) mActivity, mListView, new Point(x, y),
					UtilsDate.julianDayToDate(mDay));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int listHeight = height;
		if (mHeader != null) {
			mHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
			listHeight -= mHeader.getMeasuredHeight();
		}
		mListView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(Math.max(0, listHeight), MeasureSpec.EXACTLY));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int y = 0;
		if (mHeader != null) {
			mHeader.layout(0, 0, mHeader.getMeasuredWidth(), mHeader.getMeasuredHeight());
			y = mHeader.getMeasuredHeight();
		}
		mListView.layout(0, y, mListView.getMeasuredWidth(), y + mListView.getMeasuredHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mBoxLines.init(w, h);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The box lines go over the rows.
		super.dispatchDraw(canvas);
		mBoxLines.draw(canvas);
	}
}
