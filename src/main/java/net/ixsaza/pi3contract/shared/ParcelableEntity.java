package net.ixsaza.pi3contract.shared;

import android.content.ContentValues;
import android.content.Entity;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A row and its sub-rows, like android.content.Entity (which is final), that can travel in a
 * Parcel. The entity keeps the ContentValues it is given, so later changes to that object show.
 */
public class ParcelableEntity implements Parcelable {
	private final ContentValues mValues;
	private final ArrayList<Entity.NamedContentValues> mSubValues;

	public ParcelableEntity() {
		this(new ContentValues());
	}

	public ParcelableEntity(ContentValues values) {
		mValues = values;
		mSubValues = new ArrayList<Entity.NamedContentValues>();
	}

	/**
	 * Deep copy: the row and every sub-row get their own ContentValues.
	 */
	public ParcelableEntity(ParcelableEntity other) {
		this(new ContentValues(other.mValues));
		for (Entity.NamedContentValues ncv : other.mSubValues) {
			mSubValues.add(new Entity.NamedContentValues(ncv.uri, new ContentValues(ncv.values)));
		}
	}

	public ContentValues getEntityValues() {
		return mValues;
	}

	/**
	 * The live list of sub-rows; changes to it change the entity.
	 */
	public ArrayList<Entity.NamedContentValues> getSubValues() {
		return mSubValues;
	}

	/**
	 * A new list of the sub-rows tagged with uri. The ContentValues are shared with the entity.
	 */
	public ArrayList<ContentValues> getSubValues(Uri uri) {
		ArrayList<ContentValues> result = new ArrayList<ContentValues>();
		for (Entity.NamedContentValues ncv : mSubValues) {
			if (uri.equals(ncv.uri)) result.add(ncv.values);
		}
		return result;
	}

	public boolean hasSubValues(Uri uri) {
		for (Entity.NamedContentValues ncv : mSubValues) {
			if (uri.equals(ncv.uri)) return true;
		}
		return false;
	}

	public void addSubValue(Uri uri, ContentValues values) {
		mSubValues.add(new Entity.NamedContentValues(uri, values));
	}

	/**
	 * Replaces the sub-rows tagged with uri by the given rows.
	 */
	public void setSubValues(Uri uri, ArrayList<ContentValues> values) {
		for (int i = mSubValues.size() - 1; i >= 0; i--) {
			if (uri.equals(mSubValues.get(i).uri)) mSubValues.remove(i);
		}
		for (ContentValues cv : values) {
			addSubValue(uri, cv);
		}
	}

	/**
	 * Replaces all sub-rows by the given ones.
	 */
	public void setSubValues(ArrayList<Entity.NamedContentValues> values) {
		if (values == mSubValues) return;
		mSubValues.clear();
		mSubValues.addAll(values);
	}

	/**
	 * Equal when the row and the sub-rows, in order, hold the same values.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ParcelableEntity)) return false;
		ParcelableEntity other = (ParcelableEntity) o;
		if (!mValues.equals(other.mValues) || mSubValues.size() != other.mSubValues.size()) return false;
		for (int i = 0; i < mSubValues.size(); i++) {
			Entity.NamedContentValues a = mSubValues.get(i);
			Entity.NamedContentValues b = other.mSubValues.get(i);
			if (!a.uri.equals(b.uri) || !a.values.equals(b.values)) return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		return mValues.hashCode() * 31 + mSubValues.size();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		mValues.writeToParcel(dest, flags);
		dest.writeInt(mSubValues.size());
		for (Entity.NamedContentValues ncv : mSubValues) {
			dest.writeString(ncv.uri.toString());
			ncv.values.writeToParcel(dest, flags);
		}
	}

	public static final Parcelable.Creator<ParcelableEntity> CREATOR = new Parcelable.Creator<ParcelableEntity>() {
		@Override
		public ParcelableEntity createFromParcel(Parcel in) {
			ParcelableEntity entity = new ParcelableEntity(ContentValues.CREATOR.createFromParcel(in));
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				Uri uri = Uri.parse(in.readString());
				entity.addSubValue(uri, ContentValues.CREATOR.createFromParcel(in));
			}
			return entity;
		}

		@Override
		public ParcelableEntity[] newArray(int size) {
			return new ParcelableEntity[size];
		}
	};
}
