/*
 * Shows the contact filter sidebar using a ContactFilterListAdapter shared through
 * setSharedAdapter. A click passes the row's ContactFilter to an OnSelectionListener. A long press
 * opens a popup offering a new contact for any filter, plus delete for group filters; a delete is
 * given a runnable that reloads the adapter. The box lines are sized whenever the view changes
 * size and are drawn over the rows.
 */
package net.ixsaza.pi3.mainview.contact;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionContact;
import net.ixsaza.pi3.controls.BoxLines;
import net.ixsaza.pi3.controls.GroupedListAdapter.GroupedListItem;
import net.ixsaza.pi3.controls.GroupedListAdapter.ItemViewInterface;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.PopupEngine.BasicMenuListener;
import net.ixsaza.pi3.controls.PopupEngine.MenuDirection;
import net.ixsaza.pi3.data.model.ModelContact.ContactFilter;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

public class ContactFilterListView extends ListView implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	MainViewContact mParent;
	OnSelectionListener mSelectionListener;
	ContactFilterListAdapter mAdapter;
	BoxLines mBoxLines;
	
	public BoxLines getBoxLines() {
		return mBoxLines;
	}
	
	public ContactFilterListView(MainViewContact parent, OnSelectionListener selectionListener) {
		super(parent.getContext());
		mParent = parent;
		mSelectionListener = selectionListener;
		
		mBoxLines = new BoxLines(parent.getContext());
		ThemePrefs theme = ThemePrefs.getInstance(getContext());
		// A transparent cache color hint lets the themed background show through while scrolling.
		setCacheColorHint(0);
		setChoiceMode(CHOICE_MODE_SINGLE);
		setDivider(null);
		setDividerHeight(0);
		setOnItemClickListener(this);
		setOnItemLongClickListener(this);
		setBackgroundColor(theme.getColor(ThemePrefs.COLOR_BG_MAIN));
		setFadingEdgeLength(0);
		setSelector(theme.getButtonBg());
		setOverScrollMode(View.OVER_SCROLL_NEVER);
	}
	
	public void setSharedAdapter(ContactFilterListAdapter adapter) {
		mAdapter = adapter;
		// The adapter keeps a reference to this list so that it can scroll to the active filter
		// after a reload.
		mAdapter.setListView(this);
		
		if (mAdapter.getActiveFilter() != null) {
			final int pos = mAdapter.getActivePosition(); 
			
			// Posted so that it runs after layout, when the visible positions are valid; the list
			// jumps only if the active row is not fully in view.
			post(new Runnable() {
				@Override
				public void run() {
					if (getFirstVisiblePosition() > pos || getLastVisiblePosition() <= pos)
						setSelection(pos);
				}
			});
		}
	}
	
	@Override
	public void setAdapter(ListAdapter adapter) {
		// Keeps the scroll position across adapter swaps. For example, first visible row 5 with
		// its top at -12 px is restored with row 5 placed 12 px above the top edge.
		int index = getFirstVisiblePosition();
        View v = getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
		super.setAdapter(adapter);
		setSelectionFromTop(index, top);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mBoxLines.init(w, h);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Drawn after the children so the box lines lie on top of the rows.
		mBoxLines.draw(canvas);
	}

	public interface OnSelectionListener {
		public abstract void onFilterSelected(ContactFilter filter);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object rawItem = mAdapter.getItem(position);
		// Section headers and rows without a ContactFilter cookie are ignored.
		if (rawItem instanceof GroupedListItem && ((GroupedListItem)rawItem).mCookie instanceof ContactFilter) {
			if (mSelectionListener != null)
				mSelectionListener.onFilterSelected((ContactFilter)((GroupedListItem)rawItem).mCookie);
		}
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		boolean handled = false;
		Object rawItem = mAdapter.getItem(position);
		// The view must be an ItemViewInterface, because the popup is placed at its last touch
		// point.
		if (rawItem instanceof GroupedListItem && ((GroupedListItem)rawItem).mCookie instanceof ContactFilter && view instanceof ItemViewInterface) {
			final ContactFilter filter = (ContactFilter)((GroupedListItem)rawItem).mCookie;
			ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
			ArrayList<Integer> commands = new ArrayList<Integer>();
			Point coordinates = ((ItemViewInterface)view).getLastCoordinates();
			Utils.translateCoordinates(coordinates, view, mParent.mParent.getPopupWrapper());
			Context ctx = getContext();
			labels.add(ctx.getString(R.string.menu_new_contact));
			commands.add(8004);
			
			String title = ((GroupedListItem)rawItem).mTitle.toString().trim();
			
			switch (filter.getType()) {
			case ContactFilter.FILTER_GROUP:
				labels.add(ctx.getString(R.string.menu_delete));
				commands.add(7005);
				break;
			}		

			// The trimmed row title serves as the popup title. The popup is anchored up-left of
			// the touch point in the activity's popup wrapper.
			PopupEngine.showPopupMenu(mParent.mParent.getPopupWrapper(), title, Utils.toArrayCS(labels), Utils.toArrayInt(commands), coordinates, MenuDirection.UP_LEFT, new BasicMenuListener() {
				@Override
				public void itemSelected(int command) {
					// Handed to deleteGroup so that it can reload the filter list once a deletion
					// is done.
					Runnable refreshRunnable = new Runnable() {
						@Override
						public void run() {
							mAdapter.reloadData();
						}
					};

					if (command == 8004) {
						ActionContact.newContact(mParent.mParent, filter);
					} else {
						switch (filter.getType()) {
						case ContactFilter.FILTER_GROUP:
							switch (command) {
							case 7004:
								Utils.showNotImplemented(mParent.getContext());
								break;
							case 7005:
								// Passes every group id that the adapter merged under this title.
								ActionContact.deleteGroup(mParent.getContext(), filter.getDetails(), refreshRunnable);
								break;
							}
							break;
						}
					}
				}
			});
			// Returning true consumes the long press, so no click follows it.
			handled = true;
		}
		return handled;
	}
}
