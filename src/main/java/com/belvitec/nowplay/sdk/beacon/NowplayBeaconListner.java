/*
 * Callback contract through which the beacon manager reports entering and leaving a beacon.
 */
package com.belvitec.nowplay.sdk.beacon;

public interface NowplayBeaconListner
{
	public abstract void onEnter(NowplayBeacon beacon);
	public abstract void onExit(NowplayBeacon beacon);
}
