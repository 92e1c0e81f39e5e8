/*
 * Extends MutablePair with the runtime classes of both values, so a pair can be written into an
 * Android Parcel and rebuilt from one. writeToParcel writes the two Class objects first and then
 * each value, as Parcelable or as Serializable. CREATOR reads the classes back and uses them to
 * choose how to read each value, so the write order and the read order must stay in step. equals
 * compares only the two values.
 */
package net.ixsaza.pi3.shared;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.Serializable;

import junit.framework.Assert;

public class ParcelablePair<F, S> extends MutablePair<F, S> implements Parcelable {
	/**
	 * Used on read to choose between readParcelable and readSerializable, and to supply the class
	 * loader.
	 */
	Class<F> mFirstClass;
	Class<S> mSecondClass;

	public ParcelablePair(F first, Class<F> firstClass, S second,
			Class<S> secondClass) {
		super(first, second);
		mFirstClass = firstClass;
		mSecondClass = secondClass;
	}

	@Override
	public boolean equals(Object o) {
		// The stored classes are ignored, so pairs holding equal values are equal even when their
		// class fields differ.
		if (o instanceof ParcelablePair) {
			ParcelablePair<F, S> pp = (ParcelablePair<F, S>) o;
			return ((pp.first == null ? first == null : pp.first.equals(first))
					&& (pp.second == null ? second == null : pp.second.equals(second)));
		}
		return false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(mFirstClass);
		dest.writeSerializable(mSecondClass);

		// The form is chosen from the runtime value, with Parcelable checked first. A null value
		// matches neither type and reaches Assert.fail.
		if (first instanceof Parcelable)
			dest.writeParcelable((Parcelable) first, flags);
		else if (first instanceof Serializable)
			dest.writeSerializable((Serializable) first);
		else
			Assert.fail();

		if (second instanceof Parcelable)
			dest.writeParcelable((Parcelable) second, flags);
		else if (second instanceof Serializable)
			dest.writeSerializable((Serializable) second);
		else
			Assert.fail();
	}

	public static final Parcelable.Creator<ParcelablePair<?, ?>> CREATOR = new Parcelable.Creator<ParcelablePair<?, ?>>() {
		@Override
		public ParcelablePair<?, ?> createFromParcel(Parcel in) {
			// The read order mirrors writeToParcel: both classes come first, then first, then
			// second.
			Class<Object> firstClass = (Class<Object>) in.readSerializable();
			Class<Object> secondClass = (Class<Object>) in.readSerializable();

			try {
				Object first = null;
				if (Parcelable.class.isAssignableFrom(firstClass))
					first = in.readParcelable(firstClass.getClassLoader());
				else if (Serializable.class.isAssignableFrom(firstClass))
					first = in.readSerializable();
				else
					Assert.fail();

				Object second = null;
				if (Parcelable.class.isAssignableFrom(secondClass))
					second = in.readParcelable(secondClass.getClassLoader());
				else if (Serializable.class.isAssignableFrom(secondClass))
					second = in.readSerializable();
				else
					Assert.fail();

				return new ParcelablePair<Object, Object>(first, firstClass,
						second, secondClass);
			} catch (Exception e) {
				while (true)
					try {
						Log.e("PIA3", "", e);
						return null;
					} catch (Exception e1) {
					}
			}
		}

		@Override
		public ParcelablePair<?, ?>[] newArray(int size) {
			return new ParcelablePair[size];
		}
	};

}
