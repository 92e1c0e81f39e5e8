/*
 * Renders one note row: setNote builds a single spannable string (star icon, emoji icons, title,
 * then a smaller faded info block) and puts it in the left text view, and shows a play/pause
 * button only for voice notes. The compactMode argument controls how much info appears: 1 adds the
 * creation day and time, 2 adds the folder with a folder icon, 3 adds each tag with a tinted tag
 * icon, and 4 adds up to five lines of note text. The folder and star icons come from
 * initStaticDrawables and get their size in sizeStaticDrawables, while tag icons are cached in
 * mTags across calls. Touches record their position before normal interception, and the play
 * button works through the adapter so the icon matches whether this attachment is playing.
 */
package net.ixsaza.pi3.mainview.listitems;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Set;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.drawables.FilteredDrawable;
import net.ixsaza.pi3.data.model.ItemTagDetail;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.mainview.note.NoteListAdapter;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsText;

public class NoteView extends BaseModelView implements GroupedListAdapter.ItemViewInterface {
    ModelNote mModel;
    GroupedListAdapter.GroupedListItem mItem;
    Point mLastCoordinates;
    String mAttachmentUri;
    NoteListAdapter mAdapter;
    FilteredDrawable mFolderBlack;
    FilteredDrawable mFolderWhite;
    Drawable mStarred;
    /**
     * Keyed by the final tint color. Entries persist for the life of this view and are reused by
     * every later setNote call.
     */
    SparseArray<Drawable> mTags = new SparseArray<Drawable>();
    /**
     * mTime is a reusable scratch object. mCurrentYear and mTodayJd are set only in the
     * constructor, so setNote never refreshes them.
     */
    Time mTime;
    int mCurrentYear;
    int mTodayJd;

    @Override public GroupedListAdapter.GroupedListItem getItem() { return mItem; }
    @Override public void setItem(GroupedListAdapter.GroupedListItem item) { mItem = item; }

    public NoteView(Context ctx, NoteListAdapter adapter, ListView parentView, boolean singleLine, float fontSizeFactor, int rightPadding) {
        super(ctx, parentView, singleLine, fontSizeFactor, rightPadding, false);
        mAdapter = adapter;
        mLastCoordinates = new Point(0, 0);

        // The day names in setNote are formatted relative to this Julian day, which is captured
        // once here.
        mTodayJd = UtilsDate.getTodayJulianDay();

        mTime = new Time();
        mTime.setToNow();
        mCurrentYear = mTime.year;

        // Read before initSizes so it is ready for the padding choice in setNote.
        mItemColorSettings = Prefs.getInstance(ctx).getInt("NoteColor");
        initSizes();
	}

    @Override protected void initStaticDrawables(Context ctx, ThemePrefs theme) {
        super.initStaticDrawables(ctx, theme);
        // ANDing with 0x60ffffff keeps the RGB bits and limits alpha to at most 0x60. For example,
        // a text color of 0xff202020 becomes 0x60202020.
        mFolderBlack = new FilteredDrawable(ctx, R.drawable.icon_folder, theme.getColor(ThemePrefs.COLOR_TEXT) & 0x60ffffff);
        mFolderWhite = new FilteredDrawable(ctx, R.drawable.icon_folder, theme.getColor(ThemePrefs.COLOR_BG_MAIN) & 0x60ffffff);
        mStarred = ctx.getResources().getDrawable(R.drawable.icon_starred);
    }

    /**
     * ImageSpan measures and draws a drawable by its bounds, so these icons must be sized before
     * setNote puts them into spans.
     */
    @Override protected void sizeStaticDrawables(int iconSize) {
        super.sizeStaticDrawables(iconSize);
        mFolderBlack.setBounds(0, 0, iconSize, iconSize);
        mFolderWhite.setBounds(0, 0, iconSize, iconSize);
        mStarred.setBounds(0, 0, iconSize, iconSize);
    }

