/*
 * Binds a task to a list row whose child views it finds by id. init reads display preferences
 * once: the style for completed tasks, which parts to show, the title line limit, the overdue
 * style and the progress color. setTask then applies those preferences to each task, building the
 * title and date text in the reused builders mBuilderTitle and mBuilderTime. Colors are derived
 * from the overdue state and the color mode preference, and they set the background, text and icon
 * tints. Completed tasks are masked by mCompTransparency and may be shown in italics. customDraw
 * paints a progress bar behind the row using mModel, so both it and setTask depend on init, and
 * customDraw also depends on setTask having run first.
 */
package net.ixsaza.pi3.mainview.listitems;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionTask;
import net.ixsaza.pi3.data.model.ItemTagDetail;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsText;

public class TaskListItem extends BaseListItem {

    ModelTask mModel;
    /**
     * Both values are set from the styleTaskComp preference in init and affect only completed
     * tasks.
     */
    boolean mCompItalic;
    /**
     * ANDed with text colors. 0xffffffff leaves a color unchanged, while 0x60ffffff limits its
     * alpha to at most 0x60.
     */
    int mCompTransparency;

    boolean mShowCheck;
    boolean mShowFolder;
    boolean mShowTag;
    boolean mShowContext;
    boolean mShowDate;
    /**
     * When true, mOverdueColor is used as the row background. When false, it is used as the text
     * color.
     */
    boolean mOverdueBg;
    int mOverdueColor;

    /**
     * Low-alpha overlay used by customDraw to paint the progress bar.
     */
    Paint mProgressPaint = new Paint();

    /**
     * Up to five tag color slots are shown when there are several tags, and iconTagMore signals
     * any beyond five.
     */
    static final int[] ICON_IDS = new int[] {
            R.id.iconTag1, R.id.iconTag2, R.id.iconTag3, R.id.iconTag4, R.id.iconTag5,
    };

    public TaskListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TaskListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void init(float fontSizeFactor) {
        super.init(fontSizeFactor);
        Button btn = (Button)findViewById(R.id.checkButton);
        btn.setBackgroundDrawable(ThemePrefs.getInstance(getContext()).getButtonBg());

        final Context ctx = getContext();
        final ThemePrefs theme = ThemePrefs.getInstance(ctx);
        final Prefs prefs = Prefs.getInstance(ctx);

        mOverdueBg = 0 == prefs.getInt("OverdueColor");
        mOverdueColor = theme.getColor(mOverdueBg ? ThemePrefs.COLOR_BG_OVERDUE : ThemePrefs.COLOR_TEXT_OVERDUE);

        if(theme.isLight()) {
            // On a light theme the bar is black at alpha 0x10 (16/255). On a dark theme it is
            // white at alpha 0x28 (40/255).
            mProgressPaint.setColor(0x10000000);
        } else {
            mProgressPaint.setColor(0x28ffffff);
        }
        mCompTransparency = 0xffffffff;
        mCompItalic = false;
        // Any value not listed keeps the defaults: fully opaque and not italic.
        switch(prefs.getInt("styleTaskComp")) {
            case 0:
                break;

            case 1: // TRANSPARENT
                mCompTransparency = 0x60ffffff;
                break;

            case 2: // ITALIC
                mCompItalic = true;
                break;

            case 3: // TRANSPARENT + ITALIC
                mCompTransparency = 0x60ffffff;
                mCompItalic = true;
                break;
        }
        mShowCheck = prefs.getBoolean("taskShowCheck");
        mShowDate = prefs.getBoolean("taskShowDate");
        mShowTag = prefs.getBoolean("taskShowTag");
        mShowFolder = prefs.getBoolean("taskShowFolder");
        mShowContext = prefs.getBoolean("taskShowContext");

        setTextSize(R.id.textTitle, fontSizeFactor);
        setTextSize(R.id.textDateTime, fontSizeFactor);
        setTextSize(R.id.textFolderName, fontSizeFactor);
        setTextSize(R.id.textContextName, fontSizeFactor);
        setTextSize(R.id.textSingleTagName, fontSizeFactor);

        int maxLines = Integer.MAX_VALUE;
        // Only the values 1 and 2 set a limit. Every other value leaves the title unlimited, and
        // without an ellipsis.
        switch(prefs.getInt("taskLines")) {
            case 1: maxLines = 1; break;
            case 2: maxLines = 2; break;
        }
        ((TextView)findViewById(R.id.textTitle)).setSingleLine(false);
        ((TextView)findViewById(R.id.textTitle)).setMaxLines(maxLines);
        if(maxLines < Integer.MAX_VALUE) {
            ((TextView)findViewById(R.id.textTitle)).setEllipsize(TextUtils.TruncateAt.END);
        }

        findViewById(R.id.checkBox).setVisibility(mShowCheck ? View.VISIBLE : View.GONE);
        findViewById(R.id.leftCheckPlaceholder).setVisibility(mShowCheck ? View.VISIBLE : View.GONE);
        if(!mShowCheck) {
            // Without the checkbox column, the content gets a left padding of mPadding instead.
            findViewById(R.id.content).setPadding(mPadding, 0, 0, 0);
        }
    }

