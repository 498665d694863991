/*
 * Exposes methods that page script in a WebView can call, fetches mission, coupon and activity
 * data from the SDK's managers, and answers by loading javascript: URLs that call
 * Nowplay.response, Nowplay.error or Nowplay.result on the page. Script calls arrive either
 * through the request(methodName, params) dispatcher or through the direct @JavascriptInterface
 * methods, and each hands a listener to a manager. The answer is sent only when that listener is
 * called. Replies built by toJavascriptResponse and toJavascriptError are posted to a main-looper
 * Handler, which first hides the progress overlay beside the WebView and then loads the script
 * URL.
 */
package com.belvitec.nowplay.sdk.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.belvitec.nowplay.sdk.Nowplay;
import com.belvitec.nowplay.sdk.NowplayError;
import com.belvitec.nowplay.sdk.R;
import com.belvitec.nowplay.sdk.activity.NowplayActivityListner;
import com.belvitec.nowplay.sdk.beacon.NowplayBeacon;
import com.belvitec.nowplay.sdk.mission.Coupons;
import com.belvitec.nowplay.sdk.mission.MissionManager;
import com.belvitec.nowplay.sdk.mission.NowplayMissionListner;
import com.belvitec.nowplay.sdk.model.Mission;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 자바스크립트 호출시 요청의 처리 및 응답을 담당하는 javascript 와 통신 브릿지 역할
 */
class NowplayJavascriptBridge {

    /**
     * 현재 지원하는 메소드명 리스트
     */
    private ArrayList<String> SUPPORT_METHOD_LIST  = new ArrayList<String>(Arrays.asList("getMission", "getCoupon"));
    private WebView webView;
    private Context context = null;

    private final Handler handler = new Handler(Looper.getMainLooper());  // 핸들러 객체

    public NowplayJavascriptBridge(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }

    /**
     * 프로그래스 숨김처리
     *
     * @param view
     */
    private void hideProgress(View view) {
        // Precondition: the WebView's direct parent is a FrameLayout that also contains a view
        // with id progressLayout; otherwise the cast or the setVisibility call throws.
        FrameLayout parent = (FrameLayout) view.getParent();
        FrameLayout progressFrameLayout = (FrameLayout) parent.findViewById(R.id.progressLayout);
        progressFrameLayout.setVisibility(View.GONE);
    }

    /**
     * 호출 부분에 대한 응답을 웹 부분으로 넘김
     *
     * @param methodName
     * @param message
     */
    private void toJavascriptResponse(final String methodName, final String message) {

        // message is spliced in unquoted, so it must already be a JavaScript expression such as
        // Gson output; methodName getMission with message {"id":1} gives
        // javascript:Nowplay.response('getMission',{"id":1}).
        handler.post(new Runnable() {
            @Override
            public void run() {

                // progress 정지 처리
                hideProgress(webView);

                // 자바스크립트로 호출
                webView.loadUrl("javascript:Nowplay.response('" + methodName + "'," + message + ")");
            }
        });
    }

    /**
     * 호출시 에러를 웹 부븐으로 넘김 (사용자에게 알림 처리할때)
     * @param methodName 웹 부분에서 호출한 메소드명
     * @param message 웹 부분으로 넘길 메시지
     */
    private void toJavascriptError(final String methodName, final String message) {
        // 메시지 Error 에 대한 메시지

        handler.post(new Runnable() {
            // Here both values are escaped and wrapped in single quotes, so an error text
            // containing a quote or line break still forms a valid string literal.
            @Override
            public void run() {

                // progress 정지 처리
                hideProgress(webView);

                // 자바스크립트로 호출
                webView.loadUrl("javascript:Nowplay.error('" + escapeJsString(methodName) + "', '"
                        + escapeJsString(message) + "')");
            }
        });

    }

