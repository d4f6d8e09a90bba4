/*
 * Runs recording sessions end to end: external storage is marked mounted, Menu.FIRST starts a
 * session, fixes are fed through the LocationManager shadow, and the .txt NMEA file and the .kml
 * file under gpsrecorder are read back. The @Before hook stores a one-second cycle so fixes are
 * written quickly, and the @After hook ends the app's threads. ExitTest, MenuTest and NMEA0183Test
 * reuse its helpers and CLOSING.
 */
package com.talrotra.android.gpsrecorderyoumi;

import static com.talrotra.android.gpsrecorderyoumi.AppHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Environment;
import android.view.Menu;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

	@After
	public void finishApp() throws Exception {
		AppHarness.finishAll();
	}

	/**
	 * The text every closed KML ends with, used by the stop, exit and failure tests.
	 */
	static final String CLOSING = "</coordinates></LineString></Placemark></Document>\n</kml>";
	/**
	 * Only grows, 100 ms per giveFix, so each fix has a time not handed out before.
	 */
	static final AtomicLong fixTime = new AtomicLong(1000);

	@Before
	public void oneSecondCycle() {
		AppHarness.context().getSharedPreferences("Private_Info", Context.MODE_PRIVATE)
				.edit().putInt("cycleTime", 1).commit();
	}

	static File folder() {
		return new File(Environment.getExternalStorageDirectory(), "gpsrecorder");
	}

	/**
	 * A missing folder gives an empty array; sorting by path keeps index order stable between
	 * calls.
	 */
	static File[] files(String suffix) {
		File[] files = folder().listFiles((dir, name) -> name.endsWith(suffix));
		if (files == null) return new File[0];
		Arrays.sort(files);
		return files;
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	/** A last known location with a time not seen before, which LocationThread counts as a new fix. */
	static void giveFix(GpsRecorderYoumi activity, double latitude, double longitude) {
		shadowOf(activity.locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
				LocationDisplayTest.location(latitude, longitude, fixTime.addAndGet(100)));
	}

	/** Gives a new fix at this position on every poll until the session's KML holds it. */
	static void recordAt(GpsRecorderYoumi activity, double latitude, double longitude) throws Exception {
		// A fresh fix on every poll keeps fixes coming whatever the cycle; only the last KML in
		// path order is searched. Coordinates are written as longitude,latitude,0.0 with CRLF and
		// Java's double text, so recordAt(activity, 30, 120) looks for "120.0,30.0,0.0\r\n".
		AppHarness.waitUntil(() -> {
			giveFix(activity, latitude, longitude);
			try {
				File[] kml = files(".kml");
				return kml.length > 0 && read(kml[kml.length - 1]).contains(longitude + "," + latitude + ",0.0\r\n");
			} catch (Exception e) {
				// BooleanSupplier cannot throw checked exceptions, so read failures are rethrown
				// as assertion errors.
				throw new AssertionError(e);
			}
		});
	}

	static GpsRecorderYoumi startRecording() throws Exception {
		// Storage must be mounted before the click; otherwise the app refuses with the SD-card
		// dialog shown in recordingIsRefusedWithoutSdCardOrGps.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		GpsRecorderYoumi activity = AppHarness.launch();
		shadowOf(activity).clickMenuItem(Menu.FIRST);
		return activity;
	}

	static String kmlHeader() throws Exception {
		try (InputStream in = AppHarness.context().getResources().openRawResource(R.raw.kml_header)) {
			return new String(in.readAllBytes());
		}
	}

	/**
	 * XORs the characters after the leading '$' up to '*' and expects two upper-case hex digits
	 * after '*'; a sentence without '*' makes substring throw.
	 */
	static void assertChecksum(String sentence) {
		int star = sentence.indexOf('*');
		int sum = 0;
		for (char c : sentence.substring(1, star).toCharArray()) sum ^= c;
		assertEquals(sentence, String.format("%02X", sum), sentence.substring(star + 1));
	}

	@Test
	public void recordingWritesNmeaAndKmlForEachFix() throws Exception {
		GpsRecorderYoumi activity = startRecording();
		recordAt(activity, 39.5, 116.25);
		recordAt(activity, -33.75, -70.5);
		assertEquals("正在记录数据……", text(activity.statusView));
		assertEquals("停止记录", activity.recordItem.getTitle().toString());

		// Each fix writes one $GPGGA then one $GPRMC line, so even lines must be GGA and odd lines
		// RMC.
		String[] lines = read(files(".txt")[0]).split("\r\n");
		String all = String.join("\n", lines);
		// 39.5° is 39° 30′ and 116.25° is 116° 15′; −33.75° is 33° 45′ S and −70.5° is 70° 30′ W.
		assertTrue(all, all.contains(",3930.0000,N,11615.0000,E,1,"));
		assertTrue(all, all.contains(",3345.0000,S,07030.0000,W,1,"));
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], lines[i].startsWith(i % 2 == 0 ? "$GPGGA," : "$GPRMC,"));
			assertChecksum(lines[i]);
		}
		String kml = read(files(".kml")[0]);
		assertTrue(kml.startsWith(kmlHeader()));
		assertTrue(kml, kml.contains("116.25,39.5,0.0\r\n") && kml.contains("-70.5,-33.75,0.0\r\n"));
	}

	@Test
	public void stopClosesKmlAndNextStartMakesNewFiles() throws Exception {
		GpsRecorderYoumi activity = startRecording();
		recordAt(activity, 30.5, 120.5);
		AppHarness.click(MenuTest.open(activity, Menu.FIRST), DialogInterface.BUTTON_POSITIVE);
		// The KML is read only once the record item is enabled again, and the test expects it
		// closed by then.
		AppHarness.waitUntil(() -> activity.recordItem.isEnabled());

		assertEquals("开始记录", activity.recordItem.getTitle().toString());
		File kml = files(".kml")[0];
		assertTrue(read(kml).endsWith(CLOSING));
		// Parsing throws on XML that is not well-formed, so reaching the next line shows the
		// closed file parses.
		DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(Files.readAllBytes(kml.toPath())));

		shadowOf(activity).clickMenuItem(Menu.FIRST);
		recordAt(activity, 31.5, 121.5);
		// The second session adds a new pair of files instead of appending to the first.
		assertEquals(2, files(".kml").length);
		assertEquals(2, files(".txt").length);
	}

	@Test
	public void recordingIsRefusedWithoutSdCardOrGps() throws Exception {
		GpsRecorderYoumi activity = AppHarness.launch();
		// The default storage state is not mounted, so the first attempt gets the SD-card dialog.
		assertEquals("未检测到SD卡，无法记录数据", shadowOf(MenuTest.open(activity, Menu.FIRST)).getMessage().toString());
		assertFalse(activity.isRecording);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(activity.locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertEquals("未开启使用GPS卫星", shadowOf(MenuTest.open(activity, Menu.FIRST)).getMessage().toString());
		assertFalse(activity.isRecording);
		assertEquals("开始记录", activity.recordItem.getTitle().toString());
	}

	@Test
	public void failedWriteShowsTheErrorClosesTheKmlAndNextStartMakesNewFiles() throws Exception {
		GpsRecorderYoumi activity = startRecording();
		recordAt(activity, 30, 120);
		File txt = files(".txt")[0];
		// Replacing the .txt with a directory of the same name makes the app's next write to it
		// fail.
		assertTrue(txt.delete() && txt.mkdir());
		// Fixes keep coming until a failed write ends the session.
		AppHarness.waitUntil(() -> {
			giveFix(activity, 30, 120);
			return !activity.isRecording;
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		assertTrue(message, message.startsWith("异常，自动记录数据失败!\n" + txt.getPath()));
		assertEquals("开始记录", activity.recordItem.getTitle().toString());
		AppHarness.waitUntil(() -> activity.recordItem.isEnabled());
		assertTrue(read(files(".kml")[0]).endsWith(CLOSING));

		shadowOf(activity).clickMenuItem(Menu.FIRST);
		recordAt(activity, 31, 121);
		assertEquals(2, files(".kml").length);
		// After a failure and a new session, exit still ends with status 0.
		AppHarness.catchExit();
		AppHarness.click(ExitTest.pressBack(activity), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, AppHarness.waitForExit());
	}
}
