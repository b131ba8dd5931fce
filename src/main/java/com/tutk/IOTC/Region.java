package com.tutk.IOTC;

/**
 * The master server regions a session may be limited to.
 */
public enum Region {
    /**
     * getValue returns these codes, not ordinal(), so reordering the constants does not change
     * them.
     */
    REGION_ALL(0),
    REGION_CN(1),
    REGION_EU(2),
    REGION_US(3);

    private final int value;

    Region(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
