/*
 * Bridge that lets Unity code drive the SDK. Each call is forwarded to Nowplay or its managers,
 * and the result is sent back later as a UnityPlayer message. Model objects are turned into JSON
 * with Gson, activity types are sent as JSON array text, and errors as the error message. The
 * mission, reward and activity calls all report through the same "_OnSuccess" and "_OnError"
 * names, so the Unity side cannot tell apart overlapping requests. The local-activity methods
 * return their results directly. setContext and setUnityResponder are expected before connect.
 */
package com.belvitec.nowplay.sdk;

import android.content.Context;

import com.google.gson.Gson;
import com.belvitec.nowplay.sdk.activity.NowplayActivityListner;
import com.belvitec.nowplay.sdk.beacon.NowplayBeacon;
import com.belvitec.nowplay.sdk.beacon.NowplayBeaconListner;
import com.belvitec.nowplay.sdk.connect.NowplayConnectionListner;
import com.belvitec.nowplay.sdk.mission.Coupons;
import com.belvitec.nowplay.sdk.mission.Missions;
import com.belvitec.nowplay.sdk.mission.MissionManager;
import com.belvitec.nowplay.sdk.mission.NowplayMissionListner;
import com.belvitec.nowplay.sdk.mission.Result;
import com.belvitec.nowplay.sdk.model.Mission;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridge for Unity. Every result is sent with UnitySendMessage to the GameObject named by
 * responder. While responder is null, results are dropped.
 */
public class NowplayUnity {
    private static NowplayUnity instance = null;
    private Context context = null;
    private String responder = null;

    public NowplayUnity() {
        // Each constructor call replaces the static instance, so instance() returns the most
        // recently created object.
        instance = this;
    }

