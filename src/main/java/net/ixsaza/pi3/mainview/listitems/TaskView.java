/*
 * Builds one task row for a grouped list. setTask turns a ModelTask into two styled texts: a time
 * column with arrows and end dates, and a title line with a checkbox, icons, the title and
 * optional date, folder, context and tag details. It puts them into mLeft and mRight according to
 * mLeftForTime, and it records a horizontal checkbox hit area. Touches captured in
 * onInterceptTouchEvent can then be tested with isInCheckBox, and toggleCompleted swaps the
 * checkbox span in place. The checkbox drawables and spans are static and are rebuilt only when
 * the title text size changes. CheckBoxImageSpan reads its colours from the text it covers, and
 * customBgDraw paints a progress band behind tasks that are partly done.
 */
package net.ixsaza.pi3.mainview.listitems;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Set;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.drawables.FilteredDrawable;
import net.ixsaza.pi3.data.model.ItemTagDetail;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsText;

public class TaskView extends BaseModelView implements GroupedListAdapter.ItemViewInterface {

	/**
	 * The task last passed to setTask. customBgDraw reads its mProgress, so setTask must run
	 * before the row is drawn.
	 */
	ModelTask mModel;
	/**
	 * Checkbox hit area. Top is 0 and bottom is Integer.MAX_VALUE, so only x decides a hit;
	 * setTask recomputes left and right on each call.
	 */
	Rect mCheckBoxRect;
	/**
	 * Position of the most recent intercepted touch, in this view's coordinates, for use with
	 * isInCheckBox.
	 */
	Point mLastCoordinates;

	FilteredDrawable mFolderBlack;
	FilteredDrawable mFolderWhite;
	FilteredDrawable mContextBlack;
	FilteredDrawable mContextWhite;
	Drawable mStarred;
	/**
	 * Tinted tag icons keyed by ARGB colour, so each distinct tag colour creates its drawable once
	 * per view.
	 */
	SparseArray<Drawable> mTags = new SparseArray<Drawable>();

	int mCurrentYear;
	Time mTime;

	/**
	 * Time layout option. Values 0, 2 and 4 use short times, 4 and 5 show only the start, and
	 * values other than 0 and 1 pass true as the base constructor's last flag.
	 */
	int mTimePos;
	boolean mShortTime;
	boolean mOnlyStartTime;

	/**
	 * True when the "OverdueColor" preference is 0: overdue rows then use the overdue colour as
	 * background, otherwise as text colour.
	 */
	boolean mOverdueBg;
	int mOverdueColor;
	/**
	 * Julian day of today, taken once here; setTask compares every task against it to decide
	 * whether it is overdue.
	 */
	int mTodayJd;
	GroupedListAdapter.GroupedListItem mItem;

	Paint mTextPaint;
	/**
	 * Static members are shared by every TaskView and rebuilt together in initSizes;
	 * toggleCompleted recognises checkbox spans only by identity with mSpanOn and mSpanOff.
	 */
	static int mSpecialSize;
	static CheckBoxDrawable mCheckOn;
	static CheckBoxDrawable mCheckOff;
	static ImageSpan mSpanOn;
	static ImageSpan mSpanOff;

	/**
	 * Translucent overlay for the progress band: faint black on light themes, faint white on dark
	 * ones.
	 */
	Paint mProgressPaint;

	public ModelTask getModel() {
		return mModel;
	}

	@Override
	public GroupedListAdapter.GroupedListItem getItem() {
		return mItem;
	}

	@Override
	public void setItem(GroupedListAdapter.GroupedListItem item) {
		this.mItem = item;
	}

	/**
	 * ARGB mask ANDed into colours of completed tasks. 0xFFFFFFFF keeps a colour unchanged;
	 * 0x60FFFFFF caps alpha, e.g. 0xFF336699 & 0x60FFFFFF = 0x60336699.
	 */
	int mCompTransparency;
	boolean mCompItalic;

