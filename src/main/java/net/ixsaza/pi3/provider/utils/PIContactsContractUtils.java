/*
 * Helpers that read Android contacts data and turn it into display text and editor settings. Data
 * rows are fetched by raw contact id, either all at once through getAllData or per raw contact
 * through the PIRawContactEntity iterator, and copied into ContentValues. They can then be
 * filtered by mimetype or deduplicated, and formatValue and formatListOfValues render them as a
 * bold type label followed by the value. The static DATA_TYPES and DATA_INPUT_FLAGS tables are
 * filled once in static initializers. They map each supported mimetype to its type-to-label
 * resources and to the input flags for editing it.
 */
package net.ixsaza.pi3.provider.utils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity.NamedContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.PICursorEntityIterator;
import net.ixsaza.pi3contract.shared.PIDatabaseUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;

public class PIContactsContractUtils {

    /**
     * Returns true only if querying the contact's own URI yields at least one row; a null cursor
     * or an empty result both give false. Only the _ID column is requested, since the row contents
     * are never read.
     */
    public static boolean checkContact(Context ctx, long contactId) {

        boolean retVal = false;

        Cursor c = ctx.getContentResolver().query(Uri.withAppendedPath(Contacts.CONTENT_URI, String.valueOf(contactId)),
                new String[] { Contacts._ID }, null, null, null);

        if (c != null) {
            if (c.moveToFirst())
                retVal = true;
            c.close();
        }

        return retVal;
    }

    /**
     * Loads every Data row belonging to any of the given raw contacts in one query and returns
     * them as flat ContentValues, one per row, in cursor order.
     */
    public static ArrayList<ContentValues> getAllData(Context ctx, ArrayList<Long> rawContactIds) {

        ArrayList<ContentValues> allData = new ArrayList<ContentValues>();

        // Builds the IN list by joining the ids with commas; for example, ids 5 and 9 give the
        // selection raw_contact_id IN (5,9). The ids are Longs, so the string holds only numbers
        // and commas.
        StringBuffer ids = new StringBuffer();
        for (Long rawId : rawContactIds) {
            if (ids.length() != 0)
                ids.append(",");
            ids.append(rawId);
        }

        Cursor c = ctx.getContentResolver().query(
                Data.CONTENT_URI,
                null,
                Data.RAW_CONTACT_ID + " IN (" + ids.toString() + ")", null,
                null);

        if (c != null) {

            // Each next() reads the current row and advances the cursor, so the loop walks the
            // whole result once; only the entity's own values are kept.
            ParcelableEntityIterator i = PIContactDataEntity.newEntityIterator(c);
            while (i.hasNext()) {
                ParcelableEntity pe = i.next();
                allData.add(pe.getEntityValues());
            }
            i.close();

        }

        return allData;
    }

    /**
     * Removes later entries that repeat an earlier entry's MIMETYPE, DATA1 and DATA2, keeping the
     * first occurrence; other columns such as DATA3 are ignored. The list is changed in place.
     */
    public static void filterDuplicateData(ArrayList<ContentValues> data) {

        // Walking i downward makes removal safe, because deleting index i shifts only later
        // elements, which have already been checked. Example: in [A, B, A2] with A2 matching A, at
        // i=2 the inner loop finds j=0 and removes A2, leaving [A, B].
        for (int i = data.size() - 1; i >= 0; i--) {

            ContentValues cv = data.get(i);

            for (int j = i - 1; j >= 0; j--) {

                ContentValues cvCurrent = data.get(j);

                if (Utils.notNull(cv.getAsString(Data.MIMETYPE)).equals(Utils.notNull(cvCurrent.getAsString(Data.MIMETYPE)))
                        && Utils.notNull(cv.getAsString(Data.DATA1)).equals(Utils.notNull(cvCurrent.getAsString(Data.DATA1)))
                        && Utils.notNull(cv.getAsString(Data.DATA2)).equals(Utils.notNull(cvCurrent.getAsString(Data.DATA2)))) {

                    data.remove(i);
                    // One match is enough to drop entry i, so the inner loop stops.
                    break;

                }

            }

        }

    }

    /**
     * A displayOrder preference of 0 picks display_name; any other value picks display_name_alt.
     */
    public static String getPreferredName(Context ctx, ContentValues cv) {
        return (Prefs.getInstance(ctx).getInt("displayOrder") == 0) ? cv.getAsString("display_name")
                : cv.getAsString("display_name_alt");
    }

