/*
 * Shows a single DateTimeControls with both date and time fields. It is built from the bundle key
 * "date1", and saveState writes it back under the same key. Every day and time accessor ignores
 * the id and acts on that one control. Time zone calls do nothing, and getTz returns the device's
 * default zone ID.
 */
package net.ixsaza.pi3.controls.date;

import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;

import java.util.TimeZone;

import net.ixsaza.pi3.shared.Utils;

public class DateControlsDateTimePicker extends LinearLayout implements DateTimeSelectionActivity.DateControls {
	DateTimeSelectionActivity mParent;

	DateTimeControls mDate;

	public DateControlsDateTimePicker(DateTimeSelectionActivity parent, Bundle data) {
		super(parent);
		mParent = parent;

		Context context = parent;
		long date = data.getLong("date1");

		int tmp = Utils.scale(context, 10);
		setPadding(tmp, tmp, tmp, tmp);

		// current date
		mDate = new DateTimeControls(context, 0, mParent.mGroup, IDS_1, date, true, true);
		mDate.setLayoutParams(Utils.fillLineLayout());
		addView(mDate);
	} // DateControlsDateTimePicker

	public void selectFirstField() {
		// Checks control 3 while the time fields are shown and control 1 otherwise, the same
		// choice DateControlsEvent makes for its start control.
		mParent.mGroup.checkControl(mDate.getShowTime() ? 3 : 1);
	}

	public void saveState(Bundle bundle) {
		bundle.putLong("date1", mDate.getDate());
	} // saveState

	public int getDay(int id) { return (mDate.getDay()); }
	public int getTime(int id) { return (mDate.getTime()); }
	public void setDay(int id, int day) { mDate.setDay(day); }
	public void setTime(int id, int time) { mDate.setTime(time); }

	public void setTz(int id, String timezone) {}; // ignore
	public boolean hasTzEditor(){return false;};
	public String getTz(int id) {return(TimeZone.getDefault().getID());}

	@Override
	public void updateFloatModel() {
	}
}