	public TaskView(Context ctx, ListView parentView, boolean singleLine,
			float fontSize, int rightPadding, int timePos) {
		super(ctx, parentView, singleLine, fontSize, rightPadding,
				(timePos != 0 && timePos != 1));

		mTimePos = timePos;
		// Short time strings for options 0, 2 and 4.
		mShortTime = (mTimePos == 0)
				|| (mTimePos == 2)
				|| (mTimePos == 4);

		// Options 4 and 5 suppress the end time and end arrow.
		mOnlyStartTime = (mTimePos == 5)
				|| (mTimePos == 4);

		mLastCoordinates = new Point(0, 0);

		ThemePrefs theme = ThemePrefs.getInstance(ctx);

		mOverdueBg = Prefs.getInstance(ctx).getInt("OverdueColor") == 0;
		mOverdueColor = theme.getColor(mOverdueBg ? ThemePrefs.COLOR_BG_OVERDUE : ThemePrefs.COLOR_TEXT_OVERDUE);

		mTodayJd = UtilsDate.getTodayJulianDay();
		mTime = new Time();
		mTime.setToNow();
		mCurrentYear = mTime.year;

		mCheckBoxRect = new Rect();
		mCheckBoxRect.top = 0;
		// An unbounded bottom makes the hit test ignore y entirely.
		mCheckBoxRect.bottom = Integer.MAX_VALUE;

		mTextPaint = new Paint();
		mTextPaint.setTextSize(mSpecialSize);

		mProgressPaint = new Paint();
		if (theme.isLight())
			mProgressPaint.setColor(0x10000000);
		else
			mProgressPaint.setColor(0x28FFFFFF);

		// "styleTaskComp" chooses how completed tasks look: 1 fades them, 2 italicises them, 3
		// does both, and any other value leaves them plain.
		mCompTransparency = 0xFFFFFFFF;
		mCompItalic = false;
		switch (Prefs.getInstance(ctx).getInt("styleTaskComp")) {
		case 1:
			mCompTransparency = 0x60FFFFFF;
			break;

		case 2:
			mCompItalic = true;
			break;

		case 3:
			mCompTransparency = 0x60FFFFFF;
			mCompItalic = true;
			break;
		}

		initSizes();
	}

	@Override
	protected void initStaticDrawables(Context ctx, ThemePrefs theme) {
		super.initStaticDrawables(ctx, theme);

		// Masking with 0x60FFFFFF keeps the RGB and caps alpha at 0x60. The text-colour and
		// background-colour variants are chosen per row by the light or dark direction computed in
		// setTask.
		mFolderBlack = new FilteredDrawable(ctx, R.drawable.icon_folder,
				theme.getColor(ThemePrefs.COLOR_TEXT) & 0x60FFFFFF);
		mFolderWhite = new FilteredDrawable(ctx, R.drawable.icon_folder,
				theme.getColor(ThemePrefs.COLOR_BG_MAIN) & 0x60FFFFFF);
		mContextBlack = new FilteredDrawable(ctx, R.drawable.icon_context,
				theme.getColor(ThemePrefs.COLOR_TEXT) & 0x60FFFFFF);
		mContextWhite = new FilteredDrawable(ctx, R.drawable.icon_context,
				theme.getColor(ThemePrefs.COLOR_BG_MAIN) & 0x60FFFFFF);
		mStarred = ctx.getResources().getDrawable(R.drawable.icon_starred);
	}

	@Override
	protected void sizeStaticDrawables(int size) {
		super.sizeStaticDrawables(size);

		mFolderBlack.setBounds(0, 0, size, size);
		mFolderWhite.setBounds(0, 0, size, size);
		mContextBlack.setBounds(0, 0, size, size);
		mContextWhite.setBounds(0, 0, size, size);
		mStarred.setBounds(0, 0, size, size);
	}

	@Override
	protected boolean initStaticDrawablesRequired() {
		return super.initStaticDrawablesRequired() || mFolderBlack == null
				|| mFolderWhite == null || mContextBlack == null
				|| mContextWhite == null;
	}

