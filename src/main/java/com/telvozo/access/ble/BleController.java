/*
 * Owns the three handlers that carry one BLE unlock request: device events, link data, and
 * main-thread events. Each reads the current BleOperation. release drops the operation and empties
 * every handler queue, and because each handler returns early when operation is null, any message
 * delivered afterwards does nothing.
 */
package com.telvozo.access.ble;

import android.os.Handler;
import android.os.Looper;

class BleController {
    static final String TAG = "BleController";
    /**
     * 蓝牙设备通知事件处理
     */
    private final BleDeviceHandler deviceHandler = new BleDeviceHandler(this);
    /**
     * 蓝牙数据通知事件处理
     */
    final Handler linkHandler = new BleLinkHandler(this);
    /**
     * 蓝牙事件处理
     */
    final Handler eventHandler = new BleEventHandler(this, Looper.getMainLooper());
    /**
     * 蓝牙操作
     */
    BleOperation operation;

    BleController(BleOperation operation){
        this.operation = operation;
    }

    final BleDeviceHandler getDeviceHandler() {
        return deviceHandler;
    }

    final Handler getEventHandler() {
        return eventHandler;
    }

    final void release(){
        operation = null;
        deviceHandler.removeCallbacksAndMessages(null);
        linkHandler.removeCallbacksAndMessages(null);
        eventHandler.removeCallbacksAndMessages(null);
    }
}