    /**
     * 작은따옴표 자바스크립트 문자열 안에 넣을 수 있도록 이스케이프 처리 (null 은 "null")
     */
    private static String escapeJsString(String value) {
        // A null value becomes the bare word null, which the caller places inside quotes, so the
        // page receives the text 'null'.
        if (value == null) return "null";
        // Backslashes are doubled first so the backslashes added afterwards for quotes and line
        // breaks are not doubled again; it's becomes it\'s and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * 자바스크립트에서 호출
     *
     * @param methodName 호출 메소드명 (ex: mission)
     * @param params 파라미터 명
     */
    @JavascriptInterface
    public void request(String methodName, Object params) {

        // 도메인명이 없는 경우
        if (methodName == null || methodName.equals("")) {
            // A null or empty name is reported under that same name, so a null name reaches the
            // page as the text null.
            toJavascriptError(methodName, "호출할 메소드명이 존재하지 않습니다.");
            return;
        }

        // 지원하지 않는 도메인명일 경우
        if (!SUPPORT_METHOD_LIST.contains(methodName)) {
            toJavascriptError(methodName, "["+ methodName +"] 지원하지 않는 메소드명입니다.");
            return;
        }

        // Both checks passed, so the name is one of the entries in SUPPORT_METHOD_LIST.
        if(methodName.equals("getMission")) this.getMission(params);   // 미션 요청
        if(methodName.equals("getCoupon")) this.getCoupon(params);   // 쿠폰 요청
        if(methodName.equals("capture")) {                             // 화면캡쳐 요청
        }
    }

    /*
    멤버 함수
     */

    /**
     * 미션 요청
     *
     * @param params RequestParams for getMission
     */
    private void getMission(Object params) {

        // 핀버정지가 유지되고 있는 비콘정보 가져오기
        NowplayBeacon nowplayBeacon = Nowplay.beaconManager.getEnterBeacon();
        // The mission lookup needs the group of the beacon the device has entered; without one the
        // page gets an error and no manager call is made.
        if (nowplayBeacon != null) {
            // 그룹번호로 미션 요청
            Nowplay.missionManager.getCurrentWithBeaconGroupID(nowplayBeacon.getGroupID(), new NowplayMissionListner() {
                @Override
                public void onSuccess(Object data) {
                    // Null data posts neither a response nor an error, and data that is not a
                    // Mission throws ClassCastException, which is sent to the page as an error.
                    if (data != null) {
                        try {
                            Mission mission = (Mission) data;
                            // 자바스크립 콜백에 전달
                            toJavascriptResponse("getMission", new Gson().toJson(mission));
                        } catch (Exception e) {
                            toJavascriptError("getMission", e.getMessage());
                        }
                    }
                }

                @Override
                public void onError(NowplayError error) {
                    toJavascriptError("getMission", error.getErrorMessage());
                }
            });
        } else {
            toJavascriptError("getMission", "입장된 비콘이 존재하지 않습니다.");
        }
    }

    /**
     * 쿠폰 요청
     * @param params RequestParams for ...
     */
    private void getCoupon(Object params) {

        Log.d("debug", "########## getCoupon ###########");

        // The page receives Gson.toJson of coupons.getJson(); if getJson returns a String, that is
        // encoded a second time and arrives as a JSON string literal rather than an object.
        Nowplay.missionManager.getRewards(MissionManager.REWARD_TYPE_COUPON, new NowplayMissionListner() {
            @Override
            public void onSuccess(Object data) {
                if (data != null) {
                    try {
                        Coupons coupons = (Coupons) data;
                        Log.d("debug", "coupons json : " + coupons.getJson());
                        // 자바스크립 콜백에 전달
                        toJavascriptResponse("getCoupon", new Gson().toJson(coupons.getJson()));
                    } catch (Exception e) {
                        toJavascriptError("getCoupon", e.getMessage());
                    }
                }
            }
            @Override
            public void onError(NowplayError error) {
                toJavascriptError("getCoupon", error.getErrorMessage());
            }
        });
    }

    @JavascriptInterface
    public void getMissionsWithCampainID(int campain_id) {
        // The direct entry points below bypass request()'s name check and reply under their own
        // method name through toJavascriptListner.
        Nowplay.missionManager.getWithCampainID(campain_id, toJavascriptListner("getMissionsWithCampainID"));
    }

    @JavascriptInterface
    public void getMissionsWithBeaconGroupID(int beacon_group_id) {
        Nowplay.missionManager.getWithBeaconGroupID(beacon_group_id, toJavascriptListner("getMissionsWithBeaconGroupID"));
    }

    @JavascriptInterface
    public void getCurrentMissionWithBeaconGroupID(int beacon_group_id) {
        Nowplay.missionManager.getCurrentWithBeaconGroupID(beacon_group_id, toJavascriptListner("getCurrentMissionWithBeaconGroupID"));
    }

    @JavascriptInterface
    public void getMissionResultWithBeaconGroupId(int beacon_group_id) {
        Nowplay.missionManager.getResultWithBeaconGroupId(beacon_group_id, toJavascriptListner("getMissionResultWithBeaconGroupId"));
    }

    /**
     * Answers the page as getMission does, under methodName: the result as JSON, or the error.
     */
    private NowplayMissionListner toJavascriptListner(final String methodName) {
        // Any data type is serialized with Gson as it is, with no cast; null data produces no
        // reply at all.
        return new NowplayMissionListner() {
            @Override
            public void onSuccess(Object data) {
                if (data != null) {
                    try {
                        toJavascriptResponse(methodName, new Gson().toJson(data));
                    } catch (Exception e) {
                        toJavascriptError(methodName, e.getMessage());
                    }
                }
            }

            @Override
            public void onError(NowplayError error) {
                toJavascriptError(methodName, error.getErrorMessage());
            }
        };
    }

    @JavascriptInterface
    public void getActivityTypes() {
        // Replies through Nowplay.result rather than Nowplay.response and leaves the progress
        // overlay untouched; null data leaves the argument empty, giving
        // javascript:Nowplay.result.success();.
        Nowplay.activityManager.getTypes(new NowplayActivityListner() {
            @Override
            public void onSuccess(Object data) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        String activityDataString = "";
                        if (data != null) activityDataString = data.toString();

                        // data.toString() is spliced in as a script expression, so it must be
                        // valid JavaScript such as a JSON array or object.
                        webView.loadUrl("javascript:Nowplay.result.success(" + activityDataString + ");");

                    }
                });

            }

            @Override
            public void onError(NowplayError error) {
                webView.loadUrl("javascript:Nowplay.result.error();");
            }
        });
    }

    @JavascriptInterface
    public void postActivity(int activityType, String payload) {
        JSONObject jsonPayload = null;
        try {
            // On malformed JSON the exception is printed and nothing is posted.
            jsonPayload = new JSONObject(payload.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // The parsed object is sent with activityType, and the outcome is not passed back to the
        // page.
        Nowplay.activityManager.post(activityType, jsonPayload, new NowplayActivityListner() {
            @Override
            public void onSuccess(Object data) {

            }

            @Override
            public void onError(NowplayError error) {

            }
        });
    }
}
