/*
 * Reads and writes calendar events, calendars, event templates and their extended properties
 * through a ContentResolver, and gives each event datum (icon, color, tags) two storage schemes.
 * The current scheme keeps tags and icons as "Key: value" lines in the event's description, and
 * the Old variants keep them in extended property rows. Tags move between the two as
 * comma-separated tag IDs or as tag titles joined by TAG_SEPARATOR, converted through a query of
 * the tag table. Most helpers come in pairs: one changes a ParcelableEntity in memory, the other
 * writes straight to the provider by row id. Event colors use the eventColor column on API 14 and
 * up, and an extended property below that.
 */
package net.ixsaza.pi3contract.provider.utils;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;

public class PICalendarContractUtils
{
    /**
     * Every extended-property insert, update and delete in this class goes through this URI, whose
     * query parameters mark the call as a sync adapter for account "PI" of type "com.google";
     * lookups query the plain ExtendedProperties URI instead.
     */
    public static Uri PropsWriteUri = PIOwnCalendarContract.ExtendedProperties.CONTENT_URI.buildUpon()
            .appendQueryParameter("caller_is_syncadapter", "true")
            .appendQueryParameter("account_name", "PI")
            .appendQueryParameter("account_type", "com.google").build();

    /**
     * A single character 65280 above the ASCII comma, so tag titles that contain ordinary commas
     * are not split; String.split treats it as a regex, but it is not a metacharacter and so
     * matches literally.
     */
    public static final String TAG_SEPARATOR = Character.toString((char) (65280 + ','));
    
    /**
     * Decides visibility from one of two sources picked by the "appUseACalVisibility" preference:
     * the calendar row's own visible column, or the app's "appHiddenCalendars" list, where an
     * empty list means every calendar is visible.
     */
    public static boolean isCalendarVisible(Context ctx, long calendarId)
    {
        boolean retVal = false;
        Prefs prefs = Prefs.getInstance(ctx);
        if (prefs.getBoolean("appUseACalVisibility"))
        {
            ParcelableEntity calendar = getCalendar(ctx, calendarId);
            // A calendar that cannot be loaded counts as hidden.
            retVal = (calendar != null) ? (calendar.getEntityValues().getAsInteger("visible") == 1) : false;
        }
        else
        {
            String calendarIdList = prefs.getString("appHiddenCalendars");
            if (TextUtils.isEmpty(calendarIdList))
            {
                retVal = true;
            }
            else
            {
                // Entries are compared as exact strings with the decimal id; for the list "3,7",
                // id 7 gives false and id 37 gives true.
                String[] hiddenCalendars = calendarIdList.split(",");
                retVal = Utils.arrayContains(hiddenCalendars, "" + calendarId) ? false : true;
            }
        }
        return retVal;
    }
    
    /**
     * Fills exceptionValues with a one-instance override of the recurring event in originalValues,
     * linked back to it through original_sync_id. startMillis is used both as dtstart and as
     * originalInstanceTime, so it must be the start of the instance being replaced. When cancelled
     * is true eventStatus becomes 2; otherwise it is 0.
     */
    public static void setupException(ContentValues originalValues, ContentValues exceptionValues, long startMillis, long endMillis, boolean cancelled)
    {
        exceptionValues.put("title", originalValues.getAsString("title"));
        exceptionValues.put("eventTimezone", originalValues.getAsString("eventTimezone"));
        exceptionValues.put("eventEndTimezone", originalValues.getAsString("eventEndTimezone"));
        exceptionValues.put("allDay", originalValues.getAsInteger("allDay"));
        exceptionValues.put("calendar_id", originalValues.getAsLong("calendar_id"));
        exceptionValues.put("dtstart", startMillis);
        exceptionValues.put("dtend", endMillis);
        exceptionValues.put("original_sync_id", originalValues.getAsString("_sync_id"));
        exceptionValues.put("originalInstanceTime", startMillis);
        exceptionValues.put("originalAllDay", originalValues.getAsInteger("allDay"));
        exceptionValues.put("eventStatus", (cancelled) ? 2 : 0);
    }

    /**
     * Removes the account, sync-id, dirty/deleted, sync-data and self-attendee columns from the
     * event values in place. What remains is the event's content without its ties to a synced
     * copy.
     */
    public static void removeSyncFields(ParcelableEntity input)
    {
        ContentValues cv = input.getEntityValues();
        cv.remove("account_name");
        cv.remove("account_type");
        cv.remove("_sync_id");
        cv.remove("dirty");
        cv.remove("deleted");
        cv.remove("canPartiallyUpdate");
        cv.remove("cal_sync1");
        cv.remove("cal_sync2");
        cv.remove("cal_sync3");
        cv.remove("cal_sync4");
        cv.remove("cal_sync5");
        cv.remove("cal_sync6");
        cv.remove("cal_sync7");
        cv.remove("cal_sync8");
        cv.remove("cal_sync9");
        cv.remove("cal_sync10");
        cv.remove("sync_data1");
        cv.remove("sync_data2");
        cv.remove("sync_data3");
        cv.remove("sync_data4");
        cv.remove("sync_data5");
        cv.remove("sync_data6");
        cv.remove("sync_data7");
        cv.remove("sync_data8");
        cv.remove("sync_data9");
        cv.remove("sync_data10");
        cv.remove("selfAttendeeStatus");
        
        // Only location, attachment and reminder sub-rows lose their _sync_id; any other sub-rows,
        // such as attendees and extended properties, are left as they are.
        ArrayList<Entity.NamedContentValues> sublist = input.getSubValues();
        for (Entity.NamedContentValues ncv : sublist)
        {
            if (PIContract.PILocations.CONTENT_URI.equals(ncv.uri))
            {
                ncv.values.remove("_sync_id");
            }
            else if (PIContract.PIAttachments.CONTENT_URI.equals(ncv.uri))
            {
                ncv.values.remove("_sync_id");
            }
            else if (PIContract.PIReminders.CONTENT_URI.equals(ncv.uri))
            {
                ncv.values.remove("_sync_id");
            }
        }
    }

