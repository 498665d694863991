package com.belvitec.nowplay.sdk.mission;

import com.belvitec.nowplay.sdk.model.Mission;

import java.util.List;

/**
 * Gson's target for a mission array wrapped as {"missions":[...]}.
 */
public class Missions {
    private List<Mission> missions;
}
