/*
 * Base adapter for settings pages, using SettingItemView rows and SettingHeaderView headers, and
 * set as the click listener of the page's list. A tap on a group or item whose cookie is a
 * SettingInitializer calls its onTap, then notifyDataSetChanged so rows rebind with the new
 * values; other taps do nothing. isEnabled and isSelectable ask the initializer, and
 * configureItemView uses both to fade rows.
 */
package net.ixsaza.pi3.settings.controls;

import android.view.View;
import android.widget.AdapterView;

import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.settings.SettingsPage;
import net.ixsaza.pi3.settings.initializers.SettingInitializer;

public class SettingsListAdapter extends GroupedListAdapter implements AdapterView.OnItemClickListener {

	protected SettingsPage mPage;
	protected SettingsActivity mParent;

	public SettingsListAdapter(SettingsActivity parent, SettingsPage page) {
		super(parent, page.mListView, null);

		mParent = parent;
		mPage = page;
		// Replaces any click listener already on the page's list.
		mPage.mListView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		Object item = getItem(position);

		if (item instanceof GroupedListGroup
				&& ((GroupedListGroup) item).mCookie instanceof SettingInitializer)
			((SettingInitializer) ((GroupedListGroup) item).mCookie).onTap(mParent, this);
		else if (item instanceof GroupedListItem
				&& ((GroupedListItem) item).mCookie instanceof SettingInitializer)
			((SettingInitializer) ((GroupedListItem) item).mCookie).onTap(mParent, this);
		else
			return;

		// Rebinds all rows, since a tap may change values shown on several of them.
		notifyDataSetChanged();
	}

	/**
	 * Text is faded only for selectable rows that are disabled. Non-selectable rows keep the
	 * normal colour even when disabled.
	 */
	@Override
	protected void configureItemView(View view, GroupedListItem item, int position) {
		((SettingItemView) view).setTextColor(isEnabled(position) || !isSelectable(position));

		super.configureItemView(view, item, position);
	}

	/**
	 * Headers and items without an initializer are never selectable.
	 */
	public boolean isSelectable(int position) {
		Object item = getItem(position);

		if (item instanceof GroupedListItem
				&& ((GroupedListItem) item).mCookie instanceof SettingInitializer)
			return ((SettingInitializer) ((GroupedListItem) item).mCookie).isSelectable();

		return false;
	}

	@Override
	protected View createItemView() {
		return new SettingItemView(this);
	}

	@Override
	protected View createHeaderView() {
		return new SettingHeaderView(this);
	}

	/**
	 * An item whose initializer is disabled is not enabled; otherwise every row except headers is
	 * enabled.
	 */
	@Override
	public boolean isEnabled(int position) {
		Object item = getItem(position);

		if (item instanceof GroupedListItem
				&& ((GroupedListItem) item).mCookie instanceof SettingInitializer)
			if (!((SettingInitializer) ((GroupedListItem) item).mCookie).isEnabled())
				return false;

		// view type 2 marks a group header
		return (getItemViewType(position) != 2);
	}
}
