/*
 * Shows the settings page chosen in SettingsActivity.mActivePage as a drag-and-drop list, with an
 * empty-state label stacked over it in the same FrameLayout. refresh() compares the active page
 * number with the current adapter's getPage(). If they match, the page is refreshed in place; if
 * they differ or the number is -1, the adapter is dropped. A new adapter is then built by
 * createPageAdapter from a switch on the page number. The constructor already calls refresh(), so
 * the parent's active page is read during construction.
 */
package net.ixsaza.pi3.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import net.ixsaza.pi3.controls.DDListView;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.settings.pages.PageAbout;
import net.ixsaza.pi3.settings.pages.PageActionBar;
import net.ixsaza.pi3.settings.pages.PageAlarm;
import net.ixsaza.pi3.settings.pages.PageAppearance;
import net.ixsaza.pi3.settings.pages.PageApplication;
import net.ixsaza.pi3.settings.pages.PageBackup;
import net.ixsaza.pi3.settings.pages.PageCalendarViews;
import net.ixsaza.pi3.settings.pages.PageConfirmations;
import net.ixsaza.pi3.settings.pages.PageContacts;
import net.ixsaza.pi3.settings.pages.PageFonts;
import net.ixsaza.pi3.settings.pages.PageLang;
import net.ixsaza.pi3.settings.pages.PageSync;
import net.ixsaza.pi3.settings.pages.PageTasks;
import net.ixsaza.pi3.settings.pages.PageTemplates;
import net.ixsaza.pi3.settings.pages.PageThemes;
import net.ixsaza.pi3.settings.pages.PageWidget;
import net.ixsaza.pi3.settings.pages.PageWork;
import net.ixsaza.pi3.shared.Utils;

@SuppressLint("NewApi")
public class SettingsPage extends FrameLayout {
	/**
	 * Contract every page adapter meets. getPage must return the page number the adapter was built
	 * for, because refresh() compares it with mActivePage to decide whether to reuse or replace
	 * the adapter.
	 */
	public interface SettingsPageAdapter {

		public int getPage();

		public void refresh();

		public void onActivityResult(int requestCode, int resultCode, Intent data);

		public void itemSelected(int position);
	}

	SettingsPageAdapter mAdapter;
	View mFooter;
	int mRotation;
	RotateAnimation mRotate;
	public DDListView mListView;
	protected TextView mEmptyList;
	SettingsActivity mParent;

