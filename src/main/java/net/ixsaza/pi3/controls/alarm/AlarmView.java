/*
 * List row for one alarm. setAlarm stores the ContentValues and writes its label, and the delete
 * button from RemovableListItem reports that stored object to the listener. Event alarms show as
 * an interval, using seconds under "relative" for templates and minutes otherwise. Task alarms
 * show as a date-time, taken as baseDate minus the relative seconds when date is 0.
 */
package net.ixsaza.pi3.controls.alarm;

import android.content.ContentValues;
import android.content.Context;
import android.view.View;

import net.ixsaza.pi3.controls.RemovableListItem;
import net.ixsaza.pi3.shared.UtilsDate;

public class AlarmView extends RemovableListItem {
	public interface OnDeleteListener {
		public void onDelete(ContentValues cv);
	}

	ContentValues mValues;

	public AlarmView(Context ctx, final OnDeleteListener listener) {
		super(ctx);

		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends whatever setAlarm stored last, so a recycled row deletes the alarm it
				// currently shows.
				listener.onDelete(mValues);
			}
		});
	}

	public void setAlarm(boolean event, long baseDate, ContentValues cv,
			boolean template) {
		mValues = cv;
		if (event) {
			if (template) {
				int seconds = cv.getAsInteger("relative");
				mLabel.setText(UtilsDate.formatInterval(getContext(),
						seconds * 1000L, false));
			} else {
				int min = cv.getAsInteger("minutes");
				mLabel.setText(UtilsDate.formatInterval(getContext(),
						min * 60000L, false));
			}
		} else {
			long date = cv.getAsLong("date");
			if (date == 0) {
				int seconds = cv.getAsInteger("relative");
				// Example: relative 1800 with base date T gives T minus 1800000 ms, half an hour
				// earlier.
				date = baseDate - seconds * 1000L;
				mLabel.setText(UtilsDate.formatDayTime(getContext(), date,
						true));
			} else
				mLabel.setText(UtilsDate
						.formatDayTime(getContext(), date, true));
		}
	}
}
