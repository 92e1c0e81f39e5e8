/*
 * Lists the parent activity's mAttachments followed by one extra row that adds an attachment, and
 * runs the add, edit and delete cycle on that shared list. The add row opens a chooser that starts
 * a contact pick (129), a new drawing (600) or an image pick (601). The parent forwards results to
 * onActivityResult, which appends a new ContentValues and calls notifyDataSetChanged. Clicking an
 * image row reopens it in NoteDrawActivity. A delete from an AttachmentView removes the entry and
 * sets mAttachmentRemoved, which stops a later cancelled pick from closing the screen.
 */
package net.ixsaza.pi3.controls.attachment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.google.vcard.VCardComposer;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.UUID;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.activities.NoteDrawActivity;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3contract.provider.PIContract;

public class AttachmentListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AttachmentView.OnDeleteListener
{
	private static final int TYPE_ATTACHMENT = 0;
	private static final int TYPE_NEW        = 1;
	private static final int _TYPE_COUNT = 2;

	AttachmentConfigureActivity mParent;
	/**
	 * Set by any delete and never cleared; it keeps a cancelled pick on an emptied list from
	 * finishing the activity.
	 */
	private boolean mAttachmentRemoved;
	
	public AttachmentListAdapter(AttachmentConfigureActivity parent) {
		super();
		mParent = parent;
	}

	@Override
	public int getCount() {
		// One row per attachment plus the trailing add row, so an empty list still shows one row.
		return mParent.mAttachments.size() + 1;
	}

	@Override
	public int getViewTypeCount() {
		return _TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		return position < mParent.mAttachments.size() ? TYPE_ATTACHMENT : TYPE_NEW;
	}

	@Override
	public Object getItem(int position) {
		return position < mParent.mAttachments.size() ? mParent.mAttachments.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Null means the add row, which decides the kind of view built below.
		Object item_obj = getItem(position);

		// Recycled views come back only for the same view type, so an existing convertView already
		// has the right class and only attachment rows need rebinding.
		if(convertView == null) {
			if(item_obj == null) {
				//The button to add new attachment
				int _4dp = Utils.scale(mParent, 4f);

				ImageView add_btn = new ImageView(mParent);
				add_btn.setImageDrawable(Utils.getColoredIcon(mParent, R.drawable.btn_plus, ThemePrefs.COLOR_ICONS));
				add_btn.setPadding(0, _4dp, 0, _4dp);

				convertView = add_btn;
			}
			else if(item_obj instanceof ContentValues) {
				//The attachment
				convertView = new AttachmentView(mParent, this);
			}
		}

		if(item_obj != null && item_obj instanceof ContentValues) {
			ContentValues cv = (ContentValues)item_obj;
			AttachmentView layout = (AttachmentView)convertView;
			// Rebinding matters because AttachmentView's delete button reports whichever values
			// were bound last.
			layout.setAttachment(cv);
		}

		return convertView;
	}

	@Override
	public void onDelete(ContentValues cv) {
		// ArrayList.remove compares with ContentValues.equals, so the first entry with the same
		// contents is removed.
		mParent.mAttachments.remove(cv);
		mAttachmentRemoved = true;
		notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = getItem(position);

		if(item == null) { //New Attachment
			addNewAttachment();
		}
		else if(item instanceof ContentValues) {
			ContentValues cv = (ContentValues)item;
			int type = cv.getAsInteger("type");

			if(type == PIContract.PIAttachments.TYPE_IMAGE) {
				//Assume it's a drawing
				Intent draw = new Intent(mParent, NoteDrawActivity.class);
				// The data_uri is sent as both uri and cookie; a result carrying a cookie counts
				// as an edit of this entry and adds nothing new.
				draw.putExtra("uri", cv.getAsString("data_uri"));
				draw.putExtra("cookie", cv.getAsString("data_uri"));
				mParent.startActivityForResult(draw, 600);
			}
		}
	}
	
	public void addNewAttachment()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(mParent);
		alert.setInverseBackgroundForced(true);
		alert.setTitle(R.string.title_attachment_type);
		
