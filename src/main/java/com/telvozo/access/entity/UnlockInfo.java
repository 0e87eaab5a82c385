/*
 * Mutable record of one request's state, reached only through getters and setters; the list
 * setters keep the caller's list itself rather than a copy, so later changes to that list show
 * here.
 */
package com.telvozo.access.entity;

import java.util.List;

/**
 * The state of one request: the card, the gates found or given, and the gate being unlocked.
 */
public class UnlockInfo {
    private long cardId;
    private int useType;
    private List<TelvozoGateInfo> telvozoGateInfos;
    private TelvozoGateInfo gateInfo;
    /**
     * Marks a request that unlocks a gate, as against one that only lists the gates in range.
     */
    private boolean unlock;
    /**
     * Authorised gates, matched by device name against what a scan finds.
     */
    private List<DeviceInfo> rightDevices;

    public long getCardId() {
        return cardId;
    }

    public void setCardId(long cardId) {
        this.cardId = cardId;
    }

    public int getUseType() {
        return useType;
    }

    public List<TelvozoGateInfo> getTelvozoGateInfos() {
        return telvozoGateInfos;
    }

    public void setTelvozoGateInfos(List<TelvozoGateInfo> telvozoGateInfos) {
        this.telvozoGateInfos = telvozoGateInfos;
    }

    public TelvozoGateInfo getGateInfo() {
        return gateInfo;
    }

    public void setGateInfo(TelvozoGateInfo gateInfo) {
        this.gateInfo = gateInfo;
    }

    public boolean isUnlock() {
        return unlock;
    }

    public void setUnlock(boolean unlock) {
        this.unlock = unlock;
    }

    public List<DeviceInfo> getRightDevices() {
        return rightDevices;
    }

    public void setRightDevices(List<DeviceInfo> rightDevices) {
        this.rightDevices = rightDevices;
    }
}