    public void setTask(final ModelTask model, int day, int backgroundColor, int compactMode, Set<Long> tags, HashMap<Long ,ItemTagDetail.TagInfo> tagInfo) {
        mModel = model;
        final Context ctx = getContext();

        final Prefs prefs = Prefs.getInstance(ctx);
        // All-day and timed tasks read separate color modes. In mode 2 a left badge shows the item
        // color, and in mode 0 the item color becomes the row's background (mBgColor).
        final int mode = prefs.getInt(model.drawAsAllDay() ? "TaskDayColor" : "TaskRegColor");

        findViewById(R.id.leftBadgePlaceholder).setVisibility(mode == 2 ? View.VISIBLE : View.GONE);

        // Tasks that are not completed always use full opacity and no italics.
        final int compTransp = model.isCompleted() ? mCompTransparency : 0xffffffff;
        final boolean italic = model.isCompleted() ? mCompItalic : false;
        View v = findViewById(R.id.leftBadge);
        v.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);

        final boolean isOverdue = model.isOverdue(mTodayJd);

        // Overdue tasks change either the background or the text color, never both, depending on
        // mOverdueBg. For example, with the background style the text color still comes from
        // getTextColor, which is passed the overdue background.
        final int newBGColor = (isOverdue && mOverdueBg) ? mOverdueColor : backgroundColor;
        final int newItemColor = model.getColor();
        if(mode == 2) {
            v.setBackgroundColor(newItemColor);
        }
        final int textColor = (isOverdue && !mOverdueBg) ? mOverdueColor : getTextColor(mode, newBGColor, newItemColor);
        // True when the text's lightness equals the theme's lightness, which selects
        // mIconWhiteColor for the icons.
        final boolean isLight = Utils.isLight(textColor) ^ !ThemePrefs.getInstance(ctx).isLight();
        final int icons = isLight ? mIconWhiteColor : mIconBlackColor;
        mBgColor = mode == 0 ? newItemColor : newBGColor;

