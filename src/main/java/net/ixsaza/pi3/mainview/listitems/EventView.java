/*
 * Builds one list row for a calendar event instance from two spannable strings: a main string
 * (prefix icons, title, status icons, location) and a time string (start and end times, a date, or
 * continuation arrows). The constructor turns timePos into display flags and reads the past-event
 * style preference once. setEvent rebuilds both strings on every bind, colours them, and writes
 * one to mLeft and the other to mRight depending on mLeftForTime. Intercepted touches record their
 * position so getLastCoordinates can report where the row was last touched.
 */
package net.ixsaza.pi3.mainview.listitems;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;

import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.prefs.CalendarInfoCache;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsText;

public class EventView extends BaseModelView implements GroupedListAdapter.ItemViewInterface {

	/**
	 * Null until the first intercepted touch, then replaced on each one; coordinates are relative
	 * to this view.
	 */
	Point mLastCoordinates;
	int mTimePos;
	boolean mShortTime;
	boolean mOnlyStartTime;
	ModelInstance mModel;

    GroupedListAdapter.GroupedListItem mItem;
    @Override
    public GroupedListAdapter.GroupedListItem getItem() { return mItem; }
    @Override
    public void setItem(GroupedListAdapter.GroupedListItem item) { mItem = item; }
	

	/**
	 * The base class gets true for any timePos except 0 and 1. Short times are used for 0, 2 and
	 * 4, and only the start time is shown for 4 and 5; for example, timePos 4 gives short,
	 * start-only times with true passed up.
	 */
	public EventView(Context ctx, ListView parentView, boolean singleLine, float fontSize, int rightPadding, int timePos) {
		super(ctx, parentView, singleLine, fontSize, rightPadding, timePos != 0 && timePos != 1);
		mTimePos = timePos;
		mShortTime = mTimePos == 0 || mTimePos == 2 || mTimePos == 4;
		mOnlyStartTime = mTimePos == 5 || mTimePos == 4;
		if (!mLeftForTime) {
			setGravity(Gravity.TOP);
		}
		initSizes();
		
		Prefs prefs = Prefs.getInstance(ctx);
		{
			// -1 has every bit set, so ANDing a colour with it leaves the colour unchanged, while
			// 0x60FFFFFF keeps the RGB and forces the alpha to 0x60. A preference value outside 1
			// to 3 keeps these defaults.
			mPastTransparency = -1;
			mPastItalic = false;
			switch (prefs.getInt("styleEventPast")) {
				case 1: // transparent
					mPastTransparency =  0x60FFFFFF;
					break;
				case 2: // italic
					mPastItalic = true;
					break;
				case 3: // transparent and italic
					mPastTransparency =  0x60FFFFFF;
					mPastItalic = true;
					break;
			}	
		}
        
	}

	int mPastTransparency;
	boolean mPastItalic;
	
	@Override
	public Point getLastCoordinates() {
		return mLastCoordinates;
	}
	
	@Override
	public boolean isInMenuTrigger(int x, int y) {
		// No area of an event row counts as a menu trigger.
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		mLastCoordinates = new Point((int)ev.getX(), (int)ev.getY());
		return super.onInterceptTouchEvent(ev);
	}
	
	/**
	 * Updates view with event instance info
	 * @param day - day of view (if 0, not within day)
	 */
	public void setEvent(ModelInstance model, int day, int dayColor) {
		mModel = model;
		Context ctx = getContext();
		// Events drawn as all-day read their colour mode from a different preference than regular
		// events; mode 2 later adds the colour badge padding.
		mItemColorSettings = Prefs.getInstance(ctx).getInt(model.drawAsAllDay()? "EventDayColor" : "EventRegColor");
		initSizes();
		
		// In compact mode none of the date, time or arrow text below is built, so the row shows
		// only the main string.
		mCompactMode = (mParentView.getMeasuredWidth() < mCompactModeWidth);
		SpannableStringBuilder builderMain = new SpannableStringBuilder();
		SpannableStringBuilder builderEx = new SpannableStringBuilder();
		mAllDay = model.allDay;
		mRecur = model.isRepeating;
		mBgColor = dayColor;
		mItemColor = model.getColor();
		int baseColor = getTextColor(dayColor);
		SpannableStringBuilder startBuilder = mLeftForTime? builderEx : builderMain; 
        // Masks applied to baseColor. For a current event, 0xFFFFFFFF keeps the text colour and
        // 0xB0FFFFFF dims secondary text, e.g. 0xFF202020 becomes 0xB0202020. For a past event
        // both masks become mPastTransparency, so with no transparency preference (-1) the
        // secondary text is fully opaque too.
        int color = model.isPast()? mPastTransparency : 0xFFFFFFFF;
        boolean italic = model.isPast()? mPastItalic : false;
        int opaqueColor = model.isPast()? mPastTransparency : 0xB0FFFFFF;
        boolean localTimezone = Prefs.getInstance(ctx).getBoolean("calendarLocalTimezone");
        // Unless the local-timezone preference is set or the event is all-day, the Julian days are
        // recomputed from absolute millis so day comparisons match the absolute times shown below.
        int startDay = localTimezone || model.allDay? model.startDay : UtilsDate.getJulianDay(model.getStartAbsoluteMillis());
    	int endDay = localTimezone || model.allDay? model.endDay : UtilsDate.getJulianDay(model.getEndAbsoluteMillis());
        // Reset on every bind because the branch below may shrink the left text to 75% for a
        // reused view.
        mLeft.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mFontSize);
        

