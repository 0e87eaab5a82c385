/*
 * Handles data-link messages for the current BleOperation, but only while a smart service exists.
 * What 3 is handed to the operation to forward to the event handler, and what 5 becomes a failure
 * event.
 */
package com.telvozo.access.ble;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * 蓝牙数据通信消息处理
 */
final class BleLinkHandler extends Handler {

    final BleController controller;

    BleLinkHandler(BleController controller) {
        this.controller = controller;
    }

    @Override
    public final void handleMessage(Message msg) {
        Log.i(BleController.TAG, "BLELinkHandler msg.what = " + msg.what);
        if(controller.operation == null) {
            Log.e(BleController.TAG, "mBleLinkHandler operation == null");
            return;
        }

        if (controller.operation.getSmartService() != null) {
            switch (msg.what) {
                case 3:
                    // 转发给蓝牙事件处理
                    controller.operation.forwardMessage(controller.eventHandler, msg);
                    break;
                // 请求失败
                case 5:
                    //请求失败
                    int requestId = msg.getData().getInt("CLIENTREQUESTID");
                    Log.i(BleController.TAG, "EXTRA_CLIENT_REQUEST_ID = " + requestId);
                    if (requestId == 4) {
                        Log.w(BleController.TAG, "Failed to register data notifiation: requestId = " + requestId);
                    } else {
                        Log.w(BleController.TAG, "Failed to handle request with Id = " + requestId);
                    }
                    // 按无权限处理
                    Message bleMsg = new Message();
                    bleMsg.what = 1;
                    bleMsg.obj = controller.operation.getUnlockInfo();
                    controller.eventHandler.sendMessage(bleMsg);
                    break;
                default:
                    break;
            }
        }
    }
}
