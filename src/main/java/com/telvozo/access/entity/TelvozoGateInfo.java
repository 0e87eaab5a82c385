/*
 * Holds one gate's id, name, MAC address, signal strength and one-byte type, each behind a plain
 * getter and setter with no checks.
 */
package com.telvozo.access.entity;

/**
 * A gate: type 1 is Goowi, 2 is Haisi.
 */
public class TelvozoGateInfo {
    private String id;
    private String name;
    private String macAddress;
    /**
     * Stays 0 unless set: the tests expect 0 in onSuccess for a gate they build for openGate, but
     * the advertised value, such as -70, for a gate found by a scan.
     */
    private int rssi;
    private byte type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }
}
