/*
 * Lists the tags from the content provider either for editing (manage mode) or as a checkable
 * filter whose selected ids and match mode are saved to preferences under a key passed in the
 * intent. Setup runs through restoreFromBundle, from intent extras on a fresh start or from saved
 * state after recreation; it loads the filter, builds the action bar and creates TagListAdapter,
 * whose constructor queries the tags at once. The shared mFilter list is changed by check boxes,
 * the "no tags" row and the check/uncheck-all commands, and each of these user changes is followed
 * by saveFilter. In filter mode the list starts with a mode row and a "no tags" row that stands
 * for id 0. Lifecycle callbacks are also passed to Kiwi, which gets first claim on activity
 * results and dialogs.
 */
package net.ixsaza.pi3.managers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import com.amazon.android.Kiwi;

import java.util.ArrayList;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionTag;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.IconCheckMenuListItem;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.ActionBarListActivity;
import net.ixsaza.pi3.controls.drawables.ColorBadgeDrawable;
import net.ixsaza.pi3.mainview.editors.TagEditorActivity;
import net.ixsaza.pi3.mainview.listitems.BaseItemView;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.settings.initializers.SettingInitializer;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;

public class TagManagerActivity extends ActionBarListActivity {
	public static final int MODE_MANAGE = 0;
	public static final int MODE_FILTER = 1;
	
	/**
	 * The query in updateList asks for these columns, and TagView.setTag later reads _id,
	 * tag_title, tag_color and tag_icon from each entity.
	 */
	public static final String[] PROJECTION_TAG = {"_id", "tag_title", "tag_color", "tag_icon"};	

	/**
	 * Selected tag ids, most recently checked first, with id 0 standing for the "no tags" row.
	 * Removals pass a Long so that remove(Object) runs rather than remove(int index).
	 */
	ArrayList<Long> mFilter;
	/**
	 * Index into MainActivity.TAG_FILTER_MODE_LABELS, shown on the mode row and stored under mKey
	 * + "Mode".
	 */
	int mFilterMode;
	int mMode;
	/**
	 * Read only in filter mode, so it stays null in manage mode and saveFilter then writes
	 * nothing.
	 */
	String mKey;
	Prefs mPrefs;
	TagListAdapter mAdapter;
	/**
	 * Menu button icon shared by every TagView, tinted once with the theme's icon colour.
	 */
	Drawable mMenuDrawable;
	
