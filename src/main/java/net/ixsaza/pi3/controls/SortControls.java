/*
 * Full-screen editor for the task, note or contact sort order, chosen by mode. The constructor
 * reads the stored string for the mode's preference key and parses it with the matching
 * SortOrderInfo class, keeping the result as the revert baseline. The adapter edits a list built
 * from that baseline by BaseSortOrderInfo.copy. Dragging on the right strip reorders fields and
 * tapping a row flips its direction. Every change, including resets and reverts, is written back
 * to preferences at once and reported through sortOrderUpdated, so closing needs no save step. The
 * action bar is rebuilt with a back button and title, and a top shadow is overlaid.
 */
package net.ixsaza.pi3.controls;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.prefs.sort.BaseSortOrderInfo;
import net.ixsaza.pi3.prefs.sort.ContactSortOrderInfo;
import net.ixsaza.pi3.prefs.sort.NoteSortOrderInfo;
import net.ixsaza.pi3.prefs.sort.TaskSortOrderInfo;
import net.ixsaza.pi3.shared.Utils;

public class SortControls extends FrameLayout {
	MainActivity mActivity;
	/**
	 * Revert target used by command 5001.
	 */
	ArrayList<?> mOriginalSortOrder;
	SortOrderListAdapter mAdapter;
	DDListView mListView;
	/**
	 * Any value other than MODE_TASK or MODE_NOTE is treated as contact by the key, creator and
	 * parser, but command 5009 then resets nothing unless it equals MODE_CONTACT.
	 */
	int mMode;
	
	public static final int MODE_TASK = 0;
	public static final int MODE_NOTE = 1;
	public static final int MODE_CONTACT = 2;
	
	private String modeToKey() {
		return mMode == MODE_TASK ? "appTaskSortOrder1" : (mMode == MODE_NOTE ? "appNoteSortOrder2" : "appContactSortOrder1");
	}
	
	private BaseSortOrderInfo.SortOrderCreator modeToCreator() {
		return mMode == MODE_TASK ? TaskSortOrderInfo.msCreator : (mMode == MODE_NOTE ? NoteSortOrderInfo.msCreator : ContactSortOrderInfo.msCreator);
	}
	
