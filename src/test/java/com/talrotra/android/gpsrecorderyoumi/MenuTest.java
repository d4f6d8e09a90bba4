/*
 * Works through the options menu by clicking items on the activity shadow and using the dialogs
 * they open: GPS settings, record cycle, exit limit, help, about and more apps. Dialogs built in
 * code are searched by walking their view tree with views, and values are read back from the
 * "Private_Info" preferences. Item ids are offsets from Menu.FIRST, and the @After hook ends the
 * app's threads.
 */
package com.talrotra.android.gpsrecorderyoumi;

import static com.talrotra.android.gpsrecorderyoumi.AppHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@After
	public void finishApp() throws Exception {
		AppHarness.finishAll();
	}

	/**
	 * Depth-first walk that adds root before its children, so matches come back in tree order; it
	 * fills and returns the caller's list, which lets a call start from new ArrayList<>() inline.
	 */
	static <T extends View> List<T> views(View root, Class<T> type, List<T> found) {
		if (type.isInstance(root)) found.add(type.cast(root));
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views(((ViewGroup) root).getChildAt(i), type, found);
		}
		return found;
	}

	/**
	 * If the item shows no dialog, this returns an earlier dialog or null.
	 */
	static AlertDialog open(GpsRecorderYoumi activity, int item) {
		shadowOf(activity).clickMenuItem(item);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Every button with that exact text is clicked times times; if no button matches, nothing
	 * happens.
	 */
	static void press(AlertDialog dialog, String label, int times) {
		for (Button button : views(dialog.getWindow().getDecorView(), Button.class, new ArrayList<>())) {
			if (text(button).equals(label)) for (int i = 0; i < times; i++) button.performClick();
		}
	}

	/** The dialog's value label: the text view that ends in the unit and a newline. */
	static String label(AlertDialog dialog, String unit) {
		for (TextView view : views(dialog.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
			if (text(view).endsWith(unit + "\n")) return text(view);
		}
		// A null result makes the caller's assertEquals fail.
		return null;
	}

	static SharedPreferences settings() {
		return AppHarness.context().getSharedPreferences("Private_Info", Context.MODE_PRIVATE);
	}

	@Test
	public void gpsSettingsOpensTheSystemSettingsScreen() throws Exception {
		GpsRecorderYoumi activity = AppHarness.launch();
		shadowOf(activity).clickMenuItem(Menu.FIRST + 20);
		assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void recordCycleIsSetStoredAndRefusedWhileRecording() throws Exception {
		GpsRecorderYoumi activity = AppHarness.launch();
		// With nothing stored, the dialog starts at 3 seconds; then 3 + 2 − 1 = 4, which OK saves
		// as cycleTime.
		AlertDialog dialog = open(activity, Menu.FIRST + 21);
		assertEquals("3秒\n", label(dialog, "秒"));
		press(dialog, "+", 2);
		press(dialog, "-", 1);
		AppHarness.click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(4, settings().getInt("cycleTime", 0));

		dialog = open(activity, Menu.FIRST + 21);
		assertEquals("4秒\n", label(dialog, "秒"));
		SeekBar bar = views(dialog.getWindow().getDecorView(), SeekBar.class, new ArrayList<>()).get(0);
		// Asking for 0 leaves the bar at 1, so one second is the lowest cycle; the label follows
		// the bar.
		bar.setProgress(0);
		assertEquals(1, bar.getProgress());
		assertEquals("1秒\n", label(dialog, "秒"));
		// Cancel keeps the stored 4 and the activity's field at 4.
		AppHarness.click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(4, settings().getInt("cycleTime", 0));
		assertEquals(4, activity.recordCycleTime);

		// startRecording launches a new activity, which reads 4 back from preferences; while
		// recording, the same item shows a toast instead of a dialog.
		GpsRecorderYoumi relaunched = RecordingTest.startRecording();
		assertEquals(4, relaunched.recordCycleTime);
		shadowOf(relaunched).clickMenuItem(Menu.FIRST + 21);
		assertEquals("自动记录中无法设置\n当前周期为4秒", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exitLimitMovesInStepsOfFiveAndIsStored() throws Exception {
		GpsRecorderYoumi activity = AppHarness.launch();
		AlertDialog dialog = open(activity, Menu.FIRST + 22);
		// One "+" moves from 5 to 10, a step of five.
		press(dialog, "+", 1);
		assertEquals("10分钟\n", label(dialog, "分钟"));
		AppHarness.click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(10, settings().getInt("limitTime", 0));
		assertEquals(10, activity.exitLimitTime);

		dialog = open(activity, Menu.FIRST + 22);
		// Three "-" from 10 stop at 5, so the limit does not go below five minutes.
		press(dialog, "-", 3);
		assertEquals("5分钟\n", label(dialog, "分钟"));
		AppHarness.click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(10, settings().getInt("limitTime", 0));
		// Cancel kept 10, and a fresh launch reads 10 back from preferences.
		assertEquals(10, AppHarness.launch().exitLimitTime);
	}

	@Test
	public void helpOpensTheHelpScreen() throws Exception {
		GpsRecorderYoumi activity = AppHarness.launch();
		shadowOf(activity).clickMenuItem(Menu.FIRST + 3);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());

		Activity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		assertEquals("帮助信息", help.getTitle().toString());
		// Only views under android.R.id.content are counted, so the window title is left out,
		// leaving the four text views of the help text.
		List<TextView> texts = views(help.getWindow().getDecorView().findViewById(android.R.id.content), TextView.class, new ArrayList<>());
		assertEquals(4, texts.size());
		assertEquals("软件简介：\n", text(texts.get(0)));
		assertTrue(text(texts.get(3)).startsWith("1、轨迹记录"));
	}

	@Test
	public void aboutAndMoreAppsDialogsShowAndClose() throws Exception {
		GpsRecorderYoumi activity = AppHarness.launch();
		// Both items open a dialog whose OK button closes it; the more-apps title matches the
		// dialog AppOffersManager.showAppOffers builds.
		for (int item : new int[] {Menu.FIRST + 4, Menu.FIRST + 2}) {
			AlertDialog dialog = open(activity, item);
			assertTrue(dialog.isShowing());
			assertEquals(item == Menu.FIRST + 4 ? "关于软件" : "更多应用", shadowOf(dialog).getTitle().toString());
			AppHarness.click(dialog, DialogInterface.BUTTON_POSITIVE);
			assertFalse(dialog.isShowing());
		}
	}
}
