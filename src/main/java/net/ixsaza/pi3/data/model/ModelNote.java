/*
 * Loads notes from the notes content provider into ModelNote objects and describes, encodes and
 * applies the note-list filters. Each loader builds a selection, runs it with NOTE_PROJECTION, and
 * hands the cursor to buildNotesFromCursor, which turns each row into a ModelNote by fixed column
 * index. notesQuery always ANDs the selection with visible=1 and can also limit it to a pinDay
 * range. buildNotesFromCursor sets the shared no-title string and fallback color on its first
 * non-empty cursor, before any row is converted. NoteFilter pairs a filter type with a folder or
 * tag id and turns that pair into SQL, labels, icons and default values for new notes.
 */
package net.ixsaza.pi3.data.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class ModelNote extends BaseModel {

	/**
	 * Each PRJ_ constant is the position of a column in NOTE_PROJECTION, so reordering either one
	 * makes generateNoteFromCursor read the wrong columns.
	 */
	private final static int PRJ_ID = 0;
	private final static int PRJ_TITLE = 1;
	private final static int PRJ_CALENDAR_COLOR = 2;
	private final static int PRJ_CREATED = 3;
	private final static int PRJ_TAG_COLOR = 4;
	private final static int PRJ_FOLDER_TITLE = 5;
	private final static int PRJ_STARRED = 6;
	private final static int PRJ_FOLDER_ID = 7;
	private final static int PRJ_CREATED_DAY = 8;
	private final static int PRJ_VOICE_NOTE = 9;
	private final static int PRJ_NOTE = 10;
	private final static int PRJ_ICON = 11;
	private final static int PRJ_TAG_ICON = 12;
	private final static int PRJ_CALENDAR_ID = 13;
	private final static int PRJ_PIN_DATE = 14;
	private final static int PRJ_PIN_DAY = 15;
	private final static int PRJ_COMPLETED_DATE = 16;
	private final static int PRJ_COMPLETED_DAY = 17;
	private final static int PRJ_MODIFIED_DATE = 18;
	private final static int PRJ_REMINDER_ADDED = 19;


	/**
	 * The note body is cut down by SQLite substr, so list queries carry only a short prefix of
	 * each note rather than the whole text.
	 */
	public final static String NOTE_PROJECTION[] = { "_id", "title", "calendar_color", "createdDate",
		"tag_color",
		"folder_title", "starred", "folderId", "createdDay", "voiceNote",
		"substr(note, 0, 500)", "note_icon",
		"tag_icon", "calendar_id", "pinDate", "pinDay", "completedDate",
		"completedDay", "modifiedDate", "reminderAdded" };

	public static class NoteFilter {
		public static final int FILTER_FOLDER = 1;
		public static final int FILTER_TAG = 2;
		public static final int FILTER_ALL = 3;
		public static final int FILTER_TODAY = 4;
		public static final int FILTER_VOICE = 5;
		public static final int FILTER_STARRED = 6;

		/**
		 * The three arrays are parallel and in menu order, not numeric order: index 1 pairs
		 * FILTER_STARRED (6) with icon_starred and label_filter_starred.
		 */
		public static final int[] ALL_FILTERS = { FILTER_FOLDER, FILTER_STARRED, FILTER_TAG, FILTER_ALL, FILTER_TODAY, FILTER_VOICE };
		public static final int[] ALL_ICONS = { R.drawable.icon_folder, R.drawable.icon_starred, R.drawable.icon_tag, R.drawable.icon_notes, R.drawable.icon_today_tomorrow, R.drawable.icon_voice };
		public static final int[] ALL_LABELS = { R.string.label_folder, R.string.label_filter_starred, R.string.label_tag, R.string.label_filter_note_all, R.string.label_filter_note_today, R.string.label_filter_note_voice };

		public int getType() {
			return mType;
		}
		
		public long getDetails() {
			return mDetails;
		}
		
		/**
		 * mDetails holds the folder id for FILTER_FOLDER and the tag id for FILTER_TAG; the
		 * one-argument constructor sets it to 0 for the other types.
		 */
		int mType;
		long mDetails;

		public NoteFilter(int type) {
			this(type, 0);
		}

		public NoteFilter(int type, long details) {
			mType = type;
			mDetails = details;
		}

		/**
		 * Parses the form written by toString, for example "1:42" into a folder filter for id 42.
		 * A string without a colon throws ArrayIndexOutOfBoundsException, and non-numeric parts
		 * throw NumberFormatException.
		 */
		public NoteFilter(String string) {
			String[] elements = string.split(":");
			mType = Integer.parseInt(elements[0]);
			mDetails = Long.parseLong(elements[1]);
		}

		@Override
		public String toString() {
			return Integer.toString(mType) + ":" + Long.toString(mDetails);
		}
		
		@Override
		public boolean equals(Object o) {
			boolean retval = false;
			
			if (o instanceof NoteFilter) {
				NoteFilter filter = (NoteFilter) o;
				retval = (filter.mType == mType) && (filter.mDetails == mDetails);
			}
			
			return retval;
		}
		
		public int getIcon() {
			return getIcon(mType);
		}
		
		/**
		 * Scans ALL_FILTERS for the type and returns the icon at the same index, or 0 when the
		 * type is not listed.
		 */
		public static int getIcon(int filterType) {
			int retval = 0;
			
			for (int i = 0; i < ALL_FILTERS.length; i++) {
				if (ALL_FILTERS[i] == filterType) {
					retval = ALL_ICONS[i];
					break;
				}
			}
			
			return retval;
		}

		/**
		 * Returns null for a type missing from ALL_FILTERS. For folder and tag filters the title
		 * is fetched through PIContractUtils: forPopup gives just the title, and otherwise the
		 * label, ": " and the title.
		 */
		public String getDescription(Context context, boolean forPopup) {
			String retval = null;

			for (int i = 0; i < ALL_FILTERS.length; ++i) {
				if (ALL_FILTERS[i] == mType) {
					retval = context.getString(ALL_LABELS[i]);

					// the shorter form shows only the folder or tag title
					switch (mType) {
						case NoteFilter.FILTER_FOLDER:
							ParcelableEntity entity = PIContractUtils.getFolder(context, new String[] { "_id", "folder_title" }, mDetails);
							retval = (forPopup ? "" : retval + ": ") + entity.getEntityValues().getAsString("folder_title");
							break;

						case NoteFilter.FILTER_TAG:
							entity = PIContractUtils.getTag(context, new String[] { "_id", "tag_title" }, mDetails);
							retval = (forPopup ? "" : retval + ": ") + entity.getEntityValues().getAsString("tag_title");
							break;
					}
					break;
				}
			}

			return retval;
		}

		/**
		 * Sets the starting values of a new note to match the active filter. A folder filter sets
		 * folderId and, when the folder's account is known, the account's note calendar. A tag
		 * filter adds a notes_tags sub-row, a starred filter sets starred=1, and the other types
		 * leave the entity unchanged.
		 */
		public void applyToModel(Context context, ParcelableEntity entity) {
			ContentValues values = entity.getEntityValues();

			switch (mType) {
				case NoteFilter.FILTER_FOLDER:
					values.put("folderId", mDetails);
					ParcelableEntity folder = PIContractUtils.getFolder(context, new String[] { "_id", "folder_account_id" }, mDetails);
					SyncAccount account = SyncPrefs.getInstance(context).getAccount(folder.getEntityValues().getAsLong("folder_account_id"));
					if (account != null) {
						values.put("calendar_id", account.mNoteCalendarId);
					}
					break;

				case NoteFilter.FILTER_TAG:
					ContentValues tagValues = new ContentValues();
					tagValues.put("tag_id", mDetails);
					entity.addSubValue(PIContract.PINotesTags.CONTENT_URI, tagValues);
					break;

				case NoteFilter.FILTER_STARRED:
					values.put("starred", 1);
					break;
			}
		}

		public String getFilterSelection() {
			return getFilterSelection(mType, mDetails);
		}
		/**
		 * Builds a SQL fragment with details concatenated in as a number. An unknown type gives
		 * "", which notesQuery treats as no filter, so only visible=1 applies.
		 */
		public static String getFilterSelection(int type, long details) {
			String filter = "";

			switch (type) {
				case NoteFilter.FILTER_FOLDER:
					filter = "folderId=" + details;
					break;
				case NoteFilter.FILTER_TAG:
					filter = "_id IN (SELECT note_id FROM notes_tags WHERE tag_id=" + details + ")";
					break;
				case NoteFilter.FILTER_ALL:
					filter = "1 = 1";
					break;
				case NoteFilter.FILTER_TODAY:
					// Matches notes whose createdDate is at or after the value returned by
					// UtilsDate.getToday().
					filter = "createdDate>=" + UtilsDate.getToday();
					break;
				case NoteFilter.FILTER_VOICE:
					filter = "voiceNote=1";
					break;
				case NoteFilter.FILTER_STARRED:
					filter = "starred=1";
					break;
			}

			return filter;
		}
	}

	/**
	 * These statics are shared by all notes and set lazily in buildNotesFromCursor;
	 * generateNoteFromCursor reads them.
	 */
	static int mNoColorColor;
	static String mNoTitleString;

	public long mCalendarId;
	// title of the note
	public String mTitle;
	// calendar color of the note
	public int mColor;
	// tag color of the note
	public int mTagColor;
	// creation time of the note
	public long mCreated;
	// creation day of the note
	public int mCreatedDay;
	// Icon name associated to the note
	public String mIcon;
	// Tag Icon for the note
	public String mTagIcon;
	// Pin Date (0 if not pinned)
	public long mPinDate;
	// Pin Day
	public int mPinDay;
	// starred flag for the note
	public boolean mStarred;
	// is this a voice note?
	public boolean mVoiceNote;
	// The text of the note, truncated by the query
	public String mNote;
	// Folder ID
	public long mFolderId;

	public String mFolderTitle;
	public long mCompletedDate;
	public int mCompletedDay;
	public long mModifiedDate;
	public long mReminderAdded;


	@Override
	public String getUniqueId() {
		return String.valueOf(mId);
	}

	/**
	 * A nonzero tag color wins. Rows with a null tag color get 0, so they fall back to the
	 * calendar color.
	 */
	public int getColor() {
		return (mTagColor != 0) ? mTagColor : mColor;
	}

	public String getTitle() {
		return mTitle;
	}

	public boolean isStarred() {
		return mStarred;
	}

	public boolean isVoiceNote() {
		return mVoiceNote;
	}

	public long getDate() {
		return mCreated;
	}

	public int getDay() {
		return mCreatedDay;
	}

	public long getPinDate() {
		return mPinDate;
	}

	public long getReminderAdded() {
		return mReminderAdded;
	}

	
	public int getPinDay() {
		return mPinDay;
	}

	/**
	 * A note counts as pinned exactly when its pin date is nonzero.
	 */
	public boolean isPinned() {
		return mPinDate != 0;
	}

	public long getCompletedDate() {
		return mCompletedDate;
	}

	public int getCompletedDay() {
		return mCompletedDay;
	}

	/**
	 * A note counts as completed exactly when its completed date is nonzero.
	 */
	public boolean isCompleted() {
		return mCompletedDate != 0;
	}

	public long getModifiedDate() {
		return mModifiedDate;
	}

	public long getFolderId() {
		return mFolderId;
	}
	
	public String getFolderTitle() {
		return mFolderTitle;
	}


	private ModelNote() {
	}

	/**
	 * Looks for attachments with parent_type=1 whose parent is this note and returns the data_uri
	 * of the first row. It returns null when there are no rows or the query returns no cursor.
	 */
	public String getVoiceAttachmentUri(Context context) {
		String retval = null;

		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(PIContract.PIAttachments.CONTENT_URI, new String[] { "data_uri" }, "parent_type=1 AND parent_id=" + mId, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				retval = cursor.getString(0);
			}

			cursor.close();
		}

		return retval;
	}

	/**
	 * Goes through notesQuery, so a note whose calendar is not visible is not found and null is
	 * returned.
	 */
	public static BaseModel loadNote(Context context, long id) {
		ArrayList<BaseModel> models = new ArrayList<BaseModel>();
		Cursor cursor = null;

		try {
			cursor = notesQuery(context.getContentResolver(), NOTE_PROJECTION, 0, 0, "_id=" + id, null, null);

			buildNotesFromCursor(models, cursor, context);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return (models.size() > 0) ? models.get(0) : null;
	}
	
	public static void loadNotes(Context context, ArrayList<BaseModel> models, int startDay, int selectedDays, int requestId, AtomicInteger sequenceNumber) {
		Cursor cursor = null;
		// endDay is inclusive: startDay 100 with selectedDays 7 gives endDay 106. A startDay of 0
		// turns the day range off in notesQuery.
		int endDay = startDay + selectedDays - 1;

		try {
			cursor = notesQuery(context.getContentResolver(), NOTE_PROJECTION, startDay, endDay, null, null, null);

			// If a newer request has changed sequenceNumber since this one began, the results are
			// stale: models is left untouched, and the finally block still closes the cursor.
			if (requestId != sequenceNumber.get()) {
				return;
			}

			buildNotesFromCursor(models, cursor, context);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	public static void loadNotes(Context context, ArrayList<BaseModel> models, NoteFilter filter) {
		Cursor cursor = null;

		try {
			cursor = notesQuery(context.getContentResolver(), NOTE_PROJECTION, 0, 0, filter.getFilterSelection(), null, null);

			buildNotesFromCursor(models, cursor, context);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Runs in two phases: doSearch writes matching ids into sb, and nothing more happens when it
	 * writes none. The second query goes straight to the resolver, so visible=1 is not added, and
	 * it sorts by title ignoring case.
	 */
	public static void searchNotes(Context context, ArrayList<BaseModel> models, String searchText, String fromId) {
		StringBuffer sb = new StringBuffer();

		ContentResolver resolver = context.getContentResolver();
		String[] projection = { "_id", "title", "note", "folder_title" };
		doSearch(resolver, PIContract.PINotes.CONTENT_URI, projection, searchText, sb, fromId);

		if (sb.length() != 0) {
			Cursor cursor = null;

			try {
				cursor = context.getContentResolver().query(PIContract.PINotes.CONTENT_URI, NOTE_PROJECTION, "_id IN (" + sb.toString() + ")", null, "title COLLATE NOCASE ASC");
				buildNotesFromCursor(models, cursor, context);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}
	

	/**
	 * Example: filter "starred=1" with days 100 to 106 gives "((starred=1) AND visible=1) AND
	 * pinDay >= 100 AND pinDay <= 106". The day range applies only when both days are nonzero, and
	 * the default order is newest createdDate first.
	 */
	private final static Cursor notesQuery(ContentResolver resolver, String[] projection, int startDay, int endDay, String filter, String[] selectionArgs, String sortOrder) {
		final String whereShownCalendars = "visible=1";
		final String DEFAULT_SORT_ORDER = "createdDate DESC";
		Cursor retval = null;

		if (!TextUtils.isEmpty(filter)) {
			filter = "(" + filter + ") AND " + whereShownCalendars;
		} else {
			filter = whereShownCalendars;
		}

		String dateRange = "";
		if ((startDay != 0) && (endDay != 0)) {
			dateRange = "(" + filter + ") AND pinDay >= " + startDay + " AND pinDay <= " + endDay;
		} else {
			dateRange = filter;
		}

		retval = resolver.query(PIContract.PINotes.CONTENT_URI, projection, dateRange, selectionArgs, (sortOrder == null) ? DEFAULT_SORT_ORDER : sortOrder);

		return retval;
	}
	
	/**
	 * Appends to models without clearing it. A null cursor or list is logged and ignored, and an
	 * empty cursor returns before any resource lookup. The loop uses moveToNext, so the cursor
	 * must start before its first row.
	 */
	public static void buildNotesFromCursor(ArrayList<BaseModel> models, Cursor cursor, Context context) {
		if ((cursor == null) || (models == null)) {
			Log.e("PIA3", "buildNotesFromCursor: null cursor or null mModels list!");
			return;
		}

		int count = cursor.getCount();
		if (count == 0) {
			return;
		}

		// The fallback values must be set before the first generateNoteFromCursor call, because an
		// empty title is replaced with mNoTitleString.
		if (mNoTitleString == null) {
			mNoTitleString = context.getResources().getString(R.string.label_no_title);
			mNoColorColor = 0xFF000000;
		}

		while (cursor.moveToNext()) {
			ModelNote model = generateNoteFromCursor(cursor);
			models.add(model);
		}
	}

	/**
	 * Reads every field by PRJ_ index, so the cursor must come from NOTE_PROJECTION or a
	 * projection with the same column order.
	 */
	private static ModelNote generateNoteFromCursor(Cursor cursor) {
		ModelNote model = new ModelNote();

		model.mId = cursor.getLong(PRJ_ID);
		model.mTitle = cursor.getString(PRJ_TITLE);
		model.mCreated = cursor.getLong(PRJ_CREATED);
		model.mCreatedDay = cursor.getInt(PRJ_CREATED_DAY);
		model.mFolderTitle = cursor.getString(PRJ_FOLDER_TITLE);
		model.mStarred = (cursor.getInt(PRJ_STARRED) != 0);
		model.mVoiceNote = (cursor.getInt(PRJ_VOICE_NOTE) != 0);
		model.mFolderId = cursor.getInt(PRJ_FOLDER_ID);
		model.mNote = cursor.getString(PRJ_NOTE);
		model.mIcon = cursor.getString(PRJ_ICON);
		model.mTagIcon = cursor.getString(PRJ_TAG_ICON);
		model.mCalendarId = cursor.getInt(PRJ_CALENDAR_ID);
		model.mPinDate = cursor.getLong(PRJ_PIN_DATE);
		model.mPinDay = cursor.getInt(PRJ_PIN_DAY);
		model.mCompletedDate = cursor.getLong(PRJ_COMPLETED_DATE);
		model.mCompletedDay = cursor.getInt(PRJ_COMPLETED_DAY);
		model.mModifiedDate = cursor.getLong(PRJ_MODIFIED_DATE);
		model.mReminderAdded = cursor.getLong(PRJ_REMINDER_ADDED);

		// Both null and empty titles are shown as the no-title label.
		if (TextUtils.isEmpty(model.mTitle)) {
			model.mTitle = mNoTitleString;
		}

		// The stored calendar color is made fully opaque, for example 0x3366CC becomes 0xFF3366CC.
		// A null color becomes opaque black through mNoColorColor.
		if (!cursor.isNull(PRJ_CALENDAR_COLOR)) {
			model.mColor = cursor.getInt(PRJ_CALENDAR_COLOR);

			// alpha
			model.mColor |= 0xFF000000;
		} else {
			model.mColor = mNoColorColor;
		}

		// A null tag color is stored as 0, which getColor reads as "no tag color".
		if (!cursor.isNull(PRJ_TAG_COLOR)) {
			model.mTagColor = cursor.getInt(PRJ_TAG_COLOR);
		} else {
			model.mTagColor = 0;
		}

		return model;
	}

}