    /**
     * Returns a new list of the entries whose MIMETYPE equals the given one, in their original
     * order. Every entry must have a MIMETYPE, since it is dereferenced directly.
     */
    public static ArrayList<ContentValues> filterAllData(ArrayList<ContentValues> allData, String mimetype) {

        ArrayList<ContentValues> filteredData = new ArrayList<ContentValues>();

        for (ContentValues data : allData) {

            if (data.getAsString(Data.MIMETYPE).equals(mimetype))
                filteredData.add(data);

        }

        return filteredData;
    }

    /**
     * Produces the label for a data row's type, with DATA2 holding the type code. A code that has
     * a resource in DATA_TYPES gives that string. An unmapped code (result 0) falls back to the
     * custom label in DATA3, or to the 'other' label when DATA3 is empty.
     */
    public static final String dataTypeToString(Context ctx, String mimetype, ContentValues cv) {

        String value;

        try {

            // A missing DATA2 makes getAsInteger return null, and unboxing it throws; the catch
            // below turns that into the 'other' label.
            int type = cv.getAsInteger(Data.DATA2);

            // Example: a Phone row with type TYPE_MOBILE maps to R.string.label_type_mobile, while
            // a Phone type absent from the table returns 0 and takes the DATA3 path.
            int t = dataTypeToStringId(mimetype, type);

            if (t == 0) {

                value = cv.getAsString(Data.DATA3);
                if (TextUtils.isEmpty(value))
                    value = ctx.getString(R.string.label_type_other);

            } else {

                value = ctx.getString(t);

            }

        } catch (Exception e) {
            value = ctx.getString(R.string.label_type_other);
        }

        return value;
    }

    /**
     * Per-mimetype table from a ContactsContract type constant to the string resource id that
     * names it. It is filled once by the static block below and shared by all lookups; a mimetype
     * absent here has no known types.
     */
    final static HashMap<String, HashMap<Integer, Integer>> DATA_TYPES = new HashMap<String, HashMap<Integer, Integer>>();

    @SuppressLint("UseSparseArrays")
    private static HashMap<Integer, Integer> makeMap(int[] ids, int[] values) {
        HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
        for (int i = 0; i < ids.length; i++)
            map.put(ids[i], values[i]);
        return map;
    }

    static {

        // The two arrays in each call are parallel, so the n-th type constant gets the n-th label;
        // keep them the same length and order when adding types.
        DATA_TYPES.put(Phone.CONTENT_ITEM_TYPE, makeMap(
                new int[] { Phone.TYPE_HOME, Phone.TYPE_MOBILE, Phone.TYPE_WORK, Phone.TYPE_FAX_WORK,
                        Phone.TYPE_FAX_HOME, Phone.TYPE_PAGER, Phone.TYPE_OTHER },
                new int[] { R.string.label_type_home, R.string.label_type_mobile, R.string.label_type_work,
                        R.string.label_type_fax_work, R.string.label_type_fax_home, R.string.label_type_pager,
                        R.string.label_type_other }));
        DATA_TYPES.put(Email.CONTENT_ITEM_TYPE, makeMap(new int[] { Email.TYPE_HOME, Email.TYPE_MOBILE, Email.TYPE_WORK,
                Email.TYPE_OTHER }, new int[] { R.string.label_type_home, R.string.label_type_mobile,
                R.string.label_type_work, R.string.label_type_other }));
        DATA_TYPES.put(StructuredPostal.CONTENT_ITEM_TYPE, makeMap(new int[] { StructuredPostal.TYPE_HOME,
                StructuredPostal.TYPE_WORK, StructuredPostal.TYPE_OTHER }, new int[] { R.string.label_type_home,
                R.string.label_type_work, R.string.label_type_other }));
        DATA_TYPES.put(Website.CONTENT_ITEM_TYPE, makeMap(
                new int[] { Website.TYPE_HOMEPAGE, Website.TYPE_BLOG, Website.TYPE_PROFILE, Website.TYPE_HOME,
                        Website.TYPE_WORK, Website.TYPE_FTP, Website.TYPE_OTHER }, new int[] {
                        R.string.label_type_homepage, R.string.label_type_blog, R.string.label_type_profile,
                        R.string.label_type_home, R.string.label_type_work, R.string.label_type_ftp,
                        R.string.label_type_other }));
        DATA_TYPES.put(Event.CONTENT_ITEM_TYPE, makeMap(new int[] { Event.TYPE_BIRTHDAY, Event.TYPE_ANNIVERSARY,
                Event.TYPE_OTHER }, new int[] { R.string.label_type_birthday, R.string.label_type_anniversary,
                R.string.label_type_other }));

    }

