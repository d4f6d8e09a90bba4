/*
 * Launches the app through the manifest's launcher intent and checks the first screen: the title,
 * placeholder values in the info and satellite-time views, and notification 1 with its title and
 * text. The @After hook ends the app's threads so they do not run into later tests.
 */
package com.talrotra.android.gpsrecorderyoumi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@After
	public void finishApp() throws Exception {
		AppHarness.finishAll();
	}

	@Test
	public void launcherShowsMainScreenAndNotification() throws Exception {
		GpsRecorderYoumi activity = AppHarness.launch();

		assertEquals("GPS轨迹仪", activity.getTitle().toString());
		assertEquals("当前坐标信息", AppHarness.text(activity.titleView));
		assertTrue(AppHarness.text(activity.infoView).startsWith("纬度：未知\n经度：未知\n海拔：未知\n速度：未知\n航向：未知\n星数："));
		assertTrue(AppHarness.text(activity.gpsTimeView).startsWith("卫星时间：未知"));

		Notification notification = shadowOf(AppHarness.notificationManager()).getNotification(1);
		assertEquals("GPS轨迹仪", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		// The location thread may or may not have polled by now, so either of the two status texts
		// is accepted.
		assertTrue(text, text.equals("正在运行……") || text.equals("正在获取数据……"));
	}
}
