package net.ixsaza.pi3.sync.net.extask;

import android.text.format.Time;

import java.util.Date;
import java.util.TimeZone;

/**
 * JSON keys, sync constants and date conversions between the Exchange server and the device.
 */
public class Exchange {

    /**
     * Key in JSON for Exchange server URI.
     */
    public static final String KEY_URI = "uri";

    /**
     * Key in JSON for Exchange domain.
     */
    public static final String KEY_DOMAIN = "domain";

    /**
     * Key in JSON for Exchange email address.
     */
    public static final String KEY_EMAIL = "email";

    /**
     * Key in JSON for syncing state of folders.
     */
    public static final String KEY_FOLDERS_SYNC_STATE = "foldersSyncState";

    /**
     * Prefix in JSON for syncing state of folder items.
     */
    public static final String KEY_FOLDER_ITEMS_SYNC_STATE = "folderItemsSyncState_";

    /**
     * Exchange sync page size.
     */
    public static final int SYNC_PAGE = 512;

    /**
     * Folder class of task folders.
     */
    public static final String CLASS_TASK = "IPF.Task";


    /**
     * Convert server date to device date.
     *
     * @param deviceDate Current value in device
     * @param serverDate Server date
     * @return Device date
     */
    public static long dateServerToDevice(long deviceDate, Date serverDate) {

        // A null server date maps to 0, the inverse of dateDeviceToServer mapping 0 to null.
        long result = 0;

        if(serverDate!=null) {

            if(deviceDate==0) {
                // Adds the local offset; e.g. server 1,000,000 ms at offset +3,600,000 gives
                // 4,600,000.
                result = serverDate.getTime() + TimeZone.getDefault().getOffset(serverDate.getTime());
            }
            else {

                // Keep the device time of day, take the date from the server.
                Time device = new Time();
                // An existing device value keeps its time of day; only year, month and day come
                // from the server.
                device.set(deviceDate);

                Time server = new Time();
                server.set(serverDate.getTime() + TimeZone.getDefault().getOffset(serverDate.getTime()));
                // Recomputes the fields ignoring the DST flag.
                server.normalize(true);

                device.year=server.year;
                device.month=server.month;
                device.monthDay=server.monthDay;

                result = device.toMillis(true);
            }

        }

        return result;
    }

    /**
     * Convert local date to server date.
     *
     * @param localDate Local date
     * @return Server date
     */
    @SuppressWarnings("deprecation")
	public static Date dateDeviceToServer(long localDate) {

        // Subtracts the offset taken at localDate, reversing dateServerToDevice for a zero device
        // value.
        return localDate==0?null:new Date(localDate - TimeZone.getDefault().getOffset(localDate));
    }

}