	public SettingsPage(SettingsActivity parent) {
		super(parent);
		mParent = parent;

		Context ctx = parent;
		ThemePrefs theme = ThemePrefs.getInstance(ctx);

		// Drags start only inside a strip of 48 scaled units at the right edge. For example, if
		// that scales to 144 px on a 1080 px wide list, isOnDragPosition is true only for x > 936.
		final int dragAreaSize = Utils.scale(ctx, 48.0F);
		mListView = new DDListView(mParent) {
			@Override
			public boolean isOnDragPosition(int x, int y) {
				return x > getMeasuredWidth() - dragAreaSize;
			}
		};
		setBackgroundColor(theme.getColor(ThemePrefs.COLOR_BG_MAIN));
		mListView.setFloatGravity(Gravity.TOP | Gravity.RIGHT);
		mListView.setCacheColorHint(0);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setDivider(null);
		mListView.setDividerHeight(0);
		mListView.setBackgroundColor(0);
		mListView.setFadingEdgeLength(0);
		mListView.setSelector(theme.getButtonBg());

		// A value of 2 is View.OVER_SCROLL_NEVER, so the list shows no overscroll glow or bounce.
		mListView.setOverScrollMode(2);

		addView(mListView);

		// The label sits on top of the list in the FrameLayout and starts hidden. Being clickable,
		// it takes taps while shown instead of letting them fall through.
		mEmptyList = new TextView(mParent);
		mEmptyList.setGravity(Gravity.CENTER);
		mEmptyList.setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT_FADED));
		mEmptyList.setBackgroundColor(0);
		mEmptyList.setVisibility(View.GONE);
		mEmptyList.setClickable(true);
		addView(mEmptyList);

		// Builds the first adapter for whatever page is active at construction time.
		refresh();
	}

	/**
	 * Any previous footer is removed first, so the list holds at most one footer from this method.
	 * Passing null only removes it. Exceptions from the list are ignored.
	 */
	public void setFooter(View footer) {
		try {
			if (mFooter != null)
				mListView.removeFooterView(mFooter);

			mFooter = footer;
			if (footer != null)
				mListView.addFooterView(footer);
		} catch (Exception ex) {
		}
	}

	public void setEmptyListLabel(int resid) {
		mEmptyList.setText(resid);
	}

	/**
	 * The list and the label swap visibility, so exactly one of them is shown.
	 */
	public void showEmptyLabel(boolean show) {
		mListView.setVisibility(show ? View.GONE : View.VISIBLE);
		mEmptyList.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void refresh() {
		// A page number of -1 means no page is active, so any current adapter is detached and the
		// view is left empty.
		if (mParent.mActivePage == -1) {
			if (mAdapter != null) {
				mListView.setAdapter(null);
				showEmptyLabel(false);
				mAdapter = null;
			}
		} else {
			if (mAdapter != null) {
				// Same page: keep the adapter and let it reload its own content. Different page:
				// detach it so a new one is built below.
				if (mAdapter.getPage() == mParent.mActivePage)
					mAdapter.refresh();
				else {
					mListView.setAdapter(null);
					showEmptyLabel(false);
					mAdapter = null;
				}
			}

			if (mAdapter == null) {
				// Clears drag and drop listeners before the new adapter is made, so handlers
				// installed for the previous page do not carry over.
				mListView.setDragListener(null);
				mListView.setDropListener(null);
				mAdapter = createPageAdapter();
				// Every page adapter must also be a BaseAdapter for this cast. If no adapter
				// exists for the page, null is set here and mAdapter stays null, so the next
				// refresh() tries again.
				mListView.setAdapter((BaseAdapter) mAdapter);
			}
		}
	}

	/**
	 * The footer is cleared before construction, so a page can install its own. Pages 1–9 and
	 * 11–18 map to adapters; 10 and any other number fall to default and return null. For example,
	 * mActivePage 8 yields PageThemes.
	 */
	private SettingsPageAdapter createPageAdapter() {
		SettingsPageAdapter adapter = null;

		setFooter(null);
		switch (mParent.mActivePage) {
		case 1:
			adapter = new PageAppearance(mParent, this);
			break;
		case 2:
			adapter = new PageApplication(mParent, this);
			break;
		case 3:
			adapter = new PageBackup(mParent, this);
			break;
		case 4:
			adapter = new PageConfirmations(mParent, this);
			break;
		case 5:
			adapter = new PageContacts(mParent, this);
			break;
		case 6:
			adapter = new PageSync(mParent, this);
			break;
		case 7:
			adapter = new PageTemplates(mParent, this);
			break;
		case 8:
			adapter = new PageThemes(mParent, this);
			break;
		case 9:
			adapter = new PageFonts(mParent, this);
			break;
		case 11:
			adapter = new PageAlarm(mParent, this);
			break;
		case 12:
			adapter = new PageActionBar(mParent, this);
			break;
		case 13:
			adapter = new PageTasks(mParent, this);
			break;
		case 14:
			adapter = new PageAbout(mParent, this);
			break;
		case 15:
			adapter = new PageCalendarViews(mParent, this);
			break;
		case 16:
			adapter = new PageWork(mParent, this);
			break;
		case 17:
			adapter = new PageLang(mParent, this);
			break;
		case 18:
			adapter = new PageWidget(mParent, this);
			break;
		default:
			break;
		}

		return adapter;
	}
}
