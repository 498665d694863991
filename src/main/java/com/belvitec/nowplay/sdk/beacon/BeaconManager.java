/*
 * Contract for starting and stopping beacon scans and for reading the entered beacon. The MSG_
 * codes are Message.what values: BeaconScanService handles 1, 2, 5, 6 and 7 and sends back 3, 4
 * and 8.
 */
package com.belvitec.nowplay.sdk.beacon;

import android.content.Context;

public interface BeaconManager {
    int MSG_START_RANGING = 0x01;
    int MSG_STOP_RANGING = 0x02;
    int MSG_ENTER_SPOT = 0x03;
    int MSG_EXIT_SPOT = 0x04;
    int MSG_BACK_START_RANGING = 0x05;
    int MSG_START_EDDYSTONE_RANGING = 0x06;
    int MSG_STOP_EDDYSTONE_RANGING = 0x07;
    int MSG_UNBIND_SERVICE = 0x08;

    void scanStart();
    void scanStart(NowplayBeaconListner listener);
    void scanStop();
    void runBackground(boolean isbackground);
    NowplayBeacon getEnterBeacon();
    boolean isEnter();
    void setContext(Context context);

}