		TextView tv = (TextView)findViewById(R.id.textTitle);
		// The builder is shared across binds, so both its text and its spans are cleared first.
		mBuilderTitle.clear();
		mBuilderTitle.clearSpans();
        if(model.isStarred()) {
            mBuilderTitle.append(" ");
            mBuilderTitle.setSpan(new ImageSpan(mStarred, ImageSpan.ALIGN_BASELINE), mBuilderTitle.length() - 1, mBuilderTitle.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        mBuilderTitle.append(UtilsText.emojiToString(model.mIcon));
        mBuilderTitle.append(UtilsText.emojiToString(model.mTagIcon));
        mBuilderTitle.append(UtilsText.emojiToString(model.mContextIcon));
		// A non-empty priority is shown in brackets before the title.
		if(! TextUtils.isEmpty(model.mFCPriority)) {
			mBuilderTitle.append("[");
			mBuilderTitle.append(model.mFCPriority);
			mBuilderTitle.append("]");
		}
		mBuilderTitle.append(model.getDisplayTitle(ctx));
        int progress = mModel.mProgress;
        // A percentage is added only when progress is strictly between 0 and 100. For example, 40
        // appends " (40%)". This is the same range in which customDraw paints the bar.
        if(progress > 0 && progress < 100) {
			mBuilderTitle.append(" (");
			mBuilderTitle.append(String.valueOf(progress));
			mBuilderTitle.append("%)");
		}
        if(italic) {
            // The italic span covers the whole title, including the star and the progress suffix.
            mBuilderTitle.setSpan(new StyleSpan(Typeface.ITALIC), 0, mBuilderTitle.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
		// A SpannedString is an immutable copy, so reusing mBuilderTitle on the next bind does not
		// change the text already shown.
		tv.setText(new SpannedString(mBuilderTitle));
        tv.setTextColor(textColor & compTransp);

        TextView tvTime = (TextView)findViewById(R.id.textDateTime);
        // A date line appears only when the task has a start day or an end day.
        if(mShowDate && (model.mStartDay != 0 || model.mEndDay != 0)) {
            model.computeMinutes();
            tvTime.setTextColor(textColor & compTransp);
            tvTime.setVisibility(View.VISIBLE);
            prepareDateTime(ctx, model);
            tvTime.setText(new SpannedString(mBuilderTime));
        } else {
            tvTime.setVisibility(View.GONE);
        }

        if(mShowFolder && model.mFolderTitle != null) {
            TextView tvFolder = (TextView)findViewById(R.id.textFolderName);
            tvFolder.setText(model.mFolderTitle);
            tvFolder.setTextColor(textColor & compTransp);
            ((ImageView)findViewById(R.id.iconFolder)).setColorFilter(icons);
            findViewById(R.id.containerFolder).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.containerFolder).setVisibility(View.GONE);
        }

        if(mShowContext && model.mContextTitle != null) {
            TextView tvContext = (TextView)findViewById(R.id.textContextName);
            tvContext.setText(model.mContextTitle);
            tvContext.setTextColor(textColor & compTransp);
            ((ImageView)findViewById(R.id.iconContext)).setColorFilter(icons);
            findViewById(R.id.containerContext).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.containerContext).setVisibility(View.GONE);
        }

        // With exactly one tag, its icon and name are shown. With more than one, only colored
        // icons are shown, without names.
        if(mShowTag && tags != null && tags.size() != 0) {
            findViewById(R.id.containerTags).setVisibility(View.VISIBLE);
            findViewById(R.id.containerTagSingle).setVisibility(tags.size() == 1 ? View.VISIBLE : View.GONE);
            findViewById(R.id.containerTagMultiple).setVisibility(tags.size() > 1 ? View.VISIBLE : View.GONE);

            if(tags.size() == 1) {
                final long tagId = tags.iterator().next();
                // Every id in tags must have an entry in tagInfo, since the TagInfo is
                // dereferenced directly.
                final ItemTagDetail.TagInfo tagItem = tagInfo.get(tagId);
                ImageView iv = (ImageView)findViewById(R.id.iconSingleTag);
                iv.setColorFilter(tagItem.mColor);
                TextView tvTag = (TextView)findViewById(R.id.textSingleTagName);
                tvTag.setText(tagItem.mTitle);
                tvTag.setTextColor(textColor & compTransp);
            } else {
                Iterator<Long> iter = tags.iterator();
                // The iterator advances only when a slot is filled, so hasNext after the loop
                // means there are more than five tags. For example, with 7 tags all five slots are
                // shown and iconTagMore is visible.
                for (int index = 0; index < ICON_IDS.length; index++) {
                    ImageView iv = (ImageView) findViewById(ICON_IDS[index]);
                    iv.setVisibility(iter.hasNext() ? View.VISIBLE : View.GONE);
                    if (iter.hasNext()) {
                        final ItemTagDetail.TagInfo tagItem = tagInfo.get(iter.next());
                        iv.setColorFilter(tagItem.mColor);
                    }
                }
                findViewById(R.id.iconTagMore).setVisibility(iter.hasNext() ? View.VISIBLE : View.GONE);
            }
        } else {
            findViewById(R.id.containerTags).setVisibility(View.GONE);
        }

        prepareIcon(R.id.iconAlarm, model.hasAlarm(), icons);
        prepareIcon(R.id.iconNote, model.hasNote(), icons);
        prepareIcon(R.id.iconRepeat, model.isRepeating(), icons);
        prepareIcon(R.id.iconLoc, false, icons);
        prepareIcon(R.id.iconAttach, false, icons);

        // The check mark reflects the model's completed state, and the check background is tinted
        // with the importance color.
        findViewById(R.id.imageCheckCheck).setVisibility(model.isCompleted() ? View.VISIBLE : View.GONE);
        ((ImageView) findViewById(R.id.imageCheckBg)).setColorFilter(ModelTask.getImportanceColor(ThemePrefs.getInstance(ctx), model.getImportance()));

        // A new listener is attached on each bind so it captures this task. After completion, the
        // callback only flips the check mark and does not rebind the row.
        findViewById(R.id.checkButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionTask.completeFromMainView(v.getContext(), model, new Runnable() {
                    @Override
                    public void run() {
                        toggleCompleted();
                    }
                });
            }
        });
    }

    public void toggleCompleted() {
        View v = findViewById(R.id.imageCheckCheck);
        // Changes only the visible check mark, not the model.
        v.setVisibility(v.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void customDraw(Canvas c) {
        final int w = getMeasuredWidth();
        final int h = getMeasuredHeight();
        int progress = mModel.mProgress;
        if(progress > 0 && progress < 100) {
            // The multiplication happens before the division, so integer math keeps precision. For
            // example, a width of 400 with progress 25 gives a bar 100 px wide.
            c.drawRect(0, 0, w * progress / 100, h, mProgressPaint);
        }
    }

    private void prepareDateTime(Context ctx, ModelTask model) {
        mBuilderTime.clear();
        mBuilderTime.clearSpans();

        // yearPos is where the start year would be inserted, just after the start day name, and it
        // stays -1 unless the start year differs from the current year.
        int yearPos = -1;
        int year = -1;

        if(model.mStartDate != 0) {
            mBuilderTime.append(UtilsDate.formatDayName(ctx, model.mStartDate, model.mStartDay, mTodayJd));

            mTime.set(model.mStartDate);
            year = mTime.year;
            if(mTime.year != mCurrentYear) {
                yearPos = mBuilderTime.length();
            }
            if(model.mStartDateWithTime) {
                mBuilderTime.append(" ");
                final int spanStart = mBuilderTime.length();
                mBuilderTime.append(UtilsDate.dateToHoursMinutesStr(ctx, model.mStartDate));
                final int spanEnd = mBuilderTime.length();
                // Only the time itself is bolded.
                mBuilderTime.setSpan(new StyleSpan(Typeface.BOLD), spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }

        if(model.mEndDate != 0) {
            // A dash is added only if a start was written and there is end content to follow: a
            // different end day or an end time. A same-day end without a time adds nothing.
            if(model.mStartDate != 0 && (model.mStartDay != model.mEndDay || model.mEndDateWithTime)) {
                mBuilderTime.append("-");
            }
            if(model.mStartDay != model.mEndDay) {
                mBuilderTime.append(UtilsDate.formatDayName(ctx, model.mEndDate, model.mEndDay, mTodayJd));

                mTime.set(model.mEndDate);
                if(mTime.year != mCurrentYear) {
                    mBuilderTime.append(" ");
                    mBuilderTime.append(Integer.toString(mTime.year));
                }
                // With both days shown, the start year is inserted only if it differs from the end
                // year. yearPos is then cleared so the final step cannot insert it again. For
                // example, if both dates fall in the same non-current year, the year appears only
                // once, after the end day.
                if(yearPos != -1 && year != -1) {
                    if(mTime.year != year) {
                        mBuilderTime.insert(yearPos, " " + Integer.toString(year));
                    }
                    yearPos = -1;
                }
            }
            if(model.mEndDateWithTime) {
                // A space separates the end day from its time. On the same day the result is just
                // start time, dash, end time.
                if(model.mStartDay != model.mEndDay) {
                    mBuilderTime.append(" ");
                }
                final int spanStart = mBuilderTime.length();
                mBuilderTime.append(UtilsDate.dateToHoursMinutesStr(ctx, model.mEndDate));
                final int spanEnd = mBuilderTime.length();
                mBuilderTime.setSpan(new StyleSpan(Typeface.BOLD), spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }

        // Applies when there was no end date or the end was on the same day: the start year goes
        // right after the start day name, before any time.
        if(yearPos != -1 && year != -1) {
            mBuilderTime.insert(yearPos, " " + Integer.toString(year));
        }
    }
}
