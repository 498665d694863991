/*
 * Presence states for a beacon, each with a lowercase name from getValue.
 */
package com.belvitec.nowplay.sdk.beacon;

enum BeaconState {
    INSIDE("inside"),
    OUTSIDE("outside"),
    UNKNOWN("unknown"),
    NONE("none");
    private String value;

    BeaconState(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
