package net.ixsaza.pi3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.providers.contacts.ContactsHost;

import net.ixsaza.pi3.sync.net.pio.PIONetUtils;
import net.ixsaza.pi3.sync.net.toodledo.ToodledoURL;
import net.ixsaza.pi3.sync.ui.google.GoogleAuth;

import server.evernote.EvernoteServer;
import server.exchange.ExchangeServer;
import server.google.GoogleServer;
import server.pio.PIOServer;
import server.toodledo.ToodledoServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the program as a launcher would: the activity the manifest names for MAIN/LAUNCHER is
 * created under Robolectric with the host's stand-ins registered (Android's Contacts provider,
 * which Robolectric lacks) and the sync services' local replacements started on 127.0.0.1 (the
 * app's server settings point at them; the Exchange address is typed at sign-in), its start-up runs, and the screen (its window with the dialogs open on
 * top of it) goes to target/screens/start.png, and once the start-up messages have come up
 * (after two seconds) to target/screens/start-2s.png.
 *
 * Kiwi, the app store's check, answers unpaid here as for any copy without a purchase, so the
 * screen shows the not-licensed dialog over the main screen. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ContactsHost.register();
		ContactsHost.addAccounts(app, ContactsHost.GOOGLE, ContactsHost.PHONE);
		System.setProperty(PIONetUtils.SERVER_URL_SETTING, PIOServer.start().getUrl());
		System.setProperty(ToodledoURL.SERVER_URL_SETTING, ToodledoServer.start("YOUR_TOODLEDO_APP_ID", "YOUR_TOODLEDO_APP_TOKEN").getUrl());
		System.setProperty(GoogleAuth.SERVER_URL_SETTING, GoogleServer.start().getUrl());
		System.setProperty(PI.EVERNOTE_SERVER_SETTING, EvernoteServer.start().getUrl());
		System.out.println("Start: Exchange service at " + ExchangeServer.start().getUrl());

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();
		settle();
		shoot(activity, "start.png");

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		settle();
		shoot(activity, "start-2s.png");
	}

	/** Lets the model loader's thread hand its results to the main thread. */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
	}

	/** Draws the activity's window and, dimmed below each, the dialogs showing on top of it. */
	static void shoot(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		int width = decor.getWidth(), height = decor.getHeight();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);

		System.out.println("Start: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (Dialog dialog : dialogs) {
			if (!dialog.isShowing()) continue;
			View view = dialog.getWindow().getDecorView();
			if (view.getWidth() == 0) {
				view.measure(View.MeasureSpec.makeMeasureSpec(width * 9 / 10, View.MeasureSpec.AT_MOST),
						View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
				view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
			}
			canvas.drawColor(Color.argb(0x99, 0, 0, 0));
			canvas.save();
			canvas.translate((width - view.getWidth()) / 2f, (height - view.getHeight()) / 2f);
			view.draw(canvas);
			canvas.restore();
			TextView message = (TextView) view.findViewById(android.R.id.message);
			System.out.println("Start: dialog showing: " + (message != null ? message.getText() : dialog.getClass().getSimpleName()));
		}

		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Start: screen written to " + file.getPath());
	}
}
