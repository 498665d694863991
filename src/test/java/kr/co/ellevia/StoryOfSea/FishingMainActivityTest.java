/*
 * Tests FishingMainActivity's static bridge methods, its lifecycle, purchases, alarms, web pages
 * and device facts under Robolectric. The engine player and the tracking callbacks report
 * themselves as lines on System.out, so setUp sends stdout into a buffer that the tests search,
 * and tearDown puts it back. setUp also clears the activity's statics and the paid SKU set,
 * because the static methods act on whichever activity the last start created. start builds the
 * activity up to resumed and drains the main looper, so that posted work such as price queries and
 * install tracking has finished before the asserts.
 */
package kr.co.ellevia.StoryOfSea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.android.vending.util.IabHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FishingMainActivityTest {
	/**
	 * The buffer collects every line printed during one test; printed() decodes it as UTF-8.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream stdout;
	private ActivityController<FishingMainActivity> controller;

	@Before
	public void setUp() throws Exception {
		FishingMainActivity.mMainActivity = null;
		FishingMainActivity.IsRunningApp = false;
		// resumeDlg and itemPrice are private statics, so reflection clears them; if they were not
		// reset, a dialog or price list from an earlier test would leak in.
		ReflectionHelpers.setStaticField(FishingMainActivity.class, "resumeDlg", null);
		ReflectionHelpers.setStaticField(FishingMainActivity.class, "itemPrice", null);
		IabHelper.sPaidSkus.clear();
		stdout = System.out;
		// Auto-flush is on, so every engine line is already in the buffer by the time printed()
		// reads it.
		System.setOut(new PrintStream(out, true, "UTF-8"));
	}

	@After
	public void tearDown() {
		System.setOut(stdout);
	}

	private FishingMainActivity start() {
		controller = Robolectric.buildActivity(FishingMainActivity.class).setup();
		idle();
		return controller.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String printed() throws Exception {
		return out.toString("UTF-8");
	}

	private static PackageInfo installed() {
		Context app = RuntimeEnvironment.getApplication();
		// This is the package manager's own mutable record, so changes made here (signatures,
		// metadata) are seen by the next start().
		return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
	}

	@Test
	public void startShowsPlayerQueriesPricesAndTracksInstall() throws Exception {
		// Before start, the price has a fixed form with no space; after the query, the queried
		// price has a space after the currency sign.
		assertEquals("$4.99", FishingMainActivity.getItemPrice(0));
		FishingMainActivity a = start();
		assertSame(a.mUnityPlayer.getView(), ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals("$ 4.99", FishingMainActivity.getItemPrice(0));
		// The won price is 5,500 plus 10%, which is 5,500 + 550 = 6,050.
		assertEquals("₩ 6,050", FishingMainActivity.getItemPrice(6)); // ₩5,500 + 10%
		assertTrue(printed().contains("UnitySendMessage AppsFlyerTrackerCallbacks didReceiveConversionData {"));
	}

	@Test
	public void lifecycleAndInputReachEngineIndicatorKeptAcrossPauseBackIgnored() throws Exception {
		FishingMainActivity a = start();
		// The indicator is started before the pause so the test can check that pause hides it and
		// resume shows a new dialog.
		FishingMainActivity._StartIndicatorAn();
		idle();
		Dialog shown = ShadowDialog.getLatestDialog();
		controller.pause();
		idle();
		assertFalse(shown.isShowing());
		controller.resume();
		idle();
		assertNotSame(shown, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		Configuration portrait = new Configuration(a.getResources().getConfiguration());
		portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
		controller.configurationChange(portrait);
		controller.windowFocusChanged(false);
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The back press is ignored, so the activity is not finishing afterwards.
		a.onBackPressed();
		assertFalse(a.isFinishing());
		controller.pause().stop().destroy();
		String[] engine = { "pause", "resume", "configurationChanged orientation=1", "windowFocusChanged false",
				"injectEvent KeyEvent { action=ACTION_DOWN, keyCode=29", "injectEvent KeyEvent { action=ACTION_UP",
				"injectEvent MotionEvent { action=ACTION_DOWN", "quit" };
		int at = 0;
		// Each search starts where the last one matched, so the calls must appear in this order
		// and not just somewhere in the output.
		for (String call : engine) {
			at = printed().indexOf("UnityPlayer " + call, at);
			assertTrue(call, at >= 0);
		}
	}

	@Test
	public void identityIsKept() {
		FishingMainActivity a = start();
		// The index and id given through the static methods land on the running activity's fields.
		FishingMainActivity.SendAndroidUserIndexAn(42, "02:00:00:00:00:01");
		FishingMainActivity.SetFBID("1000123");
		assertEquals(42, a.userIndex);
		assertEquals("02:00:00:00:00:01", a.idfa);
		assertEquals("1000123", a.faceBookID);
	}

	@Test
	public void indicatorShowsSpinnerOnlyDialogUntilStopped() {
		start();
		FishingMainActivity._StartIndicatorAn();
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		// The indicator is a MyProgressDialog that cannot be cancelled and holds only a
		// ProgressBar as its content.
		assertTrue(d instanceof MyProgressDialog && d.isShowing());
		assertFalse(shadowOf(d).isCancelable());
		assertTrue(((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0) instanceof ProgressBar);
		FishingMainActivity._StopIndicatorAn();
		idle();
		assertFalse(d.isShowing());
	}

	@Test
	public void unpaidPurchaseIsCancelled() {
		start();
		FishingMainActivity._StartIndicatorAn();
		// No SKU was added to sPaidSkus, so the purchase is not paid; GetPurchaseState has to read
		// 6 and the indicator dialog has to be closed.
		FishingMainActivity.InAppBuyItem_U(0);
		idle();
		assertEquals(6, FishingMainActivity.GetPurchaseState());
		idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void paidPurchasesAreConsumedAtStartAndAfterBuying() throws Exception {
		// A SKU that is already paid before start is consumed while the activity starts, so the
		// state is 3 without any buy call.
		IabHelper.sPaidSkus.add("n9n9_600bucks");
		start();
		FishingMainActivity._StartIndicatorAn();
		assertEquals(3, FishingMainActivity.GetPurchaseState());
		String[] data = FishingMainActivity.GetPurchaseData();
		assertEquals("n9n9_600bucks", new JSONObject(data[1]).getString("productId"));
		assertTrue(data[2].length() > 0);
		// Consuming takes the SKU out of sPaidSkus, which is how the test sees the consume happen.
		assertTrue(IabHelper.sPaidSkus.isEmpty());

		IabHelper.sPaidSkus.add("n9n9_2000bucks");
		// Item index 4 buys n9n9_2000bucks. The state reads 0 until the looper runs the purchase,
		// and then it reads 3.
		FishingMainActivity.InAppBuyItem_U(4);
		assertEquals(0, FishingMainActivity.GetPurchaseState());
		idle();
		assertEquals(3, FishingMainActivity.GetPurchaseState());
		data = FishingMainActivity.GetPurchaseData();
		assertEquals("n9n9_2000bucks", data[0]);
		assertEquals("n9n9_2000bucks", new JSONObject(data[1]).getString("productId"));
		assertTrue(IabHelper.sPaidSkus.isEmpty());
	}

	@Test
	public void alarmPostsNotificationWhenTimeComes() {
		// With auto-schedule on, the shadow alarm manager fires the alarm once the looper's clock
		// passes its trigger time.
		ShadowAlarmManager.setAutoSchedule(true);
		FishingMainActivity a = start();
		// The arguments are notification id 3, a delay of 60 seconds and the text; after 59 s
		// nothing is posted, and after 61 s the notification is there.
		FishingMainActivity.setAlarm(3, 60, "hello");
		idle();
		AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertEquals(0, shadowOf(nm).size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Notification n = shadowOf(nm).getNotification(3);
		assertEquals("hello", shadowOf(n).getContentText());
		assertEquals("StoryOfSea", shadowOf(n).getContentTitle());
		assertEquals(FishingMainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	private String pageShown(FishingMainActivity a) {
		// Each call takes the next started activity and fails if it is not MyWebActivity. It then
		// builds that activity and reads the URL its first content WebView loaded.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(MyWebActivity.class.getName(), i.getComponent().getClassName());
		MyWebActivity w = Robolectric.buildActivity(MyWebActivity.class, i).setup().get();
		WebView v = (WebView) ((ViewGroup) w.findViewById(android.R.id.content)).getChildAt(0);
		return shadowOf(v).getLastLoadedUrl();
	}

	@Test
	public void webPagesOpenInMyWebActivity() {
		FishingMainActivity a = start();
		FishingMainActivity.ShowWebViewLink(2);
		assertEquals("http://www.publisher.example/support", pageShown(a));
		FishingMainActivity.ShowEventPage("kr");
		assertEquals("http://cafe.portal.example/community", pageShown(a));
		FishingMainActivity.ShowNoticeLinkPage("http://notice.example/7");
		assertEquals("http://notice.example/7", pageShown(a));
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void deviceFacts() throws Exception {
		// A known signature makes the expected value computable: the Base64 of the SHA digest of
		// the bytes 1, 2, 3.
		installed().signatures = new Signature[] { new Signature(new byte[] { 1, 2, 3 }) };
		FishingMainActivity a = start();
		assertSame(a, FishingMainActivity.getRootActivity());
		assertEquals("ADM", FishingMainActivity.getHeaderDeviceName());
		assertEquals("KOR", FishingMainActivity.getContryCode());
		assertEquals("ko", FishingMainActivity.getLanguageCode());
		assertEquals(Build.MODEL, FishingMainActivity.getDevcieModel());
		assertEquals(Build.VERSION.RELEASE, FishingMainActivity.getOsVersion());
		assertEquals(FishingMainActivity.BUILD_DEV, FishingMainActivity.getBuildKind());
		byte[] sha = MessageDigest.getInstance("SHA").digest(new byte[] { 1, 2, 3 });
		assertEquals(Base64.encodeToString(sha, Base64.DEFAULT), FishingMainActivity.getAppSignature());
		FishingMainActivity.checkAppSignature(a);
	}

	@Test
	public void appsFlyerConversionAndFailureGoToEngine() throws Exception {
		start();
		// The conversion data is the JSON on the first line after didReceiveConversionData; with
		// no referrer the status is Organic.
		String line = printed().split("didReceiveConversionData ")[1].split("\n")[0].trim();
		JSONObject data = new JSONObject(line);
		assertEquals("Organic", data.getString("af_status"));
		assertTrue(data.getString("install_time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		// An empty dev key makes the second start report the missing key through the error
		// callback, not conversion data.
		installed().applicationInfo.metaData.putString("AppsFlyerDevKey", "");
		start();
		assertTrue(printed().contains("UnitySendMessage AppsFlyerTrackerCallbacks didReceiveConversionDataWithError AppsFlyer dev key is missing"));
	}
}
