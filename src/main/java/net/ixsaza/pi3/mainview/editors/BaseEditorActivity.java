/*
 * Builds the base screen for editing one entity, such as a task or an event, which lives in a
 * BaseEditorAdapter. The inherited list view is swapped for a scrolling vertical layout with one
 * view per adapter field, and cancel and done buttons are added. Saving always passes through
 * saveAndClose, then the subclass's verify, then continueSaveAndClose, then the subclass's doSave.
 * Back press compares the current entity with mInitialEntity to decide whether to ask before
 * discarding. The rest are shared helpers: pick lists of calendars, provider operations that sync
 * locations and attachments, templates, contact vCard attachments, and copying fields between a
 * task model and an event model.
 */
package net.ixsaza.pi3.mainview.editors;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Entity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.vcard.VCardComposer;

import java.util.ArrayList;
import java.util.TimeZone;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionEvent;
import net.ixsaza.pi3.actions.ActionTask;
import net.ixsaza.pi3.actions.ActionUtils;
import net.ixsaza.pi3.controls.ActionBarEx;
import net.ixsaza.pi3.controls.ListDialog;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.ActionBarListActivity;
import net.ixsaza.pi3.controls.activities.FieldListEditActivity;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsRRule;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

/**
 * Subclasses supply initAdapter, which must assign mAdapter, plus verify and doSave. Most methods
 * read mAdapter, so it has to exist before initViews, back press or state saving run.
 */
public abstract class BaseEditorActivity extends ActionBarListActivity 
{
	// ------- Constants and attributes -------
	protected BaseEditorAdapter mAdapter;
	/**
	 * Sets RESULT_OK and closes without calling doSave, for callers that have already stored their
	 * changes.
	 */
	protected Runnable mOkCloseRunnable = new Runnable() { public void run() { setResult(RESULT_OK); finish(); } };
	/**
	 * Holds one view per adapter field, in field order, plus a separator after each field when
	 * initViews(true) was used.
	 */
	LinearLayout mParent;
	// children of mParent per field: 2 when initViews put a separator after each field
	int mChildStep = 1;
	/**
	 * Wraps mParent so a long form can scroll.
	 */
	ScrollView mScroller;
	ParcelableEntity mInitialEntity; // used to detect model change & ask for save
	/**
	 * Set on the first call to continueSaveAndClose so doSave runs at most once per activity
	 * instance, even after a double tap or a confirm dialog.
	 */
	boolean mSaveStarted;

	/**
	 * Also called again on state restore and after the field-list editor returns, each time with
	 * the entity to show, so implementations must rebuild mAdapter from the entity they are given.
	 */
	protected abstract void initAdapter(ParcelableEntity mod);

	@Override
	protected PopupEngine.MenuListener prepareMenuListener() { return new PopupEngine.BasicMenuListener(); }
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // A freshly created instance must be able to save again.
        mSaveStarted = false;
        
		// create & replace views
		mScroller = new ScrollView(this);
		mParent = new LinearLayout(this);
		mParent.setOrientation(LinearLayout.VERTICAL);						

		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// Anchors the scroller below the sibling whose id is 10000 and stretches it down to the
		// container's bottom.
		p.addRule(RelativeLayout.BELOW, 10000);
		p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mScroller.setLayoutParams(p);
		
		mScroller.setBackgroundColor(ThemePrefs.getInstance(this).getColor(ThemePrefs.COLOR_BG_MAIN));			
		mParent.setBackgroundColor(Color.TRANSPARENT);
		
		mContainer.addView(mScroller);
		mScroller.addView(mParent);
		// Fields are real views inside mScroller, so the list view stays hidden.
		mListView.setVisibility(View.GONE);
		
		// buttons & header
		ActionBarEx.BarButton b;
		b = mActionBar.getTextButton(true, R.string.button_cancel, R.drawable.btn_cancel,
				new View.OnClickListener() { @Override public void onClick(View v) { setResult(RESULT_CANCELED);	finish(); } });
		mActionBar.addButton(b);
		b = mActionBar.getTextButton(true, R.string.button_done, R.drawable.btn_finish,
				new View.OnClickListener() { @Override public void onClick(View v) { v.setEnabled(false); saveAndClose(); v.setEnabled(true); } });
		mActionBar.addButton(b);
		
