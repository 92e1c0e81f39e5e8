/*
 * Builds one group of reminder rows: a read-only disclaimer, a sound row backed by an anonymous
 * initializer, and combo and check rows for vibration, snooze and silent mode. A tap on the sound
 * row opens the system ringtone picker with request code 110, and onActivityResult stores the
 * picked URI and redraws. The menu set in refresh adds a reset entry that clears the stored sound.
 * No row here calls setNeedsRelaunch.
 */
package net.ixsaza.pi3.settings.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.settings.SettingsPage;
import net.ixsaza.pi3.settings.controls.SettingsListAdapter;
import net.ixsaza.pi3.settings.initializers.InitializerCheckBox;
import net.ixsaza.pi3.settings.initializers.InitializerComboInt;
import net.ixsaza.pi3.settings.initializers.InitializerInfo;
import net.ixsaza.pi3.settings.initializers.SettingInitializer;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsText;

/**
 * Reminder settings: the notification sound, vibration, the default snooze and silent mode. The
 * sound is a ringtone URI under "alarmSound"; an empty value means the system default sound.
 */
public class PageAlarm extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter
{
	public PageAlarm(SettingsActivity parent, SettingsPage page)
	{
		super(parent, page);

		GroupedListAdapter.GroupedListGroup	items;
		int[]								values;

		items	= new GroupedListAdapter.GroupedListGroup(this, null, null, false, false, null, null);
		items.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.alarm_disclaimer), new InitializerInfo()));
		// This row needs its own initializer because its value is a ringtone title resolved when
		// the row is drawn, and its tap leaves the screen for a picker whose answer arrives in
		// onActivityResult.
		items.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.sound), new SettingInitializer() {
			@Override public boolean isEnabled() { return true; }
			@Override public boolean isSelectable() { return true; }
			@Override public boolean getRightPriority() { return false; }
			@Override public Drawable getRightDrawable() { return null; }
			@Override public boolean isInMenuTrigger(View view, int x, int y) { return false; }

			@Override
			public CharSequence getValue()
			{
				// A missing or empty pref shows the default label. Any other value is resolved to
				// a ringtone title on each draw, and the raw URI string is shown when no ringtone
				// can be made from it.
				String sound = mParent.getPrefs().getString(Prefs.ALARM_SOUND);
				if (TextUtils.isEmpty(sound))
					return mParent.getText(R.string.label_default);
				Ringtone ringtone = RingtoneManager.getRingtone(mParent, Uri.parse(sound));
				return (ringtone != null) ? ringtone.getTitle(mParent) : sound;
			}

			@Override
			public void onTap(Context ctx, GroupedListAdapter adapter)
			{
				// The picker offers no silent entry, because silent mode is a row of its own.
				String sound = mParent.getPrefs().getString(Prefs.ALARM_SOUND);
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, mParent.getString(R.string.title_sound_for_notifications));
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
				// The picker opens on the stored sound, or on the system default notification URI
				// when none is stored, which matches what getValue shows as the default.
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, TextUtils.isEmpty(sound) ? Settings.System.DEFAULT_NOTIFICATION_URI : Uri.parse(sound));
				// 110 must match the request code checked in onActivityResult.
				mParent.startActivityForResult(intent, 110);
			}
		}));

		// The values are the vibration counts, in the order of their labels.
		values	= new int[] { Prefs.ALARM_VIBRATE_NONE, Prefs.ALARM_VIBRATE_ONCE, Prefs.ALARM_VIBRATE_TWICE, Prefs.ALARM_VIBRATE_3_TIMES, Prefs.ALARM_VIBRATE_4_TIMES };
		// The combo checks the entry whose value equals the stored int, so a stored count outside
		// these five shows no check mark and a null label.
		items.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.vibrate), new InitializerComboInt(mParent.getPrefs(), Prefs.ALARM_VIBRATE_HOW, values,
				UtilsText.getStringSparseArray(mParent, values, new int[] { R.string.vibrate_none, R.string.vibrate_once, R.string.vibrate_twice, R.string.vibrate_3_times, R.string.vibrate_4_times }))));

		// Snooze choices are minutes, labelled as the alert screen labels them.
		SparseArray<CharSequence> snoozeLabels = new SparseArray<CharSequence>();
		// Each snooze length in minutes is the label key and is turned into milliseconds for
		// formatInterval; for example, a value of 5 becomes 300000 ms.
		for (int minutes : Prefs.ALARM_SNOOZE)
			snoozeLabels.put(minutes, UtilsDate.formatInterval(mParent, minutes * 60000L, false));
		// The same ALARM_SNOOZE array supplies both the choices and the label keys, so every
		// choice has a label.
		items.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.default_snooze), new InitializerComboInt(mParent.getPrefs(), Prefs.ALARM_DEFAULT_SNOOZE, Prefs.ALARM_SNOOZE, snoozeLabels)));
		items.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.alarm_silent), new InitializerCheckBox(mParent.getPrefs(), Prefs.ALARM_SILENT)));
		mGroups.add(items);

		refresh();
	}

	@Override public int getPage() { return 11; }

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled picker, or any other request code, leaves the stored sound untouched.
		if (requestCode == 110 && resultCode == Activity.RESULT_OK && data != null)
		{
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			// A null picked URI clears the key, so the row falls back to the default label, the
			// same as the reset action.
			mParent.getPrefs().setString(Prefs.ALARM_SOUND, (uri != null) ? uri.toString() : null);
			// The row text comes from getValue, so this redraw shows the new title.
			notifyDataSetChanged();
		}
	}

	/**
	 * Installs the single reset entry as the action bar menu, paired by position with id 1506,
	 * which itemSelected handles.
	 */
	@Override public void refresh()
	{
		// 1506: menu id of the "reset sound" action
		mParent.mActionBar.setMenu(new int[] { R.string.menu_reset_sound }, new int[] { 1506 });
		notifyDataSetChanged();
	}

	@Override public void itemSelected(int id)
	{
		// Ids other than 1506 are ignored.
		switch (id) {
		// Clearing the key returns the reminders to the default sound.
		case 1506:		mParent.getPrefs().setString(Prefs.ALARM_SOUND, null);	notifyDataSetChanged();	break;
		}
	}
}
