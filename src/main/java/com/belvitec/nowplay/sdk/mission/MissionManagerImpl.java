/*
 * Fetches missions, the current mission, mission results and coupon rewards from the server
 * through RestClient, and posts a mission result once a local condition check passes. Each request
 * first checks Nowplay.isConnection, builds a client from the stored "authToken" and "appkey"
 * preferences, decrypts the response data with NowplayUtil.DecryptResponse, parses it with Gson
 * and reports to a NowplayMissionListner, while errors are also written through
 * storageManager.writeLog. The beacon-based calls take the group ID of the beacon that
 * Nowplay.beaconManager reports as entered. setContext must run before any request, because pref
 * is only created there. postResult(value) chains getCurrentWithBeaconGroupID into
 * postResult(missionId, value).
 */
package com.belvitec.nowplay.sdk.mission;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.belvitec.nowplay.sdk.Nowplay;
import com.belvitec.nowplay.sdk.NowplayError;
import com.belvitec.nowplay.sdk.NowplayPreference;
import com.belvitec.nowplay.sdk.NowplayUtil;
import com.belvitec.nowplay.sdk.api.DataResult;
import com.belvitec.nowplay.sdk.api.RestClient;
import com.belvitec.nowplay.sdk.logs.StorageManager;
import com.belvitec.nowplay.sdk.logs.StorageManagerImpl;
import com.belvitec.nowplay.sdk.model.Mission;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Holds no request state between calls, so each public method is one independent asynchronous
 * request whose outcome goes only to the listener passed in.
 */
public class MissionManagerImpl implements MissionManager {

    /**
     * Set by setContext and used to create pref.
     */
    private Context mContext;
    /**
     * Created with the instance, but it only receives its context in setContext, so logging before
     * that call runs without one.
     */
    private StorageManager storageManager = new StorageManagerImpl();
    /**
     * Null until setContext runs; every request reads the token and app key from it, so a call
     * made earlier fails with a NullPointerException before any request is sent.
     */
    private NowplayPreference pref;

    @Override
    public void setContext(Context context) {
        // All three assignments share the same context, so the preferences and the log storage
        // always belong to the same application.
        this.mContext = context;
        pref = new NowplayPreference(mContext);
        this.storageManager.setContext(context);
    }

