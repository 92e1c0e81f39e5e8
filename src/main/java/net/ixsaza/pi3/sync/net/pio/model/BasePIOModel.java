package net.ixsaza.pi3.sync.net.pio.model;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import java.util.TimeZone;
import java.util.UUID;

import net.ixsaza.pi3.shared.json.PIJSONObject;
import net.ixsaza.pi3.sync.net.pio.PIOUtils;
import net.ixsaza.pi3contract.provider.PIContract;

/**
 * Base for the PIO server models. It holds the server UID, the last-update time and the device row
 * id. A null or empty UID marks an object the server has not seen yet.
 */
public abstract class BasePIOModel
{
    /** Normal sensitivity on the PIO server. **/
    public static final int SENSITIVITY_PIO_NORMAL = 0;
    
    /** Personal sensitivity on the PIO server. **/
    public static final int SENSITIVITY_PIO_PERSONAL = 1;
    
    /** Private sensitivity on the PIO server. **/
    public static final int SENSITIVITY_PIO_PRIVATE = 2;
    
    /** Confidential sensitivity on the PIO server. **/
    public static final int SENSITIVITY_PIO_CONFIDENTIAL = 3;
    
    /** JSON key for the last time this item was updated. **/
    public static final String JSON_LAST_UPDATED = "lastUpdated";
    
    /** JSON key for the UID associated with this item. **/
    public static final String JSON_UID = "uid";
    
    /** The server UID of this item. **/
    String mUid;
    
    /** The timestamp of the last update for this item. **/
    long mLastUpdated;
    
    /** The local id for this item on the device. Not sent to the server. */
    long mLocalId;
    
    /**
     * Returns true if this object represents a new object
     * that has no server UID yet.
     *
     * @return True if a new object, false otherwise.
     **/
    public boolean isNew()
    {
        return TextUtils.isEmpty(mUid);
    }
    
    /**
     * Gets the logging name of this object. Used for
     * differentiation of logs by class.
     *
     * @return The logging name of this object.
     **/
    public abstract String getLogName();
    
    /**
     * Gets the logging type of this object. Used for
     * differentiation of logs by class.
     *
     * @return The logging type of this object.
     **/
    public abstract String getLogType();
    
    /**
     * Basic empty PIOObject constructor.
     */
    public BasePIOModel()
    {
    }
    
    /**
     * Initializes this PIOObject with the parent JSON
     * object. This function is used in subclasses to
     * convert the JSON object from the server into a
     * model object so it can be saved along with its
     * details.
     *
     * @param json The JSON object to parse.
     **/
    public BasePIOModel(PIJSONObject json)
    {
        // Missing keys leave the defaults (null UID, 0 timestamp). A parse failure is only logged,
        // so fields read before the failure stay set.
        try
        {
            if(json.has(JSON_UID))
                mUid = json.getString(JSON_UID);
            
            if(json.has(JSON_LAST_UPDATED))
                mLastUpdated = PIOUtils.stringToDate(json.getString(JSON_LAST_UPDATED));
        }
        catch(Exception e)
        {
            Log.e("PIA3", "", e);
        }
    }
    
    /**
     * Converts this object into its JSON
     * representation.
     *
     * @return The JSON representation of
     * this object.
     **/
    public PIJSONObject toJson()
    {
        PIJSONObject json;
        
        json = new PIJSONObject();
        
        try
        {
            // A null UID gets a fresh "PIA_"-prefixed random UUID on every call, and it is not
            // stored back into mUid. An empty mUid is written unchanged. Only the UID is written
            // here; mLastUpdated is read but never sent.
            if(mUid == null)
                json.put(JSON_UID, "PIA_" + UUID.randomUUID().toString());
            else
                json.put(JSON_UID, mUid);
        }
        catch(Exception e)
        {
            Log.e("PIA3", "", e);
        }
        
        return json;
    }
    
    /**
     * Gets the UID of this object.
     *
     * @return The UID of this object.
     **/
    public String getUid()
    {
        return mUid;
    }
    
    /**
     * Sets the UID of this object.
     **/
    public void setUid(String uid)
    {
        mUid = uid;
    }
    
    /**
     * Gets the timestamp of the last update of this object.
     *
     * @return The timestamp of the last update of this object.
     **/
    public long getLastUpdated()
    {
        return mLastUpdated;
    }
    
    /**
     * Returns the integer color representation of a PIO device color.
     * PIO color strings are in the format:
     *     #RRGGBB
     *
     * @return The appropriate opaque integer color value, or 0 if a conversion cannot be identified.
     **/
    public static int getDeviceColor(String color)
    {
        // With color "#1A2B3C", the '#' is dropped, the rest is parsed as hex 0x1A2B3C, and full
        // alpha is added to give 0xFF1A2B3C. A null, empty or "0" value, or any parse error,
        // yields 0. "#000000" yields 0xFF000000, so black stays distinct from "no color".
        int c = 0x0;
        
        try
        {
            // The equals call throws on null before isEmpty runs. The empty catch turns that into
            // the 0 result.
            if(!color.equals("0") && !TextUtils.isEmpty(color))
                c = 0xff000000 | Integer.parseInt(color.substring(1), 16);
        }
        catch(Exception e){ }

        return c;
    }
    
    /**
     * Returns the string color representation of a device color.
     * PIO color strings are in the format #RRGGBB.
     *
     * @param color The color to convert.
     * @return The appropriate string color value, or an empty string if the color is 0.
     **/
    @SuppressLint("DefaultLocale")
    public static String getServerColor(int color)
    {
        // 0 means "no color" and maps to "". Opaque black (0xFF000000) is nonzero and so gives
        // "#000000".
        if(color != 0)
        {
            // Alpha is masked off. The value is left-padded to six upper-case digits, e.g.
            // 0xFF00000F becomes "#00000F", which getDeviceColor reads back as 0xFF00000F.
            String hex = Integer.toHexString(0xffffff & color).toUpperCase();
            
            while(hex.length() < 6)
                hex = "0" + hex;
            
            return "#" + hex;
        }
        else return "";
    }
    
