package net.ixsaza.pi3;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import android.app.Application;
import android.content.Context;

/**
 * The application of every Robolectric test (robolectric.properties). Robolectric makes a new
 * application for each test but keeps the classes, so the app's process-wide singletons would carry
 * the last test's databases and settings into the next: they are dropped before the providers start.
 * Threads are not dropped with the application: see onTerminate.
 */
public class TestApp extends Application {
	static final String[] SINGLETONS = {
		"net.ixsaza.pi3.prefs.Prefs", "net.ixsaza.pi3.prefs.RatioPrefs", "net.ixsaza.pi3.prefs.SyncPrefs",
		"net.ixsaza.pi3.prefs.ThemePrefs", "net.ixsaza.pi3.prefs.CalendarInfoCache", "net.ixsaza.pi3.prefs.AccountColorPrefs",
		"net.ixsaza.pi3.provider.PIDatabaseHelper", "net.ixsaza.pi3.provider.calendar.CalendarDatabaseHelper",
	};

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		try {
			for (String name : SINGLETONS) {
				Class<?> c = Class.forName(name);
				for (Field f : c.getDeclaredFields()) {
					if (f.getType() == c && Modifier.isStatic(f.getModifiers())) {
						f.setAccessible(true);
						f.set(null, null);
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Robolectric ends each test's application here, before it drops the test's providers. The app's
	 * own threads outlive the test: the model loader of an activity that a test leaves resumed (it
	 * stops in onPause), the cursor loaders' queries, the database's conversion step, an AsyncTask
	 * such as the recurrence marks' delayed parse. A provider that Robolectric makes anew for such a
	 * late query, on this test's database, would then serve the next test, and a late singleton
	 * (Prefs, ThemePrefs) would hold this test's settings. So each loader thread is stopped, and
	 * every thread of the app, and every AsyncTask pool thread while it runs the app's code, is
	 * waited for.
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();
		try {
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				String name = thread.getClass().getName();
				if (name.equals("net.ixsaza.pi3.ModelLoader$LoaderThread")) {
					Method shutdown = thread.getClass().getDeclaredMethod("shutdown");
					shutdown.setAccessible(true);
					shutdown.invoke(thread);
				}
				if (name.startsWith("net.ixsaza.pi3.") || thread.getName().equals("PICursorLoader"))
					thread.join(10000);
				for (int i = 0; i < 1000 && thread.getName().startsWith("AsyncTask #") && runsAppCode(thread); i++)
					Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static boolean runsAppCode(Thread thread) {
		for (StackTraceElement frame : thread.getStackTrace())
			if (frame.getClassName().startsWith("net.ixsaza.pi3.")) return true;
		return false;
	}
}
