/*
 * Checked exception whose only state is the message handed to Exception.
 */
package net.ixsaza.pi3.provider.calendar.calendarcommon2;

public class DateException extends Exception {

    public DateException(String message) {
        super(message);
    }

}
