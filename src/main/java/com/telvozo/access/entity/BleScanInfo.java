/*
 * Holds one scanned device: name and address as public fields, signal strength and a one-byte type
 * behind plain getters and setters.
 */
package com.telvozo.access.entity;

/**
 * One device seen by a scan.
 */
public class BleScanInfo {
    public String name;
    public String address;
    private int rssi;
    private byte type;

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
