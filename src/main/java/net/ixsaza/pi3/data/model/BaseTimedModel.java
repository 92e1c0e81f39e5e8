package net.ixsaza.pi3.data.model;

import android.content.Context;
import android.text.TextUtils;

import net.ixsaza.pi3.R;

/**
 * A model placed in time: tasks and event instances. Days are Julian days, times are minutes of
 * the day.
 */
public abstract class BaseTimedModel extends BaseModel {
	public abstract int getColor();

	public abstract CharSequence getTitle();

	public abstract CharSequence getSubTitle();

	@Override
	public abstract String getCompareTitle();

	public abstract boolean isRepeating();

	public abstract boolean hasAlarm();

	public abstract boolean hasNote();

	public abstract int getStartDay();

	public abstract int getEndDay();

	public abstract int getStartTime();

	public abstract int getEndTime();

	@Override
	public abstract long getStartMillis();

	@Override
	public abstract long getMillis();

	public abstract long getEndMillis();

	@Override
	public abstract boolean drawAsAllDay();

	/**
	 * The title, or the "no title" label when it is empty.
	 */
	public String getDisplayTitle(Context ctx) {
		CharSequence title = getTitle();
		return TextUtils.isEmpty(title) ? ctx.getString(R.string.label_no_title) : title.toString();
	}
}
