/*
 * Shows the host activity's shared mAttendees list with a trailing "+" row, and edits that list in
 * place. Tapping a row or "+" starts AttendeeEditorActivity with request 128. The host must route
 * its results into onActivityResult, which merges an edited row (found by the position sent as
 * "cookie") or appends a new one. Delete buttons on rows remove entries directly, and
 * mAttendeeRemoved records that so an emptied list is not taken for a cancelled first attendee.
 */
package net.ixsaza.pi3.controls.attendee;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.RemovableListItem;
import net.ixsaza.pi3.mainview.editors.AttendeeEditorActivity;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

/**
 * Lists mParent.mAttendees followed by one "+" row, and edits that list in place.
 */
public class AttendeeListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	private static final int TYPE_ATTENDEE = 0;
	private static final int TYPE_NEW = 1;

	AttendeesConfigureActivity mParent;
	/**
	 * Set once any row is deleted and never cleared; it stops onActivityResult from closing the
	 * screen when an editor is cancelled on a list the user emptied by hand.
	 */
	private boolean mAttendeeRemoved;

	public AttendeeListAdapter(AttendeesConfigureActivity parent) {
		mParent = parent;
	}

	public int getCount() {
		// add 1 for the "NEW" view
		return mParent.mAttendees.size() + 1;
	}

	public int getViewTypeCount() {
		return 2;
	}

	public int getItemViewType(int position) {
		// Indexes 0 to size-1 are attendees and index size is the "+" row, matching the extra row
		// counted in getCount.
		return position < mParent.mAttendees.size() ? TYPE_ATTENDEE : TYPE_NEW;
	}

	public Object getItem(int position) {
		return position < mParent.mAttendees.size() ? mParent.mAttendees.get(position) : null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Object item = getItem(position);

		if (convertView == null) {
			if (item == null) {
				int padding = Utils.scale(mParent, 4.0f);
				ImageView button = new ImageView(mParent);
				button.setImageDrawable(Utils.getColoredIcon(mParent, R.drawable.btn_plus, ThemePrefs.COLOR_ICONS));
				button.setPadding(0, padding, 0, padding);
				convertView = button;
			} else {
				convertView = new AttendeeView(mParent);
			}
		}

		// The cast holds because attendee rows have their own view type, so the list only hands
		// back an AttendeeView for them.
		if (item != null)
			((AttendeeView) convertView).setAttendee((ContentValues) item);

		return convertView;
	}

	public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) {
		Object item = getItem(pos);

		if (item == null) {
			addNewAttendee();
		} else {
			Intent intent = new Intent(mParent, AttendeeEditorActivity.class);
			intent.putExtra("model", new ParcelableEntity((ContentValues) item));
			intent.putExtra("templateEdit", mParent.mTemplateEdit);
			// the position comes back as the cookie and tells which row the result replaces
			intent.putExtra("cookie", Integer.toString(pos));
			mParent.startActivityForResult(intent, 128);
		}
	}

	public void addNewAttendee() {
		Intent intent = new Intent(mParent, AttendeeEditorActivity.class);
		intent.putExtra("model", new ParcelableEntity());
		intent.putExtra("templateEdit", mParent.mTemplateEdit);
		// no cookie marks the result as a new attendee to append
		mParent.startActivityForResult(intent, 128);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The row editor and "+" share request 128, so the cookie extra, not the request code,
		// tells an edit from a new attendee.
		if (requestCode != 128)
			return;

		if (resultCode == Activity.RESULT_OK) {
			ParcelableEntity model = data.getParcelableExtra("model");

			// Example: tapping the third row sends cookie "2", and the returned values are merged
			// into mAttendees.get(2) with putAll, so keys the editor did not return keep their old
			// values. The bounds check drops a result whose row no longer exists.
			if (data.hasExtra("cookie")) {
				int pos = Integer.parseInt(data.getStringExtra("cookie"));
				if (pos >= 0 && pos < mParent.mAttendees.size())
					mParent.mAttendees.get(pos).putAll(model.getEntityValues());
			} else {
				mParent.mAttendees.add(model.getEntityValues());
			}
			notifyDataSetChanged();
		} else if (mParent.mAttendees.size() == 0 && !mAttendeeRemoved) {
			// cancelling the first attendee cancels the whole screen, not an empty list
			mParent.setResult(Activity.RESULT_CANCELED);
			mParent.finish();
		}
	}

	/**
	 * Row showing one attendee with a delete button that removes it from the list.
	 */
	class AttendeeView extends RemovableListItem {
		ContentValues mValues;

		public AttendeeView(Context ctx) {
			super(ctx);

			mDeleteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Removes by ContentValues equality from the host's own list, so saveAndClose
					// later returns the list without this row.
					AttendeeListAdapter.this.mParent.mAttendees.remove(mValues);
					mAttendeeRemoved = true;
					notifyDataSetChanged();
				}
			});
		}

		public void setAttendee(ContentValues cv) {
			mValues = cv;
			mLabel.setText(AttendeesConfigureActivity.formatAttendee(cv));
		}
	}
}