    /**
     * Input-type bits used when editing a value of each mimetype; for example, Email combines the
     * text class with the email-address variation.
     */
    final static HashMap<String, Integer> DATA_INPUT_FLAGS = new HashMap<String, Integer>();

    static {

        DATA_INPUT_FLAGS.put(Phone.CONTENT_ITEM_TYPE, InputType.TYPE_CLASS_PHONE);

        DATA_INPUT_FLAGS.put(Email.CONTENT_ITEM_TYPE, InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        // Postal addresses also allow multiple lines of text.
        DATA_INPUT_FLAGS.put(StructuredPostal.CONTENT_ITEM_TYPE, InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        DATA_INPUT_FLAGS.put(Website.CONTENT_ITEM_TYPE, InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_URI);

        DATA_INPUT_FLAGS.put(Event.CONTENT_ITEM_TYPE, InputType.TYPE_CLASS_TEXT);

    }

    /**
     * The mimetype must be one of the five keys above. Any other gives null from the map, and
     * unboxing that null throws NullPointerException.
     */
    public static int getInputFlags(String mimetype) {
        return DATA_INPUT_FLAGS.get(mimetype);
    }

    /**
     * Returns the labels of all types known for a mimetype, in the map's iteration order, or only
     * the 'other' label for a mimetype without a table.
     */
    public static CharSequence[] getAllTypes(Context ctx, String mimetype) {
        if (DATA_TYPES.containsKey(mimetype)) {

            return UtilsText.getStringArray(ctx, DATA_TYPES.get(mimetype).values());

        } else {

            return UtilsText.getStringArray(ctx, new int[] { R.string.label_type_other });

        }
    }

    /**
     * Returns the map's live key view, not a copy, so callers must not change it; returns null
     * when the mimetype has no table.
     */
    public static Collection<Integer> getAllTypeIds(Context ctx, String mimetype) {
        if (DATA_TYPES.containsKey(mimetype)) {
            return DATA_TYPES.get(mimetype).keySet();
        } else {
            return null;
        }
    }

    /**
     * Returns the label resource for type t under the mimetype, or 0 when either the mimetype or
     * the type is unknown. dataTypeToString treats 0 as the signal to fall back to DATA3.
     */
    public static final int dataTypeToStringId(String mimetype, int t) {

        int id = 0;

        if (DATA_TYPES.containsKey(mimetype)) {

            HashMap<Integer, Integer> hashMap = DATA_TYPES.get(mimetype);
            if (hashMap.containsKey(t))
                id = hashMap.get(t);

        }

        return id;
    }

    /**
     * Appends one row as the bold type label, a space and the DATA1 value, keeping any text
     * already in the builder.
     */
    public static void formatValue(Context ctx, SpannableStringBuilder sb, ContentValues cv) {

        String mimetype = cv.getAsString(Data.MIMETYPE);

        int i = sb.length();

        sb.append(dataTypeToString(ctx, mimetype, cv));
        // The bold span covers only the label just appended. With INCLUSIVE_EXCLUSIVE, text later
        // added at the span's end is not bold, so the space and the value stay plain.
        sb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), i, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        sb.append(" ");
        sb.append(cv.getAsString(Data.DATA1));
    }

    /**
     * Renders a list of rows of one kind and returns null for a null or empty list. Group
     * memberships become a comma-separated list of group titles. Every other kind becomes one line
     * per row, each holding a bold label and the value.
     */
    public static CharSequence formatListOfValues(Context ctx, ArrayList<ContentValues> data) {

        if (data == null || data.size() == 0)
            return null;

        SpannableStringBuilder sb = new SpannableStringBuilder();

        String mimetype = null;
        ArrayList<Long> includedIds = new ArrayList<Long>();

        for (ContentValues cv : data) {

            // The mimetype is read from the first entry only and then applied to every entry, so
            // all entries are expected to share it.
            if (mimetype == null) {

                mimetype = cv.getAsString(Data.MIMETYPE);

            }

            // handle groups separately
            if (mimetype.equals(GroupMembership.CONTENT_ITEM_TYPE)) {

                try {

                    // For group memberships DATA1 holds the group's row id; a missing value fails
                    // unboxing, and the catch skips the entry.
                    long rowId = cv.getAsLong(GroupMembership.DATA1);

                    // Each group id is looked up only once, so duplicate memberships add no
                    // repeated title.
                    if (!includedIds.contains(rowId)) {

                        Cursor c = ctx.getContentResolver().query(
                                Uri.withAppendedPath(Groups.CONTENT_URI, "" + rowId), new String[] { Groups.TITLE },
                                null, null, null);

                        if (c != null) {

                            if (c.moveToFirst()) {
                                if (sb.length() != 0)
                                    sb.append(", ");
                                sb.append(c.getString(0));
                            }

                            c.close();

                        }

                        // The id is recorded even when the group query found no row, so a missing
                        // group is not queried again.
                        includedIds.add(rowId);

                    }

                } catch (Exception e) {
                    // do nothing
                }

                // Group entries never reach the label formatting below.
                continue;

            }

            // Rows are separated by newlines, and the first row gets no leading separator.
            if (sb.length() != 0)
                sb.append("\n");

            int i = sb.length();

            sb.append(dataTypeToString(ctx, mimetype, cv));
            sb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), i, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            sb.append(" ");
            sb.append(cv.getAsString(Data.DATA1));

        }

        return sb;
    }

