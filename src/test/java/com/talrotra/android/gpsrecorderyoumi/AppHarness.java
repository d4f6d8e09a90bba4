package com.talrotra.android.gpsrecorderyoumi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as its manifest's launcher does, waits for what its threads post, and catches
 * the System.exit that ends it, so that the test JVM runs on.
 */
final class AppHarness {

	static final List<Integer> exitStatuses = new ArrayList<>();
	static final List<GpsRecorderYoumi> launched = new ArrayList<>();
	static ActivityController<? extends Activity> lastController;

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Launches the activity that the manifest names as launcher, as the home screen would. */
	static GpsRecorderYoumi launch() throws ClassNotFoundException {
		Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		Class<? extends Activity> launcher =
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		lastController = Robolectric.buildActivity(launcher, intent).setup();
		GpsRecorderYoumi activity = (GpsRecorderYoumi) lastController.get();
		launched.add(activity);
		return activity;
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
	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(TextView view) {
		return view.getText().toString();
	}

	static CharSequence notificationText() {
		Notification n = shadowOf(notificationManager()).getNotification(1);
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	static NotificationManager notificationManager() {
		return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** From here on System.exit is refused and its status recorded. */
	static void catchExit() {
		exitStatuses.clear();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			if (!(e instanceof SecurityException)) e.printStackTrace();
		});
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				synchronized (exitStatuses) {
					exitStatuses.add(status);
				}
				throw new SecurityException("System.exit(" + status + ") caught by the test");
			}
		});
	}

	static boolean exited() {
		synchronized (exitStatuses) {
			return !exitStatuses.isEmpty();
		}
	}

	/** Waits for the app's System.exit without running the main looper, which could post again. */
	static int waitForExit() throws InterruptedException {
		for (int i = 0; i < 300 && !exited(); i++) Thread.sleep(50);
		if (!exited()) throw new AssertionError("the app did not exit");
		return exitStatuses.get(0);
	}

	static boolean appThreadsAlive() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof GpsRecorderYoumi.LocationThread || thread instanceof GpsRecorderYoumi.AutoExitThread) {
				return true;
			}
		}
		return false;
	}

	/** Ends every app launched in the test through its own exit flag, so none runs into the next test. */
	static void finishAll() throws InterruptedException {
		if (System.getSecurityManager() == null) catchExit();
		try {
			for (GpsRecorderYoumi activity : launched) activity.isExit = true;
			waitUntil(() -> !appThreadsAlive());
		} finally {
			launched.clear();
			System.setSecurityManager(null);
		}
	}
}
