package com.assaabloy.mobilekeys.api.ble;

/**
 * How much a reader's filtered signal strength is raised (or lowered) before it is compared.
 */
public enum RssiSensitivity {
    LOW(-5),
    NORMAL(0),
    HIGH(5);

    private final int value;

    RssiSensitivity(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