	@Override
	protected void initSizes() {
		super.initSizes();

		// Takes the view that holds the title, not the time. The checkbox is rebuilt only when
		// that text size changes, so rows of equal size reuse the same static objects.
		TextView txt = mLeftForTime ? mRight : mLeft;
		if (mSpecialSize != (int) txt.getTextSize()) {
			mSpecialSize = (int) txt.getTextSize();
			mCheckOn = new CheckBoxDrawable(mSpecialSize, true);
			mCheckOff = new CheckBoxDrawable(mSpecialSize, false);
			mSpanOn = new CheckBoxImageSpan(mCheckOn, ImageSpan.ALIGN_BASELINE);
			mSpanOff = new CheckBoxImageSpan(mCheckOff,
					ImageSpan.ALIGN_BASELINE);
		}
	}

	@Override
	public Point getLastCoordinates() {
		return mLastCoordinates;
	}

	@Override
	public boolean isInMenuTrigger(int x, int y) {
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Stored before delegating so that a later click handler can pass getLastCoordinates to
		// isInCheckBox.
		mLastCoordinates = new Point((int) ev.getX(), (int) ev.getY());
		return super.onInterceptTouchEvent(ev);
	}

	public boolean isInCheckBox(int x, int y) {
		return mCheckBoxRect.contains(x, y);
	}

	/**
	 * Looks for image spans in mLeft first and falls back to mRight. Only the first span that is
	 * one of the two shared checkbox spans is swapped; the star, alarm and other icons are skipped
	 * by continue. The encoded colour text under the span is kept, so the new state draws in the
	 * same colours.
	 */
	public void toggleCompleted() {
		TextView txt = mLeft;

		CharSequence old = mLeft.getText();
		Spannable spannable = new SpannableString(old);
		ImageSpan[] spans = spannable.getSpans(0, old.length(),
				ImageSpan.class);

		if (spans.length == 0) {
			old = mRight.getText();
			spannable = new SpannableString(old);
			spans = spannable.getSpans(0, old.length(), ImageSpan.class);
			txt = mRight;
		}

		for (ImageSpan s : spans) {
			ImageSpan toApply = null;

			if (s == mSpanOn)
				toApply = mSpanOff;
			else if (s == mSpanOff)
				toApply = mSpanOn;
			else
				continue;

			// The replacement copies the old span's start, end and flags so it covers exactly the
			// same colour text.
			spannable.setSpan(toApply, spannable.getSpanStart(s),
					spannable.getSpanEnd(s), spannable.getSpanFlags(s));
			spannable.removeSpan(s);

			break;
		}

		txt.setText(spannable);
	}

	public void setTask(ModelTask model, int jd, int bgColor, int tagMode,
			Set<Long> tags, HashMap<Long, ItemTagDetail.TagInfo> tagInfos) {
		mModel = model;

		Context ctx = getContext();
		// All-day tasks and timed tasks read their item colour setting from separate preferences.
		String mItemColorKey = model.drawAsAllDay() ? "TaskDayColor"
				: "TaskRegColor";
		mItemColorSettings = Prefs.getInstance(ctx).getInt(mItemColorKey);
		initSizes();

		// The row is compact when its parent is narrower than 1.3 × mCompactModeWidth, e.g. a
		// width of 300 against 250 gives 300 < 325. Without a parent view it is never compact, and
		// compact rows show no times.
		mCompactMode = mParentView != null ? (mParentView.getMeasuredWidth() < 1.3f * mCompactModeWidth)
				: false;

		if (!mCompactMode) {
			// Minutes are computed only when times will be shown.
			model.computeMinutes();
		}

		SpannableStringBuilder accum = new SpannableStringBuilder();
		SpannableStringBuilder exAccum = new SpannableStringBuilder();

		mAllDay = model.drawAsAllDay();
		mRecur = model.isRepeating();
		// Target for the time text: exAccum when the time has its own left column, otherwise
		// accum, so the start time prefixes the title.
		SpannableStringBuilder curAccum = mLeftForTime ? exAccum : accum;

		boolean overdue = model.isOverdue(mTodayJd);
		mBgColor = overdue && mOverdueBg ? mOverdueColor : bgColor;
		int color;

		ImageSpan cbSpan = model.isCompleted() ? mSpanOn : mSpanOff;
		int comTransparency = model.isCompleted() ? mCompTransparency
				: 0xFFFFFFFF;
		boolean comItalic = model.isCompleted() ? mCompItalic : false;

		// Secondary text is dimmed to alpha 0xB0 for open tasks and uses the completed mask for
		// done ones.
		int comCommonTransparency = model.isCompleted() ? mCompTransparency
				: 0xB0FFFFFF;

		int leftPadding = this.getPaddingLeft();
		// The hit area starts half a padding left of the content and is pushed right further down
		// by the width of the time text.
		mCheckBoxRect.left = leftPadding - mPadding / 2;

		mItemColor = model.getColor();

		// The overdue colour becomes the text colour only when it is not already used as the
		// background.
		color = overdue && !mOverdueBg ? mOverdueColor : getTextColor(mBgColor);

		boolean specialPadding = false;
		boolean autoPadding = false;

		mForceLeftWidth = 0;
		mLeft.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mFontSize);

