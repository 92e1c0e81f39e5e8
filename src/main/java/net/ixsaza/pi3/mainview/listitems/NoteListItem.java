/*
 * Binds a note model to a list row: a title with star and emoji icons, an optional pinned date, a
 * folder, tag badges, an attachment icon, a voice playback button and a completion checkbox. init
 * applies theme button backgrounds and font scaling, and setNote sets the visibility, colours,
 * text and click listeners on each bind. Playback goes through the adapter given to setAdapter,
 * which must be set before setNote for the play box to appear; updatePlayButton asks it whether
 * this note's uri is playing and swaps the play and pause images.
 */
package net.ixsaza.pi3.mainview.listitems;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannedString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionNote;
import net.ixsaza.pi3.data.model.ItemTagDetail;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.mainview.note.NoteListAdapter;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsText;

public class NoteListItem extends BaseListItem {
	ModelNote mModel;
	NoteListAdapter mAdapter;
	/**
	 * Kept from the latest setNote so the play listener and updatePlayButton refer to the
	 * currently bound note.
	 */
	String mAttachmentUri;
	
	public NoteListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NoteListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void init(float fontScale) {
		super.init(fontScale);
		ThemePrefs theme = ThemePrefs.getInstance(getContext()); 
		((Button)findViewById(R.id.checkButton)).setBackgroundDrawable(theme.getButtonBg());
		((Button)findViewById(R.id.playButton)).setBackgroundDrawable(theme.getButtonBg());
		// Scales the title, date, folder and single-tag text by the same factor.
		setTextSize(R.id.textTitle, fontScale);
		setTextSize(R.id.textDateTime, fontScale);
		setTextSize(R.id.textFolderName, fontScale);
		setTextSize(R.id.textSingleTagName, fontScale);
		((TextView)findViewById(R.id.textTitle)).setSingleLine(false);
		((TextView)findViewById(R.id.textTitle)).setMaxLines(Integer.MAX_VALUE);
	}

	public void setAdapter(NoteListAdapter adapter) {
		mAdapter = adapter;
	}

	public void setNote(final ModelNote model, int baseColor, int cellMode, Set<Long> tagIds, HashMap<Long, ItemTagDetail.TagInfo> tagInfo) {
		mModel = model;
		Context ctx = getContext();
		// NoteColor 2 shows a badge strip in the note colour, 0 uses the note colour as the row
		// background, and any other value uses baseColor.
		int noteColor = Prefs.getInstance(ctx).getInt("NoteColor"); 

		// show/hide left colored area
		findViewById(R.id.leftBadgePlaceholder).setVisibility(noteColor == 2? View.VISIBLE : View.GONE);
		final View leftBadge = findViewById(R.id.leftBadge);
		leftBadge.setVisibility(noteColor == 2? View.VISIBLE : View.GONE);
		int itemColor = model.getColor(); 
		if (noteColor == 2) {
	        leftBadge.setBackgroundColor(itemColor);
		}
	
		int textColor = getTextColor(noteColor, baseColor, itemColor);
		
		boolean isLight = Utils.isLight(textColor);
    	if (!ThemePrefs.getInstance(ctx).isLight()) {
    		isLight = !isLight;
    	}
    	// As with events, a light result on a light theme, or a dark result on a dark theme, picks
    	// the white icon colour.
    	int iconColor = isLight? mIconWhiteColor : mIconBlackColor;

    	mBgColor = noteColor != 0? baseColor : itemColor;

		// --- Title ---
		TextView title = (TextView)findViewById(R.id.textTitle);
		// The shared builders are emptied of both text and spans because rows are reused for other
		// notes.
		mBuilderTitle.clear();
		mBuilderTitle.clearSpans();
		if (model.isStarred()) {
			mBuilderTitle.append(" ");
	        mBuilderTitle.setSpan(new ImageSpan(mStarred, ImageSpan.ALIGN_BASELINE), mBuilderTitle.length() - 1, mBuilderTitle.length(), Spannable.SPAN_POINT_MARK);
		}
		mBuilderTitle.append(UtilsText.emojiToString(model.mIcon));
		mBuilderTitle.append(UtilsText.emojiToString(model.mTagIcon));
		mBuilderTitle.append(model.mTitle);
		// A SpannedString copy is set, so later reuse of mBuilderTitle does not change the
		// displayed title.
		title.setText(new SpannedString(mBuilderTitle));
		title.setTextColor(textColor);
		
		TextView dateTime = (TextView)findViewById(R.id.textDateTime);
		// The date line appears only for notes pinned to a day.
		if (model.getPinDay() != 0) {
			dateTime.setTextColor(textColor);
			dateTime.setVisibility(View.VISIBLE);
			prepareDateTime(ctx, model);
			dateTime.setText(new SpannedString(mBuilderTime));
		} else {
			dateTime.setVisibility(View.GONE);
		}
		
		// --- Folder ---
		if (model.mFolderTitle != null) {
			TextView folderTitle = (TextView)findViewById(R.id.textFolderName);
			folderTitle.setText(model.mFolderTitle);
			folderTitle.setTextColor(textColor);
			((ImageView)findViewById(R.id.iconFolder)).setColorFilter(iconColor);
			
			findViewById(R.id.containerFolder).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.containerFolder).setVisibility(View.GONE);
		}
		
