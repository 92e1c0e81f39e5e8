package net.ixsaza.pi3.data.model;

import static net.ixsaza.pi3.mainview.CalendarViewsTestData.at;
import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.amazon.android.KiwiPaid;

import java.util.ArrayList;
import java.util.Collections;

import net.ixsaza.pi3.EditorTestKit;
import net.ixsaza.pi3.actions.MenuTestKit;
import net.ixsaza.pi3.mainview.CalendarViewsTestData;
import net.ixsaza.pi3contract.provider.PIContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A smart group's rule becomes, when the provider stores it, the SQL the task list filters with.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelSmartGroupTest {
	CalendarViewsTestData mData;
	Context mCtx;
	int mToday;

	@Before
	public void setUp() {
		mData = new CalendarViewsTestData();
		new EditorTestKit();
		MenuTestKit.clockToNow();
		mCtx = RuntimeEnvironment.getApplication();
		mToday = mData.mToday;
	}

	@After
	public void tearDown() {
		KiwiPaid.set(false);
	}

	static String compare(String left, String op, String right) {
		return "{\"comparisonPredicate\":{\"leftExpr\":\"" + left + "\",\"operator\":\"" + op + "\",\"rightExpr\":\"" + right + "\"}}";
	}

	static String compound(String type, String... predicates) {
		return "{\"compoundPredicate\":{\"type\":\"" + type + "\",\"subPredicates\":[" + String.join(",", predicates) + "]}}";
	}

	void task(String title, long due, int starred) {
		ContentValues cv = new ContentValues();
		cv.put("title", title);
		cv.put("calendar_id", mData.getTaskCalendarId());
		cv.put("endDate", due);
		cv.put("starred", starred);
		mData.mCr.insert(PIContract.PITasks.CONTENT_URI, cv);
	}

	/** The titles the task list shows for the smart group, as the filter list hands it on. */
	String shown(long groupId) {
		String parsed = MenuTestKit.value(ContentUris.withAppendedId(PIContract.PISmartGroups.CONTENT_URI, groupId), "predicate_parsed", null);
		ModelTask.TaskFilter filter = new ModelTask.TaskFilter(ModelTask.TaskFilter.FILTER_SG, groupId);
		filter.setExtras(parsed);
		ArrayList<BaseModel> models = new ArrayList<BaseModel>();
		ModelTask.loadTasks(mCtx, models, filter);
		ArrayList<String> titles = new ArrayList<String>();
		for (BaseModel m : models)
			titles.add(((ModelTask) m).getTitle().toString());
		Collections.sort(titles);
		return String.join(";", titles);
	}

	long group(String predicate) {
		ContentValues cv = new ContentValues();
		cv.put("title", "Group");
		cv.put("predicate", predicate);
		return ContentUris.parseId(mData.mCr.insert(PIContract.PISmartGroups.CONTENT_URI, cv));
	}

	@Test
	public void rulesSelectTheirTasks() {
		task("Buy milk", at(mToday - 1, 17), 1);
		task("buy bread", at(mToday + 1, 17), 0);
		task("Call O'Neil", 0, 1);
		task("Sell car", at(mToday + 5, 17), 0);

		// Text begins with, case aside, and a flag
		long id = group(compound("AND", compare("title", "[=", "BUY"), compare("flagged", "==", "1")));
		assertEquals("Buy milk", shown(id));
		// Either of two, one with a quote
		id = group(compound("OR", compare("title", "[=...=]", "o'neil"), compare("title", "=]", "car")));
		assertEquals("Call O'Neil;Sell car", shown(id));
		// Due before today: a task without a due date is not earlier
		id = group(compare("dueDate", "<", "{{+0day}}"));
		assertEquals("Buy milk", shown(id));
		// Due within two days from today on
		id = group("{\"comparisonPredicate\":{\"leftExpr\":\"dueDate\",\"operator\":\"between\",\"rightExpr\":[\"{{+0day}}\",\"{{+2day}}\"]}}");
		assertEquals("buy bread", shown(id));

		// A changed rule is parsed again; one that can't be read shows nothing
		Uri uri = ContentUris.withAppendedId(PIContract.PISmartGroups.CONTENT_URI, id);
		ContentValues cv = new ContentValues();
		cv.put("predicate", compare("flagged", "==", "0"));
		mData.mCr.update(uri, cv, null, null);
		assertEquals("Sell car;buy bread", shown(id));
		cv.put("predicate", compare("colour", "==", "red"));
		mData.mCr.update(uri, cv, null, null);
		assertEquals("0=1", MenuTestKit.value(uri, "predicate_parsed", null));
		assertEquals("", shown(id));
	}
}
