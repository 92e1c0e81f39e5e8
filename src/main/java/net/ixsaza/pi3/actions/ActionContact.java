/*
 * Static actions on contacts held in the Android contacts provider: opening editors for new,
 * existing or copied raw contacts, deleting contacts and groups, starring, sharing as a vCard, and
 * editing one data kind at a time (phones, emails, addresses, websites, events, notes, group
 * memberships). Most per-contact actions share one flow: ModelContact.getAccounts fills a list of
 * raw contact ids; one id goes straight to the raw-contact overload, several show an account
 * picker first, and none does nothing. Editors start with startActivityForResult under request
 * codes 125, 126 and 143. editData(Activity, Bundle) and editNote(Activity, long, String) take the
 * edited values back, matched by the raw contact id sent as the "cookie" extra, and write them to
 * the provider.
 */
package net.ixsaza.pi3.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.SimpleIconTextAdapter;
import net.ixsaza.pi3.controls.activities.NoteEditActivity;
import net.ixsaza.pi3.controls.contact.ContactDataEditActivity;
import net.ixsaza.pi3.data.model.ModelContact;
import net.ixsaza.pi3.data.model.ModelContactAccount;
import net.ixsaza.pi3.mainview.editors.ContactEditorActivity;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.provider.utils.PIContactsContractUtils;
import net.ixsaza.pi3.shared.MainActivityUtils;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class ActionContact
{
  /**
   * Opens the contact editor for a new contact once the demo limit check passes. If no default
   * account is stored, one is picked first; with no accounts at all, a dialog is shown and no
   * editor opens. The optional filter travels as its string form under "filter".
   */
  public static void newContact(Activity activity, ModelContact.ContactFilter filter)
  {
    //Check for usage limitations
    if (!MainActivityUtils.checkDemoLimit(activity,
        ContactsContract.Contacts.CONTENT_URI))
      return;
    
    Prefs prefs = Prefs.getInstance(activity);
    final String defaultName = prefs.getString("defaultContactAccountName");
    final String defaultType = prefs.getString("defaultContactAccountType");
    
    // Both preferences must be set; if either is empty, both are overwritten from the same account
    // so that name and type stay a matching pair.
    if (TextUtils.isEmpty(defaultName) || TextUtils.isEmpty(defaultType))
    {
      final ArrayList<ModelContactAccount> accounts = new ArrayList<ModelContactAccount>();
      ModelContactAccount.loadAccounts(activity, accounts);
      if (accounts.size() == 0)
      {
        Utils.showOkDialog(activity, R.string.title_no_contact_accounts,
            R.string.message_no_contact_accounts);
        return;
      }
      
      ModelContactAccount defaultAccount = ModelContactAccount.getFirstDefault(accounts);
      prefs.setString("defaultContactAccountName", defaultAccount.mAccountName);
      prefs.setString("defaultContactAccountType", defaultAccount.mAccountType.mType);
    }
    
    Intent i = new Intent(activity, ContactEditorActivity.class);
    if (filter != null)
      i.putExtra("filter", filter.toString());
    // Request code 125 is shared by newContact, edit and copy, so the code alone does not tell the
    // caller which of them finished.
    activity.startActivityForResult(i, 125);
  }

  /**
   * The picker lists the accounts getAccounts returns; each one's mTag indexes its first raw
   * contact in rawContactIds. One id skips the picker, and zero ids does nothing.
   */
  public static void edit(final Activity activity, ModelContact model)
  {
    final ArrayList<Long> rawContactIds = new ArrayList<Long>();
    final ArrayList<ModelContactAccount> accounts = model.getAccounts(activity, rawContactIds);
    if (rawContactIds.size() == 1)
      edit(activity, rawContactIds.get(0));
    else if (rawContactIds.size() > 1)
      ModelContactAccount.selectAccount(activity, R.string.title_select_edit_account, accounts, 
      new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          // which is the row tapped in the accounts list, not a position in rawContactIds; mTag
          // maps that row back to the raw contact it came from.
          edit(activity, rawContactIds.get(accounts.get(which).mTag));
          dialog.dismiss();
        }
      });
  }
  
  /**
   * Opens the editor on one existing raw contact by its row id, in contrast to copy, which passes
   * a whole entity under "model".
   */
  private static void edit(Activity activity, long rawContactId)
  {
    Intent i = new Intent(activity, ContactEditorActivity.class);
    i.putExtra("rowId", rawContactId);
    activity.startActivityForResult(i, 125);
  }

  public static void copy(final Activity activity, ModelContact model)
  {
    final ArrayList<Long> rawContactIds = new ArrayList<Long>();
    final ArrayList<ModelContactAccount> accounts = model.getAccounts(activity, rawContactIds);
    if (rawContactIds.size() == 1)
      copy(activity, rawContactIds.get(0));
    else if (rawContactIds.size() > 1)
      ModelContactAccount.selectAccount(activity, R.string.title_select_copy_account, accounts, 
      new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          copy(activity, rawContactIds.get(accounts.get(which).mTag));
          dialog.dismiss();
        }
      });
  }
  
  /**
   * Loads the raw contact with its data rows and passes the whole entity to the editor as "model".
   * ActionUtils.deleteIds is applied to it, and the aggregate CONTACT_ID is also removed, so the
   * copy is not tied to the source contact's row.
   */
  private static void copy(Activity activity, long rawContactId)
  {
    Intent i = new Intent(activity, ContactEditorActivity.class);

    ParcelableEntity contactModel =
        PIContactsContractUtils.getRawContact(activity, null, rawContactId);
    
    ActionUtils.deleteIds(contactModel);
    
    contactModel.getEntityValues().remove(RawContacts.CONTACT_ID);
    
    i.putExtra("model", contactModel);
    
    activity.startActivityForResult(i, 125);
  }
  
  /**
   * Builds the name shown in the confirmation message: displayOrder 0 gives first-last order, any
   * other value gives last-first.
   */
  public static void delete(View rootView, ModelContact model, final Runnable onDelete)
  {
    String name;
    if (Prefs.getInstance(rootView.getContext())
        .getInt("displayOrder") == 0)
      name = model.getFirstLastName();
    else
      name = model.getLastFirstName();
    delete(rootView, model.mId, name, onDelete);
  }
 
  /**
   * Deletes the aggregate contact at Contacts/<id> only after ActionUtils.actionConfirmation runs
   * the Runnable. In the contacts provider, deleting an aggregate contact also removes its raw
   * contacts. onDelete runs after the delete, and only if the confirmation goes through.
   */
  public static void delete(View rootView, final long id, String name,
      final Runnable onDelete)
  {
    final Context ctx = rootView.getContext();
    final String title = ctx.getString(R.string.title_delete_contact);
    final String message = String.format(ctx.getString(R.string.message_confirm_contact_delete_template), name);
    ActionUtils.actionConfirmation(ctx, "confirmDelete", title,
        message, new Runnable()
        {
          @Override
          public void run()
          {
            ContentResolver cr = ctx.getContentResolver();
            Uri uri = Contacts.CONTENT_URI.buildUpon()
                .appendPath(String.valueOf(id)).build();
            cr.delete(uri, null, null);
            if (onDelete != null)
              onDelete.run();
          }
        });
  }
  
  /**
   * After confirmation, deletes the group rows, then every group-membership data row that points
   * at them, so no contact keeps a membership in a removed group. The ids are joined straight into
   * the SQL text, so each one must be a numeric row id; for example, ["3","7"] gives "_id IN
   * (3,7)".
   */
  public static void deleteGroup(final Context ctx, final ArrayList<String> ids, final Runnable onDelete)
  {
    final String title = ctx.getString(R.string.title_delete_group);
    final String message = ctx.getString(R.string.message_confirm_group_delete);
    ActionUtils.actionConfirmation(ctx, "confirmDelete", title,
        message, new Runnable()
        {
          @Override
          public void run()
          {
            ContentResolver cr = ctx.getContentResolver();
            cr.delete(Groups.CONTENT_URI, Groups._ID + " IN ("
                + TextUtils.join(",", ids) + ")", null);
            cr.delete(
                Data.CONTENT_URI,
                Data.MIMETYPE + "='" + GroupMembership.CONTENT_ITEM_TYPE
                    + "' AND " + GroupMembership.GROUP_ROW_ID + " IN ("
                    + TextUtils.join(",", ids) + ")", null);
            if (onDelete != null)
              onDelete.run();
          }
        });
  }

  /**
   * Deletes contacts without asking. There is one delete operation per id, all sent in a single
   * applyBatch call. An empty list returns early; any exception is only logged, so the caller gets
   * no sign of failure.
   */
  public static void justDelete(Activity root, ArrayList<String> ids)
  {
    if (ids.size() == 0) return;
    ArrayList<ContentProviderOperation> operations =
        new ArrayList<>();
    for (String id : ids)
      operations.add(ContentProviderOperation.newDelete(Uri.withAppendedPath(Contacts.CONTENT_URI, id)).build());
    try
    {
      root.getContentResolver().applyBatch(android.provider.ContactsContract.AUTHORITY, operations);
    }
    catch (Exception e)
    {
      PI.log(e);
    }
  }

  /**
   * Writes the same STARRED value, normally 0 or 1, to every listed contact through
   * ActionUtils.setMultiple.
   */
  public static void setStarred(android.app.Activity root, ArrayList<String> ids, int value)
  {
    ContentValues cv =
        new ContentValues();
    cv.put(Contacts.STARRED, value);
    ActionUtils.setMultiple(root, ids, Contacts.CONTENT_URI, android.provider.ContactsContract.AUTHORITY, cv);
  }

  /**
   * The new value is the inverse of the model's cached flag, not of the provider's current value,
   * so a stale model writes the stale inverse.
   */
  public static void toggleStarred(android.app.Activity root, ModelContact model)
  {
    ContentValues cv =
        new ContentValues();
    cv.put(Contacts.STARRED, model.isStarred() ? 0 : 1);
    root.getContentResolver().update(Uri.withAppendedPath(Contacts.CONTENT_URI, String.valueOf(model.mId)), cv, null, null);
  }

  /**
   * This wrapper and the four after it differ only in the data MIME type they hand to editData.
   */
  public static void editPhones(android.app.Activity root, ModelContact model)
  {
    editData(root, model, Phone.CONTENT_ITEM_TYPE);
  }

  public static void editEmails(android.app.Activity root, ModelContact model)
  {
    editData(root, model, Email.CONTENT_ITEM_TYPE);
  }

  public static void editAddress(android.app.Activity root, ModelContact model)
  {
    editData(root, model, StructuredPostal.CONTENT_ITEM_TYPE);
  }

  public static void editURLs(android.app.Activity root, ModelContact model)
  {
    editData(root, model, Website.CONTENT_ITEM_TYPE);
  }

  public static void editEvents(android.app.Activity root, ModelContact model)
  {
    editData(root, model, Event.CONTENT_ITEM_TYPE);
  }

  /**
   * Same account-selection flow as edit, leading to the dialog that edits group memberships for
   * the chosen raw contact.
   */
  public static void editGroups(final android.app.Activity root, ModelContact model)
  {
    final ArrayList<Long> rawContactIds = new ArrayList<Long>();
    final ArrayList<ModelContactAccount> accounts = model.getAccounts(root, rawContactIds);
    if (rawContactIds.size() == 1)
      editGroups(root, rawContactIds.get(0));
    else if (rawContactIds.size() > 1)
      ModelContactAccount.selectAccount(root, R.string.title_select_edit_account, accounts, 
      new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          editGroups(root, rawContactIds.get(accounts.get(which).mTag));
          dialog.dismiss();
        }
      });
  }

  /**
   * Finds the contact's lookup key by getUniqueId, then shares the contact as a vCard stream
   * through a chooser. If the query returns no row, nothing is shown; the cursor is closed in both
   * cases.
   */
  public static void send(android.app.Activity root, ModelContact model)
  {
    Cursor c =
        root.getContentResolver().query(Uri.withAppendedPath(Contacts.CONTENT_URI, model.getUniqueId()),
                                        new String[] {Contacts.LOOKUP_KEY}, null, null, null);
    if (c != null)
    {
      if (c.moveToFirst())
      {
        String lookupKey = c.getString(0);
        Uri uri = Uri.withAppendedPath(Contacts.CONTENT_VCARD_URI, lookupKey);
        Intent sendIntent =
            new Intent(Intent.ACTION_SEND);
        sendIntent.setType(Contacts.CONTENT_VCARD_TYPE);
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        root.startActivity(Intent.createChooser(sendIntent,
                                                          root.getText(R.string.label_send_contact)));
      }
      c.close();
    }

  }

  /**
   * Loads the raw contact and opens the group dialog on it. The onChange callback saves the result
   * in two steps. First it deletes every group-membership row of this raw contact. Then it inserts
   * the memberships that the dialog left in the entity. Deleting first keeps groups that were kept
   * from being stored twice.
   */
  public static void editGroups(final Activity root, final long rawContactId)
  {
    final ParcelableEntity contact =
        PIContactsContractUtils.getRawContact(root, null, rawContactId);

    editGroups(root, contact, new Runnable()
    {
      @Override
      public void run()
      {
        ContentResolver cr = root.getContentResolver();
        cr.delete(Data.CONTENT_URI, Data.MIMETYPE + "=? AND raw_contact_id="
            + rawContactId,
            new String[] {GroupMembership.CONTENT_ITEM_TYPE});
        
        ArrayList<ContentValues> groups = PIContactsContractUtils.filterAllData(contact.getSubValues(Data.CONTENT_URI), GroupMembership.CONTENT_ITEM_TYPE);
        for (ContentValues cv : groups)
        {
          // Rows built by the dialog carry only the group id and the MIME type, so the raw contact
          // id must be added before the insert.
          cv.put(GroupMembership.RAW_CONTACT_ID, rawContactId);
          cr.insert(Data.CONTENT_URI, cv);
        }
      }
    });
  }
  
  /**
   * Shows a multi-select list of the groups in the entity's account, sorted by title without
   * regard to case. ids starts as the entity's current group ids. selectedItems holds list
   * positions, which index allIds and labels in step. Tapping a row toggles it in both. Done
   * replaces the entity's membership rows with ids and calls onChange. If the query returns null,
   * no dialog is shown and onChange never runs.
   */
  public static void editGroups(final Context ctx, final ParcelableEntity entity, final Runnable onChange)
  {
    final ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
    final ArrayList<ContentValues> groups =
        PIContactsContractUtils.filterAllData(entity.getSubValues(Data.CONTENT_URI),
            GroupMembership.CONTENT_ITEM_TYPE);
    final ArrayList<Long> ids = new ArrayList<Long>();
    for (ContentValues cv : groups)
      ids.add(cv.getAsLong(GroupMembership.GROUP_ROW_ID));
    
    final ArrayList<Integer> selectedItems = new ArrayList<Integer>();

    // Minimum row height for the adapter: 40 passed through Utils.scale for this context.
    final int minHeight = Utils.scale(ctx, 40);

    AlertDialog.Builder alert =
        new AlertDialog.Builder(ctx);
    alert.setInverseBackgroundForced(true);
    alert.setTitle(R.string.label_groups);
    final ArrayList<Long> allIds = new ArrayList<Long>();
    String accountName =
        entity.getEntityValues().getAsString(RawContacts.ACCOUNT_NAME);
    String accountType =
        entity.getEntityValues().getAsString(RawContacts.ACCOUNT_TYPE);
    Cursor c =
        ctx.getContentResolver().query(Groups.CONTENT_URI, new String[] {Groups._ID, Groups.TITLE},
                                                Groups.ACCOUNT_NAME + "=? AND " + Groups.ACCOUNT_TYPE
                                                    + "=?", new String[] {accountName, accountType},
                                                Groups.TITLE + " COLLATE NOCASE");
    if (c != null)
    {
      int i = 0;
      while (c.moveToNext())
      {
        String title = c.getString(1);
        long id = c.getLong(0);
        allIds.add(id);
        labels.add(title);
        // Marks position i as checked when the entity already belongs to this group. For example,
        // with groups [A=5, B=9] and membership {9}, selectedItems becomes [1].
        if (ids.contains(id))
          selectedItems.add(i);
        i++;
      }
      c.close();

      final SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(ctx, Utils.toArrayCS(labels), null);
      adapter.setMinHeight(minHeight);
      adapter.setSelectedItems(selectedItems);
      // The checked index 0 only satisfies the single-choice API; the checked state shown comes
      // from the adapter's selectedItems. Tapping a single-choice item does not close the dialog,
      // so each tap toggles one group in place.
      alert.setSingleChoiceItems(adapter, 0,
          new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(final DialogInterface dialog, int which)
            {
              long id = (long)allIds.get(which);
              if (ids.contains(id))
              {
                // The casts make these calls remove(Object) and not remove(int index); without
                // them, which or id would be treated as a list position.
                ids.remove((Long)id);
                selectedItems.remove((Integer)which);
              }
              else
              {
                ids.add(id);
                selectedItems.add(which);
              }
              adapter.notifyDataSetChanged();
            }
          });

      alert.setPositiveButton(R.string.button_done, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          // Walks backwards so that removing an element does not shift rows not yet visited.
          // Memberships in groups outside this account's list were never toggled, so they stay in
          // ids and are added back.
          ArrayList<ContentValues> allData = entity.getSubValues(Data.CONTENT_URI);
          for (int i = allData.size() - 1; i >= 0; i--)
            if (allData.get(i).getAsString(Data.MIMETYPE).equals(GroupMembership.CONTENT_ITEM_TYPE))
              allData.remove(i);
            
          for (long id : ids)
          {
            ContentValues cv = new ContentValues();
            cv.put(GroupMembership.GROUP_ROW_ID, id);
            cv.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
            allData.add(cv);
            
          }
          entity.setSubValues(Data.CONTENT_URI, allData);
          onChange.run();
          dialog.dismiss();
        }
      });
      alert.show();
    }
  }
  
  public static void editData(final Activity root, ModelContact model, final String mimeType)
  {
    final ArrayList<Long> rawContactIds = new ArrayList<Long>();
    final ArrayList<ModelContactAccount> accounts = model.getAccounts(root, rawContactIds);
    if (rawContactIds.size() == 1)
      editData(root, rawContactIds.get(0), mimeType);
    else if (rawContactIds.size() > 1)
      ModelContactAccount.selectAccount(root, R.string.title_select_edit_account, accounts, 
      new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          editData(root, rawContactIds.get(accounts.get(which).mTag), mimeType);
          dialog.dismiss();
        }
      });
  }
  
  /**
   * Sends only this MIME type's rows to ContactDataEditActivity under request 126. The raw contact
   * id goes along as a string "cookie" so that editData(Activity, Bundle) knows which raw contact
   * the result belongs to.
   */
  public static void editData(Activity root, long rawContactId, String mimeType)
  {
    ParcelableEntity entity =
        PIContactsContractUtils.getRawContact(root, null, rawContactId);
    ArrayList<ContentValues> data =
        PIContactsContractUtils.filterAllData(entity.getSubValues(Data.CONTENT_URI), mimeType);

    Intent i =
        new Intent(root, ContactDataEditActivity.class);
    i.putExtra("cookie", String.valueOf(rawContactId));
    i.putParcelableArrayListExtra("data", data);
    i.putExtra("type", mimeType);
    root.startActivityForResult(i, 126);
  }

  /**
   * Writes back an edited data kind. One delete removes every row of this MIME type for the raw
   * contact, then each returned row is inserted with the raw contact id added, all in one
   * applyBatch call. For example, two stored phones and three returned ones give one delete and
   * three inserts; an empty list just removes them all. The cookie must be a decimal string, or
   * parseLong throws.
   */
  public static void editData(Activity root, Bundle extras)
  {
    long rawContactId = Long.parseLong(extras.getString("cookie"));
    String mimeType = extras.getString("type");
    ArrayList<ContentValues> newValues =
        extras.getParcelableArrayList("data");

    ArrayList<ContentProviderOperation> operations =
        new ArrayList<>();
  
    operations.add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
        .withSelection("raw_contact_id=" + rawContactId + " AND " + Data.MIMETYPE + "=?", new String[] {mimeType}).build());
    
    for (ContentValues cvData : newValues)
    {
      cvData.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);

      operations.add(ContentProviderOperation
          .newInsert(ContactsContract.Data.CONTENT_URI).withValues(cvData).build());
    }
    try
    {
      root.getContentResolver().applyBatch(android.provider.ContactsContract.AUTHORITY, operations);
    }
    catch (Exception e)
    {
      // A failure is only logged, so the edit is lost without any message to the user.
      Log.e("PIA3", "Contact safing problem", e);
    }
  }

  /**
   * Same account-selection flow as edit, leading to the note editor for the chosen raw contact.
   */
  public static void editNote(final android.app.Activity root, ModelContact model)
  {
    final ArrayList<Long> rawContactIds = new ArrayList<Long>();
    final ArrayList<ModelContactAccount> accounts = model.getAccounts(root, rawContactIds);
    if (rawContactIds.size() == 1)
      editNote(root, rawContactIds.get(0));
    else if (rawContactIds.size() > 1)
      ModelContactAccount.selectAccount(root, R.string.title_select_edit_account, accounts, 
      new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          editNote(root, rawContactIds.get(accounts.get(which).mTag));
          dialog.dismiss();
        }
      });
  }

  /**
   * Opens NoteEditActivity in plain-text mode under request 143. It is given the first note row's
   * text, or "" when the raw contact has no note; the cookie carries the raw contact id back.
   */
  public static void editNote(android.app.Activity root, long rawContactId)
  {
    ParcelableEntity entity =
        PIContactsContractUtils.getRawContact(root, null, rawContactId);
    ArrayList<ContentValues> data =
        PIContactsContractUtils.filterAllData(entity.getSubValues(Data.CONTENT_URI), Note.CONTENT_ITEM_TYPE);

    String note = "";
    if (data != null && data.size() > 0)
      note = data.get(0).getAsString(Note.NOTE);

    Intent i = new Intent(root, NoteEditActivity.class);
    i.putExtra("note", note);
    i.putExtra("richEdit", false);
    i.putExtra("cookie", String.valueOf(rawContactId));
    root.startActivityForResult(i, 143);
  }

  /**
   * Saves a note by looking at only the first note row. If one exists, non-empty text updates it
   * and empty text deletes it. If none exists, a row is inserted only for non-empty text. So
   * saving "" on a raw contact without a note writes nothing, and any further note rows are left
   * untouched.
   */
  public static void editNote(android.app.Activity root, long rawContactId, String note)
  {
    ParcelableEntity entity =
        PIContactsContractUtils.getRawContact(root, null, rawContactId);
    ArrayList<ContentValues> notes =
        PIContactsContractUtils.filterAllData(entity.getSubValues(Data.CONTENT_URI), Note.CONTENT_ITEM_TYPE);
    ContentResolver cr = root.getContentResolver();
    if (notes != null && notes.size() > 0)
    {
      if (!TextUtils.isEmpty(note))
      {
        ContentValues cvNote = new ContentValues();
        cvNote.put(Note.NOTE, note);
        cr.update(Uri.withAppendedPath(Data.CONTENT_URI, notes.get(0).getAsString(Data._ID)), cvNote, null, null);
      }
      else
        cr.delete(Uri.withAppendedPath(Data.CONTENT_URI, notes.get(0).getAsString(Data._ID)), null, null);
    }
    else
    {
      if (!TextUtils.isEmpty(note))
      {
        ContentValues cvNote = new ContentValues();
        cvNote.put(Note.MIMETYPE, Note.CONTENT_ITEM_TYPE);
        cvNote.put(Note.NOTE, note);
        cvNote.put(Note.RAW_CONTACT_ID, rawContactId);
        cr.insert(Data.CONTENT_URI, cvNote);
      }
    }
  }

}
