/*
 * Shows a time zone picker: a list grouped into the device default zone, recent zones from the
 * "appRecentTz" preference, and every other available zone sorted by offset at mBaseDate. A
 * translucent strip on the right edge is labelled by whole-hour offsets. TimeZoneListAdapter
 * builds the rows and, for each whole-hour offset, the flat list row where that offset begins.
 * dispatchDraw splits the view height into one touch rectangle per offset, and the touch handlers
 * turn a finger on a rectangle into a list jump. Tapping a row stores its ID in mTz, reports it
 * through timezoneChanged and repaints the highlight.
 */
package net.ixsaza.pi3.controls.date;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

public class SelectorTz extends LinearLayout implements AdapterView.OnItemClickListener {
	/**
	 * Cap on the entries that addToRecents writes back, counting the newly chosen zone itself.
	 */
	public final static int MAX_RECENT = 5;

	DateTimeSelectionActivity mParent;
	ListView mTzListView;
	TimeZoneListAdapter mAdapter;
	String mTz;
	/**
	 * Instant in epoch milliseconds at which offsets, sort order, daylight-saving names and strip
	 * labels are all evaluated.
	 */
	long mBaseDate;
	Point mLastCoordinates;
	Paint mLinePaint;
	Paint mBgPaint;
	Paint mScrollIndexText;
	/**
	 * One hit rectangle per mAdapter.mScrollIndex entry, in the same order, so a rectangle's index
	 * is also its index into mScrollIndexPosition; it stays empty until the view has a measured
	 * height.
	 */
	ArrayList<Rect> mZoneRects;
	int mIndexWidth;
	int mTextMargin;
	int mMargin;
	/**
	 * Set from a touch that lands on the strip until that gesture's ACTION_UP or ACTION_CANCEL;
	 * while it is set, onTouchEvent handles moves itself instead of passing them to the list.
	 */
	boolean mTrackingScrollIndex;

	
	public SelectorTz(DateTimeSelectionActivity parent) {
		super(parent);
		mParent = parent;
		setOrientation(VERTICAL);
		mBaseDate = System.currentTimeMillis();
		mTz = TimeZone.getDefault().getID();
		ThemePrefs theme = ThemePrefs.getInstance(mParent);
		
		mTzListView = new ListView(parent);
		mTzListView.setCacheColorHint(android.graphics.Color.TRANSPARENT);
		mTzListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mTzListView.setOnItemClickListener(this);
		mTzListView.setBackgroundColor(theme.getColor(ThemePrefs.COLOR_BG_MAIN));
		mTzListView.setFadingEdgeLength(0);
		mTzListView.setLayoutParams(Utils.fillLayout());
		mTzListView.setSelector(theme.getButtonBg());
		addView(mTzListView);
		
		mScrollIndexText = new Paint();
		mScrollIndexText.setColor(theme.getColor(ThemePrefs.COLOR_ICONS));
		mScrollIndexText.setAntiAlias(true);
		mScrollIndexText.setTextSize(Utils.scale(parent, 12));
		mScrollIndexText.setTextAlign(Paint.Align.CENTER);
		
		mBgPaint = new Paint();
		// Masking the top byte keeps at most the 0xa0 alpha bits, so an opaque header color
		// becomes about 63% opaque and the list shows through the strip.
		mBgPaint.setColor(theme.getColor(ThemePrefs.COLOR_BG_HEADER_OTHER) & 0xa0FFFFFF);
		mBgPaint.setStyle(Paint.Style.FILL);

        mLinePaint = new Paint();
        mLinePaint.setColor(ThemePrefs.getInstance(parent).getColor(ThemePrefs.COLOR_SEPARATORS));
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(0);
        
        mMargin = Utils.scale(parent, 2); 
        mTextMargin = Utils.scale(parent, 4); 
        mIndexWidth = Utils.scale(parent, 40); 
        mZoneRects = new ArrayList<Rect>();
        
        mAdapter = new TimeZoneListAdapter();
		mTzListView.setAdapter(mAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = mAdapter.getItem(position);
		if (item instanceof GroupedListAdapter.GroupedListItem && ((GroupedListAdapter.GroupedListItem)item).mCookie instanceof TimeZone) {
			mTz = ((TimeZone)((GroupedListAdapter.GroupedListItem)item).mCookie).getID();
			mParent.timezoneChanged(mTz);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
        // Clearing the rectangles makes initScrollIndex rebuild them for the new size, since it
        // rebuilds only when the count differs.
        mZoneRects.clear();
        initScrollIndex();
        
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean bConsumed = true;
		mLastCoordinates = new Point((int)ev.getX(), (int)ev.getY());
		// Returning true once a touch hits a rectangle takes the gesture from the ListView, so its
		// later events arrive in onTouchEvent with mTrackingScrollIndex set.
		for (Rect rect : mZoneRects) {
			if (rect.contains(mLastCoordinates.x, mLastCoordinates.y)) {
				mTrackingScrollIndex = true;
				scrollToZone(mZoneRects.indexOf(rect));
				return bConsumed;
			}
		}
		
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean bConsumed = true;
		mLastCoordinates = new Point((int)ev.getX(), (int)ev.getY());
		if (mTrackingScrollIndex) {
			// Moves that leave every rectangle do nothing, so the list stays at the last zone
			// reached.
			if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
				mTrackingScrollIndex = false;
			}
			else {
				for (Rect rect : mZoneRects) {
					if (rect.contains(mLastCoordinates.x, mLastCoordinates.y)) {
						scrollToZone(mZoneRects.indexOf(rect));
						break;
					}
				}
			}
		}
		else {
			return super.onTouchEvent(ev);
		}
		
		return bConsumed;
	}
	
	/**
	 * Maps a strip entry to its flat list row, with group headers counted, and jumps there; an
	 * index with no recorded row throws inside the try and leaves the list where it is.
	 */
	private void scrollToZone(int index) {
		try {
			mTzListView.setSelection(mAdapter.mScrollIndexPosition.get(index).intValue());
		}
		catch(Exception e) {
			
		}
	}
	
	public void setTz(String tz, long date) {
		// A null or empty ID falls back to the device default zone, which the first group holds.
		mTz = TextUtils.isEmpty(tz)? TimeZone.getDefault().getID() : tz;
		mBaseDate = date;
		updateTzSelection();
	}
	
	public void updateTzSelection() {
		mAdapter.notifyDataSetChanged();
		int position = mAdapter.getTzPosition(mTz);
		if (mTzListView.getFirstVisiblePosition() > position || mTzListView.getLastVisiblePosition() < position) {
			// Adding (first - last) / 2 moves the target up by half the visible row count so the
			// zone lands near mid-screen, e.g. rows 10 to 20 visible and the zone at 40 gives
			// setSelection(35).
			mTzListView.setSelection(position + ((mTzListView.getFirstVisiblePosition() - mTzListView.getLastVisiblePosition()) / 2));
		}
	}
	
	private void initScrollIndex() {
		if (mAdapter == null) {
			mZoneRects.clear();
			return;
		}
		if (mZoneRects.size() != mAdapter.mScrollIndex.size()) {
	        mZoneRects.clear();
			float curY = 0;
			int h = getMeasuredHeight();
			// Before measurement the list of rectangles stays empty, and the next dispatchDraw
			// tries again.
			if (h <= 0)
				return;
			
			int w = getMeasuredWidth();
			// Entries share the full height evenly, e.g. 1000 px over 25 entries gives 40 px per
			// rectangle.
			float yIncr = ((float)h) / mAdapter.mScrollIndex.size();
			int right = w;
			// The strip spans mIndexWidth plus a margin on each side at the right edge;
			// TimeZoneView pads its rows by the same width.
			int left = right - (2 * mMargin) - mIndexWidth;
			for (int i = 0; i < mAdapter.mScrollIndex.size(); i++) {
				mZoneRects.add(new Rect(left, (int)curY, right, (int)(curY + yIncr)));
				curY += yIncr;
			}
		}
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mAdapter == null)
			return;
		
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		initScrollIndex();
		
        if (mZoneRects.size() != 0) {
        	int left = w - mIndexWidth - (2 * mMargin);
        	canvas.drawRect(w - mIndexWidth - (2 * mMargin), 0, w, h, mBgPaint);
        	canvas.drawLine(left, 0, left, h, mLinePaint);
        	try {
        		Rect testRect = mZoneRects.get(0);
        		int showEach = 1;
        		// Negating the descent raises the baseline so that descenders stay inside the
        		// rectangle.
        		int textOffset = -mScrollIndexText.getFontMetricsInt().descent;
        		if (testRect.height() > 0) {
        			// skip labels until each one has room for the text height
        			while (mScrollIndexText.getTextSize() > showEach * testRect.height()) {
        				showEach++;
        			}
        			// Example: 36 px text over 15 px rectangles gives showEach 3 (36 > 15, 36 >
        			// 30, 36 <= 45), so labels go on entries 3, 6, 9 and so on; with showEach 1
        			// every entry is labelled, starting at 0.
        			for (int i = showEach - 1; i < mZoneRects.size(); i++) {
        				if (i % showEach == 0) {
        					TimeZone tz = mAdapter.mScrollIndex.get(i);
        					Rect rect = mZoneRects.get(i);
        					// A label on every entry sits with its baseline at the rectangle
        					// bottom; spaced-out labels move up to the rectangle centre.
        					canvas.drawText(UtilsDate.formatTzOffset(tz, mBaseDate, false), rect.centerX(), (showEach == 1 ? rect.bottom : (rect.bottom - rect.height()/2)) + textOffset, mScrollIndexText);
        				}
        			}
        		}
        	}
        	catch(Exception e) {
        	}
        }
	}
	
