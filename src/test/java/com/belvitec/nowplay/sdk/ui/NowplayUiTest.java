/*
 * Drives the SDK's floating UI and its JavaScript bridge with the state a successful connect
 * leaves behind. setUp resets the UIManagerImpl singleton, the beacon manager and the
 * NowplayCustomConfig statics, and then connects. enterBeacon stands in for the scan service with
 * a Messenger, grabs the reply messenger the beacon manager sends, and reports a beacon entry
 * through it, which raises the floating head window. From that window the helpers tap open the tab
 * contents and read page URLs, tab titles and views back from the shadow window manager. The
 * bridge tests load about:blank into a WebView and then wait for the javascript: URL that the
 * bridge loads as its answer.
 */
package com.belvitec.nowplay.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.setField;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvitec.nowplay.sdk.Nowplay;
import com.belvitec.nowplay.sdk.NowplayCustomConfig;
import com.belvitec.nowplay.sdk.NowplayError;
import com.belvitec.nowplay.sdk.NowplayPreference;
import com.belvitec.nowplay.sdk.SdkTestSupport;
import com.belvitec.nowplay.sdk.R;
import com.belvitec.nowplay.sdk.beacon.BeaconManager;
import com.belvitec.nowplay.sdk.beacon.BeaconScanService;
import com.belvitec.nowplay.sdk.beacon.NowplayBeacon;
import com.belvitec.nowplay.sdk.mission.NowplayMissionListner;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.NowplayApiStandIn;

/** Jobs 19 (floating UI) and 20 (web page bridge), from the state a successful connect leaves. */
@RunWith(RobolectricTestRunner.class)
public class NowplayUiTest {
    /**
     * These are the two page URLs the tab pager is expected to load, missions first and then
     * coupons.
     */
    private static final String MISSIONS = "https://content.example/webview/missions.html";
    private static final String COUPONS = "https://content.example/webview/coupons.html";

    private NowplayApiStandIn api;
    private Application app;
    private NowplayPreference pref;
    /**
     * This stays null until the beacon manager's first message reaches the fake scan service;
     * enterBeacon waits on it.
     */
    private Messenger manager;   // the beacon manager's messenger, as the scan service sees it

    @Before
    public void setUp() throws Exception {
        api = SdkTestSupport.startApi();
        app = RuntimeEnvironment.getApplication();
        // Known state of the SDK's statics.
        setField(UIManagerImpl.getInstance(), "floatingView", null);
        setField(UIManagerImpl.getInstance(), "floatingTabContentsView", null);
        setField(UIManagerImpl.getInstance(), "floatingStatus", 0);
        UIManagerImpl.getInstance().isShow(true);
        UIManagerImpl.getInstance().setHeadViewPosition(0, 0);
        SdkTestSupport.freshBeaconManager();
        // Zero colours and a null tab menu put the UI back on its built-in look, after a
        // setConfigXML test has changed these statics.
        NowplayCustomConfig.CUSTOM_BACKGROUND_COLOR = 0;
        NowplayCustomConfig.CUSTOM_BORDER_COLOR = 0;
        NowplayCustomConfig.CUSTOM_TEXT_DEFAULT_COLOR = 0;
        NowplayCustomConfig.CUSTOM_TEXT_SELECTED_COLOR = 0;
        NowplayCustomConfig.CUSTOM_TABMENU = null;
        Nowplay.isBackground = false;

        // Behind the key check: the prefs a successful connect leaves, then connect as connected.
        SdkTestSupport.connectedAs(app, api, "tester");
        pref = new NowplayPreference(app);
        // connectedAs has already written the prefs, so connect here finds the user as connected.
        Nowplay.connect(app, "test-key", "tester");
    }

    @After
    public void tearDown() {
        Nowplay.isConnection = false;
        api.close();
        // Clearing the nowplay.api.url property keeps it from carrying into other tests.
        System.clearProperty("nowplay.api.url");
    }

