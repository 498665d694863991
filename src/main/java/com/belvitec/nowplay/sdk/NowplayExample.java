/*
 * Sample client that connects through Nowplay and, once connected, starts a beacon scan that logs
 * the key of each beacon entered or left, with toasts for the connection result. Calls go through
 * instance(). setContext must come before connect or showMessage, because the toasts and the
 * connection use that context.
 */
package com.belvitec.nowplay.sdk;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.belvitec.nowplay.sdk.beacon.NowplayBeacon;
import com.belvitec.nowplay.sdk.beacon.NowplayBeaconListner;
import com.belvitec.nowplay.sdk.connect.NowplayConnectionListner;

public class NowplayExample {
    private static NowplayExample instance = null;
    private Context context;

    public NowplayExample() {
        // Each constructor call replaces the static instance, so instance() returns the most
        // recently created object.
        instance = this;
    }

    public static NowplayExample instance() {
        if (instance == null) {
            instance = new NowplayExample();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void showMessage(String msg) {
        Toast.makeText(this.context, msg, Toast.LENGTH_SHORT).show();
    }

    public void connect(String appKey, String userId) {
        // Uses the four-argument connect, so no beacon listener goes to Nowplay.connect; scanning
        // is started by hand in onSuccess.
        Nowplay.connect(this.context, appKey, userId, new NowplayConnectionListner() {
            @Override
            public void onSuccess() {
                Toast.makeText(context,"Nowplay Connection Success",Toast.LENGTH_SHORT).show();
                Nowplay.beaconManager.scanStart(new NowplayBeaconListner() {
                    @Override
                    public void onEnter(NowplayBeacon beacon) {
                        Log.d("debug", "### beacon : " + beacon.getKey());
                    }

                    @Override
                    public void onExit(NowplayBeacon beacon) {
                        Log.d("debug", "### beacon : " + beacon.getKey());
                    }
                });
            }

            @Override
            public void onFailure(NowplayError error) {
                Toast.makeText(context,"Nowplay Connection Error : " + error.getErrorMessage(),Toast.LENGTH_SHORT).show();
            }
        });
    }

}
