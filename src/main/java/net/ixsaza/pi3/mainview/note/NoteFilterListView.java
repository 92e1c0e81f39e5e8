/*
 * Shows the rows of NoteFilterListAdapter, reports a tapped filter through OnSelectionListener,
 * and on a long press opens a popup to create a note in that filter or to edit or delete a folder
 * or tag. setSharedAdapter links the adapter back to this view and scrolls the active filter into
 * view after layout. A BoxLines overlay is re-sized in onSizeChanged and painted over the rows in
 * dispatchDraw.
 */
package net.ixsaza.pi3.mainview.note;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionFolder;
import net.ixsaza.pi3.actions.ActionNote;
import net.ixsaza.pi3.actions.ActionTag;
import net.ixsaza.pi3.controls.BoxLines;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

public class NoteFilterListView extends ListView implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Set by setSharedAdapter; the click handlers read rows from it, so it must be set before the
     * user can tap.
     */
    NoteFilterListAdapter mAdapter;
    MainViewNote mParent;
    OnSelectionListener mSelectionListener;
    BoxLines mBoxLines;

    public BoxLines getBoxLines() {
        return mBoxLines;
    }

    /**
     * Receives the NoteFilter cookie of the tapped row; taps on rows whose cookie is anything else
     * are not reported.
     */
    public interface OnSelectionListener {
        void onFilterSelected(ModelNote.NoteFilter filter);
    }

    ////////////////////////////////////////////////////////////////////// Initialization

    public NoteFilterListView(MainViewNote parent, OnSelectionListener l) {
        super(parent.getContext());
        mParent = parent;
        mSelectionListener = l;

        mBoxLines = new BoxLines(parent.getContext());

        ThemePrefs theme = ThemePrefs.getInstance(getContext());

        setCacheColorHint(Color.TRANSPARENT);
        setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        setDivider(null);
        setDividerHeight(0);

        setOnItemClickListener(this);
        setOnItemLongClickListener(this);

        setBackgroundColor(theme.getColor(ThemePrefs.COLOR_BG_MAIN));
        setFadingEdgeLength(0);
        setSelector(theme.getButtonBg());

        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    /**
     * Registers this view with the adapter so the adapter's first load can scroll it. The posted
     * check runs after layout, when visible positions are valid, and scrolls only when the active
     * row is outside the visible range.
     */
    public void setSharedAdapter(NoteFilterListAdapter adapter) {
        mAdapter = adapter;
        mAdapter.setListView(this);

        if (mAdapter.getActiveFilter() != null) {
            final int pos = mAdapter.getActivePosition();

            post(new Runnable() {
                public void run() {
                    if (getFirstVisiblePosition() > pos ||
                        getLastVisiblePosition() <= pos )
                    {
                        setSelection(pos);
                    }
                }
            });
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Keep the current scroll position when the adapter is replaced.
        int scrollPos = getFirstVisiblePosition();
        View ch = getChildAt(0);
        int yStart = (ch != null) ? ch.getTop() : 0;

        super.setAdapter(adapter);

        // Restores the same place; for example, row 5 shifted 12 px above the top stays there
        // after the swap.
        setSelectionFromTop(scrollPos, yStart);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // BoxLines must be re-initialised on every size change, because it is set up with the
        // view's width and height.
        mBoxLines.init(w, h);
    }

    @Override
    protected void dispatchDraw(Canvas c) {
        super.dispatchDraw(c);

        // Drawn after the children, so the lines appear on top of the rows.
        mBoxLines.draw(c);
    }

    /////////////////////////////////////////////////////////////////// Event Handling

    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        // The position may hold something other than a GroupedListItem, such as a header, so both
        // the item and its cookie are type-checked.
        Object item = mAdapter.getItem(position);

        if (item instanceof GroupedListAdapter.GroupedListItem) {
            if (((GroupedListAdapter.GroupedListItem) item).mCookie instanceof ModelNote.NoteFilter) {
                ModelNote.NoteFilter filter = (ModelNote.NoteFilter) ((GroupedListAdapter.GroupedListItem) item).mCookie;
                if (mSelectionListener != null) {
                    mSelectionListener.onFilterSelected(filter);
                }
            }
        }
    }

    /**
     * Returns true only when a menu is shown, which consumes the long press; otherwise false
     * leaves it to normal handling. The row view must implement ItemViewInterface to supply the
     * last touch point.
     */
    public boolean onItemLongClick(AdapterView<?> parent, final View itemView, int position, long id) {
        final Object item = mAdapter.getItem(position);

        if (item instanceof GroupedListAdapter.GroupedListItem &&
            ((GroupedListAdapter.GroupedListItem) item).mCookie instanceof ModelNote.NoteFilter &&
            itemView instanceof GroupedListAdapter.ItemViewInterface )
        {
            final ModelNote.NoteFilter filter = (ModelNote.NoteFilter) ((GroupedListAdapter.GroupedListItem) item).mCookie;

            ArrayList<CharSequence> items = new ArrayList<CharSequence>();
            ArrayList<Integer> cmds = new ArrayList<Integer>();
            Point loc = ((GroupedListAdapter.ItemViewInterface) itemView).getLastCoordinates();
            // The touch point is moved from row coordinates into the popup wrapper's space.
            Utils.translateCoordinates(loc, itemView, mParent.mParent.getPopupWrapper());
            Context context = getContext();

            items.add(context.getString(R.string.menu_new_note));
            cmds.add(8002);

            // Trimming removes the trailing spaces added after folder titles for the account icon:
            // the text "Work  " becomes "Work" in the heading.
            final String title = ((GroupedListAdapter.GroupedListItem) item).mTitle.toString().trim();

            // type 1: folder, type 2: tag
            switch (filter.getType()) {
                case ModelNote.NoteFilter.FILTER_FOLDER :
                case ModelNote.NoteFilter.FILTER_TAG :
                    items.add(null);
                    cmds.add(0);
                    items.add(context.getString(R.string.menu_edit));
                    cmds.add(7004);
                    items.add(context.getString(R.string.menu_delete));
                    cmds.add(7005);
                    break;
            }

            PopupEngine.showPopupMenu(mParent.mParent.getPopupWrapper(),
                    title,
                    Utils.toArrayCS(items), Utils.toArrayInt(cmds),
                    loc, PopupEngine.MenuDirection.UP_LEFT, new PopupEngine.BasicMenuListener() {

                public void itemSelected(int cmd) {
                    // Passed only to the delete actions, so the list reloads its rows after a
                    // folder or tag is deleted.
                    final Runnable refreshRunnable = new Runnable() {
                        public void run() {
                            mAdapter.reloadData();
                        }
                    };

                    if (cmd == 8002) {
                        // Command 8002 creates a note using the long-pressed filter.
                        ActionNote.newNote(mParent.mParent, filter);
                    } else {
                        ContentValues cv = new ContentValues();

                        switch (filter.getType()) {
                            case ModelNote.NoteFilter.FILTER_FOLDER :
                                // The folder's id (the filter's details value) and trimmed title
                                // are packed into ContentValues for the edit or delete action.
                                cv.put("_id", filter.getDetails());
                                cv.put("folder_title", ((GroupedListAdapter.GroupedListItem) item).mTitle.toString().trim());

                                switch (cmd) {
                                    case 7004 : ActionFolder.edit(mParent.mParent, cv);
                                        break;
                                    case 7005 : ActionFolder.delete(mParent.mParent.getPopupWrapper(), cv, refreshRunnable);
                                        break;
                                }
                                break;

                            case ModelNote.NoteFilter.FILTER_TAG :
                                // Tags get the same id and trimmed title under the tag_title
                                // column.
                                cv.put("_id", filter.getDetails());
                                cv.put("tag_title", ((GroupedListAdapter.GroupedListItem) item).mTitle.toString().trim());

                                switch (cmd) {
                                    case 7004 : ActionTag.edit(mParent.mParent, cv);
                                        break;
                                    case 7005 : ActionTag.delete(mParent.mParent.getPopupWrapper(), cv, refreshRunnable);
                                        break;
                                }
                                break;
                        }
                    }
                }
            });

            return true;
        }

        return false;
    }

}
