/*
 * Lists five themes, indices 0 to 4, as one group, each row showing its name and a preview
 * drawable built from that theme's colors, with the active theme marked. A click on a row makes
 * its theme active and tells the activity. Only theme 4 gets a popup menu, whose actions start the
 * theme editor, reset its colors from a standard theme, or export and import a theme file. The
 * editor is started for a result; onActivityResult, like the reset and import paths, reapplies the
 * current theme and calls onThemeChanged.
 */
package net.ixsaza.pi3.settings.pages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.ListDialog;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.drawables.FilteredDrawable;
import net.ixsaza.pi3.mainview.editors.ThemeEditorActivity;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.settings.SettingsPage;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsText;

public class PageThemes extends GroupedListAdapter
	implements AdapterView.OnItemClickListener, SettingsPage.SettingsPageAdapter
{
	SettingsActivity mParent;
	SettingsPage mPage;
	
	public PageThemes(SettingsActivity parent, SettingsPage page)
	{
		super(parent, page.mListView, null);
		
		mParent = parent;
		mPage = page;
		
		// The adapter handles its own row clicks through onItemClick.
		mPage.mListView.setOnItemClickListener(this);
		
		GroupedListGroup g = new GroupedListGroup(this, null, null, false, false, null, null);
		
		// Each index is both the item cookie and the index into ThemePrefs.THEME_NAMES.
		for (int i = 0; i < 5; i++)
			addTheme(g, i);
		
		mGroups.add(g);
	}
	
	@Override
	public int getPage() { return 8; }
	
	@Override
	public void refresh()
	{
		// No action bar menu on this page; the redraw makes getView re-read which theme is active.
		mParent.mActionBar.hideMenu();
		
		notifyDataSetChanged();
	}
	
	@Override
	public void itemSelected(int cmd) { }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 153 matches the request code used when starting the editor in getView; any other result,
		// including a cancelled editor, changes nothing.
		if (resultCode == Activity.RESULT_OK &&
			requestCode == 153)
		{
			// Sets the active theme to the index it already has, then notifies the activity, the
			// same pair of calls used after a reset or import.
			ThemePrefs.getInstance(mParent).setActiveTheme(ThemePrefs.getInstance(mParent).getActiveTheme());
			mParent.onThemeChanged();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		Object item = getItem(position);
		
		if (item instanceof GroupedListItem &&
			((GroupedListItem)item).mCookie instanceof Integer)
		{
			// The cookie is the theme index set in addTheme.
			int theme = (Integer)((GroupedListItem)item).mCookie;
			ThemePrefs.getInstance(mParent).setActiveTheme(theme);
			mParent.onThemeChanged();
		}
	}
	
	private void addTheme(GroupedListGroup g, int theme)
	{
		GroupedListItem item = new GroupedListItem(0, mParent.getString(ThemePrefs.THEME_NAMES[theme]), theme);
		// The preview reads the theme's colors in its constructor, so it shows the colors as they
		// were when the page was built.
		item.mDrawable = new ThemePreviewDrawable(theme);
		g.add(item);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = super.getView(position, convertView, parent);
		
		// Only ItemView rows carry an item; any other view from the base adapter is returned
		// unchanged.
		if (v instanceof ItemView)
		{
			ItemView iv = (ItemView)v;
			Object cookie = iv.getItem().mCookie;
			
			if (cookie != null && cookie instanceof Integer)
			{
				int theme = (Integer)cookie;
				
				// Marking is recomputed on every bind because row views are reused across
				// positions.
				iv.setMarked(theme == ThemePrefs.getInstance(mParent).getActiveTheme());
				
				// only the custom theme can be edited, reset, exported and imported
				if (theme == 4)
				{
					// The button is shown here and hidden in the else branch because a recycled
					// view may come from the other kind of row.
					iv.getMenuButton().setVisibility(View.VISIBLE);
					
					// Labels and command ids are paired by index, with the 0 entries at the same
					// position in both arrays.
					iv.setMenuInfo(mParent.getPopupWrapper(),
						UtilsText.getStringArray(mParent, new int[]
						{
							R.string.menu_edit,
							R.string.menu_reset,
							0,
							R.string.menu_export,
							R.string.menu_import
						}),
						new int[]
						{
							7004,
							7015,
							0,
							8100,
							8101
						},
						new PopupEngine.BasicMenuListener()
						{
							@Override
							public void itemSelected(int id) {
								switch (id) {
									case 7004:
										// The result comes back to onActivityResult with request
										// code 153.
										mParent.startActivityForResult(new Intent(mParent, ThemeEditorActivity.class),
												153);
										break;
									case 7015:
										ListDialog.simpleSelectItem(mParent,
												R.string.title_reset_to,
												R.string.message_select_theme_to_reset,
												UtilsText.getStringArray(mParent, ThemePrefs.STANDARD_THEME_NAMES),
												null,
												new ListDialog.OnItemSelected() {
													@Override
													public void onItemSelected(int location) {
														// location is the index picked from
														// STANDARD_THEME_NAMES and is passed to
														// setDefaultColors along with the activity's prefs.
														ThemePrefs.setDefaultColors(mParent.getPrefs(), location);
														ThemePrefs.getInstance(mParent).setActiveTheme(ThemePrefs.getInstance(mParent).getActiveTheme());
														mParent.onThemeChanged();
													}
												});
										break;
									case 8100:
										// A null filename shows the unknown-error message;
										// otherwise the filename is formatted into the export
										// message.
										String filename = ThemePrefs.getInstance(mParent).exportToFile();
										Utils.showOkDialog(mParent, R.string.title_theme_export,
												filename == null ? mParent.getString(R.string.error_unknown) : String.format(mParent.getString(R.string.message_theme_export_template), filename));
										break;
									case 8101:
										ThemePrefs.getInstance(mParent).importFromFile(mParent, new Runnable() {
											@Override
											public void run() {
												ThemePrefs.getInstance(mParent).setActiveTheme(ThemePrefs.getInstance(mParent).getActiveTheme());
												mParent.onThemeChanged();
											}
										});
										break;
								}
							}
						});
				}
				else
					iv.getMenuButton().setVisibility(View.GONE);
			}
		}
		
		return v;
	}
	
	class ThemePreviewDrawable extends Drawable
	{
		/**
		 * ELEMENTS and COLORS are parallel: each drawable is tinted with the color stored under
		 * the key at the same index in the theme's color array, and later layers are drawn over
		 * earlier ones.
		 */
		int[] ELEMENTS = { R.drawable.theme_header_bg, R.drawable.theme_items_bg, R.drawable.theme_header_separator,
			R.drawable.theme_header, R.drawable.theme_items };
		int[] COLORS = { 2, 1, 17, 16, 4 };
		Drawable[] mElements;
		Paint mPaint;
		int mPadding;
		
		public ThemePreviewDrawable(int theme)
		{
			mElements = new Drawable[ELEMENTS.length];
			mPadding = Utils.scale(mParent, 4.0f);
			
			ThemePrefs p = ThemePrefs.getInstance(mParent);
			SparseIntArray colors = ThemePrefs.getThemeColors(mParent, theme);
			
			// A key missing from the SparseIntArray yields 0 as the tint color.
			for (int i = 0; i < ELEMENTS.length; i++)
				mElements[i] = new FilteredDrawable(mParent, ELEMENTS[i], colors.get(COLORS[i]));
			
			mPaint = new Paint();
			// The outline color comes from the ThemePrefs instance, not from the previewed theme's
			// color array.
			mPaint.setColor(p.getColor(ThemePrefs.COLOR_SEPARATORS));
		}
		
		/**
		 * Example: with mPadding 8 and a 100×60 first element the drawable is 124×68, leaving one
		 * padding on the left, two on the right and half a padding above and below.
		 */
		public int getIntrinsicWidth() { return mElements[0].getIntrinsicWidth() + mPadding * 3; }
		public int getIntrinsicHeight() { return mElements[0].getIntrinsicHeight() + mPadding; }
		
		@Override
		public int getOpacity() { return 0; }
		
		@Override
		public void setAlpha(int alpha) {}
		
		@Override
		public void setColorFilter(ColorFilter cf) {}
		
		@Override
		public void draw(Canvas c)
		{
			// Every layer uses the first element's size and the same offset, so the layers stack
			// exactly.
			int w = mElements[0].getIntrinsicWidth();
			int h = mElements[0].getIntrinsicHeight();
			
			for (int i = 0; i < ELEMENTS.length; i++)
			{
				// With mPadding 8 and 100×60 the layers fill (8,4) to (108,64); an odd padding
				// rounds the top offset down, so 5 gives 2.
				mElements[i].setBounds(mPadding, mPadding / 2, mPadding + w, mPadding / 2 + h);
				mElements[i].draw(c);
			}
			
			// outline
			c.drawLine(mPadding, mPadding / 2, mPadding + w - 1, mPadding / 2, mPaint);
			// The -1 keeps the right and bottom lines on the last pixel inside the layer bounds.
			c.drawLine(mPadding + w - 1, mPadding / 2, mPadding + w - 1, mPadding / 2 + h - 1, mPaint);
			c.drawLine(mPadding, mPadding / 2, mPadding, mPadding / 2 + h - 1, mPaint);
			c.drawLine(mPadding, mPadding / 2 + h - 1, mPadding + w - 1, mPadding / 2 + h - 1, mPaint);
		}
	}
}
