/*
 * Shows one centred, vertical date-time row whose date and time parts can each be hidden, and
 * forwards day and time access to it regardless of controlId. Saved state carries the date and
 * whether the time part was shown; a stored date of 0 starts the row with its date hidden. Show
 * and hide changes go through an anonymous subclass that calls updateFloatModel afterwards and,
 * when the date is hidden, moves the group's check to control 4.
 */
package net.ixsaza.pi3.controls.date;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.TimeZone;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.shared.Utils;

public class DateControlsNote extends LinearLayout implements DateTimeSelectionActivity.DateControls {
  public DateControlsNote(DateTimeSelectionActivity activity, Bundle savedInstanceState) {
    super(activity);
    mParent = activity;

    Context context = activity;

    long date1 = savedInstanceState.getLong("date1");
    boolean time1 = savedInstanceState.getBoolean("time1");

    setOrientation(VERTICAL);
    setGravity(Gravity.CENTER);

    int scale = Utils.scale(context, 8.0F);
    // Vertical padding is half the horizontal padding by integer division, so a scale of 15 gives
    // 15 on the left and right and 7 on the top and bottom.
    setPadding(scale, scale / 2, scale, scale / 2);

    mDate = new DateTimeControls(
        context,
        R.string.label_start,
        mParent.mGroup,
        IDS_1,
        date1,
        date1 != 0,
        time1) {

      @Override
      public void setShowTime(boolean show) {
        super.setShowTime(show);
        DateControlsNote.this.updateFloatModel();
      }

      @Override
      public void setShowDate(boolean show) {
        super.setShowDate(show);
        if (!show) {
          DateControlsNote.this.mParent.mGroup.checkControl(4);
        }

        DateControlsNote.this.updateFloatModel();
      }
    };
    mDate.setOptional(true, true);
    mDate.setLayoutParams(Utils.fillLineLayout());
    addView(mDate);
  }


  public void setDefault() {
  }

  @Override
  public void selectFirstField() {
    // Picks control 3 when both date and time show, 1 when only the date shows, and 10 when the
    // date is hidden.
    if (mDate.getShowDate()) {
      mParent.mGroup.checkControl(mDate.getShowTime() ? 3 : 1);
    }
    else {
      mParent.mGroup.checkControl(10);
    }
  }

  @Override
  public void saveState(Bundle outState) {
    outState.putLong("date1", mDate.getDate());
    outState.putBoolean("time1", mDate.getShowTime());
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
    // Setting a day also reveals the date part, which through the override above calls
    // updateFloatModel.
    mDate.setShowDate(true);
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
