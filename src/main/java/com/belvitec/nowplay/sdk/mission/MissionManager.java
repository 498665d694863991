/*
 * Declares the mission API. Each request method takes a NowplayMissionListner that receives its
 * outcome through onSuccess or onError, and setContext supplies the Android Context. Only the
 * signatures are defined here, so all behaviour comes from an implementing class.
 */
package com.belvitec.nowplay.sdk.mission;

import android.content.Context;

public interface MissionManager {

	public static int REWARD_TYPE_COUPON = 1;

	public void getMissions(NowplayMissionListner listner);
	public void getResultWithBeaconGroupId(int beaconGroupId,NowplayMissionListner listner);
	public void getWithBeaconGroupID(int beaconGroupId,NowplayMissionListner listner);
	public void getCurrent(NowplayMissionListner listner);
	public void getCurrentWithBeaconGroupID(int beaconGroupId,NowplayMissionListner listner);
	public void getWithCampainID(int campaignId,NowplayMissionListner listner);
	public void postResult(Object result,NowplayMissionListner listner);
	public void postResult(int missionId,Object result,NowplayMissionListner listner);
	public void getRewards(int rewardType,NowplayMissionListner listner);
	public void setContext(Context context);



}
