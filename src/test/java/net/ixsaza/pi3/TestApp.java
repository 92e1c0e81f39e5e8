package net.ixsaza.pi3;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import android.app.Application;
import android.content.Context;

/**
 * The application of every Robolectric test (robolectric.properties). Robolectric makes a new
 * application for each test but keeps the classes, so the app's process-wide singletons would carry
 * the last test's databases and settings into the next: they are dropped before the providers start.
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
}
