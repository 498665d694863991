package com.belvitec.nowplay.sdk.mission;

import com.belvitec.nowplay.sdk.model.Coupon;

import java.util.List;

/**
 * Gson's target for a coupon array wrapped as {"coupons":[...]}. json keeps the unwrapped
 * array text; it is transient so it is not written again when the object is turned into JSON.
 */
public class Coupons {
    private List<Coupon> coupons;

    private transient String json;

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
