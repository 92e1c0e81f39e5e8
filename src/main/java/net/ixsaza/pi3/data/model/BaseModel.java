package net.ixsaza.pi3.data.model;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

import net.ixsaza.pi3.R;

/**
 * Base of the items shown in the lists and views. A model without its own time (a note, a
 * contact) has start 0 and draws as all-day.
 */
public abstract class BaseModel {
	/**
	 * Labels of the stored sensitivity levels 0 to 3 (normal, personal, private, confidential).
	 */
	public static final int[] SENS_LABELS = {
			R.string.label_sens_normal,
			R.string.label_sens_personal,
			R.string.label_sens_private,
			R.string.label_sens_confidential
		};

	public long mId;

	public abstract String getUniqueId();

	public long getStartMillis() {
		return 0;
	}

	public long getMillis() {
		return getStartMillis();
	}

	public String getCompareTitle() {
		return "";
	}

	public boolean drawAsAllDay() {
		return true;
	}

	/**
	 * The ids of the models, comma separated; null entries are skipped.
	 */
	public static String getModelIds(ArrayList<BaseModel> models) {
		StringBuilder ids = new StringBuilder();
		for (BaseModel model : models) {
			if (model == null) continue;
			if (ids.length() != 0) ids.append(",");
			ids.append(model.mId);
		}
		return ids.toString();
	}

	/**
	 * Appends to outIds, comma separated, the _id of each row of uri where one of the other
	 * projected columns contains text, ignoring case. projection[0] must be "_id". fromIds, when
	 * not null, limits the search to those ids (an empty list matches nothing).
	 */
	public static void doSearch(ContentResolver cr, Uri uri, String[] projection, String text, StringBuffer outIds, String fromIds) {
		if (fromIds != null && fromIds.length() == 0) return;
		String selection = fromIds == null ? null : "_id IN (" + fromIds + ")";
		String needle = text.toLowerCase(Locale.getDefault());
		Cursor c = cr.query(uri, projection, selection, null, null);
		if (c == null) return;
		try {
			while (c.moveToNext()) {
				for (int i = 1; i < projection.length; i++) {
					String value = c.getString(i);
					if (!TextUtils.isEmpty(value) && value.toLowerCase(Locale.getDefault()).contains(needle)) {
						if (outIds.length() != 0) outIds.append(",");
						outIds.append(c.getLong(0));
						break;
					}
				}
			}
		} finally {
			c.close();
		}
	}
}