    @Override protected boolean initStaticDrawablesRequired() {
        // mStarred is created in the same initStaticDrawables call as the folder icons, so
        // checking the folder icons is enough to tell whether that call has run.
        return super.initStaticDrawablesRequired() || mFolderBlack == null || mFolderWhite == null;
    }

    @Override
    public Point getLastCoordinates() {
        return mLastCoordinates;
    }

    @Override
    public boolean isInMenuTrigger(int x, int y) {
        // No area of this row acts as a menu trigger.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Stored before delegating, so getLastCoordinates always reports the latest touch in this
        // view's own coordinates, whether or not the touch is intercepted.
        mLastCoordinates = new Point((int)ev.getX(), (int)ev.getY());
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void buttonClicked(View v) {
        if(mAdapter != null) {
            // mAttachmentUri is the URI stored by the most recent setNote for a voice note. The
            // icon is refreshed right after the toggle so it shows the new playback state.
            mAdapter.toggleNotePlayback(mAttachmentUri);
            updatePlayButton();
        }
    }

    private void updatePlayButton() {
        if(mAdapter != null) {
            // Shows the pause icon while the adapter reports this URI as playing, and the play
            // icon otherwise. SRC_IN replaces the icon's color with the text color, and
            // mButtonSize follows the icon's intrinsic width.
            Drawable d = Utils.getColoredIcon(getContext(), mAdapter.isPlayedNote(mAttachmentUri) ? R.drawable.btn_pause : R.drawable.btn_play);
            d.setColorFilter(getTextColor(mBgColor), PorterDuff.Mode.SRC_IN);
            mButton.setImageDrawable(d);
            mButtonSize = d.getIntrinsicWidth();
        }
    }

    public void setNote(ModelNote model, int backgroundColor, int compactMode, Set<Long> tags, HashMap<Long ,ItemTagDetail.TagInfo> tagInfo) {
        initSizes();

        mModel = model;
        // Compact mode applies when the parent is narrower than 1.3 times mCompactModeWidth. For
        // example, a width of 300 gives compact mode below 390 px. Before the first layout the
        // measured width is 0, so the row starts out compact.
        mCompactMode = mParentView.getMeasuredWidth() < 1.3f * mCompactModeWidth;
        final SpannableStringBuilder builder = new SpannableStringBuilder();
        // Rows are reused for different notes, so these flags are reset on each bind.
        mAllDay = true;
        mRecur = false;
        mBgColor = backgroundColor;
        mItemColor = model.getColor();
        int textColor = getTextColor(backgroundColor);

        final Context ctx = getContext();
        // The button appears only when there is an adapter to control playback.
        if(model.isVoiceNote() && mAdapter != null) {
            mAttachmentUri = mModel.getVoiceAttachmentUri(ctx);
            mButton.setVisibility(View.VISIBLE);
            updatePlayButton();
        } else {
            mButton.setVisibility(View.GONE);
        }

        if(mItemColorSettings == 2) {
            // Setting value 2 gives a left padding of three times mPadding. For example, a padding
            // of 8 becomes 24 px on the left, against 8 px for other settings.
            mLeft.setPadding(mPadding * 3, mPadding / 2, mPadding, mPadding / 2);
        } else {
            mLeft.setPadding(mPadding, mPadding / 2, mPadding, mPadding / 2);
        }
        mLeft.setTextColor(textColor);
        mRight.setTextColor(textColor);
        mRect.left = mPadding / 2;
        mRect.top = mPadding / 2;
        mRect.right = (int)(mPadding * 2.5f);

        if(model.isStarred()) {
            // A one-space placeholder character is covered by the star ImageSpan.
            builder.append(" ");
            builder.setSpan(new ImageSpan(mStarred, ImageSpan.ALIGN_BASELINE), builder.length() - 1, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        builder.append(UtilsText.emojiToString(model.mIcon));
        builder.append(UtilsText.emojiToString(model.mTagIcon));
        builder.append(model.mTitle);

        if(compactMode > 0) {
            // Marks where the info block begins, so only the appended info gets the smaller, faded
            // style. The check for compactMode >= 1 below is always true inside this branch.
            final int infoStartPos = builder.length();
            if(compactMode >= 1) {
                builder.append("\n");
                builder.append(UtilsDate.formatDayName(ctx, model.mCreated, model.mCreatedDay, mTodayJd));
                builder.append(" ");
                builder.append(UtilsDate.dateToHoursMinutesStr(ctx, model.mCreated));

                if(compactMode >= 2) {
                    if (model.mFolderTitle != null) {
                        // True when the text's lightness matches the theme's lightness, for
                        // example light text on a light theme. In that case the folder icon tinted
                        // with the background color is used, and otherwise the one tinted with the
                        // text color.
                        final boolean isFolderLight = Utils.isLight(textColor) ^ !ThemePrefs.getInstance(ctx).isLight();

                        // The first space is a visible gap, and the second is replaced by the icon
                        // span.
                        builder.append(" ");
                        builder.append(" ");
                        builder.setSpan(new ImageSpan(isFolderLight ? mFolderWhite : mFolderBlack, ImageSpan.ALIGN_BASELINE), builder.length() - 1, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        builder.append(model.mFolderTitle);
                    }

                    if (compactMode >= 3) {
                        if (tags != null) {
                            for (final long tagId : tags) {
                                // Every id in tags must have an entry in tagInfo, since the
                                // TagInfo is dereferenced without a null check.
                                final ItemTagDetail.TagInfo tagItem = tagInfo.get(tagId);
                                // Tag drawables are cached by drawn tint, not by tag, so tags
                                // drawn in the same tint share one drawable.
                                int tagColor = tagItem.mColor;
                                // A tag whose color matches the row background would be invisible,
                                // so it switches to a contrast color. Pure black or pure white is
                                // then softened to 0xffeeeeee or 0xff222222.
                                if (tagColor == backgroundColor) {
                                    tagColor = Utils.getContrastColor(tagColor);
                                    if (tagColor == 0xff000000) {
                                        tagColor = 0xffeeeeee;
                                    } else if (tagColor == 0xffffffff) {
                                        tagColor = 0xff222222;
                                    }
                                }
                                Drawable tagDrawable = mTags.get(tagColor);
                                if (tagDrawable == null) {
                                    tagDrawable = new FilteredDrawable(ctx, R.drawable.icon_tag);
                                    // The alpha is limited to 0xb0, and SRC_IN replaces the icon's
                                    // own color with the tint.
                                    tagDrawable.setColorFilter(tagColor & 0xb0ffffff, PorterDuff.Mode.SRC_IN);
                                    mTags.put(tagColor, tagDrawable);
                                }
                                // Set on every use because a cached drawable may be shared by
                                // several tags and rows.
                                tagDrawable.setBounds(0, 0, mTextSize, mTextSize);

                                builder.append(" ");
                                builder.append(" ");
                                builder.setSpan(new ImageSpan(tagDrawable, ImageSpan.ALIGN_BASELINE), builder.length() - 1, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                builder.append(tagItem.mTitle);
                            }
                        }

                        if (compactMode >= 4) {
                            if (!TextUtils.isEmpty(model.mNote)) {
                                // The limit of five lines applies only when there is note text.
                                // Level 3 removes the limit, while levels 1 and 2, or level 4 with
                                // an empty note, leave whatever limit an earlier call set.
                                mLeft.setMaxLines(5);
                                builder.append("\n");
                                builder.append(UtilsText.formatCS(model.mNote).toString().trim());
                            }
                        } else {
                            mLeft.setMaxLines(Integer.MAX_VALUE);
                        }
                    }
                }
            }
            final int infoEndPos = builder.length();
            // The two info spans are added only if something was appended. The info is shown at
            // 75% size and with its alpha limited to 0x60.
            if(infoStartPos != infoEndPos) {
                builder.setSpan(new RelativeSizeSpan(0.75f), infoStartPos, infoEndPos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                builder.setSpan(new ForegroundColorSpan(textColor & 0x60ffffff), infoStartPos, infoEndPos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }

        mLeft.setText(builder);
    }
}