    /**
     * Inserts a new event and queues inserts for its sub-rows, but only when the entity has no
     * _id. The queued operations are not applied here: the caller must run androidOperations
     * against the calendar provider and piOperations against the PI provider after this returns.
     * Sub-rows whose URI matches none of the five listed tables are silently dropped.
     */
    public static long commit(ContentResolver cr, ParcelableEntity input, ArrayList<ContentProviderOperation> piOperations, ArrayList<ContentProviderOperation> androidOperations)
    {
        if (input.getEntityValues().get("_id") == null)
        {
            Uri uri = cr.insert(PIOwnCalendarContract.Events.CONTENT_URI, input.getEntityValues());
            // The new row id is read from the returned URI's last segment and written into each
            // sub-row as a string.
            String id = uri.getLastPathSegment();

            // Insert all sub records
            for (Entity.NamedContentValues ncv : input.getSubValues())
            {
                // Dropping any copied _id lets the provider assign fresh ids, so sub-rows taken
                // from another event are not written over the originals. ncv.values is changed in
                // place, so the entity keeps the new foreign keys afterwards.
                ncv.values.remove("_id");
                if (ncv.uri.equals(PIOwnCalendarContract.Attendees.CONTENT_URI))
                {
                    ncv.values.put("event_id", id);
                    androidOperations.add(ContentProviderOperation.newInsert(ncv.uri).withValues(ncv.values).build());
                }
                else if (ncv.uri.equals(PIOwnCalendarContract.Reminders.CONTENT_URI))
                {
                    ncv.values.put("event_id", id);
                    androidOperations.add(ContentProviderOperation.newInsert(ncv.uri).withValues(ncv.values).build());
                }
                else if (ncv.uri.equals(PIOwnCalendarContract.ExtendedProperties.CONTENT_URI))
                {
                    ncv.values.put("event_id", id);
                    androidOperations.add(ContentProviderOperation.newInsert(ncv.uri).withValues(ncv.values).build());
                }
                else if (ncv.uri.equals(PIContract.PIAttachments.CONTENT_URI))
                {
                    ncv.values.put("parent_id", id);
                    piOperations.add(ContentProviderOperation.newInsert(ncv.uri).withValues(ncv.values).build());
                }
                else if (ncv.uri.equals(PIContract.PILocations.CONTENT_URI))
                {
                    ncv.values.put("parent_id", id);
                    piOperations.add(ContentProviderOperation.newInsert(ncv.uri).withValues(ncv.values).build());
                }
            }
            // Long.parseLong throws if the insert URI does not end in a numeric id.
            return Long.parseLong(id);
        }
        // An existing event gets no writes at all, and its sub-rows are neither inserted nor
        // changed.
        return input.getEntityValues().getAsLong("_id");
    }

    /**
     * Loads one calendar by row id through the entity iterator. It returns null when the query
     * yields no cursor or no row.
     */
    public static ParcelableEntity getCalendar(Context ctx, long rowId)
    {
        ParcelableEntity output = null;
        ContentResolver cr = ctx.getContentResolver();
        Cursor c = cr.query(PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon().appendPath("" + rowId).build(), null, null, null, null);
        if (c != null)
        {
            ParcelableEntityIterator i = PIOwnCalendarContract.CalendarEntity.newEntityIterator(c);
            if (i.hasNext())
            {
                output = i.next();
            }
            i.close();
        }
        return output;
    }

    /**
     * Same pattern as getCalendar for events; selectColumns limits the event columns, and the
     * iterator also receives cr, which it needs for the sub-rows.
     */
    public static ParcelableEntity getEvent(Context ctx, String[] selectColumns, long rowId)
    {
        ParcelableEntity output = null;
        ContentResolver cr = ctx.getContentResolver();
        Cursor c = cr.query(PIOwnCalendarContract.Events.CONTENT_URI.buildUpon().appendPath("" + rowId).build(), selectColumns, null, null, null);
        if (c != null)
        {
            ParcelableEntityIterator i = PIOwnCalendarContract.EventsEntity.newEntityIterator(c, cr);
            if (i.hasNext())
            {
                output = i.next();
            }
            i.close();
        }
        return output;
    }
    
