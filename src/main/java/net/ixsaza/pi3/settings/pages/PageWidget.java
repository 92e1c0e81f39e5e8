/*
 * Shows a settings page holding a single disclaimer item and a footer button that opens the
 * widget's store listing through an ACTION_VIEW intent. The page sets no action bar menu and
 * handles no commands or activity results.
 */
package net.ixsaza.pi3.settings.pages;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.settings.SettingsPage;
import net.ixsaza.pi3.settings.controls.SettingsListAdapter;
import net.ixsaza.pi3.settings.initializers.InitializerInfo;
import net.ixsaza.pi3.shared.Utils;

public class PageWidget extends SettingsListAdapter
	implements SettingsPage.SettingsPageAdapter
{
	public PageWidget(SettingsActivity parent, SettingsPage page)
	{
		super(parent, page);
		
		GroupedListGroup g = new GroupedListGroup(this, null, null, false, false, null, null);
		
		g.add(new GroupedListItem(0, mParent.getString(R.string.widget_disclaimer), new InitializerInfo()));
		
		mGroups.add(g);
		
		// add footer
		Button b = new Button(parent);
		LinearLayout ll = new LinearLayout(parent);
		WindowManager mWindowManager = (WindowManager)parent.getSystemService(Context.WINDOW_SERVICE);
		int width = mWindowManager.getDefaultDisplay().getWidth();
		// A quarter of the screen width on each side leaves the button the middle half; a
		// 1080-pixel display gives 270 pixels each side and 540 for the button.
		ll.setPadding(width / 4, 0, width / 4, 0);
		b.setText(R.string.button_install);
		b.setLayoutParams(Utils.fillLineLayout());
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mParent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=net.ixsaza.pi3widget")));
			}
		});
		ll.addView(b);
		page.setFooter(ll);
		
		// Hides any menu left by the previous page and redraws the list.
		refresh();
	}
	
	@Override
	public int getPage() { return 18; }
	
	@Override
	public void refresh()
	{
		mParent.mActionBar.hideMenu();
		
		notifyDataSetChanged();
	}
	
	@Override
	public void itemSelected(int cmd) { }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { }
}
