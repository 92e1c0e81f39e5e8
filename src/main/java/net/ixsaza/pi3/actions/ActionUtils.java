/*
 * Static helpers behind item actions: they show confirmation and picker dialogs, apply batched
 * content-provider updates, open map, email and attachment screens, and route activity results
 * back to the event, task, note and contact actions. Most pickers follow one pattern. They query a
 * content provider or build a fixed list, fill parallel label, icon and id arrays, and mark the
 * current value through a SimpleIconTextAdapter. On a tap they write the chosen value into a
 * holder the caller supplies, then run the caller's Runnable. Results from editor screens come
 * back through processEdits, which dispatches on the request code. The handlers read the item id
 * from the "cookie" extra, and that id decides whether an event instance or a task is updated.
 */
package net.ixsaza.pi3.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Entity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.ListDialog;
import net.ixsaza.pi3.controls.SimpleIconTextAdapter;
import net.ixsaza.pi3.controls.attachment.AttachmentConfigureActivity;
import net.ixsaza.pi3.controls.drawables.ColorBadgeDrawable;
import net.ixsaza.pi3.controls.drawables.PaddedDrawable;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.mainview.editors.BaseEditorActivity;
import net.ixsaza.pi3.managers.ContextManagerActivity;
import net.ixsaza.pi3.managers.FolderManagerActivity;
import net.ixsaza.pi3.managers.TagManagerActivity;
import net.ixsaza.pi3.prefs.CalendarInfoCache;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

/**
 * Holds no instance state: every method is static, and each dialog keeps its working data in final
 * locals that its listeners capture.
 */
public class ActionUtils {

	/**
	 * Number of day offsets offered on each side of zero in selectNDays, so the list has 100
	 * entries.
	 */
	private static final int DAY_OPTIONS = 50;

