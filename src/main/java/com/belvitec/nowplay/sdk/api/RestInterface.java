/*
 * Declares the server's HTTP endpoints for Retrofit, which builds an implementation at runtime
 * from the annotations. Every method returns void and hands its outcome to a Callback<DataResult>,
 * so calls are asynchronous and results are only available inside the callback. GET methods put
 * their arguments in the query string. @Multipart methods send each @Part as a form part, while
 * postActivity sends a prebuilt MultipartTypedOutput as the whole body.
 */
package com.belvitec.nowplay.sdk.api;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Query;
import retrofit.mime.MultipartTypedOutput;

/**
 * Paths are resolved against the endpoint set where the implementation is created, so changing a
 * path here changes the request URL for every caller.
 */
public interface RestInterface {

    /***** Beacons *****/
    // 비콘정보
    @GET("/beacons/info")
    void getCampaign(@Query("userName") String userName, Callback<DataResult> response);

    /***** Missions *****/
    // 추천, 현재 진행중인 미션 얻기
    @GET("/missions/current")
    void getMissionsCurrentWithBeaconGroupId(@Query("beaconGroupId") int beaconGroupId, Callback<DataResult> response);
    // 비콘 그룹별 모든 미션 얻기
    @GET("/missions/beacon_group")
    void getMissionsWithBeaconGroupId(@Query("beaconGroupId") int beaconGroupId, Callback<DataResult> response);
    // 캠페인별 모든 미션얻기
    @GET("/missions/campaign")
    void getMissionsWithCampainId(@Query("campaignId") int campaignId, Callback<DataResult> response);
    // 미션결과 얻기
    @GET("/missions/results")
    void getMissionResultWithBeaconGroupId(@Query("beaconGroupId") int beaconGroupId, Callback<DataResult> response);
    // 미션결과 전송 응답
    @Multipart
    @POST("/missions/result")
    void postMissionResult(@Part("beaconGroupId") int beaconGroupId,
                           @Part("missionId") int missionId,
                           @Part("value") Object value,
                           Callback<DataResult> response);

    /***** Activities *****/
    // 타임라인 등록
    @POST("/activities")
    void postActivity(@Body MultipartTypedOutput typedFile, Callback<DataResult> response);

    /***** Rewards 교환권 *****/
    // 리스트 얻기
    @GET("/coupons/list")
    void getRewardCoupons(Callback<DataResult> response);

    /***** ActivityTypes *****/
    // 활동타입
    @GET("/activities/types")
    void getActivityTypes(Callback<DataResult> response);

    /***** Logs *****/
    // 로그 전송
    @Multipart
    @POST("/logs")
    void postLogs(@Part("data") String data, Callback<DataResult> response);


}
