package net.ixsaza.pi3.settings.pages;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.helpshift.Helpshift;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.settings.SettingsPage;
import net.ixsaza.pi3.settings.controls.SettingsListAdapter;
import net.ixsaza.pi3.settings.initializers.InitializerInfo;
import net.ixsaza.pi3.shared.MainActivityUtils;
import net.ixsaza.pi3.shared.Utils;

/**
 * Settings page with the copyright row and two footer buttons: support and feedback through the
 * support desk, and the e-mail subscription offer.
 */
public class PageAbout extends SettingsListAdapter
	implements SettingsPage.SettingsPageAdapter
{
	public PageAbout(SettingsActivity parent, SettingsPage page)
	{
		super(parent, page);

		GroupedListGroup g = new GroupedListGroup(this, null, null, false, false, null, null);

		g.add(new GroupedListItem(0, mParent.getString(R.string.label_copyright), new InitializerInfo()));

		mGroups.add(g);

		// add footer
		Button support = new Button(parent);
		Button subscribe = new Button(parent);
		LinearLayout ll = new LinearLayout(parent);
		ll.setOrientation(LinearLayout.VERTICAL);
		WindowManager wm = (WindowManager)parent.getSystemService(Context.WINDOW_SERVICE);
		// A quarter of the width goes on each side, as on the other pages with footer buttons.
		int width = wm.getDefaultDisplay().getWidth();
		ll.setPadding(width / 4, 0, width / 4, 0);
		support.setText(R.string.button_support_feedback);
		support.setLayoutParams(Utils.fillLineLayout());
		support.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Helpshift.showConversation(mParent);
			}
		});
		subscribe.setText(R.string.button_subscribe);
		subscribe.setLayoutParams(Utils.fillLineLayout());
		subscribe.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Marked as offered, so the main screen does not offer it again at start-up.
				mParent.getPrefs().setBoolean(Prefs.APP_EMAIL_SUBSCRIPTION, true);
				MainActivityUtils.getEmailSubscriptionMessageRunnable(mParent).run();
			}
		});
		ll.addView(support);
		ll.addView(subscribe);
		page.setFooter(ll);

		refresh();
	}

	@Override
	public int getPage() { return 14; }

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