    /**
     * Loads one raw contact by id as an entity with its data rows attached. A null projection is
     * replaced by the id, account, both display-name and starred columns, which are the columns
     * the raw contact iterator copies.
     */
    public static ParcelableEntity getRawContact(final Context ctx, String[] projection, long rawId) {

        if (projection == null)
            projection = new String[] { RawContacts._ID, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE,
                    "display_name", "display_name_alt", RawContacts.STARRED };

        // The creator hands each cursor to a PIRawContactEntity iterator together with a resolver,
        // so the entity it builds also gets its Data rows as sub-values.
        return PIContractUtils.getEntity(ctx, RawContacts.CONTENT_URI, projection, rawId, new PIContractUtils.IteratorCreator() {
            @Override
            public ParcelableEntityIterator create(Cursor c) {
                return PIContactsContractUtils.PIRawContactEntity.newEntityIterator(c, ctx.getContentResolver());
            }
        });
    }

    /**
     * Reads rows of {@link Data} into parcelable entities.
     */
    public static final class PIContactDataEntity {

        private PIContactDataEntity() {
        }

        /**
         * Creates an entity iterator for the given cursor. It is assumed that
         * the cursor contains rows of contact data.
         *
         * @param cursor the cursor containing the contact data rows
         * @return a ParcelableEntityIterator for the query result in the cursor
         */
        public static ParcelableEntityIterator newEntityIterator(Cursor cursor) {
            // The iterator copies a fixed set of columns from the row at the cursor's current
            // position.
            return new ParcelableEntityIteratorImpl(cursor);
        }

        private static class ParcelableEntityIteratorImpl extends PICursorEntityIterator {
            public ParcelableEntityIteratorImpl(Cursor cursor) {
                super(cursor);
            }