	/**
	 * On a fresh start the intent extras drive setup from here; after recreation restoreFromBundle
	 * runs from onRestoreInstanceState instead, so the UI and adapter are built once either way.
	 */
	private void onCreateTagManagerActivity(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFilter = new ArrayList<Long>();
		mPrefs = Prefs.getInstance(this);
		
		// setup the menu drawable
        mMenuDrawable = getResources().getDrawable(R.drawable.btn_menu_item);
        ThemePrefs prefs = ThemePrefs.getInstance(this);
        // SRC_IN keeps the drawable's shape but replaces its colours with the theme icon colour.
        mMenuDrawable.setColorFilter(
			prefs.getColor(ThemePrefs.COLOR_ICONS),
			PorterDuff.Mode.SRC_IN);
        
		if (savedInstanceState == null)  {
			restoreFromBundle(getIntent().getExtras());
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		restoreFromBundle(savedInstanceState);
	}

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Because "filter" is always written, restoreFromBundle uses these saved values after
		// recreation instead of rereading preferences.
		outState.putInt("mode", mMode);
		if (mKey != null) {
			outState.putString("key", mKey);
		}
		outState.putLongArray("filter", Utils.toArrayLong(mFilter));
		outState.putInt("filterMode", mFilterMode);
		
		super.onSaveInstanceState(outState);
	}	
	
	
	protected void saveFilter() {
		// Manage mode has no filter key, so nothing is saved.
		if (mKey == null)
			return;
		// The list is stored as a string and the mode under the same key plus "Mode", the pair
		// restoreFromBundle reads back when no filter is passed in.
		mPrefs.setString(mKey, Utils.listToString(mFilter));
		mPrefs.setInt(mKey + "Mode", mFilterMode);
	}
	
	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		return new PopupEngine.BasicMenuListener() {
			@Override
			public void itemSelected(int command) {
				switch (command) {
				// Starts the tag editor with request code 105; a RESULT_OK coming back refreshes
				// the list.
				case 6002: {
					Intent intent = new Intent(TagManagerActivity.this, TagEditorActivity.class);
					startActivityForResult(intent, 105);
				} break;
				case 6100: 
				// Both clear the filter first: check all (6100) then lets updateList refill it
				// with every existing id, including 0 for "no tags", while uncheck all (6101)
				// leaves it empty. With tags 5 and 7, 6100 gives [0, 5, 7] and 6101 gives [].
				case 6101: {
					mFilter.clear();
					mAdapter.updateList(command == 6100);
				} break;
				}
			}
		};
	}	
	
	/**
	 * The filter must be loaded before TagListAdapter is created, because its constructor calls
	 * updateList, which prunes and saves mFilter.
	 */
	private void restoreFromBundle(Bundle extras) {
		mMode = extras.getInt("mode");
		
		if (mMode == MODE_FILTER) {
			mKey = extras.getString("key");
		}
		
		// read in the filter flags, if necessary.
		if (extras.containsKey("filter")) {
			// Explicit values from saved state or the caller win; mFilter is still the empty list
			// made in onCreate, so this just fills it.
			Utils.addAll(mFilter, extras.getLongArray("filter"));
			mFilterMode = extras.getInt("filterMode");
		} else {
			// Otherwise the filter and its mode come from preferences under mKey.
			mFilter = Utils.stringToList(mPrefs.getString(mKey));
			mFilterMode = mPrefs.getInt(mKey + "Mode");
		}

		mActionBar.setCompactMode(true);
        
		mActionBar.addIconButton(R.drawable.btn_prev, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
			
		});

		
		// Titles
		switch (mMode) {
		case MODE_MANAGE: {
			// Manage mode offers only the new-tag command.
			mActionBar.addTitleButton(R.string.title_tag_manager);
			mActionBar.setMenu(
				new int[] {
					R.string.menu_new_tag},
				new int[] {
					6002});
		} break;
		
		case MODE_FILTER: {
			mActionBar.addTitleButton(R.string.title_tag_filter);
			mActionBar.setMenu(
				new int[] {
					R.string.menu_new_tag, 
					0,
					R.string.menu_check_all, 
					R.string.menu_uncheck_all},
				new int[] {
					6002, 
					0,
					6100, 
					6101});			
		} break;
		}
	
		
		int padding = mActionBar.enableLandscapePadding(true);
		// The landscape padding is tripled on both sides of the list container.
		mContainer.setPadding(padding*3, 0, padding*3, 0);

		mAdapter = new TagListAdapter();
		mListView.setAdapter(mAdapter);
		
		// a tag opens its editor, the "no tags" row toggles its check, the mode row opens the
		// filter mode chooser.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItem returns a ParcelableEntity for a tag, null for the "no tags" row and the
				// boxed mFilterMode for the mode row, which is how the three branches tell the
				// rows apart.
				Object entry = mAdapter.getItem(position);
				if (entry instanceof ParcelableEntity) {
					ParcelableEntity entity = (ParcelableEntity) entry;
					ActionTag.edit(TagManagerActivity.this, entity.getEntityValues());
				} else if (entry == null) {
					// Toggles id 0: if nothing was removed it is added at the front. A bare 0 here
					// would remove by index instead of by value.
					if (!mFilter.remove(Long.valueOf(0)))
						mFilter.add(0, Long.valueOf(0));
					saveFilter();
					mAdapter.notifyDataSetChanged();
				} else {
					AlertDialog.Builder alert = new AlertDialog.Builder(TagManagerActivity.this);
					alert.setInverseBackgroundForced(true);
					alert.setTitle(R.string.label_mode);
					// The dialog preselects the current mode; picking one stores its index,
					// redraws the mode row and saves.
					alert.setSingleChoiceItems(UtilsText.getStringArray(TagManagerActivity.this, MainActivity.TAG_FILTER_MODE_LABELS), 
						mFilterMode, 
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								mFilterMode = which;
								mAdapter.notifyDataSetChanged();
								dialog.dismiss();
								saveFilter();
							}
						
						});
					alert.show();
				}
			}
		});
	}
	
	
	/**
	 * Any successful result refreshes the tag list, whatever the request code.
	 */
	private void onActivityResultTagManagerActivity(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			mAdapter.updateList(false);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Kiwi gets first claim on each result; local handling runs only when it returns false.
		if (!Kiwi.onActivityResult(this, requestCode, resultCode, data)) {
			onActivityResultTagManagerActivity(requestCode, resultCode, data);
		}		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The activity's own setup runs before Kiwi.onCreate.
		onCreateTagManagerActivity(savedInstanceState);
		Kiwi.onCreate(this, true);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		// Kiwi may supply the dialog for this id; otherwise the default implementation is used.
		Dialog dialog = Kiwi.onCreateDialog(this, id);
		return dialog != null ? dialog : super.onCreateDialog(id);
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = Kiwi.onCreateDialog(this, id);
		return dialog != null ? dialog : super.onCreateDialog(id, args);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Kiwi.onDestroy(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		Kiwi.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Kiwi.onResume(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		Kiwi.onStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Kiwi.onStop(this);
	}
	

	/**
	 * Row with a left title, a multi-line right value, a separator along its bottom edge and the
	 * last touch point kept for menu hit tests. The adapter here fills only its two text views.
	 */
	public class ModeView extends BaseItemView implements GroupedListAdapter.ItemViewInterface {
		public static final int FONT_SIZE  = 20;
		public GroupedListAdapter.GroupedListItem mItem;
		Point mLastCoordinates;
		Paint mPaint;
		
		public ModeView(Context context) {
			super(context, TagManagerActivity.this.mListView, false, (float) FONT_SIZE, 0, false);
			mLastCoordinates = new Point(0, 0);
			mPaint = new Paint();
			mPaint.setColor(ThemePrefs.getInstance(context).getColor(ThemePrefs.COLOR_SEPARATORS));
			mRight.setSingleLine(false);
			setBackgroundColor(0);
			
			mLeft.setPadding(mPadding, mPadding * 2, mPadding, mPadding * 2);
			mRight.setPadding(mPadding, mPadding * 2, mPadding * 2, mPadding * 2);
		}

		@Override
		public GroupedListAdapter.GroupedListItem getItem() {
			return mItem;
		}

		@Override
		public void setItem(GroupedListAdapter.GroupedListItem item) {
			mItem = item;
			// mCookie is cast to SettingInitializer; a null cookie clears the right drawable and
			// value and uses the full font size.
			SettingInitializer info = (SettingInitializer) mItem.mCookie;
			mLeft.setText(item.mTitle);
			setLeftIndent(item.mIndentLevel);
			if (info != null) {
				mRight.setCompoundDrawablesWithIntrinsicBounds(null, null, info.getRightDrawable(), null);
				mRight.setText(info.getValue());
				// Disabled items get a title 3 smaller, 17 instead of 20.
				mLeft.setTextSize(info.isEnabled() ? (float) FONT_SIZE : (float) FONT_SIZE - 3);
			} else {
				mRight.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				mRight.setText(null);
				mLeft.setTextSize((float) FONT_SIZE);
			}
		}
		
		public void setTextColor(boolean selected) {
			// Selected rows use the normal text colour and others the faded one, on both sides.
			int color = ThemePrefs.getInstance(getContext()).getColor(selected ? ThemePrefs.COLOR_TEXT : ThemePrefs.COLOR_TEXT_FADED);
			mLeft.setTextColor(color);
			mRight.setTextColor(color);
		}

		@Override
		public Point getLastCoordinates() {
			return mLastCoordinates;
		}

		@Override
		public boolean isInMenuTrigger(int x, int y) {
			SettingInitializer info = (SettingInitializer) mItem.mCookie;
			return info != null ? info.isInMenuTrigger(this, x, y) : false;
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent event) {
			// Records where the touch landed before children handle it, so getLastCoordinates
			// reports the latest press.
			mLastCoordinates = new Point((int) event.getX(), (int) event.getY());
			return super.onInterceptTouchEvent(event);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			int width = getMeasuredWidth();
			int height = getMeasuredHeight();
			
			// The line sits on the last pixel row, height - 1, so it stays inside the view's
			// bounds.
			canvas.drawLine(0, height-1, width, height-1, mPaint);
		}		

	}
	
	
	/**
	 * Row for one tag or the "no tags" entry: colour badge, name, a check box bound to mFilter in
	 * filter mode and a popup menu for edit and delete.
	 */
	private class TagView extends IconCheckMenuListItem {
		ParcelableEntity mTag;
		Long mId;
		
		public TagView(Context context) {
			super(context, TagManagerActivity.this.mMenuDrawable, TagManagerActivity.this.mContentView);
			mMenu.setFocusable(false);
			if (mMode == MODE_FILTER) {
				// The contains tests stop duplicates and skip saving when nothing changes, which
				// is the case when setTag sets the box to the state it read from mFilter.
				mCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							if (!mFilter.contains(mId)) {
								mFilter.add(0, mId); // Insert it at the beginning of the filter.
								saveFilter();
							}
						} else {
							if (mFilter.contains(mId)) {
								mFilter.remove(mId);
								saveFilter();
							}							
						}
					}
					
				});
			} else {
				// Hidden in manage mode, which also makes setTag skip syncing it.
				mCheck.setVisibility(GONE);
			}
		}

		@Override
		public int[] getMenuLabels() {
			return new int[] {R.string.menu_edit, R.string.menu_delete};
		}

		@Override
		public int[] getMenuCommands() {
			// Commands match getMenuLabels by position: 7004 edits, 7005 deletes.
			return new int[] {7004, 7005};
		}

		@Override
		public PopupEngine.MenuListener getMenuListener() {
			return new PopupEngine.BasicMenuListener() {

				@Override
				public void itemSelected(int command) {
					switch (command) {
					case 7004: {
						ActionTag.edit(TagManagerActivity.this, mTag.getEntityValues());
					} break;
					case 7005: {
						// The callback rebuilds the list, and that rebuild also drops the deleted
						// id from mFilter.
						ActionTag.delete(TagManagerActivity.this.mContentView, mTag.getEntityValues(), new Runnable() {
							@Override
							public void run() {
								mAdapter.updateList(false);
							}
							
						});
					} break;
					}
				}
			};
		}
		
		public void setTag(ParcelableEntity tag) {
			// null is the "no tags" row: no badge, a fixed label, no menu and id 0, the same id
			// the row click in onItemClick toggles.
			if (tag == null) {
				mIcon.setBackgroundDrawable(null);
				mName.setText(R.string.label_no_tags);
				mMenu.setVisibility(INVISIBLE);
				mId = Long.valueOf(0);
			} else {
				ContentValues entity = tag.getEntityValues();
				mIcon.setBackgroundDrawable(new ColorBadgeDrawable(
					0xFF000000 | entity.getAsInteger("tag_color"), 
					mButtonSize));
				// The builder is reused across recycled rows, so old text and spans are cleared
				// before the icon and title are appended.
				mBuilder.clear();
				mBuilder.clearSpans();
				mBuilder.append(UtilsText.emojiToString(entity.getAsString("tag_icon")));
				mBuilder.append(entity.getAsString("tag_title"));
				mName.setText(mBuilder);
				mMenu.setVisibility(VISIBLE);
				mId = entity.getAsLong("_id");
			}
			
			// mId is set before this, so the listener fired by setChecked works on this tag's id,
			// not on the previous id of a recycled row.
			if (mCheck.getVisibility() == VISIBLE) {
				mCheck.setChecked(mFilter.contains(mId));
			}
			
			mTag = tag;
		}
	}
	

	/**
	 * In filter mode mTags starts with a null "no tags" entry, position 0 is the extra mode row,
	 * and each later position maps to mTags at position - 1.
	 */
	private class TagListAdapter extends BaseAdapter {
		ArrayList<ParcelableEntity> mTags;
		private final static int TYPE_TAG = 0;
		private final static int TYPE_MODE = 1;
		
		
		public TagListAdapter() {
			updateList(false);
		}
		
		/**
		 * Requeries tags sorted by title ignoring case and drops from mFilter any id that no
		 * longer exists, keeping id 0 in filter mode. It can then select everything if the filter
		 * is empty, and finally saves and redraws. A filter of [0, 5, 9] with tags 5 and 7 left
		 * becomes [0, 5].
		 */
		public void updateList(boolean selectAllIfNoneSelected) {
			ArrayList<ParcelableEntity> tags = new ArrayList<ParcelableEntity>();
			ContentResolver resolver = getContentResolver();
			ArrayList<Long> notExistingIds = new ArrayList<Long>(mFilter);
			ArrayList<Long> allIds = new ArrayList<Long>();
			if (mMode == MODE_FILTER) {
				tags.add(null);
				notExistingIds.remove(Long.valueOf(0));
				allIds.add(Long.valueOf(0));
			}
			Cursor cursor = resolver.query(PIContract.PITags.CONTENT_URI, PROJECTION_TAG, null, null, "tag_title COLLATE NOCASE");

			// With a null cursor only the "no tags" entry remains, and every real id in the filter
			// is pruned.
			if (cursor != null) {
				ParcelableEntityIterator entityIterator = PIContract.PITagEntity.newEntityIterator(cursor);
				while (entityIterator.hasNext()) {
					ParcelableEntity entity = entityIterator.next();
					tags.add(entity);
					
					long id = entity.getEntityValues().getAsLong("_id");
					notExistingIds.remove(Long.valueOf(id));
					allIds.add(Long.valueOf(id));
				}
				entityIterator.close();
			}
			for (Long key : notExistingIds) {
				mFilter.remove(key);
			}
			
			// Only the check-all command passes true; otherwise an empty filter stays empty.
			if (selectAllIfNoneSelected && mFilter.isEmpty()) {
				mFilter.addAll(allIds);
			}
			
			saveFilter();
			mTags = tags;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			// Filter mode adds one row for the mode chooser on top of mTags, which already holds
			// the null "no tags" entry.
			return mMode == MODE_FILTER ? mTags.size() + 1 : mTags.size();
		}

		@Override
		public int getViewTypeCount() {
			// Separate view types keep recycled TagView and ModeView rows apart, so the casts in
			// getView hold.
			return mMode == MODE_FILTER ? 2 : 1;
		}
		
		@Override
		public int getItemViewType(int position) {
			return mMode == MODE_FILTER && position == 0 ? TYPE_MODE : TYPE_TAG;
		}
		
		@Override
		public Object getItem(int position) {
			if (mMode == MODE_FILTER) {
				if (position == 0) {
					// The boxed Integer is what onItemClick uses to recognise the mode row.
					return mFilterMode;
				} else {
					position -= 1;
				}
			}
			
			return mTags.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids; they are not tag ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int itemType = getItemViewType(position);
			if (itemType == TYPE_TAG) {
				TagView v = null;
				if (convertView == null) {
					v = new TagView(TagManagerActivity.this);
				} else {
					v = (TagView) convertView;
				}
				
				v.setTag((ParcelableEntity) getItem(position));
				return v;				
			} else {
				ModeView v = null;
				if (convertView == null) {
					v = new ModeView(TagManagerActivity.this);
				} else {
					v = (ModeView) convertView;
				}
				
				// Only the two texts are set; the right one shows the label for mFilterMode.
				v.getLeftTextView().setText(R.string.label_mode);
				v.getRightTextView().setText(MainActivity.TAG_FILTER_MODE_LABELS[mFilterMode]);
				return v;
			}
		}
	}
}
