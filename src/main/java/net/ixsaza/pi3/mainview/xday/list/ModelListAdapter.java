/*
 * Builds the rows for one day's list of event instances, tasks and notes. For each row, getView
 * picks an EventView, TaskView or NoteView and fills it with the model, mDay, the parent
 * DayListView's color for that day and the row's mark state. A "float" model set through
 * setFloatModel is merged into mModels by updateFloatModel and drawn with extra padding. Every row
 * sends its touches to this adapter, which feeds one shared GestureDetector. That detector's
 * listener first records the touched view, so a tap on a task's check box can complete the task.
 */
package net.ixsaza.pi3.mainview.xday.list;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import net.ixsaza.pi3.actions.ActionTask;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.mainview.listitems.EventView;
import net.ixsaza.pi3.mainview.listitems.NoteView;
import net.ixsaza.pi3.mainview.listitems.TaskView;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.Utils;

public class ModelListAdapter extends BaseAdapter implements View.OnTouchListener {
    Context mCtx;
    DayListView mParentView;
    boolean mSingleLine;
    boolean mLeftIndicator;
    /**
     * Day passed to every row view and used to look up the day color. It is set only by setDay and
     * stays 0 until then, so setDay should run before rows are drawn.
     */
    int mDay;
    ArrayList<BaseModel> mModels;
    /**
     * Read once in the constructor from Prefs, under the key the caller passes in. It is handed to
     * event and task rows only.
     */
    int mTimePos;
    /**
     * mFontSize / 5 passed through Utils.scale. For example, a font size of 15 gives
     * Utils.scale(ctx, 3.0f), and the float row is padded three times that on all four sides.
     */
    int mPadding;
    int mRightPadding;
    float mFontSize;
    boolean mIs24HourFormat;
    ModelGestureListener mGestureListener;
    GestureDetector mGestureDetector;
    /**
     * Row that gets extra padding and is merged into mModels by updateFloatModel. A null value
     * means no such row.
     */
    BaseModel mFloatModel;

    public static final int TYPE_EVENT = 0;
    public static final int TYPE_TASK = 1;
    public static final int TYPE_NOTE = 2;
    /**
     * Count of the distinct values getItemViewType can return. ListView needs it to be larger than
     * every type value so it recycles each kind of row view separately.
     */
    public static final int _TYPES = 3;

    public ModelListAdapter(DayListView parent, String timePosSetting, float fontSize, boolean singleLine, boolean leftIndicator) {
        mCtx = parent.getContext();
        mParentView = parent;
        mFontSize = fontSize;
        mPadding = Utils.scale(mCtx, mFontSize / 5);
        // Single-line rows get no right padding. Multi-line rows get 8 units passed through
        // Utils.scale.
        mRightPadding = singleLine ? 0 : Utils.scale(mCtx, 8.0f);
        mModels = new ArrayList<BaseModel>();
        mIs24HourFormat = DateFormat.is24HourFormat(mCtx);
        mSingleLine = singleLine;
        mLeftIndicator = leftIndicator;
        Prefs sp = Prefs.getInstance(mCtx);
        mTimePos = sp.getInt(timePosSetting);
        mGestureListener = new ModelGestureListener();
        mGestureDetector = new GestureDetector(mCtx, mGestureListener);
    }

    public void setFloatModel(BaseModel model) {
        mFloatModel = model;
    }

    /**
     * An instance or task is matched against entries of the same kind by mId alone. Only its
     * start, end and all-day fields are copied onto the match, so the entry's other fields are
     * kept. With no match, the float model is appended. Any other kind, such as a ModelNote, skips
     * the search and is appended on every call. This method does not call notifyDataSetChanged
     * itself.
     */
    public void updateFloatModel() {
        if (mFloatModel != null) {
            boolean isExistingModel = false;
            if (mFloatModel instanceof ModelInstance) {
                ModelInstance instance = (ModelInstance)mFloatModel;
                for (BaseModel m : mModels) {
                    if (m instanceof ModelInstance) {
                        ModelInstance mi = (ModelInstance)m;
                        if (mi.mId == instance.mId) {
                            // found existing instance model
                            mi.startMillis = instance.startMillis;
                            mi.startDay = instance.startDay;
                            mi.startTime = instance.startTime;
                            mi.endMillis = instance.endMillis;
                            mi.endDay = instance.endDay;
                            mi.endTime = instance.endTime;
                            mi.allDay = instance.allDay;
                            isExistingModel = true;
                            break;
                        }
                    }
                }
            } else if (mFloatModel instanceof ModelTask) {
                ModelTask task = (ModelTask)mFloatModel;
                for (BaseModel m : mModels) {
                    if (m instanceof ModelTask) {
                        ModelTask mt = (ModelTask)m;
                        if (mt.mId == task.mId) {
                            // found existing task model
                            mt.mStartDate = task.mStartDate;
                            mt.mStartDay = task.mStartDay;
                            mt.mStartMinutes = task.mStartMinutes;
                            mt.mStartDateWithTime = task.mStartDateWithTime;
                            mt.mEndDate = task.mEndDate;
                            mt.mEndDay = task.mEndDay;
                            mt.mEndMinutes = task.mEndMinutes;
                            mt.mEndDateWithTime = task.mEndDateWithTime;
                            isExistingModel = true;
                            break;
                        }
                    }
                }
            }
            if (!isExistingModel) {
                mModels.add(mFloatModel);
            }
        }
    }

