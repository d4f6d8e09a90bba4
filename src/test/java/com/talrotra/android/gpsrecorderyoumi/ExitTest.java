/*
 * Drives the app's exit paths, the back key and the auto-exit limit, and checks that the process
 * ends with status 0, that notification 1 is gone afterwards and that a recording still leaves a
 * closed KML. Each test calls AppHarness.catchExit once the app is up, so the app's System.exit is
 * recorded and refused instead of ending the test JVM. The @After hook then ends any app threads
 * still running, so none carries into the next test.
 */
package com.talrotra.android.gpsrecorderyoumi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.Menu;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ExitTest {

	@After
	public void finishApp() throws Exception {
		AppHarness.finishAll();
	}

	/**
	 * Sends only a BACK key-down and returns the latest dialog Robolectric recorded; if the key
	 * showed no dialog, this is an older dialog or null.
	 */
	static AlertDialog pressBack(GpsRecorderYoumi activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void backThenConfirmEndsTheProcessAndCancelKeepsItRunning() throws Exception {
		GpsRecorderYoumi activity = AppHarness.launch();
		AppHarness.catchExit();
		AlertDialog dialog = pressBack(activity);
		assertEquals("确定要退出？", shadowOf(dialog).getMessage().toString());
		AppHarness.click(dialog, DialogInterface.BUTTON_NEGATIVE);
		// Runs 2.5 s of real time after Cancel, so an exit that was still pending would have had
		// time to happen before the check.
		AppHarness.idleFor(2500);
		assertFalse(AppHarness.exited());

		AppHarness.click(pressBack(activity), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, AppHarness.waitForExit());
		assertNull(shadowOf(AppHarness.notificationManager()).getNotification(1));
	}

	@Test
	public void exitWhileRecordingClosesTheKmlFirst() throws Exception {
		GpsRecorderYoumi activity = RecordingTest.startRecording();
		RecordingTest.recordAt(activity, 30.5, 120.5);
		AppHarness.catchExit();
		AlertDialog dialog = pressBack(activity);
		assertEquals("正在记录数据，确定要退出？", shadowOf(dialog).getMessage().toString());
		AppHarness.click(dialog, DialogInterface.BUTTON_POSITIVE);

		// The remaining checks show that writing stopped at exit: 25 new fixes about 100 ms apart
		// leave both file lengths unchanged.
		assertEquals(0, AppHarness.waitForExit());
		File kml = RecordingTest.files(".kml")[0];
		File txt = RecordingTest.files(".txt")[0];
		assertTrue(RecordingTest.read(kml).endsWith(RecordingTest.CLOSING));
		long kmlLength = kml.length();
		long txtLength = txt.length();
		for (int i = 0; i < 25; i++) {
			RecordingTest.giveFix(activity, 31, 121);
			AppHarness.idleFor(100);
		}
		assertEquals(kmlLength, kml.length());
		assertEquals(txtLength, txt.length());
	}

	@Test
	public void stopThenExitAtOnceStillClosesTheKml() throws Exception {
		GpsRecorderYoumi activity = RecordingTest.startRecording();
		RecordingTest.recordAt(activity, 30.5, 120.5);
		// Menu.FIRST while recording opens the stop dialog; exit is pressed straight after
		// confirming it, without waiting for the record item to be enabled again.
		AppHarness.click(MenuTest.open(activity, Menu.FIRST), DialogInterface.BUTTON_POSITIVE);
		AppHarness.catchExit();
		AppHarness.click(pressBack(activity), DialogInterface.BUTTON_POSITIVE);

		assertEquals(0, AppHarness.waitForExit());
		assertTrue(RecordingTest.read(RecordingTest.files(".kml")[0]).endsWith(RecordingTest.CLOSING));
	}

	@Test
	public void autoExitEndsThePausedAppOnceTheLimitHasPassed() throws Exception {
		// A limit of 0 minutes is stored before launch, so the limit has already passed when the
		// app is paused.
		AppHarness.context().getSharedPreferences("Private_Info", Context.MODE_PRIVATE)
				.edit().putInt("limitTime", 0).commit();
		AppHarness.launch();
		AppHarness.catchExit();
		// While the activity stays resumed, 2.5 s pass with no exit, so the limit only ends the
		// app once it is paused and stopped.
		AppHarness.idleFor(2500);
		assertFalse(AppHarness.exited());

		AppHarness.lastController.pause().stop();
		assertEquals(0, AppHarness.waitForExit());
		assertNull(shadowOf(AppHarness.notificationManager()).getNotification(1));
	}
}