    public static NowplayUnity instance() {
        if (instance == null) {
            instance = new NowplayUnity();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setUnityResponder(String responder) {
        this.responder = responder;
    }

    public void connect(String appKey, String userId) {
        // No beacon listener is passed, so beacons are reported only after onScanStart is called.
        Nowplay.connect(this.context, appKey, userId, new NowplayConnectionListner() {
            @Override
            public void onSuccess() {
                if(responder!=null) {
                    UnityPlayer.UnitySendMessage(responder,"_OnConnctionSuccess","");
                }
            }

            @Override
            public void onFailure(NowplayError error) {
                if(responder!=null) {
                    UnityPlayer.UnitySendMessage(responder,"_OnConnctionFailure",error.getErrorMessage());
                }
            }
        });
    }

    public void disConnect() {
        Nowplay.disconnect();
    }

    public void onScanStart() {
        Nowplay.beaconManager.scanStart(new NowplayBeaconListner() {
            @Override
            public void onEnter(NowplayBeacon beacon) {
                if(responder!=null) {
                    // The beacon is sent as the text from jsonString, one message per enter or
                    // exit.
                    UnityPlayer.UnitySendMessage(responder,"_OnBeaconEnter",beacon.jsonString());
                }
            }

            @Override
            public void onExit(NowplayBeacon beacon) {
                if(responder!=null) {
                    UnityPlayer.UnitySendMessage(responder,"_OnBeaconExit",beacon.jsonString());
                }
            }
        });
    }

    public void onScanStop() {
        Nowplay.beaconManager.scanStop();
    }

    //Mission.
    public void getCurrentMission() {
        Nowplay.missionManager.getCurrent(new NowplayMissionListner() {
            @Override
            public void onSuccess(Object data) {
                if(responder!=null) {
                    // null data is sent as an empty string; otherwise it is cast to Mission and
                    // serialised, and a different type would throw ClassCastException.
                    if(data!=null) {
                        Mission m = (Mission)data;
                        UnityPlayer.UnitySendMessage(responder, "_OnSuccess", new Gson().toJson(m));
                    } else {
                        UnityPlayer.UnitySendMessage(responder,"_OnSuccess","");
                    }
                }
            }

            @Override
            public void onError(NowplayError error) {
                if(responder!=null) {
                    UnityPlayer.UnitySendMessage(responder,"_OnError",error.getErrorMessage());
                }
            }
        });
    }

    public void getResultMissions() {
        // With no entered beacon nothing is requested and no message is ever sent back. Otherwise
        // the entered beacon's group id picks the result missions.
        if(Nowplay.beaconManager.getEnterBeacon() != null)
            Nowplay.missionManager.getResultWithBeaconGroupId(Nowplay.beaconManager.getEnterBeacon().getGroupID(),new NowplayMissionListner() {
                @Override
                public void onSuccess(Object data) {
                    if(responder!=null) {
                        if(data!=null) {
                            Missions ms = (Missions)data;
                            UnityPlayer.UnitySendMessage(responder,"_OnSuccess",new Gson().toJson(ms));
                        } else {
                            UnityPlayer.UnitySendMessage(responder,"_OnSuccess","");
                        }
                    }
                }

                @Override
                public void onError(NowplayError error) {
                    if(responder!=null) {
                        UnityPlayer.UnitySendMessage(responder,"_OnError",error.getErrorMessage());
                    }
                }
            });
    }

    public void postResultMission(Object missionInput) {
        // missionInput is handed to the mission manager unchanged; the reply is serialised as a
        // Result.
        Nowplay.missionManager.postResult(missionInput, new NowplayMissionListner() {
            @Override
            public void onSuccess(Object data) {
                if(responder!=null) {
                    if(data!=null) {
                        Result r = (Result)data;
                        UnityPlayer.UnitySendMessage(responder,"_OnSuccess",new Gson().toJson(r));
                    } else {
                        UnityPlayer.UnitySendMessage(responder,"_OnSuccess","");
                    }
                }
            }

            @Override
            public void onError(NowplayError error) {
                if(responder!=null) {
                    UnityPlayer.UnitySendMessage(responder,"_OnError",error.getErrorMessage());
                }
            }
        });
    }

    public void getUserCoupons() {
        // Asks only for coupon rewards, so a non-null reply is cast to Coupons.
        Nowplay.missionManager.getRewards(MissionManager.REWARD_TYPE_COUPON, new NowplayMissionListner() {
            @Override
            public void onSuccess(Object data) {
                if(responder!=null) {
                    if(data!=null) {
                        Coupons cs = (Coupons)data;
                        UnityPlayer.UnitySendMessage(responder,"_OnSuccess",new Gson().toJson(cs));
                    } else {
                        UnityPlayer.UnitySendMessage(responder,"_OnSuccess","");
                    }
                }
            }

            @Override
            public void onError(NowplayError error) {
                if(responder!=null) {
                    UnityPlayer.UnitySendMessage(responder,"_OnError",error.getErrorMessage());
                }
            }
        });
    }

    public void getActivityTypes() {
        Nowplay.activityManager.getTypes(new NowplayActivityListner() {
            @Override
            public void onSuccess(Object data) {
                if(responder!=null) {
                    if(data!=null) {
                        try {
                            // A failed cast is reported as "_OnError" with the exception message
                            // rather than thrown.
                            JSONArray jArray = (JSONArray) data;
                            UnityPlayer.UnitySendMessage(responder, "_OnSuccess", jArray.toString());
                        } catch(Exception e) {
                            UnityPlayer.UnitySendMessage(responder, "_OnError", e.getMessage());
                        }
                    } else {
                        UnityPlayer.UnitySendMessage(responder,"_OnSuccess","");
                    }
                }
            }
            @Override
            public void onError(NowplayError error) {
                if(responder!=null) {
                    UnityPlayer.UnitySendMessage(responder,"_OnError",error.getErrorMessage());
                }
            }
        });
    }

    public void postActivity(int key, String value) {
        try {
            // value must be JSON object text, for example "{\"score\":10}". A parse failure sends
            // "_OnError" and no request is made.
            JSONObject o = new JSONObject(value);
            Nowplay.activityManager.post(key, o, new NowplayActivityListner() {
                @Override
                public void onSuccess(Object data) {
                    if(responder!=null) {
                        // A successful post sends an empty "_OnSuccess"; any reply data is not
                        // forwarded.
                        UnityPlayer.UnitySendMessage(responder,"_OnSuccess","");
                    }
                }

                @Override
                public void onError(NowplayError error) {
                    if(responder!=null) {
                        UnityPlayer.UnitySendMessage(responder,"_OnError",error.getErrorMessage());
                    }
                }
            });
        } catch(Exception e) {
            if(responder!=null) {
                UnityPlayer.UnitySendMessage(responder, "_OnError", e.getMessage());
            }
        }
    }

    //LocalActivity
    public String getLocalActivityToString(String key) {
        // Returns synchronously; unlike the methods above, no Unity message is sent.
        return Nowplay.localActivityManager.get(key);
    }

    public boolean setLocalActivity(String key, String value){
        return Nowplay.localActivityManager.set(key, value);
    }

    public int addLocalActivity(String key, int value) {
        // Returns the local activity manager's int result directly to the caller.
        return Nowplay.localActivityManager.add(key, value);
    }
}
