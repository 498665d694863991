/*
 * Static front door of the SDK that keeps one shared instance of each manager and one Context,
 * which connect or setContext hands to those managers. connect either reports success at once when
 * isConnection is already true, or checks the network and asks the connection manager to connect.
 * On success it resumes foreground state, starts the background service and then notifies the
 * caller and optionally starts beacon scanning. pause, resume and stop switch the STATUS value, UI
 * visibility and beacon background mode, and write open/close log entries through the storage
 * manager. Anything that uses mContext, such as starting the service or transTest, needs connect
 * or setContext to have run first.
 */
package com.belvitec.nowplay.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;

import com.belvitec.nowplay.sdk.activity.ActivityManager;
import com.belvitec.nowplay.sdk.activity.ActivityManagerImpl;
import com.belvitec.nowplay.sdk.activity.LocalActivityManager;
import com.belvitec.nowplay.sdk.activity.LocalActivityManagerImpl;
import com.belvitec.nowplay.sdk.beacon.BeaconManager;
import com.belvitec.nowplay.sdk.beacon.BeaonManagerImpl;
import com.belvitec.nowplay.sdk.beacon.NowplayBeaconListner;
import com.belvitec.nowplay.sdk.connect.ConnectionManager;
import com.belvitec.nowplay.sdk.connect.ConnectionManagerImpl;
import com.belvitec.nowplay.sdk.connect.NowplayConnectionListner;
import com.belvitec.nowplay.sdk.logs.StorageManager;
import com.belvitec.nowplay.sdk.logs.StorageManagerImpl;
import com.belvitec.nowplay.sdk.logs.TransManager;
import com.belvitec.nowplay.sdk.mission.MissionManager;
import com.belvitec.nowplay.sdk.mission.MissionManagerImpl;
import com.belvitec.nowplay.sdk.service.NowplayBackgroundService;
import com.belvitec.nowplay.sdk.ui.UIManager;
import com.belvitec.nowplay.sdk.ui.UIManagerImpl;

public class Nowplay {
	public static boolean DEBUG = false;
    public static boolean BACKGROUND_TRACKING = true;
	private static boolean UIENABLED = true;
	/**
	 * Starts as NONE. It becomes FOREGROUND in resume and in connect's already-connected branch,
	 * BACKGROUND in pause and NONE in stop, and is read through the synchronized Status().
	 */
	private static Status STATUS = Status.NONE;
	public static String NP_SCAN_UUIDs = "";
    public static boolean isConnection = false;
    /**
     * Non-null only between _startBackgroundService and _stopBackgroundService, so it records
     * whether this class has started the service.
     */
    private static Intent backgroundService;
    public static String version = "1.0";

    /**
     * When true, a successful connection skips resume and the service start but still notifies the
     * listeners.
     */
    public static boolean isBackground = false;
    public static boolean isNowplayUI = true;
    public static int nowplayUIMode = UIManager.UI_FLOATING_MODE;
    /**
     * Kept equal to BACKGROUND_TRACKING by setBackgroundTracking; disconnect reads
     * BACKGROUND_TRACKING.
     */
    public static boolean isBackgroundTracking = true;

    private static Context mContext;

    /**
     * Built when the class loads and shared by every call; they get a Context only through connect
     * or setContext.
     */
    private static final ConnectionManager connectionManager = new ConnectionManagerImpl();
    private static final StorageManager storageManager = new StorageManagerImpl();

    public final static BeaconManager beaconManager  = new BeaonManagerImpl();
    public final static ActivityManager   activityManager = new ActivityManagerImpl();
    public final static LocalActivityManager   localActivityManager = new LocalActivityManagerImpl();
    /**
     * Comes from getInstance rather than new, so other code calling getInstance gets this same UI
     * manager.
     */
    public final static UIManager uiManager = UIManagerImpl.getInstance();

    public final static MissionManager missionManager = new MissionManagerImpl();
    /**
     *  Thise methods is Connection
     */
    public static void connect(Context context, String appKey, String userId) {
        // Shorter overloads pass null for the listeners they omit, which the full overload treats
        // as "no callback".
        connect(context,appKey,userId,null,null);
    }

    public static void connect(Context context, String appKey, String userId, NowplayConnectionListner listner) {
        connect(context,appKey,userId,listner,null);
    }

