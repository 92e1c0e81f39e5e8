package net.ixsaza.pi3.controls.date;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.TimeZone;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

public class DateControlsTask extends LinearLayout implements DateTimeSelectionActivity.DateControls {

  public DateControlsTask(DateTimeSelectionActivity activity, Bundle savedInstanceState) {
    super(activity);

    Context context = activity;
    mParent = activity;

    long date1 = savedInstanceState.getLong("date1");
    long date2 = savedInstanceState.getLong("date2");

    boolean time1 = savedInstanceState.getBoolean("time1");
    boolean time2 = savedInstanceState.getBoolean("time2");

    try {
      // Changes go to a clone of the parent's model, so preview values are written to the clone
      // instead of mParent.mModel.
      mFloatModel = (ModelTask) ((ModelTask) mParent.mModel).clone();
    }
    catch (Exception e) {
    }

    setOrientation(VERTICAL);
    setGravity(Gravity.CENTER);

    int scale = Utils.scale(context, 8.0F);
    setPadding(scale, scale / 2, scale, scale / 2);

    mDate1 = new DateTimeControls(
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
        DateControlsTask.this.updateFloatModel();
      }

      @Override
      public void setShowDate(boolean show) {
        super.setShowDate(show);
        if (!show) {
          DateControlsTask.this.mParent.mGroup.checkControl(4);
        }

        DateControlsTask.this.updateFloatModel();
      }
    };
    mDate1.setOptional(true, true);
    mDate1.setLayoutParams(Utils.fillLineLayout());
    addView(mDate1);

    addView(Utils.getSeparatorView(context, 0, scale / 2));

