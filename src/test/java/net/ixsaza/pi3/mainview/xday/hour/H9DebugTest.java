package net.ixsaza.pi3.mainview.xday.hour;

import static net.ixsaza.pi3.mainview.CalendarViewsTestData.at;

import android.view.View;
import android.view.ViewGroup;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.mainview.CalendarViewsTestData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class H9DebugTest {
	static void dump(View v, String ind) {
		System.out.println(ind + v.getClass().getName() + " vis=" + v.getVisibility() + " " + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + " shown=" + v.isShown());
		if (v instanceof ViewGroup && ind.length() < 40)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
	}
	@Test
	public void debug() throws Exception {
		CalendarViewsTestData data = new CalendarViewsTestData();
		final int d = data.mToday;
		data.insertEvent("Lunch", at(d, 12), at(d, 13), false, null);
		data.insertEvent("Call", at(d, 12.5), at(d, 14), false, null);
		data.insertEvent("Gym", at(d, 18), at(d, 19), false, null);
		data.insertAllDayEvent("Holiday", d);
		MainActivity main = CalendarViewsTestData.startMainActivity(MainActivity.MODE_X_DAY, 1, d);
		for (int i = 0; i < 20; i++) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(20);} 
		dump(main.getWindow().getDecorView(), "");
		DayHourView h = CalendarViewsTestData.findShown(main.getWindow().getDecorView(), DayHourView.class).get(0);
		System.out.println("H9 items=" + h.mItems.size() + " models=" + h.mModels.size());
		for (DayHourView.Item it : h.mItems) System.out.println("H9 item " + ((net.ixsaza.pi3.data.model.BaseTimedModel) it.mModel).getTitle() + " " + it.mStart + "-" + it.mEnd + " col " + it.mColumn + "/" + it.mColumns + " " + it.mRect);
		android.database.Cursor c = data.mCr.query(net.ixsaza.pi3contract.provider.PIOwnCalendarContract.Events.CONTENT_URI, new String[]{"_id","title","dtstart","dtend","allDay"}, null, null, null);
		while (c.moveToNext()) System.out.println("H9 ev " + c.getString(1) + " " + c.getLong(2) + " " + c.getLong(3) + " " + c.getInt(4));
	}
}