    @Override
    public void getWithCampainID(int campainId, final NowplayMissionListner listner) {
        // Without a connection no client is built and the listener gets error code 0 at once.
        if(Nowplay.isConnection) {
            // The client is built fresh for each call from the stored token and app key, with ""
            // used when either preference is missing.
            RestClient.getClient(pref.getValue("authToken", ""), pref.getValue("appkey", "")).getMissionsWithCampainId(campainId, new Callback<DataResult>() {
                @Override
                public void success(DataResult result, Response response) {
                    // The status carried inside the response body drives all decisions below, not
                    // only the HTTP status of the Retrofit response.
                    if (Nowplay.DEBUG) Log.d("debug", "result : " + result.getStatus());
                    if (Nowplay.DEBUG) Log.d("debug", "result : " + result.getError());
                    if (Nowplay.DEBUG) Log.d("debug", "result : " + result.getData());
                    // Runs the decryption a second time only so the plain text can be logged, and
                    // only when DEBUG is on.
                    if (Nowplay.DEBUG) Log.d("debug", "result data : " + NowplayUtil.DecryptResponse(result.getData()));

                    // Success needs both a body status of 200 and non-empty data; a body status of
                    // 404 inside an HTTP 200 response, for example, goes to the error branch.
                    if (result.getStatus() == 200 &&
                            !result.getData().equals("")){
                        try {
                            String data = NowplayUtil.DecryptResponse(result.getData());
                            // A decrypted text of "null" or "" means there are no missions, which
                            // is reported as onSuccess(null) rather than as an error.
                            if(data != null && !data.equals("null") && !data.equals("")) {
                                // The payload becomes the value of a "missions" key, so a payload
                                // of [a,b] is parsed as {"missions":[a,b]} into a Missions object.
                                data = "{\"missions\":" + data + "}";

                                Missions missions = new Gson().fromJson(data, Missions.class);
                                if (listner != null) listner.onSuccess(missions);
                            }
                            else {
                                if (listner != null) listner.onSuccess(null);
                            }
                        } catch (Exception e) {
                            // Covers both decryption and Gson failures; the log entry and the
                            // NowplayError reuse the body status, here usually 200.
                            storageManager.writeLog("error", null, "MissionManagerError", e.getMessage(), "error", result.getStatus());
                            if (listner != null) listner.onError(new NowplayError(result.getStatus(), e.getMessage()));
                        }

                    }
                    else {
                        // The log records result.getMessage(), while the listener receives
                        // result.getError(), so the two may carry different texts.
                        storageManager.writeLog("error", null, "MissionManagerError", result.getMessage(), "error", result.getStatus());
                        if(listner != null) listner.onError(new NowplayError(result.getStatus(), result.getError()));
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // The error status is read from the Retrofit response and used both in the log
                    // entry and as the NowplayError code; with no response (the server unreachable) it is 0.
                    int status = error.getResponse() != null ? error.getResponse().getStatus() : 0;
                    storageManager.writeLog("error", null, "MissionManagerError", error.getMessage(), "error", status);
                    listner.onError(new NowplayError(status, error.getMessage()));
                }
            });
        }
        else {
            // Error code 0 marks a local check that failed before any request was sent.
            if(listner != null) listner.onError(new NowplayError(0, "NOWPLAY 서비스에 연결되어있지 않습니다."));
        }
    }

    /**
     * Needs an entered beacon and forwards its group ID to getWithBeaconGroupID, which checks the
     * connection once more.
     */
    @Override
    public void getMissions(final NowplayMissionListner listner) {
        if(Nowplay.isConnection) {
            if(Nowplay.beaconManager.isEnter()){
                int beaconGroupId = Nowplay.beaconManager.getEnterBeacon().getGroupID();
                getWithBeaconGroupID(beaconGroupId, listner);
            }
            else {
                // With a connection but no entered beacon the listener gets error code 0 and no
                // request is made.
                if(listner != null) listner.onError(new NowplayError(0, "NOWPLAY Beacon에 입장되어있지 않습니다."));
            }
        }
        else {
            if(listner != null) listner.onError(new NowplayError(0, "NOWPLAY 서비스에 연결되어있지 않습니다."));
        }
    }

    /**
     * Follows the same decrypt, wrap and parse steps as getWithCampainID, against the beacon-group
     * endpoint.
     */
    @Override
    public void getWithBeaconGroupID(int beaconGroupId, final NowplayMissionListner listner) {
        if(Nowplay.isConnection) {
            RestClient.getClient(pref.getValue("authToken", ""), pref.getValue("appkey", "")).getMissionsWithBeaconGroupId(beaconGroupId, new Callback<DataResult>() {
                @Override
                public void success(DataResult result, Response response) {
                    if (Nowplay.DEBUG) Log.d("debug", "result : " + result.getStatus());
                    if (Nowplay.DEBUG) Log.d("debug", "result : " + result.getError());
                    if (Nowplay.DEBUG) Log.d("debug", "result : " + result.getData());
                    if (Nowplay.DEBUG) Log.d("debug", "result data : " + NowplayUtil.DecryptResponse(result.getData()));

                    if (result.getStatus() == 200 &&
                            !result.getData().equals("")){
                        try {
                            String data = NowplayUtil.DecryptResponse(result.getData());
                            if(data != null && !data.equals("null") && !data.equals("")) {
                                data = "{\"missions\":" + data + "}";

                                Missions missions = new Gson().fromJson(data, Missions.class);
                                if (listner != null) listner.onSuccess(missions);
                            }
                            else {
                                if (listner != null) listner.onSuccess(null);
                            }
                        } catch (Exception e) {
                            storageManager.writeLog("error", null, "MissionManagerError", e.getMessage(), "error", result.getStatus());
                            if (listner != null) listner.onError(new NowplayError(result.getStatus(), e.getMessage()));
                        }

                    }
                    else {
                        storageManager.writeLog("error", null, "MissionManagerError", result.getMessage(), "error", result.getStatus());
                        if(listner != null) listner.onError(new NowplayError(result.getStatus(), result.getError()));
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // A missing response, such as a network failure, gives status 0, so listeners
                    // cannot tell it apart from the local errors sent with code 0.
                    int status = error.getResponse() != null ? error.getResponse().getStatus() : 0;
                    storageManager.writeLog("error", null, "MissionManagerError", error.getMessage(), "error", status);
                    if(listner != null) listner.onError(new NowplayError(status, error.getMessage()));
                }
            });
        }
        else {
            if(listner != null) listner.onError(new NowplayError(0, "NOWPLAY 서비스에 연결되어있지 않습니다."));
        }
    }

    /**
     * The beacon-based form of getCurrentWithBeaconGroupID, with the same connection and beacon
     * checks as getMissions.
     */
    @Override
    public void getCurrent(final NowplayMissionListner listner) {
        if(Nowplay.isConnection) {
            if(Nowplay.beaconManager.isEnter()){
                int beaconGroupId = Nowplay.beaconManager.getEnterBeacon().getGroupID();
                getCurrentWithBeaconGroupID(beaconGroupId, listner);
            }
            else {
                if(listner != null) listner.onError(new NowplayError(0, "NOWPLAY Beacon에 입장되어있지 않습니다."));
            }
        }
        else {
            if(listner != null) listner.onError(new NowplayError(0, "NOWPLAY 서비스에 연결되어있지 않습니다."));
        }
    }

    /**
     * Returns at most one Mission; postResult(value) depends on it to find the mission ID.
     */
    @Override
    public void getCurrentWithBeaconGroupID(int beaconGroupId, final NowplayMissionListner listner) {
        if(Nowplay.isConnection) {
            RestClient.getClient(pref.getValue("authToken", ""), pref.getValue("appkey", "")).getMissionsCurrentWithBeaconGroupId(beaconGroupId, new Callback<DataResult>() {
                @Override
                public void success(DataResult result, Response response) {
                    if (Nowplay.DEBUG) Log.d("debug", "result : " + result.getStatus());
                    if (Nowplay.DEBUG) Log.d("debug", "result : " + result.getError());
                    if (Nowplay.DEBUG) Log.d("debug", "result : " + result.getData());
                    if (Nowplay.DEBUG) Log.d("debug", "result data : " + NowplayUtil.DecryptResponse(result.getData()));

                    if (result.getStatus() == 200 &&
                            !result.getData().equals("")){
                        try {
                            String data = NowplayUtil.DecryptResponse(result.getData());
                            // No "missions" wrapping here: the decrypted payload is parsed
                            // directly as a single Mission object.
                            if(data != null && !data.equals("null") && !data.equals("")) {

                                Mission mission = new Gson().fromJson(data, Mission.class);
                                // The listener receives a Mission, which the cast in
                                // postResult(value) relies on.
                                if (listner != null) listner.onSuccess(mission);
                            }
                            else {
                                if (listner != null) listner.onSuccess(null);
                            }
                        } catch (Exception e) {
                            storageManager.writeLog("error", null, "MissionManagerError", e.getMessage(), "error", result.getStatus());
                            if (listner != null) listner.onError(new NowplayError(result.getStatus(), e.getMessage()));
                        }

                    }
                    else {
                        storageManager.writeLog("error", null, "MissionManagerError", result.getMessage(), "error", result.getStatus());
                        if(listner != null) listner.onError(new NowplayError(result.getStatus(), result.getError()));
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    int status = error.getResponse() != null ? error.getResponse().getStatus() : 0;
                    storageManager.writeLog("error", null, "MissionManagerError", error.getMessage(), "error", status);
                    if(listner != null) listner.onError(new NowplayError(status, error.getMessage()));
                }
            });
        }
        else {
            if(listner != null) listner.onError(new NowplayError(0, "NOWPLAY 서비스에 연결되어있지 않습니다."));
        }
    }

    /**
     * Fetches results for a beacon group and parses them into Missions with the same wrapping used
     * for mission lists.
     */
    @Override
    public void getResultWithBeaconGroupId(int beaconGroupId, final NowplayMissionListner listner) {
        if(Nowplay.isConnection) {
            RestClient.getClient(pref.getValue("authToken", ""), pref.getValue("appkey", "")).getMissionResultWithBeaconGroupId(beaconGroupId, new Callback<DataResult>() {
                @Override
                public void success(DataResult result, Response response) {
                    if (Nowplay.DEBUG) Log.d("debug", "result : " + result.getStatus());
                    if (Nowplay.DEBUG) Log.d("debug", "result : " + result.getError());
                    if (Nowplay.DEBUG) Log.d("debug", "result : " + result.getData());
                    if (Nowplay.DEBUG) Log.d("debug", "result data : " + NowplayUtil.DecryptResponse(result.getData()));

                    if (result.getStatus() == 200 &&
                            !result.getData().equals("")){
                        try {
                            String data = NowplayUtil.DecryptResponse(result.getData());
                            if(data != null && !data.equals("null") && !data.equals("")) {
                                data = "{\"missions\":" + data + "}";

                                Missions missions = new Gson().fromJson(data, Missions.class);
                                if (listner != null) listner.onSuccess(missions);
                            }
                            else {
                                if (listner != null) listner.onSuccess(null);
                            }
                        } catch (Exception e) {
                            storageManager.writeLog("error", null, "MissionManagerError", e.getMessage(), "error", result.getStatus());
                            if (listner != null) listner.onError(new NowplayError(result.getStatus(), e.getMessage()));
                        }

                    }
                    else {
                        storageManager.writeLog("error", null, "MissionManagerError", result.getMessage(), "error", result.getStatus());
                        if(listner != null) listner.onError(new NowplayError(result.getStatus(), result.getError()));
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    int status = error.getResponse() != null ? error.getResponse().getStatus() : 0;
                    storageManager.writeLog("error", null, "MissionManagerError", error.getMessage(), "error", status);
                    if(listner != null) listner.onError(new NowplayError(status, error.getMessage()));
                }
            });
        }
        else {
            if(listner != null) listner.onError(new NowplayError(0, "NOWPLAY 서비스에 연결되어있지 않습니다."));
        }
    }

    /**
     * Runs in two steps: it first asks the server for the current mission of the entered beacon
     * group, then posts value for that mission's ID.
     */
    @Override
    public void postResult(final Object value, final NowplayMissionListner listner) {
        // This check comes before the beacon check, so without a connection the beacon state is
        // never read.
        if(!Nowplay.isConnection) {
            if(listner != null) listner.onError(new NowplayError(0, "NOWPLAY 서비스에 연결되어있지 않습니다."));
            return;
        }

        if(Nowplay.beaconManager.isEnter()){
            int beaconGroupId = Nowplay.beaconManager.getEnterBeacon().getGroupID();
            getCurrentWithBeaconGroupID(beaconGroupId, new NowplayMissionListner() {
                @Override
                public void onSuccess(Object resultObj) {
                    // Stays 0 when no current mission is returned; a missionId of 0 or below
                    // posts nothing and the listener receives null.
                    int missionId = 0;
                    try {
                        if (resultObj != null) {
                            // A result that is not a Mission throws a ClassCastException here,
                            // which the catch turns into error code 999.
                            Mission mission = (Mission) resultObj;
                            missionId = mission.getId();
                        }
                    } catch (Exception e) {
                        Log.e("debug", "error : " + e.getMessage());
                        // Code 999 sets this local cast failure apart from server statuses and
                        // from the code-0 checks.
                        if(listner != null) listner.onError(new NowplayError(999, e.getMessage()));
                        return;
                    }
                    if(missionId > 0) {
                        // The int first argument selects the overload that checks the condition
                        // and sends the request; the inner listener only forwards results.
                        postResult(missionId, value, new NowplayMissionListner() {
                            @Override
                            public void onSuccess(Object result) {
                                if(listner != null) listner.onSuccess(result);
                            }

                            @Override
                            public void onError(NowplayError error) {
                                if(listner != null) listner.onError(error);
                            }
                        });
                    }
                    else {
                        if(listner != null) listner.onSuccess(null);
                    }
                }

                @Override
                public void onError(NowplayError error) {
                    // Passes on the code and message of the failed lookup inside a new
                    // NowplayError.
                    if(listner != null) listner.onError(new NowplayError(error.getErrorCode(), error.getErrorMessage()));
                }
            });
        }
        else {
            if(listner != null) listner.onError(new NowplayError(0, "NOWPLAY Beacon에 입장되어있지 않습니다."));
        }
    }

    /**
     * Repeats the connection and beacon checks because it can be called directly, not only from
     * postResult(value).
     */
    @Override
    public void postResult(int missionId, Object value, final NowplayMissionListner listner) {
        if(Nowplay.isConnection) {
            if(Nowplay.beaconManager.isEnter()) {
                // The result is sent for the beacon group entered now, which may differ from the
                // group used to look up missionId.
                int beaconGroupId = Nowplay.beaconManager.getEnterBeacon().getGroupID();
                // The result is posted only when the local condition check passes. Otherwise no
                // request is made, and the listener gets an error.
                if(isMissionSuccess(missionId, value)) {
                    // Sends the raw value object unchanged; the local check only used its
                    // String.valueOf form.
                    RestClient.getClient(pref.getValue("authToken", ""), pref.getValue("appkey", "")).postMissionResult(beaconGroupId, missionId, value, new Callback<DataResult>() {
                                @Override
                                public void success(DataResult result, Response response) {
                                    if (Nowplay.DEBUG)
                                        Log.d("debug", "result : " + result.getStatus());
                                    if (Nowplay.DEBUG) Log.d("debug", "result : " + result.getError());
                                    if (Nowplay.DEBUG) Log.d("debug", "result : " + result.getData());
                                    if (Nowplay.DEBUG)
                                        Log.d("debug", "result data : " + NowplayUtil.DecryptResponse(result.getData()));

                                    if (result.getStatus() == 200 &&
                                            !result.getData().equals("")) {
                                        try {
                                            String data = NowplayUtil.DecryptResponse(result.getData());
                                            if (data != null && !data.equals("null") && !data.equals("")) {

                                                try {
                                                    // The payload is parsed directly as a Result,
                                                    // without a wrapping key.
                                                    Result resultInfo = new Gson().fromJson(data, Result.class);
                                                    // The badge count goes up only when the server
                                                    // reports the mission as successful; a failed
                                                    // mission still reaches onSuccess.
                                                    if (resultInfo != null && resultInfo.getMission_result().is_success())
                                                        addBagdeCount();

                                                    // Only ever stores "false" for "hasCoupon"; a
                                                    // response that does have a coupon leaves the stored
                                                    // value as it was.
                                                    if (!resultInfo.isHas_coupon())
                                                        pref.put("hasCoupon", "false");

                                                    if (listner != null) listner.onSuccess(resultInfo);
                                                }
                                                catch (Exception e) {
                                                    // This inner catch handles parse and badge-update
                                                    // failures, while the outer one handles decryption
                                                    // failures; both log and report the body status.
                                                    storageManager.writeLog("error", null, "MissionManagerError", e.getMessage(), "error", result.getStatus());
                                                    if (listner != null)
                                                        listner.onError(new NowplayError(result.getStatus(), e.getMessage()));
                                                }


                                            } else {
                                                if (listner != null) listner.onSuccess(null);
                                            }
                                        } catch (Exception e) {
                                            storageManager.writeLog("error", null, "MissionManagerError", e.getMessage(), "error", result.getStatus());
                                            if (listner != null)
                                                listner.onError(new NowplayError(result.getStatus(), e.getMessage()));
                                        }

                                    }
                                    else {
                                        // Reached when the body status is not 200 or the data is
                                        // empty, even though the HTTP call itself succeeded.
                                        storageManager.writeLog("error", null, "MissionManagerError", result.getMessage(), "error", result.getStatus());
                                        if (listner != null)
                                            listner.onError(new NowplayError(result.getStatus(), result.getError()));
                                    }
                                }

                                @Override
                                public void failure (RetrofitError error){
                                    int status = error.getResponse() != null ? error.getResponse().getStatus() : 0;
                                    storageManager.writeLog("error", null, "MissionManagerError", error.getMessage(), "error", status);
                                    if (listner != null)
                                        listner.onError(new NowplayError(status, error.getMessage()));
                                }
                            });
                }
                else {
                    // A failed condition check is reported with code 0, so the server never
                    // receives values that do not meet the stored condition.
                    if(listner != null) listner.onError(new NowplayError(0, "NOWPLAY 미션 조건을 만족하지 않습니다."));
                }
            }
            else {
                if(listner != null) listner.onError(new NowplayError(0, "NOWPLAY Beacon에 입장되어있지 않습니다."));
            }
        }
        else {
            if(listner != null) listner.onError(new NowplayError(0, "NOWPLAY 서비스에 연결되어있지 않습니다."));
        }
    }

    /**
     * Only REWARD_TYPE_COUPON is supported; the connection is checked first, so an unsupported
     * type without a connection gets the connection error.
     */
    @Override
    public void getRewards(int rewardType, final NowplayMissionListner listner) {
        if(!Nowplay.isConnection) {
            if(listner != null) listner.onError(new NowplayError(0, "NOWPLAY 서비스에 연결되어있지 않습니다."));
            return;
        }

        // reward type 1: coupons
        if(rewardType == REWARD_TYPE_COUPON) {
            RestClient.getClient(pref.getValue("authToken", ""), pref.getValue("appkey", "")).getRewardCoupons(new Callback<DataResult>() {
                @Override
                public void success(DataResult result, Response response) {
                    if (Nowplay.DEBUG) Log.d("debug", "result : " + result.getStatus());
                    if (Nowplay.DEBUG) Log.d("debug", "result : " + result.getError());
                    if (Nowplay.DEBUG) Log.d("debug", "result : " + result.getData());
                    if (Nowplay.DEBUG) Log.d("debug", "result data : " + NowplayUtil.DecryptResponse(result.getData()));

                    if (result.getStatus() == 200 &&
                            !result.getData().equals("")){
                        try {
                            String data = NowplayUtil.DecryptResponse(result.getData());
                            if(data != null && !data.equals("null") && !data.equals("")) {
                                // The payload is wrapped under "coupons" in a separate string, so
                                // data still holds the unwrapped text for setJson.
                                String couponData = "{\"coupons\":" + data + "}";

                                try {
                                    Coupons coupons = new Gson().fromJson(couponData, Coupons.class);
                                    // Keeps the decrypted text alongside the parsed list, so the
                                    // caller can read the coupon JSON as the server sent it.
                                    coupons.setJson(data);
                                    if (listner != null) listner.onSuccess(coupons);
                                }
                                catch (Exception e) {
                                    // A parse failure here reaches the listener without a log
                                    // entry, unlike the decryption failure caught below.
                                    if (listner != null) listner.onError(new NowplayError(result.getStatus(), e.getMessage()));
                                }


                            }
                            else {
                                if (listner != null) listner.onSuccess(null);
                            }
                        } catch (Exception e) {
                            storageManager.writeLog("error", null, "MissionManagerError", e.getMessage(), "error", result.getStatus());
                            if (listner != null) listner.onError(new NowplayError(result.getStatus(), e.getMessage()));
                        }

                    }
                    else {
                        storageManager.writeLog("error", null, "MissionManagerError", result.getMessage(), "error", result.getStatus());
                        if(listner != null) listner.onError(new NowplayError(result.getStatus(), result.getError()));
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    int status = error.getResponse() != null ? error.getResponse().getStatus() : 0;
                    storageManager.writeLog("error", null, "MissionManagerError", error.getMessage(), "error", status);
                    if(listner != null) listner.onError(new NowplayError(status, error.getMessage()));
                }
            });

        }
        else {
            // Any reward type other than REWARD_TYPE_COUPON gets error code 0 without a request.
            if(listner != null) listner.onError(new NowplayError(0, "NOWPLAY 지원하지 않는 보상 종류입니다."));
        }

    }

    // Checks the reported value against the mission condition stored in the encrypted "infos" preference
    private boolean isMissionSuccess(int missionId, Object value) {
        // Any exception below, such as malformed JSON, a missing key or a number that does not
        // parse, makes the check return false.
        try {
            String infosPref = pref.getValue("infos", "");
            // With no stored conditions every mission fails the check, so postResult sends
            // nothing.
            if (infosPref == null || infosPref.isEmpty()) return false;

            // The decrypted text must be a JSON object whose "missions" object is keyed by mission
            // ID as a string, for example "12" for missionId 12.
            String infos = NowplayUtil.DecryptResponse(infosPref);
            JSONObject infosJson = new JSONObject(infos);
            JSONObject missionsJson = infosJson.getJSONObject("missions");

            // getJSONObject throws when the key is absent, so an unknown missionId ends in the
            // catch and returns false.
            JSONObject missionJson = missionsJson.getJSONObject(String.valueOf(missionId));
            if(missionJson != null) {
                String operator = missionJson.getString("operator");
                String value_type = missionJson.getString("value_type");
                String mission_Value = missionJson.getString("value");
                // The reported value is compared as text, so an Integer 5 becomes "5" and a Float
                // 2.5f becomes "2.5" before any parsing.
                String value_Value = String.valueOf(value);

                // Each operator compares the reported value against the stored value, as the
                // numeric types named by value_type or as text.
                switch (operator) {
                    case "eq":
                        // For "int" both sides go through Integer.valueOf, so a reported "2.5"
                        // throws NumberFormatException and the check returns false.
                        if(value_type.equals("int")) {
                            if(Integer.valueOf(mission_Value).equals(Integer.valueOf(value_Value))) return true;
                        } else if(value_type.equals("float")) {
                            // Float.equals compares exact float values, so stored "1.0" and
                            // reported 1.0f match, while stored "0.1" and reported 0.1000001f do
                            // not.
                            if(Float.valueOf(mission_Value).equals(Float.valueOf(value_Value))) return true;
                        } else if(value_type.equals("string") || value_type.equals("array")) {
                            if(mission_Value.equals(value_Value)) return true;
                        }
                        break;
                    case "ne":
                        if(value_type.equals("int")) {
                            // Passes when the two differ; stored "3" with reported 4 returns true.
                            if(!Integer.valueOf(mission_Value).equals(Integer.valueOf(value_Value))) return true;
                        } else if(value_type.equals("float")) {
                            if(!Float.valueOf(mission_Value).equals(Float.valueOf(value_Value))) return true;
                        } else if(value_type.equals("string") || value_type.equals("array")) {
                            if(!mission_Value.equals(value_Value)) return true;
                        }
                        break;
                    case "in":
                        break;
                    case "nin":
                        break;
                    case "lt":
                        if(value_type.equals("int")) {
                            // The stored value is the bound, so the reported value must be below
                            // it: stored "10" with reported 7 gives 10 > 7, true.
                            if(Integer.valueOf(mission_Value) > Integer.valueOf(value_Value)) return true;
                        } else if(value_type.equals("float")) {
                            if(Float.valueOf(mission_Value) > Float.valueOf(value_Value)) return true;
                        }
                        break;
                    case "lte":
                        if(value_type.equals("int")) {
                            // Stored "10" with reported 10 gives 10 >= 10, so reaching the bound
                            // passes.
                            if(Integer.valueOf(mission_Value) >= Integer.valueOf(value_Value)) return true;
                        } else if(value_type.equals("float")) {
                            if(Float.valueOf(mission_Value) >= Float.valueOf(value_Value)) return true;
                        }
                        break;
                    case "gt":
                        if(value_type.equals("int")) {
                            // The reported value must be above the stored bound: stored "10" with
                            // reported 12 gives 10 < 12, true.
                            if(Integer.valueOf(mission_Value) < Integer.valueOf(value_Value)) return true;
                        } else if(value_type.equals("float")) {
                            if(Float.valueOf(mission_Value) < Float.valueOf(value_Value)) return true;
                        }
                        break;
                    case "gte":
                        if(value_type.equals("int")) {
                            // Stored "10" with reported 10 passes, reported 9 fails.
                            if(Integer.valueOf(mission_Value) <= Integer.valueOf(value_Value)) return true;
                        } else if(value_type.equals("float")) {
                            if(Float.valueOf(mission_Value) <= Float.valueOf(value_Value)) return true;
                        }
                        break;
                }

            }

        } catch (Exception e) {
            return false;
        }
        // Reached when the operator or value_type matches no case or the comparison fails.
        return false;
    }

    private void addBagdeCount() {
        // Delegates to Nowplay.uiManager, so the badge shown by the UI changes as soon as a
        // successful result comes back.
        Nowplay.uiManager.addBadgeCount();
    }

}
