package com.belvitec.nowplay.sdk;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.setField;

import android.content.Context;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import com.belvitec.nowplay.sdk.beacon.NowplayBeacon;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import standin.NowplayApiStandIn;

/** Shared by the SDK tests: the API stand-in, the state a successful connect leaves, waiting for replies. */
public class SdkTestSupport {

    /**
     * Test-only: makes the app key check answer yes, so a connect can be run behind it. Use with
     * {@code @Config(shadows = SdkTestSupport.KeyCheckPasses.class,
     * instrumentedPackages = "com.belvitec.nowplay.sdk.NowplayUtil")}. No key is made valid.
     */
    @Implements(NowplayUtil.class)
    public static class KeyCheckPasses {
        @Implementation
        protected static boolean validateAppKey(String key) {
            return true;
        }
    }

    /** Starts the stand-in on a free port and points the SDK at it. */
    public static NowplayApiStandIn startApi() throws Exception {
        NowplayApiStandIn api = NowplayApiStandIn.start(0);
        System.setProperty("nowplay.api.url", api.url());
        return api;
    }

    /** The prefs a successful connect leaves, from the stand-in's own /beacons/info answer. */
    public static void connectedAs(Context context, NowplayApiStandIn api, String user) throws Exception {
        String data;
        try (InputStream in = new URL(api.url() + "/beacons/info?userName=" + user).openStream()) {
            data = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getString("data");
        }
        NowplayPreference pref = new NowplayPreference(context);
        pref.put("appkey", "test-key");
        pref.put("userName", user);
        pref.put("infos", data);
        pref.put("authToken", new JSONObject(NowplayUtil.DecryptResponse(data)).getJSONObject("user").getString("token"));
        Nowplay.isConnection = true;
    }

    /** The beacon was entered just now: setContext restores it as after a restart. */
    public static void entered(Context context, NowplayBeacon beacon) {
        beacon.setBeaconInfo(context);
        beacon.setLastDetectTimeMillis(System.currentTimeMillis());
        new NowplayPreference(context).put("enterBeaconString", beacon.jsonString());
    }

    /** The beacon manager as in a new process: no entered beacon, no scan service bound, no listener. */
    public static void freshBeaconManager() throws Exception {
        setField(Nowplay.beaconManager, "enterBeacon", null);
        setField(Nowplay.beaconManager, "serviceBindStatus", false);
        setField(Nowplay.beaconManager, "callbackListner", null);
    }

    /** Runs the main looper (where Retrofit posts its callbacks) until done answers true, for at most 5 s. */
    public static boolean await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return true;
            Thread.sleep(25);
        }
        return false;
    }
}
