package com.belvitec.nowplay.sdk.model;

/**
 * A posted value and the server's judgement of it (Result.mission_result).
 */
public class MissionResult {
    private int id;
    private int mission_id;
    private int beacon_group_id;
    private String value;
    private boolean is_success;
    private String created_at;

    public boolean is_success() {
        return is_success;
    }
}
