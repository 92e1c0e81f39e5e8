/*
 * Builds the preview for one note as a list of FieldInfo rows. The constructor reads extra note
 * columns through PIContractUtils and appends rows to mFields in display order: title, voice
 * playback, note text, folder, tags, attachments, pin date and sensitivity. Each row's click
 * handler calls showMenu with parallel label and code arrays, and the codes return through
 * itemSelected, which dispatches to ActionNote or falls through to the set-field menu helper. The
 * inner PlaybackView drives audio only through broadcasts. The adapter also registers with the
 * calendar controller and reloads its model when an event of type 128 arrives.
 */
package net.ixsaza.pi3.mainview.preview;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashMap;

import net.ixsaza.pi3.CalendarController;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionMenu;
import net.ixsaza.pi3.actions.ActionNote;
import net.ixsaza.pi3.audio.Audio;
import net.ixsaza.pi3.controls.drawables.FilteredDrawable;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ItemTagDetail;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class NotePreviewAdapter extends BasePreviewAdapter implements CalendarController.EventHandler {

	ModelNote mModel;
	/**
	 * Holds the columns queried in the constructor (note text, sensitivity, calendar id) plus
	 * sub-values such as attachments; itemSelected reads the note text from here when copying.
	 */
	ParcelableEntity mExtraFields;
	ActionMenu.SetFieldMenuListener mSetFieldMenu;
	PlaybackView mPlaybackView;
	/**
	 * Must be assigned before PlaybackView is constructed, because that constructor reads it for
	 * the duration and for matching the playback report.
	 */
	String mNoteUri;
	Drawable mStarred;
	
	/**
	 * Static, so tinted tag icons are shared by every adapter instance and keyed by the final tint
	 * color.
	 */
	static SparseArray<Drawable> mTags = new SparseArray<Drawable>();
	
	public NotePreviewAdapter(ItemPreviewList listView, ModelNote model){
		super(listView);
		mModel = model;
		mSetFieldMenu = new ActionMenu.SetFieldMenuListener(listView.mParent, mModel);
		
		Context ctx = listView.getContext();
		
		// A throwaway TextView supplies the default text size; emojiSize is that size times 1.3
		// times 1.2. For example, 20px gives 26, then 31.2, truncated to 31.
		TextView calc = new TextView(ctx);
		float f = calc.getTextSize() * 1.3f;
		f *= 1.2f;
		final int emojiSize = (int) f; 
		
		mExtraFields = PIContractUtils.getNote(ctx, 
				new String[]{"_id", "note", "sensitivity", "calendar_id"},
				mModel.mId);
		
		ThemePrefs theme = ThemePrefs.getInstance(ctx);

		// The star is drawn slightly smaller than the icons; with emojiSize 31 this gives 26.35,
		// truncated to 26.
		int starSize = (int)(emojiSize * 0.85f);
		mStarred = ctx.getResources().getDrawable(R.drawable.icon_starred);
		mStarred.setBounds(0, 0, starSize, starSize);
	
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		
		if(model.isStarred()){
			// The appended space is only a placeholder character that the ImageSpan below replaces
			// with the star drawable.
			ssb.append(" ");
			ssb.setSpan(new ImageSpan(mStarred, DynamicDrawableSpan.ALIGN_BASELINE), ssb.length() - 1, ssb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		
		ssb.append(UtilsText.emojiToString(model.mIcon));
		ssb.append(UtilsText.emojiToString(model.mTagIcon));
		// pflen marks where the star and icon prefix ends, so the bold style covers only the title
		// while the 1.3 size covers the whole line.
		final int pflen = ssb.length(); 
		ssb.append(mModel.getTitle());
		ssb.setSpan(new RelativeSizeSpan(1.3f), 0, ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		ssb.setSpan(new StyleSpan(Typeface.BOLD), pflen, ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		ContentResolver cr = ctx.getContentResolver();
		int calColor = appendCalendarInfo(cr, ssb, mExtraFields.getEntityValues().getAsLong("calendar_id"));
		
		FieldInfo title = new FieldInfo(theme, null, ssb, R.drawable.btn_menu_item, 
				new ClickRunnable() { public void onClick(View v){
					// Labels and codes are paired by index, and the zero entries sit at the same
					// positions in both arrays. Codes 1507 and 1517 have no case in itemSelected,
					// so they reach mSetFieldMenu through the default branch.
					int[] titles = new int[] {
							mModel.isStarred() ? R.string.menu_set_starred_off : R.string.menu_set_starred_on,
							0, 
							R.string.menu_edit_title, 
							R.string.menu_edit_account, 
							R.string.menu_set_tags,
							0, 
							R.string.menu_set_field, 
							R.string.menu_pin_to_date,
					};
					int[] vals = new int[] {
							7014, 
							0, 
							4000, 
							4009, 
							1507, 
							0, 
							1517, 
							5011
					};
					showMenu(v, titles, vals);
				}
		});

		// without a calendar color, fall back to the note's own color for the title background
		if(calColor == 0) calColor = mModel.getColor();
		
		title.mBgColor = calColor;
		// The title text color is derived from whichever background was chosen above, so it stays
		// readable against either the calendar color or the note color.
		title.mTextColor = Utils.getContrastColor(title.mBgColor);
		mFields.add(title);
		
		// if this is a voice note, add playback info
		if(mModel.isVoiceNote()){
			mNoteUri = mModel.getVoiceAttachmentUri(ctx);
			
			mPlaybackView = new PlaybackView(ctx);
			FieldInfo voiceFi = new FieldInfo(theme, null, null, 0, null);
			voiceFi.setValueView(mPlaybackView);
			mFields.add(voiceFi);
		}

		// add note field, if any
		String note = mExtraFields.getEntityValues().getAsString("note");
		if(!TextUtils.isEmpty(note)){
			// The note is formatted first and then Linkify turns web, email, phone and map text
			// into clickable spans.
			SpannableString ss = new SpannableString(UtilsText.formatCS(note));
			Linkify.addLinks(ss, Linkify.ALL);
			mFields.add(new FieldInfo(theme, null, ss, R.drawable.btn_menu_item, 
					new ClickRunnable() { public void onClick(View v){
						int[] titles = new int[] {
								R.string.menu_edit_note, R.string.menu_copy_note
						};
						int[] vals = new int[] {
								4013, 4027
						};
						showMenu(v, titles, vals);
					}
			}));
		}

		// add folder info
		if(mModel.getFolderId() != 0){
			FieldInfo fi = new FieldInfo(theme, ctx.getString(R.string.label_folder), mModel.getFolderTitle(), R.drawable.btn_edit, 
					new ClickRunnable(){ public void onClick(View v){
						ActionNote.editFolder(mRoot, mModel);
					}
			});
			fi.mLeftIcon = R.drawable.icon_folder;
			mFields.add(fi);
		}

		// add tag info
		HashMap<Long, ItemTagDetail.TagInfo> tags = new HashMap<Long, ItemTagDetail.TagInfo>();
		// Tags are loaded into a map keyed by id. HashMap iteration gives no defined order, so the
		// listed order of tags is unspecified.
		ItemTagDetail.loadNoteTagDetails(ctx, mModel.mId, tags);
		if(tags.size() != 0){
			SpannableStringBuilder tsb = new SpannableStringBuilder();
			
			for(ItemTagDetail.TagInfo tag : tags.values()){
				int color = tag.mColor;
				// A tag colored exactly like the main background would vanish, so it takes the
				// contrast color instead. Pure black is then softened to light grey and pure white
				// to dark grey.
				if(color == theme.getColor(ThemePrefs.COLOR_BG_MAIN)){
					color = Utils.getContrastColor(color);
					if(color == Color.BLACK) color = 0xffeeeeee;
					else if(color == Color.WHITE) color = 0xff222222;
				}
				
				Drawable d = mTags.get(color);
				if(d == null){
					FilteredDrawable fd = new FilteredDrawable(ctx, R.drawable.icon_tag);
					fd.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					d = fd;
					mTags.put(color, d);
				}
				// Bounds are set on every use because the drawable may come from the shared cache.
				d.setBounds(0, 0, emojiSize, emojiSize);
				
				// Tags after the first start on a new line, each led by a placeholder space that
				// carries the tinted tag icon.
				if(tsb.length() != 0) tsb.append("\n");
				tsb.append(" ");
				tsb.setSpan(new ImageSpan(d, DynamicDrawableSpan.ALIGN_BASELINE), tsb.length() - 1, tsb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				tsb.append(tag.mTitle);
			}
			mFields.add(new FieldInfo(theme, ctx.getString(R.string.label_tags), tsb, R.drawable.btn_menu_item, 
					new ClickRunnable() { public void onClick(View v){
								int[] titles = new int[] {
										R.string.menu_edit_tags, R.string.menu_remove_tags
								};
								int[] vals = new int[] {
										6003, 4014
								};
								showMenu(v, titles, vals);
					}
			}));
		}
		
		// add attachment info
		addAttachments(ctx, mExtraFields.getSubValues(PIContract.PIAttachments.CONTENT_URI));
		
		// if the note is pinned, add that info
		long pinDate = mModel.getPinDate();
		// A pin date of 0 means the note is not pinned, so no row is added.
		if(pinDate != 0){
			String s = UtilsDate.formatDayTimeOptional(ctx, pinDate);
			FieldInfo fi = new FieldInfo(theme, ctx.getString(R.string.label_pin_to_date), s, R.drawable.btn_edit, 
					new ClickRunnable() { public void onClick(View v) {
						ActionNote.pin(mRoot, mModel);
					}
			});
			mFields.add(fi);
		}
		
		// sensitivity
		int sens = mExtraFields.getEntityValues().getAsInteger("sensitivity");
		// Sensitivity 0 and values outside the label array add no row; the bound check keeps the
		// array index valid.
		if(sens > 0 && sens < BaseModel.SENS_LABELS.length){
			FieldInfo fi = new FieldInfo(theme, ctx.getString(R.string.label_sensitivity), 
					ctx.getString(BaseModel.SENS_LABELS[sens]), 0, null);
			mFields.add(fi);
		}
		
		// Which events reach handleEvent is governed by getSupportedEventTypes.
		CalendarController.getInstance(ctx).registerEventHandler(12, this);
	}

	/**
	 * Playback control row with a play/pause button on the left, the time label on the right and a
	 * seek bar stretched between them. mPlaybackActive mirrors the button state.
	 */
	class PlaybackView extends RelativeLayout {
		TextView mInfo;
		SeekBar mSeekBar;
		ImageButton mPlayStopButton;
		boolean mPlaybackActive;
		int mDuration;
		
		// receives playback progress and finish broadcasts while this note is playing
		BroadcastReceiver mPlaybackReceiver = new BroadcastReceiver() {
			// On finish the receiver unregisters itself and resets the seek bar to 0. On progress
			// it moves the seek bar to the "index" extra, which fires onProgressChanged and
			// refreshes the label.
			public void onReceive(Context context, Intent intent) {
				if("net.ixsaza.pi3.audio.Audio.ACTION_PLAYBACK_FINISH".equals(intent.getAction())){
					context.unregisterReceiver(this);
					setPlaybackMode(false);
					mSeekBar.setProgress(0);
				}else{
					if("net.ixsaza.pi3.audio.Audio.ACTION_PLAYBACK_PROGRESS".equals(intent.getAction())){
						mSeekBar.setProgress(intent.getIntExtra("index", 0));
					}
				}
			}
		};
		
		public PlaybackView(Context ctx) {
			super(ctx);
			
			ThemePrefs theme = ThemePrefs.getInstance(ctx);
			
			int pxButtonSize = Utils.scale(ctx, 40);
			
			mPlayStopButton = new ImageButton(ctx);
			mPlayStopButton.setBackgroundDrawable(theme.getButtonBg());
			mPlayStopButton.setFocusable(false);
			
			LayoutParams lp = new LayoutParams(pxButtonSize, pxButtonSize);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			mPlayStopButton.setLayoutParams(lp);
			// Ids 1 and 2 are what the seek bar's RIGHT_OF and LEFT_OF rules refer to; changing
			// either id breaks that layout.
			mPlayStopButton.setId(1);
			
			mPlayStopButton.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					// toggle
					if(mPlaybackActive) stop();
					else play();
				}
			});
			addView(mPlayStopButton);

			// duration label on the right side
			mDuration = Audio.getDuration(ctx, mNoteUri);
			
	    	final int padding = Utils.scale(ctx, 5f);
			mInfo = new TextView(ctx);
			mInfo.setGravity(Gravity.CENTER);
			mInfo.setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT));
			mInfo.setTextSize(mPrefs.applySize("fontPreviewP", 18));
			mInfo.setPadding(padding, 0, padding, 0);
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			mInfo.setLayoutParams(lp);
			mInfo.setId(2);
			addView(mInfo);
			
			mSeekBar = new SeekBar(ctx);
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.RIGHT_OF, 1);
			lp.addRule(RelativeLayout.LEFT_OF, 2);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			// The seek bar's max is the clip duration, so progress values share the duration's
			// units and can be passed straight to formatDuration.
			mSeekBar.setMax(mDuration);
			mSeekBar.setLayoutParams(lp);
			mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
				// Remembers whether playback was running when the drag began, so that releasing
				// the thumb resumes from the new position.
				boolean mPlaybackWasActive;
				public void onStopTrackingTouch(SeekBar seekBar) {
					if(mPlaybackWasActive) play();
				}
				public void onStartTrackingTouch(SeekBar seekBar) {
					mPlaybackWasActive = mPlaybackActive;
					if(mPlaybackActive) stop();
				}
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					updateInfo();
				}
			});
			addView(mSeekBar);
			
			// ask the audio player whether this note is already playing, and if so
			// pick up its progress
			ctx.registerReceiver(new BroadcastReceiver(){
				// One-shot listener that unregisters on the first report. It switches to playing
				// mode and subscribes to progress only when the reported uri matches this note.
				public void onReceive(Context context, Intent intent) {
					context.unregisterReceiver(this);
					if(intent.hasExtra("uri") && intent.getStringExtra("uri").equals(mNoteUri)){
						setPlaybackMode(true);
						
						IntentFilter filter = new IntentFilter("net.ixsaza.pi3.audio.Audio.ACTION_PLAYBACK_PROGRESS");
						filter.addAction("net.ixsaza.pi3.audio.Audio.ACTION_PLAYBACK_FINISH");
						getContext().registerReceiver(mPlaybackReceiver, filter);
					}
				}
			}, new IntentFilter("net.ixsaza.pi3.audio.Audio.ACTION_PLAYBACK_REPORT"));
			// The report is requested only after the listener above is registered, so the reply
			// cannot arrive unheard.
			Audio.reportPlayback(ctx);
			
			// initial button state
			setPlaybackMode(false);
		}

		/**
		 * The progress receiver is registered before playback starts so early broadcasts are
		 * caught, and play begins at the seek bar's current position.
		 */
		private void play() {
			setPlaybackMode(true);
			
			IntentFilter filter = new IntentFilter("net.ixsaza.pi3.audio.Audio.ACTION_PLAYBACK_PROGRESS");
			filter.addAction("net.ixsaza.pi3.audio.Audio.ACTION_PLAYBACK_FINISH");
			getContext().registerReceiver(mPlaybackReceiver, filter);
			
			Audio.play(getContext(), mNoteUri, mSeekBar.getProgress());
		}

		private void stop() {
			Context ctx = getContext();
			
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, which happens after the finish broadcast has already unregistered it.
			try {
				ctx.unregisterReceiver(mPlaybackReceiver);
			} catch(Exception e){
				// the receiver may already be unregistered
			}
			
			Audio.stop(ctx);
			setPlaybackMode(false);
		}
		
		/**
		 * Swaps the button icon for the state, records the state and refreshes the label.
		 */
		public void setPlaybackMode(boolean play){
			// configure the button for the current state
			Drawable d = Utils.getColoredIcon(getContext(), play ? R.drawable.btn_pause : R.drawable.btn_play);
			mPlayStopButton.setImageDrawable(d);
			
			mPlaybackActive = play;
			
			updateInfo();
		}

		private void updateInfo() {
			// While playing, or once the position is away from 0, the label shows the position;
			// otherwise it shows the total. For example, a stopped bar at 0 shows the duration,
			// and after a seek to 12000 it shows 12000 formatted.
			if(mPlaybackActive || mSeekBar.getProgress() != 0){
				mInfo.setText(Utils.formatDuration(mSeekBar.getProgress()));
			}else{
				mInfo.setText(Utils.formatDuration(mDuration));
			}
		}
	}

	/**
	 * Returns null when the note query finds nothing, so callers must handle a null adapter.
	 */
	public static NotePreviewAdapter getInstance(ItemPreviewList listView, ModelNote model){
		// verify the item still exists
		Context ctx = listView.getContext();
		if(PIContractUtils.getNote(ctx, new String[]{"_id"}, model.mId) != null) return new NotePreviewAdapter(listView, model);
		return null;
	}
	
	@Override
	public boolean hasSubmenu(int id) {
		// Submenu queries are delegated unchanged to the set-field menu helper built in the
		// constructor.
		return mSetFieldMenu.hasSubmenu(id);
	}

	@Override
	public int[] getSubmenuValues(int id) {
		return mSetFieldMenu.getSubmenuValues(id);
	}

	@Override
	public CharSequence[] getSubmenuLabels(int id) {
		return mSetFieldMenu.getSubmenuLabels(id);
	}

	@Override
	public void itemSelected(int id) {
		// Receives the codes from the menus built in the constructor. Any code without a case here
		// is passed to mSetFieldMenu.
		switch(id){
		case 4000: ActionNote.editTitle(mRoot, mModel); break;
		case 4009: ActionNote.editAccount(mRoot, mModel); break;
		case 4013: ActionNote.editNote(mRoot, mModel); break;
		case 6003: ActionNote.editTags(mRoot, mModel); break;
		case 4014: ActionNote.deleteTags(mRoot, mModel); break;
		case 4018: ActionNote.editAttachments(mRoot, mModel); break;
		case 4019: ActionNote.editFolder(mRoot, mModel); break;
		case 7014: ActionNote.toggleStarred(mRoot, mModel); break;
		case 5011: ActionNote.pin(mRoot, mModel); break;
		
		case 4027:
			// Copies the note text as queried when the preview was built, not a fresh read.
			Utils.copyToClipboard(ItemPreviewContainer.getPopupWrapper(mRoot), mExtraFields.getEntityValues().getAsString("note"));
			break;
			
		default:
			mSetFieldMenu.itemSelected(id);
		}
	}

	@Override
	public void configureToolbar(BiDirToolbar toolbar) {
		// Edit and duplicate act from the list's parent, while delete and send act from the
		// preview root.
		toolbar.addButton(R.drawable.btn_edit, R.string.button_edit, new View.OnClickListener(){
			public void onClick(View v){
				ActionNote.edit(mListView.mParent, mModel.mId);
			}
		});

		toolbar.addButton(R.drawable.btn_delete, R.string.button_delete, new View.OnClickListener(){
			public void onClick(View v){
				// The runnable runs after deletion and closes the preview, since the note it shows
				// no longer exists.
				ActionNote.delete(ItemPreviewContainer.getPopupWrapper(mRoot), mModel, new Runnable() {
					public void run() {
						ItemPreviewContainer.exitPreview(mRoot);
					}
				});
			}
		});

		toolbar.addButton(R.drawable.btn_copy, R.string.button_duplicate, new View.OnClickListener() {
			public void onClick(View v) {
				ActionNote.copy(mListView.mParent, mModel);
			}
		});

		toolbar.addButton(R.drawable.btn_send, R.string.button_send, new View.OnClickListener(){
			public void onClick(View v){
				ActionNote.send(mRoot, mModel);
			}
		});
	}

	/**
	 * Only event type 128 is requested, matching the check in handleEvent.
	 */
	public long getSupportedEventTypes() {
		return 128L;
	}

	public void handleEvent(CalendarController.EventInfo event) {
		if(event.eventType == 128L){
			// The note is reloaded by id and handed to the list view, which rebuilds the preview
			// around the fresh model.
			BaseModel newModel = ModelNote.loadNote(mListView.getContext(), mModel.mId);
			
			// reload the preview with the updated model
			mListView.setModel(newModel);
		}
	}
}