	/**
	 * Runs onConfirm at once when confirmSetting names a preference that is false; otherwise it
	 * asks yes or no first. A null confirmSetting always asks and leaves out the "do not show"
	 * checkbox. If the checkbox is ticked, either button turns the preference off, so later calls
	 * skip the dialog. Only Yes runs onConfirm.
	 */
	public static void actionConfirmation(final Context ctx, final String confirmSetting, CharSequence title, CharSequence message, final Runnable onConfirm) {
		final Prefs prefs = Prefs.getInstance(ctx);
		if(confirmSetting == null || prefs.getBoolean(confirmSetting)) {

			final CheckBox checkBox = new CheckBox(ctx);
			checkBox.setText(R.string.label_do_not_show);
			checkBox.setChecked(false);
			checkBox.setBackgroundColor(Color.TRANSPARENT);

			LinearLayout contentLayout = new LinearLayout(ctx);
			int padding = Utils.scale(ctx, 8);
			contentLayout.setPadding(padding, 0, 0, 0);
			contentLayout.addView(checkBox);
			
			AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
			alert.setInverseBackgroundForced(true);
			alert.setTitle(title);
			alert.setMessage(message);
			
			// The checkbox is attached only when there is a preference it could switch off;
			// otherwise it is built but never shown.
			if(confirmSetting != null) alert.setView(contentLayout);
			
			alert.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if(confirmSetting != null && checkBox.isChecked()) saveConfirmStatus(ctx, prefs, confirmSetting);
                        onConfirm.run();
                    }
            });
			
			alert.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	if(confirmSetting != null && checkBox.isChecked()) saveConfirmStatus(ctx, prefs, confirmSetting);
                    }
            });
			
			// The message view can only be looked up after show(). The checkbox then copies its
			// text colours so both texts match in the dialog's theme.
			AlertDialog alertDialog = alert.show();
			
            View view = alertDialog.findViewById(android.R.id.message);
            if(view != null && view instanceof TextView) {
            	TextView msgView = (TextView) view;
            	checkBox.setTextColor(msgView.getTextColors());
            }
        	
		}else{
			onConfirm.run();
		}
	}
	
	/**
	 * Sets the preference to false and then opens a second dialog telling the user the
	 * confirmation is now off. This runs from a button handler, before onConfirm in the Yes case.
	 */
	private static void saveConfirmStatus(Context ctx, Prefs prefs, String confirmSetting) {
    	prefs.setBoolean(confirmSetting, false);
    	
    	AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
    	alert.setInverseBackgroundForced(true);
    	alert.setTitle(R.string.title_confirmation_disabled);
    	alert.setMessage(R.string.message_confirmation_disabled);
    	alert.setPositiveButton(R.string.button_ok, null);
    	alert.show();
	}
	
	/**
	 * Uses the app's own data provider authority for the batch.
	 */
	public static void setMultiple(Activity root, ArrayList<String> ids, Uri uri, ContentValues cv) {
		setMultiple(root, ids, uri, "net.ixsaza.pi3.data", cv);
	}
	
	/**
	 * Builds one update per id by appending the id to uri, e.g. uri ".../tasks" and id "7" give
	 * ".../tasks/7". All updates carry the same ContentValues and go to the resolver as one
	 * applyBatch call. An empty id list returns without touching the resolver. A failing batch is
	 * logged and swallowed, so callers get no error signal.
	 */
	public static void setMultiple(Activity root, ArrayList<String> ids, Uri uri, String authority, ContentValues cv) {
		if(ids.size() == 0) return;
		
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		
		for(String id : ids) {
			ContentProviderOperation cpo = ContentProviderOperation.newUpdate(Uri.withAppendedPath(uri, id))
			.withValues(cv)
			.build();
		
			operationList.add(cpo);
		}

		try {
			root.getContentResolver().applyBatch(authority, operationList);
		}catch(Exception e) {
			PI.log(e);
		}
	}
	
	/**
	 * Removes the "_id" key from the entity's own values and from each sub-value row. Rows without
	 * the key are left as they are.
	 */
	public static void deleteIds(ParcelableEntity model) {
		if(model.getEntityValues().containsKey("_id")) {
			model.getEntityValues().remove("_id");
		}
		
		for(Entity.NamedContentValues ncv : model.getSubValues()) {
			if(ncv.values.containsKey("_id")) {
				ncv.values.remove("_id");
			}
		}
	}
	
	/**
	 * Shows a single-choice list of day offsets from -50 to +50, with no zero entry. The chosen
	 * signed offset goes to onSelect through its cookie before it runs.
	 */
	public static void selectNDays(final Context ctx, final Utils.CookieRunnable onSelect) {
		AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
		alert.setInverseBackgroundForced(true);
		alert.setTitle(R.string.title_move_by);

		final CharSequence[] items = new CharSequence[DAY_OPTIONS * 2];
		final int days[] = new int[DAY_OPTIONS * 2];
		
		// Fills both halves outward from the middle. For i = 0, index 50 gets +1 day and index 49
		// gets "- " plus 1 day. For i = 49, index 99 gets +50 and index 0 gets -50. So the list
		// runs from -50 at the top to +50 at the bottom, and days[] holds the matching signed
		// values.
		for(int i=0; i<DAY_OPTIONS; i++) {
			items[i + DAY_OPTIONS] = UtilsDate.formatIntervalDays(ctx, i + 1);
			items[DAY_OPTIONS - i - 1] = "- " + UtilsDate.formatIntervalDays(ctx, i + 1);
			
			days[i + DAY_OPTIONS] = i + 1;
			days[DAY_OPTIONS - i - 1] = -(i + 1);
		}
		
		// Preselecting index DAY_OPTIONS highlights +1 day. A tap dismisses the dialog first; with
		// a null onSelect the tap only closes it.
		alert.setSingleChoiceItems(items, DAY_OPTIONS, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int item) {
        		dialog.dismiss();
        		
        		if(onSelect != null) {
        			onSelect.setCookie(days[item]);
        			onSelect.run();
        		}
            }
        });
		
		alert.show();			
	}
	
	/**
	 * Multi-select tag picker that edits the caller's selected list directly. Tapping a row
	 * toggles that tag: its id is inserted at the front of the list or removed from it. The dialog
	 * stays open between taps, and onSelect runs only from Done. With no tags, a message is shown
	 * instead of the list.
	 */
	public static void selectTags(final Context ctx, final ArrayList<Long> selected, final Runnable onSelect) {
        ContentResolver cr = ctx.getContentResolver();
        Cursor c = cr.query(PIContract.PITags.CONTENT_URI, new String[]{"_id", "tag_title", "tag_color"}, null, null, "tag_title COLLATE NOCASE");
        // A null cursor means no dialog is shown and onSelect never runs.
        if(c == null) return;
		
        final AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert.setInverseBackgroundForced(true);
        alert.setTitle(R.string.label_tags);
        
        final int count = c.getCount();
        
        if(count != 0) {
	        final CharSequence[] labels = new CharSequence[count];
	        final Drawable[] icons = new Drawable[count];
	        final Long[] ids = new Long[count];
	        final ArrayList<Integer> selectedItems = new ArrayList<Integer>();
	        
	        int position = 0;
			int padding = Utils.scale(ctx, 40);
	        
	        while(c.moveToNext()) {
	        	long id = c.getLong(0);
	        	ids[position] = id;
	        	
	        	labels[position] = c.getString(1);

	        	// Each tag icon is tinted with the value from the tag_color column, and the
	        	// padding keeps the icons aligned.
	        	Drawable res = Utils.getExactColoredIcon(ctx, R.drawable.icon_tag, c.getInt(2));
	        	icons[position] = new PaddedDrawable(res, padding);

	        	// Records list positions, not ids, for tags already in selected; the adapter uses
	        	// these positions to draw the highlights.
	        	if(selected != null && selected.contains(id)) selectedItems.add(position);
	        	
	        	position++;
	        }

	        final SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(ctx, labels, icons);
	        adapter.setSelectedItems(selectedItems);
	        // The single-choice list is used only to receive taps. The checked look comes from
	        // selectedItems, which is toggled here and then redrawn through notifyDataSetChanged.
	        alert.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
	            @Override
				public void onClick(DialogInterface dialog, int item) {
	        		Long id = ids[item];
	        		if(selectedItems.contains(item)) {
	        			// The Long object makes this a remove by value, so the tag id itself is
	        			// taken out of the caller's list.
	        			if(selected != null) selected.remove(id);
	        			// The Integer cast picks remove(Object); without it, remove(int) would
	        			// delete by index and drop the wrong entry.
	        			selectedItems.remove((Integer)item);
	        		}else{
	        			if(selected != null) selected.add(0, id);
	        			selectedItems.add(item);
	        		}

	        		adapter.notifyDataSetChanged();
	            }
	        });
        } else {
        	alert.setMessage(R.string.message_no_tags);
        }
        
        // Every row has been copied into the arrays by now, so the cursor can be closed before the
        // dialog opens.
        c.close();
        
        alert.setPositiveButton(R.string.button_done, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) {
        		dialog.dismiss();
        		onSelect.run();
            }
        });

        // Opens the tag manager. The button closes this picker, and nothing here reloads or
        // reopens it.
        alert.setNeutralButton(R.string.button_manage, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(ctx, TagManagerActivity.class);
				i.putExtra("mode", 0);
				ctx.startActivity(i);
            }
        });
        
        alert.show();
	}
	
	/**
	 * Single-choice picker over one account's contexts, with a "none" entry at position 0 that
	 * maps to id 0. A tap writes the id into selected, closes the dialog and runs onSelect.
	 */
	public static void selectContext(final Context ctx, final long accountId, final Utils.LongArg selected, final Runnable onSelect) {
        ContentResolver cr = ctx.getContentResolver();
        Cursor c = cr.query(PIContract.PIContexts.CONTENT_URI, new String[]{"_id", "context_title"}, "context_account_id=" + accountId, null, "context_title COLLATE NOCASE");
        if(c == null) return;
        
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert.setInverseBackgroundForced(true);
        alert.setTitle(R.string.label_context);
        
        int count = c.getCount();
        // The arrays are one longer than the cursor to make room for "none". For example, three
        // contexts give positions 0 to 3: id 0 first, then the three rows in title order.
        CharSequence[] labels = new CharSequence[count + 1];
        final Drawable[] icons = new Drawable[count + 1];
        final Long[] ids = new Long[count + 1];
        int position = 0;
        // Stays -1 when no queried row's id equals the current value, and then nothing is
        // highlighted.
        int itemPos = -1;
		int padding = Utils.scale(ctx, 40);
        
        ids[position] = 0l;
        labels[position] = ctx.getString(R.string.label_none);
        // A padded drawable with no image keeps the "none" label indented like the rows that have
        // icons.
        icons[position] = new PaddedDrawable(null, padding);
        position++;
        
        while(c.moveToNext()) {
        	long id = c.getLong(0);
        	ids[position] = id;
        	
        	labels[position] = c.getString(1);

        	Drawable res = Utils.getColoredIcon(ctx, R.drawable.icon_context);
        	icons[position] = new PaddedDrawable(res, padding);

        	if(selected != null && selected.getValue() == id) itemPos = position;
        	position++;
        }
        
        SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(ctx, labels, icons);
        adapter.setSelectedItem(itemPos);
        alert.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int item) {
        		long id = ids[item];
        		if(selected != null) selected.setValue(id);
        		
        		dialog.dismiss();
        		if(onSelect != null) onSelect.run();
            }
        });

        c.close();

        alert.setNeutralButton(R.string.button_manage, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(ctx, ContextManagerActivity.class);
				i.putExtra("mode", 0);
				ctx.startActivity(i);
            }
        });
        
        alert.show();
	}
	
	/**
	 * Works the same way as selectContext, over the folders of the given account, with a Manage
	 * button that opens the folder manager.
	 */
	public static void selectFolder(final Context ctx, final long accountId, final Utils.LongArg selected, final Runnable onSelect) {
        ContentResolver cr = ctx.getContentResolver();
        Cursor c = cr.query(PIContract.PIFolders.CONTENT_URI, new String[]{"_id", "folder_title"}, "folder_account_id=" + accountId, null, "folder_title COLLATE NOCASE");
        if(c == null) return;
        
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert.setInverseBackgroundForced(true);
        alert.setTitle(R.string.label_folder);
        
        int count = c.getCount();
        CharSequence[] labels = new CharSequence[count + 1];
        final Drawable[] icons = new Drawable[count + 1];
        final Long[] ids = new Long[count + 1];
        int position = 0;
        int itemPos = -1;
		int padding = Utils.scale(ctx, 40);
        
        ids[position] = 0l;
        labels[position] = ctx.getString(R.string.label_none);
        icons[position] = new PaddedDrawable(null, padding);
        position++;
        
        while(c.moveToNext()) {
        	long id = c.getLong(0);
        	ids[position] = id;
        	
        	labels[position] = c.getString(1);

        	Drawable res = Utils.getColoredIcon(ctx, R.drawable.icon_folder);
        	icons[position] = new PaddedDrawable(res, padding);

        	if(selected != null && selected.getValue() == id) {
        		itemPos = position;
        	}
        	position++;
        }
        
        SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(ctx, labels, icons);
        adapter.setSelectedItem(itemPos);
        alert.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int item) {
        		long id = ids[item];
        		if(selected != null) selected.setValue(id);
        		
        		dialog.dismiss();
        		if(onSelect != null) onSelect.run();
            }
        });

        c.close();

        alert.setNeutralButton(R.string.button_manage, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(ctx, FolderManagerActivity.class);
				i.putExtra("mode", 0);
				ctx.startActivity(i);
            }
        });
        
        alert.show();
	}
	
	/**
	 * Lists possible parent tasks: tasks in the given calendar with completed=0 and parentId=0
	 * whose ids are not in excludeIds, sorted by title, plus "none" (id 0) at the top. Unlike the
	 * context and folder pickers, it has no Manage button.
	 */
	public static void selectParent(Context ctx, ArrayList<String> excludeIds, long calendarId, final Utils.LongArg selected, final Runnable onSelect) {
        ContentResolver cr = ctx.getContentResolver();
        // excludeIds is joined into the NOT IN clause; for example, ["5", "9"] gives "_id NOT IN
        // (5,9)".
        Cursor c = cr.query(PIContract.PITasks.CONTENT_URI, new String[]{"_id", "title"}, 
        		"calendar_id="+calendarId + 
        		" AND completed=0" +
            	" AND parentId=0" +
            	" AND _id NOT IN (" + TextUtils.join(",", excludeIds) + ")",
	    null, "title COLLATE NOCASE");
        if(c == null) return;
        
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert.setInverseBackgroundForced(true);
        alert.setTitle(R.string.label_parent);
        
        int count = c.getCount();
        CharSequence[] labels = new CharSequence[count + 1];
        final Drawable[] icons = new Drawable[count + 1];
        final Long[] ids = new Long[count + 1];
        int position = 0;
        int itemPos = -1;
		int padding = Utils.scale(ctx, 40);
        
        ids[position] = 0l;
        labels[position] = ctx.getString(R.string.label_none);
        icons[position] = new PaddedDrawable(null, padding);
        position++;
        
        while(c.moveToNext()) {
        	long id = c.getLong(0);
        	ids[position] = id;
        	
        	labels[position] = c.getString(1);

        	Drawable res = Utils.getColoredIcon(ctx, R.drawable.icon_task);
        	icons[position] = new PaddedDrawable(res, padding);

        	if(selected != null && selected.getValue() == id) itemPos = position;
        	position++;
        }
        
        SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(ctx, labels, icons);
        adapter.setSelectedItem(itemPos);
        alert.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int item) {
        		long id = ids[item];
        		if(selected != null) selected.setValue(id);

        		dialog.dismiss();
        		if(onSelect != null) onSelect.run();
            }
        });

        c.close();

        alert.show();
	}
	
	/**
	 * Lists the calendars of the given type that BaseEditorActivity.loadCalendars returns, each
	 * with a colour badge instead of an icon. The value written back is the row's "rowId". An
	 * empty result shows no dialog, and there is no "none" row.
	 */
	public static void selectAccount(final Context ctx, final int calendarType, final Utils.LongArg selected, final Runnable onSelect) {
        ArrayList<ContentValues> calendars = BaseEditorActivity.loadCalendars(ctx.getContentResolver(), calendarType);
        if(calendars.size() == 0) return;
        
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert.setInverseBackgroundForced(true);
        alert.setTitle(R.string.label_account);
        
        int count = calendars.size();
        CharSequence[] labels = new CharSequence[count];
        final Drawable[] icons = new Drawable[count];
        final Long[] ids = new Long[count];
        int position = 0;
        int itemPos = -1;
		int padding = Utils.scale(ctx, 40);
        
        for(ContentValues cv : calendars) {
        	// Each ContentValues row supplies "rowId" as the id, "value" as the label and "color"
        	// for the badge.
        	long id = cv.getAsLong("rowId");
        	ids[position] = id;
        	
        	labels[position] = cv.getAsString("value");

        	Drawable res = new ColorBadgeDrawable(cv.getAsInteger("color"), padding);
        	icons[position] = res;

        	if(selected != null && selected.getValue() == id) itemPos = position; 
        	position++;
        }
        
        SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(ctx, labels, icons);
        adapter.setSelectedItem(itemPos);
        alert.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int item) {
        		long id = ids[item];
        		if(selected != null) selected.setValue(id);
        		
        		dialog.dismiss();
        		if(onSelect != null) onSelect.run();
            }
        });

        alert.show();
	}
	
	/**
	 * Offers the first 11 entries of ModelTask's action labels and icons. The list position is the
	 * stored value, so tapping position i stores i, and a current value i highlights position i.
	 */
	public static void selectAction(final Context ctx, final Utils.IntegerArg selected, final Runnable onSelect) {
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert.setInverseBackgroundForced(true);
        alert.setTitle(R.string.label_action);
        
        CharSequence[] labels = new CharSequence[11];
        final Drawable[] icons = new Drawable[11];
        int itemPos = -1;
		int padding = Utils.scale(ctx, 40);
        
        for(int i=0; i<11; i++) {
        	labels[i] = ctx.getString(ModelTask.LABELS_ACTION[i]);

        	Drawable res = Utils.getColoredIcon(ctx, ModelTask.ICONS_ACTION[i]);
        	icons[i] = new PaddedDrawable(res, padding);

    		if(selected != null && selected.getValue() == i) {
    			itemPos = i;
    		}
        }
        
        SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(ctx, labels, icons);
        adapter.setSelectedItem(itemPos);
        alert.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int item) {
        		if(selected != null) selected.setValue(item);

        		dialog.dismiss();
        		if(onSelect != null) onSelect.run();
            }
        });
        
        alert.show();
	}
	
	/**
	 * Importance values in display order. A list position maps to a value: position 0 stores 0,
	 * position 1 stores 4 and position 4 stores 1.
	 */
	public static final int[] IMPORTANCES = {0, 4, 3, 2, 1};
	
	public static void selectImportance(final Context ctx, final Utils.IntegerArg selected, final Runnable onSelect) {
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert.setInverseBackgroundForced(true);
        alert.setTitle(R.string.label_importance);
        
        CharSequence[] labels = new CharSequence[IMPORTANCES.length];
        final Drawable[] icons = new Drawable[IMPORTANCES.length];
        int itemPos = -1;
		int padding = Utils.scale(ctx, 40);
        
        ThemePrefs theme = ThemePrefs.getInstance(ctx);
        
        // Labels and colours are looked up by the value r, but the highlight is set by the
        // position i. So a current value of 3 highlights position 2.
        for(int i=0; i<IMPORTANCES.length; i++) {
        	int r = IMPORTANCES[i];
        	labels[i] = ctx.getString(ModelTask.LABELS_IMPORTANCE[r]);
        	
        	Drawable res = new ColorBadgeDrawable(ModelTask.getImportanceColor(theme, r), padding);
        	icons[i] = res;

    		if(selected != null && selected.getValue() == r) {
    			itemPos = i;
    		}
        }
        
        SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(ctx, labels, icons);
        adapter.setSelectedItem(itemPos);
        alert.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int item) {
        		// Converts the tapped position back to its importance value through the same
        		// table.
        		if(selected != null) selected.setValue(IMPORTANCES[item]);

        		dialog.dismiss();
        		if(onSelect != null) onSelect.run();
            }
        });
        
        alert.show();
	}
	
	/**
	 * Offers "none" and then the letters A to Z. The stored value is the list position: 0 means
	 * none, 1 means A and 26 means Z. The current value is used directly as the highlight
	 * position.
	 */
	public static void selectImportanceLetter(final Context ctx, final Utils.IntegerArg selected, final Runnable onSelect) {
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert.setInverseBackgroundForced(true);
        alert.setTitle(R.string.label_importance);
        
        int itemCount = 0;
        int itemPos = -1;
        if(selected != null) itemPos = selected.getValue();
        
        // One "none" entry plus 'Z' - 'A' + 1 = 26 letters makes 27 labels.
        CharSequence[] labels = new CharSequence[1 + ('Z' - 'A' + 1)];
        labels[itemCount++] = ctx.getString(R.string.label_none);

        for(char i='A'; i<='Z'; i++) {
        	labels[itemCount++] = String.valueOf(i);
        }

        // Passing null icons gives text-only rows.
        SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(ctx, labels, null);
        adapter.setSelectedItem(itemPos);
        alert.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int item) {
        		if(selected != null) selected.setValue(item);

        		dialog.dismiss();
        		if(onSelect != null) onSelect.run();
            }
        });
        
        alert.show();
	}
	
	/**
	 * Same scheme with numbers: 100 entries, with position 0 for "none" and positions 1 to 99
	 * showing and storing the same number.
	 */
	public static void selectImportanceDigit(final Context ctx, final Utils.IntegerArg selected, final Runnable onSelect) {
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert.setInverseBackgroundForced(true);
        alert.setTitle(R.string.label_importance);
        
        int itemCount = 0;
        int itemPos = -1;
        if(selected != null) itemPos = selected.getValue();
        
        CharSequence[] labels = new CharSequence[1 + 99];
        labels[itemCount++] = ctx.getString(R.string.label_none);

        for(int i=1; i<=99; i++) {
        	labels[itemCount++] = String.valueOf(i);
        }
        
        SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(ctx, labels, null);
        adapter.setSelectedItem(itemPos);
        alert.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int item) {
        		if(selected != null) selected.setValue(item);

        		dialog.dismiss();
        		if(onSelect != null) onSelect.run();
            }
        });
        
        alert.show();
	}
	
	/**
	 * Calendar picker that hides hidden calendars unless the show-hidden preference is on. The
	 * negative button flips that preference and calls this method again, so the list is queried
	 * anew under the new setting.
	 */
	public static void selectCalendar(final Context ctx, final Utils.LongArg selected, final Runnable onSelect) {
        ContentResolver cr = ctx.getContentResolver();
        

        boolean showHidden = Prefs.getInstance(ctx).getBoolean("appShowHiddenCalendars");
        String selection = null;
        // Two hiding schemes are used: the provider's visible flag, or a comma-separated id list
        // stored in preferences. Both append "OR _id=" with the current value, so the selected
        // calendar stays in the list even when it is hidden. With no stored list the selection
        // stays null, and every calendar is returned.
        if(!showHidden) {
        	if(Prefs.getInstance(ctx).getBoolean("appUseACalVisibility")) {
    			// Take visibility from Calendar
        		selection = " visible=1 OR _id=" + selected.getValue();
        	} else {        	
	        	String hiddenCalendars = Prefs.getInstance(ctx).getString("appHiddenCalendars");
	    		if(!TextUtils.isEmpty(hiddenCalendars)) {
	        		selection = " _id NOT IN (" + hiddenCalendars + ") OR _id=" + selected.getValue();
	    		}
        	}
    	}
	
        Cursor c = cr.query(PIOwnCalendarContract.Calendars.CONTENT_URI, new String[]{"_id", "calendar_displayName", "calendar_color", "ownerAccount"}, 
        		selection, null, "calendar_displayName COLLATE NOCASE");
        if(c == null) return;
        // An empty result closes the cursor and shows no dialog.
        if(c.getCount() == 0) {
        	c.close();
        	return;
        }
		
        final AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert.setInverseBackgroundForced(true);
        alert.setTitle(R.string.label_calendar);
        
        final int count = c.getCount();
        
        final CharSequence[] labels = new CharSequence[count];
        final Drawable[] icons = new Drawable[count];
        final Long[] ids = new Long[count];
        int position = 0;
        int itemPos = -1;
		int padding = Utils.scale(ctx, 40);
        
        while(c.moveToNext()) {
        	String title = c.getString(1);
        	String ownerAccount = c.getString(3);
        	// Adds the owner account when it differs from the display name; for example, "Work"
        	// owned by "team" becomes "Work (team)". A missing name or owner leaves the label
        	// unchanged.
        	if(!TextUtils.isEmpty(title) && !TextUtils.isEmpty(ownerAccount) &&
        			!title.equals(ownerAccount)) {
	        	title += " (" + ownerAccount + ")";
        	}
        	long id = c.getLong(0);
        	ids[position] = id;
        	
        	labels[position] = title;
        	
        	
        	// A colour from CalendarInfoCache comes first, with 0 meaning unset. The fallback is
        	// the provider colour with the alpha byte forced opaque: 0x3366cc becomes 0xff3366cc.
        	// If both are missing, the badge gets 0.
        	int light = CalendarInfoCache.getInstance(ctx).getColor(id);
        	if(light == 0 && !c.isNull(2)) light = 0xff000000 | c.getInt(2); 
        	Drawable res = new ColorBadgeDrawable(light, padding);
        	icons[position] = res;

        	if(selected != null && selected.getValue() == id) {
        		itemPos = position;
        	}
        	position++;
        }
        c.close();

        final SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(ctx, labels, icons);
        adapter.setSelectedItem(itemPos);
        alert.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int item) {
        		long id = ids[item];
        		if(selected != null) selected.setValue(id);
        		
        		dialog.dismiss();
        		if(onSelect != null) onSelect.run();
            }
        });
        // The label shows the action the button will take, which is the opposite of the current
        // state. The button closes this dialog, and the recursive call opens a fresh one with the
        // same holder and callback.
        alert.setNegativeButton(showHidden ? R.string.button_hide_hidden : R.string.button_show_hidden, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) {
        		Prefs prefs = Prefs.getInstance(ctx);
        		prefs.setBoolean("appShowHiddenCalendars", !prefs.getBoolean("appShowHiddenCalendars"));
        		selectCalendar(ctx, selected, onSelect);
            }
        });
        
        alert.show();
	}

	/**
	 * Handles a date-picker result. Mode 0 treats "cookie" as an event instance id and passes the
	 * start, end and all-day flag. Mode 1 parses it as a numeric task id and passes two dates,
	 * each with its own time flag. Any other mode is ignored.
	 */
	public static void processSelectDate(Activity activity, Bundle extras) {
		int mode = extras.getInt("mode");
		String uid = extras.getString("cookie");
		if(mode == 0) {
			ModelInstance model = ModelInstance.getInstanceById(activity, uid);
			ActionEvent.editDate(activity, model, extras.getLong("date1"), extras.getLong("date2"), extras.getBoolean("allDay"));
		}else if(mode == 1) {
			ActionTask.editDate(activity, Long.parseLong(uid), extras.getLong("date1"), extras.getLong("date2"), extras.getBoolean("time1"), extras.getBoolean("time2"));
		}
	}
	
	/**
	 * Routes an edited location list by the kind of id in "cookie". Instance ids go to the event
	 * action. Anything else is parsed as a numeric task id, and the task is loaded before its
	 * locations are replaced. A cookie that is neither an instance id nor a number makes
	 * Long.parseLong throw NumberFormatException.
	 */
	public static void processEditLocation(Activity activity, Bundle extras) {
		ArrayList<ContentValues> locations = extras.getParcelableArrayList("list");
		String uid = extras.getString("cookie");
		if(ModelInstance.isInstanceId(uid)) {
			ModelInstance model = ModelInstance.getInstanceById(activity, uid);
			ActionEvent.editLocations(activity, model, locations);
		}else{
			ModelTask model = (ModelTask) ModelTask.loadTask(activity, Long.parseLong(uid));
			ActionTask.editLocations(activity, model, locations);
		}
	}
	
	/**
	 * Uses the same routing as processEditLocation, for the alarm list.
	 */
	public static void processEditAlarm(Activity activity, Bundle extras) {
		ArrayList<ContentValues> alarms = extras.getParcelableArrayList("list");
		String uid = extras.getString("cookie");
		if(ModelInstance.isInstanceId(uid)) {
			ModelInstance model = ModelInstance.getInstanceById(activity, uid);
			ActionEvent.editAlarms(activity, model, alarms);
		}else{
			ModelTask model = (ModelTask) ModelTask.loadTask(activity, Long.parseLong(uid));
			ActionTask.editAlarms(activity, model, alarms);
		}
	}
	
	/**
	 * Only event instances are handled, so a task id in "cookie" leaves the attendee list unused.
	 */
	public static void processEditAttendees(Activity activity, Bundle extras) {
		ArrayList<ContentValues> attendees = extras.getParcelableArrayList("list");
		String uid = extras.getString("cookie");
		if(ModelInstance.isInstanceId(uid)) {
			ModelInstance model = ModelInstance.getInstanceById(activity, uid);
			ActionEvent.editAttendees(activity, model, attendees);
		}
	}

	/**
	 * In the task branch, the parsed id is passed straight to the task action without loading the
	 * task here.
	 */
	public static void processEditRecurrence(Activity activity, Bundle extras) {
		String rrule = extras.getString("rule");
		String uid = extras.getString("cookie");
		if(ModelInstance.isInstanceId(uid)) {
			ModelInstance model = ModelInstance.getInstanceById(activity, uid);
			ActionEvent.editRecurrence(activity, model, rrule);
		}else{
			ActionTask.editRecurrence(activity, Long.parseLong(uid), rrule);
		}
	}
	
	/**
	 * mode is the request code: 135 edits a task title, 134 an event instance and 136 a note. The
	 * new text is always read from the "note" extra; unknown modes do nothing.
	 */
	public static void processEditTitle(Activity activity, Bundle extras, int mode) {
		String title = extras.getString("note");
		String uid = extras.getString("cookie");
		switch(mode) {
		case 135:
			ActionTask.editTitle(activity, Long.parseLong(uid), title);
			break;
		case 134:
			ModelInstance model = ModelInstance.getInstanceById(activity, uid);
			ActionEvent.editTitle(activity, model, title);
			break;
		case 136:
			ActionNote.editTitle(activity, Long.parseLong(uid), title);
			break;
		}
	}
	
	/**
	 * The request code picks the target: 140 is an event instance, 141 a task, 142 a note and 143
	 * a contact. The last three parse "cookie" as a numeric id.
	 */
	public static void processEditNote(Activity activity, Bundle extras, int mode) {
		String note = extras.getString("note");
		String uid = extras.getString("cookie");
		switch(mode) {
		case 140:
			ModelInstance model = ModelInstance.getInstanceById(activity, uid);
			ActionEvent.editNote(activity, model, note);
			break;
		case 141:
			ActionTask.editNote(activity, Long.parseLong(uid), note);
			break;
		case 142:
			ActionNote.editNote(activity, Long.parseLong(uid), note);
			break;
		case 143:
			ActionContact.editNote(activity, Long.parseLong(uid), note);
			break;
		}
	}

	/**
	 * With one location the map opens directly. With several, a chooser lists their titles, all
	 * sharing one icon, and opens the tapped location. An empty list does nothing.
	 */
	public static void showOnMap(final Activity root, final ArrayList<ContentValues> locations) {
		if(locations.size() == 0) {
			return;
		}else if(locations.size() == 1) {
			showOnMap(root, locations.get(0));
		}else{
			CharSequence[] items = new CharSequence[locations.size()];
			Drawable[] icons = new Drawable[locations.size()];
			
			int i=0;
			Drawable icon = Utils.getColoredIcon(root, R.drawable.icon_location);
			for(ContentValues cv : locations) {
				icons[i] = icon;
				items[i++] = cv.getAsString("title");
			}
			
			ListDialog.simpleSelectItem(root, R.string.title_select_location, 0, items, icons, new ListDialog.OnItemSelected() {
				@Override
				public void onItemSelected(int constant) {
					showOnMap(root, locations.get(constant));
				}
			});
		}
	}
	
	/**
	 * Only the location's "title" value is used as the map query.
	 */
	public static void showOnMap(Activity root, ContentValues location) {
		showOnMap(root, location.getAsString("title"));
	}
	
	/**
	 * Builds a geo URI centred on 0,0 with the URL-encoded text as the search query; for example,
	 * "Main St 5" becomes "geo:0,0?q=Main+St+5". Any failure, including no app that handles the
	 * intent, is ignored silently.
	 */
	public static void showOnMap(Activity root, String location) {
		try {
			root.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + URLEncoder.encode(location, "UTF8"))));
		}catch(Exception e) {}
	}
	
	/**
	 * Opens the attachment editor for the entity's attachment rows, passing uid as the "cookie"
	 * extra, the same key the process methods read. reqCode comes back to the caller's result
	 * handler and picks the target in processEditAttachments.
	 */
	public static void editAttachments(Activity root, ParcelableEntity entity, String uid, int reqCode) {
		ArrayList<ContentValues> attachmentCV = entity.getSubValues(PIContract.PIAttachments.CONTENT_URI);
		
		// Each row with a non-empty contact_id gets that contact's vCard under
		// "virtualContactVCard" before it is sent to the editor.
		for(ContentValues cv : attachmentCV) {
			String contactIdS = cv.getAsString("contact_id");
			if(!TextUtils.isEmpty(contactIdS)) {
				ParcelableEntity contact = PIContractUtils.getContact(root, Long.parseLong(contactIdS));
				cv.put("virtualContactVCard", contact.getEntityValues().getAsString("vcard"));
			}
		}		

		Intent i = new Intent(root, AttachmentConfigureActivity.class);
		i.putParcelableArrayListExtra("list", attachmentCV);
		i.putExtra("cookie", uid);
		root.startActivityForResult(i, reqCode);
	}
	
	/**
	 * The request code picks the target: 150 is an event instance, 151 a task and 152 a note.
	 */
	public static void processEditAttachments(Activity activity, Bundle extras, int mode) {
		ArrayList<ContentValues> attachments = extras.getParcelableArrayList("list");
		String uid = extras.getString("cookie");
		switch(mode) {
		case 150:
			ModelInstance model = ModelInstance.getInstanceById(activity, uid);
			ActionEvent.editAttachments(activity, model, attachments);
			break;
		case 151:
			ActionTask.editAttachments(activity, Long.parseLong(uid), attachments);
			break;
		case 152:
			ActionNote.editAttachments(activity, Long.parseLong(uid), attachments);
			break;
		}
	}
	
	/**
	 * Sends plain text to the given addresses through ACTION_SEND, leaving out an empty subject.
	 * If starting the intent throws, for example because no app can take it, an error dialog is
	 * shown instead.
	 */
	public static void sendEmail(Activity root, ArrayList<String> emails, String subject, String text) {
		try {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			// EXTRA_TEXT starts as an empty string, so the extra is present even when text is
			// empty; a non-empty text overwrites it below.
			sendIntent.putExtra(Intent.EXTRA_TEXT, "");
			sendIntent.putExtra(Intent.EXTRA_EMAIL, Utils.toArrayString(emails));
			if(!TextUtils.isEmpty(subject)) sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			if(!TextUtils.isEmpty(text)) sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			root.startActivity(sendIntent);
		}catch(Exception e) {
			Utils.showOkDialog(root, R.string.title_no_email_app, R.string.message_no_email_app);
		}
	}
	
	/**
	 * Variant without recipients: the subject and text extras are always put, even when they are
	 * null or empty.
	 */
	public static void sendEmail(Activity root, String subject, String text) {
		try {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			root.startActivity(sendIntent);
		}catch(Exception e) {
			Utils.showOkDialog(root, R.string.title_no_email_app, R.string.message_no_email_app);
		}
	}
	
	/**
	 * Multi-select over the addresses, with none preselected. Done sends to the ticked addresses
	 * in the order they were ticked, because selectedItems appends on each tap. With nothing
	 * ticked, the email intent still starts, with an empty recipient list.
	 */
	public static void selectAndSendEmail(final Activity root, final ArrayList<String> emails, final String subject, final String text) {
	
		final AlertDialog.Builder alert = new AlertDialog.Builder(root);
		alert.setInverseBackgroundForced(true);
		alert.setTitle(R.string.title_select_addresses);
		
		final CharSequence[] labels = new CharSequence[emails.size()];
        final Drawable[] icons = new Drawable[emails.size()];
        final ArrayList<Integer> selectedItems = new ArrayList<Integer>();
        
		int padding = Utils.scale(root, 40);
        
        for(int i=0; i<emails.size(); i++) {
        	labels[i] = emails.get(i);
        	
        	Drawable res = Utils.getColoredIcon(root, R.drawable.icon_email);
        	icons[i] = new PaddedDrawable(res, padding);
        }
        
        final SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(root, labels, icons);
        adapter.setSelectedItems(selectedItems);
        alert.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int index) {
        		if(selectedItems.contains(index)) {
        			// The Integer cast removes the tapped position by value rather than by index.
        			selectedItems.remove((Integer)index);
        		}else{
        			selectedItems.add(index);
        		}
        		
        		adapter.notifyDataSetChanged();
            }
        });
        
        alert.setPositiveButton(R.string.button_done, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) {
        		dialog.dismiss();
        		ArrayList<String> selectedEmails = new ArrayList<String>();
        		for(Integer i : selectedItems) selectedEmails.add(emails.get(i));
        		
        		ActionUtils.sendEmail(root, selectedEmails, subject, text);
            }
        });
        
        alert.show();
	}

	/**
	 * Asks whether to create an event or a task for the given day and starts the matching action.
	 * Index 0 is event, and any other index is task.
	 */
	public static void newItem(final Activity activity, final int day) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setInverseBackgroundForced(true);
		alert.setTitle(R.string.menu_new_item);
		alert.setItems(UtilsText.getStringArray(activity, new int[]{R.string.label_event, R.string.label_task}), new DialogInterface.OnClickListener() {
		    @Override
			public void onClick(DialogInterface dialog, int which) {
		    	if(which == 0) {
		    		ActionEvent.newEvent(activity, day);
		    	}else{
		    		ActionTask.newTask(activity, day);
		    	}
		    }
		});
		alert.show();
	}

	/**
	 * Entry point for activity results. It dispatches on the request code to the matching handler
	 * and returns true for a recognised code, false otherwise. resultCode is not checked here. For
	 * any recognised code, data must be non-null, because its extras are read.
	 */
	public static boolean processEdits(Activity activity, Intent data, int requestCode, int resultCode) {
		boolean retVal = true;
		switch(requestCode) {
			case 112:
				processSelectDate(activity, data.getExtras());
				break;
			case 113:
				processEditRecurrence(activity, data.getExtras());
				break;
			case 116:
				processEditAlarm(activity, data.getExtras());
				break;
			case 126:
				ActionContact.editData(activity, data.getExtras());
				break;
			case 130:
				processEditAttendees(activity, data.getExtras());
				break;
			case 132:
				processEditLocation(activity, data.getExtras());
				break;
			// Title, note and attachment codes are passed on unchanged as the mode parameter,
			// which then picks the target type.
			case 134:
			case 135:
			case 136:
				processEditTitle(activity, data.getExtras(), requestCode);
				break;
			case 140:
			case 141:
			case 142:
			case 143:
				processEditNote(activity, data.getExtras(), requestCode);
				break;
			case 150:
			case 151:
			case 152:
				processEditAttachments(activity, data.getExtras(), requestCode);
				break;
			case 160:
				ActionEvent.processEditColor(activity, data.getExtras());
				break;
			case 161:
				ActionEvent.processEditIcon(activity, data.getExtras());
				break;
			case 162:
				ActionTask.processEditColor(activity, data.getExtras());
				break;
			case 163:
				ActionTask.processEditIcon(activity, data.getExtras());
				break;
			case 500:
				ActionEvent.processMove(activity, data.getExtras());
				break;
			case 501:
				ActionTask.processMove(activity, data.getExtras());
				break;
			case 502:
				ActionNote.processPin(activity, data.getExtras());
				break;
			default:
				retVal = false;
				break;
		}
		return retVal;
	}
}