            @Override
            public ParcelableEntity getEntityAndIncrementCursor(Cursor cursor) throws RemoteException {
                // Contacts._ID and Data._ID both name the _id column, so this is the current row's
                // own _id.
                final long rawContactId = cursor.getLong(cursor.getColumnIndexOrThrow(Contacts._ID));

                // we expect the cursor is already at the row we need to read from
                ContentValues cv = new ContentValues();
                cv.put(Data._ID, rawContactId);
                // MIMETYPE and DATA1 to DATA14 are each copied only if the helper finds them
                // present, so absent columns leave no key.
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, Data.MIMETYPE);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, Data.DATA1);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, Data.DATA2);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, Data.DATA3);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, Data.DATA4);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, Data.DATA5);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, Data.DATA6);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, Data.DATA7);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, Data.DATA8);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, Data.DATA9);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, Data.DATA10);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, Data.DATA11);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, Data.DATA12);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, Data.DATA13);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, Data.DATA14);
                ParcelableEntity contact = new ParcelableEntity(cv);
                // The cursor is advanced here, after reading, so each call consumes exactly one
                // row.
                cursor.moveToNext();
                return contact;
            }
        }
    }

    /**
     * Access the raw contact data of {@link android.provider.ContactsContract.RawContacts}
     * together with its {@link Data} rows.
     */
    public static final class PIRawContactEntity {

        private PIRawContactEntity() {
        }

        /**
         * Creates an entity iterator for the given cursor. It is assumed that
         * the cursor contains the raw contact data and the raw entity projection.
         *
         * @param cursor the cursor containing the raw contact entity data
         * @return a ParcelableEntityIterator for the query result in the cursor
         */
        public static ParcelableEntityIterator newEntityIterator(Cursor cursor, ContentResolver cr) {
            return new ParcelableEntityIteratorImpl(cursor, cr);
        }

        private static class ParcelableEntityIteratorImpl extends PICursorEntityIterator {
            /**
             * Resolver for the per-contact Data query; when it is null, entities are returned
             * without sub-values.
             */
            ContentResolver mResolver;

            public ParcelableEntityIteratorImpl(Cursor cursor, ContentResolver cr) {
                super(cursor);
                mResolver = cr;
            }

            @Override
            public ParcelableEntity getEntityAndIncrementCursor(Cursor cursor) throws RemoteException {
                // Read from the _id column of the raw contact row; the same value later selects
                // that contact's Data rows.
                final long rawContactId = cursor.getLong(cursor.getColumnIndexOrThrow(Contacts._ID));

                // we expect the cursor is already at the row we need to read from
                ContentValues cv = new ContentValues();
                cv.put(Contacts._ID, rawContactId);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, RawContacts.ACCOUNT_NAME);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, RawContacts.ACCOUNT_TYPE);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, "display_name");
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, "display_name_alt");
                // STARRED is copied as an integer, and the other columns as strings.
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, RawContacts.STARRED);
                ParcelableEntity contact = new ParcelableEntity(cv);

                /* pull children data */
                if (mResolver != null) {

                    // A second query, run once per raw contact, fetches that contact's Data rows.
                    // The id is a long, so the selection contains only a number.
                    Cursor c = mResolver.query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID + "=" + rawContactId, null,
                            null);

                    if (c != null) {
                        // The do-while runs only after moveToFirst succeeds, so an empty result
                        // adds no sub-values.
                        if (c.moveToFirst()) {

                            do {

                                ContentValues cvData = new ContentValues();
                                PIDatabaseUtils.cursorStringToContentValuesIfPresent(c, cvData, Data._ID);
                                PIDatabaseUtils.cursorStringToContentValuesIfPresent(c, cvData, Data.MIMETYPE);
                                PIDatabaseUtils.cursorStringToContentValuesIfPresent(c, cvData, Data.DATA1);
                                PIDatabaseUtils.cursorStringToContentValuesIfPresent(c, cvData, Data.DATA2);
                                PIDatabaseUtils.cursorStringToContentValuesIfPresent(c, cvData, Data.DATA3);
                                PIDatabaseUtils.cursorStringToContentValuesIfPresent(c, cvData, Data.DATA4);
                                PIDatabaseUtils.cursorStringToContentValuesIfPresent(c, cvData, Data.DATA5);
                                PIDatabaseUtils.cursorStringToContentValuesIfPresent(c, cvData, Data.DATA6);
                                PIDatabaseUtils.cursorStringToContentValuesIfPresent(c, cvData, Data.DATA7);
                                PIDatabaseUtils.cursorStringToContentValuesIfPresent(c, cvData, Data.DATA8);
                                PIDatabaseUtils.cursorStringToContentValuesIfPresent(c, cvData, Data.DATA9);
                                PIDatabaseUtils.cursorStringToContentValuesIfPresent(c, cvData, Data.DATA10);
                                PIDatabaseUtils.cursorStringToContentValuesIfPresent(c, cvData, Data.DATA11);
                                PIDatabaseUtils.cursorStringToContentValuesIfPresent(c, cvData, Data.DATA12);
                                PIDatabaseUtils.cursorStringToContentValuesIfPresent(c, cvData, Data.DATA13);
                                PIDatabaseUtils.cursorStringToContentValuesIfPresent(c, cvData, Data.DATA14);

                                // Each data row is attached under Data.CONTENT_URI as a named
                                // sub-value of the raw contact entity, in cursor order.
                                contact.getSubValues().add(new NamedContentValues(Data.CONTENT_URI, cvData));

                            } while (c.moveToNext());

                        }

                        // The child cursor is closed here, while the outer cursor stays open for
                        // the iterator.
                        c.close();

                    }

                }

                // The outer cursor moves only after the child rows are gathered, so each call
                // yields one entity per raw contact row.
                cursor.moveToNext();
                return contact;
            }
        }
    }

}
