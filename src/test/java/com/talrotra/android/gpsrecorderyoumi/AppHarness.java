package com.talrotra.android.gpsrecorderyoumi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as its manifest's launcher does, and waits for what its threads post. */
final class AppHarness {

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Launches the activity that the manifest names as launcher, as the home screen would. */
	static GpsRecorderYoumi launch() throws ClassNotFoundException {
		Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		Class<? extends Activity> launcher =
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return (GpsRecorderYoumi) Robolectric.buildActivity(launcher, intent).setup().get();
	}

	/** Runs the main looper until the condition holds; the app's threads work in real time. */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in time");
			Thread.sleep(50);
		}
	}

	/** Keeps the main looper running for a while of real time. */
	static void idleFor(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		waitUntil(() -> System.currentTimeMillis() >= end);
	}

	/** Presses a dialog's button; the dialog hands the click on through the main looper. */
	static void click(android.app.AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(android.widget.TextView view) {
		return view.getText().toString();
	}

	static CharSequence notificationText() {
		NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(1);
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}
}
