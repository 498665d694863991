package com.belvitec.nowplay.sdk.mission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.setField;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Application;
import android.os.Looper;

import com.belvitec.nowplay.sdk.Nowplay;
import com.belvitec.nowplay.sdk.NowplayError;
import com.belvitec.nowplay.sdk.NowplayPreference;
import com.belvitec.nowplay.sdk.SdkTestSupport;
import com.belvitec.nowplay.sdk.beacon.NowplayBeacon;
import com.belvitec.nowplay.sdk.model.Mission;
import com.belvitec.nowplay.sdk.ui.UIManagerImpl;
import com.google.gson.Gson;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.NowplayApiStandIn;

/** Job 14 (missions and their results) and the coupons of job 15, behind the key check. */
@RunWith(RobolectricTestRunner.class)
public class MissionManagerTest {
    private NowplayApiStandIn api;
    private Application app;
    private NowplayPreference pref;
    private final MissionManager missions = Nowplay.missionManager;
    private Object got;   // what the last listener received: its result, or the NowplayError

    private final NowplayMissionListner listener = new NowplayMissionListner() {
        @Override public void onSuccess(Object result) { got = result == null ? "null" : result; }
        @Override public void onError(NowplayError error) { got = error; }
    };

    @Before
    public void setUp() throws Exception {
        api = SdkTestSupport.startApi();
        app = RuntimeEnvironment.getApplication();
        SdkTestSupport.connectedAs(app, api, "user1");
        pref = new NowplayPreference(app);
        // The harbour gate (group 1) was entered just now; setContext restores it as after a restart.
        SdkTestSupport.entered(app, new NowplayBeacon("E2C56DB5DFFB48D2B060D0F5A71096E0", 100, 1));
        Nowplay.setContext(app);
        missions.setContext(app);
        // A head view whose badge the results count on.
        setField(UIManagerImpl.getInstance(), "floatingView", null);
        UIManagerImpl.getInstance().showFloatingView();
        pref.put("hasCoupon", "true");
    }

    @After
    public void tearDown() {
        Nowplay.isConnection = false;
        pref.put("enterBeaconString", "");
        api.close();
        System.clearProperty("nowplay.api.url");
    }