    /**
     * Only the first event matching whereClause is returned; any further matches are ignored.
     */
    public static ParcelableEntity getEvent(Context ctx, String[] selectColumns, String whereClause, String[] selectionArgs)
    {
        ParcelableEntity output = null;
        ContentResolver cr = ctx.getContentResolver();
        Cursor c = cr.query(PIOwnCalendarContract.Events.CONTENT_URI, selectColumns, whereClause, selectionArgs, null);
        if (c != null)
        {
            ParcelableEntityIterator i = PIOwnCalendarContract.EventsEntity.newEntityIterator(c, cr);
            if (i.hasNext())
            {
                output = i.next();
            }
            i.close();
        }
        return output;
    }

    /**
     * Ensures the free-text eventLocation also exists as a PILocations sub-row. For eventLocation
     * "Office" with location titles "Home" and "Office", nothing changes; with only "Home", a new
     * row titled "Office" is added. The title match is exact and case-sensitive.
     */
    public static void addMissingLocations(ParcelableEntity input)
    {
        boolean hasLocation = false;
        String singleLocationString = input.getEntityValues().getAsString("eventLocation");
        if (!TextUtils.isEmpty(singleLocationString))
        {
            for (Entity.NamedContentValues ncv : input.getSubValues())
            {
                if (ncv.uri.equals(PIContract.PILocations.CONTENT_URI))
                {
                    if (singleLocationString.equals(ncv.values.getAsString("title")))
                    {
                        hasLocation = true;
                        break;
                    }
                }
            }

            if (!hasLocation)
            {
                ContentValues cv = new ContentValues();
                cv.put("title", singleLocationString);
                input.addSubValue(PIContract.PILocations.CONTENT_URI, cv);
            }
        }
    }

    /**
     * Legacy icon store for a saved event: an empty or null icon deletes the extended property,
     * and any other value updates the existing row or inserts one.
     */
    public static void saveEventIconOld(ContentResolver cr, long eventId, String iconString)
    {
        if (TextUtils.isEmpty(iconString))
        {
            deleteProperty(cr, "event_id=" + eventId + " AND name=?", new String[] {"net.ixsaza.pi3.icon"});
        }
        else
        {
            ContentValues cv = new ContentValues();
            cv.put("event_id", eventId);
            cv.put("name", "net.ixsaza.pi3.icon");
            cv.put("value", iconString);
            updateOrInsertProperty(cr, cv, "event_id=" + eventId + " AND name=?", new String[] {"net.ixsaza.pi3.icon"});
        }
    }

    /**
     * The icon is stored as an "Icon: " line in the notes after emojiToString. The Old variants
     * keep it in the net.ixsaza.pi3.icon extended property instead.
     */
    public static void saveEventIcon(ContentResolver cr, long eventId, String iconString)
    {
        PICalendarContractUtils.setPropertyToNotes(cr, eventId, "Icon", UtilsText.emojiToString(iconString));
    }

    /**
     * Changes only the entity's in-memory extended-property sub-rows; passing null removes an
     * existing icon row.
     */
    public static void saveEventIconOld(ParcelableEntity input, String iconString)
    {
        PICalendarContractUtils.saveEventProperty(input, "net.ixsaza.pi3.icon", iconString);
    }

    /**
     * The icon becomes an "Icon: " line in the entity's description; an empty converted value
     * removes the line.
     */
    public static void saveEventIcon(ParcelableEntity input, String iconString)
    {
        PICalendarContractUtils.setPropertyToNotes(input, "Icon", UtilsText.emojiToString(iconString));
    }
    
    /**
     * Templates keep their icon in a template_icon column, unconverted and not in notes.
     */
    public static void saveTemplateIcon(ParcelableEntity input, String iconString)
    {
        input.getEntityValues().put("template_icon", iconString);
    }
    
    public static String loadEventIconOld(ParcelableEntity event)
    {
        return PICalendarContractUtils.loadEventPropertyAsString(event, "net.ixsaza.pi3.icon");
    }

    public static String loadEventIcon(ParcelableEntity event)
    {
        return UtilsText.stringToEmoji(PICalendarContractUtils.getPropertyFromNotes(event, "Icon"));
    }
    
    public static String loadTemplateIcon(ParcelableEntity template)
    {
        return template.getEntityValues().getAsString("template_icon");
    }

    public static void saveTemplateIcon(ContentResolver cr, long templateId, String iconString)
    {
        ContentValues cv = new ContentValues();
        cv.put("template_icon", iconString);
        cr.update(PIContract.PIEventTemplates.CONTENT_URI.buildUpon().appendPath("" + templateId).build(), cv, null, null);
    }

    /**
     * Maps an empty stored value to null so callers only need a null check.
     */
    public static String loadEventIconOld(ContentResolver cr, long eventId)
    {
        String retVal = PICalendarContractUtils.loadEventPropertyAsString(cr, eventId, "net.ixsaza.pi3.icon");
        return ((retVal == null) || (retVal.length() == 0)) ? null : retVal;
    }

    /**
     * Reads the description column and passes its "Icon" value, or null when there is none, to
     * stringToEmoji.
     */
    public static String loadEventIcon(ContentResolver cr, long eventId)
    {
        return UtilsText.stringToEmoji(PICalendarContractUtils.getPropertyFromNotes(cr, eventId, "Icon"));
    }
    
