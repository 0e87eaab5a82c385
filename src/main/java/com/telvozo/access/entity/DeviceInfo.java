package com.telvozo.access.entity;

/**
 * A gate the card is authorised for, matched by name against scan results.
 */
public class DeviceInfo {
    private String deviceId;
    /**
     * Compared with the advertised device name, e.g. "Gate-2" in the tests.
     */
    private String deviceName;

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