    private int badge() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        return (Integer) getField(getField(UIManagerImpl.getInstance(), "floatingView"), "badgeCount");
    }

    /** Runs the main looper until the listener has been called (Retrofit posts its callback there). */
    private Object await() throws Exception {
        assertTrue("no answer came", SdkTestSupport.await(() -> got != null));
        Object r = got;
        got = null;
        return r;
    }

    /** The mission ids of a Missions answer, e.g. "[1, 2, 3]". */
    private static String ids(Object missionsAnswer) throws Exception {
        JSONArray a = new JSONObject(new Gson().toJson(missionsAnswer)).getJSONArray("missions");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < a.length(); i++) s.append(i == 0 ? "" : ", ").append(a.getJSONObject(i).getInt("id"));
        return "[" + s + "]";
    }

    @Test
    public void currentMissionsResultsAndPostedResult() throws Exception {
        missions.getCurrent(listener);
        assertEquals(1, ((Mission) await()).getId());
        missions.getWithBeaconGroupID(1, listener);
        assertEquals("[1, 2, 3]", ids(await()));
        missions.getWithCampainID(2, listener);
        assertEquals("[41]", ids(await()));

        // 12 passes mission 1 (gte 10): it is posted against the current mission, earns a coupon and a badge.
        int badge = badge();
        missions.postResult(12, listener);
        Result result = (Result) await();
        assertTrue(result.getMission_result().is_success());
        assertTrue(result.isHas_coupon());
        assertEquals(badge + 1, badge());
        assertEquals("true", pref.getValue("hasCoupon", ""));

        missions.getCurrent(listener);
        assertEquals(2, ((Mission) await()).getId());
        missions.getResultWithBeaconGroupId(1, listener);
        assertEquals("[1]", ids(await()));
    }

    @Test
    public void postedResultIsJudgedByTheMissionCondition() throws Exception {
        // Group 2: missions 11-16 int 7, 21-26 float 1.5, each eq ne lt lte gt gte; 31 string eq "tuna", 32 ne.
        Object[][] passFail = {
                {11, 7, 8}, {12, 8, 7}, {13, 6, 7}, {14, 7, 8}, {15, 8, 7}, {16, 7, 6},
                {21, 1.5f, 1.25f}, {22, 2.5f, 1.5f}, {23, 1.25f, 1.5f}, {24, 1.5f, 1.75f}, {25, 1.75f, 1.5f},
                {26, 1.5f, 1.25f}, {31, "tuna", "cod"}, {32, "cod", "tuna"}};
        SdkTestSupport.entered(app, new NowplayBeacon(NowplayBeacon.eddystone_uid_Type, "EDD1EBEAC04E5DEFA017", "0BDB87539B67", ""));
        Nowplay.setContext(app);
        assertEquals(2, Nowplay.beaconManager.getEnterBeacon().getGroupID());
        int badge = badge();
        for (Object[] c : passFail) {
            int id = (Integer) c[0];
            // A failing value is refused before any request, with an error.
            missions.postResult(id, c[2], listener);
            assertTrue("mission " + id + " with " + c[2], await() instanceof NowplayError);
            missions.postResult(id, c[1], listener);
            Object r = await();
            assertTrue("mission " + id + " with " + c[1] + ": " + r, r instanceof Result);
            assertTrue("mission " + id, ((Result) r).getMission_result().is_success());
            assertTrue(!((Result) r).isHas_coupon());
        }
        assertEquals(badge + passFail.length, badge());
        assertEquals("false", pref.getValue("hasCoupon", ""));
        // Only the passing values reached the server.
        missions.getResultWithBeaconGroupId(2, listener);
        assertEquals("[11, 12, 13, 14, 15, 16, 21, 22, 23, 24, 25, 26, 31, 32]", ids(await()));
    }

    @Test
    public void couponsAreTheUsersOwn() throws Exception {
        missions.postResult(1, 10, listener);
        int coupon = new JSONObject(new Gson().toJson(((Result) await()).getCoupon())).getInt("id");
        missions.getRewards(MissionManager.REWARD_TYPE_COUPON, listener);
        JSONArray mine = new JSONArray(((Coupons) await()).getJson());
        assertEquals(1, mine.length());
        assertEquals(coupon, mine.getJSONObject(0).getInt("id"));

        SdkTestSupport.connectedAs(app, api, "user2");
        missions.getRewards(MissionManager.REWARD_TYPE_COUPON, listener);
        assertEquals(0, new JSONArray(((Coupons) await()).getJson()).length());
    }

    @Test
    public void everyPostAndRewardCallAnswersItsListener() throws Exception {
        // The pier (group 3) has one mission; once it is passed there is no current one, and the post answers null.
        SdkTestSupport.entered(app, new NowplayBeacon(NowplayBeacon.eddystone_url_Type, "", "", "http://np.example.com"));
        Nowplay.setContext(app);
        missions.postResult(1, listener);
        assertTrue(((Result) await()).getMission_result().is_success());
        missions.postResult(1, listener);
        assertEquals("null", await());
        // no beacon entered, or a reward type other than coupons: an error
        SdkTestSupport.freshBeaconManager();
        missions.postResult(1, listener);
        assertEquals(0, ((NowplayError) await()).getErrorCode());
        missions.getRewards(2, listener);
        assertEquals(0, ((NowplayError) await()).getErrorCode());
        Nowplay.isConnection = false;
        missions.postResult(1, null);   // no listener to tell
    }

    @Test
    public void callsWithoutTokenOrConnectionFail() throws Exception {
        pref.put("authToken", "");
        missions.getWithBeaconGroupID(1, listener);
        assertEquals(401, ((NowplayError) await()).getErrorCode());
        Nowplay.isConnection = false;
        missions.getCurrentWithBeaconGroupID(1, listener);
        assertEquals(0, ((NowplayError) await()).getErrorCode());
    }
}
