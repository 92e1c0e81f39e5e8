/*
 * Backs the location list with one row for each entry of the activity's mLocations, plus a
 * trailing row showing a plus icon. Tapping a location opens LocationEditorActivity with the row
 * index as a string cookie, and tapping the plus row opens it with an empty model and no cookie;
 * both use request code 133. The activity forwards results here, where a cookie means replace the
 * values at that index and no cookie means append. Deleting a row removes its values from the list
 * and records that a removal happened, which changes how a cancelled editor is handled.
 */
package net.ixsaza.pi3.controls.location;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.mainview.editors.LocationEditorActivity;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class LocationListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
		LocationView.OnDeleteListener {

	private static final int TYPE_LOCATION = 0;
	private static final int TYPE_NEW = 1;
	/**
	 * Two view types stop ListView from recycling the plus ImageView into a location row or the
	 * reverse, which the cast in getView depends on.
	 */
	private static final int _TYPE_COUNT = 2;

	LocationConfigureActivity mParent;
	private boolean mLocationRemoved;

	public LocationListAdapter(LocationConfigureActivity parent) {
		mParent = parent;
	}

	public int getCount() {
		// add 1 for the "NEW" view
		return mParent.mLocations.size() + 1;
	}

	public int getViewTypeCount() {
		return _TYPE_COUNT;
	}

	public int getItemViewType(int position) {
		return position < mParent.mLocations.size() ? TYPE_LOCATION : TYPE_NEW;
	}

	/**
	 * A null item marks the trailing plus row; getView and onItemClick both use this to tell the
	 * two kinds of row apart.
	 */
	public Object getItem(int position) {
		return position < mParent.mLocations.size() ? mParent.mLocations.get(position) : null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Object item = getItem(position);

		if (convertView == null) {
			if (item == null) {
				// position has no data - use the +
				int padding = Utils.scale(mParent, 4.0f);
				ImageView button = new ImageView(mParent);
				button.setImageDrawable(Utils.getColoredIcon(mParent, R.drawable.btn_plus, ThemePrefs.COLOR_ICONS));
				button.setPadding(0, padding, 0, padding);
				convertView = button;
			}
			else if (item instanceof ContentValues) {			
				// create the item view
				convertView = new LocationView(mParent, this);
			}
		}

		// if there is data for this view, set the data
		if (item != null && item instanceof ContentValues) {
			ContentValues cv = (ContentValues) item;
			LocationView locView = (LocationView) convertView;
			locView.setLocation(cv);
		}

		return convertView;
	}

	/**
	 * ArrayList.remove compares with equals, so when two entries hold equal values the first one
	 * is removed, which may not be the row that was pressed.
	 */
	public void onDelete(ContentValues mLocation) {
		mParent.mLocations.remove(mLocation);
		mLocationRemoved = true;
		notifyDataSetChanged();
	}

	public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) {
		Object item = getItem(pos);

		if (item == null) {
			addNewLocation();
		}
		else {
			ContentValues cv = (ContentValues) item;

			Intent intent = new Intent(mParent, LocationEditorActivity.class);
			ParcelableEntity model = new ParcelableEntity(cv);
			intent.putExtra("model", model);
			intent.putExtra("cookie", Integer.toString(pos));

			// this allows the "onActivityResult" call to know where to take the result
			mParent.startActivityForResult(intent, 133);
		}
	}
	
	public void addNewLocation() {
		Intent intent = new Intent(mParent, LocationEditorActivity.class);
		intent.putExtra("model", new ParcelableEntity());
		mParent.startActivityForResult(intent, 133);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == LocationConfigureActivity.RESULT_OK) {
			switch (requestCode) {
				case 133 :
					ParcelableEntity model = data.getParcelableExtra("model");

					if (data.hasExtra("cookie")) {
						// the cookie contains the index of the item that was updated
						int pos = Integer.parseInt(data.getStringExtra("cookie"));

						// Example: cookie "2" with three locations updates the third. putAll
						// merges into the ContentValues held in the list, so keys missing from the
						// result keep their old values.
						if (pos >= 0 && pos < mParent.mLocations.size()) {
							ContentValues location = mParent.mLocations.get(pos);

							// copy the result over the existing location
							location.putAll(model.getEntityValues());
							notifyDataSetChanged();
						}
					}
					else {
						mParent.mLocations.add(model.getEntityValues());
						notifyDataSetChanged();
					}
					break;
			}
		}
		else {
			// Example: if the user deletes every location and then cancels adding one,
			// mLocationRemoved is true, so the screen stays open with an empty list.
			if (requestCode == 133 && mParent.mLocations.size() == 0 && !mLocationRemoved) {
				// if the user canceled picking the first location, treat it as a Cancel, not as an empty list
				// of locations
				mParent.setResult(Activity.RESULT_CANCELED);
				mParent.finish();
			}
		}
	}
}
