/*
 * Hosts a single date-time row inside DateTimeSelectionActivity, restores its value from the saved
 * bundle, and forwards every day and time read or write to that row. The controlId argument is
 * ignored throughout. The time zone is always the device default, and setTz and updateFloatModel
 * do nothing.
 */
package net.ixsaza.pi3.controls.date;

import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;

import java.util.TimeZone;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.shared.Utils;

public class DateControlsMove extends LinearLayout implements DateTimeSelectionActivity.DateControls {
  public DateControlsMove(DateTimeSelectionActivity activity, Bundle savedInstanceState) {
    super(activity);
    mParent = activity;

    // savedInstanceState must be non-null, and a missing key yields 0 from Bundle.getLong.
    long date1 = savedInstanceState.getLong("date1");

    Context context = activity;
    int scale = Utils.scale(context, 10.0F);
    setPadding(scale, scale, scale, scale);

    mDate = new DateTimeControls(
        context,
        R.string.label_move_to,
        mParent.mGroup,
        IDS_1,
        date1,
        true,
        true);
    mDate.setLayoutParams(Utils.fillLineLayout());

    addView(mDate);
  }

  @Override
  public void selectFirstField() {
    // With only one row, focus always starts on control 1 of the shared group.
    mParent.mGroup.checkControl(1);
  }

  @Override
  public void saveState(Bundle outState) {
    // Only the date value is saved, under the same key the constructor reads back.
    outState.putLong("date1", mDate.getDate());
  }

  @Override
  public int getDay(int controlId) {
    return mDate.getDay();
  }

  @Override
  public int getTime(int controlId) {
    return mDate.getTime();
  }

  @Override
  public String getTz(int controlId) {
    return TimeZone.getDefault().getID();
  }

  @Override
  public boolean hasTzEditor() {
    return false;
  }

  @Override
  public void setDay(int controlId, int julianDay) {
    mDate.setDay(julianDay);
  }

  @Override
  public void setTime(int controlId, int hour) {
    mDate.setTime(hour);
  }

  @Override
  public void setTz(int controlId, String tz) {
  }

  @Override
  public void updateFloatModel() {
  }

  DateTimeControls mDate;
  DateTimeSelectionActivity mParent;
}