		// The order of these labels must match the case numbers in the switch below.
		CharSequence items[] = UtilsText.getStringArray(mParent, new int[] { R.string.label_contact, R.string.label_drawing, R.string.label_image_file });
		alert.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which) {
				case 0: //Contact
					Intent i_contact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
					mParent.startActivityForResult(i_contact, 129);
					break;
				case 1: //Drawing
					Intent i_draw = new Intent(mParent, NoteDrawActivity.class);
					mParent.startActivityForResult(i_draw, 600);
					break;
				case 2: //Image File
					Intent i_photo_pick = new Intent(Intent.ACTION_PICK);
					i_photo_pick.setType("image/*");
					mParent.startActivityForResult(i_photo_pick, 601);
					break;
				}
			}

		});

		alert.show();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(resultCode == Activity.RESULT_OK) {
			if(requestCode == 129) {
				try {
					android.net.Uri contactData = data.getData();

					// Exports the picked contact as one vCard string; if anything throws, the list
					// and display stay as they were.
					VCardComposer composer = new VCardComposer(mParent, -1073741823);
					composer.init(contactData, null, null, null);
					 
					String vcard = composer.createOneEntry();
					composer.terminate();
					ContentValues cv = new ContentValues();
					cv.put("virtualContactVCard", vcard);
					cv.put("type", PIContract.PIAttachments.TYPE_CONTACT);
					mParent.mAttachments.add(cv);
					notifyDataSetChanged();
				}
				catch(Exception ex) {
					//Contact could not be exported, nothing is attached
				}
			}
			else if(requestCode == 600) {
				// No cookie means a new drawing, added from the returned uri; with a cookie the
				// entry already exists and only the display is refreshed.
				if(!data.hasExtra("cookie")) {
					ContentValues cv = new ContentValues();
					cv.put("data_uri", data.getStringExtra("uri"));
					cv.put("type", PIContract.PIAttachments.TYPE_IMAGE);
					mParent.mAttachments.add(cv);
				}
				notifyDataSetChanged();
			}
			else if(requestCode == 601) {
				Uri selectedImage = data.getData();

				// The picked image is copied into a new file under the attachments file URI, named
				// by a random UUID, and the entry points at that copy.
				String val = UUID.randomUUID().toString();
				Uri imgUri = PIContract.PIAttachments.CONTENT_FILE_URI.buildUpon().appendPath(val).build();
				ContentResolver cr = mParent.getContentResolver();
				ParcelFileDescriptor attach_pfd = null;
				FileOutputStream out = null;
				InputStream in = null;
				try {
					attach_pfd = cr.openFileDescriptor(imgUri, "rw");
					FileDescriptor fd = attach_pfd.getFileDescriptor();
					out = new FileOutputStream(fd);

					in = new BufferedInputStream(cr.openInputStream(selectedImage));
					// Copies in 1024-byte chunks until read returns no bytes; it returns -1 at the
					// end of the stream.
					int bytes;
					byte[] buffer = new byte[1024];
					while((bytes = in.read(buffer)) > 0) out.write(buffer, 0, bytes);

					out.close();
					in.close();
					attach_pfd.close();
				}
				catch (Exception e) {
					Log.e("PIA3", "Photo save exception", e);
					// A null uri marks the copy as failed, so nothing is added below.
					imgUri = null;
				}
				finally {
					// On success the streams are already closed; the second close here is
					// tolerated and only matters when the copy failed partway.
					closeQuietly(out);
					closeQuietly(in);
					// ParcelFileDescriptor is Closeable only from API 16.
					if(attach_pfd != null) {
						try {
							attach_pfd.close();
						}
						catch(Exception e) {
						}
					}
				}
				
				if(imgUri != null) {
					ContentValues cv = new ContentValues();
					cv.put("data_uri", imgUri.toString());
					cv.put("type", PIContract.PIAttachments.TYPE_IMAGE);
					mParent.mAttachments.add(cv);
				}
				
				notifyDataSetChanged();
			}
		}
		else {
			// Cancelling a contact or drawing pick while the list is empty, and none was deleted,
			// closes the screen as cancelled. This is how the automatic first prompt backs out.
			// Cancelling an image pick leaves the screen open.
			if(requestCode == 129 || requestCode == 600) {
				if(mParent.mAttachments.size() == 0 && !mAttachmentRemoved) { //Nothing attached, cancel
					mParent.setResult(Activity.RESULT_CANCELED);
					mParent.finish();
				}
			}
		}
	}

	/**
	 * Closes a null-safe resource and swallows any exception, so cleanup can close things twice.
	 */
	private static void closeQuietly(Closeable c) {
		if(c == null) return;
		try {
			c.close();
		}
		catch(Exception e) {
			// Already closed or not closable, nothing more to do
		}
	}
}
