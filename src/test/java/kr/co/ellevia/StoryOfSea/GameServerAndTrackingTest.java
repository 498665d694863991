/*
 * Robolectric tests that call FishingMainActivity's static entry points and check what reaches a
 * game server and a tracking server, both started on local ports. setUp points the app at those
 * servers through system properties. It also resets New_NetworkMgr's static fields and the
 * activity's static instance, then builds the activity. Results come back asynchronously, so every
 * check polls through await, which runs the main looper between short sleeps.
 */
package kr.co.ellevia.StoryOfSea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.GameServerStandIn;
import standin.TrackingStandIn;

@RunWith(RobolectricTestRunner.class)
public class GameServerAndTrackingTest {
    private GameServerStandIn server;
    private TrackingStandIn tracking;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which port() and url() then report.
        server = GameServerStandIn.start(0);
        tracking = TrackingStandIn.start(0);
        // These properties are set before the activity is built, so they are already in place when
        // the app first runs.
        System.setProperty("storyofsea.server.port", String.valueOf(server.port()));
        System.setProperty("storyofsea.tracking.url", tracking.url());
        // These fields are static and outlive a test, so they are reset here. The first test waits
        // for networkState to move off -1.
        New_NetworkMgr.networkState = -1;
        New_NetworkMgr.PacketResult = false;
        FishingMainActivity.mMainActivity = null;
        Robolectric.buildActivity(FishingMainActivity.class).setup();
    }

    @After
    public void tearDown() {
        server.close();
        tracking.close();
        // The properties are cleared so that a later test cannot pick up the ports of servers that
        // are now closed.
        System.clearProperty("storyofsea.server.port");
        System.clearProperty("storyofsea.tracking.url");
    }

    /**
     * Polls up to 200 times, each time running the main looper and sleeping 50 ms, which comes to
     * about 10 s. On timeout it returns without failing, so the caller's own assertion reports the
     * problem.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Returns the first "packet " line the server logged, or null. The lock is needed because
     * iterating a synchronizedList is not atomic while the server thread is still appending to it.
     */
    private String packetLine() {
        synchronized (server.lines) {
            for (String l : server.lines) {
                if (l.startsWith("packet ")) return l;
            }
        }
        return null;
    }

    @Test
    public void tutorialEndReachesGameServer() throws Exception {
        FishingMainActivity.SendAndroidUserIndexAn(7, "aa:bb");
        FishingMainActivity.SetFBID("fb1");
        FishingMainActivity.TutorialEndCheck();
        await(() -> packetLine() != null);
        String line = packetLine();
        // Expects the header fields to decode correctly, the checksum to match, body kinds 2,8 and
        // a result of 1.
        assertTrue(line, line != null && line.contains("magic=SSOFTCON2 device=ADM user=7 fb=fb1 idfa=aa:bb")
                && line.contains("(ok) kinds=2,8 -> result=1"));
        await(() -> New_NetworkMgr.PacketResult && New_NetworkMgr.networkState != -1);
        assertEquals(0, FishingMainActivity.GetNetworkResult());
    }

    @Test
    public void tutorialEndWithoutUserIndexMakesNoConnection() throws Exception {
        // With no user index set, PacketResult is true right after the call. The 300 ms sleep
        // gives a stray connection time to appear in lines.
        FishingMainActivity.TutorialEndCheck();
        assertTrue(New_NetworkMgr.PacketResult);
        Thread.sleep(300);
        assertTrue(server.lines.toString(), server.lines.isEmpty());
    }

    @Test
    public void trackingEventsReachTrackingServer() throws Exception {
        FishingMainActivity._NanTracking_FirstAppOpensAn("7");
        FishingMainActivity._NanTracking_AppOpenAn("7");
        FishingMainActivity._NanTracking_TutorialCompleteAn("7");
        FishingMainActivity._NanTracking_PurchaseAn("7", "n9n9_100bucks", 499);
        // Parameters the app does not send come out as "null" when the strings are joined below.
        List<String> expected = Arrays.asList("install/main/7/null", "visit/dau/7/null",
                "user/tutorial/7/null", "purchase/n9n9_100bucks/7/499");
        Set<String> got = new HashSet<String>();
        await(() -> {
            // Rebuilt from scratch on each poll, because the received list keeps growing between
            // polls.
            got.clear();
            synchronized (tracking.received) {
                for (Map<String, String> p : tracking.received) {
                    got.add(p.get("type") + "/" + p.get("name") + "/" + p.get("user_id") + "/" + p.get("value"));
                }
            }
            return got.containsAll(expected);
        });
        assertTrue(got.toString(), got.containsAll(expected));
        Thread.sleep(300);   // a second request for the same event would have come by now
        List<String> types = new ArrayList<String>();
        synchronized (tracking.received) {
            for (Map<String, String> p : tracking.received) types.add(p.get("type"));
        }
        // Exactly one visit and one user entry each means no event was sent twice.
        assertEquals(types.toString(), 1, Collections.frequency(types, "visit"));
        assertEquals(types.toString(), 1, Collections.frequency(types, "user"));
    }
}