		// The landscape padding value the bar returns is reused, tripled, as the form's side
		// margins.
		int space = mActionBar.enableLandscapePadding(true);
		mActionBar.enableMenuLandscapePadding(true);
		mParent.setPadding(space * 3, 0, space * 3, 0);			
    }

    /**
     * An entity with no _id in its main values has never been stored.
     */
    protected boolean isNew() { return mAdapter.getEntity().getEntityValues().get(BaseColumns._ID) == null; }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// 203 is the request code from showEditListActivity. For it, the adapter is rebuilt from
		// the current entity whatever the result code. Other codes reach the adapter only on
		// RESULT_OK, and always reach super.
		if (requestCode == 203) 
		{
			initAdapter(mAdapter.getEntity());
		}
		else
		{
			if (resultCode == RESULT_OK)
				mAdapter.onActivityResult(requestCode, resultCode, data);
			
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// Detects an opened keyboard by comparing the root view height with the content view height
	ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() 
	{
		@Override
		public void onGlobalLayout() 
		{
			// The root is taller than the content view when a soft keyboard takes space. For
			// example, root 1920 minus content 1200 gives 720, which is over 100, so the branch
			// runs.
			int heightDiff = mContentView.getRootView().getHeight() - mContentView.getHeight();
			if (heightDiff > 100) 
			{ 
				getCurrentFocus();
			}
		}
	};
	
	@Override
	public void onResume() 
	{
		super.onResume();
		// Added in onResume and removed in onPause, so the listener is attached only while the
		// screen is in the foreground.
		mContentView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);			
	}
	
	@Override
    public void onPause() 
	{
		super.onPause();
		// Removing from an observer that is no longer alive throws, and that exception is ignored
		// here.
		try { mContentView.getViewTreeObserver().removeGlobalOnLayoutListener(mLayoutListener); } catch (Exception x) {}
	}		
	
	@Override
	public void onBackPressed() 
	{
		// An unchanged entity closes with RESULT_CANCELED. Otherwise: No discards the changes, Yes
		// runs saveAndClose (which may still stop on verification), and Cancel keeps the editor
		// open.
		if (mAdapter.getEntity().equals(mInitialEntity))
		{
			setResult(RESULT_CANCELED);
			finish();
		}
		else
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setInverseBackgroundForced(true);
			alert.setTitle(R.string.title_save_changes);		
			alert.setMessage(R.string.message_save_changes);		
			alert.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() { 
				@Override public void onClick(DialogInterface dialog, int which) { setResult(RESULT_CANCELED); finish(); } });
			alert.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() { 
				@Override public void onClick(DialogInterface dialog, int which) { saveAndClose(); } });
			alert.setNeutralButton(R.string.button_cancel, null);
			alert.show();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{ 
		// The initial copy is saved too, so change detection on back press still works after the
		// activity is recreated.
		outState.putParcelable("model", mAdapter.getEntity()); 
		outState.putParcelable("initialModel", mInitialEntity); 
		super.onSaveInstanceState(outState); 
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{ 
		// The adapter is rebuilt from the saved entity before super restores the view state.
		initAdapter((ParcelableEntity)savedInstanceState.getParcelable("model"));
		mInitialEntity = (ParcelableEntity)savedInstanceState.getParcelable("initialModel");
		super.onRestoreInstanceState(savedInstanceState); 
	}
	
	protected void initMenu() {}
	
	protected void initViews() { initViews(false); }
	
	/**
	 * Removes every row and recreates each one with a null convertView. With separators, field p
	 * sits at child index p * mChildStep.
	 */
	protected void initViews(boolean separators)
	{						
		mParent.removeAllViews();
		mChildStep = separators ? 2 : 1;
		
		int separatorColor = ThemePrefs.getInstance(this).getColor(ThemePrefs.COLOR_SEPARATORS);

		for(int p = 0; p < mAdapter.mFields.size(); p++)
		{											
			// attach view
			mParent.addView(mAdapter.getView(p, null, null));
			
			// create and attach separator
			if (separators)
				mParent.addView(Utils.getSeparatorView(this, separatorColor, 1));
		}								
	}

	protected void showEditListActivity(String[] fields)
	{
		Intent i = new Intent(this, FieldListEditActivity.class);
		// The field names are sent as one comma-joined string. The result comes back under request
		// code 203.
		i.putExtra("fields", TextUtils.join(",", fields));
		startActivityForResult(i, 203);
	}

	/**
	 * The return value drives saveAndClose. 0 means save. A positive value is a string resource
	 * for a blocking error. A negative value is a negated string resource for a warning the user
	 * may confirm.
	 */
	protected abstract int verify(ParcelableEntity mod);
	
	protected abstract void doSave(ParcelableEntity mod);
	
	/**
	 * For example, if verify returns -R.string.x, a yes/no dialog shows message x and Yes
	 * continues the save. If it returns R.string.x, only an OK dialog shows.
	 */
	protected void saveAndClose()
	{
	   	final ParcelableEntity model = mAdapter.getEntity(); 
		int error = verify(model);
		if (error != 0)
		{
			if (error > 0)
				Utils.showOkDialog(BaseEditorActivity.this, R.string.title_cannot_save, error);
			else
			{
				Utils.showYesNoDialog(BaseEditorActivity.this, R.string.title_confirm_save, -error, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) { continueSaveAndClose(model); } });
			}
		}
		else
			continueSaveAndClose(model);
	}

	protected void continueSaveAndClose(ParcelableEntity model)
	{
		// doSave runs first, then setOkResult, then finish. A second call is ignored even if the
		// first one has not returned yet.
		if (!mSaveStarted)
		{
			mSaveStarted = true;
			
			// calls the actual save
			doSave(model);
			
			// notify that it's updated and close
			setOkResult(model);
			finish();
		}
	}
	
	// to set own result codes
	protected void setOkResult(ParcelableEntity model)
	{
		// The default result carries no data. Subclasses can override this to return their own
		// code or extras.
		setResult(RESULT_OK);
	}

	//----------------------------- Some utility methods common to multiple fields -----------------------------
	public static ArrayList<ContentValues> loadCalendars(ContentResolver cr, int itemType)
	{		
		ArrayList<ContentValues> cals = new ArrayList<ContentValues>();
		// Filters by item type. "_sync_id IS NOT NULL" evaluates to 0 or 1, so calendars without a
		// sync id sort first, then by name ignoring case. Each row becomes one ContentValues with
		// rowId, value and color.
		Cursor c = cr.query(PIContract.PICalendars.CONTENT_URI, new String[] { BaseColumns._ID, "calendar_displayName", "calendar_color", "owner_account" }, 
				"item_type=" + itemType, null, "_sync_id IS NOT NULL, calendar_displayName COLLATE NOCASE");
		if (c != null)
		{
			if (c.moveToFirst())
			{
				do 
				{
					// appends the owner account between brackets to the calendar name when present
					String label = c.getString(1) + (!TextUtils.isEmpty(c.getString(3)) ? (" (" + c.getString(3) + ")") : "");
					addToListColor(cals, c.getLong(0), label, c.getInt(2));
				} 
		        while (c.moveToNext());
			}
			c.close();
		}
		return cals;
	}

	/**
	 * Rows for pick lists always hold rowId and value. The Color and Icon variants below add one
	 * extra key, color or icon.
	 */
	public static void addToList(ArrayList<ContentValues> list, long rowId, String text) 
	{
		ContentValues cv = new ContentValues();
		cv.put("rowId", rowId);
		cv.put("value", text);
		list.add(cv);
	}	

	public static void addToListColor(ArrayList<ContentValues> list, long rowId, String text, int color) 
	{
		ContentValues cv = new ContentValues();
		cv.put("rowId", rowId);
		cv.put("value", text);
		cv.put("color", color);
		list.add(cv);
	}	

	public static void addToListIcon(ArrayList<ContentValues> list, long rowId, String text, int iconId) 
	{
		ContentValues cv = new ContentValues();
		cv.put("rowId", rowId);
		cv.put("value", text);
		cv.put("icon", iconId);
		list.add(cv);
	}	
	
	/**
	 * Brings the stored locations of one parent in line with the model, appending operations only.
	 * With checkCal, no existing row is matched, so every stored row is deleted and every model
	 * row is inserted. Matched entries are removed from the list that getSubValues returned.
	 */
	protected void saveLocations(ContentResolver cr, ParcelableEntity model, String parentId, int parentType, boolean checkCal, ArrayList<ContentProviderOperation> operations)
	{
		// get locations & saves them (existing ones are updated, missing ones deleted, new ones inserted)
		ArrayList<ContentValues> locs = model.getSubValues(PIContract.PILocations.CONTENT_URI);
		
		// create operations
		Cursor cLocAss = cr.query(PIContract.PILocations.CONTENT_URI, new String[] { BaseColumns._ID }, "parent_type=" + parentType + " AND parent_id=" + parentId, null, null);
		if (cLocAss != null)
		{
			if (cLocAss.moveToFirst())
			{
				// loop through all existing ones
				do 
				{
					long existingId = cLocAss.getLong(0); 
					Uri assUri = PIContract.PILocations.CONTENT_URI.buildUpon().appendPath("" + existingId).build();

					// find item to be updated
					ContentValues cvFound = (checkCal) ? null : Utils.cvGet(locs, BaseColumns._ID, existingId);
					if (cvFound != null)
					{
						// UPDATE call
						ContentValues cvClean = new ContentValues(cvFound);
						// The row is addressed by its URI, so _id is left out of the update
						// values.
						cvClean.remove(BaseColumns._ID);
						operations.add(ContentProviderOperation.newUpdate(assUri).withValues(cvClean).build());
						
						// remove to not reprocess again
						locs.remove(cvFound);
					}
					else
					{
						// DELETE call
						operations.add(ContentProviderOperation.newDelete(assUri).build());
					}	
				} 
				while (cLocAss.moveToNext());
			}
			cLocAss.close();
		}
		
		// create all remaining as insert
		for (ContentValues cv : locs)
		{
			// Works on a copy so the model's values stay unchanged. The parent link is added only
			// to the inserted row.
			ContentValues cvIns = new ContentValues(cv);
			cvIns.put("parent_type", parentType);
			cvIns.put("parent_id", parentId);
			operations.add(ContentProviderOperation.newInsert(PIContract.PILocations.CONTENT_URI).withValues(cvIns).build());
		}
	}
	
	/**
	 * Works like saveLocations, but matched attachments get no update. For example, stored ids 5
	 * and 7 against a list with _id 5 and one entry without an id delete 7, leave 5 alone, and
	 * insert the new entry. Matched entries are removed from attaches.
	 */
	public static void saveAttachments(ContentResolver cr, ArrayList<ContentValues> attaches, String id, int parentType, boolean checkCal, long accountId, ArrayList<ContentProviderOperation> operations)
	{
		// create operations
		Cursor cAssTask = cr.query(PIContract.PIAttachments.CONTENT_URI, new String[] { BaseColumns._ID }, "parent_type=" + parentType + " AND parent_id=" + id, null, null);
		if (cAssTask != null)
		{
			if (cAssTask.moveToFirst())
			{
				// loop through all existing ones
				do 
				{
					long existingId = cAssTask.getLong(0); 
					Uri assUri = PIContract.PIAttachments.CONTENT_URI.buildUpon().appendPath("" + existingId).build();

					// find item to be updated
					ContentValues cvFound = (checkCal) ? null : Utils.cvGet(attaches, BaseColumns._ID, existingId);
					if (cvFound != null)
					{
						// remove to not reprocess again
						attaches.remove(cvFound);
					}
					else
					{
						// DELETE call
						operations.add(ContentProviderOperation.newDelete(assUri).build());
					}	
				} 
				while (cAssTask.moveToNext());
			}
			cAssTask.close();
		}
		
		// create all remaining as insert
		for (ContentValues cv : attaches)
		{
			ContentValues cvIns = new ContentValues(cv);
			cvIns.put("parent_type", parentType);
			cvIns.put("parent_id", id);
			cvIns.put("account_id", accountId);

			// assign new contact id if necessary
			if (cvIns.containsKey("virtualContactVCard"))
			{
				// A contact row is inserted at once, outside the batch, when there is no
				// contact_id or checkCal is set. The new row's id is read from the last path
				// segment of the returned URI.
				if (!cvIns.containsKey("contact_id") || checkCal)
				{
					ContentValues cvIns2 = new ContentValues();
					cvIns2.put("vcard", cvIns.getAsString("virtualContactVCard"));
					Uri uri = cr.insert(PIContract.PIContacts.CONTENT_URI, cvIns2);
					cvIns.put("contact_id", uri.getLastPathSegment());
				}
				// The vCard key is always dropped, so it never reaches the attachment insert.
				cvIns.remove("virtualContactVCard");
			}					
			
			operations.add(ContentProviderOperation.newInsert(PIContract.PIAttachments.CONTENT_URI).withValues(cvIns).build());
		}
	}

	public void saveAsNewTemplate()
	{
		// The casts below assume this is an EventEditorActivity or a TaskEditorActivity.
		final boolean isEvent = (this instanceof EventEditorActivity);
		
		// check title
		ParcelableEntity template, view = mAdapter.getEntity();
		String title = mAdapter.getEntity().getEntityValues().getAsString("title");
		if (TextUtils.isEmpty(title))
		{
			// a template needs a title
			Utils.showOkDialog(this, R.string.title_cannot_save, R.string.error_template_title_empty);
			return;
		}
		
		// convert to template (no ids)
		template = new ParcelableEntity(view);
		ActionUtils.deleteIds(template);

		// set the template title
		template.getEntityValues().put("template_title", title);

		// copy all special sub-tables
		ArrayList<Entity.NamedContentValues> subVals = new ArrayList<Entity.NamedContentValues>(template.getSubValues());
		for (Entity.NamedContentValues ncv : subVals)
		{
			if (ncv.uri.equals(PIOwnCalendarContract.Attendees.CONTENT_URI))
				// Attendees duplicated as task attendees
				template.addSubValue(PIContract.PIAttendees.CONTENT_URI, ncv.values);
			else if (ncv.uri.equals(PIOwnCalendarContract.Reminders.CONTENT_URI))
			{
				// convert event reminders to tasks reminders
				ContentValues cv = new ContentValues();
				// Event reminder minutes become task reminder seconds. For example, 15 minutes
				// gives relative 900.
				cv.put("relative", ncv.values.getAsInteger("minutes") * 60);
				template.addSubValue(PIContract.PIReminders.CONTENT_URI, cv);
			}
		}
		
		// send to database
		if (isEvent)
			((EventEditorActivity)this).doSave(template, true);
		else
			((TaskEditorActivity)this).doSave(template, true);
		PopupEngine.showToast(mContentView, getString(R.string.toast_template_created), 1500L);
	}
	
	public void applyTemplate()
	{
		final boolean isEvent = (this instanceof EventEditorActivity);
		final String COL = "template_title";
		final ContentResolver cr = getContentResolver();
		
		// Loads templates of the kind this editor edits, sorted by title ignoring case. The row
		// order sets the array positions.
		Cursor c = cr.query(isEvent ? PIContract.PIEventTemplates.CONTENT_URI : PIContract.PITaskTemplates.CONTENT_URI, new String[] { BaseColumns._ID, COL },
				null, null, COL + " COLLATE NOCASE");
		if (c != null)
		{
			if (c.moveToFirst())
			{
				// create arrays
				int n = c.getCount();
				CharSequence titles[] = new CharSequence[n];
				Drawable icons[] = new Drawable[n];
				int indexes[] = new int[n];
				final long ids[] = new long[n];
				
				// fill id & names and icons
				int i = 0;
				Drawable templIcon = Utils.getColoredIcon(this, R.drawable.icon_template);
				do
				{
					ids[i] = c.getLong(0);
					titles[i] = c.getString(1);
					// Indexes map each row to itself, so the index a selection reports points
					// straight into ids.
					indexes[i] = i;
					icons[i] = templIcon;
					i++;
				} 
				while (c.moveToNext());
				
				// display dialog list
				ListDialog.selectItem(this, R.string.title_select_template, R.string.message_select_template, titles, icons, indexes, 
					new ListDialog.AlertConfigurator() { @Override public void configureAlert(AlertDialog.Builder alert) { alert.setPositiveButton(R.string.button_manage, 
						new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) { 
							Intent i = new Intent(BaseEditorActivity.this, SettingsActivity.class);
							i.putExtra("page", 7);
							// Manage opens settings with page extra 7 and request code 100, which
							// onActivityResult passes to the adapter only on RESULT_OK.
							startActivityForResult(i, 100);
						}}); }},				
					new ListDialog.OnItemSelected() {
						@Override public void onItemSelected(int index) 
						{
							// apply user choice to currently shown editor
							long id = ids[index];
							applyTemplate(id, isEvent, mAdapter.getEntity(), true);
						}
					});
			}
			else
				Utils.showOkDialog(this, R.string.title_no_templates, R.string.message_no_templates);					

			// The arrays are already filled, so the cursor can be closed while the dialog is still
			// open.
			c.close();
		}		
	}
	
	public void attachContact(ParcelableEntity mod, long id, int type)
	{
		// gets Vcard
		@SuppressWarnings("deprecation")
		VCardComposer composer = new VCardComposer(this, -1073741823);
		String vcard;
		try
		{
			// terminate runs in the finally block, so the composer is released even if init or
			// createOneEntry throws.
			composer.init(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "" + id), null, null, null);
			vcard = composer.createOneEntry();
		}
		finally
		{
			composer.terminate();
		}

		// stores vcard in attachment
		ContentValues cv = new ContentValues();
		// Only the vCard text is stored here. saveAttachments later turns it into a contact row
		// and a contact_id.
		cv.put("virtualContactVCard", vcard);
		cv.put("type", PIContract.PIAttachments.TYPE_CONTACT);
		cv.put("parent_type", type);
		mod.addSubValue(PIContract.PIAttachments.CONTENT_URI, cv);
	}

	// sets contents of a template in the adapter
	public void applyTemplate(long id, boolean event, ParcelableEntity mod, boolean updateUI)
	{
		ParcelableEntity t;
		
		// load template from database
		if (event)
			t = PIContractUtils.getEventTemplate(this, null, id);
		else
		{
			// Task templates are read with the task editor's projection plus the template title.
			String[] cols = Utils.combine(new String[][] { TaskEditorActivity.PROJECTION, new String[] { "template_title" } });
			t = PIContractUtils.getTaskTemplate(this, cols, id);
		}

		// apply template to task
		if ((t != null) && (t.getEntityValues().size() != 0))
		{
			if (event)
			{
				ActionEvent.applyTemplate(getContentResolver(), mod, t);				
				if (updateUI)
					((EventEditorActivity.EventEditorAdapter)mAdapter).refreshEverything();
			}
			else
			{
				ActionTask.applyTemplate(mod, t);				
				if (updateUI)
					((TaskEditorActivity.TaskEditorAdapter)mAdapter).refreshEverything();
			}
		}		
	}

	public void applyEventTask(ParcelableEntity modSource, boolean fromTaskToEvent, ParcelableEntity modDest)
	{
		// move most fields between task and event
		String[] taskFields = { "title", "note", "rrule" };
		String[] eventFields = { "title", "description", "rrule" };
		
		// cvTask is always the source's values and cvEvent always the destination's, whichever
		// direction is used. The loop copies title and rrule, and maps note to description.
		ContentValues cvTask = modSource.getEntityValues();
		ContentValues cvEvent = modDest.getEntityValues();
		for (int i = 0; i < taskFields.length; i++)
			cvEvent.put((fromTaskToEvent ? eventFields[i] : taskFields[i]), cvTask.getAsString(fromTaskToEvent ? taskFields[i] : eventFields[i]));
		
		// color/icon
		if (fromTaskToEvent)
		{
			PICalendarContractUtils.saveEventIcon(modDest, cvTask.getAsString("task_icon"));
			PICalendarContractUtils.saveEventColor(modDest, cvTask.getAsInteger("task_color"));
		}
		else
		{
			// get icon
			String icon = PICalendarContractUtils.loadEventIcon(modSource);
			int color = PICalendarContractUtils.loadEventColor(modSource);

			// set in task
			if (icon != null)
				cvEvent.put("task_icon", icon);
			// A color of 0 counts as no color and is not copied.
			if (color != 0)
				cvEvent.put("task_color", color);
		}

		// dates - calculate lacking dates using settings (eg. lacking endDate or startDate use same date for redundace or current)
		if (fromTaskToEvent)
		{
			long startDate = 0, endDate = 0;
			
			// calculate startDate, endDate in utc milli
			boolean allDay = ModelTask.drawAsAllDay(cvTask);			
			if (allDay)
			{
				// decode startDay & endDay
				if (cvTask.getAsLong("startDate") != 0)
				{
					// A nonzero Julian day field wins. Otherwise the day is taken from the stored
					// date. A date of 0 means that end is missing.
					int julian = Utils.getCvInt(cvTask, "startDay", 0);
					if (julian != 0)
						startDate = UtilsDate.julianDayToDate(julian, TimeZone.getDefault().getID());
					else
						startDate = UtilsDate.julianDayToDate(UtilsDate.getJulianDay(cvTask.getAsLong("startDate")));
				}
				if (cvTask.getAsLong("endDate") != 0)
				{
					int julian = Utils.getCvInt(cvTask, "endDay", 0);
					if (julian != 0)
						endDate = UtilsDate.julianDayToDate(julian, TimeZone.getDefault().getID());
					else
						endDate = UtilsDate.julianDayToDate(UtilsDate.getJulianDay(cvTask.getAsLong("endDate"))); 
				}
			}
			else			
			{
				// decode startDate & endDate
				startDate = cvTask.getAsLong("startDate");
				endDate = cvTask.getAsLong("endDate");
			}

			// decode startDate & endDate in pi3-friendly way: same dates if single date present, current date if no dates are present
			if (endDate == 0)
				endDate = startDate;
			if (startDate == 0)
				startDate = endDate;
			if (startDate == 0)
			{
				startDate = System.currentTimeMillis();
				if (allDay)
					startDate = UtilsDate.truncateDate(startDate); 
			}
			
			// apply duration from settings for empty endDate
			if (endDate == 0)
			{
				Prefs prefs = Prefs.getInstance(this);
				if (allDay)
				{
					// The all-day length in days is the preference when appEventAllDay is set,
					// otherwise 1. The end is start plus (days - 1), so a 1-day event ends on its
					// start day and 3 days adds 2.
					int eventDuration = (prefs.getBoolean("appEventAllDay")) ? prefs.getInt("appEventDuration") : 1;
					Time t = new Time(); 
					t.set(startDate);
					t.monthDay += (eventDuration - 1);
					endDate = t.normalize(true);
				}
				else
				{
					// Timed length is 30 minutes when appEventAllDay is set, otherwise the
					// preference in minutes. For example, 45 gives 2,700,000 ms.
					int eventDuration = (prefs.getBoolean("appEventAllDay")) ? 30 : prefs.getInt("appEventDuration");
					endDate = startDate + (eventDuration * 60000L);
				}
			}
			
			// append dates to event
			cvEvent.put("allDay", allDay ? 1 : 0);
			cvEvent.put("dtstart", startDate);
			if (endDate != 0)
				cvEvent.put("dtend", endDate);
		}
		else
		{
			long dtstart = cvTask.getAsLong("dtstart");
			boolean allDay = (cvTask.getAsInteger("allDay") == 1);

			// default duration for end dates
			long dtend;
			// Uses dtend when present and nonzero. Otherwise the end is dtstart plus the parsed
			// duration, with one day less for all-day events so their end stays inside the last
			// day.
			if ( cvTask.get("dtend") != null && cvTask.getAsLong("dtend") != 0)
				dtend = cvTask.getAsLong("dtend");
			else
			{
				// calculate end date
				dtend = dtstart;
				String duration = cvTask.getAsString("duration");
				if (!TextUtils.isEmpty(duration))
				{
					UtilsRRule.Duration dur = new UtilsRRule.Duration(); dur.parse(duration);
					if (allDay)
						dur.days--;
					dtend += dur.getMillis();
				}
				else 
					dtend += 30 * 60000; // add 30 min by default to end date
			}			
			
			// append dates to task
			cvEvent.put("startDate", dtstart);
			cvEvent.put("endDate", dtend);
			// All-day events become tasks whose dates carry no time.
			cvEvent.put("startDateWithTime", (allDay) ? 0 : 1);
			cvEvent.put("endDateWithTime", (allDay) ? 0 : 1);
		}
		
		// move tags and attachments
		if (fromTaskToEvent)
		{
			// Task tags are reduced to their tag ids and stored on the event. In the other
			// direction, each event tag becomes a task tag row with is_template 0.
			ArrayList<ContentValues> sourceTags = modSource.getSubValues(PIContract.PITasksTags.CONTENT_URI);
			ArrayList<Long> destinationTags = new ArrayList<Long>();
			for (ContentValues sourceTag : sourceTags)
			{
				new ContentValues();
				destinationTags.add(sourceTag.getAsLong("tag_id"));
			}
			PICalendarContractUtils.saveEventTags(getContentResolver(), modDest, destinationTags);			
		}
		else
		{
			long[] destinationTagsIds = PICalendarContractUtils.loadEventTagsAsLong(getContentResolver(), modSource);
			if (destinationTagsIds != null)
			{
				for (long sourceTag : destinationTagsIds)
				{
					ContentValues destinationTag = new ContentValues();
					destinationTag.put("tag_id", sourceTag);
					destinationTag.put("is_template", 0);
					modDest.addSubValue(PIContract.PITasksTags.CONTENT_URI, destinationTag);
				}
			}
		}
		
		// Only type, seq and data_uri are copied, so each attachment is inserted as a new row. For
		// a contact, the vCard of the stored contact is copied so that saveAttachments creates a
		// new contact for the destination.
		ArrayList<ContentValues> sourceAttachs = modSource.getSubValues(PIContract.PIAttachments.CONTENT_URI);			
		for (ContentValues sourceAttach : sourceAttachs)
		{
			// create destination ContentValue 
			ContentValues destinationAttach = new ContentValues();
			int type = sourceAttach.getAsInteger("type");
			destinationAttach.put("type", type);
			if (type == PIContract.PIAttachments.TYPE_CONTACT)
			{
				// contact attachment: copy the vcard of the attached contact
				String contactId = sourceAttach.getAsString("contact_id");
				if (!TextUtils.isEmpty(contactId))
				{
					ParcelableEntity modTemp = PIContractUtils.getContact(this, Long.parseLong(contactId));
					destinationAttach.put("virtualContactVCard", modTemp.getEntityValues().getAsString("vcard"));
				}
			}
						
			// copy other columns
			destinationAttach.put("seq", sourceAttach.getAsInteger("seq"));
			destinationAttach.put("data_uri", sourceAttach.getAsString("data_uri"));
			
			// attach to modDest
			modDest.addSubValue(PIContract.PIAttachments.CONTENT_URI, destinationAttach);
		}
	}
}