	public void addToRecents() {
		// The default zone is not stored, since it has its own group and the adapter leaves it out
		// of the recent group.
		if (!TextUtils.isEmpty(mTz) && !mTz.equals(TimeZone.getDefault().getID())) {
			Prefs prefs = Prefs.getInstance(mParent);
			String recentTz = prefs.getString("appRecentTz");
			if (!TextUtils.isEmpty(recentTz)) {
				StringBuffer newRecent = new StringBuffer();
				newRecent.append(mTz);
				String[] tzs = recentTz.split(",");
				// i counts the entries in newRecent, starting at 1 for mTz; stored IDs equal to
				// mTz are skipped so the chosen zone moves to the front instead of repeating.
				// Example: with A,B,C,D,E stored and mTz X, the string X,A,B,C,D is written,
				// because the loop stops when i reaches MAX_RECENT.
				int i = 1;
				for (String tz : tzs) {
					if (!mTz.equals(tz)) {
						if (newRecent.length() != 0)
							newRecent.append(",");
						newRecent.append(tz);
						i++;
						if (i >= MAX_RECENT)
							break;
					}
				}
				prefs.setString("appRecentTz", newRecent.toString());
			}
			else {
				prefs.setString("appRecentTz", mTz);
			}
		}
	}
	
	
	private class TimeZoneListAdapter extends GroupedListAdapter {
		public TimeZoneListAdapter() {
			// Groups and the strip index are built once, so a later setTz changes the offsets and
			// labels drawn from mBaseDate but not the row order.
			super(getContext(), mTzListView, null);
			mCustomFields = new CustomFieldInitializer[] { 
					new CustomFieldInitializer() {
						@Override
						public boolean isTypeOf(GroupedListItem item) {
							return (item.mCookie instanceof TimeZone);
						}
	
						@Override
						public View createView() {
							return new TimeZoneView(SelectorTz.this.getContext());
						}
	
						@Override
						public void configureView(View view, GroupedListItem item, int position) {
							TimeZone tz = (TimeZone)item.mCookie;
							((TimeZoneView)view).setTimeZone(tz);
							// The row whose ID equals mTz gets the marked color and every other
							// row is set transparent, so notifyDataSetChanged after mTz changes
							// moves the highlight.
							view.setBackgroundColor(mTz.equals(tz.getID()) ? ThemePrefs.getInstance(mCtx).getColor(ThemePrefs.COLOR_MARKED) : android.graphics.Color.TRANSPARENT);
							view.setOnTouchListener(mAdapter);
						}
					},
				};
			// index tracks the list position, counting group headers as rows
			int index = 0;
			GroupedListGroup group = new GroupedListGroup(mAdapter, mCtx.getString(R.string.label_tz_default), null, false, false, null, null);
			index++;
			// The default zone takes row 1, after its header at row 0.
			group.add(new GroupedListItem(0, null, TimeZone.getDefault()));
			index++;
			
			mGroups.add(group);
			
			group = new GroupedListGroup(mAdapter, mCtx.getString(R.string.label_tz_recent), null, false, false, null, null);
			String recentTz = Prefs.getInstance(mCtx).getString("appRecentTz");
			if (!TextUtils.isEmpty(recentTz)) {
				String[] tzs = recentTz.split(",");
				for (String tz : tzs) {
					// The default zone is left out here because the first group shows it; an ID
					// that TimeZone cannot resolve comes back from getTimeZone as GMT.
					if (!TimeZone.getDefault().getID().equals(tz)) {
						group.add(new GroupedListItem(0, null, TimeZone.getTimeZone(tz)));
					}
				}
			}
			// An empty recent group is not added, so it adds no header row to index.
			if (group.size() != 0) {
				mGroups.add(group);
				index += group.size() + 1;
			}
			
			group = new GroupedListGroup(mAdapter, mCtx.getString(R.string.label_tz_other), null, false, false, null, null);
			index++;
			String[] allTZIds = TimeZone.getAvailableIDs();

			ArrayList<TimeZone> allTZs = new ArrayList<TimeZone>();
			for(String tz:allTZIds) {
				// Drops UTC, UCT, Factory, every Etc/ ID and every GMT-prefixed ID except plain
				// GMT.
				if (!tz.equals("UTC") && !tz.equals("UCT") && !tz.equals("Factory") && !tz.startsWith("Etc/") && (!tz.startsWith("GMT") || tz.equals("GMT"))) {
					allTZs.add(TimeZone.getTimeZone(tz));
				}
			}
			// Sorting by offset at mBaseDate, daylight saving included, puts equal offsets next to
			// each other, which the strip index below relies on; Collections.sort is stable, so
			// ties keep getAvailableIDs order.
			Collections.sort(allTZs, new Comparator<TimeZone>() {
				@Override
				public int compare(TimeZone lhs, TimeZone rhs) {
					return Long.valueOf(lhs.getOffset(mBaseDate)).compareTo(Long.valueOf(rhs.getOffset(mBaseDate)));
				}
			});
			
			for(TimeZone tz:allTZs) {
				group.add(new GroupedListItem(0, null, tz));
			}
		
			mGroups.add(group);
			
			// one scroll index entry per distinct whole-hour offset
			ArrayList<TimeZone> scrollIndex = new ArrayList<TimeZone>();
			ArrayList<Integer> scrollIndexPosition = new ArrayList<Integer>();
			int lastOffset = Integer.MIN_VALUE;
			for (GroupedListItem item : group) {
				TimeZone tz = (TimeZone)item.mCookie;
				int offset = tz.getOffset(mBaseDate);
				// Only whole-hour offsets get entries, and lastOffset changes only on them, so a
				// +5:30 zone neither gets an entry nor splits a run of +5:00 zones. With no recent
				// zones, the other group's first zone sits at row 3: default header 0, default
				// zone 1, other header 2.
				if (offset % 3600000L == 0 && offset != lastOffset) {
					lastOffset = offset;
					scrollIndex.add(tz);
					scrollIndexPosition.add(index);
				}
				index++;
			}
			mScrollIndex = scrollIndex;
			mScrollIndexPosition = scrollIndexPosition;
		}
		
		
		/**
		 * Walks the same flat layout as the constructor, counting one row per header, and returns
		 * the first match, so the default zone resolves to row 1 and a recent zone to its row in
		 * the recent group.
		 */
		public int getTzPosition(String tz) {
			int index = 0;
			for (GroupedListGroup group : mGroups) {
				index++;
				for (GroupedListItem item : group) {
					if (item.mCookie instanceof TimeZone && ((TimeZone)item.mCookie).getID().equals(tz)) {
						return index;
					}
					index++;
				}
			}
			
			// An unknown ID yields 0, the first header row.
			return 0;
		}
		
