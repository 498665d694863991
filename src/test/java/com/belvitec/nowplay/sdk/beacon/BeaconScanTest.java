/*
 * Drives beacon scanning through Robolectric shadows. Bluetooth LE is reported and enabled, the
 * scan service is bound, and each scan window is played by firing the start and stop alarms the
 * service schedules and feeding hex advertising records to the registered scan callbacks. One test
 * follows enter and exit for three beacon formats through printed responder messages, the saved
 * enterBeaconString and the log file. Another talks to the service by Messenger, checks which
 * beacons it reports, and checks that a stop or the service's destruction clears its alarms and
 * callbacks. A beacon unheard for over a minute counts as left, so the tests move
 * lastDetectTimeMillis back 61 seconds.
 */
package com.belvitec.nowplay.sdk.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.belvitec.nowplay.sdk.Nowplay;
import com.belvitec.nowplay.sdk.NowplayPreference;
import com.belvitec.nowplay.sdk.NowplayUnity;
import com.belvitec.nowplay.sdk.SdkTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.NowplayApiStandIn;

/** Job 13: scan records reach the scan callbacks; the scan cycle's alarms turn them into enter and exit. */
@RunWith(RobolectricTestRunner.class)
public class BeaconScanTest {
    /**
     * Advertising records written as hex and turned into bytes by scanWindow; each must yield the
     * key listed beside it in the enter and exit test.
     */
    private static final String IBEACON = "020106" + "1AFF4C000215" + "E2C56DB5DFFB48D2B060D0F5A71096E0" + "0064" + "0001" + "C5";
    private static final String GATE = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0-100-1";
    private static final String EDDYSTONE_UID = "020106" + "0303AAFE" + "1716AAFE00EE"
            + "EDD1EBEAC04E5DEFA017" + "0BDB87539B67" + "0000";
    // http:// + "np.example" + .com
    private static final String EDDYSTONE_URL = "020106" + "0303AAFE" + "1116AAFE10EE02" + "6E702E6578616D706C65" + "07";

