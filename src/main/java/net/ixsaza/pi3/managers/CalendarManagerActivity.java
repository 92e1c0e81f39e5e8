/*
 * Lists calendars for one of three modes, chosen by the "mode" extra: event calendars from the own
 * calendar provider, or task or note calendars from the PI provider filtered by item type. Each
 * row shows a color badge, a name, an owner line and a visibility check box. Ticking the box
 * writes visibility to the provider, except for events when "appUseACalVisibility" is off; then it
 * goes into the comma-separated "appHiddenCalendars" preference. Row and action-bar menus start
 * the editor, color picker or settings for a result, and an OK result, a default change or a bulk
 * visibility change reloads the adapter from the provider. mMode is shared by the adapter and
 * every row, so it must be set before the adapter is built, and every lifecycle callback is also
 * passed to Kiwi.
 */
package net.ixsaza.pi3.managers;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.amazon.android.Kiwi;

import java.util.ArrayList;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.IconCheckMenuListItem;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.ActionBarListActivity;
import net.ixsaza.pi3.controls.activities.ColorSelectionActivity;
import net.ixsaza.pi3.controls.drawables.ColorBadgeDrawable;
import net.ixsaza.pi3.mainview.editors.CalendarEditorActivity;
import net.ixsaza.pi3.prefs.CalendarInfoCache;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;

public class CalendarManagerActivity extends ActionBarListActivity {

   /**
    * Mode values read from the "mode" extra; they select the provider, projection, menus and
    * preference keys used everywhere below.
    */
   public static final int MODE_EVENT = 0;
   public static final int MODE_TASK = 1;
   public static final int MODE_NOTE = 2;

   /**
    * Action-bar menu ids, handled in prepareMenuListener.
    */
   static final int MENU_NEW_CALENDAR = 7006;
   static final int MENU_SHOW_ALL_CALENDARS = 7007;
   static final int MENU_HIDE_ALL_CALENDARS = 7008;

   /**
    * Row popup ids; the "set default" command uses the literal 5000 beside them.
    */
   static final int MENU_EDIT_CALENDAR = 7004;
   static final int MENU_DELETE_CALENDAR = 7005;
   static final int MENU_CHANGE_COLOR = 7009;

   /**
    * Event-mode columns; setCalendar reads account_type, _sync_id and ownerAccount, which only
    * this projection provides.
    */
   public static final String[] PROJECTION_CALENDAR = { "_id", "account_type",
         "_sync_id", "calendar_displayName", "ownerAccount", "calendar_color",
         "visible" };

   /**
    * Task and note columns; the owner column is owner_account here, so setCalendar picks the owner
    * key by mode.
    */
   public static final String[] PROJECTION_PI_CALENDAR = { "_id", "_sync_id",
         "calendar_displayName", "owner_account", "calendar_color", "visible" };

   /**
    * Menu button icon, tinted once in onCreate and passed to every row view.
    */
   Drawable mMenuDrawable;

   CalendarListAdapter mAdapter;

   Prefs mPrefs;

   /**
    * Current mode, read from the intent extras on first start or from the saved state after a
    * restart; a bundle without "mode" gives 0, which is MODE_EVENT.
    */
   int mMode;

   /**
    * Body of onCreate, run before Kiwi.onCreate. On first start the mode, action bar and adapter
    * are set up here; after a restart onRestoreInstanceState does it instead, so mAdapter stays
    * null until that call.
    */
   private void onCreateCalendarManagerActivity(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      mPrefs = Prefs.getInstance(this);

      // SRC_IN keeps the drawable's alpha shape but replaces its pixels with the theme icon color.
      mMenuDrawable = getResources().getDrawable(R.drawable.btn_menu_item);
      mMenuDrawable.setColorFilter(ThemePrefs.getInstance(this)
            .getColor(ThemePrefs.COLOR_ICONS),
            PorterDuff.Mode.SRC_IN);

      // With saved state present, setup is left to onRestoreInstanceState so that buttons and the
      // adapter are not created twice.
      if (savedInstanceState == null) {
         restoreFromBundle(getIntent().getExtras());
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      // Rebuilds the screen from the saved mode, the only value onSaveInstanceState stores.
      restoreFromBundle(savedInstanceState);
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      // Only the mode is kept; the list is queried again from the provider, so it needs no saving.
      outState.putInt("mode", mMode);
      super.onSaveInstanceState(outState);
   }

   /**
    * Sets the mode, then builds the action bar, padding and a new adapter. It adds buttons on each
    * call, so it must run once per instance. The bundle is read without a null check, so the
    * starting intent has to carry extras.
    */
   private void restoreFromBundle(Bundle bundle) {
      mMode = bundle.getInt("mode");

      mActionBar.setCompactMode(true);

      // The back button just finishes the activity.
      mActionBar.addIconButton(R.drawable.btn_prev, new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            finish();
         }
      });