		// --- Tags ---
		if (tagIds != null && tagIds.size() != 0) {
			findViewById(R.id.containerTags).setVisibility(View.VISIBLE); 
			findViewById(R.id.containerTagSingle).setVisibility(tagIds.size() == 1? View.VISIBLE : View.GONE); 
			findViewById(R.id.containerTagMultiple).setVisibility(tagIds.size() > 1? View.VISIBLE : View.GONE); 
			if (tagIds.size() != 1) {
				// multiple display, 5 icons + more
				Iterator<Long> iter = tagIds.iterator();
				for (int i=0; i<ICON_IDS.length; i++) {
					ImageView icon = (ImageView)findViewById(ICON_IDS[i]);
					icon.setVisibility(iter.hasNext()? View.VISIBLE: View.GONE);
					if (iter.hasNext()) {
						long tagId = iter.next();
						ItemTagDetail.TagInfo info = tagInfo.get(tagId);
						icon.setColorFilter(info.mColor);
					}
				}
				findViewById(R.id.iconTagMore).setVisibility(iter.hasNext()? View.VISIBLE: View.GONE);
			} else {
				// single tag view, has icon and title
				long tagId = tagIds.iterator().next();
				ItemTagDetail.TagInfo info = tagInfo.get(tagId);
				ImageView icon = (ImageView)findViewById(R.id.iconSingleTag);
				icon.setColorFilter(info.mColor);
				TextView singleTagTitle = (TextView)findViewById(R.id.textSingleTagName);
				singleTagTitle.setText(info.mTitle);
				singleTagTitle.setTextColor(textColor);
			}
		} else {
			findViewById(R.id.containerTags).setVisibility(View.GONE); 
		}

		// --- Attachments ---
		prepareIcon(R.id.iconAttach, false, iconColor);

		// --- Playback ---
		boolean showPlayback = mAdapter != null? model.isVoiceNote() : false;
		// The play controls appear only for voice notes and only when an adapter has been set.
		findViewById(R.id.playBox).setVisibility(showPlayback? View.VISIBLE : View.GONE);
		findViewById(R.id.leftPlayPlaceholder).setVisibility(showPlayback? View.VISIBLE : View.GONE);
		if (showPlayback) {
			mAttachmentUri = mModel.getVoiceAttachmentUri(ctx);
			findViewById(R.id.playButton).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mAdapter != null) {
						mAdapter.toggleNotePlayback(mAttachmentUri);
						// update button state
						updatePlayButton();
					}
				} });
			updatePlayButton();
		}
		
		// --- Completed ---
		boolean showCheck = model.getPinDay() != 0 || model.getReminderAdded() != 0;
		// The checkbox appears for pinned notes and for notes with a reminder.
		findViewById(R.id.checkBox).setVisibility(showCheck? View.VISIBLE : View.GONE);
		findViewById(R.id.leftCheckPlaceholder).setVisibility(showCheck? View.VISIBLE : View.GONE);
		// make sure the state is correct
		if (showCheck) {
			// Sets the tick from the model on each bind, since the view may have been toggled for
			// another note.
			findViewById(R.id.imageCheckCheck).setVisibility(model.getCompletedDay() != 0? View.VISIBLE : View.GONE);
			findViewById(R.id.checkButton).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Completes the note and then flips the tick locally without waiting for a
					// rebind.
					ActionNote.complete(getContext(), model);
					toggleCompleted();
				} });
		}

		// indent content when no left controls are shown
		findViewById(R.id.content).setPadding(showPlayback == false && showCheck == false? mPadding : 0, 0, 0, 0);
	}

	/**
	 * Flips between GONE and VISIBLE; an INVISIBLE tick counts as not GONE and becomes GONE.
	 */
	public void toggleCompleted() {
		View check = findViewById(R.id.imageCheckCheck);
		check.setVisibility(check.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
	}

	private void updatePlayButton() {
		if (mAdapter != null) {
			boolean playing = mAdapter.isPlayedNote(mAttachmentUri);
			findViewById(R.id.imagePlay).setVisibility(playing? View.GONE : View.VISIBLE);
			findViewById(R.id.imagePause).setVisibility(playing? View.VISIBLE : View.GONE);
		}
	}

	private void prepareDateTime(Context ctx, ModelNote model) {
		mBuilderTime.clear();
		mBuilderTime.clearSpans();

		// With no pin date the builder stays empty, even when the pin day is set; the year is
		// appended only when it differs from mCurrentYear.
		if (model.mPinDate != 0) {
			mBuilderTime.append(UtilsDate.formatDayName(ctx, model.mPinDate, model.mPinDay, mTodayJd));
			mTime.set(model.mPinDate);
			if (mTime.year != mCurrentYear) {
				mBuilderTime.append(" " + Integer.toString(mTime.year));
			}
		}
	}

	/**
	 * These five ids cap how many tag icons the multiple-tag view can show before the "more" icon.
	 */
	static final int[] ICON_IDS = {R.id.iconTag1, R.id.iconTag2, R.id.iconTag3, R.id.iconTag4, R.id.iconTag5};
	
}
