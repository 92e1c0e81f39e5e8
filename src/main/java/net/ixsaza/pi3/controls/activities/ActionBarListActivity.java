/*
 * Adds a list and an "empty" label to the frame container of ActionBarFrameActivity; both fill the
 * same frame. showEmptyLabel swaps which one is visible. Subclasses may override createListView to
 * supply a custom ListView.
 */
package net.ixsaza.pi3.controls.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.ixsaza.pi3.prefs.ThemePrefs;

public abstract class ActionBarListActivity extends ActionBarFrameActivity {

	public ListView mListView;
	protected TextView mEmptyList;
	
	protected ListView createListView() {
		return new ListView(this);
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		// The parent's onCreate must run first because it creates mContainer.
		super.onCreate(icicle);
        
        mListView = createListView();
        mListView.setBackgroundColor(Color.TRANSPARENT);
		// In a FrameLayout both children cover the same area, so exactly one of the two is kept
		// visible.
		mContainer.addView(mListView);
        
        ThemePrefs theme = ThemePrefs.getInstance(this);
        
        mEmptyList = new TextView(this);
		mEmptyList.setGravity(Gravity.CENTER);
		mEmptyList.setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT_FADED));
		mEmptyList.setBackgroundColor(Color.TRANSPARENT);
		mContainer.addView(mEmptyList);
		
		// A transparent cache hint, no dividers and no fading edge give plain rows on the theme's
		// main background.
		mListView.setCacheColorHint(Color.TRANSPARENT);
		mListView.setDivider(null);
		mListView.setDividerHeight(0);
		mListView.setPadding(0, 0, 0, 0);
    	mListView.setSelector(theme.getButtonBg());
		mListView.setBackgroundColor(theme.getColor(ThemePrefs.COLOR_BG_MAIN));
		mListView.setFastScrollEnabled(false);
		mListView.setFadingEdgeLength(0);
		
		// The list is shown at the start; subclasses call this with true when there is nothing to
		// list.
		showEmptyLabel(false);
	}
	
	public void setEmptyListLabel(int text) {
		mEmptyList.setText(text);
	}
	
	public void showEmptyLabel(boolean show) {
		mListView.setVisibility(show ? View.GONE : View.VISIBLE);
		mEmptyList.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
}
