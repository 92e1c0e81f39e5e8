/*
 * Loads tag links for tasks, notes and events. Each public method picks the ids of one model
 * class, builds a selection and hands it to loadLinks (task and note link tables) or loadEventTags
 * (the "Tags" property in event descriptions). Both feed addTag, which records each item's tag ids
 * in tag title order in itemTags and, when details is not null, one TagInfo per tag id. The
 * single-id variants pass a throwaway itemTags map, so only details is filled.
 */
package net.ixsaza.pi3.data.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;

/**
 * Loads the tags of tasks, notes and events: which tag ids each item has (in tag title order)
 * and the color and title of each tag. Task tags come from tasks_tags, note tags from
 * notes_tags, event tags from the "Tags:" line of the event's description.
 */
public class ItemTagDetail {

	/**
	 * Color and title of one tag, shared in details by every item carrying it.
	 */
	public static class TagInfo {
		public int mColor;
		public String mTitle;
	}

	/**
	 * Fills itemTags with the tag ids of each ModelTask in models and, when details is not null,
	 * details with each of those tags. Other models are skipped.
	 */
	public static void loadTaskTagDetails(Context ctx, ArrayList<BaseModel> models, HashMap<Long, HashSet<Long>> itemTags, HashMap<Long, TagInfo> details) {
		String ids = getIds(models, ModelTask.class);
		if (ids.length() == 0) return;
		// is_template=0 keeps the tags of template tasks out of the result.
		loadLinks(ctx, PIContract.PITasksTags.CONTENT_URI, "task_id", "is_template=0 AND task_id IN (" + ids + ")", itemTags, details);
	}

	public static void loadTaskTagDetails(Context ctx, long id, HashMap<Long, TagInfo> details) {
		loadLinks(ctx, PIContract.PITasksTags.CONTENT_URI, "task_id", "is_template=0 AND task_id=" + id, new HashMap<Long, HashSet<Long>>(), details);
	}

	public static void loadNoteTagDetails(Context ctx, ArrayList<BaseModel> models, HashMap<Long, HashSet<Long>> itemTags, HashMap<Long, TagInfo> details) {
		String ids = getIds(models, ModelNote.class);
		if (ids.length() == 0) return;
		loadLinks(ctx, PIContract.PINotesTags.CONTENT_URI, "note_id", "note_id IN (" + ids + ")", itemTags, details);
	}

	public static void loadNoteTagDetails(Context ctx, long id, HashMap<Long, TagInfo> details) {
		loadLinks(ctx, PIContract.PINotesTags.CONTENT_URI, "note_id", "note_id=" + id, new HashMap<Long, HashSet<Long>>(), details);
	}

	public static void loadEventTagDetails(Context ctx, ArrayList<BaseModel> models, HashMap<Long, HashSet<Long>> itemTags, HashMap<Long, TagInfo> details) {
		// Event instances are matched by mId against the _id of the events table.
		String ids = getIds(models, ModelInstance.class);
		if (ids.length() == 0) return;
		loadEventTags(ctx, "_id IN (" + ids + ")", itemTags, details);
	}

	public static void loadEventTagDetails(Context ctx, long id, HashMap<Long, TagInfo> details) {
		loadEventTags(ctx, "_id=" + id, new HashMap<Long, HashSet<Long>>(), details);
	}

	/**
	 * Empty when no model is of the type, and callers then return before building an "IN ()"
	 * selection.
	 */
	private static String getIds(ArrayList<BaseModel> models, Class<?> type) {
		StringBuilder ids = new StringBuilder();
		for (BaseModel model : models) {
			if (!type.isInstance(model)) continue;
			if (ids.length() != 0) ids.append(",");
			ids.append(model.mId);
		}
		return ids.toString();
	}

	private static void addTag(HashMap<Long, HashSet<Long>> itemTags, HashMap<Long, TagInfo> details, long itemId, long tagId, int color, String title) {
		HashSet<Long> tags = itemTags.get(itemId);
		if (tags == null) {
			// LinkedHashSet keeps insertion order, which is tag title order because both loaders
			// feed tags sorted by title.
			tags = new LinkedHashSet<Long>();
			itemTags.put(itemId, tags);
		}
		tags.add(tagId);
		// The first info stored for a tag id is kept; later rows for the same tag only add the
		// item link.
		if (details != null && !details.containsKey(tagId)) {
			TagInfo info = new TagInfo();
			info.mColor = color;
			info.mTitle = title;
			details.put(tagId, info);
		}
	}

