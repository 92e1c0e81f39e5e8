/*
 * Reads a user's ID and expiration time from a PIJSONObject, converting the date string with
 * PIOUtils.stringToDate.
 */
package net.ixsaza.pi3.sync.net.pio.model;

import net.ixsaza.pi3.shared.json.PIJSONObject;
import net.ixsaza.pi3.sync.net.pio.PIOUtils;

/**
 * ModelUser
 *
 * Constructed from a JSON object.
 */
public class ModelUser {

    public static final String JSON_UID        = "id";
    public static final String JSON_EXPIRATION = "expirationDate";

    String mUID;
    long mExpirationDate;

    public String getUID() { return mUID; }
    public long getExpirationDate() { return mExpirationDate; }

    /**
     * Any exception is swallowed without logging. If the ID read fails, the fields stay null and
     * 0. If only the date read fails, the ID is kept.
     */
    public ModelUser(PIJSONObject json) {
        try {
            mUID = json.getString(JSON_UID);
            mExpirationDate = PIOUtils.stringToDate(json.getString(JSON_EXPIRATION));
        } catch (Exception e) {
        }
    }
}
