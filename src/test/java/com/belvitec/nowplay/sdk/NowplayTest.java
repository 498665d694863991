/*
 * Robolectric tests of Nowplay's connect, disconnect, pause, resume and stop, run against a local
 * test API server whose address is set through the nowplay.api.url property. Each test reads
 * outcomes from three places: the listener's last result in got, the NowplayPreference values a
 * connect writes, and the JSON event logs under files/logs. Nowplay's static flags outlive a
 * single test, so they are reset before and after each one. Replies are delivered on the main
 * looper, so assertions wait through await, which keeps idling it.
 */
package com.belvitec.nowplay.sdk;

import static com.belvitec.nowplay.sdk.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.setField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.belvitec.nowplay.sdk.beacon.NowplayBeacon;
import com.belvitec.nowplay.sdk.connect.NowplayConnectionListner;
import com.belvitec.nowplay.sdk.mission.NowplayMissionListner;
import com.belvitec.nowplay.sdk.service.NowplayBackgroundService;
import com.belvitec.nowplay.sdk.ui.UIManagerImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.NowplayApiStandIn;

/** Jobs 12 (connect / disconnect) and 18 (pause, resume, stop). */
@RunWith(RobolectricTestRunner.class)
public class NowplayTest {
    /**
     * Unshadowed, the key check rejects this key, so it drives the refusal paths.
     */
    private static final String MADE_KEY = "0123456789abcdefghijklmnopqrstuv";
    private Application app;
    private NowplayPreference pref;
    /**
     * listener sets this to "success" or to the NowplayError. Tests clear it to null before a call
     * they then await.
     */
    private Object got;
    private final PrintStream stdout = System.out;
    /**
     * setUp redirects System.out here so the Unity bridge's UnitySendMessage lines can be
     * asserted; tearDown restores it.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private final NowplayConnectionListner listener = new NowplayConnectionListner() {
        @Override public void onSuccess() { got = "success"; }
        @Override public void onFailure(NowplayError error) { got = error; }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        pref = new NowplayPreference(app);
        // Each test starts disconnected and in the foreground, with the UI on and no background
        // service reference held.
        Nowplay.isConnection = false;
        Nowplay.isBackground = false;
        Nowplay.setUIENABLED(true);
        setStaticField(Nowplay.class, "backgroundService", null);
        System.setOut(new PrintStream(out, true, "UTF-8"));
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
        Nowplay.isConnection = false;
        // Turned back on because the connect test switches background tracking off.
        Nowplay.setBackgroundTracking(true);
        // Clearing the property points clients built later back at the default address.
        System.clearProperty("nowplay.api.url");
    }

    private List<String> events() throws Exception {
        List<String> events = new ArrayList<>();
        // Collects each "event" value in file order. For example, a log holding openApp then
        // closeApp gives [openApp, closeApp].
        Matcher m = Pattern.compile("\"event\":\"(\\w+)\"").matcher(log());
        while (m.find()) events.add(m.group(1));
        return events;
    }

    private String log() throws Exception {
        StringBuilder s = new StringBuilder();
        File[] files = new File(app.getFilesDir(), "logs").listFiles();
        // listFiles gives no defined order, so sorting by path makes the joined log text stable.
        if (files != null) Arrays.sort(files);
        if (files != null) for (File f : files) s.append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        return s.toString();
    }

    @Test
    public void connectWithAMadeKeyIsRefusedAndWithoutNetworkGives999() throws Exception {
        assertFalse(NowplayUtil.validateAppKey(MADE_KEY));
        NowplayUnity unity = new NowplayUnity();
        unity.setContext(app);
        unity.setUnityResponder("Np");
        unity.connect(MADE_KEY, "user1");
        // The Unity bridge reports failure by printing a line naming the responder, the callback
        // and the message.
        assertTrue(out.toString("UTF-8").contains("UnitySendMessage Np _OnConnctionFailure 인증되지 않은 appKey"));

        Nowplay.connect(app, MADE_KEY, "user1", listener);
        // The refused connect reports code 500 and leaves isConnection false with no appkey
        // stored.
        assertEquals(500, ((NowplayError) got).getErrorCode());
        assertFalse(Nowplay.isConnection);
        assertEquals("", pref.getValue("appkey", ""));

        // With no active network, the same connect reports 999 instead of 500.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Nowplay.connect(app, MADE_KEY, "user1", listener);
        assertEquals(999, ((NowplayError) got).getErrorCode());
    }

    @Test
    @Config(shadows = SdkTestSupport.KeyCheckPasses.class, instrumentedPackages = "com.belvitec.nowplay.sdk.NowplayUtil")
    public void connectBehindTheCheckStoresTheUserAndDisconnectCloses() throws Exception {
        NowplayApiStandIn api = SdkTestSupport.startApi();
        try {
            Nowplay.connect(app, "key-behind-check", "user1", listener);
            // Without await the reply would never be delivered to the listener and got would stay
            // null.
            assertTrue(await(() -> got != null));
            assertEquals("success", got);
            assertTrue(Nowplay.isConnection);
            assertEquals("key-behind-check", pref.getValue("appkey", ""));
            assertEquals("user1", pref.getValue("userName", ""));
            // infos is stored still encoded. Decoding it gives the user object, whose token was
            // also saved as authToken.
            JSONObject infos = new JSONObject(NowplayUtil.DecryptResponse(pref.getValue("infos", "")));
            assertEquals("user1", infos.getJSONObject("user").getString("name"));
            assertEquals(infos.getJSONObject("user").getString("token"), pref.getValue("authToken", ""));
            // isFirst is "true" on this user's first connect.
            assertEquals("true", pref.getValue("isFirst", ""));
            assertTrue(log().contains("\"event\":\"openApp\""));
            assertTrue(log().contains("\"appkey\":\"key-behind-check\""));
            // the hourly log upload is armed and the background service started
            AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            // The trigger time minus now must lie between 59 and 60 minutes, which allows for the
            // time elapsed since the alarm was set.
            long next = shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
            assertTrue(next > 59 * 60 * 1000L && next <= 60 * 60 * 1000L);
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(NowplayBackgroundService.class.getName(), started.getComponent().getClassName());
            // "false" marks a start from a connect; the service only connects by itself when the
            // extra is "true".
            assertEquals("false", started.getStringExtra("isBackgroundReceiver"));

            // with background tracking switched off, disconnect stops the service
            Nowplay.setBackgroundTracking(false);
            Nowplay.disconnect();
            // With tracking off, disconnect stops the service that connect started.
            assertEquals(NowplayBackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            assertFalse(Nowplay.isConnection);
            assertTrue(log().contains("\"event\":\"closeApp\""));

            // A user seen before keeps isFirst: the stored "appkey" is read back on the next connect.
            pref.put("isFirst", "false");
            got = null;
            Nowplay.connect(app, "key-behind-check", "user1", listener);
            assertTrue(await(() -> got != null));
            assertEquals("false", pref.getValue("isFirst", ""));
        } finally {
            api.close();
        }
    }

    @Test
    @Config(shadows = SdkTestSupport.KeyCheckPasses.class, instrumentedPackages = "com.belvitec.nowplay.sdk.NowplayUtil")
    public void anUnreachableServerIsReportedToTheListenersAndLogged() throws Exception {
        NowplayApiStandIn api = SdkTestSupport.startApi();
        SdkTestSupport.connectedAs(app, api, "user1");
        api.close();   // nothing listens at the address any more: no response at all
        // connectedAs left isConnection true; it is reset so this connect starts disconnected.
        Nowplay.isConnection = false;
        Nowplay.connect(app, "key-behind-check", "user1", listener);
        assertTrue(await(() -> got != null));
        // With nothing listening there is no HTTP status, so both the connect and the mission
        // request report code 0.
        assertEquals(0, ((NowplayError) got).getErrorCode());

        Nowplay.isConnection = true;
        got = null;
        Nowplay.missionManager.getWithBeaconGroupID(1, new NowplayMissionListner() {
            @Override public void onSuccess(Object result) { got = result; }
            @Override public void onError(NowplayError error) { got = error; }
        });
        assertTrue(await(() -> got != null));
        assertEquals(0, ((NowplayError) got).getErrorCode());

        Nowplay.transTest();   // the log upload
        // The failed upload is logged as a transeManagerError entry, which arrives asynchronously
        // and is therefore polled for.
        assertTrue(await(() -> log().contains("\"type\":\"transeManagerError\"")));
    }

    @Test
    public void pauseResumeAndStop() throws Exception {
        NowplayApiStandIn api = SdkTestSupport.startApi();
        try {
            SdkTestSupport.connectedAs(app, api, "user1");
            SdkTestSupport.entered(app, new NowplayBeacon("E2C56DB5DFFB48D2B060D0F5A71096E0", 100, 1));
            Nowplay.setContext(app);
            UIManagerImpl ui = UIManagerImpl.getInstance();
            // The UI manager is a singleton that keeps its floating view between tests; resetting
            // both fields lets this test build its own view.
            setField(ui, "floatingView", null);
            setField(ui, "floatingStatus", 0);
            Nowplay.resume();
            ui.showFloatingView();   // as the entered beacon shows it
            // Showing and hiding the view go through main-looper posts, so the looper is idled
            // before each check.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(ui.isFloatingView());
            assertEquals(Status.FOREGROUND, Nowplay.Status());

            Nowplay.pause();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Status.BACKGROUND, Nowplay.Status());
            assertFalse(ui.isFloatingView());

            Nowplay.resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Status.FOREGROUND, Nowplay.Status());
            assertTrue(ui.isFloatingView());

            // with the UI switched off, resume leaves the head view hidden
            Nowplay.pause();
            // The UI is disabled between pause and resume, so resume must not bring the view back.
            Nowplay.setUIENABLED(false);
            Nowplay.resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(ui.isFloatingView());

            Nowplay.pause();
            // Each pause logs closeApp and each resume logs openApp. The three cycles give the six
            // events, and stop right after a pause adds none.
            Nowplay.stop();
            assertEquals(Status.NONE, Nowplay.Status());
            // openApp and closeApp alternate: stop right after pause adds no second closeApp
            assertEquals("[openApp, closeApp, openApp, closeApp, openApp, closeApp]", events().toString());
        } finally {
            api.close();
        }
    }
}
