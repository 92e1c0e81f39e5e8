/*
 * Gives each of the four contact sort fields an ascending and a descending label resource, and a
 * default order that names every field once. stringToArray turns a stored order string into a full
 * key list through the shared parse, with msCreator making each entry a ContactSortOrderInfo.
 */
package net.ixsaza.pi3.prefs.sort;

import java.util.ArrayList;

import net.ixsaza.pi3.R;

/**
 * Contact sort keys, as ContactListAdapter reads them: 0 first-last name, 1 last-first name,
 * 2 starred, 3 last contacted.
 */
public class ContactSortOrderInfo extends BaseSortOrderInfo {
	/**
	 * Both arrays are indexed by field index and must stay in step; the length of LABELS_ASC (4)
	 * is the fieldCount that parse checks indexes against.
	 */
	private static final int[] LABELS_ASC = {
			R.string.label_contact_sort_name_first_asc,
			R.string.label_contact_sort_name_last_asc,
			R.string.label_contact_sort_starred_asc,
			R.string.label_contact_sort_last_contacted_asc
		};
	private static final int[] LABELS_DESC = {
			R.string.label_contact_sort_name_first_desc,
			R.string.label_contact_sort_name_last_desc,
			R.string.label_contact_sort_starred_desc,
			R.string.label_contact_sort_last_contacted_desc
		};

	/**
	 * Passed to parse and copy so the entries they build are of this subclass.
	 */
	public static final SortOrderCreator msCreator = new SortOrderCreator() {
		public BaseSortOrderInfo create(int fieldIndex, boolean asc) {
			return new ContactSortOrderInfo(fieldIndex, asc);
		}
	};

	public ContactSortOrderInfo(int fieldIndex, boolean asc) {
		super(fieldIndex, asc);
	}

	@Override
	public int getLabel() {
		// An index outside 0..3 throws ArrayIndexOutOfBoundsException here; parse only creates
		// indexes in range.
		return mAsc ? LABELS_ASC[mFieldIndex] : LABELS_DESC[mFieldIndex];
	}

	/**
	 * By first-last name, then last-first name, starred first, most recently contacted first.
	 */
	public static ArrayList<ContactSortOrderInfo> getDefault() {
		ArrayList<ContactSortOrderInfo> list = new ArrayList<ContactSortOrderInfo>();
		list.add(new ContactSortOrderInfo(0, true));
		list.add(new ContactSortOrderInfo(1, true));
		list.add(new ContactSortOrderInfo(2, false));
		list.add(new ContactSortOrderInfo(3, false));
		return list;
	}

	public static ArrayList<ContactSortOrderInfo> stringToArray(String s) {
		// Example: "1:0" gives last-first name descending, then the defaults not yet seen: 0
		// ascending, 2 descending, 3 descending.
		return parse(s, LABELS_ASC.length, msCreator, getDefault());
	}
}