    private Application app;
    private NowplayApiStandIn api;
    /**
     * The real System.out, kept so tearDown can restore it after setUp sends output into out.
     */
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Nowplay.isBackground = false;
        SdkTestSupport.freshBeaconManager();
        api = SdkTestSupport.startApi();
        SdkTestSupport.connectedAs(app, api, "user1");
        // The package manager must report BLE and the adapter must be enabled, or the scan would
        // not start.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BeaconScanService service = Robolectric.buildService(BeaconScanService.class).create().get();
        // Makes a bind to BeaconScanService return this service's binder, so the manager's bind
        // reaches a real service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconScanService.class),
                service.onBind(new Intent(app, BeaconScanService.class)));
        System.setOut(new PrintStream(out, true, "UTF-8"));
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
        Nowplay.beaconManager.scanStop();
        // Idling lets the stop reach the service before the next test builds a fresh manager.
        shadowOf(Looper.getMainLooper()).idle();
        Nowplay.isConnection = false;
        new NowplayPreference(app).put("enterBeaconString", "");
        api.close();
    }

    /** The scan cycle's pending alarm with this action, or null. */
    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Alarms are matched by the action of the intent saved in their PendingIntent; alarms
            // without an operation are skipped.
            if (a.operation != null && action.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
        }
        return null;
    }

    /** Fires the scan cycle's pending alarm with this action, as the alarm manager would when its time came. */
    private void fire(String action) {
        ShadowAlarmManager.ScheduledAlarm a = alarm(action);
        if (a == null) throw new AssertionError("no alarm for " + action);
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(a);
        // Idling the main looper runs what the service posted in answer to the alarm, so the
        // checks that follow see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One scan window: the records heard (none: nothing in range), then the window closes. */
    private void scanWindow(String... records) {
        // The callbacks are read only after the start alarm has fired.
        fire("NP.ACTION.START.LE_SCAN");
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        for (String hex : records) {
            byte[] record = new byte[hex.length() / 2];
            // Each pair of hex digits becomes one byte: "02" gives 2, and "FF" gives 255, which
            // the cast turns into -1.
            for (int i = 0; i < record.length; i++) record[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            // The callbacks are copied first, so that a callback changing the registered set does
            // not disturb the loop.
            for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()))
                cb.onLeScan(device, -60, record);
        }
        // The stop alarm closes the window; an empty window still fires it, and that is how an
        // unheard beacon gets its exit.
        fire("NP.ACTION.STOP.LE_SCAN");
    }

    private String printed() throws Exception {
        return out.toString("UTF-8");
    }

    @Test
    public void enterAndExitForIBeaconEddystoneUidAndUrl() throws Exception {
        Nowplay.setContext(app);
        NowplayUnity unity = new NowplayUnity();
        unity.setUnityResponder("Np");
        // Idling after onScanStart lets the start reach the service before the first window.
        unity.onScanStart();
        shadowOf(Looper.getMainLooper()).idle();

        // Each row holds the record, the key it must produce and the group ID it must get.
        String[][] beacons = {
                {IBEACON, "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0-100-1", "1"},
                {EDDYSTONE_UID, "EDD1EBEAC04E5DEFA017-0BDB87539B67", "2"},
                {EDDYSTONE_URL, "http://np.example.com", "3"}};
        for (String[] b : beacons) {
            scanWindow(b[0]);
            NowplayBeacon entered = Nowplay.beaconManager.getEnterBeacon();
            assertEquals(b[1], entered.getKey());
            assertEquals(Integer.parseInt(b[2]), entered.getGroupID());
            assertTrue(printed().contains("UnitySendMessage Np _OnBeaconEnter {\"groupID\":" + b[2] + ",\"key\":\"" + b[1] + "\""));
            // kept for a restart
            assertTrue(new NowplayPreference(app).getValue("enterBeaconString", "").contains(b[1]));

            // not heard for over a minute: the next window ends the stay
            entered.setLastDetectTimeMillis(System.currentTimeMillis() - 61 * 1000L);
            scanWindow();
            assertNull(Nowplay.beaconManager.getEnterBeacon());
            assertTrue(printed().contains("UnitySendMessage Np _OnBeaconExit {\"groupID\":" + b[2] + ",\"key\":\"" + b[1] + "\""));
            assertEquals("", new NowplayPreference(app).getValue("enterBeaconString", ""));
        }
        // The log directory's first file must hold a checkIn for user1 and each beacon key.
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "logs").listFiles()[0].toPath()), "UTF-8");
        for (String[] b : beacons) {
            assertTrue(log.contains("\"event\":\"checkIn\",\"user\":{\"name\":\"user1\""));
            assertTrue(log.contains("\"beacon\":{\"key\":\"" + b[1] + "\""));
        }
        // Splitting on the marker gives one more piece than there are matches: three checkOuts
        // give four pieces, hence the minus one.
        assertEquals(3, log.split("\"event\":\"checkOut\"").length - 1);
    }

    @Test
    public void aBeaconWithALowerCaseUuidGetsItsGroupFromTheInfos() {
        // The gate's UUID in lower case: isAllow must accept it and setBeaconInfo must still find
        // group 1.
        NowplayBeacon gate = new NowplayBeacon("e2c56db5dffb48d2b060d0f5a71096e0", 100, 1);
        assertTrue(gate.isAllow(app));
        gate.setBeaconInfo(app);
        assertEquals(1, gate.getGroupID());
    }

    @Test
    public void everyBeaconOfACycleIsWeighedAndAStopOrTheEndOfTheServiceEndsTheScan() throws Exception {
        List<String> told = new ArrayList<>();
        Map<String, NowplayBeacon> beacons = new HashMap<>();
        // Receives the service's reports as "what key" strings and keeps each reported beacon by
        // key, so the test can later backdate the gate that the service created.
        Messenger manager = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message m) {
                NowplayBeacon b = (NowplayBeacon) m.obj;
                told.add(m.what + " " + (b == null ? "" : b.getKey()));
                if (b != null) beacons.put(b.getKey(), b);
            }
        });
        ServiceController<BeaconScanService> controller = Robolectric.buildService(BeaconScanService.class).create();
        // Messages go straight to the service's binder, with no BeaconManager in between.
        Messenger service = new Messenger(controller.get().onBind(new Intent(app, BeaconScanService.class)));
        // Two stays handed on by starts, as the manager does after a restart: the door's and the pier's.
        NowplayBeacon door = new NowplayBeacon(NowplayBeacon.eddystone_uid_Type, "EDD1EBEAC04E5DEFA017", "0BDB87539B67", "");
        NowplayBeacon pier = new NowplayBeacon(NowplayBeacon.eddystone_url_Type, "", "", "http://np.example.com");
        pier.setRssi(-90);
        for (NowplayBeacon b : new NowplayBeacon[] {door, pier}) {
            b.setCurrState(BeaconState.INSIDE);
            b.setLastDetectTimeMillis(System.currentTimeMillis());
            // A start carrying a beacon hands the service a stay already in progress; replyTo is
            // where the service sends its reports.
            Message m = Message.obtain(null, BeaconManager.MSG_START_RANGING, b);
            m.replyTo = manager;
            service.send(m);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The pier is left; then, with the door still in, the gate is heard and entered.
        pier.setLastDetectTimeMillis(System.currentTimeMillis() - 61 * 1000L);
        fire("NP.ACTION.STOP.LE_SCAN");
        // The door is freshly heard, so it stays inside while the gate is entered.
        door.setLastDetectTimeMillis(System.currentTimeMillis());
        scanWindow(IBEACON);
        // The pier's exit comes as 4 and the gate's entry as 3; the door, still inside, is not
        // reported.
        assertEquals(Arrays.asList("4 http://np.example.com", "3 " + GATE), told);
        // The door and the gate are left in the same cycle.
        door.setLastDetectTimeMillis(System.currentTimeMillis() - 61 * 1000L);
        // The gate is taken from the map because the service built its own beacon from the record.
        beacons.get(GATE).setLastDetectTimeMillis(System.currentTimeMillis() - 61 * 1000L);
        scanWindow();
        // Both exits of the same cycle are reported, the door's before the gate's.
        assertEquals(Arrays.asList("4 http://np.example.com", "3 " + GATE, "4 " + door.getKey(), "4 " + GATE), told);

        // a stop calls off the next scan
        assertNotNull(alarm("NP.ACTION.START.LE_SCAN"));
        Message stop = Message.obtain(null, BeaconManager.MSG_STOP_RANGING);
        stop.replyTo = manager;
        // A stop without a beacon must remove the pending start alarm.
        service.send(stop);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarm("NP.ACTION.START.LE_SCAN"));

        // the end of the service ends its scan and its alarms
        Message start = Message.obtain(null, BeaconManager.MSG_START_RANGING);
        start.replyTo = manager;
        // A start without a beacon resumes the cycle and arms the stop alarm, so that destroy has
        // a live scan and alarms to clear.
        service.send(start);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(alarm("NP.ACTION.STOP.LE_SCAN"));
        controller.destroy();
        assertNull(alarm("NP.ACTION.START.LE_SCAN"));
        assertNull(alarm("NP.ACTION.STOP.LE_SCAN"));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

        // a client that binds and unbinds without a word
        Robolectric.buildService(BeaconScanService.class).create().get().onUnbind(new Intent());
    }
}
