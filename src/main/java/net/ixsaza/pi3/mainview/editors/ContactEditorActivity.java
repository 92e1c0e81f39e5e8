/*
 * Edits one raw contact in the Android contacts provider, either a new one or a saved one, through
 * a field-list adapter built over a ParcelableEntity. Creation loads the accounts and fetches or
 * builds the entity. It gives a new contact an account and the defaults of any list filter, and
 * copies the note and organization rows into virtual keys on the entity's own values, which the
 * field views edit directly. The name, account and data-list editors write their results back into
 * that same entity through child activities and dialogs. doSave then turns the entity back into
 * provider rows: it updates or inserts the raw contact, folds the virtual keys into data rows, and
 * replaces every non-photo data row in one batch.
 */
package net.ixsaza.pi3.mainview.editors;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Entity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.amazon.android.Kiwi;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionContact;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.SimpleIconTextAdapter;
import net.ixsaza.pi3.controls.contact.ContactDataEditActivity;
import net.ixsaza.pi3.controls.drawables.ColorBadgeDrawable;
import net.ixsaza.pi3.controls.drawables.TopRightBadgeDrawable;
import net.ixsaza.pi3.data.model.ModelContact;
import net.ixsaza.pi3.data.model.ModelContactAccount;
import net.ixsaza.pi3.mainview.editors.initializers.NoteInitializer;
import net.ixsaza.pi3.mainview.editors.views.ButtonFieldView;
import net.ixsaza.pi3.mainview.editors.views.EditFieldView;
import net.ixsaza.pi3.prefs.AccountColorPrefs;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.provider.utils.PIContactsContractUtils;
import net.ixsaza.pi3.shared.NameParser;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

/**
 * Contact Editor Activity.
 */
public class ContactEditorActivity extends BaseEditorActivity
{
    /**
     * Keys named virtual live only in the entity's top-level values so field views can bind to
     * them; doSave copies them into data rows, and only account name, account type and starred
     * reach the raw contact row itself.
     */
    private static final String KEY_VIRTUAL_ACCOUNT = "virtualAccount";
    private static final String KEY_VIRTUAL_COMPANY = "virtualCompany";
    private static final String KEY_VIRTUAL_JOB_TITLE = "virtualJobTitle";
    private static final String KEY_VIRTUAL_NAME = "virtualName";
    /**
     * Set to 1 whenever the plain name field is typed into; doSave then reparses the typed name
     * into structured parts, unless the structured flag is also set.
     */
    private static final String KEY_VIRTUAL_NAME_MODIFIED = "virtualNameModified";
    
    /**
     * Set to 1 when the structured name editor returns; doSave checks it before the plain flag, so
     * the returned parts are kept and only the display name is replaced.
     */
    private static final String KEY_VIRTUAL_STRUCTURED_NAME_MODIFIED = "virtualStructuredNameModified";
    private static final String KEY_VIRTUAL_NOTE = "virtualNote";

    /**
     * Pixel size of the account badges in the account chooser, derived by Utils.scale from 32.
     */
    int mIconSize;
    Prefs mPrefs;
    /**
     * Optional fields kept as members so doAddField can switch them on after the adapter
     * constructor has built them hidden.
     */
    BaseEditorAdapter.FieldInfo mOrgCompanyField;
    BaseEditorAdapter.FieldInfo mOrgJobTitleField;
    BaseEditorAdapter.FieldInfo mURLsField;
    BaseEditorAdapter.FieldInfo mURLsSeparatorField;
    BaseEditorAdapter.FieldInfo mEventsField;
    BaseEditorAdapter.FieldInfo mEventsSeparatorField;
    
    /**
     * Every contact account loaded at creation; positions in the account chooser index straight
     * into this list, in the same order.
     */
    ArrayList<ModelContactAccount> mAccounts;
    
