package net.ixsaza.pi3;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3contract.provider.PIContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class H8DebugTest extends MainActivityTest {
	static void dump(View v, String ind) {
		String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
		System.out.println(ind + v.getClass().getName() + " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight() + t);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
	}

	@Test
	public void debugTasks() throws Exception {
		long id = insertTask("Buy milk");
		insertTask("Walk the dog");
		MainActivity a = start(new Intent(Intent.ACTION_MAIN));
		a.tabClicked(MainActivity.BUTTON_TASK);
		settle();
		View title = findText(a.mContentView, "Buy milk");
		View row = title;
		while (row.findViewById(R.id.checkButton) == null) row = (View) row.getParent();
		View cb = row.findViewById(R.id.checkButton);
		System.out.println("H8 row=" + row.getClass() + " listener=" + shadowOf(cb).getOnClickListener());
		cb.performClick();
		settle();
		Cursor c = mCr.query(ContentUris.withAppendedId(PIContract.PITasks.CONTENT_URI, id), new String[] { "completed", "title" }, null, null, null);
		System.out.println("H8 rows=" + c.getCount());
		if (c.moveToFirst()) System.out.println("H8 completed=" + c.getLong(0) + " " + c.getString(1));
		c.close();
		c = mCr.query(PIContract.PITasks.CONTENT_URI, new String[] { "_id", "completed", "title" }, null, null, null);
		while (c.moveToNext()) System.out.println("H8 all " + c.getLong(0) + " " + c.getLong(1) + " " + c.getString(2));
		c.close();
		Start.shoot(a, "h8-tasks.png");
		a.openModel(ModelTask.loadTask(a, id));
		settle();
		Start.shoot(a, "h8-preview.png");
		dump(a.mPreviewContainer, "P ");
		a.exitPreview();
		settle();
		a.doSearch("milk");
		settle();
		Start.shoot(a, "h8-search.png");
		for (net.ixsaza.pi3.data.model.BaseModel m : a.getSearchControls().getAllModels()) System.out.println("H8 found " + m.getClass().getSimpleName() + " " + m.mId + " " + m.getUniqueId());
	}
}
