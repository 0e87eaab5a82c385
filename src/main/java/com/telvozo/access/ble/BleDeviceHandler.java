/*
 * Reacts to device-level messages for the current BleOperation, and does nothing once the
 * controller is released or no smart service exists.
 */
package com.telvozo.access.ble;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class BleDeviceHandler extends Handler {

    final BleController controller;

    BleDeviceHandler(BleController controller) {
        this.controller = controller;
    }

    @Override
    public final void handleMessage(Message msg) {
        Log.i(BleController.TAG, "DeviceHandler msg.what = " + msg.what);
        if(controller.operation == null) {
            Log.e(BleController.TAG, "DeviceHandler operation == null");
            return;
        }

        if (controller.operation.getSmartService() == null) {
            return;
        }
        switch (msg.what) {
            // Passes the unlock info to the event handler as what 2, which BleEventHandler turns
            // into a connect to the chosen gate's MAC address; this is skipped when no request is
            // active.
            case 4:
                // 请求过程中回调
                if (controller.operation.isRequesting()) {
                    Message bleMsg = new Message();
                    bleMsg.what = 2;
                    bleMsg.obj = controller.operation.getUnlockInfo();
                    controller.eventHandler.sendMessage(bleMsg);
                }
                break;
            // The link handler is bound before the unlock data is sent, so that handler is already
            // attached when the data goes out.
            case 2:
                // 绑定数据通信事件
                controller.operation.bindLinkHandler(controller.linkHandler);
                // 发送开锁数据
                controller.operation.sendUnlockData();
                break;
            default:
                break;
        }
    }
}