    @Override
    protected PopupEngine.MenuListener prepareMenuListener()
    {
        return new PopupEngine.BasicMenuListener()
        {
            @Override
            public void itemSelected(int id) 
            { 
                // The ids match those set on the action bar in initAdapter: 7005 exists only for
                // saved contacts, 5010 for both new and saved ones.
                switch (id)
                {
                    case 7005:
                        Utils.showYesNoDialog(ContactEditorActivity.this, R.string.title_delete_contact, R.string.message_confirm_contact_delete, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which) 
                            {
                                // The raw contact is deleted by the _id in the entity's values,
                                // then mOkCloseRunnable runs; doSave is not involved in a delete.
                                ContactEditorActivity.this.getContentResolver().delete(Uri.withAppendedPath(RawContacts.CONTENT_URI, mAdapter.getEntity().getEntityValues().getAsString("_id")), null, null);
                                mOkCloseRunnable.run();
                            }
                        });
                        break;

                    case 5010:
                        doAddField();
                        break;
                }
            }
        }; 
    }

    /**
     * Runs from onCreate before the Kiwi hook. On a fresh start it resolves the contact entity,
     * sets defaults for a new one and builds the adapter; when a saved state is given, none of
     * this runs and this method builds no adapter.
     */
    private void onCreateContactEditorActivity(Bundle savedInstanceState)
    {
        // super.onCreate is called here rather than in onCreate, so the base class is set up
        // before the accounts and the adapter.
        super.onCreate(savedInstanceState);

        mPrefs = Prefs.getInstance(this);
        mIconSize = Utils.scale(this, 32.0f);
        mAccounts = new ArrayList<ModelContactAccount>();
        ModelContactAccount.loadAccounts(this, mAccounts);
        
        if (savedInstanceState == null)
        {
            Intent intent = getIntent();

            ParcelableEntity contact;
            
            // A caller may pass a whole entity under model; otherwise rowId names a raw contact to
            // load, and 0 is used when that extra is absent.
            if (intent.hasExtra("model"))
            {
                contact = (ParcelableEntity) intent.getParcelableExtra("model");
            }
            else
            {
                long contactId = intent.getLongExtra("rowId", 0);
                contact = PIContactsContractUtils.getRawContact(this, null, contactId);
            }
            
            // Empty top-level values mark a new contact, which then gets an account, starred set
            // to 0 and any defaults of the filter.
            if (contact.getEntityValues().size() == 0)
            {
                String accountName = mPrefs.getString("defaultContactAccountName");
                String accountType = mPrefs.getString("defaultContactAccountType");
                
                // A stored default account that is no longer in the list is replaced by the first
                // default from mAccounts; with no accounts at all the user is told and the
                // activity finishes before any adapter is built.
                if (!ModelContactAccount.contains(mAccounts, accountName, accountType))
                {
                    if (mAccounts.size() == 0)
                    {
                        Utils.showOkDialog(this, R.string.title_no_contact_accounts, R.string.message_no_contact_accounts);
                        finish();
                        // Returning here keeps the code below from running against an activity
                        // that is already finishing.
                        return;
                    }
                    
                    ModelContactAccount account = ModelContactAccount.getFirstDefault(mAccounts);
                    accountName = account.mAccountName;
                    accountType = account.mAccountType.mType;
                }

                contact.getEntityValues().put(RawContacts.ACCOUNT_NAME, accountName);
                contact.getEntityValues().put(RawContacts.ACCOUNT_TYPE, accountType);
                contact.getEntityValues().put(RawContacts.STARRED, 0);

                // A contact made under a filter takes it on, as a new task does its filter: it
                // is starred, gets the company, or joins the filter's groups of its account.
                if (intent.hasExtra("filter"))
                {
                    ModelContact.ContactFilter filter = new ModelContact.ContactFilter(intent.getStringExtra("filter"));
                    if (filter.getType() == ModelContact.ContactFilter.FILTER_STARRED)
                        contact.getEntityValues().put(RawContacts.STARRED, 1);
                    else if (filter.getType() == ModelContact.ContactFilter.FILTER_ORG && filter.getDetails().size() > 0)
                        contact.getEntityValues().put(KEY_VIRTUAL_COMPANY, filter.getDetails().get(0));
                    else if (filter.getType() == ModelContact.ContactFilter.FILTER_GROUP && filter.getDetails().size() > 0)
                    {
                        // Only filter groups that belong to the chosen account become memberships,
                        // since the account name and type are bound as arguments. For example, a
                        // filter listing groups 3 and 9 where only 9 is in this account adds one
                        // membership row, for 9.
                        Cursor c = getContentResolver().query(Groups.CONTENT_URI, new String[] { Groups._ID },
                                Groups._ID + " IN (" + TextUtils.join(",", filter.getDetails()) + ") AND " + Groups.ACCOUNT_NAME + "=? AND " + Groups.ACCOUNT_TYPE + "=?",
                                new String[] { accountName, accountType }, null);
                        while (c.moveToNext())
                        {
                            ContentValues membership = new ContentValues();
                            membership.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
                            membership.put(GroupMembership.GROUP_ROW_ID, c.getLong(0));
                            contact.addSubValue(Data.CONTENT_URI, membership);
                        }
                        c.close();
                    }
                }
            }
           
            // Only the first note row is mirrored into the virtual note; doSave later writes the
            // virtual value back into that same first row or removes it.
            ArrayList<ContentValues> notes = PIContactsContractUtils.filterAllData(contact.getSubValues(Data.CONTENT_URI), ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE); 
            
            if ((notes != null) && (notes.size() > 0))
            {
                contact.getEntityValues().put(KEY_VIRTUAL_NOTE, notes.get(0).getAsString(ContactsContract.CommonDataKinds.Note.NOTE));
            }
            
            // Only the first organization row feeds the company and job title fields, and doSave
            // writes both back into that row.
            ArrayList<ContentValues> orgs = PIContactsContractUtils.filterAllData(contact.getSubValues(Data.CONTENT_URI), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE); 
            
            if ((orgs != null) && (orgs.size() > 0))
            {
                contact.getEntityValues().put(KEY_VIRTUAL_COMPANY, orgs.get(0).getAsString(ContactsContract.CommonDataKinds.Organization.COMPANY));
                contact.getEntityValues().put(KEY_VIRTUAL_JOB_TITLE, orgs.get(0).getAsString(ContactsContract.CommonDataKinds.Organization.TITLE));
            }

            initAdapter(contact);
            
            // The copy is taken after the defaults, the virtual keys and the adapter's name
            // seeding are in place, so doSave compares the account against the state the editor
            // opened with.
            mInitialEntity = new ParcelableEntity(mAdapter.getEntity());
        }
    }

    /**
     * Builds the adapter and its views, then sets the menu: new contacts get only add field, while
     * saved ones also get delete, with a 0 entry between the two.
     */
    @Override
    protected void initAdapter(ParcelableEntity entity)
    {
        mAdapter = new ContactEditorAdapter(entity);
        initViews();

        if (isNew())
        {
            mActionBar.setMenu(new int[] { R.string.menu_add_field }, new int[] { 5010 });
        }
        else
        {
            mActionBar.setMenu(new int[] { R.string.menu_delete, 0, R.string.menu_add_field }, 
            		           new int[] { 7005, 0, 5010 });
        }
        
        // For saved contacts the keyboard is kept hidden on phones and the window resizes around
        // it on tablets; new contacts keep the default input mode.
        if (! isNew())
        {
            if (! Utils.isTablet(this))
            {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
            else
            {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }
    }

    @Override
    protected int verify(ParcelableEntity entity)
    {
        return 0;
    }

    /**
     * Works in a fixed order: account move, raw contact row, name row, note and organization
     * folded into the data list, then one batch that deletes the old non-photo rows and inserts
     * every data row again.
     */
    @Override
    protected void doSave(ParcelableEntity entity)
    {
        ContentValues model = entity.getEntityValues();
        
        ContentResolver cr = getContentResolver();

        
        byte[] photo = null;
        // Only a saved raw contact can move between accounts; a new one has no _ID and goes
        // straight to the insert path.
        if (model.get(RawContacts._ID) != null)
        {
            // Moving a raw contact to another account is done by deleting it and inserting a new
            // one. Clearing _ID makes the code below take the insert path, so oldRawContactId is
            // null and no data rows are deleted by selection. Every non-photo row, and the photo
            // read before the delete, is then inserted under the new id.
            if (!    mInitialEntity.getEntityValues().getAsString(RawContacts.ACCOUNT_NAME).equals(model.getAsString(RawContacts.ACCOUNT_NAME)) ||
                     !(mInitialEntity.getEntityValues().getAsString(RawContacts.ACCOUNT_TYPE).equals(model.getAsString(RawContacts.ACCOUNT_TYPE)))) 
            {
                // The entity holds no photo bytes (data15), so they are read before the delete.
                Cursor photoCursor = cr.query(Data.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO },
                        Data.RAW_CONTACT_ID + "=" + model.getAsString(RawContacts._ID) + " AND " + Data.MIMETYPE + "=?",
                        new String[] { ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE }, null);
                // With no cursor or no photo row, photo stays null and no photo row is added to
                // the batch.
                if (photoCursor != null)
                {
                    if (photoCursor.moveToFirst())
                        photo = photoCursor.getBlob(0);
                    photoCursor.close();
                }
                // Changing raw contact accounts means deleting existing raw contact and then recreating it
                cr.delete(RawContacts.CONTENT_URI.buildUpon().appendPath(model.getAsString(RawContacts._ID)).build(), null, null);
                model.putNull(RawContacts._ID);
            }
        }

        // Only these three columns go to the raw contact row; every virtual key stays out of it.
        ContentValues cv = new ContentValues();
        cv.put(RawContacts.ACCOUNT_NAME, model.getAsString(RawContacts.ACCOUNT_NAME));
        cv.put(RawContacts.ACCOUNT_TYPE, model.getAsString(RawContacts.ACCOUNT_TYPE));
        cv.put(RawContacts.STARRED, model.getAsInteger(RawContacts.STARRED));

        ArrayList<ContentValues> allData = entity.getSubValues(Data.CONTENT_URI);
        ArrayList<ContentValues> names = PIContactsContractUtils.filterAllData(allData, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE); 
        
        // Unboxing these flags cannot hit a null, because the ContactEditorAdapter constructor
        // seeds both keys with 0 when they are missing.
        boolean structuralNameModified = (entity.getEntityValues().getAsInteger(KEY_VIRTUAL_STRUCTURED_NAME_MODIFIED) != 0) ? true : false;
        boolean nameModified = (entity.getEntityValues().getAsInteger(KEY_VIRTUAL_NAME_MODIFIED) != 0) ? true : false;
        String virtualName = entity.getEntityValues().getAsString(KEY_VIRTUAL_NAME);
        
        // With a name row present, a structured edit replaces only its display name, a typed edit
        // reparses every part, and with neither the row goes back as it was. Without a name row, a
        // non-empty typed name creates a new row.
        if (names.size() != 0)
        {
            ContentValues name = names.get(0);
            if (structuralNameModified)
            {
                name.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, virtualName);
            }
            else if (nameModified)
            {
                parseName(virtualName, name);
            }
        }
        else 
        {
            if (!TextUtils.isEmpty(virtualName))
            {
                ContentValues name = new ContentValues();
                name.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                parseName(virtualName, name);
                
                entity.addSubValue(Data.CONTENT_URI, name);
            }
        }

        String rawContactId = model.getAsString(RawContacts._ID);
        // oldRawContactId keeps the id from before any insert, so the delete in the batch only
        // targets rows of a contact that already existed; after an account move it is null.
        String oldRawContactId = rawContactId;
        
        if (rawContactId == null)
        {
            Uri uri = cr.insert(RawContacts.CONTENT_URI, cv);
            // The new raw contact id is the last path segment of the URI returned by the insert,
            // and every data row is pointed at it below.
            rawContactId = uri.getLastPathSegment();
        }
        else
        {
            cr.update(RawContacts.CONTENT_URI.buildUpon().appendPath(rawContactId).build(), cv, null, null);
        }
        
        {
           // Read again after the name step, which may have added a name row to the entity.
           allData = entity.getSubValues(Data.CONTENT_URI);
           
           String note = entity.getEntityValues().getAsString(KEY_VIRTUAL_NOTE);
           ArrayList<ContentValues> notes = PIContactsContractUtils.filterAllData(allData, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE); 
           
           // An existing first note row is updated, or removed from allData when the note is now
           // empty; since the batch deletes every old non-photo row, removal leaves the contact
           // with no note.
           if ((notes != null) && (notes.size() > 0))
           {
               if (! TextUtils.isEmpty(note))
               {
                   notes.get(0).put(ContactsContract.CommonDataKinds.Note.NOTE, note);
               }
               else
               {
                   allData.remove(notes.get(0));
               }
           }
           else
           {
               if (! TextUtils.isEmpty(note))
               {
                   ContentValues cvNote = new ContentValues();
                   cvNote.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
                   cvNote.put(ContactsContract.CommonDataKinds.Note.NOTE, note);
                   allData.add(cvNote);
               }
           }
        }
        
        {
           String company = entity.getEntityValues().getAsString(KEY_VIRTUAL_COMPANY);
           String jobTitle = entity.getEntityValues().getAsString(KEY_VIRTUAL_JOB_TITLE);
           ArrayList<ContentValues> orgs = PIContactsContractUtils.filterAllData(allData, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE); 
           
           // The organization row is dropped only when company and title are both empty; one
           // non-empty value keeps or creates the row, and the other is stored as given, possibly
           // null.
           if ((orgs != null) && (orgs.size() > 0))
           {
               if (TextUtils.isEmpty(company) && TextUtils.isEmpty(jobTitle))
               {
                   allData.remove(orgs.get(0));
               }
               else
               {
                   orgs.get(0).put(ContactsContract.CommonDataKinds.Organization.COMPANY, company);
                   orgs.get(0).put(ContactsContract.CommonDataKinds.Organization.TITLE, jobTitle);
               }
           }
           else
           {
               if (! TextUtils.isEmpty(company) || ! TextUtils.isEmpty(jobTitle))
               {
                   ContentValues cvOrg = new ContentValues();
                   cvOrg.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
                   cvOrg.put(ContactsContract.CommonDataKinds.Organization.COMPANY, company);
                   cvOrg.put(ContactsContract.CommonDataKinds.Organization.TITLE, jobTitle);
                   
                   allData.add(cvOrg);
               }
           }
        }

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // Deleting every non-photo row and inserting the list again covers edits, additions and
        // removals in one step; the photo row of a saved contact is left alone, since it is
        // excluded here and skipped below.
        if (oldRawContactId != null)
        {
            ops.add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
                .withSelection(Data.RAW_CONTACT_ID + "=" + oldRawContactId + " AND " + Data.MIMETYPE + "!=?", new String[] { ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE })
                .build());
        }
        
        for (ContentValues cvData : allData)
        {
            if (ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(cvData.getAsString(Data.MIMETYPE)))
            {
                // photo rows are left as they are
            }
            else
            {
                // Each row is pointed at the current raw contact and loses its _ID so the provider
                // assigns a new one, because the old row is deleted earlier in the same batch.
                cvData.put(Data.RAW_CONTACT_ID, rawContactId);
                cvData.remove(Data._ID);
                
                ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValues(cvData)
                    .build());
            }
        }
        // photo is set only on an account move, where the old raw contact and its photo row were
        // deleted before the batch.
        if (photo != null)
        {
            ContentValues cvPhoto = new ContentValues();
            cvPhoto.put(Data.RAW_CONTACT_ID, rawContactId);
            cvPhoto.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            cvPhoto.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photo);
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValues(cvPhoto).build());
        }

        try
        {
            // A failed batch is logged, shown to the user and not rethrown, so doSave returns
            // normally either way.
            cr.applyBatch(ContactsContract.AUTHORITY, ops);
        }
        catch (Exception e) 
        {
            Log.e("PIA3", "Contact saving problem", e);
            Toast.makeText(this, R.string.error_unknown, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Returns the account type label, with the account name added in parentheses when both are
     * non-empty and they differ; for example, label Mail and name work give "Mail (work)", while a
     * name equal to the label gives the label alone.
     */
    private static String getDisplayAccountName(ModelContactAccount account)
    {
        String name = account.mAccountType.mText.toString();
        String owner = account.mAccountName;
        
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(owner) && !name.equals(owner))
        {
            name = name +" ("+ owner +")";
        }
        
        return name;
    }
    
    /**
     * The text becomes the display name, and all five structured parts are overwritten with
     * whatever NameParser returns, so parts it leaves empty replace any older values.
     */
    private static void parseName(String name, ContentValues cv)
    {
        // Splits a free-form name into the structured name fields
        cv.put(StructuredName.DISPLAY_NAME, name);
        NameParser parser = new NameParser();
        parser.parse(name);
        cv.put(StructuredName.FAMILY_NAME, parser.getNameLast());
        cv.put(StructuredName.GIVEN_NAME, parser.getNameFirst());
        cv.put(StructuredName.MIDDLE_NAME, parser.getNameMiddle());
        cv.put(StructuredName.SUFFIX, parser.getNameSuffix());
        cv.put(StructuredName.PREFIX, parser.getNameTitle());
    }

    /**
     * Joins prefix, given, middle, family and suffix in that order with single spaces and skips
     * empty parts; for example, prefix Dr, given Ann and family Lee give "Dr Ann Lee". The name
     * editor's result sets the virtual name through this.
     */
    private static String assembleName(ContentValues cv)
    {
        StringBuffer buf = new StringBuffer();
        for (String field : new String[] { 
            StructuredName.PREFIX,
            StructuredName.GIVEN_NAME,
            StructuredName.MIDDLE_NAME,
            StructuredName.FAMILY_NAME,
            StructuredName.SUFFIX
        })
        {
            if (!TextUtils.isEmpty(cv.getAsString(field)))
            {
                if (buf.length() != 0) buf.append(" ");
                buf.append(cv.getAsString(field));
            }
        }
        return buf.toString();
    }

    /**
     * Offers three optional sections. Choosing one moves its fields from type 5, which the
     * constructor gives them when they start without data, to the types they get when they start
     * with data, and then redraws the list.
     */
    private void doAddField()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setInverseBackgroundForced(true);
        alert.setTitle(R.string.title_field_name);
        alert.setItems(UtilsText.getStringArray(this, new int[] {
                R.string.label_organization,
                R.string.label_urls,
                R.string.label_events_contact
                }), new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
                switch (which)
                {
                    case 0: // company
                        // Company and job title become type 0, as they are when a value exists; a
                        // field that is already shown keeps its type.
                        if (mOrgCompanyField.mType == 5) { mOrgCompanyField.mType = 0; }
                        if (mOrgJobTitleField.mType == 5) { mOrgJobTitleField.mType = 0; }
                        break;

                    case 1: // URLs
                        // The list field becomes type 1 and its separator type 2, the same types
                        // the constructor uses for the phone, email and address rows.
                        if (mURLsField.mType == 5) { mURLsField.mType = 1; }
                        if (mURLsSeparatorField.mType == 5) { mURLsSeparatorField.mType = 2; }
                        break;

                    case 2: // events
                        if (mEventsField.mType == 5) { mEventsField.mType = 1; }
                        if (mEventsSeparatorField.mType == 5) { mEventsSeparatorField.mType = 2; }
                        break;

                }

                mAdapter.notifyDataSetChanged();
            }
        });

        alert.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Kiwi gets the result first, and only results it does not handle reach the base class.
        if (! Kiwi.onActivityResult(this, requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        // Setup, including super.onCreate, runs first and the Kiwi hook after it; the hook still
        // runs when setup has finished the activity early.
        onCreateContactEditorActivity(bundle);
        Kiwi.onCreate(this, true);
    }

    //region Kiwi

    @Override
    public Dialog onCreateDialog(int id)
    {
        // Kiwi gets the first chance to build a dialog for the id; a null result falls back to the
        // default implementation.
        Dialog dialog = Kiwi.onCreateDialog(this, id);
        return (dialog != null) ? dialog : super.onCreateDialog(id);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args)
    {
        // Kiwi is asked with the id alone; the args only reach the default implementation when
        // Kiwi returns null.
        Dialog dialog = Kiwi.onCreateDialog(this, id);
        return (dialog != null) ? dialog : super.onCreateDialog(id, args);
    }

    @Override
    public void onDestroy()
    {
        // Each lifecycle override calls the superclass first and then the matching Kiwi hook.
        super.onDestroy();
        Kiwi.onDestroy(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Kiwi.onPause(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Kiwi.onResume(this);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Kiwi.onStart(this);
    }
    @Override
    public void onStop()
    {
        super.onStop();
        Kiwi.onStop(this);
    }
    
    //endregion
    
    class ContactEditorAdapter extends BaseEditorAdapter
    {
        FieldInfo mGroupsField;
        
        /**
         * Builds the ordered field list: account, name with star, company and job title, then
         * phones, emails, addresses, websites, events, groups and note. Type 2 entries with no
         * label or key sit between the sections.
         */
        public ContactEditorAdapter(ParcelableEntity entity)
        {
            super(ContactEditorActivity.this, entity);

            ArrayList<ContentValues> allData = entity.getSubValues(Data.CONTENT_URI);
            
            ArrayList<ContentValues> names = PIContactsContractUtils.filterAllData(allData, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE); 
            
            // An entity that already holds the name flags is being rebuilt (after a rotation or a
            // changed field list); its name and name edits stay.
            boolean rebuilt = entity.getEntityValues().containsKey(KEY_VIRTUAL_NAME_MODIFIED);
            if (names.size() != 0 && !rebuilt)
            {
                ContentValues name = names.get(0);
                // The display name of the first name row seeds the name field, but only on a first
                // build, so typed edits survive a rebuild.
                entity.getEntityValues().put(KEY_VIRTUAL_NAME, name.getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
            }
            
            // Both flags start at 0, so a new adapter starts with no pending name edits.
            if (!rebuilt)
            {
                entity.getEntityValues().put(KEY_VIRTUAL_STRUCTURED_NAME_MODIFIED, 0);
                entity.getEntityValues().put(KEY_VIRTUAL_NAME_MODIFIED, 0);
            }

            // The account field shows the entity's account and opens the account chooser through
            // ContactAccountInitializer.
            FieldInfo accountsField = new FieldInfo(ContactEditorActivity.this.getString(R.string.label_account), KEY_VIRTUAL_ACCOUNT, 1);
            accountsField.setCustomInitializer(new ContactAccountInitializer());
            mFields.add(accountsField);
            
            // The name field binds to the virtual name and carries the starred toggle through
            // TitleStarredInitializer, with a right button that opens the structured name editor.
            FieldInfo nameStarredField = new FieldInfo(ContactEditorActivity.this.getString(R.string.label_name), KEY_VIRTUAL_NAME, 0);
            nameStarredField.setCustomInitializer(new TitleStarredInitializer(RawContacts.STARRED)
            {
                @Override
                public void init(Object parent, FieldInfo info)
                {
                    super.init(parent, info);

                    EditFieldView editView = (EditFieldView) parent;
                    
                    editView.mRightButton.setVisibility(View.VISIBLE);
                    editView.mRightButton.setImageDrawable(Utils.getColoredIcon(editView.getContext(), R.drawable.icon_disclosure, ThemePrefs.COLOR_ICONS));
                    editView.mRightButton.setOnClickListener(new View.OnClickListener() 
                    {
                        public void onClick(View v) 
                        {
                            // Passes the first name row, or an empty one when there is none,
                            // wrapped in a ParcelableEntity with the name key as cookie and
                            // request code 202.
                            ArrayList<ContentValues> names = PIContactsContractUtils.filterAllData(ContactEditorAdapter.this.getEntity().getSubValues(Data.CONTENT_URI), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE); 
                            ContentValues values;
                            
                            if (names.size() > 0)
                            {
                                values = names.get(0);
                            }
                            else
                            {
                                values = new ContentValues();
                            }
                            
                            // The mimetype is set on the passed row so that it carries the name
                            // mimetype when edited.
                            values.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                            
                            Intent i = new Intent(ContactEditorActivity.this, ContactNameEditorActivity.class);
                            ParcelableEntity model = new ParcelableEntity(values); 
                            i.putExtra("model", model);
                            i.putExtra("cookie", KEY_VIRTUAL_NAME);
                            ContactEditorActivity.this.startActivityForResult(i, 202);
                        }
                    });
                    
                    // Capitalizes each word as the user types a name.
                    editView.mEdit.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_CAP_WORDS);
                }
                
                @Override
                public void onValueChange()
                {
                    super.onValueChange();
                    
                    // Any change to the typed name marks it for reparsing in doSave.
                    ContactEditorAdapter.this.getEntity().getEntityValues().put(KEY_VIRTUAL_NAME_MODIFIED, 1);
                }

                @Override
                public void onActivityResult(ParcelableEntity entity, FieldInfo field, Bundle extras)
                {
                    ParcelableEntity name = (ParcelableEntity) extras.getParcelable("model");
                    
                    // Cleanup existing name
                    for (int i = entity.getSubValues().size() - 1; i >= 0; i--)
                    {
                        Entity.NamedContentValues ncv = entity.getSubValues().get(i);
                        
                        if (ncv.uri.equals(Data.CONTENT_URI))
                        {
                            if (ncv.values.getAsString(Data.MIMETYPE).equals(StructuredName.CONTENT_ITEM_TYPE))
                            {
                                entity.getSubValues().remove(i);
                            }
                        }
                    }
                    
                    entity.addSubValue(Data.CONTENT_URI, name.getEntityValues());
                    // The structured flag makes doSave keep these parts, and the typed name is
                    // rebuilt from them with assembleName.
                    entity.getEntityValues().put(KEY_VIRTUAL_STRUCTURED_NAME_MODIFIED, 1);
                    entity.getEntityValues().put(KEY_VIRTUAL_NAME, assembleName(name.getEntityValues()));
                    ContactEditorActivity.this.mAdapter.notifyDataSetChanged();
                }
            });
            mFields.add(nameStarredField);
            
            // Organization fields start shown if either value is set; websites and events start
            // shown if the entity has at least one row of their mimetype.
            boolean orgVisible = !TextUtils.isEmpty(entity.getEntityValues().getAsString(KEY_VIRTUAL_COMPANY)) || 
                                 !TextUtils.isEmpty(entity.getEntityValues().getAsString(KEY_VIRTUAL_JOB_TITLE));
            
            boolean urlVisible = PIContactsContractUtils.filterAllData(allData, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE).size() != 0;
            boolean eventVisible = PIContactsContractUtils.filterAllData(allData, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE).size() != 0;
            
            // Hidden fields get type 5 and stay so until doAddField switches them on.
            mOrgCompanyField = new FieldInfo(ContactEditorActivity.this.getString(R.string.label_company), KEY_VIRTUAL_COMPANY, orgVisible ? 0 : 5);
            mFields.add(mOrgCompanyField);

            mOrgJobTitleField = new FieldInfo(ContactEditorActivity.this.getString(R.string.label_job_title), KEY_VIRTUAL_JOB_TITLE, orgVisible ? 0 : 5);
            mFields.add(mOrgJobTitleField);

            mFields.add(new FieldInfo(null, null, 2));

            mFields.add(new FieldInfo(ContactEditorActivity.this.getString(R.string.label_phones), Phone.CONTENT_ITEM_TYPE, 1, new DataInitializer()));
            mFields.add(new FieldInfo(null, null, 2));
            
            mFields.add(new FieldInfo(ContactEditorActivity.this.getString(R.string.label_emails), Email.CONTENT_ITEM_TYPE, 1, new DataInitializer()));
            mFields.add(new FieldInfo(null, null, 2));

            mFields.add(new FieldInfo(ContactEditorActivity.this.getString(R.string.label_address), StructuredPostal.CONTENT_ITEM_TYPE, 1, new DataInitializer()));
            mFields.add(new FieldInfo(null, null, 2));

            mURLsField = new FieldInfo(ContactEditorActivity.this.getString(R.string.label_urls), ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE, urlVisible ? 1 : 5, new DataInitializer());
            mFields.add(mURLsField);

            mURLsSeparatorField = new FieldInfo(null, null, urlVisible ? 2 : 5);
            mFields.add(mURLsSeparatorField);

            mEventsField = new FieldInfo(ContactEditorActivity.this.getString(R.string.label_events), ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, eventVisible ? 1 : 5, new DataInitializer());
            mFields.add(mEventsField);

            mEventsSeparatorField = new FieldInfo(null, null, eventVisible ? 2 : 5);
            mFields.add(mEventsSeparatorField);

            // Groups come after events, followed by a separator and the note field.
            addGroups();
            addSeparator();

            FieldInfo noteField = new FieldInfo(ContactEditorActivity.this.getString(R.string.label_note), KEY_VIRTUAL_NOTE, 1); 
            noteField.setCustomInitializer(new NoteInitializer());
            mFields.add(noteField);
        }

        private void addGroups()
        {
            // Groups reuse the list display but replace the click with the group editor; its
            // callback clears both caches so refreshButton reads the memberships again from the
            // entity.
            mGroupsField = new FieldInfo(ContactEditorActivity.this.getString(R.string.label_groups), GroupMembership.CONTENT_ITEM_TYPE, 1, new DataInitializer()
            {
                @Override
                public void onClick(Object parent)
                {
                    final ButtonFieldView view = (ButtonFieldView) parent;

                    ActionContact.editGroups(ContactEditorActivity.this, ContactEditorAdapter.this.getEntity(), new Runnable()
                    {
                        public void run()
                        {
                            mData = null;
                            mFormattedData = null;
                            refreshButton(view);
                        }
                    });
                }
            });

            mFields.add(mGroupsField);
        }

        /**
         * Shows every row of one mimetype on a button and edits them in ContactDataEditActivity.
         * mData and mFormattedData are caches filled lazily by refreshButton, so any code that
         * changes those entity rows must null both, as onActivityResult and the groups callback
         * do.
         */
        public class DataInitializer implements CustomInitializer
        {
            ArrayList<ContentValues> mData;
            CharSequence mFormattedData;
            String mMimetype;
            
            public void init(Object parent, FieldInfo info)
            {
                ButtonFieldView view = (ButtonFieldView) parent;
                refreshButton(view);
            }
            
            protected void refreshButton(ButtonFieldView view)
            {
                // The mimetype is taken from the field key on the first refresh and then kept, so
                // one initializer serves a single field.
                if (mMimetype == null)
                {
                    mMimetype = (String) view.mInfo.mKey;
                }
                
                if (mData == null)
                {
                    mData = PIContactsContractUtils.filterAllData(ContactEditorAdapter.this.getEntity().getSubValues(Data.CONTENT_URI), mMimetype); 
                }
                
                if (mFormattedData == null)
                {
                    mFormattedData = PIContactsContractUtils.formatListOfValues(ContactEditorActivity.this, mData);
                }
                
                // With no formatted text the button shows none; otherwise it switches to a
                // vertical layout before showing the formatted rows.
                if (TextUtils.isEmpty(mFormattedData))
                {
                    view.mValue.setText(R.string.label_none);
                }
                else
                {
                    view.setButtonOrientation(LinearLayout.VERTICAL);
                    view.mValue.setText(mFormattedData);
                }
            }

            public void onValueChange()
            {
            }

            /**
             * Needs init to have run first, since only refreshButton fills mData and mMimetype.
             * The current rows and mimetype go to the data editor with request code 126 and the
             * field key as cookie.
             */
            public void onClick(Object parent)
            { 
                ButtonFieldView view = (ButtonFieldView) parent;
                Context ctx = view.getContext();
                
                Intent i = new Intent(ctx, ContactDataEditActivity.class);
                i.putExtra("cookie", (String)view.mInfo.mKey);
                i.putParcelableArrayListExtra("data", mData);
                i.putExtra("type", mMimetype);
                ((Activity)ctx).startActivityForResult(i, 126);
            }

            public void onActivityResult(ParcelableEntity entity, FieldInfo field, Bundle extras) 
            {
                // Every row of this mimetype is replaced by the returned list; the loop runs
                // backward so removals don't shift entries it has not visited yet.
                for (int i = entity.getSubValues().size() - 1; i >= 0; i--)
                {
                    Entity.NamedContentValues ncv = entity.getSubValues().get(i);
                    
                    if (ncv.uri.equals(Data.CONTENT_URI))
                    {
                        if (ncv.values.getAsString(Data.MIMETYPE).equals(mMimetype))
                        {
                            entity.getSubValues().remove(i);
                        }
                    }
                }
                
                ArrayList<ContentValues> newValues = extras.getParcelableArrayList("data");
                
                for (ContentValues cv : newValues)
                {
                    entity.addSubValue(Data.CONTENT_URI, cv);
                }
                
                // Force refresh
                mData = null;
                mFormattedData = null;

                ContactEditorAdapter.this.notifyDataSetChanged();
            }
        }

        /**
         * Shows the contact's account with its configured color and lets the user pick another
         * account or store the current one as the default.
         */
        public class ContactAccountInitializer implements CustomInitializer
        {
            public void init(Object parent, FieldInfo info)
            {
                ButtonFieldView view = (ButtonFieldView) parent;
                
                String accountName = view.getModel().getAsString(RawContacts.ACCOUNT_NAME);
                String accountType = view.getModel().getAsString(RawContacts.ACCOUNT_TYPE);
                        
                ModelContactAccount account = ModelContactAccount.find(mAccounts, accountName, accountType);
                
                // An account missing from mAccounts leaves the value text unchanged, but its color
                // is still applied.
                if (account != null)
                {
                    view.mValue.setText(getDisplayAccountName(account));
                } 
            
                int accountColor = AccountColorPrefs.getInstance(ContactEditorActivity.this).getColor(accountName, accountType);
                
                // A color of 0 keeps the default styling; otherwise the text gets the color from
                // Utils.getContrastColor and the value's compound drawables are cleared.
                if (accountColor != 0)
                {
                    ButtonFieldView btn = (ButtonFieldView) parent;
                    btn.setBackgroundColor(accountColor);
                    
                    int textColor = Utils.getContrastColor(accountColor);
                    btn.mLabel.setTextColor(textColor);
                    btn.mValue.setTextColor(textColor);
                    btn.mValue.setCompoundDrawables(null, null, null, null);
                }
            }

            public void onValueChange()
            {
            }

            /**
             * Builds one label and icon per account in list order, marks the entity's current
             * account and shows a single-choice list. A tap writes that account into the entity
             * and redraws; the raw contact only moves when doSave sees the change.
             */
            public void onClick(Object parent)
            {
                CharSequence[] labels = new CharSequence[mAccounts.size()];
                Drawable[] icons = new Drawable[mAccounts.size()];
                int selectedItem = -1;
                
                String accountName = ContactEditorAdapter.this.getEntity().getEntityValues().getAsString(RawContacts.ACCOUNT_NAME);
                String accountType = ContactEditorAdapter.this.getEntity().getEntityValues().getAsString(RawContacts.ACCOUNT_TYPE);
    
                Context ctx = ContactEditorActivity.this;
                
                // The loop runs backward, so if several accounts match, the lowest index is the
                // one selected.
                for (int i = mAccounts.size() - 1; i >= 0; i--)
                {
                    ModelContactAccount account = mAccounts.get(i);
                    
                    if (account.mAccountName.equals(accountName) && account.mAccountType.mType.equals(accountType))
                    {
                        selectedItem = i;
                    }

                    labels[i] = getDisplayAccountName(account);
                    
                    int color = AccountColorPrefs.getInstance(ContactEditorActivity.this).getColor(account.mAccountName, account.mAccountType.mType);
                    Drawable icon = account.mAccountType.mIcon;
                    
                    // An account with a type icon gets a layered badge, the color badge at bottom
                    // left plus the icon drawn by TopRightBadgeDrawable at half the badge size;
                    // without an icon, only the color badge is used.
                    if (icon != null)
                    {
                        icons[i] = new LayerDrawable(new Drawable[] { 
                                new ColorBadgeDrawable(color, mIconSize).setGravity(Gravity.BOTTOM | Gravity.LEFT),
                                new TopRightBadgeDrawable(icon, mIconSize / 2, mIconSize) 
                            });
                    }
                    else
                    {
                        icons[i] = new ColorBadgeDrawable(color, mIconSize).setGravity(Gravity.BOTTOM | Gravity.LEFT);
                    }
                }
                
                SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(ctx, labels, icons);
                adapter.setSelectedItem(selectedItem);

                AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
                alert.setInverseBackgroundForced(true);
                alert.setTitle(R.string.label_account);
                alert.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        // which is a list position and indexes mAccounts directly, because the
                        // labels were built in the same order.
                        ModelContactAccount account = mAccounts.get(which);
                        
                        ContactEditorAdapter.this.getEntity().getEntityValues().put(RawContacts.ACCOUNT_NAME, account.mAccountName);
                        ContactEditorAdapter.this.getEntity().getEntityValues().put(RawContacts.ACCOUNT_TYPE, account.mAccountType.mType);
                        
                        dialog.dismiss();
                        ContactEditorAdapter.this.notifyDataSetChanged();
                    }
                });

                configureAlert(alert);
                alert.show();
            }

            /**
             * Adds a make-default button that stores the entity's current account in prefs, where
             * creation reads it for new contacts; a toast names the account when it is found in
             * mAccounts.
             */
            protected void configureAlert(AlertDialog.Builder alert)
            {
                alert.setNeutralButton(R.string.button_make_default, new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        String accountName = ContactEditorAdapter.this.getEntity().getEntityValues().getAsString(RawContacts.ACCOUNT_NAME);
                        String accountType = ContactEditorAdapter.this.getEntity().getEntityValues().getAsString(RawContacts.ACCOUNT_TYPE);

                        mPrefs.setString("defaultContactAccountName", accountName);
                        mPrefs.setString("defaultContactAccountType", accountType);
                        
                        ModelContactAccount account = ModelContactAccount.find(mAccounts, accountName, accountType);
                        
                        if (account != null)
                        {
                            PopupEngine.showToast(mContentView, String.format(ContactEditorActivity.this.getString(R.string.label_default_contact_account_template), getDisplayAccountName(account)), 1500L);
                        }
                    }
                });
            }

            public void onActivityResult(ParcelableEntity entity, FieldInfo field, Bundle extras)
            {
            }
        }
    }
}
