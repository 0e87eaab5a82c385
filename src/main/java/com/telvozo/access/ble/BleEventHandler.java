/*
 * Runs on the main looper and turns scan and link outcomes into listener callbacks for the active
 * request. Messages are dropped once the controller is released or when no request is in progress.
 * The final outcomes (what 0, 1 and 3) remove the operation's timeout task from this handler's
 * queue, call the listener, and then finish the request. What 2 only starts a connection and
 * leaves the timeout in place.
 */
package com.telvozo.access.ble;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.telvozo.access.entity.TelvozoGateInfo;
import com.telvozo.access.entity.UnlockInfo;

import java.util.List;

/**
 * 蓝牙事件处理
 */
final class BleEventHandler extends Handler {

    final BleController controller;

    BleEventHandler(BleController controller, Looper mainLooper) {
        super(mainLooper);
        this.controller = controller;
    }

    @Override
    public final void handleMessage(Message bleMsg) {
        Log.i(BleController.TAG, "handle ble msg");
        if(controller.operation == null) {
            Log.e(BleController.TAG, "mBleEventHandler operation == null");
            return;
        }

        // 未发送请求
        if (!controller.operation.isRequesting()) {
            return;
        }

        switch (bleMsg.what) {
            // 无权限
            case 1:
                // 移除超时
                controller.eventHandler.removeCallbacks(controller.operation.getTimeoutTask());
                Log.i(BleController.TAG, "ble event NO_PERMISSION");
                // 无权限
                controller.operation.getListener().onFailure(controller.operation.getUnlockInfo().isUnlock(), "10006");
                // 结束请求
                controller.operation.finishRequest();
                break;
            // 扫描回调
            case 3:
                // 移除超时
                controller.eventHandler.removeCallbacks(controller.operation.getTimeoutTask());
                Log.i(BleController.TAG, "ble event return gate infos");
                // The list posted by BleScanner.reportResults has three meanings. Null means no
                // device was scanned at all and gives 10003. An empty list means devices were seen
                // but none matched an authorized gate and gives 10006. A non-empty list is
                // reported as a success with unlock false.
                List<TelvozoGateInfo> telvozoGateInfos = (List<TelvozoGateInfo>) bleMsg.obj;
                // 未扫描到设备
                if(telvozoGateInfos == null) {
                    controller.operation.getListener().onFailure(false, "10003");
                } else if (!telvozoGateInfos.isEmpty()) {
                    controller.operation.getListener().onSuccess(false, telvozoGateInfos);
                } else {
                    controller.operation.getListener().onFailure(false, "10006");
                }
                // 结束请求
                controller.operation.finishRequest();
                break;
            // 连接失败
            case 2:
                Log.i(BleController.TAG, "ble event CONNECT_FAIL");
                // Sent by BleDeviceHandler with the unlock info. It connects to the MAC of the
                // chosen gate, so getGateInfo must already be set, as BleScanner does when exactly
                // one gate matched.
                UnlockInfo unlockInfo = (UnlockInfo) bleMsg.obj;
                // 连接蓝牙设备
                controller.operation.connect(unlockInfo.getGateInfo().getMacAddress());
                break;
            // 开锁成功
            case 0:
                // 移除超时
                controller.eventHandler.removeCallbacks(controller.operation.getTimeoutTask());
                Log.i(BleController.TAG, "ble event unlock success");
                // 开锁成功
                controller.operation.getListener().onSuccess(controller.operation.getUnlockInfo().isUnlock(),
                        controller.operation.getUnlockInfo().getTelvozoGateInfos());
                // 结束请求
                controller.operation.finishRequest();
                break;
            default:
                Log.w(BleController.TAG, "ble event ");
                break;
        }
        super.handleMessage(bleMsg);
    }
}