    /**
     * A color of 0 means "no color" in both branches: it becomes a null column on API 14 and up,
     * or a null property value below that.
     */
    public static void saveEventColor(ParcelableEntity input, int color)
    {
        if (Utils.isAPI(14))
        {
            if (color == 0)
            {
                input.getEntityValues().putNull("eventColor");
            }
            else
            {
                input.getEntityValues().put("eventColor", color);
            }
        }
        else
        {
            // Below API 14 the color is kept as its decimal string, for example -16776961 becomes
            // "-16776961".
            PICalendarContractUtils.saveEventProperty(input, "net.ixsaza.pi3.color", color == 0 ? null : "" + color);
        }
    }
    
    public static void saveTemplateColor(ParcelableEntity input, int color)
    {
        input.getEntityValues().put("eventColor", color);
    }

    /**
     * Returns 0 when no color is stored. Below API 14 the property string is parsed with
     * Integer.parseInt, unlike the ContentResolver overload, which first skips empty strings.
     */
    public static int loadEventColor(ParcelableEntity input)
    {
        int retColor = 0;
        if (Utils.isAPI(14))
        {
            if (input.getEntityValues().get("eventColor") != null)
            {
                retColor = input.getEntityValues().getAsInteger("eventColor");
            }
        }
        else
        {
            String colorString = PICalendarContractUtils.loadEventPropertyAsString(input, "net.ixsaza.pi3.color");
            if (colorString != null)
            {
                retColor = Integer.parseInt(colorString);
            }
        }
        return retColor;
    }
    
    /**
     * Unlike events, templates store 0 as a real value; only a null column reads back as 0.
     */
    public static int loadTemplateColor(ParcelableEntity template)
    {
        return (template.getEntityValues().get("eventColor") != null) ? template.getEntityValues().getAsInteger("eventColor") : 0;
    }

    /**
     * Writes the color straight to the provider, with 0 clearing the stored color as in the entity
     * overload.
     */
    public static void saveEventColor(ContentResolver cr, long eventId, int color)
    {
        if (Utils.isAPI(14))
        {
            ContentValues cv = new ContentValues();

            if (color == 0)
            {
                cv.putNull("eventColor");
            }
            else
            {
                cv.put("eventColor", color);
            }
            // eventColor_index is always cleared with the color, so no color key stays attached to
            // the new value.
            cv.putNull("eventColor_index");

            cr.update(PIOwnCalendarContract.Events.CONTENT_URI.buildUpon().appendPath("" + eventId).build(), cv, null, null);
        }
        else
        {
            // Below API 14, color 0 deletes the property row; any other color is stored under
            // "net.ixsaza.pi3.color".
            if (color == 0)
            {
                deleteProperty(cr, "event_id=" + eventId + " AND name=?", new String[] {"net.ixsaza.pi3.color"});
            }
            else
            {
                ContentValues cv = new ContentValues();
                cv.put("event_id", eventId);
                cv.put("name", "net.ixsaza.pi3.color");
                cv.put("value", color);
                updateOrInsertProperty(cr, cv, "event_id=" + eventId + " AND name=?", new String[] {"net.ixsaza.pi3.color"});
            }
        }
    }

    /**
     * Updates the template row directly; 0 is stored as is, not cleared.
     */
    public static void saveTemplateColor(ContentResolver cr, long templateId, int color)
    {
        ContentValues cv = new ContentValues();
        cv.put("eventColor", color);
        cr.update(PIContract.PIEventTemplates.CONTENT_URI.buildUpon().appendPath("" + templateId).build(), cv, null, null);
    }

    /**
     * Like the entity overload, this reads the eventColor column from API 14 and the extended
     * property before that. Empty or missing values give 0.
     */
    public static int loadEventColor(ContentResolver cr, long eventId)
    {
        int retColor = 0;

        if (Utils.isAPI(14))
        {
            // The single-event URI with the eventColor projection; a missing row or a null column
            // leaves retColor at 0.
            Cursor c = cr.query(Uri.withAppendedPath(PIOwnCalendarContract.Events.CONTENT_URI, "" + eventId), new String[] {"eventColor"}, null, null, null);
            if (c != null)
            {
                if (c.moveToFirst() && !c.isNull(0))
                {
                    retColor = c.getInt(0);
                }
                c.close();
            }
        }
        else
        {
            String colorString = PICalendarContractUtils.loadEventPropertyAsString(cr, eventId, "net.ixsaza.pi3.color");
            if ((colorString != null) && (colorString.length() != 0))
            {
                retColor = Integer.parseInt(colorString);
            }
        }

        return retColor;
    }

    /**
     * Templates keep tags as a string of IDs in template_tags, not as titles in notes.
     */
    public static void saveTemplateTags(ParcelableEntity input, ArrayList<Long> tags)
    {
        input.getEntityValues().put("template_tags", Utils.listToString(tags));
    }

    public static void saveTemplateTags(ContentResolver cr, long templateId, long[] tags)
    {
        ContentValues cv = new ContentValues();
        cv.put("template_tags", Utils.longArrayToString(tags));
        cr.update(PIContract.PIEventTemplates.CONTENT_URI.buildUpon().appendPath("" + templateId).build(), cv, null, null);
    }

