package com.telvozo.access.interfaces;

import com.telvozo.access.entity.TelvozoGateInfo;

import java.util.List;

/**
 * The app's callback for one request. isUnlock tells an unlock from a scan that only lists gates.
 */
public interface TelvozoBluetoothAccessListener {

    /**
     * For an unlock, the gate opened, with RSSI 0 when the app gave it; for a scan, the authorised
     * gates in range.
     */
    void onSuccess(boolean isUnlock, List<TelvozoGateInfo> telvozoGateInfos);

    /**
     * code: 10001 Bluetooth off, 10002 timeout, 10003 no device in range, 10005 parameter error,
     * 10006 no permission, 10008 a request is already running.
     */
    void onFailure(boolean isUnlock, String code);
}
