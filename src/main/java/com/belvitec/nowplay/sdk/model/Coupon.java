package com.belvitec.nowplay.sdk.model;

/**
 * A coupon issued to the user for a passed mission.
 */
public class Coupon {
    private int id;
    private int coupon_id;
    private int mission_id;
    private String name;
    private String description;
    private String code;
    private String expire_date;
    private boolean used;
    private String created_at;
}