		ArrayList<TimeZone> mScrollIndex = new ArrayList<TimeZone>();
		ArrayList<Integer> mScrollIndexPosition = new ArrayList<Integer>();
	}
	
	private class TimeZoneView extends LinearLayout {
		TextView mId;
		TextView mName;
		TextView mOffset;
		TimeZone mTz;
		
		public TimeZoneView(Context ctx) {
			super(ctx);
			setOrientation(VERTICAL);
			
			RelativeLayout row = new RelativeLayout(ctx);
			row.setLayoutParams(Utils.fillLineLayout());
			// Right padding keeps the ID and offset clear of the strip drawn over the list's right
			// edge.
			row.setPadding(0, 0, mIndexWidth + (2 * mMargin), 0);
			
			mId = new TextView(ctx);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			mId.setLayoutParams(params);
			mId.setPadding(mTextMargin, 0, mTextMargin, 0);
			mId.setTextSize(16);
			mId.getPaint().setFakeBoldText(true);
			row.addView(mId);

			mOffset = new TextView(ctx);
			params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			mOffset.setLayoutParams(params);
			mOffset.setGravity(Gravity.RIGHT);
			mOffset.setPadding(mTextMargin, 0, mTextMargin, 0);
			mOffset.setTextSize(16);
			mOffset.getPaint().setFakeBoldText(true);
			row.addView(mOffset);
			addView(row);
			
			mName = new TextView(ctx);
			mName.setPadding(mTextMargin, 0, mTextMargin, 0);
			mName.setTextSize(16);
			addView(mName);
		}
		
		public void setTimeZone(TimeZone tz) {
			mTz = tz;
			String tmp = mTz.getID();
			tmp = tmp.replace("_", " ");
			mId.setText(tmp);
			// The display name depends on whether the zone is in daylight saving at mBaseDate, so
			// one zone can read differently for a summer date and a winter date.
			mName.setText(mTz.getDisplayName(mTz.inDaylightTime(new Date(mBaseDate)), TimeZone.LONG, Locale.getDefault()));

			mOffset.setText(UtilsDate.formatTzOffset(mTz, mBaseDate));
		}
	}
}
