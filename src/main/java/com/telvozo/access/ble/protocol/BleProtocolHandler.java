/*
 * Lists the three steps each device protocol supplies: subscribe to its notify characteristic,
 * split and write an outgoing payload, and handle each incoming notification, reporting the result
 * to callback.
 */
package com.telvozo.access.ble.protocol;

import android.os.Handler;

import com.telvozo.access.btsmart.BtSmartService;
import com.telvozo.access.entity.UnlockInfo;

public interface BleProtocolHandler {
    void registerNotification(final BtSmartService smartService, final Handler handler);

    void transmitBlePacket(final BtSmartService smartService, final byte[] value);

    void onStatusPacketReceived(final BtSmartService smartService, final byte[] response, final
    UnlockInfo unlockInfo, final Handler callback);
}
