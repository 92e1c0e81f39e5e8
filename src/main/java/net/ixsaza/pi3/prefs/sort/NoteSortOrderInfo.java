/*
 * Gives each of the seven note sort fields an ascending and a descending label resource, and a
 * default order that names every field once. stringToArray reads a stored order through the shared
 * parse, building entries with msCreator and filling any field the string leaves out from
 * getDefault.
 */
package net.ixsaza.pi3.prefs.sort;

import java.util.ArrayList;

import net.ixsaza.pi3.R;

/**
 * Note sort keys, as NoteListAdapter reads them: 0 title, 1 starred, 2 created date,
 * 3 completed, 4 modified date, 5 pinned, 6 pin date.
 */
public class NoteSortOrderInfo extends BaseSortOrderInfo {
	/**
	 * Parallel to LABELS_DESC by field index; its length (7) is the fieldCount passed to parse, so
	 * a new field needs an entry at the same position in both arrays.
	 */
	private static final int[] LABELS_ASC = {
			R.string.label_note_sort_title_asc,
			R.string.label_note_sort_starred_asc,
			R.string.label_note_sort_created_date_asc,
			R.string.label_note_sort_virtual_completed_asc,
			R.string.label_note_sort_modified_date_asc,
			R.string.label_note_sort_pinned_asc,
			R.string.label_note_sort_pin_date_asc
		};
	private static final int[] LABELS_DESC = {
			R.string.label_note_sort_title_desc,
			R.string.label_note_sort_starred_desc,
			R.string.label_note_sort_created_date_desc,
			R.string.label_note_sort_virtual_completed_desc,
			R.string.label_note_sort_modified_date_desc,
			R.string.label_note_sort_pinned_desc,
			R.string.label_note_sort_pin_date_desc
		};

	/**
	 * Lets parse and copy rebuild entries as NoteSortOrderInfo.
	 */
	public static final SortOrderCreator msCreator = new SortOrderCreator() {
		public BaseSortOrderInfo create(int fieldIndex, boolean asc) {
			return new NoteSortOrderInfo(fieldIndex, asc);
		}
	};

	public NoteSortOrderInfo(int fieldIndex, boolean asc) {
		super(fieldIndex, asc);
	}

	@Override
	public int getLabel() {
		// Only indexes 0..6 are valid; any other index throws ArrayIndexOutOfBoundsException.
		return mAsc ? LABELS_ASC[mFieldIndex] : LABELS_DESC[mFieldIndex];
	}

	/**
	 * Open before completed, pinned first, then the most recently modified.
	 */
	public static ArrayList<NoteSortOrderInfo> getDefault() {
		// Each index 0..6 appears once; parse appends from this list, so a field left out here
		// would be missing from every parsed order that lacks it.
		ArrayList<NoteSortOrderInfo> list = new ArrayList<NoteSortOrderInfo>();
		list.add(new NoteSortOrderInfo(3, true));
		list.add(new NoteSortOrderInfo(5, false));
		list.add(new NoteSortOrderInfo(4, false));
		list.add(new NoteSortOrderInfo(2, false));
		list.add(new NoteSortOrderInfo(6, true));
		list.add(new NoteSortOrderInfo(1, false));
		list.add(new NoteSortOrderInfo(0, true));
		return list;
	}

	public static ArrayList<NoteSortOrderInfo> stringToArray(String s) {
		// Null or empty gives the defaults unchanged; "x:1" is skipped by the
		// NumberFormatException catch and "9:1" by the range check.
		return parse(s, LABELS_ASC.length, msCreator, getDefault());
	}
}