    public static void saveTemplateTags(ContentResolver cr, long templateId, String tags)
    {
        ContentValues cv = new ContentValues();
        cv.put("template_tags", tags);
        cr.update(PIContract.PIEventTemplates.CONTENT_URI.buildUpon().appendPath("" + templateId).build(), cv, null, null);
    }

    /**
     * Both ID-list overloads turn the IDs into a string and reach the String overload, which
     * writes the titles into the event's notes.
     */
    public static void saveEventTags(ContentResolver cr, long eventId, ArrayList<Long> tags)
    {
        saveEventTags(cr, eventId, Utils.longArrayToString(tags));
    }

    public static void saveEventTags(ContentResolver cr, long eventId, long[] tags)
    {
        saveEventTags(cr, eventId, Utils.longArrayToString(tags));
    }

    /**
     * Changes only the entity's description; cr is used only to look up tag titles.
     */
    public static void saveEventTags(ContentResolver cr, ParcelableEntity event, ArrayList<Long> tags)
    {
        saveEventTags(cr, event, Utils.longArrayToString(tags));
    }

    /**
     * tags must be comma-separated tag IDs; convertTagsFromLong turns them into titles, and a null
     * or empty result removes the "Tags" line.
     */
    public static void saveEventTags(ContentResolver cr, ParcelableEntity event, String tags)
    {
        PICalendarContractUtils.setPropertyToNotes(event, "Tags", convertTagsFromLong(cr, tags));
    }

    public static void saveEventTagsOld(ParcelableEntity input, ArrayList<Long> tags)
    {
        PICalendarContractUtils.saveEventProperty(input, "net.ixsaza.pi3.tags", Utils.longArrayToString(tags));
    }

    public static void saveEventTagsOld(ParcelableEntity input, String tags)
    {
        PICalendarContractUtils.saveEventProperty(input, "net.ixsaza.pi3.tags", tags);
    }

    /**
     * Legacy tag store: a null string deletes the property, but an empty string is written as an
     * empty value.
     */
    public static void saveEventTagsOld(ContentResolver cr, long eventId, String tags)
    {
        if (tags == null)
        {
            deleteProperty(cr, "event_id=" + eventId + " AND name=?", new String[] {"net.ixsaza.pi3.tags"});
        }
        else
        {
            ContentValues cv = new ContentValues();
            cv.put("event_id", eventId);
            cv.put("name", "net.ixsaza.pi3.tags");
            cv.put("value", tags);
            updateOrInsertProperty(cr, cv, "event_id=" + eventId + " AND name=?", new String[] {"net.ixsaza.pi3.tags"});
        }
    }

    /**
     * Reads the current description, replaces or removes its "Tags" line, and writes the
     * description back in a second call.
     */
    public static void saveEventTags(ContentResolver cr, long eventId, String tags)
    {
        PICalendarContractUtils.setPropertyToNotes(cr, eventId, "Tags", convertTagsFromLong(cr, tags));
    }

    /**
     * Legacy read: an absent or empty property gives null; any other value goes to
     * Utils.stringToArray.
     */
    public static long[] loadEventTagsAsLongOld(ContentResolver cr, long eventId)
    {
        String tagString = PICalendarContractUtils.loadEventPropertyAsString(cr, eventId, "net.ixsaza.pi3.tags");
        return ((tagString == null) || (tagString.length() == 0)) ? null : Utils.stringToArray(tagString);
    }

    public static long[] loadEventTagsAsLongOld(ContentResolver cr, ParcelableEntity event)
    {
        String tagString = PICalendarContractUtils.loadEventPropertyAsString(event, "net.ixsaza.pi3.tags");
        return ((tagString == null) || (tagString.length() == 0)) ? null : Utils.stringToArray(tagString);
    }

    /**
     * Reads the "Tags" line from the notes and resolves its titles back to IDs through the tag
     * table.
     */
    public static long[] loadEventTagsAsLong(ContentResolver cr, long eventId)
    {
        String tagString = PICalendarContractUtils.getPropertyFromNotes(cr, eventId, "Tags");
        return convertTagsToLong(cr, tagString);
    }
    
    public static long[] loadEventTagsAsLong(ContentResolver cr, ParcelableEntity event)
    {
        String tagString = PICalendarContractUtils.getPropertyFromNotes(event, "Tags");
        return convertTagsToLong(cr, tagString);
    }
    
