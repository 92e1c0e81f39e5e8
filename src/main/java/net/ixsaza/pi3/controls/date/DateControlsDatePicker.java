/*
 * Shows a single date-only DateTimeControls inside a padded LinearLayout. Its value comes from the
 * bundle key "date1", and whether it may be left empty comes from "allowEmpty". saveState writes
 * both keys back under the same names, so a bundle it saved can rebuild the view. The day and time
 * accessors ignore the id and act on the one control.
 */
package net.ixsaza.pi3.controls.date;

import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;

import java.util.TimeZone;

import net.ixsaza.pi3.shared.Utils;

public class DateControlsDatePicker extends LinearLayout implements DateTimeSelectionActivity.DateControls {
	DateTimeSelectionActivity mParent;
	
	DateTimeControls mDate;
	
	boolean mAllowEmpty;
	
	public DateControlsDatePicker(DateTimeSelectionActivity parent, Bundle data) {
		super(parent);
		mParent = parent;
		
		Context context = parent;
		long date = data.getLong("date1");
		mAllowEmpty = data.getBoolean("allowEmpty", false);
		
		int tmp = Utils.scale(context, 10);
		setPadding(tmp, tmp, tmp, tmp);
		
		// current date
		mDate = new DateTimeControls(context, 0, mParent.mGroup, IDS_1, date, true, false);
		mDate.setLayoutParams(Utils.fillLineLayout());
		mDate.setOptional(mAllowEmpty, false);
		addView(mDate);
	}
	
	public void selectFirstField() {
		// Checks group control 1, which in the event editors maps to the start control.
		mParent.mGroup.checkControl(1);
	}
	
	public void saveState(Bundle bundle) {
		bundle.putLong("date1", mDate.getDate());
		bundle.putBoolean("allowEmpty", mAllowEmpty);
	} // saveState
	
	public int getDay(int id) {return mDate.getDay();}
	public int getTime(int id) {return mDate.getTime();}
	public void setDay(int id, int day) {mDate.setDay(day);}
	public void setTime(int id, int time) {mDate.setTime(time);}
	
	/**
	 * No zone is kept, so setTz discards its input and getTz reports the device's default zone ID
	 * for any id.
	 */
	public void setTz(int id, String timezone) {}; // ignore
	public boolean hasTzEditor(){return false;};
	public String getTz(int id) {return(TimeZone.getDefault().getID());}

	@Override
	public void updateFloatModel() {
	}
}
