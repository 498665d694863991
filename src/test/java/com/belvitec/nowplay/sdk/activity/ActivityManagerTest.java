/*
 * Checks the activity manager against the API started for each test: fetching activity types,
 * posting an activity with queued image and video files, and refusal when no auth token is stored.
 * setUp connects as user1, records an entered beacon and resets the static file queues. tearDown
 * clears the connection flag, the stored beacon and the API URL property. Listener answers come
 * through the main looper, so each call is followed by await.
 */
package com.belvitec.nowplay.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.app.Application;

import com.belvitec.nowplay.sdk.Nowplay;
import com.belvitec.nowplay.sdk.NowplayError;
import com.belvitec.nowplay.sdk.NowplayPreference;
import com.belvitec.nowplay.sdk.NowplayUnity;
import com.belvitec.nowplay.sdk.SdkTestSupport;
import com.belvitec.nowplay.sdk.beacon.NowplayBeacon;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.NowplayApiStandIn;

/** Job 15: activity types and a posted activity with queued files, behind the key check. */
@RunWith(RobolectricTestRunner.class)
public class ActivityManagerTest {
    /**
     * The key the posted activity's beacon must carry: the entered beacon's UUID in dashed form,
     * joined to the 100 and 1 it was built with.
     */
    private static final String GATE = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0-100-1";
    private NowplayApiStandIn api;
    private Application app;
    private NowplayPreference pref;
    private final ActivityManager activities = Nowplay.activityManager;
    private Object got;   // what the last listener received: its result, or the NowplayError

    private final NowplayActivityListner listener = new NowplayActivityListner() {
        // A null result is kept as the string "null" so that await, which waits for got to become
        // non-null, still sees an answer; successful posts are then checked against "null".
        @Override public void onSuccess(Object result) { got = result == null ? "null" : result; }
        @Override public void onError(NowplayError error) { got = error; }
    };

    @Before
    public void setUp() throws Exception {
        api = SdkTestSupport.startApi();
        app = RuntimeEnvironment.getApplication();
        SdkTestSupport.connectedAs(app, api, "user1");
        pref = new NowplayPreference(app);
        // The harbour gate was entered just now; setContext restores it as after a restart.
        SdkTestSupport.entered(app, new NowplayBeacon("E2C56DB5DFFB48D2B060D0F5A71096E0", 100, 1));
        Nowplay.setContext(app);
        // The queues are static: each test starts with them empty.
        for (String queue : new String[] {"images", "videos"}) {
            setStaticField(ActivityManagerImpl.class, queue, new ArrayList<File>());
        }
    }

    @After
    public void tearDown() {
        Nowplay.isConnection = false;
        // Clearing the stored beacon keeps the next test's setContext from restoring this test's
        // stay.
        pref.put("enterBeaconString", "");
        api.close();
        // Removes the API URL property so it cannot outlast this test.
        System.clearProperty("nowplay.api.url");
    }

    /** Runs the main looper until the listener has been called (Retrofit posts its callback there). */
    private Object await() throws Exception {
        assertTrue("no answer came", SdkTestSupport.await(() -> got != null));
        Object r = got;
        // Resetting got before returning makes the next await wait for a fresh answer instead of
        // returning this one again.
        got = null;
        return r;
    }

    private File file(String name, int size) throws Exception {
        File f = new File(app.getCacheDir(), name);
        // The file is filled with size zero bytes, so the size reported for the upload equals the
        // number passed here, e.g. 1234 for the image.
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    @Test
    public void typesAndPostedActivityWithQueuedFiles() throws Exception {
        activities.getTypes(listener);
        JSONArray types = (JSONArray) await();
        assertEquals(3, types.length());
        assertEquals("photo", types.getJSONObject(0).getString("name"));

        activities.addImage(file("catch.jpg", 1234));
        activities.addVideo(file("catch.mp4", 4321));
        // The caption holds quotes so the check below can show that the payload string still
        // parses back to the same text.
        activities.post(1, new JSONObject().put("caption", "a \"big\" marlin"), listener);
        assertEquals("null", await());

        List<String> kept = api.activities();
        assertEquals(1, kept.size());
        JSONObject posted = new JSONObject(kept.get(0));
        JSONObject activity = posted.getJSONObject("activity");
        assertEquals(1, activity.getInt("activity_type_id"));
        // This passes only if setContext restored the beacon that setUp recorded as entered.
        assertEquals(GATE, activity.getJSONObject("beacon").getString("key"));
        assertEquals("user1", activity.getJSONObject("meta").getString("userName"));
        assertEquals("a \"big\" marlin", new JSONObject(activity.getString("payload")).getString("caption"));
        JSONArray files = posted.getJSONArray("files");
        assertEquals(2, files.length());
        // Each file part is named by its kind and position (image1, video1), with its MIME type
        // and the byte count written by file().
        assertEquals("image1 image/jpg 1234", files.getJSONObject(0).getString("part") + " "
                + files.getJSONObject(0).getString("type") + " " + files.getJSONObject(0).getInt("size"));
        assertEquals("video1 video/mp4 4321", files.getJSONObject(1).getString("part") + " "
                + files.getJSONObject(1).getString("type") + " " + files.getJSONObject(1).getInt("size"));

        // the queued files went with that post: the next one carries none
        activities.post(1, new JSONObject(), listener);
        assertEquals("null", await());
        // The API keeps posts in order, so index 1 is the second post.
        assertEquals(0, new JSONObject(api.activities().get(1)).getJSONArray("files").length());
    }

    @Test
    public void theEngineHearsOfAPostOnlyThroughItsResponder() throws Exception {
        // Responder calls appear as printed "UnitySendMessage <target> <method>" lines, so
        // System.out is swapped for a buffer; the finally block restores it even when an assert
        // fails.
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            // With no responder set, the post still reaches the server; the last check makes sure
            // nothing was printed with a null target.
            new NowplayUnity().postActivity(1, "{}");
            assertTrue(SdkTestSupport.await(() -> api.activities().size() == 1));
            NowplayUnity unity = new NowplayUnity();
            unity.setUnityResponder("Np");
            unity.postActivity(1, "{}");
            assertTrue(SdkTestSupport.await(() -> out.toString("UTF-8").contains("UnitySendMessage Np _OnSuccess")));
            assertFalse(out.toString("UTF-8").contains("UnitySendMessage null"));
        } finally {
            System.setOut(stdout);
        }
    }

    @Test
    public void callsWithoutTokenFailWithTheServersStatus() throws Exception {
        // With an empty token the server answers 401, and the listener gets that status as the
        // error code; nothing is stored on the server.
        pref.put("authToken", "");
        activities.getTypes(listener);
        assertEquals(401, ((NowplayError) await()).getErrorCode());
        activities.post(1, new JSONObject(), listener);
        assertEquals(401, ((NowplayError) await()).getErrorCode());
        assertEquals(0, api.activities().size());
    }
}