    /**
     * Turns TAG_SEPARATOR-joined titles into tag IDs in their original order. Titles with no
     * matching tag are dropped, and a repeated title gives its ID twice. An empty input or a
     * failed query gives null.
     */
    public static long[] convertTagsToLong(ContentResolver cr, String tagString)
    {
        if (!TextUtils.isEmpty(tagString))
        {
            // Titles are trimmed, and the query below compares trim(tag_title), so spaces around
            // the separator or in the stored title do not prevent a match.
            String[] tagArr = tagString.split(PICalendarContractUtils.TAG_SEPARATOR);
            for (int i = 0; i < tagArr.length; i++)
            {
                tagArr[i] = tagArr[i].trim();
            }
            
            // Build map
            // e.g. "?,?,?,?"
            String whereClause = "trim(tag_title) IN (" + buildTemplate(tagArr.length) + ")";
            // Titles go in as bound arguments, one "?" each from buildTemplate; three titles give
            // "trim(tag_title) IN (?,?,?)".
            BiMap<String, Long> map = buildTagMap(cr, whereClause, tagArr);
            if (map != null)
            {
                // Get IDs of existing TAGs
                // Some TAGs may not exist therefore only add values that have an ID
                ArrayList<Long> tagIds = new ArrayList<Long>();
                // Iterating tagArr instead of the map keeps the notes' order; for "Work", "Gym"
                // and "Home", where only Work=3 and Home=8 exist, the result is [3, 8].
                for (String tag : tagArr)
                {
                    if (map.containsKey(tag))
                    {
                        tagIds.add(map.get(tag));
                    }
                }
                return Utils.toArrayLong(tagIds);
            }
        }
        
        return null;
    }

    /**
     * Turns comma-separated tag IDs into their titles joined by TAG_SEPARATOR, keeping the source
     * order and any duplicates. Each piece must be a plain decimal long: the text is used directly
     * in the IN list, and Long.parseLong throws on anything else, spaces included.
     */
    public static String convertTagsFromLong(ContentResolver cr, String tagStringOld)
    {
        if (!TextUtils.isEmpty(tagStringOld))
        {
            String[] tagArrOld = tagStringOld.split(",");
            
            // Build map of existing TAGs
            // Only one record will be pulled out of the database for each ID even though there may be duplicate IDs in the source data
            String whereClause = "_id IN (" + tagStringOld + ")";
            // For "5,9,5" the query asks for "_id IN (5,9,5)" and returns at most two rows, while
            // the loop below still emits the title of 5 twice.
            BiMap<String, Long> map = buildTagMap(cr, whereClause, null);
            if (map != null)
            {
                // Get titles of existing TAGs and rebuild TAG string
                // Some TAGs may not exist therefore only add values that have a title
                ArrayList<String> tagTitles = new ArrayList<String>();
                for (String tagOldString : tagArrOld)
                {
                    Long tagOld = Long.parseLong(tagOldString);
                    if (map.containsValue(tagOld))
                    {
                        tagTitles.add(map.getKeyByValue(tagOld));
                    }
                }
                // If no ID matches, the list is empty and TextUtils.join returns "", which
                // setPropertyToNotes treats as "remove the line".
                return TextUtils.join(TAG_SEPARATOR, tagTitles);
            }
        }
        
        return null;
    }
    
    /**
     * Maps trimmed tag titles to their row ids for one tag-table query. It returns null only when
     * the query gives no cursor, so callers can tell a failed query from an empty result.
     */
    private static BiMap<String, Long> buildTagMap(ContentResolver cr, String whereClause, String[] whereArgs)
    {
        Cursor c = cr.query(PIContract.PITags.CONTENT_URI, new String[] {"_id", "tag_title"}, whereClause, whereArgs, null);
        if (c != null)
        {
            // Build map
            BiMap<String, Long> map = new BiMap<String, Long>();
            while (c.moveToNext())
            {
                // Titles are trimmed before use as keys, which matches the trimmed titles that
                // convertTagsToLong searches for.
                map.put(c.getString(1).trim(), c.getLong(0));
            }
            c.close();
            return map;
        }
        return null;
    }

    /**
     * Produces number placeholders joined by commas: 3 gives "?,?,?", and 0 or less gives "". Only
     * the count of loop passes matters, not the direction.
     */
    private static String buildTemplate(int number)
    {
        boolean first = true;
        StringBuilder template = new StringBuilder();
        
        for (int i = number - 1; i >= 0; i--)
        {
            if (first)
            {
                template.append("?");
            }
            else
            {
                template.append(",?");
            }
            first = false;
        }
        
        return template.toString();
    }
    
    /**
     * An absent or empty template_tags column gives null, not an empty array.
     */
    public static long[] loadTemplateTagsAsLong(ParcelableEntity template)
    {
        String tagString = template.getEntityValues().getAsString("template_tags");
        return ((tagString == null) || (tagString.length() == 0)) ? null : Utils.stringToArray(tagString);
    }

    /**
     * Finds the first extended property matching the selection and deletes it by id through
     * PropsWriteUri. Only that one row is removed, and id 0 is taken to mean "not found".
     */
    private static void deleteProperty(ContentResolver cr, String whereClause, String[] selectionArgs)
    {
        Cursor c = cr.query(PIOwnCalendarContract.ExtendedProperties.CONTENT_URI, new String[] {"_id"}, whereClause, selectionArgs, null);
        long propId = 0;
        if (c != null)
        {
            if (c.moveToFirst())
            {
                propId = c.getLong(0);
            }
            c.close();
        }

        if (propId != 0)
        {
            cr.delete(PropsWriteUri.buildUpon().appendPath("" + propId).build(), null, null);
        }
    }