    /**
     * After the condition holds, the main looper is drained as well, so work the SDK posted to the
     * UI thread (adding or removing windows) has run before the caller asserts.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        SdkTestSupport.await(done);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The scan service (a messenger here) is bound, then reports the harbour gate beacon's entry. */
    private void enterBeacon() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Every message that carries replyTo stores the sender's messenger; the last one received
        // wins.
        Messenger service = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.replyTo != null) manager = msg.replyTo;
            }
        });
        // Binding to BeaconScanService now hands back this messenger's binder, so scanStart talks
        // to the handler above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconScanService.class), service.getBinder());
        Nowplay.beaconManager.scanStart();
        await(() -> manager != null);
        // The beacon must carry its info from setBeaconInfo before it is sent, because the enter
        // message passes the object itself as msg.obj.
        NowplayBeacon beacon = new NowplayBeacon("E2C56DB5DFFB48D2B060D0F5A71096E0", 100, 1);
        beacon.setBeaconInfo(app);
        manager.send(Message.obtain(null, BeaconManager.MSG_ENTER_SPOT, beacon));
        // The entry counts as handled only once a FloatingHeadView has been added as a window.
        await(() -> !windows(FloatingHeadView.class).isEmpty());
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> List<T> windows(Class<T> type) {
        List<T> found = new ArrayList<>();
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Only views added to the window manager are searched, so a view removed with removeView
        // no longer shows up; the result keeps the window manager's order.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (type.isInstance(v)) found.add((T) v);
        }
        return found;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // This is a depth-first search that checks the root before its children and returns the
        // first match. It returns null when there is no match, and the callers dereference that
        // result without a check.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T t = find(((ViewGroup) root).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    private FloatingTabContentsView openByTap() throws Exception {
        enterBeacon();
        FloatingHeadView head = windows(FloatingHeadView.class).get(0);
        long t = SystemClock.uptimeMillis();
        // The down at (10,10) and the up 50 ms later at (12,12) move 2 px, which is a short tap
        // and not a drag of the head.
        head.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        head.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 12, 12, 0));
        // The head window is gone once the contents are open; get(0) then throws if no contents
        // window was added.
        await(() -> windows(FloatingHeadView.class).isEmpty());
        return windows(FloatingTabContentsView.class).get(0);
    }

    private static List<String> pageUrls(ViewPager pager) {
        List<String> urls = new ArrayList<>();
        // Only pages the ViewPager has already created are its children, so the list holds just
        // the pages it has built so far.
        for (int i = 0; i < pager.getChildCount(); i++) {
            WebView web = pager.getChildAt(i).findViewById(R.id.contentWetView);
            urls.add(shadowOf(web).getLastLoadedUrl());
        }
        return urls;
    }

    private static List<String> tabTitles(ViewGroup tabView) {
        // Child 0 of the tab view is the strip of tabs, and child 1 of each tab is its title
        // TextView; the tests rely on this layout.
        ViewGroup strip = (ViewGroup) tabView.getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            titles.add(((TextView) ((ViewGroup) strip.getChildAt(i)).getChildAt(1)).getText().toString());
        }
        return titles;
    }

    @Test
    public void beaconEntryShowsTheHeadWithItsBadgeHidden() throws Exception {
        enterBeacon();

        List<FloatingHeadView> heads = windows(FloatingHeadView.class);
        assertEquals(1, heads.size());
        assertEquals(View.VISIBLE, heads.get(0).getVisibility());
        assertTrue(UIManagerImpl.getInstance().isFloatingView());
        assertEquals(View.GONE, find(heads.get(0), BadgeView.class).getVisibility());
    }

    @Test
    public void tapOpensTwoTabsOverTheMissionsAndCouponsPages() throws Exception {
        // With hasCoupon set to "false", the coupons page URL gets "?hasCoupon=false" added, as
        // the URL assert further down checks.
        pref.put("hasCoupon", "false");

        FloatingTabContentsView contents = openByTap();

        assertEquals(View.VISIBLE, contents.getVisibility());
        ViewPager pager = contents.findViewById(R.id.viewpager);
        assertEquals(Arrays.asList(MISSIONS, COUPONS + "?hasCoupon=false"), pageUrls(pager));
        // The two titles are the Korean words for mission and coupon.
        assertEquals(Arrays.asList("미션", "쿠폰"), tabTitles((ViewGroup) contents.findViewById(R.id.slidingTabView)));

        ViewGroup strip = (ViewGroup) ((ViewGroup) contents.findViewById(R.id.slidingTabView)).getChildAt(0);
        strip.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        // A selected tab's title turns white; the next line checks that the unselected tab's title
        // is not white.
        assertEquals(0xFFFFFFFF, ((TextView) ((ViewGroup) strip.getChildAt(1)).getChildAt(1)).getCurrentTextColor());
        assertTrue(0xFFFFFFFF != ((TextView) ((ViewGroup) strip.getChildAt(0)).getChildAt(1)).getCurrentTextColor());
    }

    @Test
    public void closeRemovesTheContentsAndBringsTheHeadBack() throws Exception {
        FloatingTabContentsView contents = openByTap();

        // Closing the contents has to remove their window and bring the head back as visible.
        contents.findViewById(R.id.closeTextView).performClick();
        await(() -> windows(FloatingTabContentsView.class).isEmpty());

        assertTrue(windows(FloatingTabContentsView.class).isEmpty());
        assertEquals(View.VISIBLE, windows(FloatingHeadView.class).get(0).getVisibility());
    }

    @Test
    public void passedMissionResultRaisesTheBadge() throws Exception {
        enterBeacon();
        final Object[] reply = new Object[1];
        // Mission 1 of the harbour group asks for at least 10.
        Nowplay.missionManager.postResult(1, 12, new NowplayMissionListner() {
            @Override public void onSuccess(Object data) { reply[0] = data; }
            @Override public void onError(NowplayError error) { reply[0] = error; }
        });
        BadgeView badge = find(windows(FloatingHeadView.class).get(0), BadgeView.class);
        await(() -> badge.getVisibility() == View.VISIBLE);

        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void landscapeViewOpensWithTheCustomLook() throws Exception {
        Nowplay.setConfigXML(app, "nowplay_config");
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // A display rotation of 90 degrees makes the contents use the landscape tab view, whose id
        // differs from the portrait one.
        shadowOf(wm.getDefaultDisplay()).setRotation(Surface.ROTATION_90);

        FloatingTabContentsView contents = openByTap();

        ViewGroup tabs = contents.findViewById(R.id.slidingTabLandscapeView);
        assertNotNull(tabs);
        assertEquals(Arrays.asList("미션", "쿠폰"), tabTitles(tabs));
        // 0xFF1E88E5 is the background colour that nowplay_config sets, as
        // setConfigXmlChangesTheColoursAndTabs checks on the static.
        assertEquals(0xFF1E88E5, ((ColorDrawable) contents.findViewById(R.id.tabTitleLayout).getBackground()).getColor());
    }

    @Test
    public void setConfigXmlChangesTheColoursAndTabs() throws Exception {
        Nowplay.setConfigXML(app, "nowplay_config");

        assertEquals(0xFF1E88E5, NowplayCustomConfig.CUSTOM_BACKGROUND_COLOR);
        assertEquals(100, NowplayCustomConfig.CUSTOM_TAB_WIDTH);
        // The tab menu from the config lists the same two URLs, but the coupons URL carries no
        // hasCoupon query here because no hasCoupon pref was set in this test.
        assertEquals(Arrays.asList(MISSIONS, COUPONS), NowplayCustomConfig.CUSTOM_TABMENU.get("urls"));
        FloatingTabContentsView contents = openByTap();
        LinearLayout titleLayout = contents.findViewById(R.id.tabTitleLayout);
        assertEquals(0xFF1E88E5, ((ColorDrawable) titleLayout.getBackground()).getColor());
        assertEquals(0xFF1565C0, ((ColorDrawable) contents.findViewById(R.id.tabContentsLayout).getBackground()).getColor());
        ViewGroup strip = (ViewGroup) ((ViewGroup) contents.findViewById(R.id.slidingTabView)).getChildAt(0);
        // In the custom look, the selected first tab is white and the unselected tab uses the
        // config's default text colour.
        assertEquals(0xFFFFFFFF, ((TextView) ((ViewGroup) strip.getChildAt(0)).getChildAt(1)).getCurrentTextColor());
        assertEquals(0xFFBBDEFB, ((TextView) ((ViewGroup) strip.getChildAt(1)).getChildAt(1)).getCurrentTextColor());
    }

    // ---- job 20: the bridge a page reaches as NOWPLAYSDK ----

    private WebView web;

    private NowplayJavascriptBridge bridge() {
        // The bridge is built on the WebView of a freshly inflated pager item, not on a window, so
        // its answers can be read from that WebView alone.
        View item = LayoutInflater.from(app).inflate(R.layout.pager_item, null);
        web = item.findViewById(R.id.contentWetView);
        return new NowplayJavascriptBridge(app, web);
    }

    /** The javascript: call the bridge loads into its page after call. */
    private String answer(Runnable call) throws Exception {
        // Loading about:blank first means any later change of the last-loaded URL must be the
        // answer that call produced.
        web.loadUrl("about:blank");
        call.run();
        await(() -> !"about:blank".equals(shadowOf(web).getLastLoadedUrl()));
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void bridgeAnswersRequestsAndRefusesUnknownOnes() throws Exception {
        enterBeacon();
        NowplayJavascriptBridge bridge = bridge();

        // Answers come back as javascript:Nowplay.response with the request name and then the
        // JSON; getMission gives the entered group's mission 1.
        assertTrue(answer(() -> bridge.request("getMission", null)).startsWith("javascript:Nowplay.response('getMission',{\"id\":1,"));
        String coupons = answer(() -> bridge.request("getCoupon", null));
        assertTrue(coupons, coupons.startsWith("javascript:Nowplay.response('getCoupon',\"["));
        // An empty method name and an unknown one each get Nowplay.error, carrying the name and a
        // Korean message: one says there is no method name to call, the other says the method name
        // is not supported.
        assertEquals("javascript:Nowplay.error('', '호출할 메소드명이 존재하지 않습니다.')", answer(() -> bridge.request("", null)));
        assertEquals("javascript:Nowplay.error('capture', '[capture] 지원하지 않는 메소드명입니다.')", answer(() -> bridge.request("capture", null)));
    }

    @Test
    public void bridgeAnswersTheMissionHandlersUnderTheirOwnNames() throws Exception {
        // Nothing is entered here, so these answers come only from the campaign id 2 and group id
        // 3 passed in, and both give mission 41 first.
        NowplayJavascriptBridge bridge = bridge();

        String byCampaign = answer(() -> bridge.getMissionsWithCampainID(2));
        assertTrue(byCampaign, byCampaign.startsWith("javascript:Nowplay.response('getMissionsWithCampainID',{\"missions\":[{\"id\":41,"));
        String byGroup = answer(() -> bridge.getMissionsWithBeaconGroupID(3));
        assertTrue(byGroup, byGroup.startsWith("javascript:Nowplay.response('getMissionsWithBeaconGroupID',{\"missions\":[{\"id\":41,"));
        String current = answer(() -> bridge.getCurrentMissionWithBeaconGroupID(3));
        assertTrue(current, current.startsWith("javascript:Nowplay.response('getCurrentMissionWithBeaconGroupID',{\"id\":41,"));
        String results = answer(() -> bridge.getMissionResultWithBeaconGroupId(3));
        assertTrue(results, results.startsWith("javascript:Nowplay.response('getMissionResultWithBeaconGroupId',{\"missions\":["));
    }

    @Test
    public void bridgeGivesActivityTypesAndPostsActivities() throws Exception {
        enterBeacon();
        NowplayJavascriptBridge bridge = bridge();

        String types = answer(bridge::getActivityTypes);
        // The activity types are answered through Nowplay.result.success, not through
        // Nowplay.response.
        assertTrue(types, types.startsWith("javascript:Nowplay.result.success([{") && types.contains("\"photo\""));

        // A page can call postActivity only if it carries @JavascriptInterface, so the annotation
        // is checked before the direct call.
        assertTrue(NowplayJavascriptBridge.class.getMethod("postActivity", int.class, String.class).isAnnotationPresent(JavascriptInterface.class));
        bridge.postActivity(1, "{\"caption\":\"big tuna\"}");
        // The post is done once the API records an activity, and that activity must contain the
        // caption that was sent.
        await(() -> !api.activities().isEmpty());
        assertTrue(api.activities().toString(), api.activities().get(0).contains("big tuna"));
    }
}
