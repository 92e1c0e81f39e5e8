/*
 * Drives a trigger widget's setup from start to finish under Robolectric. Widget id 41 is bound
 * and given to ConfigureActivity, a choice is picked and confirmed in its dialog, and the main
 * looper is run. The test then checks the activity's result, the label drawn in that widget's
 * view, and the activity that a click on the widget starts.
 */
package net.ixsaza.pi3.widget.trigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.amazon.android.KiwiPaid;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** A new trigger widget configured by the host's configure activity, drawn, and clicked. */
@RunWith(RobolectricTestRunner.class)
public class TriggerWidgetTest {
	@Before
	public void setUp() {
		// KiwiPaid.set(true) here and set(false) in tearDown bracket each test, so the value does
		// not carry over into later tests.
		KiwiPaid.set(true);
	}

	@After
	public void tearDown() {
		KiwiPaid.set(false);
	}

	@Test
	public void configuredWidgetIsDrawnAndOpensItsView() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// The host binds the new id and starts the configure activity, with no update before it.
		widgets.bindAppWidgetId(41, new ComponentName(app, TriggerWidgetProvider.class));
		Intent i = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 41);
		// setup() runs the activity through create, start and resume before any clicks.
		ConfigureActivity activity = Robolectric.buildActivity(ConfigureActivity.class, i).setup().get();

		// The test expects the last child of mParent to open a list dialog, so adding or
		// reordering rows changes what is clicked.
		activity.mParent.getChildAt(activity.mParent.getChildCount() - 1).performClick();
		// Picks the list entry at position 8, counted from zero, so reordering the list changes
		// which choice is confirmed.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(8);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted to the main looper during the clicks before the asserts read the
		// result and the widget.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(41, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

		View view = widgets.getViewFor(41);
		TextView label = (TextView) view.findViewById(R.id.widget_textview);
		assertEquals(View.VISIBLE, label.getVisibility());
		assertEquals(app.getString(R.string.label_trigger_new_event), label.getText().toString());

		view.findViewById(R.id.widget_layout).performClick();
		// getNextStartedActivity takes the earliest activity start not yet read, so it must be the
		// one the widget click fired.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(new ComponentName(app, MainActivity.class), started.getComponent());
		assertEquals(PITriggerWidget.URI_NEW_EVENT, started.getData());
	}
}