    /**
     * Looks up the first matching property row by id: with none found it inserts cv, otherwise it
     * updates that row, so repeated saves change one row rather than adding more. cv must carry
     * event_id and name, because they are needed when an insert happens.
     */
    private static void updateOrInsertProperty(ContentResolver cr, ContentValues cv, String whereClause, String[] selectionArgs)
    {
        Cursor c = cr.query(PIOwnCalendarContract.ExtendedProperties.CONTENT_URI, new String[] {"_id"}, whereClause, selectionArgs, null);
        long propId = 0;
        if (c != null)
        {
            if (c.moveToFirst())
            {
                propId = c.getLong(0);
            }
            c.close();
        }

        if (propId == 0)
        {
            cr.insert(PropsWriteUri, cv);
        }
        else
        {
            cr.update(PropsWriteUri.buildUpon().appendPath("" + propId).build(), cv, null, null);
        }
    }
    
    /**
     * Returns the event's description, or null when the event does not exist or has no
     * description.
     */
    public static String getNotes(ContentResolver cr, long eventId)
    {
        String retVal = null;
        Cursor c = cr.query(Uri.withAppendedPath(PIOwnCalendarContract.Events.CONTENT_URI, "" + eventId), new String[] {"description"}, null, null, null);
        if (c != null)
        {
            if (c.moveToFirst())
            {
                retVal = c.getString(0);
            }
            c.close();
        }
        return retVal;
    }
    
    public static String getPropertyFromNotes(ContentResolver cr, long eventId, String propertyKey)
    {
        return getPropertyFromNotes(getNotes(cr, eventId), propertyKey);
    }

    public static String getPropertyFromNotes(ParcelableEntity event, String propertyKey)
    {
        return getPropertyFromNotes(event.getEntityValues().getAsString("description"), propertyKey);
    }
    
    /**
     * Returns the text after "Key: " up to the next newline or the end. For notes "Icon: x\nHello"
     * and key "Icon", start is 6 and end is 7, giving "x". A line whose value is empty, or a key
     * that is absent, gives null.
     */
    public static String getPropertyFromNotes(String notes, String propertyKey)
    {
        String retVal = null;
        
        if (!TextUtils.isEmpty(notes))
        {
            int keyStart = getPropertyStart(notes, propertyKey);
            int keyEnd = getPropertyEnd(notes, keyStart);
            
            // start < end rules out empty values; the -1 checks cover a missing key, since
            // getPropertyEnd is called even when the key was not found.
            if ((keyStart < keyEnd) && (keyStart != -1) && (keyEnd != -1))
            {
                retVal = notes.substring(keyStart, keyEnd);
            }
        }
        
        return retVal;
    }
    
    /**
     * Read-modify-write of the description in two separate provider calls; a null result writes a
     * null description.
     */
    public static void setPropertyToNotes(ContentResolver cr, long eventId, String propertyKey, String propertyValue)
    {
        ContentValues cv = new ContentValues();
        cv.put("description", setPropertyToNotes(getNotes(cr, eventId), propertyKey, propertyValue));
        cr.update(Uri.withAppendedPath(PIOwnCalendarContract.Events.CONTENT_URI, "" + eventId), cv, null, null);
    }

    /**
     * Same edit applied to the entity's in-memory description only.
     */
    public static void setPropertyToNotes(ParcelableEntity event, String propertyKey, String propertyValue)
    {
        event.getEntityValues().put("description", setPropertyToNotes(event.getEntityValues().getAsString("description"), propertyKey, propertyValue));
    }
    
    /**
     * Changes the first "Key: value" line only. A non-empty value replaces the existing value or
     * is put in front as a new first line; an empty or null value removes the line, and a notes
     * string that ends up empty becomes null. A line with an empty value counts as absent.
     */
    public static String setPropertyToNotes(String notes, String propertyKey, String propertyValue)
    {
        // Get the property's first occurrence
        int occurrenceStart = getPropertyStart(notes, propertyKey);
        int occurrenceEnd = getPropertyEnd(notes, occurrenceStart);
        
        // Existing value. Replace if value is not empty, remove line if value is empty
        if ((occurrenceStart < occurrenceEnd) && (occurrenceStart != -1) && (occurrenceEnd != -1))
        {
            // Replace
            if (!TextUtils.isEmpty(propertyValue))
            {
                // Example: notes "Icon: a\nText", value "b": start 6, end 7, giving "Icon: " + "b"
                // + "\nText". When the value's line ends with a newline that is the last
                // character, that newline is dropped.
                notes =
                        ((occurrenceStart == 0) ? "" : notes.substring(0, occurrenceStart)) +
                        propertyValue +
                        ((occurrenceEnd < notes.length() - 1) ? notes.substring(occurrenceEnd, notes.length()) : "");
            }
            // Remove
            else
            {
                // Steps back over "Key: " so the whole line goes. "Hello\nIcon: a\nX" gives start
                // 12, moved back to 6, end 13, which yields "Hello\n" + "X". A last line such as
                // "X\nIcon: a" leaves "X\n".
                occurrenceStart = occurrenceStart - (propertyKey.length() + ": ".length());
                notes =
                        ((occurrenceStart == 0) ? "" : notes.substring(0, occurrenceStart)) +
                        ((occurrenceEnd < notes.length() - 1) ? notes.substring(occurrenceEnd + 1, notes.length()) : "");
                
                if (notes.length() == 0)
                {
                    // An empty result becomes null, so the description column is cleared rather
                    // than set to "".
                    notes = null;
                }
            }
        }
        // Non existent value. Prepend to notes
        else
        {
            if (!TextUtils.isEmpty(propertyValue))
            {
                // New lines always go first: "Tags: a" in front of "Hello" gives "Tags: a\nHello".
                notes = propertyKey + ": " + propertyValue + (TextUtils.isEmpty(notes) ? "" : "\n" + notes);                
            }
        }

        return notes;
    }
    