    /**
     * Converts a sensitivity value from the device setting
     * to the equivalent value on the PIO server.
     *
     * @param sensitivity The device sensitivity value.
     * @return The equivalent PIO server sensitivity value, or
     * 0 (normal) if a conversion cannot be found.
     **/
    public static int sensitivityDeviceToServer(int sensitivity)
    {
        // Device and server use the same 0 to 3 scale. Any other value collapses to normal.
        switch(sensitivity)
        {
            case PIContract.PISensitivityColumns.SENS_PERSONAL:
                return SENSITIVITY_PIO_PERSONAL;
                
            case PIContract.PISensitivityColumns.SENS_PRIVATE:
                return SENSITIVITY_PIO_PRIVATE;
                
            case PIContract.PISensitivityColumns.SENS_CONFIDENTIAL:
                return SENSITIVITY_PIO_CONFIDENTIAL;
                
            case PIContract.PISensitivityColumns.SENS_NORMAL:
            default:
                return SENSITIVITY_PIO_NORMAL;
        }
    }
    
    /**
     * Converts a sensitivity value from the PIO server
     * to the equivalent value on the device.
     *
     * @param sensitivity The PIO server sensitivity value.
     * @return The equivalent device sensitivity value, or
     * 0 (normal) if a conversion cannot be found.
     **/
    public static int sensitivityServerToDevice(int sensitivity)
    {
        // This mirrors sensitivityDeviceToServer. Unknown server values become 0.
        switch(sensitivity)
        {
            case SENSITIVITY_PIO_PERSONAL:
                return PIContract.PISensitivityColumns.SENS_PERSONAL;
                
            case SENSITIVITY_PIO_PRIVATE:
                return PIContract.PISensitivityColumns.SENS_PRIVATE;
                
            case SENSITIVITY_PIO_CONFIDENTIAL:
                return PIContract.PISensitivityColumns.SENS_CONFIDENTIAL;
                
            case SENSITIVITY_PIO_NORMAL:
            default:
                return PIContract.PISensitivityColumns.SENS_NORMAL;
        }
    }
    
    /**
     * Converts a timezone value as stored on the server
     * to a value readable and storable on the Android device.
     * The server stores a timezone as the offset from UTC in
     * seconds and the timezone ID, separated by '|'. Android,
     * on the other hand, can only accept time zone IDs.
     *
     * @param timezone The timezone in the format specified above to convert.
     * @return The Android equivalent timezone ID, the value itself if it has
     * only one element, or the default local timezone if an equivalency
     * cannot be found.
     **/
    public static String tzServerToDevice(String timezone)
    {
        // Server form is "offset|id", e.g. "-18000|America/New_York". Null or empty input gives
        // the device's default zone ID.
        String tzid = null;
        
        if(TextUtils.isEmpty(timezone))
            tzid = TimeZone.getDefault().getID();
        else
        {
            // The bar is escaped because split takes a regular expression, where '|' alone means
            // alternation.
            String[] elements = timezone.split("\\|");
            
            if(elements != null && elements.length >= 1)
            {
                int i;
                
                for(i = 0; i < elements.length; i++)
                    elements[i] = elements[i].trim();
                
                // With no separator, the original string is returned as is, without the trim
                // applied above.
                if(elements.length == 1)
                    tzid = timezone;
                else if(elements.length >= 2)
                {
                    TimeZone tz;
                    
                    tz = TimeZone.getTimeZone(elements[1]);
                    
                    if(tz != null && !("GMT".equals(tz.getID()) && !"GMT".equals(elements[1])))
                        tzid = tz.getID();
                    else
                    {
                        String id[];
                        
                        // The offset is in seconds, so it is multiplied by 1000 to get the
                        // milliseconds getAvailableIDs expects. The first matching ID is used. A
                        // non-numeric offset makes parseInt throw out of this method.
                        id = TimeZone.getAvailableIDs(Integer.parseInt(elements[0]) * 1000);
                        
                        if(id != null && id.length >= 1)
                            tzid = id[0];
                        else
                            tzid = TimeZone.getDefault().getID();
                    }
                }
            }
            else
                tzid = TimeZone.getDefault().getID();
        }
        
        return tzid;
    }
    
    /**
     * Converts a timezone value as stored on the device
     * to a value readable and storable on the PIO server.
     * The server stores a timezone as an offset and the
     * timezone ID, separated by '|'. Android, on the other
     * hand, only produces a timezone ID.
     *
     * @param timezone The timezone ID to convert to a PIO timezone.
     * @return The PIO equivalent timezone, or an empty string if the
     * timezone is null or the default local timezone.
     **/
    public static String tzDeviceToServer(String timezone)
    {
        String tz;
        
        // Null and the device's default zone both map to "", so the default zone is never written
        // to the server explicitly.
        if(timezone == null || TimeZone.getDefault().getID().equals(timezone))
            tz = "";
        else
        {
            TimeZone temp;
            int offset;
            
            temp = TimeZone.getTimeZone(timezone);
            // The offset in effect now, in seconds, as tzServerToDevice reads it.
            offset = temp.getOffset(System.currentTimeMillis()) / 1000;
            
            // The result has the form "<offset>|<id>", the same layout tzServerToDevice splits on.
            tz = Integer.toString(offset) + "|" + timezone;
        }
        
        return tz;
    }
}