		if (!model.drawAsAllDay()) {
			// A jd of 0 means the list has no day context; times are then skipped here and dates
			// go into the detail text instead.
			if (!mCompactMode && jd != 0) {
				// The time column uses 75% font and a fixed width measured on the longest possible
				// time, 10% wider when italic, so columns line up across rows.
				if (mLeftForTime && !mOnlyStartTime) {
					mLeft.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mFontSize
							* .75f);
					String ltime = getLongestTime(mShortTime);
					mForceLeftWidth = (int) (mLeft.getPaint().measureText(ltime) * (comItalic ? 1.1f
							: 1.0f)) + 1;
				}

				if (model.mStartDate != 0) {
					// A task that started before the shown day gets a previous-day arrow instead
					// of its start time.
					if (model.mStartDay < jd) {
						curAccum.append(" ");
						curAccum.setSpan(mPreviousSpan, curAccum.length() - 1,
								curAccum.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						mPreviousDrawable.setColor(color);
						specialPadding = true;
					} else {
						if (model.mStartDateWithTime) {
							minutesToTimeString(curAccum, model.mStartMinutes,
									mShortTime);

							if (!mLeftForTime)
								curAccum.append(" ");
							autoPadding = true;
						}
					}
				}

				if (model.mEndDate != 0 && !mOnlyStartTime) {
					// The newline puts the end time under the start time in the left column.
					if (mLeftForTime && curAccum.length() != 0) {
						curAccum.append("\n");
					}

					// Two spaces are appended but the arrow span covers only the last, leaving a
					// gap before it.
					if (model.mEndDay > jd) {
						exAccum.append("  ");
						exAccum.setSpan(mNextSpan, exAccum.length() - 1,
								exAccum.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						mNextDrawable.setColor(color);
					} else {
						// An overdue task shows its end month and day, unless it has a timed end
						// on the shown day, in which case its end time is shown.
						if (overdue
								&& !(model.mEndDateWithTime && model.mEndDay == jd)) {
							exAccum.append(" ");
							exAccum.append(UtilsDate.dateToMonthDay(ctx,
									model.mEndDate));
							autoPadding = true;
						} else {
							if (model.mEndDateWithTime) {
								minutesToTimeString(exAccum, model.mEndMinutes,
										mShortTime);
							}
						}
					}
				}
			}
		} else {
			// All-day rows shift the hit area two paddings further right.
			mCheckBoxRect.left += mPadding * 2;

			if (!mCompactMode && jd != 0) {
				// The previous arrow appears only when the start day is set, lies before jd and
				// differs from the end day.
				if (!(model.mStartDay == 0 || model.mStartDay >= jd || model.mStartDay == model.mEndDay)) {
					curAccum.append(" ");

					curAccum.setSpan(mPreviousSpan, curAccum.length() - 1,
							curAccum.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					mPreviousDrawable.setColor(color);
					specialPadding = true;
				}

				if (model.mEndDay != 0 && !mOnlyStartTime) {
					if (model.getEndDay() > jd && model.mStartDay != model.mEndDay) {
						if (mLeftForTime) {
							if (curAccum.length() != 0) {
								curAccum.append("\n");
							}

							curAccum.append(" ");
						} else {
							exAccum.append("  ");
						}
						exAccum.setSpan(mNextSpan, exAccum.length() - 1,
								exAccum.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						mNextDrawable.setColor(color);
					} else {
						if (overdue) {
							if (mLeftForTime) {
								if (curAccum.length() != 0) {
									curAccum.append("\n");
								}
							} else {
								exAccum.append(" ");
							}
							exAccum.append(UtilsDate.dateToMonthDay(ctx,
									model.mEndDate));
							autoPadding = true;
						}
					}
				}
			}
		}

		// Priority for the hit-area shift: an arrow adds the checkbox size, else the fixed
		// time-column width, else the measured time text.
		if (specialPadding) {
			mCheckBoxRect.left += mSpecialSize;
		} else {
			if (mForceLeftWidth != 0) {
				mCheckBoxRect.left += mForceLeftWidth;
			} else if (autoPadding) {
				mCheckBoxRect.left += mTextPaint
						.measureText(curAccum.toString());
			}
		}

		// Time text gets the dimmer common mask and the title gets the completion mask.
		if (mLeftForTime) {
			mLeft.setTextColor(comCommonTransparency & color);
			mRight.setTextColor(comTransparency & color);
		} else {
			mRight.setTextColor(comCommonTransparency & color);
			mLeft.setTextColor(comTransparency & color);

			// At this point accum holds only the inline time prefix, so this span dims just that
			// prefix.
			accum.setSpan(new ForegroundColorSpan(comCommonTransparency
					& color), 0, accum.length(),
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		int topPadding = 0;
		// trim drops a trailing newline, so a single time line gets half a padding of extra top
		// space to sit centred.
		if (mLeftForTime && curAccum.toString().trim().indexOf('\n') == -1) {
			topPadding = mPadding / 2;
		}

		// Item colour setting 2 widens the left padding to three paddings and draws the colour bar
		// two paddings wide.
		if (mItemColorSettings == 2) {
			mLeft.setPadding(mPadding * 3, mPadding / 2 + topPadding,
					mLeft.getPaddingRight(), mPadding / 2);

			mRect.left = mPadding / 2 + leftPadding;
			mRect.top = mPadding / 2;
			mRect.right = (int) (2.5f * mPadding) + leftPadding;
		} else {
			mLeft.setPadding(mPadding, mPadding / 2 + topPadding,
					mLeft.getPaddingRight(), mPadding / 2);
			mRect.left = mMinPadding + leftPadding;
			mRect.top = mMinPadding;
		}

		// The hit area spans the checkbox width plus four paddings of slack.
		mCheckBoxRect.right = mCheckBoxRect.left + mSpecialSize + mPadding * 4;

		int pos = accum.length();
		int importanceColor = ModelTask.getImportanceColor(
				ThemePrefs.getInstance(ctx), model.getImportance());
		// Light text colours choose the white icon variants; dark themes invert this choice.
		boolean direction = Utils.isLight(color);

		if (!ThemePrefs.getInstance(ctx).isLight())
			direction = !direction;

		// The checkbox span covers "color:importanceColor", which CheckBoxImageSpan parses when drawing
		accum.append(Integer.toString(comTransparency & color));
		accum.append(":");
		// Both numbers are signed decimal ARGB, e.g. "-16777216:...", which Integer.parseInt reads
		// back with its sign.
		accum.append(Integer.toString(comTransparency & importanceColor));

		accum.setSpan(cbSpan, pos, accum.length(),
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		if (model.isStarred()) {
			accum.append(" ");
			accum.setSpan(new ImageSpan(mStarred, ImageSpan.ALIGN_BASELINE),
					accum.length() - 1, accum.length(),
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		accum.append(UtilsText.emojiToString(model.mIcon));
		accum.append(UtilsText.emojiToString(model.mTagIcon));
		accum.append(UtilsText.emojiToString(model.mContextIcon));

		if (!TextUtils.isEmpty(model.mFCPriority)) {
			accum.append("[");
			accum.append(model.mFCPriority);
			accum.append("]");
		}

		if (model.mTitle != null) {
			accum.append(model.mTitle);
		}

		if (mShowAlarm && model.hasAlarm()) {
			accum.append("  ");
			accum.setSpan(
					new ImageSpan(direction ? mAlarmWhite : mAlarmBlack,
							ImageSpan.ALIGN_BASELINE), accum.length() - 1,
					accum.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		if (mShowRecur && model.isRepeating()) {
			accum.append("  ");
			accum.setSpan(
					new ImageSpan(direction ? mRecurWhite : mRecurBlack,
							ImageSpan.ALIGN_BASELINE), accum.length() - 1,
					accum.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		if (mShowNote && model.hasNote()) {
			accum.append("  ");
			accum.setSpan(
					new ImageSpan(direction ? mNoteWhite : mNoteBlack,
							ImageSpan.ALIGN_BASELINE), accum.length() - 1,
					accum.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		// Details appear only without a day context. tagMode 1 adds dates, 2 also adds folder and
		// context, and 3 also adds tags.
		if (jd == 0 && tagMode > 0) {
			int start = accum.length();

			if (!(model.mStartDate == 0 && model.mEndDate == 0)) {
				accum.append(" ");

				// ygPos marks where the start year can be inserted after the start day name;
				// pastYear holds that year.
				int ygPos = -1;
				int pastYear = -1;
				if (model.mStartDate != 0) {
					accum.append(UtilsDate.formatDayName(ctx, model.mStartDate,
							model.mStartDay, mTodayJd));

					mTime.set(model.mStartDate);
					pastYear = mTime.year;
					if (mTime.year != mCurrentYear) {
						ygPos = accum.length();
					}

					if (model.mStartDateWithTime) {
						accum.append(" ");
						accum.append(UtilsDate.dateToHoursMinutesStr(ctx,
								model.mStartDate));
					}
				}

				if (model.mEndDate != 0) {
					if (model.mStartDate != 0) {
						// A dash is written only when the range spans several days or has an end
						// time.
						if ((model.mStartDay != model.mEndDay)
								|| model.mEndDateWithTime) {
							accum.append("-");
						}
					}

					if (model.mStartDay != model.mEndDay) {
						accum.append(UtilsDate.formatDayName(ctx,
								model.mEndDate, model.mEndDay, mTodayJd));
						mTime.set(model.mEndDate);
						if (mTime.year != mCurrentYear) {
							accum.append(" ");
							accum.append(Integer.toString(mTime.year));
						}

						// If start and end fall in different years, the start year is inserted
						// too; otherwise the year appears once after the end. Resetting ygPos
						// stops a second insertion below.
						if (ygPos != -1 && pastYear != -1) {
							if (mTime.year != pastYear) {
								accum.insert(ygPos,
										" " + Integer.toString(pastYear));
							}

							ygPos = -1;
						}
					}

					if (model.mEndDateWithTime) {
						if (model.mStartDay != model.mEndDay) {
							accum.append(" ");
						}

						accum.append(UtilsDate.dateToHoursMinutesStr(ctx,
								model.mEndDate));
					}
				}

				// For a start-only or single-day date outside the current year, the year follows
				// the start day name.
				if (ygPos != -1 && pastYear != -1) {
					accum.insert(ygPos, " " + Integer.toString(pastYear));
				}
			}

			if (tagMode >= 2) {
				if (model.mFolderTitle != null) {
					accum.append(" ");
					// The first space separates entries and the second carries the folder icon.
					accum.append(" ");
					accum.setSpan(
							new ImageSpan(direction ? mFolderWhite
									: mFolderBlack, ImageSpan.ALIGN_BASELINE),
							accum.length() - 1, accum.length(),
							Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					accum.append(model.mFolderTitle);
				}

				if (model.mContextTitle != null) {
					accum.append(" ");
					accum.append(" ");
					accum.setSpan(
							new ImageSpan(direction ? mContextWhite
									: mContextBlack, ImageSpan.ALIGN_BASELINE),
							accum.length() - 1, accum.length(),
							Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					accum.append(model.mContextTitle);
				}

				if (tagMode >= 3 && tags != null) {
					for (long tagId : tags) {
						ItemTagDetail.TagInfo ti = tagInfos.get(tagId);

						// A tag colour equal to the row background is swapped for a contrast
						// colour, and pure black or white is softened to near-grey.
						int c = ti.mColor;
						if (c == bgColor) {
							c = Utils.getContrastColor(c);
							if (c == Color.BLACK) {
								c = 0xFFEEEEEE;
							} else if (c == Color.WHITE) {
								c = 0xFF222222;
							}
						}
						Drawable drw = mTags.get(c);
						if (drw == null) {
							drw = new FilteredDrawable(ctx, R.drawable.icon_tag);
							drw.setColorFilter(c & 0xB0FFFFFF, PorterDuff.Mode.SRC_IN);
							mTags.put(c, drw);
						}
						// Bounds are set on every use because a cached icon can outlive a text
						// size change.
						drw.setBounds(0, 0, mTextSize, mTextSize);

						accum.append(" ");
						accum.append(" ");
						accum.setSpan(new ImageSpan(drw,
								ImageSpan.ALIGN_BASELINE), accum.length() - 1,
								accum.length(),
								Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						accum.append(ti.mTitle);
					}
				}
			}

			int end = accum.length();
			// The whole detail run is shrunk to 75% and dimmed to alpha 0xB0.
			if (start != end) {
				accum.setSpan(new RelativeSizeSpan(0.75f), start, end,
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				accum.setSpan(new ForegroundColorSpan(0xB0FFFFFF & color),
						start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
		}

		if (comItalic) {
			exAccum.setSpan(new StyleSpan(Typeface.ITALIC), 0,
					exAccum.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			accum.setSpan(new StyleSpan(Typeface.ITALIC), 0, accum.length(),
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		mLeft.setText(mLeftForTime ? exAccum : accum);
		if (TextUtils.isEmpty(mLeft.getText()))
			mLeft.setText(new String(new char[] {}));
		mRight.setText(mLeftForTime ? accum : exAccum);

		// Recurring tasks get a lighter background derived from the model's colour.
		if (mRecur) {
			mItemBgColor = Utils.getLightColorFromColor(model.mColor);
		}
	}

	@Override
	protected void customBgDraw(Canvas c) {
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();

		// The band is drawn only from 1 to 99 percent, e.g. 40 on a width of 500 fills 200 pixels.
		int completion = mModel.mProgress;
		if (completion > 0 && completion < 100) {
			c.drawRect(0, 0, w * completion / 100, h, mProgressPaint);
		}
	}

	/**
	 * Draws a square of four line segments, plus two check-mark strokes when checked, with an
	 * optional importance fill inside the box.
	 */
	public static class CheckBoxDrawable extends Drawable {
		float[] mLines;
		Paint mPaint;
		Paint mBgPaint;
		Paint mImportancePaint;
		boolean mChecked;
		int mXMargin;
		int mYMargin;
		int mHeight;
		int mWidth;
		float mStrokeBox;
		float mStrokeCheck;

		public CheckBoxDrawable(int size, boolean checked) {
			// Margins are size/8 and the inset m is size/7, e.g. size 32 gives margin 4, width 40
			// and m 4.
			mXMargin = size / 8;
			mYMargin = size / 8;
			mWidth = size + mXMargin * 2;
			mHeight = size;
			setBounds(new Rect(0, 0, size + mXMargin * 2, size));

			// Four floats per segment: 16 for the box edges, 24 when the two check strokes are
			// added.
			mLines = new float[(checked ? 6 : 4) * 4];
			int i = 0, m = size / 7;
			mChecked = checked;

			mLines[i++] = m;
			mLines[i++] = m;
			mLines[i++] = size - m;
			mLines[i++] = m;

			mLines[i++] = size - m;
			mLines[i++] = m;
			mLines[i++] = size - m;
			mLines[i++] = size - m;

			mLines[i++] = size - m;
			mLines[i++] = size - m;
			mLines[i++] = m;
			mLines[i++] = size - m;

			mLines[i++] = m;
			mLines[i++] = size - m;
			mLines[i++] = m;
			mLines[i++] = m;

			if (checked) {
				// The check runs from (2m, size/2) down to (size/2, size−2m), then up to (size, 0)
				// at the top-right corner.
				mLines[i++] = m * 2;
				mLines[i++] = size / 2;

				mLines[i++] = size / 2;
				mLines[i++] = size - m * 2;

				mLines[i++] = size / 2;
				mLines[i++] = size - m * 2;

				mLines[i++] = size;
				mLines[i++] = 0;

			}

			mPaint = new Paint();
			mStrokeBox = m * 0.6f;
			mStrokeCheck = m * 0.8f;

			mPaint.setAntiAlias(true);
			mBgPaint = new Paint();
			mBgPaint.setAntiAlias(true);
			// A transparent background means draw skips the importance fill.
			mBgPaint.setColor(Color.TRANSPARENT);
		}

		public boolean getChecked() {
			return mChecked;
		}

		@Override
		public int getIntrinsicWidth() {
			return mWidth;
		}

		@Override
		public int getIntrinsicHeight() {
			return mHeight;
		}

		public void setImportanceColor(int c) {
			mBgPaint.setColor(c);
		}

		public int getImportanceColor() {
			return mBgPaint.getColor();
		}

		public void setColor(int c) {
			mPaint.setColor(c);
		}

		public int getColor() {
			return mPaint.getColor();
		}

		@Override
		public void draw(Canvas canvas) {
			Rect r = getBounds();

			if (mBgPaint.getColor() != Color.TRANSPARENT) {
				// The fill spans from the first edge's start (m, m) to the second edge's end
				// (size−m, size−m), the inside of the box.
				canvas.drawRect(r.left + mXMargin + mLines[0], r.top
						+ mYMargin + mLines[1],
						r.left + mXMargin + mLines[6],
						r.top + mYMargin + mLines[7], mBgPaint);
			}

			mPaint.setStrokeWidth(mStrokeBox);

			for (int i = 0; i < mLines.length;) {
				// lines after the four box edges form the check mark
				if (i == 4 * 4) {
					mPaint.setStrokeWidth(mStrokeCheck);
				}

				canvas.drawLine(
						r.left + mXMargin + mLines[i],
						r.top + mYMargin + mLines[i + 1],
						r.left + mXMargin + mLines[i + 2],
						r.top + mYMargin + mLines[i + 3], mPaint);
				i += 4;
			}
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}

	};

	/**
	 * The span's own text holds "color:importance" as decimal ints. draw parses them into the
	 * shared drawable just before drawing, so rows sharing one static span still show their own
	 * colours.
	 */
	public static class CheckBoxImageSpan extends ImageSpan {

		CheckBoxDrawable mDrawable;

		public CheckBoxImageSpan(CheckBoxDrawable d, int alignment) {
			super(d, alignment);
			mDrawable = d;
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end,
				float x, int top, int y, int bottom, Paint paint) {
			String str = text.subSequence(start, end).toString();

			if (str != null) {
				// A missing or unparsable part is swallowed, and the drawable keeps whatever
				// colours it had last.
				String[] colors = str.split(":");
				try {
					mDrawable.setColor(Integer.parseInt(colors[0]));
					mDrawable.setImportanceColor(Integer.parseInt(colors[1]));
				} catch (Exception e) {
				}
			}
			super.draw(canvas, text, start, end, x, top, y, bottom, paint);
		}
	}
}