    /**
     * With a null context nothing happens at all: no manager is touched and no listener is called.
     */
    public static void connect(Context context, final String appKey, final String userId, final NowplayConnectionListner connectionListner, final NowplayBeaconListner beaconListner) {
        if(context != null)  {
            // Each manager must hold the context before the branches below, because the success
            // path and scanning use them straight away.
            mContext = context;
            beaconManager.setContext(mContext);
            activityManager.setContext(mContext);
            localActivityManager.setContext(mContext);
            connectionManager.setContext(mContext);
            storageManager.setContext(mContext);
            uiManager.setContext(mContext);
            missionManager.setContext(mContext);

            // Already connected: no network call is made and onSuccess runs synchronously. resume
            // is not called, so the UI, beacon mode and openApp log are left as they were.
            if(isConnection) {
                isBackground = false;
                STATUS = Status.FOREGROUND;
                if(connectionListner != null)
                    connectionListner.onSuccess();
                if(beaconListner != null)
                    beaconManager.scanStart(beaconListner);
            } else {
                // Without a network the connection manager is never asked, and the caller gets
                // error code 999 right away.
                if(NowplayUtil.isNetwork(context)) {
                    connectionManager.onConnection(appKey, userId, new NowplayConnectionListner() {
                        @Override
                        public void onSuccess() {
                            // Foreground state comes first so the UI is shown before the service
                            // is started and the caller hears of success.
                            if(!isBackground) {
                                resume();
                                _startBackgroundService();
                            }
                            if(connectionListner != null)
                                connectionListner.onSuccess();
                            // Scanning starts only after a successful connection; on failure the
                            // beacon listener is never used.
                            if(beaconListner != null)
                                beaconManager.scanStart(beaconListner);
                        }

                        @Override
                        public void onFailure(NowplayError error) {
                            if(connectionListner != null)
                                connectionListner.onFailure(error);
                        }
                    });
                } else {
                    if(connectionListner != null)
                        connectionListner.onFailure(new NowplayError(999,"Network is not connection"));
                }
            }
        }
    }

    private static void _startBackgroundService() {
        // The null check means repeated connects or disconnects start the service at most once
        // until it is stopped.
        if(backgroundService == null) {
            backgroundService = new Intent(mContext, NowplayBackgroundService.class);
            // The extra is passed as the string "false", not a boolean.
            backgroundService.putExtra("isBackgroundReceiver", "false");
            mContext.startService(backgroundService);
        }

    }

    private static void _stopBackgroundService() {
        if(backgroundService != null) {
            mContext.stopService(backgroundService);
            backgroundService = null;
        }
    }

    public static void disconnect() {
        // With tracking on, disconnect keeps or starts the service so tracking goes on after the
        // UI is removed; otherwise the service is stopped.
        if(Nowplay.BACKGROUND_TRACKING)
            _startBackgroundService();
        else
            _stopBackgroundService();

        uiManager.removeUIView();
        connectionManager.onDisConnection();
    }

    public static void setBackgroundTracking(Boolean s) {
        // Sets both flags in one chained assignment; s is unboxed, so a null argument throws
        // NullPointerException.
        Nowplay.isBackgroundTracking = Nowplay.BACKGROUND_TRACKING = s;
    }

    public static void setIsNowplayUI(Boolean s) {
        Nowplay.isNowplayUI = s;
    }

    public static void setNowplayUIMode(int m) {
        Nowplay.nowplayUIMode = m;
    }

    public static void setContext(Context context) {
        mContext = context;
        beaconManager.setContext(mContext);
        activityManager.setContext(mContext);
        localActivityManager.setContext(mContext);
        connectionManager.setContext(mContext);
        storageManager.setContext(mContext);
        uiManager.setContext(mContext);
    }

	/**
	 * Hides the UI, switches beacon handling to background mode and logs closeApp with the beacon
	 * currently entered.
	 */
	public static void pause() {
        STATUS = Status.BACKGROUND;
		uiManager.hideNowplayUI();
        uiManager.isShow(false);
        beaconManager.runBackground(true);
        storageManager.writeLog("closeApp", beaconManager.getEnterBeacon(), "", "", "", 200);
	}

	/**
	 * Unlike pause, it leaves the UI and beacon mode as they are and only resets the status and
	 * writes the log.
	 */
	public static void stop() {
		STATUS = Status.NONE;
        storageManager.writeLog("closeApp", beaconManager.getEnterBeacon(), "", "", "", 200);
	}
	
	public static void resume() {
		STATUS = Status.FOREGROUND;

        // The UI is shown only while UIENABLED is true; beacon mode and the openApp log follow
        // either way.
        if(UIENABLED()){
            uiManager.isShow(true);
            uiManager.showNowplayUI();
        }

        beaconManager.runBackground(false);
        storageManager.writeLog("openApp", beaconManager.getEnterBeacon(), "", "", "", 200);

	}

    public static void setConfigXML(Context context, String xmlFile) {
        // Looks up res/xml/<xmlFile> in the app's own package; for example "nowplay_config" maps
        // to res/xml/nowplay_config.xml. An unknown name gives 0 and the call does nothing.
        int xmlIdentifier = context.getResources().getIdentifier(xmlFile, "xml", context.getPackageName());

        if (xmlIdentifier != 0) {
            XmlResourceParser parser = context.getResources().getXml(xmlIdentifier);

            NowplayCustomConfig.setCustomConfig(context, parser);
            // The parser is closed only after setCustomConfig returns.
            parser.close();
        }
    }

    public static void transTest() {
        // A new TransManager is made for each call and given the current mContext.
        TransManager tran = new TransManager();
        tran.setContext(mContext);
        tran.transTest();
    }

    public static synchronized boolean UIENABLED() {
        return UIENABLED;
    }

    public static void setUIENABLED(boolean SETVALUE) {
        UIENABLED = SETVALUE;
    }

    public static synchronized Status Status() {
        return STATUS;
    }
}
