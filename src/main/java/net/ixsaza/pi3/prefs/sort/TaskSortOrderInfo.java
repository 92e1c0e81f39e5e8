/*
 * Gives each of the eleven task sort fields an ascending and a descending label resource, and a
 * default order that names every field once. stringToArray reads a stored "index:direction" string
 * through the shared parse, using msCreator to build TaskSortOrderInfo entries and getDefault to
 * supply any field the string does not name, so the list it returns holds all eleven.
 */
package net.ixsaza.pi3.prefs.sort;

import java.util.ArrayList;

import net.ixsaza.pi3.R;

/**
 * Task sort keys, as ModelComparators.compareTasks reads them: 0 title, 1 starred, 2 date,
 * 3 importance, 4 completed, 5 undated, 6 overdue, 7 next action, 8 start date, 9 due date,
 * 10 has time.
 */
public class TaskSortOrderInfo extends BaseSortOrderInfo {
	/**
	 * Indexed by field index in step with LABELS_DESC; its length (11) is the fieldCount for
	 * parse, so both arrays need a new entry at the same position when a field is added.
	 */
	private static final int[] LABELS_ASC = {
			R.string.label_task_sort_title_asc,
			R.string.label_task_sort_starred_asc,
			R.string.label_task_sort_virtual_date_asc,
			R.string.label_task_sort_importance_asc,
			R.string.label_task_sort_virtual_completed_asc,
			R.string.label_task_sort_virtual_undated_asc,
			R.string.label_task_sort_virtual_overdue_asc,
			R.string.label_task_sort_virtual_next_action_asc,
			R.string.label_task_sort_start_date_asc,
			R.string.label_task_sort_due_date_asc,
			R.string.label_task_sort_has_time_asc
		};
	private static final int[] LABELS_DESC = {
			R.string.label_task_sort_title_desc,
			R.string.label_task_sort_starred_desc,
			R.string.label_task_sort_virtual_date_desc,
			R.string.label_task_sort_importance_desc,
			R.string.label_task_sort_virtual_completed_desc,
			R.string.label_task_sort_virtual_undated_desc,
			R.string.label_task_sort_virtual_overdue_desc,
			R.string.label_task_sort_virtual_next_action_desc,
			R.string.label_task_sort_start_date_desc,
			R.string.label_task_sort_due_date_desc,
			R.string.label_task_sort_has_time_desc
		};

	/**
	 * Handed to parse and copy so they build TaskSortOrderInfo objects rather than the abstract
	 * base.
	 */
	public static final SortOrderCreator msCreator = new SortOrderCreator() {
		public BaseSortOrderInfo create(int fieldIndex, boolean asc) {
			return new TaskSortOrderInfo(fieldIndex, asc);
		}
	};

	public TaskSortOrderInfo(int fieldIndex, boolean asc) {
		super(fieldIndex, asc);
	}

	@Override
	public int getLabel() {
		// mFieldIndex must be in 0..10, or the array lookup throws ArrayIndexOutOfBoundsException.
		return mAsc ? LABELS_ASC[mFieldIndex] : LABELS_DESC[mFieldIndex];
	}

	/**
	 * Open before completed, dated before undated, then by date, importance (highest first),
	 * starred first and title.
	 */
	public static ArrayList<TaskSortOrderInfo> getDefault() {
		// Every index 0..10 appears exactly once, which is what lets parse complete a partial
		// order from this list.
		ArrayList<TaskSortOrderInfo> list = new ArrayList<TaskSortOrderInfo>();
		list.add(new TaskSortOrderInfo(4, true));
		list.add(new TaskSortOrderInfo(5, true));
		list.add(new TaskSortOrderInfo(2, true));
		list.add(new TaskSortOrderInfo(3, false));
		list.add(new TaskSortOrderInfo(1, false));
		list.add(new TaskSortOrderInfo(0, true));
		// Overdue, next action, start date, due date and has time follow title here; a stored
		// string can move any of them ahead.
		list.add(new TaskSortOrderInfo(6, false));
		list.add(new TaskSortOrderInfo(7, false));
		list.add(new TaskSortOrderInfo(8, true));
		list.add(new TaskSortOrderInfo(9, true));
		list.add(new TaskSortOrderInfo(10, true));
		return list;
	}

	public static ArrayList<TaskSortOrderInfo> stringToArray(String s) {
		// Example: "2:0,2:1" keeps date descending first and skips the repeated 2; the ten other
		// fields follow in default order.
		return parse(s, LABELS_ASC.length, msCreator, getDefault());
	}
}