        // --- Drawing Content ---
        
        mForceLeftWidth = 0;
        if (!mAllDay) {
        	if (!mCompactMode) {
		    	if (day != 0 && mLeftForTime && !mOnlyStartTime) {
		    		mLeft.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mFontSize * 0.75f);
		    		String longestTime = getLongestTime(mShortTime);
		    		// The left column is fixed to the width of the longest possible time string so
		    		// times line up across rows; italic text gets 10% extra, plus one pixel for
		    		// rounding.
		    		mForceLeftWidth = (int)( (italic? 1.1f : 1f) * mLeft.getPaint().measureText(longestTime)) + 1;
			    }
	        	// --- date/time indication (left) ---
	        	if (day != 0 && startDay < day) {
	            	// spans from previous day
	            	startBuilder.append(" "); // display icon
	            	// The single space is drawn as the previous-day icon, and the span covers only
	            	// that character.
	            	startBuilder.setSpan(mPreviousSpan, startBuilder.length() - 1, startBuilder.length(), Spannable.SPAN_POINT_MARK);
	            	mPreviousDrawable.setColor(opaqueColor & baseColor);
	            	if (mLeftForTime && !mOnlyStartTime) {
	            		startBuilder.append("\n");
	            	}
	            
	            } else {
	            	// Day 0 means the row is not under a day heading, so the date is prefixed; the
	            	// builder is fresh and empty here, so the 75% size span covers only the date
	            	// and its separator.
	            	if (day == 0) { // full time + date
		        		startBuilder.append(UtilsDate.dateToShortString(ctx, UtilsDate.julianDayToDate(model.startDay)));
		   				startBuilder.append(mLeftForTime? "\n" : " ");
    					startBuilder.setSpan(new RelativeSizeSpan(0.75f), 0, startBuilder.length(), Spannable.SPAN_POINT_MARK);
	            	}
		            if (localTimezone) {
		           		minutesToTimeString(startBuilder, model.startTime, mShortTime);
		            } else {
		            	minutesToTimeString(startBuilder, model.getStartAbsoluteTime(), mShortTime);
		            }
	            	// A line break stacks the start time above the end time in the left column;
	            	// otherwise a space separates them.
	            	startBuilder.append(mLeftForTime && !mOnlyStartTime? "\n" : " ");
	            }
	        	
	        	
	        	// --- duration indication (right) ---
	        	if (!mOnlyStartTime) {
		        	// When the event continues past this day, an arrow replaces the end time; the
		        	// first of the two spaces is a gap and the second is drawn as the icon.
		        	if (day != 0 && endDay > day) {
		            	// spans to next day
		            	builderEx.append("  ");
		            	builderEx.setSpan(mNextSpan, builderEx.length() - 1, builderEx.length(), Spannable.SPAN_POINT_MARK);
		            	mNextDrawable.setColor(opaqueColor & baseColor);
		            } else {
		            	if (localTimezone) {
		                    minutesToTimeString(builderEx, model.endTime, mShortTime);
		            	} else {
		                    minutesToTimeString(builderEx, model.getEndAbsoluteTime(), mShortTime);
		            	}
		            }
	        	}
        	}
        } else {
        	if (!mCompactMode) {
	            // Outside a day heading an all-day event shows only its date, at 75% size, with no
	            // arrows.
	            if (day == 0) {
	            	// if full view, we need to display date for all-day events
	            	startBuilder.append(UtilsDate.dateToShortString(ctx, mAllDay? UtilsDate.toGMT(model.startMillis) : model.startMillis));
		        	startBuilder.setSpan(new RelativeSizeSpan(0.75f), 0, startBuilder.length(), Spannable.SPAN_POINT_MARK);
	            	
	            } else if (startDay != endDay) {
		        	// For a multi-day all-day event spanning days 100 to 102, day 101 gets both
		        	// arrows, day 100 only the next arrow and day 102 only the previous one.
		        	if (startDay < day) {
		            	// spans from previous day
		            	startBuilder.append(" "); // display icon
		            	startBuilder.setSpan(mPreviousSpan, startBuilder.length() - 1, startBuilder.length(), Spannable.SPAN_POINT_MARK);
		            	mPreviousDrawable.setColor(opaqueColor & baseColor);
		            }
		        	// The separator is added only after a previous arrow, so the time text never
		        	// starts with a break.
		        	if (!mOnlyStartTime && endDay > day) {
		            	// spans to next day
		            	if (startBuilder.length() != 0) {
		            		startBuilder.append(mLeftForTime ? "\n" : " ");
		            	}
		            	builderEx.append("  ");
		            	builderEx.setSpan(mNextSpan, builderEx.length() - 1, builderEx.length(), Spannable.SPAN_POINT_MARK);
		            	mNextDrawable.setColor(opaqueColor & baseColor);
		            }
	            }
        	}
        }

    	int offset = 0;
    	// Single-line left text is pushed down an extra half padding.
    	if (mLeftForTime && startBuilder.toString().indexOf('\n') == -1) {
        	offset = mPadding / 2;
    	}
    	// Mode 2 draws a colour badge in mRect from mPadding/2 to 2.5 * mPadding, so the left text
    	// is indented by 3 * mPadding to clear it.
    	if (mItemColorSettings == 2) {
    		mLeft.setPadding(mPadding * 3, mPadding / 2 + offset, mLeft.getPaddingRight(), mPadding / 2);
        	// first square, color badge
        	mRect.left = mPadding / 2;
    		mRect.top = mPadding / 2;
        	mRect.right = (int)(2.5f * mPadding);
    	} else {
    		mLeft.setPadding(mPadding, mPadding / 2 + offset, mLeft.getPaddingRight(), mPadding / 2);
        	// first square, color badge
    		mRect.left = mMinPadding;
    		mRect.top = mMinPadding;
    	}
    	
    	// --- text ---
    	if (mLeftForTime) {
	    	// The time column uses the dimmer mask and the title column the normal one.
	    	mLeft.setTextColor(opaqueColor & baseColor);
	    	mRight.setTextColor(color & baseColor);
    	} else {
	    	mRight.setTextColor(opaqueColor & baseColor);
	    	mLeft.setTextColor(color & baseColor);
	    	// At this point builderMain holds only the time prefix. SPAN_POINT_MARK is exclusive
	    	// at both ends, so the title appended afterwards stays outside this dimmer span.
	    	builderMain.setSpan(new ForegroundColorSpan(opaqueColor & baseColor), 0, builderMain.length(), Spannable.SPAN_POINT_MARK);
    	}
    	
        // --- first string ---
        // icons
    	builderMain.append(UtilsText.emojiToString(model.mEventIcon));
    	builderMain.append(UtilsText.emojiToString(model.mTagIcon));
    	// calendar icon
    	builderMain.append(UtilsText.emojiToString(CalendarInfoCache.getInstance(ctx).getIcon(model.mCalendarId)));
		// --- title ---
        // title is first 
        if (!TextUtils.isEmpty(model.title)) {
            builderMain.append(model.title);
        }

        // --- misc icons ---
        boolean isLight = Utils.isLight(baseColor);
    	// On a dark theme the lightness test is inverted; a true value selects the white icon
    	// variants.
    	if (!ThemePrefs.getInstance(ctx).isLight()) {
    		isLight = !isLight;
    	}
        
        if (mShowAlarm && model.hasAlarm) {
            // Two spaces: the first is a gap and the second is replaced by the alarm image.
            builderMain.append("  ");
            ImageSpan span = new ImageSpan(isLight ? mAlarmWhite
                    : mAlarmBlack, ImageSpan.ALIGN_BASELINE);
            builderMain.setSpan(span, builderMain.length() - 1, builderMain.length(),
                    Spanned.SPAN_POINT_MARK);
        }

        if (mShowRecur && model.isRepeating()) {
            builderMain.append("  ");
            ImageSpan span = new ImageSpan(isLight ? mRecurWhite
                    : mRecurBlack, ImageSpan.ALIGN_BASELINE);
            builderMain.setSpan(span, builderMain.length() - 1, builderMain.length(),
                    Spanned.SPAN_POINT_MARK);
        }

        if (mShowNote && model.hasNote) {
            builderMain.append("  ");
            ImageSpan span = new ImageSpan(isLight ? mNoteWhite
                    : mNoteBlack, ImageSpan.ALIGN_BASELINE);
            builderMain.setSpan(span, builderMain.length() - 1, builderMain.length() ,
                    Spanned.SPAN_POINT_MARK);
        }

        // location is second string and smaller
        if (!TextUtils.isEmpty(model.location)) {
        	int pos = builderMain.length();
            builderMain.append(" (" + model.location + ")");
            // The location is shown in parentheses at 75% size, after every icon.
            builderMain.setSpan(new RelativeSizeSpan(0.75f), pos, builderMain.length(), Spannable.SPAN_POINT_MARK);
        }

        if (italic) {
        	// Applied last, so italics cover all text appended above in both strings.
        	builderEx.setSpan(new StyleSpan(Typeface.ITALIC), 0, builderEx.length(), Spannable.SPAN_POINT_MARK);
        	builderMain.setSpan(new StyleSpan(Typeface.ITALIC), 0, builderMain.length(), Spannable.SPAN_POINT_MARK);
        }
        
	    // --- write text ---
        mLeft.setText(mLeftForTime? builderEx : builderMain);
        if (TextUtils.isEmpty(mLeft.getText())) {
        	mLeft.setText(new String(new char[]{}));
        }
        mRight.setText(mLeftForTime? builderMain : builderEx);
        // --- background color ---
        if (mRecur) {
        	// Recurring events get a lighter background derived from the event colour; otherwise
        	// mItemBgColor is not touched here.
        	mItemBgColor = Utils.getLightColorFromColor(model.getColor());
        }
	}


}