	public SortControls(final MainActivity activity, int mode) {
		super(activity);
		
		mActivity = activity;
		mMode = mode;
		
		final Context ctx = activity;
		
		setLayoutParams(Utils.fillLayout());
		
		int backColor = ThemePrefs.getInstance(activity).getColor(ThemePrefs.COLOR_BG_MAIN);
		
		// Make background slightly transparent
		setBackgroundColor(backColor & 0xccffffff);
		
		boolean isLandscape = Utils.isLandscape(ctx); 
		
		if (isLandscape) {
			WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
			int height = wm.getDefaultDisplay().getHeight();
			int width = wm.getDefaultDisplay().getWidth();
			// Centers a square-ish area in landscape; for example, 1280x720 gives (1280-720)/2 =
			// 280 px on each side. Math.abs keeps the value positive if height exceeds width.
			int padding = Math.abs((width - height) / 2);
			setPadding(padding, 0, padding, 0);
		}
		
		String sortString = mActivity.getPrefs().getString(this.modeToKey());
		
		if (mMode == MODE_TASK) {
			mOriginalSortOrder = TaskSortOrderInfo.stringToArray(sortString);
		} else if (mMode == MODE_NOTE) {
			mOriginalSortOrder = NoteSortOrderInfo.stringToArray(sortString);
		} else {
			mOriginalSortOrder = ContactSortOrderInfo.stringToArray(sortString);
		}
		
		mAdapter = new SortOrderListAdapter((ArrayList<BaseSortOrderInfo>)mOriginalSortOrder);
		
		// Drags start only in the rightmost strip where each row draws its drag icon; for example,
		// width 720 and a strip of 96 start drags for x above 624.
		final int dragAreaSize = Utils.scale(ctx, 48);
		mListView = new DDListView(ctx) {
			@Override
			public boolean isOnDragPosition(int x, int y) {
				return x > (getMeasuredWidth() - dragAreaSize);
			}
		};
		
		mListView.setLayoutParams(Utils.fillLayout());
		mListView.setBackgroundColor(0);
		mListView.setAdapter(mAdapter);
		mListView.setDropListener(new DDListView.DropListener() {
			@Override
			public void drop(int oldPosition, int newPosition) {
				// Both positions come straight from the list view and are applied by move.
				mAdapter.move(oldPosition, newPosition);
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Flips the ascending flag of the tapped field, then saves and redraws.
				mAdapter.invert(position);
			}});
		
		addView(mListView);
		
		ActionBarEx actionBar = activity.getActionBarEx();
		actionBar.clear();
		activity.mSyncButton = null;

		actionBar.setCompactMode(true);
		actionBar.addIconButton(R.drawable.btn_prev, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Behaves like command 5002; edits are already saved, so dismissing is enough.
				PopupEngine.PopupContainer container = PopupEngine.getContainerFromWrapper(mActivity.mContentView);
				if (null != container)
					container.dismissFullScreenView();
			}
		});
		actionBar.addTitleButton(R.string.title_sort_order); 		
			
		Utils.showHelp(ctx, mActivity.mContentView, R.string.label_sort_help, "helpSortControls");
		
		ShadowView shadowView;
		// Added after the list so the FrameLayout draws it on top, full width and as tall as the
		// image.
		shadowView = new ShadowView(ctx, ShadowView.Direction.TOP_TO_BOTTOM);
		shadowView.setLayoutParams(new FrameLayout.LayoutParams(shadowView.getPreferredWidth(), shadowView.getPreferredHeight()));
		addView(shadowView);
	}
	
	/**
	 * labels and commands are parallel lists, so each entry, including the null label paired with
	 * 0, is added to both to keep indices aligned. The codes must match those handled in
	 * itemSelected.
	 */
	public void prepareMenu(ArrayList<CharSequence> labels, ArrayList<Integer> commands) {
		labels.add(mActivity.getText(R.string.menu_reset_to_default));
		commands.add(5009);
		
		labels.add(mActivity.getText(R.string.menu_revert_changes));
		commands.add(5001);

		labels.add(null);
		commands.add(0);
		
		labels.add(mActivity.getText(R.string.menu_save_close));
		commands.add(5002);
	}
	
	public void itemSelected(int command) {
		switch (command) {
		// The defaults pass through setOrder, so they are stored and reported immediately.
		case 5009:
			if (mMode == MODE_TASK)
				mAdapter.setOrder(TaskSortOrderInfo.getDefault());
			else if (mMode == MODE_NOTE)
				mAdapter.setOrder(NoteSortOrderInfo.getDefault());
			else if (mMode == MODE_CONTACT)
				mAdapter.setOrder(ContactSortOrderInfo.getDefault());
			
			break;
		case 5001:
			// Restores the list parsed at construction; setOrder saves it straight back.
			mAdapter.setOrder(mOriginalSortOrder);
			break;
		case 5002:
			// Nothing is saved here because every edit was already written.
			PopupEngine.PopupContainer container = PopupEngine.getContainerFromWrapper(mActivity.mContentView);
			if (null != container)
				container.dismissFullScreenView();
			break;
		}
	}
	
	private class SortOrderListAdapter extends BaseAdapter {
		ArrayList<BaseSortOrderInfo> mSortOrder;
		
		public SortOrderListAdapter(ArrayList<BaseSortOrderInfo> originalList) {
			// Going through setOrder means the loaded order is written back and sortOrderUpdated
			// runs once during construction.
			setOrder(originalList);
		}
		
		public void setOrder(ArrayList<?> originalList) {
			mSortOrder = BaseSortOrderInfo.copy(originalList, modeToCreator());
			
			saveAndUpdate();
		}
		
		@Override
		public int getCount() {
			return mSortOrder.size();
		}

		@Override
		public Object getItem(int position) {
			return mSortOrder.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each new row is a TextView wrapped in a LinearLayout; the reuse path below relies on
			// the text being child 0.
			if (null == convertView) {
				int indentAmount = Utils.scale(mActivity, 5);
				
				TextView textView = new TextView(mActivity);
				textView.setTextColor(ThemePrefs.getInstance(mActivity).getColor(ThemePrefs.COLOR_TEXT));
				textView.setBackgroundColor(0x00000000);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
				textView.setPadding(indentAmount, indentAmount / 2, indentAmount, indentAmount / 2);
				// The drag icon sits at the right edge, matching the strip isOnDragPosition
				// accepts.
				textView.setCompoundDrawablesWithIntrinsicBounds(null, null, Utils.getColoredIcon(mActivity, R.drawable.icon_drag), null);
				textView.setSingleLine(true);
				textView.setLayoutParams(Utils.fillLineLayout());
				textView.setGravity(Gravity.LEFT);
				
				LinearLayout wrapper = new LinearLayout(mActivity);
				wrapper.addView(textView);
				convertView = wrapper;
			}
			
			LinearLayout wrapper = (LinearLayout)convertView;
			TextView textView = (TextView)wrapper.getChildAt(0);
			textView.setText(mSortOrder.get(position).getLabel());
			
			return convertView;
		}
		
		public void saveAndUpdate() {
			// Preferences are written before sortOrderUpdated runs, then the list redraws.
			mActivity.getPrefs().setString(modeToKey(), BaseSortOrderInfo.arrayToString(mSortOrder));
			mActivity.sortOrderUpdated();

			notifyDataSetChanged();
		}
		
		/**
		 * newPosition counts in the list after removal; for example, [A,B,C,D] with move(0,2)
		 * becomes [B,C,D] and then [B,C,A,D].
		 */
		public void move(int oldPosition, int newPosition) {
			BaseSortOrderInfo field = mSortOrder.get(oldPosition);
			mSortOrder.remove(oldPosition);
			mSortOrder.add(newPosition, field);
			saveAndUpdate();
		}
		
		public void invert(int position) {
			BaseSortOrderInfo field = mSortOrder.get(position); 
			field.mAsc = !field.mAsc;
			saveAndUpdate();
		}
	}
}
