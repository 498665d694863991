/*
 * Starts NowplayBackgroundService when a broadcast with the NP.ACTION.BACKGROUND.START action
 * arrives; every other action is ignored.
 */
package com.belvitec.nowplay.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NowplayBackgroundReceiver extends BroadcastReceiver{

	public static final String NP_BACKGROUND_ACTION = "NP.ACTION.BACKGROUND.START";

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(NP_BACKGROUND_ACTION)){
			Intent startIntent = new Intent(context, NowplayBackgroundService.class);
			// The marker is the String "true", not a boolean, so the service must read it with
			// getStringExtra.
			startIntent.putExtra("isBackgroundReceiver", "true");
	        context.startService(startIntent);
		}
	}
}