    /**
     * Strips the first Tags and Icon lines so only the user's own text remains; a null or empty
     * input is returned as it was.
     */
    public static String cleanNotes(String notes)
    {
        if (!TextUtils.isEmpty(notes))
        {
            notes = setPropertyToNotes(notes, "Tags", null);
            notes = setPropertyToNotes(notes, "Icon", null);
        }
        
        return notes;
    }
    
    /**
     * Returns the index just after "Key: ", or -1. The key counts only at the very start of the
     * notes or right after a newline, so "Tags" does not match inside "MyTags: ".
     */
    private static int getPropertyStart(String notes, String propertyKey)
    {
        int retVal = -1;
        
        if (TextUtils.isEmpty(notes))
        {
            return retVal;
        }
        
        // Build search string. May be at beginning of string or after "\n"
        propertyKey += ": ";
        if (notes.startsWith(propertyKey))
        {
            retVal = 0;
        }
        else
        {
            // Adding "\n" to the search makes the length added below include the newline, so the
            // result still points at the first value character.
            propertyKey = "\n" + propertyKey;
            retVal = notes.indexOf(propertyKey);
        }
        
        if (retVal != -1)
        {
            retVal += propertyKey.length();
        }
        
        return retVal;
    }
    
    /**
     * Returns the index of the first newline at or after propertyStart, or the notes' length when
     * none follows. A start of -1 behaves like 0 in String.indexOf; callers discard that case.
     */
    private static int getPropertyEnd(String notes, int propertyStart)
    {
        int retVal = -1;
        
        if (TextUtils.isEmpty(notes))
        {
            return retVal;
        }

        // Find end
        retVal = notes.indexOf('\n', propertyStart);
        if (retVal == -1)
        {
            retVal = notes.length();
        }
        
        return retVal;
    }
    
    /**
     * Updates the entity's in-memory extended-property sub-rows; nothing is written to the
     * provider. The first row with a matching name is either removed (null value) or given the new
     * value. When there is no match, a row is added with event_id only when the entity already has
     * an _id; commit fills in event_id for new events.
     */
    public static void saveEventProperty(ParcelableEntity input, String propertyKey, String propertyValue)
    {
        input.getSubValues(PIOwnCalendarContract.ExtendedProperties.CONTENT_URI);

        // Overwrite existing properties
        boolean modificationMade = false;
        for (Entity.NamedContentValues ncv : input.getSubValues())
        {
            if (PIOwnCalendarContract.ExtendedProperties.CONTENT_URI.equals(ncv.uri))
            {
                ContentValues cv = ncv.values;
                if (cv.getAsString("name").equals(propertyKey))
                {
                    // Existing property deleted
                    if (propertyValue == null)
                    {
                        // Removing during the for-each is followed at once by break, so the
                        // iterator is never advanced after the list changes.
                        input.getSubValues().remove(ncv);
                    }
                    // Existing property overwritten
                    else
                    {
                        cv.put("value", propertyValue);
                    }
                    modificationMade = true;
                    break;
                }
            }
        }

        // This path also runs when propertyValue is null, adding a row with a null value.
        if (!modificationMade)
        {
            ContentValues cv = new ContentValues();
            if (input.getEntityValues().get("_id") != null)
            {
                cv.put("event_id", input.getEntityValues().getAsLong("_id"));
            }
            cv.put("name", propertyKey);
            cv.put("value", propertyValue);
            input.addSubValue(PIOwnCalendarContract.ExtendedProperties.CONTENT_URI, cv);
        }
    }

    /**
     * Reads the value of the first extended property with this name for the event straight from
     * the provider, or null if there is none.
     */
    public static String loadEventPropertyAsString(ContentResolver cr, long eventId, String propertyName)
    {
        String retVal = null;

        Cursor c = cr.query(PIOwnCalendarContract.ExtendedProperties.CONTENT_URI, new String[] {"value"}, "event_id=" + eventId + " AND name=?", new String[] { propertyName }, null);
        if (c != null)
        {
            if (c.moveToFirst())
            {
                retVal = c.getString(0);
            }
            c.close();
        }

        return retVal;
    }

    /**
     * In-memory counterpart: searches the entity's extended-property sub-rows and returns the
     * first matching value, or null.
     */
    public static String loadEventPropertyAsString(ParcelableEntity event, String propertyName)
    {
        String retVal = null;
        ArrayList<ContentValues> properties = event.getSubValues(PIOwnCalendarContract.ExtendedProperties.CONTENT_URI);
        for (ContentValues cv : properties)
        {
            if (cv.getAsString("name").equals(propertyName))
            {
                retVal = cv.getAsString("value");
                break;
            }
        }
        return retVal;
    }
}
