package com.belvitec.nowplay.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belvitec.nowplay.sdk.Nowplay;
import com.belvitec.nowplay.sdk.NowplayError;
import com.belvitec.nowplay.sdk.NowplayPreference;
import com.belvitec.nowplay.sdk.connect.NowplayConnectionListner;

/**
 * Keeps beacon tracking going while the app is in the background. Nowplay starts it after a
 * connect with isBackgroundReceiver "false" (scanning already runs, bound through the application
 * context). NowplayBackgroundReceiver starts it with "true" when the app is not running: the SDK
 * is then marked as in the background and connects again with the app key and user name the last
 * successful connect stored, through Nowplay.connect so the key check still applies, and scanning
 * starts on success.
 */
public class NowplayBackgroundService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "true".equals(intent.getStringExtra("isBackgroundReceiver"))) {
            Nowplay.isBackground = true;

            NowplayPreference pref = new NowplayPreference(this);
            Nowplay.connect(this, pref.getValue("appkey", ""), pref.getValue("userName", ""), new NowplayConnectionListner() {
                @Override
                public void onSuccess() {
                    Nowplay.beaconManager.scanStart();
                }

                @Override
                public void onFailure(NowplayError error) {
                    stopSelf();
                }
            });
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
