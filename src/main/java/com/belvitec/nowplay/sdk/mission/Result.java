/*
 * Holds one mission outcome as three independent fields: a MissionResult, an optional Coupon and a
 * has_coupon flag. The accessors only get and set, so nothing ties has_coupon to whether coupon is
 * non-null, and the flag defaults to false.
 */
package com.belvitec.nowplay.sdk.mission;

import com.belvitec.nowplay.sdk.model.Coupon;
import com.belvitec.nowplay.sdk.model.MissionResult;

public class Result {
    private MissionResult mission_result;

    private Coupon coupon;

    private boolean has_coupon;

    public MissionResult getMission_result() {
        return mission_result;
    }

    public void setMission_result(MissionResult mission_result) {
        this.mission_result = mission_result;
    }

    public Coupon getCoupon() {
        return coupon;
    }

    public void setCoupon(Coupon coupon) {
        this.coupon = coupon;
    }

    public boolean isHas_coupon() {
        return has_coupon;
    }

    public void setHas_coupon(boolean has_coupon) {
        this.has_coupon = has_coupon;
    }
}
