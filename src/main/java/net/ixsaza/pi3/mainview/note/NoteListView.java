/*
 * Shows the notes list: a horizontal layout that holds one ListView, draws BoxLines over it, and
 * shares a NoteListAdapter that is passed in from outside. Touches are watched first in
 * onInterceptTouchEvent, which records the last touch point and hands the event to a
 * ScaleGestureDetector. While a pinch is in progress this view takes the events, and the pinch
 * distance picks the "appNoteCellMode" preference, which the adapter redraws from. Taps either
 * toggle multiselect, open the note editor or select the note and tell the listener. A long click
 * on the view itself opens a popup for new notes, anchored at the last recorded touch point.
 */
package net.ixsaza.pi3.mainview.note;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionMenu;
import net.ixsaza.pi3.actions.ActionNote;
import net.ixsaza.pi3.controls.BoxLines;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsMainViews;

public class NoteListView extends LinearLayout
                          implements ScaleGestureDetector.OnScaleGestureListener,
                                     View.OnLongClickListener,
                                     AdapterView.OnItemClickListener,
                                     AdapterView.OnItemLongClickListener {

    public interface OnSelectionListener {
        public void onNoteSelected(ModelNote model);
    }

    MainViewNote mParent;
    ListView mListView;
    BoxLines mBoxLines;
    NoteListAdapter mAdapter;
    Paint mBgPaint;
    OnSelectionListener mSelectionListener;

    float mStartingSpan;
    float MIN_Y_SPAN;
    ScaleGestureDetector mScaleGestureDetector;
    int mCellModeBeforeScaleGesture;
    Point mLastCoordinates;

    int mTopMargin, mMargin;

    public BoxLines getBoxLines() { return mBoxLines; }
    public ListView getListView() { return mListView; }

    @SuppressWarnings("deprecation")
    public NoteListView(MainViewNote parent, OnSelectionListener listener) {
        super(parent.getContext());
        Context ctx = getContext();
        ThemePrefs prefs = ThemePrefs.getInstance(ctx);
        mParent = parent;
        mSelectionListener = listener;

        mBoxLines = new BoxLines(ctx);
        mBgPaint = new Paint();
        // The mask keeps the RGB of the header colour and caps the alpha at 0xa0, so the fill is
        // always at least partly see-through.
        mBgPaint.setColor(prefs.getColor(ThemePrefs.COLOR_BG_HEADER_OTHER) & 0xa0ffffff);
        mBgPaint.setStyle(Paint.Style.FILL);

        // Floor for the span used by the pinch, so a pinch that starts with the fingers close
        // together does not give a tiny base that would make small moves change the mode.
        MIN_Y_SPAN = Utils.scale(ctx, 100f);
        mScaleGestureDetector = new ScaleGestureDetector(ctx, this);

        // No top margin in landscape or on tablets; 8 scaled units otherwise.
        mTopMargin
            = Utils.isLandscape(ctx) || Utils.isTablet(ctx)
                  ? 0
                  : Utils.scale(ctx, 8f);
        mMargin = Utils.scale(ctx, 2f);

        // setAdapter is overridden because replacing the adapter would otherwise jump back to the
        // top of the list.
        mListView = new ListView(ctx) {
            // keep the scroll position when the adapter is replaced
            @Override
            public void setAdapter(ListAdapter adapter) {
                // Both the first visible position and the pixel offset of its top child are read
                // before the swap, because the children are rebuilt once super.setAdapter runs.
                int pos = this.getFirstVisiblePosition();
                int offset = 0;
                View view = getChildAt(0);
                if (view != null) { offset = view.getTop(); }

                super.setAdapter(adapter);

                // The adapter is cast to NoteListAdapter, and the old scroll position is put back
                // only when that adapter has an active note.
                if (((NoteListAdapter) adapter).mActiveModel != null) {
                    this.setSelectionFromTop(pos, offset);
                }
            }
        };
        mListView.setCacheColorHint(0);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mListView.setBackgroundColor(prefs.getColor(ThemePrefs.COLOR_BG_MAIN));
        mListView.setFadingEdgeLength(0);
        mListView.setLayoutParams(Utils.fillLineLayout());
        mListView.setSelector(prefs.getButtonBg());
        this.addView(mListView);

        this.setOnLongClickListener(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The point is recorded on every event, including those the ListView goes on to handle, so
        // onLongClick can anchor its popup where the finger is.
        mLastCoordinates
            = new Point((int) ev.getX(), (int) ev.getY());

        mScaleGestureDetector.onTouchEvent(ev);
        // Returning true while a pinch runs takes the rest of the gesture away from the ListView,
        // so the list stops scrolling and events reach onTouchEvent here.
        if (mScaleGestureDetector.isInProgress()) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // This path gets the events once interception has begun, so the detector must see them
        // here as well or the pinch would stop partway.
        mScaleGestureDetector.onTouchEvent(event);
        if (mScaleGestureDetector.isInProgress()) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    // ----------------------------------------------------------------------
    // METHODS

    public void setSharedAdapter(NoteListAdapter adapter) {
        mAdapter = adapter;
        // The adapter is shared, so it is pointed at this view's ListView each time it is attached
        // here.
        mAdapter.setListView(mListView);

        if (mAdapter.getActiveModel() != null) {
            final int pos = mAdapter.getActivePosition();
            // The check is posted so it runs after layout, when the first and last visible
            // positions are real. It scrolls only if the active row lies outside first..last-1.
            // Example: first=3, last=9, pos=9 scrolls to 9, because the last visible row may be
            // only partly shown.
            this.post(new Runnable() {
                @Override
                public void run() {
                    int first = mListView.getFirstVisiblePosition();
                    int last = mListView.getLastVisiblePosition();
                    if (first > pos || last <= pos) {
                        mListView.setSelection(pos);
                    }
                }
            });
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // BoxLines is sized on every size change so its drawing matches the new bounds.
        mBoxLines.init(w, h);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children so the lines sit on top of the list rows.
        mBoxLines.draw(canvas);
    }

    // ======================================================================
    // FRAMEWORK
    // ======================================================================

    @Override
    public void onItemClick(AdapterView<?> adapter, View view,
                            int position, long id)
    {
        // Only GroupedListItem rows are acted on, and only when their cookie is a ModelNote; all
        // other rows are ignored.
        Object item = mAdapter.getItem(position);
        if (!(item instanceof GroupedListAdapter.GroupedListItem)) {
            return;
        }
        item = ((GroupedListAdapter.GroupedListItem) item).mCookie;

        if (item instanceof ModelNote) {
            ModelNote note = (ModelNote) item;

            // The order matters: multiselect comes before the editOnTap preference, and plain
            // selection is used only when neither applies.
            if (mParent.mParent.isMultiselect()) {
                mParent.mParent.toggleMultiselect(note);
            } else if (mParent.mParent.getPrefs().getBoolean("editOnTap")) {
                ActionNote.edit(mParent.mParent, note.mId);
            } else {
                mAdapter.setActiveModel(note);
                if (mSelectionListener != null) {
                    mSelectionListener.onNoteSelected(note);
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapter, View view,
                                   int position, long id)
    {
        Object item = mAdapter.getItem(position);
        // The boolean from the menu helper is returned as is, and it tells the ListView whether
        // the long click was consumed.
        return ActionMenu.showMainViewContextMenu(mParent.mParent, view, item);
    }

    // ======================================================================
    // SCALE
    // ======================================================================

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // On API 11 and later only the vertical span is used, so a sideways pinch does not change
        // the mode. Older versions fall back to the overall span. The saved mode is the base that
        // every later onScale step is measured from.
        mStartingSpan = Math.max(MIN_Y_SPAN, Utils.isAPI(11) ? detector.getCurrentSpanY() : detector.getCurrentSpan());
        mCellModeBeforeScaleGesture
            = mParent.mParent.getPrefs().getInt("appNoteCellMode");
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float currentSpanY = Math.max(MIN_Y_SPAN, Utils.isAPI(11) ? detector.getCurrentSpanY() : detector.getCurrentSpan());
        // The new mode is always worked out from the mode and span at the start of the gesture,
        // not from the previous step, so moving the fingers back returns to the starting mode.
        int cellMode
            = UtilsMainViews.adjustMode(mCellModeBeforeScaleGesture,
                                        4,
                                        mStartingSpan, currentSpanY, 1.3f);
        // The preference is written, and the adapter told, only when the mode really changes, not
        // on every scale event.
        if (mParent.mParent.getPrefs().getInt("appNoteCellMode")
                != cellMode)
        {
            mParent.mParent.getPrefs().setInt("appNoteCellMode", cellMode);
            mAdapter.notifyDataSetChanged();
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {}

    // ======================================================================
    // LONGCLICK
    // ======================================================================

    @Override
    public boolean onLongClick(View view) {
        // Returning false during a pinch keeps the menu from opening when two fingers rest long
        // enough to count as a long click.
        if (mScaleGestureDetector.isInProgress()) {
            return false;
        }

        ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
        // Labels and values are parallel lists: the value at each index is what itemSelected gets
        // back for the label at the same index.
        ArrayList<Integer> values = new ArrayList<Integer>();

        Context ctx = mParent.mParent;
        labels.add(ctx.getString(R.string.menu_new_note));
        values.add(8002); // new note
        labels.add(ctx.getString(R.string.menu_new_voice_note));
        values.add(8006); // new voice note
        // The recorded touch point is made relative to the popup wrapper, then used as the anchor
        // for the menu.
        Utils.translateCoordinates(mLastCoordinates, view,
                                   mParent.mParent.getPopupWrapper());
        PopupEngine.showPopupMenu(
            mParent.mParent.getPopupWrapper(),
            mAdapter.getActiveFilter().getDescription(ctx, false),
            Utils.toArrayCS(labels), Utils.toArrayInt(values),
            mLastCoordinates, PopupEngine.MenuDirection.UP_LEFT,
            new PopupEngine.BasicMenuListener() {
                @Override
                public void itemSelected(int position) {
                    // The switch is on the value passed in, matched against the codes put in
                    // values above; any other value does nothing.
                    switch (position) {
                    case 8002: {
                        ActionNote.newNote(mParent.mParent,
                                           mAdapter.getActiveFilter());
                        break;
                    }
                    case 8006: {
                        ActionNote.newVoiceNote(mParent.mParent,
                                                mAdapter.getActiveFilter());
                        break;
                    }
                    default: {
                        break;
                    }
                    }
                }
            });

        return true;
    }

}