    public void setDay(int day) {
        mDay = day;
    }

    @Override
    public int getCount() {
        return mModels == null ? 0 : mModels.size();
    }

    @Override
    public Object getItem(int position) {
        return mModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mModels.get(position).mId;
    }

    @Override
    public int getItemViewType(int position) {
        // Stays TYPE_EVENT for a model that is none of the three known kinds.
        int ret = TYPE_EVENT;
        BaseModel obj = (BaseModel)getItem(position);
        if (obj instanceof ModelInstance)
            ret = TYPE_EVENT;
        else if (obj instanceof ModelTask)
            ret = TYPE_TASK;
        else if (obj instanceof ModelNote)
            ret = TYPE_NOTE;
        
        return ret;
    }

    @Override
    public int getViewTypeCount() {
        return _TYPES;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseModel obj = mModels.get(position);
        if (obj instanceof ModelInstance) {
            // A recycled view of a different row class is discarded and a fresh view is built with
            // the current layout settings.
            if (convertView == null || !(convertView instanceof EventView)) {
                EventView view = new EventView(mCtx, mParentView.mListView, mSingleLine,
                        mFontSize, mRightPadding, mTimePos);
                convertView = view;
            }
        } else if (obj instanceof ModelTask) {
            if (convertView == null || !(convertView instanceof TaskView)) {
                TaskView view = new TaskView(mCtx, mParentView.mListView, mSingleLine,
                        mFontSize, mRightPadding, mTimePos);
                convertView = view;
            }
        } else if (obj instanceof ModelNote) {
            if (convertView == null || !(convertView instanceof NoteView)) {
                // Unlike the other two views, NoteView takes an extra null argument and no time
                // position.
                NoteView view = new NoteView(mCtx, null, mParentView.mListView, mSingleLine,
                        mFontSize, mRightPadding);
                convertView = view;
            }
        }

        // convertView can be null here only when the model matches none of the three kinds, and in
        // that case null is returned.
        if (convertView != null) {
            // Reset first because a recycled view may still carry the enlarged padding of an
            // earlier float row. A ModelNote float model therefore never gets the extra padding.
            convertView.setPadding(0, 0, 0, 0);
            if (mFloatModel != null) {
                if (mFloatModel instanceof ModelInstance || mFloatModel instanceof ModelTask) {
                    // A row is the float row when its mId equals the float model's mId.
                    boolean isFloatModel = (mFloatModel.mId == obj.mId);
                    if (isFloatModel)
                        convertView.setPadding(mPadding * 3, mPadding * 3, mPadding * 3, mPadding * 3);
                    else
                        convertView.setPadding(0, 0, 0, 0);
                }
            }

            if (obj instanceof ModelInstance) {
                ((EventView)convertView).setEvent((ModelInstance)obj, mDay,
                        mParentView.getDayColor(mDay));
                ((EventView)convertView).setMarked(mParentView.isMarked(obj));
            } else if (obj instanceof ModelTask) {
                ((TaskView)convertView).setTask((ModelTask)obj, mDay,
                        mParentView.getDayColor(mDay), 0, null, null);
                ((TaskView)convertView).setMarked(mParentView.isMarked(obj));
            } else if (obj instanceof ModelNote) {
                ((NoteView)convertView).setNote((ModelNote)obj,
                        mParentView.getDayColor(mDay), 0, null, null);
                ((NoteView)convertView).setMarked(mParentView.isMarked(obj));
            }

            // The adapter is attached to every row it binds, so all row touches reach onTouch.
            convertView.setOnTouchListener(this);
        }

        return convertView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Must run before the detector so the gesture callbacks act on the view that was just
        // touched. The detector and listener are shared across all rows.
        mGestureListener.setView(v);
        // The detector's result decides whether the row consumes the touch or lets the list handle
        // it.
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        // force the parent list to redraw shortly afterwards
        if (mParentView != null) {
            // Invalidates the parent 100 ms after the change notification, so the redraw happens
            // later as well as immediately.
            mParentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mParentView.invalidate();
                }
            }, 100);
        }
    }

    protected class ModelGestureListener extends GestureDetector.SimpleOnGestureListener {
        View mV;

        public void setView(View v) {
            mV = v;
        }

        /**
         * Returns true for every single tap, but only a tap inside a task's check box has an
         * effect.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            modelTapped(e);
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true for a press inside a task's check box makes the row consume the
            // gesture, so onSingleTapUp follows. Presses elsewhere keep the default result and
            // fall through to the list.
            boolean retVal = super.onDown(e);
            if (mV instanceof TaskView && ((TaskView)mV).isInCheckBox((int)e.getX(), (int)e.getY()))
                retVal = true;
            return retVal;
        }

        private void modelTapped(MotionEvent ev) {
            if (mV instanceof TaskView && ((TaskView)mV).isInCheckBox((int)ev.getX(), (int)ev.getY())) {
                mV.playSoundEffect(0);
                // The row's completed state flips only when ActionTask calls this callback, not at
                // the moment of the tap.
                ActionTask.completeFromMainView(mV.getContext(), ((TaskView)mV).getModel(), new Runnable() {
                    @Override
                    public void run() {
                        ((TaskView)mV).toggleCompleted();
                    }
                });
            }
        }
    }
}