	/**
	 * Reads a link table whose provider view joins in tag_color and tag_title.
	 */
	private static void loadLinks(Context ctx, Uri uri, String itemColumn, String selection, HashMap<Long, HashSet<Long>> itemTags, HashMap<Long, TagInfo> details) {
		// The projection order fixes the column indexes 0 to 3 read below.
		Cursor c = ctx.getContentResolver().query(uri, new String[] { itemColumn, "tag_id", "tag_color", "tag_title" },
				selection, null, "tag_title COLLATE NOCASE");
		if (c == null) return;
		try {
			while (c.moveToNext()) {
				addTag(itemTags, details, c.getLong(0), c.getLong(1), c.getInt(2), c.getString(3));
			}
		} finally {
			c.close();
		}
	}

	/**
	 * Event tags are tag titles joined by PICalendarContractUtils.TAG_SEPARATOR on the "Tags:"
	 * line of the description; titles with no tag row are dropped.
	 */
	private static void loadEventTags(Context ctx, String selection, HashMap<Long, HashSet<Long>> itemTags, HashMap<Long, TagInfo> details) {
		ContentResolver cr = ctx.getContentResolver();
		HashMap<Long, String> eventTags = new HashMap<Long, String>();
		Cursor c = cr.query(PIOwnCalendarContract.Events.CONTENT_URI, new String[] { "_id", "description" }, selection, null, null);
		// Step one keeps only events whose description has a non-empty Tags property.
		if (c != null) {
			while (c.moveToNext()) {
				String tagString = PICalendarContractUtils.getPropertyFromNotes(c.getString(1), "Tags");
				if (!TextUtils.isEmpty(tagString)) eventTags.put(c.getLong(0), tagString);
			}
			c.close();
		}
		// Without any tagged event the tag table is not read.
		if (eventTags.isEmpty()) return;

		HashMap<String, Long> tagIds = new HashMap<String, Long>();
		HashMap<Long, TagInfo> allTags = new HashMap<Long, TagInfo>();
		ArrayList<String> titlesInOrder = new ArrayList<String>();
		// Step two loads every tag sorted by title ignoring case. Titles are keyed trimmed while
		// TagInfo keeps the stored title, and two tags with the same trimmed title map to the
		// later row's id.
		c = cr.query(PIContract.PITags.CONTENT_URI, new String[] { "_id", "tag_color", "tag_title" }, null, null, "tag_title COLLATE NOCASE");
		if (c != null) {
			while (c.moveToNext()) {
				// Tags with a null title cannot be matched and are skipped.
				if (c.isNull(2)) continue;
				String title = c.getString(2).trim();
				TagInfo info = new TagInfo();
				info.mColor = c.getInt(1);
				info.mTitle = c.getString(2);
				tagIds.put(title, c.getLong(0));
				allTags.put(c.getLong(0), info);
				titlesInOrder.add(title);
			}
			c.close();
		}

		for (Long eventId : eventTags.keySet()) {
			HashSet<String> titles = new HashSet<String>();
			// String.split treats TAG_SEPARATOR as a regular expression; each piece is trimmed to
			// match the trimmed keys.
			for (String title : eventTags.get(eventId).split(PICalendarContractUtils.TAG_SEPARATOR)) {
				titles.add(title.trim());
			}
			// Walking the sorted titles rather than the event's own list puts tags in title order
			// and drops unknown titles. Example: an event listing "Work", "Old" and "Home", where
			// "Old" has no tag row, gets Home then Work.
			for (String title : titlesInOrder) {
				if (!titles.contains(title)) continue;
				long tagId = tagIds.get(title);
				TagInfo info = allTags.get(tagId);
				addTag(itemTags, details, eventId, tagId, info.mColor, info.mTitle);
			}
		}
	}
}
