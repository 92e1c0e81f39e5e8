package net.ixsaza.pi3.prefs.sort;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * One key of a list's sort order: a field index and a direction. A sort order is stored as
 * "index:1,index:0,..." where 1 means ascending.
 */
public abstract class BaseSortOrderInfo {
	public interface SortOrderCreator {
		BaseSortOrderInfo create(int fieldIndex, boolean asc);
	}

	public int mFieldIndex;
	public boolean mAsc;

	protected BaseSortOrderInfo(int fieldIndex, boolean asc) {
		mFieldIndex = fieldIndex;
		mAsc = asc;
	}

	/**
	 * The string resource naming the field and direction.
	 */
	public abstract int getLabel();

	public static ArrayList<BaseSortOrderInfo> copy(ArrayList<?> list, SortOrderCreator creator) {
		ArrayList<BaseSortOrderInfo> result = new ArrayList<BaseSortOrderInfo>();
		for (Object o : list) {
			BaseSortOrderInfo info = (BaseSortOrderInfo) o;
			result.add(creator.create(info.mFieldIndex, info.mAsc));
		}
		return result;
	}

	public static String arrayToString(ArrayList<? extends BaseSortOrderInfo> list) {
		StringBuilder sb = new StringBuilder();
		for (BaseSortOrderInfo info : list) {
			if (sb.length() != 0) sb.append(",");
			sb.append(info.mFieldIndex).append(":").append(info.mAsc ? 1 : 0);
		}
		return sb.toString();
	}

	/**
	 * Reads a stored order. Entries outside 0..fieldCount-1 or repeated are skipped; fields the
	 * string lacks are appended as in defaults, so the result always holds every field once.
	 */
	@SuppressWarnings("unchecked")
	protected static <T extends BaseSortOrderInfo> ArrayList<T> parse(String s, int fieldCount, SortOrderCreator creator, ArrayList<T> defaults) {
		ArrayList<T> list = new ArrayList<T>();
		boolean[] seen = new boolean[fieldCount];
		if (!TextUtils.isEmpty(s)) {
			for (String entry : s.split(",")) {
				String[] parts = entry.split(":");
				try {
					int index = Integer.parseInt(parts[0].trim());
					if (index < 0 || index >= fieldCount || seen[index]) continue;
					seen[index] = true;
					list.add((T) creator.create(index, parts.length < 2 || !"0".equals(parts[1].trim())));
				} catch (NumberFormatException e) {
					// an unreadable entry is skipped
				}
			}
		}
		for (T info : defaults) {
			if (!seen[info.mFieldIndex]) list.add(info);
		}
		return list;
	}
}
