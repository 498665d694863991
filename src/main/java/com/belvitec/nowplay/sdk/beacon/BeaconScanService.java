/*
 * Runs a duty-cycled Bluetooth LE beacon scan in a bound service and reports entering or leaving a
 * beacon's spot. Clients bind and send codes through a Messenger backed by ReceiverHandler; the
 * replyTo of the latest message receives the enter, exit and unbind notices. While ranging, alarms
 * broadcast to two receivers registered in onCreate. The start alarm opens a window in which
 * onLeScan fills scaningBeacons. One second later, the stop alarm merges that window into
 * detectBeacons, runs enter or exit detection and sets the next start alarm.
 */
package com.belvitec.nowplay.sdk.beacon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.belvitec.nowplay.sdk.Nowplay;
import com.belvitec.nowplay.sdk.NowplayUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BeaconScanService extends Service {
    /**
     * Periods are in milliseconds: a 1 s window, then 5 s of sleep in the foreground or 20 s in
     * the background, so one cycle lasts about 6 s or 21 s.
     */
    private static long NP_BLE_SCAN_PERIOD = 1000l;
    private static long NP_BLE_SCAN_SLEEP_PERIOD = 5 * 1000l;
    private static long NP_BLE_BACK_SCAN_SLEEP_PERIOD = 20 * 1000l;
    static long NP_BLE_VALID_PERIOD = 5500l;
    private static long NP_BLE_EXP_TIMEMILLS = 60 * 1000l;

    private static String NP_BLE_START_ACTION = "NP.ACTION.START.LE_SCAN";
    private static String NP_BLE_STOP_ACTION = "NP.ACTION.STOP.LE_SCAN";

    /**
     * Both PendingIntents use request code 0 and stay distinct only because these actions differ;
     * setting an alarm again with the same PendingIntent replaces the pending one.
     */
    private Intent startActionIntent = new Intent(NP_BLE_START_ACTION);
    private Intent stopActionIntent = new Intent(NP_BLE_STOP_ACTION);

    private BluetoothAdapter bluetoothAdapter;
    private AlarmManager alaramManager;
    private PendingIntent startPedingIntent, stopPedingIntent;
    private BroadcastReceiver startBroadcastReceiver, stopBroadcastReceiver;
    /**
     * Filled by onLeScan with one entry per beacon key and emptied at the start of every window,
     * so it only ever holds the current window.
     */
    private ConcurrentHashMap<String, NowplayBeacon> scaningBeacons;
    /**
     * Kept across windows and re-sorted by RSSI after each merge; didDect, didEnter and didExit
     * lock on it.
     */
    private ArrayList<NowplayBeacon> detectBeacons;
    /**
     * The entered beacon, or null; it decides whether the next stop runs enter or exit detection.
     */
    private NowplayBeacon enterBeacon;
    /**
     * bindMessenger is handed out by onBind; managerMessenger is overwritten by each incoming
     * replyTo and receives all notices.
     */
    private Messenger bindMessenger, managerMessenger;
    private boolean isRanging = false;
    private boolean isBackground = false;
    private boolean EDDYSTONE_ONLY = false;


    private BluetoothAdapter getBluetoothAdapter() {
        if (bluetoothAdapter == null) {
            BluetoothManager bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        return bluetoothAdapter;
    }

    /**
     * A non-empty Nowplay.NP_SCAN_UUIDs goes through UUID.fromString, which throws on a malformed
     * value, and limits the scan to that one UUID. The stop alarm is set only while ranging;
     * otherwise the scan runs until stopLeScan is called.
     */
    private void startLeScan() {

        scaningBeacons.clear();
        if(Nowplay.NP_SCAN_UUIDs != null && !Nowplay.NP_SCAN_UUIDs.isEmpty()){
            UUID[] UUIDs = new UUID[]{
                UUID.fromString(Nowplay.NP_SCAN_UUIDs)
            };
            bluetoothAdapter.startLeScan(UUIDs, mLeScanCallback);
        } else{

            bluetoothAdapter.startLeScan(mLeScanCallback);
        }

        if (isRanging)
            addTask(NP_BLE_SCAN_PERIOD,  stopPedingIntent);
    }

    /**
     * Always stops the radio scan. Only while ranging does it merge the window, run one detection
     * step and set the start alarm.
     */
    private void stopLeScan() {
        Log.d("debug", "beaconService stopLeScan");
        bluetoothAdapter.stopLeScan(mLeScanCallback);

        if (isRanging) {
            didDect();

            // While no beacon is entered, only entry is checked; once one is entered, only exit is
            // checked until didExit clears enterBeacon.
            if (enterBeacon == null)
                didEnter();
            else
                didExit();

            if (!isBackground)
                addTask(NP_BLE_SCAN_SLEEP_PERIOD , startPedingIntent);
            else
                addTask(NP_BLE_BACK_SCAN_SLEEP_PERIOD , startPedingIntent);
        }
    }

    /**
     * triggerAtMillis is a delay added to elapsedRealtime, so wall-clock changes don't shift it,
     * and the WAKEUP type fires during sleep. From KitKat on, set() may be deferred for batching,
     * so setExact is used to keep the window timing.
     */
    private void addTask(long triggerAtMillis, PendingIntent pedingIntent) {
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ){
            alaramManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + triggerAtMillis, pedingIntent);
        } else{
            alaramManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,SystemClock.elapsedRealtime() + triggerAtMillis,pedingIntent);
        }

    }

    /**
     * Matches beacons with NowplayBeacon.equals. For example, for window {A, B} with A already
     * stored, the stored A copies only the accumulated window and last detect time, is marked not
     * first detected and moved to the end, and B is appended. The list is then sorted with
     * comparatorRssi. An empty window leaves the list untouched.
     */
    private void didDect() {
        if (scaningBeacons.size() == 0) return;

        Iterator it = scaningBeacons.entrySet().iterator();
        NowplayBeacon entryBeacon;
        NowplayBeacon beacon;
        synchronized (detectBeacons){
            while (it.hasNext()) {

                Map.Entry<String, NowplayBeacon> entry = (Map.Entry) it.next();
                entryBeacon = entry.getValue();

                if (!detectBeacons.contains(entryBeacon)) {
                    detectBeacons.add(entryBeacon);
                } else {
                    int idx = detectBeacons.indexOf(entryBeacon);
                    beacon = detectBeacons.get(idx);

                    beacon.setAccumulatedWindow( entryBeacon.getAccumulatedWindow());
                    beacon.setLastDetectTimeMillis( entryBeacon.getLastDetectTimeMillis());
                    beacon.setFirstDetected(false);

                    detectBeacons.remove(idx);
                    detectBeacons.add(beacon);
                }

            }
            scaningBeacons.clear();
            Collections.sort(detectBeacons, NowplayBeacon.comparatorRssi);
        }
    }

    /**
     * Beacons that fail isValid or isAllow are skipped. Each other one is set INSIDE, filled by
     * setBeaconInfo and moved to the end. The first one whose state changed becomes enterBeacon
     * and is sent as MSG_ENTER_SPOT, and the loop stops there, so one cycle enters at most one
     * beacon.
     */
    private void didEnter() {
        long curr = new Date().getTime();
        NowplayBeacon beacon;

        synchronized(detectBeacons){
            for (int i = 0, n = detectBeacons.size(); i < n; i++) {
                beacon = detectBeacons.get(i);
                if (!beacon.isValid(curr))
                    continue;
                if (!beacon.isAllow(this))
                    continue;

                beacon.setCurrState(BeaconState.INSIDE);

                beacon.setBeaconInfo(this);


                detectBeacons.remove(i);
                detectBeacons.add(beacon);
                // the next beacon has moved into i, and this one past the unvisited ones
                i--;
                n--;

                if (beacon.getStateChanged()) {
                    enterBeacon = beacon;
                    enterBeacon.setStartDetectTimeMillis(new Date().getTime());
                    sendMessage(BeaconManager.MSG_ENTER_SPOT, beacon);

                    break;
                }
            }
        }

    }

    /**
     * Only INSIDE beacons that isExpired reports past 60 s are set OUTSIDE and moved to the end.
     * There is no break, so several can exit in one cycle; each that changed from INSIDE clears
     * enterBeacon and sends MSG_EXIT_SPOT.
     */
    private void didExit() {
        long curr = new Date().getTime();
        NowplayBeacon beacon;


        synchronized(detectBeacons){
            for (int i = 0, n = detectBeacons.size(); i < n; i++) {
                beacon = detectBeacons.get(i);
                if (beacon.getCurrState() != BeaconState.INSIDE) {
                    continue ;
                }

                if (!beacon.isExpired(curr, NP_BLE_EXP_TIMEMILLS))
                    continue;

                beacon.setCurrState(BeaconState.OUTSIDE);


                detectBeacons.remove(i);
                detectBeacons.add(beacon);
                // the next beacon has moved into i, and this one past the unvisited ones
                i--;
                n--;

                if (beacon.getStateChanged() && beacon.getPrevState() == BeaconState.INSIDE) {
                    enterBeacon = null;
                    sendMessage(BeaconManager.MSG_EXIT_SPOT, beacon);
                }
            }
        }

    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {

            // Records that NowplayUtil cannot parse come back null and are ignored.
            NowplayBeacon beacon = NowplayUtil.getBeaconFromscanRecord(scanRecord);

            if (beacon == null) return;

            // beacon type 2: Eddystone-UID, 1: Eddystone-URL, otherwise iBeacon
            String key;
            // In Eddystone-only mode, every beacon that is not Eddystone-UID is keyed by its URL.
            if(EDDYSTONE_ONLY){
                if(beacon.getBeaconType() == NowplayBeacon.eddystone_uid_Type){
                    key = beacon.getEddystoneNamespace() + "-" + beacon.getEddystoneInstance();
                } else{
                    key = beacon.getEddystoneURL();
                }
            } else{
                if (beacon.getBeaconType() == NowplayBeacon.eddystone_uid_Type){
                    key = beacon.getEddystoneNamespace() + "-" + beacon.getEddystoneInstance();
                } else{
                    if(beacon.getBeaconType() == NowplayBeacon.eddystone_url_Type){
                        key = beacon.getEddystoneURL();
                    } else{
                        key = beacon.getProximityUUID() + "-" + beacon.getMajor() + "-" + beacon.getMinor();
                    }
                }
            }


            if(key.equals("")) return;

            long time = new Date().getTime();

            // A repeat sighting reuses the window's first instance, so its start time is kept
            // while RSSI and last detect time take the latest values.
            if(scaningBeacons.containsKey( key )){
                beacon = scaningBeacons.get( key );
            }else{
                beacon.setStartDetectTimeMillis(time);
            }
            beacon.setRssi(rssi);
            beacon.setLastDetectTimeMillis(time);
            scaningBeacons.put(key, beacon);
        }
    };

    /**
     * Registering the receivers also builds both PendingIntents, so they exist before any message
     * can start ranging.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        bluetoothAdapter = getBluetoothAdapter();
        alaramManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        bindMessenger = new Messenger(new ReceiverHandler());

        enterBeacon = null;

        detectBeacons = new ArrayList<>();
        scaningBeacons = new ConcurrentHashMap<>();

        startBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                startLeScan();
            }
        };

        stopBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stopLeScan();
            }
        };

        registBeaconBroadcastReceiver();
    }

    /**
     * Needs a message to have been received first, since managerMessenger is only set in
     * ReceiverHandler. On a RemoteException the notice is lost and the exception is only logged.
     */
    private void sendMessage(int what, NowplayBeacon beacon) {
        Message msg = Message.obtain(null, what);
        try {
            msg.obj = beacon;
            managerMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void registBeaconBroadcastReceiver() {

        registerReceiver(startBroadcastReceiver, new IntentFilter(NP_BLE_START_ACTION));
        startPedingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, startActionIntent, 0);

        registerReceiver(stopBroadcastReceiver, new IntentFilter(NP_BLE_STOP_ACTION));
        stopPedingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, stopActionIntent, 0);

    }

    private void unRegistBeaconBroadcastReceiver() {
        unregisterReceiver(startBroadcastReceiver);
        unregisterReceiver(stopBroadcastReceiver);

    }
    @Override
    public void onDestroy() {
        // Removes the receivers registered in onCreate, and ends a scan and its alarms.
        unRegistBeaconBroadcastReceiver();
        bluetoothAdapter.stopLeScan(mLeScanCallback);
        alaramManager.cancel(startPedingIntent);
        alaramManager.cancel(stopPedingIntent);

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return bindMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Sent with no beacon, to the Messenger taken from the last received message, if any.
        if (managerMessenger != null)
            sendMessage(BeaconManager.MSG_UNBIND_SERVICE, null);
        return super.onUnbind(intent);
    }

    @Override
    public boolean stopService(Intent name) {
        return super.stopService(name);
    }

    /**
     * MSG_BACK_START_RANGING sets this true, and this method is the only way back to false. It
     * takes effect when the next sleep length is chosen.
     */
    public void isBackground(boolean status){
        isBackground = status;
    }

    /**
     * Built in onCreate without a Looper, so it handles messages on the main thread.
     */
    private class ReceiverHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // A message without replyTo sets this to null.
            managerMessenger = msg.replyTo;

            switch(msg.what){
                // A beacon in obj becomes enterBeacon, so exit detection runs for it. stopLeScan
                // then sets a start alarm 5 s out, and startLeScan opens a window with a stop
                // alarm 1 s out. When the stop alarm fires, the start alarm is reset from that
                // moment. EDDYSTONE_ONLY and isBackground keep their values.
                case BeaconManager.MSG_START_RANGING:
                    isRanging = true;
                    if (msg.obj != null) {
                        enterBeacon = (NowplayBeacon) msg.obj;
                        detectBeacons.add(enterBeacon);
                    }
                    stopLeScan();
                    startLeScan();
                    break;
                // Also turns on Eddystone-only keying, which no code turns off.
                case BeaconManager.MSG_START_EDDYSTONE_RANGING:
                    isRanging = true;
                    EDDYSTONE_ONLY = true;
                    if (msg.obj != null) {
                        enterBeacon = (NowplayBeacon) msg.obj;
                        detectBeacons.add(enterBeacon);
                    }
                    stopLeScan();
                    startLeScan();
                    break;
                case BeaconManager.MSG_STOP_RANGING:
                case BeaconManager.MSG_STOP_EDDYSTONE_RANGING:
                    // Cleared before stopLeScan so that call neither evaluates nor reschedules; a
                    // start already scheduled is called off.
                    isRanging = false;
                    // The stop alarm is left set; when it fires, stopLeScan sees isRanging false
                    // and only stops the scan.
                    alaramManager.cancel(startPedingIntent);
                    stopLeScan();
                    break;
                // Same as MSG_START_RANGING, but the sleep between windows becomes 20 s.
                case BeaconManager.MSG_BACK_START_RANGING:
                    isRanging = true;
                    isBackground = true;
                    if (msg.obj != null) {
                        enterBeacon = (NowplayBeacon) msg.obj;
                        detectBeacons.add(enterBeacon);
                    }
                    stopLeScan();
                    startLeScan();
                    break;
            }

        }
    }
}
