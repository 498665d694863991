package com.belvitec.nowplay.sdk.model;

/**
 * A mission as the server sends it (missions/current, and each element of Missions). value is
 * the condition's operand as text, read by value_type. In missions/results each element also
 * carries the user's mission_result.
 */
public class Mission {
    private int id;
    private int campaign_id;
    private int beacon_group_id;
    private String title;
    private String description;
    private String operator;
    private String value_type;
    private String value;
    private int reward_type;
    private int coupon_id;
    private MissionResult mission_result;

    public int getId() {
        return id;
    }
}