      switch (mMode) {
      case MODE_EVENT:
         mActionBar.addTitleButton(R.string.title_calendar_manager);
         // Label and id arrays are parallel by index, including the 0 pair in the second slot.
         mActionBar.setMenu(
               new int[] { R.string.menu_new_calendar, 0,
                     R.string.menu_show_all,
                     R.string.menu_hide_all },
               new int[] { MENU_NEW_CALENDAR, 0,
                     MENU_SHOW_ALL_CALENDARS,
                     MENU_HIDE_ALL_CALENDARS });
         break;

      case MODE_TASK:
      case MODE_NOTE:
         // Task and note modes share one menu whose single entry, id 1501, opens settings.
         mActionBar.addTitleButton((mMode == MODE_TASK ? R.string.title_task_accounts
               : R.string.title_note_accounts));
         mActionBar.setMenu(
               new int[] { R.string.menu_sync_settings },
               new int[] { 1501 });
         break;
      }

      // Side padding is three times the value returned by enableLandscapePadding.
      int dip = mActionBar.enableLandscapePadding(true);
      mContainer.setPadding(dip * 3, 0, dip * 3, 0);

      // The adapter's constructor queries at once, so mMode must already be set above.
      mAdapter = new CalendarListAdapter();
      mListView.setAdapter(mAdapter);
   }

   /**
    * Runs only for results that Kiwi did not consume. Any OK result reloads the list, including
    * 104 from the editor and 100 from settings. Request 107 comes from the color picker, whose
    * "cookie" extra is the calendar _id passed out in MENU_CHANGE_COLOR.
    */
   private void onActivityResultCalendarManagerActivity(int requestCode,
         int resultCode, Intent data) {
      if (resultCode == RESULT_OK) {
         if (requestCode == 107) {
            String calendarId = data.getStringExtra("cookie");
            // Opaque black is used if the picker sent no color.
            int color = data.getIntExtra("color", 0xff000000);

            ContentResolver cr = getContentResolver();
            ContentValues cv = new ContentValues();
            cv.put("calendar_color", color);
            // The row URI is the content URI with the _id appended, e.g. calendar 5 gives .../5;
            // the color goes to the PI calendars table.
            cr.update(PIContract.PICalendars.CONTENT_URI.buildUpon().appendPath(calendarId).build(), cv, null, null);
            
            SyncPrefs.getInstance(this).invalidate();
         }
         
         mAdapter.updateList();
      }
      // The base class receives every result, also canceled ones.
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   protected PopupEngine.MenuListener prepareMenuListener() {
      return new PopupEngine.BasicMenuListener() {
         @Override
         public void itemSelected(int id) {
            switch (id) {
            case MENU_NEW_CALENDAR:
               Intent i = new Intent(CalendarManagerActivity.this,
                     CalendarEditorActivity.class);
               startActivityForResult(i, 104);
               break;

            case MENU_SHOW_ALL_CALENDARS:
            case MENU_HIDE_ALL_CALENDARS:
               // Two visibility stores exist: provider "visible" columns when this preference is
               // on, otherwise a list of hidden ids in the app preferences.
               if (mPrefs.getBoolean("appUseACalVisibility")) {
                  ContentResolver cr = getContentResolver();

                  // One update per calendar, only for calendars currently in the adapter list.
                  for (ParcelableEntity entity: mAdapter.mCalendars) {
                     ContentValues cv = new ContentValues();
                     cv.put("visible", id == MENU_SHOW_ALL_CALENDARS ? 1 : 0);
                     cr.update(Uri.withAppendedPath(
                           PIOwnCalendarContract.Calendars.CONTENT_URI,
                           entity.getEntityValues().getAsString("_id")),
                           cv, null, null);
                  }
               }
               else {
                  // hidden calendars are kept as a list in the app settings

                  if (id != MENU_SHOW_ALL_CALENDARS) {
                     // hide all
                     StringBuffer buf = new StringBuffer();

                     // Builds a comma-separated id list, e.g. calendars 3, 7 and 12 give "3,7,12".
                     // It replaces the stored list, so ids not currently listed are dropped.
                     for (ParcelableEntity entity : mAdapter.mCalendars) {
                        if (buf.length() != 0)
                           buf.append(",");
                        buf.append(entity.getEntityValues().getAsString("_id"));
                     }

                     mPrefs.setString(
                           "appHiddenCalendars",
                           buf.toString());
                  }
                  else {
                     // An empty list means nothing is hidden, which setCalendar shows as every box
                     // checked.
                     mPrefs.setString("appHiddenCalendars", "");
                  }
               }

               // Reload so each row rereads visibility from the provider rows or the preference.
               mAdapter.updateList();
               break;

            // Opens settings with the "page" extra 6 under request 100; an OK result reloads the
            // list.
            case 1501:
               Intent si = new Intent(CalendarManagerActivity.this,
                     SettingsActivity.class);
               si.putExtra("page", 6);
               startActivityForResult(si, 100);
               break;
            }
         }
      };
   }

   /**
    * Holds a snapshot of the calendars; each reload replaces the whole list rather than editing
    * it.
    */
   private class CalendarListAdapter extends BaseAdapter {

      ArrayList<ParcelableEntity> mCalendars;

      public CalendarListAdapter() {
         updateList();
      }

      /**
       * Queries the provider for the current mode, copies each entity into a new list, then swaps
       * it in and notifies. A null cursor or an unknown mode leaves the list empty.
       */
      public void updateList() {
         ArrayList<ParcelableEntity> calendars = new ArrayList<ParcelableEntity>();
         ContentResolver cr = getContentResolver();

         if (mMode == MODE_EVENT) { // event mode, own calendars
            // Sorted by display name, ignoring case; on API 14 and up, rows with a nonzero deleted
            // flag are left out.
            Cursor c = cr.query(PIOwnCalendarContract.Calendars.CONTENT_URI, PROJECTION_CALENDAR,
                  (Utils.isAPI(14) ? "deleted = 0" : ""), null, " calendar_displayName COLLATE NOCASE");
            if (c != null) {
               ParcelableEntityIterator iterator = PIOwnCalendarContract.CalendarEntity
                     .newEntityIterator(c);
               while (iterator.hasNext()) {
                  ParcelableEntity entity = iterator.next();
                  calendars.add(entity);
               }
               iterator.close();
            }
         }
         else if (mMode == MODE_TASK || mMode == MODE_NOTE) {
            // Filters by the mode's item type. In ascending SQL order the false value 0 of
            // "_sync_id IS NOT NULL" sorts first, so calendars without a sync id come before
            // synced ones, each group by name.
            Cursor c = cr.query(PIContract.PICalendars.CONTENT_URI, PROJECTION_PI_CALENDAR,
                  "item_type=" + ((mMode == MODE_TASK) ? PIContract.PICalendars.ITEM_TYPE_TASK : PIContract.PICalendars.ITEM_TYPE_NOTE),
                  null,
                  "_sync_id IS NOT NULL, calendar_displayName COLLATE NOCASE");
            if (c != null) {
               ParcelableEntityIterator iterator = PIContract.PICalendarEntity.newEntityIterator(c);
               while (iterator.hasNext()) {
                  ParcelableEntity entity = iterator.next();
                  calendars.add(entity);
               }
               iterator.close();
            }            
         }

         // Assigned only after the query finishes, so getCount never sees a half-built list.
         mCalendars = calendars;
         notifyDataSetChanged();
      }

      @Override
      public int getCount() {
         return mCalendars.size();
      }

      @Override
      public Object getItem(int position) {
         return mCalendars.get(position);
      }

      @Override
      public long getItemId(int position) {
         // Row ids are plain positions; they change whenever the list order changes.
         return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         CalendarView view;
         // Every row is a CalendarView, so a recycled view can be cast, and setCalendar rewrites
         // all of its shown fields.
         if (convertView == null) {
            view = new CalendarView(CalendarManagerActivity.this);
         }
         else {
            view = (CalendarView) convertView;
         }

         view.setCalendar((ParcelableEntity) getItem(position));

         return view;
      }
   }

   /**
    * Row view with a color badge, a name, an owner line, a visibility check box and a popup menu.
    */
   private class CalendarView extends IconCheckMenuListItem {

      ParcelableEntity mCalendar;

      TextView mOwner;

      Drawable mPIDrawable;
      Drawable mGoogleDrawable;
      
      /**
       * Adds the owner text under the name, wires the check box and loads the two service icons.
       */
      public CalendarView(Context ctx) {
         super(ctx, CalendarManagerActivity.this.mMenuDrawable,
               CalendarManagerActivity.this.mContentView);

         ThemePrefs theme = ThemePrefs.getInstance(getContext());

         mOwner = new TextView(ctx);
         mOwner.setTextColor(theme
               .getColor(ThemePrefs.COLOR_TEXT));
         mOwner.setBackgroundColor(Color.TRANSPARENT);
         mInfoContainer.addView(mOwner);

         // Writes only while mCalendar is set. setCalendar clears it while it sets the box, so a
         // box set in code only changes text colors and writes nothing.
         mCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                  boolean isChecked) {
               if (mCalendar != null) {
                  ContentResolver cr = getContentResolver();

                  ContentValues cv = new ContentValues();

                  if (mMode == MODE_EVENT) {
                     // Updates both the provider and the cached entity, so rebinding this entity
                     // before a reload shows the new state.
                     if (mPrefs.getBoolean("appUseACalVisibility")) {
                        cv.put("visible", isChecked ? 1 : 0);
                        mCalendar.getEntityValues().put("visible", isChecked ? 1 : 0);
                        cr.update(
                              PIOwnCalendarContract.Calendars.CONTENT_URI
                                    .buildUpon()
                                    .appendPath(
                                          mCalendar.getEntityValues()
                                                .getAsString("_id"))
                                    .build(), cv, null, null);
                     }
                     else {
                        // for cases where visibility is set via app settings

                        String calendarId = mCalendar.getEntityValues()
                              .getAsString("_id");

                        // only change visibility for a single calendar, keep
                        // other states

                        String hiddenCalendars = mPrefs
                              .getString("appHiddenCalendars");

                        // Example: with "3,7" stored, unchecking calendar 9 gives "3,7,9" and
                        // checking 7 gives "3,9". Hiding appends without a presence check, and
                        // remove drops only the first matching entry.
                        ArrayList<String> list = new ArrayList<String>();

                        if (!TextUtils.isEmpty(hiddenCalendars)) {
                           String[] elements = hiddenCalendars.split(",");
                           for (int i = 0; i < elements.length; i++) {
                              list.add(elements[i]);
                           }
                        }

                        if (isChecked) { // make visible
                           if (list.contains(calendarId)) {
                              list.remove(calendarId);
                           }
                        }
                        else { // hide
                           list.add(calendarId);
                        }
                        mPrefs.setString(
                              "appHiddenCalendars",
                              TextUtils.join(",", list));
                     }
                  }
                  else {
                     // Task and note calendars always keep visibility in the PI provider row.
                     cv.put("visible", isChecked ? 1 : 0);
                     mCalendar.getEntityValues().put("visible", isChecked ? 1 : 0);
                     cr.update(
                           PIContract.PICalendars.CONTENT_URI
                                 .buildUpon()
                                 .appendPath(
                                       mCalendar.getEntityValues()
                                             .getAsString("_id"))
                                 .build(), cv, null, null);
                  }
               }

               // Unchecked rows show faded text; setCalendar applies the same rule when binding.
               mName.setTextColor(theme.getColor(isChecked ? ThemePrefs.COLOR_TEXT
                     : ThemePrefs.COLOR_TEXT_FADED));
               mOwner.setTextColor(theme
                     .getColor(isChecked ? ThemePrefs.COLOR_TEXT
                           : ThemePrefs.COLOR_TEXT_FADED));
            }
         });

         mPIDrawable = getResources().getDrawable(R.drawable.icon_pi_online);
         // Both icons are squares 1.25 times the name text size, e.g. 16 px text gives 20 px.
         int dim = (int) (1.25f * mName.getTextSize());
         mPIDrawable.setBounds(0, 0, dim, dim);
         
         mGoogleDrawable = getResources().getDrawable(R.drawable.icon_gtask);
         mGoogleDrawable.setBounds(0, 0, dim, dim);
      }

      /**
       * Binds one entity to the row. In event mode the color comes from CalendarInfoCache; when
       * that gives 0, and always in other modes, the row's calendar_color is used instead.
       */
      public void setCalendar(ParcelableEntity calendar) {
         boolean event = (mMode == MODE_EVENT);

         ContentValues cv = calendar.getEntityValues();

         long calendarId = cv.getAsLong("_id");

         int color = 0;
         if (event) {
            color = CalendarInfoCache.getInstance(getContext()).getColor(
                  calendarId);
         }

         final String colorKey = event ? "calendar_color"
               : "calendar_color";
         if (color == 0 && cv.get(colorKey) != null)
            color = 0xff000000 | cv.getAsInteger(colorKey);

         Drawable colorDrawable = new ColorBadgeDrawable(color, mButtonSize);
         mIcon.setBackgroundDrawable(colorDrawable);

         // mBuilder is reused on every bind, so its text and spans are cleared first.
         mBuilder.clear();
         mBuilder.clearSpans();

         if (event) {
            // Event names start with the icon stored in CalendarInfoCache, converted by
            // emojiToString.
            mBuilder.append(UtilsText.emojiToString(CalendarInfoCache
                  .getInstance(getContext()).getIcon(calendarId)));
         }
         mBuilder.append(cv.getAsString("calendar_displayName"));

         if (event) {
            // A synced calendar gets a trailing service icon: two spaces are added and the image
            // span covers only the last one, leaving a gap after the name. account_type must be
            // non-null here.
            if (cv.getAsString("account_type").equals(
                  PI.PIO_ACCOUNT_TYPE) && !TextUtils.isEmpty(cv.getAsString("_sync_id"))) {
               mBuilder.append(" ");
               mBuilder.append(" ");
               mBuilder.setSpan(new ImageSpan(mPIDrawable, 
                     ImageSpan.ALIGN_BOTTOM), mBuilder.length() - 1,
                     mBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            else if (cv.getAsString("account_type").equals(
                  "net.ixsaza.gcal") && !TextUtils.isEmpty(cv.getAsString("_sync_id"))) {
               mBuilder.append(" ");
               mBuilder.append(" ");
               mBuilder.setSpan(new ImageSpan(mGoogleDrawable, 
                     ImageSpan.ALIGN_BOTTOM), mBuilder.length() - 1,
                     mBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
         }

         mName.setText(mBuilder);

         String owner = cv.getAsString(event ? "ownerAccount"
               : "owner_account");
         // An empty owner becomes the mode's "local" label; an owner ending in
         // "calendar.google.com" is blanked.
         if (TextUtils.isEmpty(owner)) {
            owner = getContext()
                  .getString(
                        mMode == MODE_EVENT ? R.string.label_local_events
                              : (mMode == MODE_TASK ? R.string.label_local_tasks
                                    : R.string.label_local_notes));
         }
         else if (owner != null && owner.endsWith("calendar.google.com")) {
            owner = "";
         }

         // If this id matches the default for the mode, the default label is added after the owner
         // with a comma, or alone when the owner is blank.
         if (mMode == MODE_TASK
               && mPrefs.getLong("defaultTaskCalendar") == calendarId
               || mMode == MODE_NOTE
               && mPrefs.getLong("defaultNoteCalendar") == calendarId
               || mMode == MODE_EVENT
               && mPrefs.getLong("defaultEventCalendar") == calendarId) {
            if (!TextUtils.isEmpty(owner))
               owner += ", ";

            owner += getString(R.string.label_calendar_default);
         }

         mOwner.setText(owner);
         // The owner line is hidden when blank, so a row may show only the name.
         mOwner.setVisibility(TextUtils.isEmpty(owner) ? View.GONE
               : View.VISIBLE);

         // Cleared so the setChecked calls below do not write visibility back.
         mCalendar = null;

         if (event) {
            if (mPrefs.getBoolean("appUseACalVisibility")) {
               mCheck.setChecked(cv.getAsInteger("visible") == 1);
            }
            else {
               String hiddenCalendars = mPrefs
                     .getString("appHiddenCalendars");
               if (TextUtils.isEmpty(hiddenCalendars))
                  mCheck.setChecked(true);
               else {
                  String[] elements = hiddenCalendars.split(",");
                  // Compares the id's string form, e.g. id 7 against "3,7" leaves the box
                  // unchecked.
                  mCheck.setChecked(!Utils.arrayContains(elements, "" + calendarId));
               }
            }
         }
         else {
            mCheck.setChecked(cv.getAsInteger("visible") == 1);
         }

         ThemePrefs theme = ThemePrefs.getInstance(getContext());
         mName.setTextColor(theme
               .getColor(mCheck.isChecked() ? ThemePrefs.COLOR_TEXT
                     : ThemePrefs.COLOR_TEXT_FADED));
         mOwner.setTextColor(theme
               .getColor(mCheck.isChecked() ? ThemePrefs.COLOR_TEXT
                     : ThemePrefs.COLOR_TEXT_FADED));

         // Set last, which turns on writes from the check listener again.
         mCalendar = calendar;
      }

      @Override
      public int[] getMenuLabels() {
         // Labels must stay parallel to getMenuCommands by index.
         return mMode == MODE_EVENT ? new int[] {
               R.string.menu_set_default,
               R.string.menu_edit, R.string.menu_delete }
               : new int[] { R.string.menu_set_default, R.string.menu_set_color };
      }

      @Override
      public int[] getMenuCommands() {
         return mMode == MODE_EVENT ? new int[] { 5000,
               MENU_EDIT_CALENDAR, MENU_DELETE_CALENDAR }
               : new int[] { 5000,
                     MENU_CHANGE_COLOR };
      }

      @Override
      public PopupEngine.MenuListener getMenuListener() {
         return new PopupEngine.BasicMenuListener() {
            @Override
            public void itemSelected(int id) {
               switch (id) {
               case MENU_DELETE_CALENDAR:
                  // Only calendars of the own account type can be deleted. One with a sync id is
                  // refused while a PIO sync account exists; otherwise it is deleted after a
                  // yes/no dialog.
                  final ContentValues cv = mCalendar.getEntityValues();

                  if (cv.getAsString("account_type").equals(
                        PI.PIO_ACCOUNT_TYPE)) {
                     ArrayList<SyncAccount> accounts = SyncPrefs.getInstance(
                           CalendarManagerActivity.this).getAccounts();
                     boolean accountFound = false;
                     for (SyncAccount account : accounts) {
                        if (account.mType == PIContract.PISyncAccounts.TYPE_PIO) {
                           accountFound = true;
                           break;
                        }
                     }
                     if (!TextUtils.isEmpty(cv.getAsString("_sync_id"))
                           && accountFound) {
                        Utils.showOkDialog(getContext(),
                              R.string.title_delete_calendar,
                              R.string.message_cannot_delete_calendar_in_sync);
                        return;
                     }

                     Utils.showYesNoDialog(getContext(),
                           R.string.title_delete_calendar,
                           R.string.message_confirm_calendar_delete,
                           new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog,
                                    int which) {
                                 ContentResolver cr = getContentResolver();
                                 // Deletes the row by _id, then reloads the list.
                                 cr.delete(
                                       PIOwnCalendarContract.Calendars.CONTENT_URI
                                             .buildUpon()
                                             .appendPath(
                                                   cv.getAsString("_id"))
                                             .build(), null, null);
                                 mAdapter.updateList();
                              }
                           });
                  }
                  else {
                     Utils.showOkDialog(getContext(),
                        R.string.title_delete_calendar,
                        R.string.message_cannot_delete_other_calendars);
                  }
                  break;

               case MENU_EDIT_CALENDAR:
                  Intent i = new Intent(CalendarManagerActivity.this,
                        CalendarEditorActivity.class);
                  i.putExtra("rowId",
                        mCalendar.getEntityValues().getAsLong("_id"));
                  // Request 104 returns through onActivityResult, which refreshes the list on OK.
                  // (The activity's own method: a View has a hidden one of the same name.)
                  CalendarManagerActivity.this.startActivityForResult(i, 104);
                  break;

               case MENU_CHANGE_COLOR:
                  // The picker gets the current color and the _id as "cookie"; both return in
                  // onActivityResult as request 107.
                  ContentValues values = mCalendar.getEntityValues();
                  Intent ii = new Intent(CalendarManagerActivity.this,
                        ColorSelectionActivity.class);
                  ii.putExtra("color",
                        values.getAsInteger("calendar_color"));
                  ii.putExtra("cookie",
                        values.getAsString("_id"));
                  CalendarManagerActivity.this.startActivityForResult(ii, 107);
                  break;

               // Saves this id as the default for the mode; the reload shows the default label on
               // the new row.
               case 5000:
                  long calendarId = mCalendar.getEntityValues().getAsLong(
                        "_id");

                  if (mMode == MODE_TASK)
                     mPrefs.setLong("defaultTaskCalendar", calendarId);
                  else if (mMode == MODE_NOTE)
                     mPrefs.setLong("defaultNoteCalendar", calendarId);
                  else if (mMode == MODE_EVENT)
                     mPrefs.setLong("defaultEventCalendar", calendarId);

                  mAdapter.updateList();
                  break;
               }
            }
         };
      }
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Kiwi sees each result first; the activity's own handling runs only when it returns false.
      if (Kiwi.onActivityResult(this, requestCode, resultCode, data) == false) {
         onActivityResultCalendarManagerActivity(requestCode, resultCode, data);
      }
   }
   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Own setup runs before Kiwi.onCreate.
      onCreateCalendarManagerActivity(savedInstanceState);
      Kiwi.onCreate(this, true);
   }
   @Override
   public Dialog onCreateDialog(int id) {
      // A dialog from Kiwi takes precedence; otherwise the base class creates it.
      Dialog dialog = Kiwi.onCreateDialog(this, id);
      return (dialog != null) ? dialog : super.onCreateDialog(id);
   }
   @Override
   public Dialog onCreateDialog(int id, Bundle bundle) {
      Dialog dialog = Kiwi.onCreateDialog(this, id);
      return (dialog != null) ? dialog : super.onCreateDialog(id, bundle);
   }
   @Override
   public void onDestroy() {
      // Each remaining lifecycle call runs the base class first, then Kiwi.
      super.onDestroy();
      Kiwi.onDestroy(this);
   }
   @Override
   public void onPause() {
      super.onPause();
      Kiwi.onPause(this);
   }
   @Override
   public void onResume() {
      super.onResume();
      Kiwi.onResume(this);
   }
   @Override
   public void onStart() {
      super.onStart();
      Kiwi.onStart(this);
   }
   @Override
   public void onStop() {
      super.onStop();
      Kiwi.onStop(this);
   }
}
