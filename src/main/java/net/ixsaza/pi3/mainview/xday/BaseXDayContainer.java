package net.ixsaza.pi3.mainview.xday;

import android.view.View;
import android.widget.ViewSwitcher;

import java.util.ArrayList;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.controls.HScrollContainer;
import net.ixsaza.pi3.data.model.BaseModel;

/**
 * Base for the multi-day containers shown in MainViewXDay's ViewSwitcher. The day count is fixed
 * at construction.
 */
abstract public class BaseXDayContainer extends HScrollContainer {

    public interface OnBaseDayListener {
        /**
         * julianDay is the container's new first visible day.
         */
        public void onBaseDayChanged(View container, int julianDay);
    }

    protected MainActivity mParent;
    protected OnBaseDayListener mListener;
    protected int mNumDays;

    public void setBaseDateListener(OnBaseDayListener l) {
        mListener = l;
    }

    public BaseXDayContainer(MainActivity parent, ViewSwitcher switcher, int numDays) {
        super(switcher);
        mNumDays = numDays;
        mParent = parent;
    }

    public int getNumDays() {
        return mNumDays;
    }

    /** Adjust the first day that is shown, based on the true selected day. */
    public int adjustBaseDay(int baseDay) {
        // By default the selected day is used as the first day unchanged.
        return baseDay;
    }

    /** Return the index in the view set, given a true julian day */
    public int getDayIndex(int inputDay) {
        // By default no day is reported as visible; -1 means not shown.
        return -1;
    }

    /** Adjust the scroll position when the day is changed by another view. */
    abstract public void adjustInitialScrolling();

    /** get first visible day's julian day. */
    abstract public int getBaseDay();

    /** Set the first visible day, to be reflected in internal views. */
    abstract public void setBaseDay(int baseDay);

    /** Forcibly reload all data */
    abstract public void reloadData();

    /** Refresh views based on event change */
    abstract public void refreshDisplay();

    /** Get reference to the container's models */
    public abstract ArrayList<BaseModel> getAllModels();
}
