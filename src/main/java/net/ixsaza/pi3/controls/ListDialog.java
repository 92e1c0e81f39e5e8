/*
 * Shows an AlertDialog listing items, with optional icons and an optional summary above the list.
 * Tapping a row dismisses the dialog and reports the constant at the same position.
 * simpleSelectItem uses each position as its constant. The short selectItem overload passes no
 * configurator. The neutral Cancel button closes the dialog without calling the listener.
 */
package net.ixsaza.pi3.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.drawables.ItemIconDrawable;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

public class ListDialog {

	/**
	 * Receives the selection made in a ListDialog.
	 */
	public static interface OnItemSelected {		
		/**
		 * Response to an item being selected.
		 * @param selectedConstant The constant matching the selected item
		 */
		public void onItemSelected(int selectedConstant);
	}
	
	/**
	 * Lets callers customize the dialog builder before the dialog is created
	 */
	public interface AlertConfigurator {
		public void configureAlert(AlertDialog.Builder builder);
	}
	
	/**
	 * constants is indexed by the clicked position, so it needs at least as many entries as items.
	 */
	public static void selectItem(final Context ctx, int title, int summary, final CharSequence[] items, final Drawable[] icons, final int[] constants, final OnItemSelected listener) {
		selectItem(ctx, title, summary, items, icons, constants, null, listener);
	}
	
	public static void simpleSelectItem(final Context ctx, int title, int summary, final CharSequence[] items, final Drawable[] icons, final OnItemSelected listener) {
		// Three items give constants {0, 1, 2}, so the listener receives the clicked position.
		int[] constants = new int[items.length];
		for( int i = 0; i < items.length; i++ ) {
			constants[i] = i;
		}
		selectItem(ctx, title, summary, items, icons, constants, null, listener);
	}
		
	/**
	 * Create a simple dialog which displays items in a ListView, and responds to selections
	 * by calling the OnItemSelected implementation that was passed in
	 * @param ctx
	 * @param title
	 * @param summary
	 * @param items
	 * @param icons
	 * @param constants
	 * @param configurator
	 * @param listener
	 */
	public static void selectItem(final Context ctx, int title, int summary, final CharSequence[] items, final Drawable[] icons, final int[] constants, final AlertConfigurator configurator, final OnItemSelected listener) {
		AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
		alert.setInverseBackgroundForced(true);
		alert.setTitle(title);
		final ThemePrefs theme = ThemePrefs.getInstance(ctx);
		BaseAdapter listAdapter = new BaseAdapter() {
			
			public int getCount() {
				return items.length;
			}
			public Object getItem(int position) {
				return items[position];
			}
			public long getItemId(int position) {
				return position;
			}
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv;
				// Rows are styled only when created. Recycled rows are given fresh text and
				// compound drawable on every call, so no icon from an earlier position remains.
				if( convertView == null ) {
					int padding = Utils.scale(ctx, 5);
					tv = new TextView(ctx);
					tv.setTextColor(theme.isLight() ? Color.BLACK : Color.WHITE);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
					tv.setPadding(padding, padding, padding, padding);
					tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					// Ellipsizing at the start keeps the end of long entries visible.
					tv.setEllipsize(TextUtils.TruncateAt.START);
					convertView = tv;
				}
				else {
					tv = (TextView)convertView;
				}
				tv.setText(items[position]);
				// When icons is given, it is indexed like items and needs an entry per row.
				if( icons != null ) {
					ItemIconDrawable itemIcon = new ItemIconDrawable(ctx);
					tv.setCompoundDrawablesWithIntrinsicBounds(itemIcon.setDrawable(icons[position]), null, null, null);					
				}
				else {
					tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);					
				}
				return convertView;
			}
		};
		final ListView list = new ListView(ctx);
		list.setAdapter(listAdapter);
		LinearLayout summaryContainer = new LinearLayout(ctx);
		summaryContainer.setOrientation(LinearLayout.VERTICAL);
		if( !Utils.isAPI(11) ) {
			summaryContainer.setBackgroundColor(theme.isLight() ? Color.WHITE : Color.BLACK);
		}
		else {
			summaryContainer.setBackgroundColor(Color.TRANSPARENT);
		}
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, ctx.getResources().getDisplayMetrics());
		// A summary id of 0 means no summary text and no separator.
		if( summary != 0 ) {
			TextView tv = new TextView(ctx);
			tv.setTextColor(theme.isLight() ? 0xFF333333 : 0xFFFFFFFF);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			tv.setText(summary);
			tv.setTextColor(theme.isLight() ? Color.BLACK : Color.WHITE);
			tv.setBackgroundColor(Color.TRANSPARENT);
			tv.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);
			summaryContainer.addView(tv);
			View sep = Utils.getSeparatorView(ctx, theme.isLight() ? 0xFFCCCCCC : 0xFF444444, 1);
			summaryContainer.addView(sep);
		}
		summaryContainer.addView(list);
		alert.setView(summaryContainer);
		alert.setNeutralButton(R.string.button_cancel, null);
		// The configurator runs after all defaults and before create, so anything it sets on the
		// builder reaches the dialog.
		if( configurator != null ) {
			configurator.configureAlert(alert);
		}
		final AlertDialog dialog = alert.create();
		dialog.show();
		// The click handler dismisses the dialog, then maps the position through constants; a null
		// listener only dismisses it.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				dialog.dismiss();
				if( listener != null ) {
					listener.onItemSelected(constants[position]);
				}
			}
		});
	}
}
