/*
 * Runs the SDK's background restart path under Robolectric: a broadcast to
 * NowplayBackgroundReceiver has to start NowplayBackgroundService, and that service reconnects
 * with the stored user and begins beacon scanning. setUp leaves the saved state of an earlier
 * connect in place but stops the SDK. It also binds a real BeaconScanService so scans can register
 * with the shadow Bluetooth adapter. One test lets the key check pass through a shadow. The other
 * leaves the real check in place and expects the service to stop itself without connecting or
 * scanning.
 */
package com.belvitec.nowplay.sdk.service;

import static com.belvitec.nowplay.sdk.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import com.belvitec.nowplay.sdk.Nowplay;
import com.belvitec.nowplay.sdk.NowplayPreference;
import com.belvitec.nowplay.sdk.SdkTestSupport;
import com.belvitec.nowplay.sdk.Status;
import com.belvitec.nowplay.sdk.beacon.BeaconScanService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.NowplayApiStandIn;

/** Job 21: NowplayBackgroundReceiver starts NowplayBackgroundService, which connects again in the background. */
@RunWith(RobolectricTestRunner.class)
public class NowplayBackgroundServiceTest {
    private Application app;
    private NowplayApiStandIn api;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The beacon manager is replaced before the connect state is written, so no scan or
        // binding from an earlier test stays on it.
        SdkTestSupport.freshBeaconManager();
        api = SdkTestSupport.startApi();
        // what the last successful connect stored; the app itself is not running
        SdkTestSupport.connectedAs(app, api, "user1");
        // The flags are cleared after connectedAs, so a test sees them turn true only when the
        // background service connects.
        Nowplay.isConnection = false;
        Nowplay.isBackground = false;
        Nowplay.stop();
        // Scanning needs both the BLE system feature and an enabled adapter; without either one no
        // LE scan callback would ever register.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The real scan service's binder is handed to the shadow bindService, so the SDK's bind
        // reaches working scan code and not a null binder.
        BeaconScanService scan = Robolectric.buildService(BeaconScanService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconScanService.class),
                scan.onBind(new Intent(app, BeaconScanService.class)));
    }

    @After
    public void tearDown() {
        // Scanning is stopped and the main looper drained, so that no queued scan or alarm work
        // runs into the next test.
        Nowplay.beaconManager.scanStop();
        shadowOf(Looper.getMainLooper()).idle();
        Nowplay.isConnection = false;
        Nowplay.isBackground = false;
        api.close();
    }

    private NowplayBackgroundService startFromReceiver() {
        // The receiver is driven directly with its action, and the shadow application then records
        // the service it started.
        new NowplayBackgroundReceiver().onReceive(app, new Intent(NowplayBackgroundReceiver.NP_BACKGROUND_ACTION));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NowplayBackgroundService.class.getName(), started.getComponent().getClassName());
        assertEquals("true", started.getStringExtra("isBackgroundReceiver"));
        // startCommand(0, 1) hands the receiver's intent to onStartCommand, so the service sees
        // the isBackgroundReceiver extra that the receiver added.
        return Robolectric.buildService(NowplayBackgroundService.class, started).create().startCommand(0, 1).get();
    }

    /**
     * The key-check shadow only applies to NowplayUtil because that class is listed as
     * instrumented.
     */
    @Test
    @Config(shadows = SdkTestSupport.KeyCheckPasses.class, instrumentedPackages = "com.belvitec.nowplay.sdk.NowplayUtil")
    public void startedByTheReceiverItReconnectsInTheBackgroundAndScans() throws Exception {
        startFromReceiver();
        assertTrue(await(() -> Nowplay.isConnection));
        assertTrue(Nowplay.isBackground);
        // Status stays NONE because no activity was resumed, even though the connection is up.
        assertEquals(Status.NONE, Nowplay.Status());   // not resumed: no UI, no foreground
        assertTrue(await(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty()));
        // background scanning: the next window starts 20 s after this one ends
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        boolean backgroundSleep = false;
        // The loop does not stop at the first match, so the last LE-scan alarm in the list
        // decides; the trigger time has to be exactly now plus 20 * 1000 ms.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
            if (a.operation != null && "NP.ACTION.START.LE_SCAN".equals(shadowOf(a.operation).getSavedIntent().getAction()))
                backgroundSleep = a.getTriggerAtMs() - SystemClock.elapsedRealtime() == 20 * 1000L;
        assertTrue(backgroundSleep);
    }

    @Test
    public void withAMadeKeyTheCheckStillRefusesAndTheServiceStops() throws Exception {
        // With no key-check shadow, the real check sees this app key and refuses it.
        new NowplayPreference(app).put("appkey", "0123456789abcdefghijklmnopqrstuv");
        NowplayBackgroundService service = startFromReceiver();
        // The main looper is drained so that the refused check and the stopSelf that follows it
        // have run before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Nowplay.isConnection);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }
}