    mDate2 = new DateTimeControls(
        context,
        R.string.label_due,
        mParent.mGroup,
        IDS_2,
        date2,
        date2 != 0,
        time2) {

      @Override
      public void setShowTime(boolean show) {
        super.setShowTime(show);
        DateControlsTask.this.updateFloatModel();
      }

      @Override
      public void setShowDate(boolean show) {
        super.setShowDate(show);
        // Hiding the due date moves the checked control to 1, just as hiding the start date moves
        // it to 4.
        if (!show) {
          DateControlsTask.this.mParent.mGroup.checkControl(1);
        }

        DateControlsTask.this.updateFloatModel();
      }
    };
    mDate2.setOptional(true, true);
    mDate2.setLayoutParams(Utils.fillLineLayout());
    addView(mDate2);
  }

  public void setDefault() {
    Prefs prefs = Prefs.getInstance(getContext());
    int todayJd = UtilsDate.getTodayJulianDay();
    prefs.setBoolean("appTaskStartDateShow", mDate1.getShowDate());
    prefs.setBoolean("appTaskEndDateShow", mDate2.getShowDate());
    // Days are stored as offsets from today. A start two days ahead saves 2, so the default
    // follows whatever day it is applied on.
    prefs.setInt("appTaskStartDate", mDate1.getDayAnyway() - todayJd);
    prefs.setInt("appTaskEndDate", mDate2.getDayAnyway() - todayJd);
    prefs.setBoolean("appTaskStartTimeShow", mDate1.getShowTime());
    prefs.setBoolean("appTaskEndTimeShow", mDate2.getShowTime());
    prefs.setInt("appTaskStartTime", mDate1.getTime());
    prefs.setInt("appTaskEndTime", mDate2.getTime());
  }

  @Override
  public void selectFirstField() {
    if (mDate1.getShowDate()) {
      mParent.mGroup.checkControl(mDate1.getShowTime() ? 3 : 1);
    }
    else if (mDate2.getShowDate()) {
      mParent.mGroup.checkControl(mDate2.getShowTime() ? 6 : 4);
    }
    else {
      mParent.mGroup.checkControl(10);
    }
  }

  @Override
  public void saveState(Bundle outState) {
    outState.putLong("date1", mDate1.getDate());
    outState.putLong("date2", mDate2.getDate());
    outState.putBoolean("time1", mDate1.getShowTime());
    outState.putBoolean("time2", mDate2.getShowTime());
  }

  @Override
  public int getDay(int controlId) {
    // Ids 1–3 read the start row; every other id, 10 and 11 included, reads the due row.
    switch(controlId) {
      case 1:
      case 2:
      case 3:
        return mDate1.getDay();

      default:
        return mDate2.getDay();
    }
  }

  @Override
  public int getTime(int controlId) {
    switch(controlId) {
      case 1:
      case 2:
      case 3:
        return mDate1.getTime();

      default:
        return mDate2.getTime();
    }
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
    switch(controlId) {
      case 1:
      case 2:
      case 3:
      case 10: {
        // moving the start date shifts the due date by the same number of days
        if (mDate1.getShowDate()) {
          // This runs only when the start date is shown. Example: start 100, due 105, new start
          // 102 gives shift 2 and due 107.
          int shift = julianDay - mDate1.getDay();
          mDate2.setDay(mDate2.getDay() + shift);
        }
        mDate1.setDay(julianDay);
        mDate1.setShowDate(true);
        break;
      }

      case 4:
      case 5:
      case 6:
      case 11: {
        // keep the start before the due date
        if (mDate1.getDay() > julianDay) {
          mDate1.setDay(julianDay);
        }
        if (mDate1.getDay() == julianDay && mDate1.getTime() > mDate2.getTime()) {
          // On the same day, a start later than the due time becomes the due time minus 30. Due
          // 540 makes start 510. getTime values are minutes, as they fill mStartMinutes.
          mDate1.setTime(mDate2.getTime() - 30);
        }

        mDate2.setDay(julianDay);
        if (!mDate2.getShowDate()) {
          mDate2.setShowDate(true);
        }
        break;
      }
    }

    // Posted so the float model refresh runs after this call returns, once both rows have been
    // changed.
    post(new Runnable() {
      @Override
      public void run() {
        DateControlsTask.this.updateFloatModel();
      }
    });
  }

  @Override
  public void setTime(int controlId, int hour) {
    switch(controlId) {
      case 1:
      case 2:
      case 3: {
        mDate1.setTime(hour);
        break;
      }

      case 4:
      case 5:
      case 6: {
        // Same rule as in setDay: on the same day, a start later than the new due time is pulled
        // to 30 minutes before it. Ids outside 1–6 are ignored.
        if (mDate1.getDay() == mDate2.getDay() && mDate1.getTime() > hour) {
          mDate1.setTime(hour - 30);
        }
        mDate2.setTime(hour);
        break;
      }
    }

    post(new Runnable() {
      @Override
      public void run() {
        DateControlsTask.this.updateFloatModel();
      }
    });
  }

  @Override
  public void setTz(int controlId, String tz) {
  }

  @Override
  public void updateFloatModel() {
    // Does nothing until the parent has both selectors, since both receive the model below.
    if (mParent.mSelectorDate == null || mParent.mSelectorTime == null) {
      return;
    }

    mFloatModel.mStartDate = mDate1.getDate();
    mFloatModel.mStartDay = mDate1.getDay();
    mFloatModel.mStartMinutes = mDate1.getTime();
    mFloatModel.mEndDate = mDate2.getDate();
    mFloatModel.mEndDay = mDate2.getDay();
    mFloatModel.mEndMinutes = mDate2.getTime();
    mFloatModel.mStartDateWithTime = mDate1.getShowTime();
    mFloatModel.mEndDateWithTime = mDate2.getShowTime();

    mParent.mSelectorDate.setFloatModel(mFloatModel);
    mParent.mSelectorTime.setFloatModel(mFloatModel);
  }

  DateTimeControls mDate1;
  DateTimeControls mDate2;

  DateTimeSelectionActivity mParent;

  ModelTask mFloatModel;
}
