/*
 * Left-hand list of settings pages, built as one untitled group with an entry for each
 * SettingsActivity.PAGES value except page 18. Each entry stores its page number as the item
 * cookie. A tap hands that number to SettingsActivity.setActivePage, and getView marks the entry
 * whose cookie equals mActivePage. refresh() only rebinds views, so the mark follows the active
 * page. BoxLines are sized in onSizeChanged and drawn over the rows after dispatchDraw.
 */
package net.ixsaza.pi3.settings;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import net.ixsaza.pi3.controls.BoxLines;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

public class SettingsPageList extends ListView implements AdapterView.OnItemClickListener {
	class SettingsPageListAdapter extends GroupedListAdapter {
		public SettingsPageListAdapter(Context context, ListView listView) {
			super(context, listView, null);

			int colorText = ThemePrefs.getInstance(context).getColor(ThemePrefs.COLOR_TEXT);

			// A single group with no title or cookie holds every page entry.
			GroupedListAdapter.GroupedListGroup group = new GroupedListAdapter.GroupedListGroup(this, null, null,
					false, false, null, null);
			for (int i = 0; i < SettingsActivity.PAGES.length; i++) {
				// the widget page is not listed here
				if (SettingsActivity.PAGES[i] == 18)
					continue;

				// ICONS, LABELS and COLORIZE are read at the same index as PAGES, so the arrays
				// must stay aligned. The colour argument is the theme text colour when COLORIZE is
				// set and 0 otherwise. The cookie is the page number.
				group.add(new GroupedListAdapter.GroupedListItem(SettingsActivity.ICONS[i], context
						.getText(SettingsActivity.LABELS[i]), SettingsActivity.COLORIZE[i] ? colorText : 0,
						SettingsActivity.PAGES[i]));
			}
			mGroups.add(group);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);

			if (view instanceof GroupedListAdapter.ItemView) {
				ItemView itemView = (ItemView) view;
				Object cookie = itemView.getItem().mCookie;
				// Only entries whose cookie is an Integer page number are marked; other rows keep
				// whatever state the base adapter set.
				if (cookie != null && cookie instanceof Integer) {
					int page = (Integer) cookie;
					itemView.setMarked(page == SettingsPageList.this.mParent.mActivePage);
				}
			}

			return view;
		}

		public void refresh() {
			notifyDataSetChanged();
		}
	}

	SettingsActivity mParent;
	SettingsPageListAdapter mAdapter;
	BoxLines mBoxLines;

	public SettingsPageList(SettingsActivity parent) {
		super(parent);

		mParent = parent;
		Context ctx = parent;

		mBoxLines = new BoxLines(ctx);

		boolean landscape = Utils.isLandscape(ctx);

		// The last flag is cleared in landscape, so the line drawing differs between orientations.
		mBoxLines.set(false, false, true, !landscape);

		ThemePrefs theme = ThemePrefs.getInstance(ctx);

		setCacheColorHint(0);
		setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		setDivider(null);
		setDividerHeight(0);
		setOnItemClickListener(this);
		setBackgroundColor(theme.getColor(ThemePrefs.COLOR_BG_MAIN));
		setFadingEdgeLength(0);
		setSelector(theme.getButtonBg());

		// A value of 2 is View.OVER_SCROLL_NEVER.
		setOverScrollMode(2);

		mAdapter = new SettingsPageListAdapter(ctx, this);
		setAdapter(mAdapter);
	}

	public void refresh() {
		mAdapter.refresh();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		mBoxLines.init(w, h);
	}

	@Override
	protected void dispatchDraw(Canvas c) {
		super.dispatchDraw(c);

		mBoxLines.draw(c);
	}

	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		// Taps on anything other than an item with an Integer cookie are ignored.
		Object item = mAdapter.getItem(position);

		if (item instanceof GroupedListAdapter.GroupedListItem) {
			if (((GroupedListAdapter.GroupedListItem) item).mCookie instanceof Integer)
				mParent.setActivePage((Integer) ((GroupedListAdapter.GroupedListItem) item).mCookie);
		}
	}
}
