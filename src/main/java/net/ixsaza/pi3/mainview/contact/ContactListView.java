/*
 * Hosts a contact ListView fed by a shared ContactListAdapter and draws a lettered scroll index
 * column along its right edge, on top of the list. A touch that starts on a letter rectangle is
 * claimed by the container and jumps the list to that letter until the finger lifts. Other touches
 * pass through a ScaleGestureDetector, whose pinch rewrites the "appContactCellMode" preference
 * and rebinds the adapter. Letter rectangles depend on both the view size and the adapter's index,
 * so they are cleared on size changes and rebuilt lazily during drawing. Taps multiselect, edit or
 * select a contact depending on parent state, and long presses open context or popup menus.
 */
package net.ixsaza.pi3.mainview.contact;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionContact;
import net.ixsaza.pi3.actions.ActionMenu;
import net.ixsaza.pi3.controls.BoxLines;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.data.model.ModelContact;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsMainViews;

public class ContactListView extends LinearLayout implements ScaleGestureDetector.OnScaleGestureListener, View.OnLongClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	ListView mListView;
	OnSelectionListener mSelectionListener;
	BoxLines mBoxLines;
	Paint mBgPaint;
	/**
	 * The index column is the rightmost mIconSize + 2 * mMargin pixels; initScrollIndex and
	 * dispatchDraw both compute its left edge this way.
	 */
	int mTopMargin, mMargin, mIconSize;
	
	// Rectangles of each letter in the scroll index column
	ArrayList<Rect> mLetterRects;
	
	// scrollindex handling
	Paint mScrollIndexLetters;
	/**
	 * Set by a touch that began on a letter and cleared on ACTION_UP or ACTION_CANCEL; while set,
	 * onTouchEvent sends moves to scrollToLetter instead of the scale detector or the list.
	 */
	boolean mTrackingScrollIndex;

	/**
	 * Updated by both touch handlers, so onLongClick can anchor its popup at the press point.
	 */
	Point mLastCoordinates;
	ScaleGestureDetector mScaleGestureDetector;
	/**
	 * Span at the start of the pinch, floored at MIN_Y_SPAN so a very close two-finger start
	 * cannot make the span ratio jump wildly.
	 */
	float mStartingSpan;
	float MIN_Y_SPAN;
	/**
	 * Each onScale computes the mode from this starting value, not from the mode the previous step
	 * already wrote.
	 */
	int mCellModeBeforeScaleGesture;
	
	ContactListAdapter mAdapter;
	MainViewContact mParent;
	
	public BoxLines getBoxLines() {
		return mBoxLines;
	}
	
	// ~~~~~~~~~~~~~~~~~~~~~~~~~~ Constructor ~~~~~~~~~~~~~~~~~~~~~~~~~~ //
	
	public ContactListView(MainViewContact parent, OnSelectionListener listener) {
		super(parent.getContext());
		Context context = getContext();
		ThemePrefs prefs = ThemePrefs.getInstance(context);

		mParent = parent;
		mSelectionListener = listener;
		mBoxLines = new BoxLines(context);
		
		mBgPaint = new Paint();
		// ANDing with 0xa0ffffff keeps the colour channels and caps alpha, so an opaque theme
		// colour with alpha 0xff becomes 0xa0 and the index column stays see-through over the
		// list.
		mBgPaint.setColor(0xa0ffffff & prefs.getColor(ThemePrefs.COLOR_BG_HEADER_OTHER));
		mBgPaint.setStyle(Paint.Style.FILL);
		
		// Paint text used for scrollindex
		mScrollIndexLetters = new Paint();
		mScrollIndexLetters.setColor(prefs.getColor(ThemePrefs.COLOR_ICONS));
		mScrollIndexLetters.setAntiAlias(true);
		mScrollIndexLetters.setTextSize(Utils.scale(context, 14f));
		mScrollIndexLetters.setTextAlign(Paint.Align.CENTER);
		
		// Setup for the scale gesture listener (used here for zooming)
		MIN_Y_SPAN = Utils.scale(context, 100f);
		mScaleGestureDetector = new ScaleGestureDetector(context, this);
		
		boolean isLandscape = Utils.isLandscape(context);
		boolean isTablet = Utils.isTablet(context);

		mTopMargin = (isLandscape || isTablet ? 0 : Utils.scale(context, 8f)); 
				
		// Sizing/spacing for the scrollindex
		mMargin = Utils.scale(context, 2f);
		mIconSize = Utils.scale(context, 32f);
		mLetterRects = new ArrayList<Rect>();
		
		mListView = new ListView(context) {
			// Keep the listview's scroll position when the adapter is set,
			// so grab the current position first
			@Override
			public void setAdapter(ListAdapter adapter) {
				
				// get the pixels before
				int pixels = 0, position = getFirstVisiblePosition();
				// The first child's top, zero or negative when partly scrolled off, together with
				// the first visible position lets setSelectionFromTop restore the same pixel
				// offset.
				View v = getChildAt(0);
				if (v != null) pixels = v.getTop();
				
				// The cast below assumes every adapter given to this list is a ContactListAdapter;
				// with no active model the position is left as super.setAdapter leaves it.
				super.setAdapter(adapter);
				
				// restore the previous position if there is an active model
				if (((ContactListAdapter) adapter).mActiveModel != null)
					setSelectionFromTop(position, pixels);
			}
		};
		
		mListView.setCacheColorHint(Color.TRANSPARENT);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setDivider(null);
		mListView.setDividerHeight(0);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mListView.setBackgroundColor(prefs.getColor(ThemePrefs.COLOR_BG_MAIN));
		mListView.setFadingEdgeLength(0);
		mListView.setLayoutParams(Utils.fillLineLayout());
		mListView.setSelector(prefs.getButtonBg());
		addView(mListView);
		// A long press on the container itself, not on a row, opens the new-contact popup in
		// onLongClick.
		setOnLongClickListener(this);
	}

	// ~~~~~~~~~~~~~~~~~~~~~~~~~~ Touch Events ~~~~~~~~~~~~~~~~~~~~~~~~~~ //
	
	// Intercept taps on the scroll index before they reach the list view
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Recorded before any early return so every touch updates the popup anchor.
		mLastCoordinates = new Point((int)ev.getX(), (int)ev.getY());
		// Intercepting a touch that starts on a letter means the list never sees it; the jump
		// happens at once and later moves arrive in onTouchEvent.
		for (Rect rc : mLetterRects) {
			if (rc.contains(mLastCoordinates.x, mLastCoordinates.y)) {
				mTrackingScrollIndex = true;
				scrollToLetter(mLetterRects.indexOf(rc));
				return true;
			}
		}

		// Once a pinch is in progress the container intercepts, so the list stops scrolling;
		// otherwise interception is decided by the default handling.
		mScaleGestureDetector.onTouchEvent(ev);
		if (!mScaleGestureDetector.isInProgress())
			return super.onInterceptTouchEvent(ev);
		return true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		mLastCoordinates = new Point((int)ev.getX(), (int)ev.getY());
		if (mTrackingScrollIndex) {
			if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
				mTrackingScrollIndex = false;
			} else {
				// Moves that fall outside every letter rectangle are still consumed by the final
				// return, so the list does not scroll during tracking.
				for (Rect rc : mLetterRects) {
					if (rc.contains(mLastCoordinates.x, mLastCoordinates.y)) {
						scrollToLetter(mLetterRects.indexOf(rc));
						return true;
					}
				}
			}
		} else {
			mScaleGestureDetector.onTouchEvent(ev);
			if (!mScaleGestureDetector.isInProgress()) return super.onTouchEvent(ev);
		}
		return true;
	}

	// ~~~~~~~~~~~~~~~~~~~~~~~~~~ External Interaction ~~~~~~~~~~~~~~~~~~~~~~~~~~ //

	public void setSharedAdapter(ContactListAdapter adapter)
	{
		mAdapter = adapter;
		// Called before the posted check so the adapter already holds this list view.
		mAdapter.setListView(mListView);
		
		// Do a final check for the list view selection
		if (mAdapter.getActiveModel() != null) {
			final int pos = mAdapter.getActivePosition();
			// Posted so it runs after layout, when visible positions are valid; for example, with
			// rows 10 to 20 visible and pos 20 it still scrolls, because the last visible row
			// counts as off-screen.
			post(new Runnable() {
				public void run() {
					if (mListView.getFirstVisiblePosition() > pos || mListView.getLastVisiblePosition() <= pos) {
						mListView.setSelection(pos);
					}
				}
			});
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mBoxLines.init(w, h);
		// Clearing forces initScrollIndex to rebuild for the new size even when the letter count
		// has not changed.
		mLetterRects.clear();
		initScrollIndex();
	}
	
	private void initScrollIndex()
	{
		// Rectangles depend only on the letter count and the view size, so reuse is valid while
		// the count matches and onSizeChanged clears them on resize.
		if (mAdapter == null) mLetterRects.clear();
		else if (mLetterRects.size() == mAdapter.mScrollIndex.size()) {
			// No reason to re-init this - it's a waste of processor
		} else
		{
			mLetterRects.clear();
			int h = getMeasuredHeight();
			// Before the first measure the height is 0 and the list stays empty, so the next
			// dispatchDraw tries again.
			if (h > 0) {
				int w = getMeasuredWidth();
				// Rows split the full height evenly; for example, h = 520 with 26 letters gives
				// div = 20, so row i covers y 20i to 20i + 20, and float accumulation avoids drift
				// when h is not divisible.
				float curY = 0, div = (float)h / mAdapter.mScrollIndex.size(); 				
				int left = w - mMargin * 2 - mIconSize;
				int right = w;
				for (int i = 0; i < mAdapter.mScrollIndex.size(); i++) {				
					mLetterRects.add(new Rect(left, (int)curY, right, (int)(curY + div)));
					curY += div;
				}
			}
		}
	}
	
	// the index is where the letter appears on screen (and where it's rectangle is)
	private void scrollToLetter(int index) {
		try {
			mListView.setSelection(mAdapter.mScrollIndexPosition.get(index));
		} catch (Exception ex) {
		}
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The list is drawn first so the index column and box lines sit on top of it.
		super.dispatchDraw(canvas);
		if (mAdapter != null)
		{
			int w = getMeasuredWidth();
			int h = getMeasuredHeight();
			// Run on every draw so the index appears as soon as both an adapter and a measured
			// size exist.
			initScrollIndex();
			if (mLetterRects.size() != 0)
			{
				int left = w - mIconSize - mMargin * 2;

				// Now draw a background box
				canvas.drawRect(w - mIconSize - mMargin * 2, 0, w, h, mBgPaint);				
				canvas.drawLine(left, 0, left, h, mBoxLines.getPaint());

				try {
					Rect rcSample = mLetterRects.get(0);
					int skip = 1;
					// Raising the baseline by the font's descent keeps descenders inside the row.
					int top = -mScrollIndexLetters.getFontMetricsInt().descent;
					if (rcSample.height() > 0) {
						// skip grows until skip rows are at least as tall as the text; for
						// example, text size 28 with rows of 10 gives skip 3.
						while (mScrollIndexLetters.getTextSize() > rcSample.height() * skip) {
							skip++;
						}
						// Only indices divisible by skip are drawn; starting at skip - 1 means
						// that with skip 3 letters 3, 6, 9 and so on appear and index 0 does not.
						for (int i = skip - 1; i < mLetterRects.size(); i++) {
							if (i % skip == 0) {
								String let = mAdapter.mScrollIndex.get(i);
								Rect rcLet = mLetterRects.get(i);
								int y = rcLet.bottom; 
								// A drawn letter then stands for a band of rows, so its baseline
								// moves to the middle of its own row.
								if (skip != 1) y -= rcLet.height() / 2;   // shift up when letters are skipped
								canvas.drawText(let, rcLet.centerX(), y + top, mScrollIndexLetters);
							}
						}
					}
				} catch (Exception ex) { }
			}
		}
		// Drawn last so the borders cover both the list and the index column.
		mBoxLines.draw(canvas);
	}
	
	// ~~~~~~~~~~~~~~~~~~~~~~~~~~ Click Handlers ~~~~~~~~~~~~~~~~~~~~~~~~~~ //
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object obj = mAdapter.getItem(position);
		// Only rows whose cookie is a ModelContact react to a tap.
		if (obj instanceof GroupedListAdapter.GroupedListItem && 
				((GroupedListAdapter.GroupedListItem)obj).mCookie instanceof ModelContact) {
			ModelContact contact = (ModelContact)((GroupedListAdapter.GroupedListItem)obj).mCookie;
			// Multiselect mode takes precedence, then the "editOnTap" preference, and only
			// otherwise does the tap make the contact active and notify the listener.
			if (mParent.mParent.isMultiselect())
				mParent.mParent.toggleMultiselect(contact);
			else if (mParent.mParent.getPrefs().getBoolean("editOnTap"))
				ActionContact.edit(mParent.mParent, contact);
			else {
				mAdapter.setActiveModel(contact);
				if (mSelectionListener != null) 
					mSelectionListener.onContactSelected(contact);
			}
		}
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Object obj = mAdapter.getItem(position);
		// The menu's result decides whether the long click is consumed.
		return ActionMenu.showMainViewContextMenu(mParent.mParent, view, obj);
	}

	public boolean onScaleBegin(ScaleGestureDetector detector) {
		mStartingSpan = Math.max(MIN_Y_SPAN, detector.getCurrentSpan());
		mCellModeBeforeScaleGesture = mParent.mParent.getPrefs().getInt("appContactCellMode"); 
		return true;
	}

	public boolean onScale(ScaleGestureDetector detector) {
		float span = Math.max(MIN_Y_SPAN, detector.getCurrentSpan());
		// The mode is derived from the starting mode and the starting and current spans; only a
		// change is stored and triggers a rebind, so a steady pinch does not redraw the list each
		// event.
		int mode = UtilsMainViews.adjustMode(mCellModeBeforeScaleGesture, 0, mStartingSpan, span, 1.3f);
		if (mParent.mParent.getPrefs().getInt("appContactCellMode") != mode) {
			mParent.mParent.getPrefs().setInt("appContactCellMode", mode);
			mAdapter.notifyDataSetChanged();
		}
		return true;
	}

	public void onScaleEnd(ScaleGestureDetector detector) { }

	public boolean onLongClick(View v) {
		// Returning false while pinching keeps a long press from opening the popup mid-gesture.
		if (mScaleGestureDetector.isInProgress()) return false;
		final ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
		final ArrayList<Integer> ids = new ArrayList<Integer>();
		Context c = mParent.mParent;
		labels.add(c.getString(R.string.menu_new_contact));
		// This ID must match the case in itemSelected below.
		ids.add(8004);
		// The popup is anchored at the last recorded touch point, passed through
		// translateCoordinates with this view and the popup wrapper.
		Utils.translateCoordinates(mLastCoordinates, v, mParent.mParent.getPopupWrapper());
		PopupEngine.showPopupMenu(mParent.mParent.getPopupWrapper(), mAdapter.getActiveFilter().getDescription(c, false), 
				Utils.toArrayCS(labels), Utils.toArrayInt(ids), mLastCoordinates, 
				PopupEngine.MenuDirection.UP_LEFT, new PopupEngine.BasicMenuListener() {
			public void itemSelected(int which) {
				switch (which) {
				case 8004: 
					ActionContact.newContact(mParent.mParent, mAdapter.getActiveFilter()); 
					break;
				}
			}
		});
		return true;
	}

	public static interface OnSelectionListener {
		void onContactSelected(ModelContact contact);
	}
	
}
