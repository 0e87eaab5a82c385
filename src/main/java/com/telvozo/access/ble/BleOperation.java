/*
 * Callbacks the controller's handlers use to drive one unlock request: binding the link handler,
 * sending unlock data, forwarding messages, connecting, reading request state and listener,
 * finishing the request, and supplying the timeout task they cancel.
 */
package com.telvozo.access.ble;

import android.os.Handler;
import android.os.Message;

import com.telvozo.access.btsmart.BtSmartService;
import com.telvozo.access.entity.UnlockInfo;
import com.telvozo.access.interfaces.TelvozoBluetoothAccessListener;

interface BleOperation {
    /**
     * 绑定请求处理器
     */
    void bindLinkHandler(Handler linkHandler);

    /**
     * 发送开锁数据
     */
    void sendUnlockData();

    /**
     * 转发蓝牙事件
     * @param eventHandler 事件处理器
     * @param msg 蓝牙消息
     */
    void forwardMessage(Handler eventHandler, Message msg);

    boolean isRequesting();

    UnlockInfo getUnlockInfo();

    BtSmartService getSmartService();

    void connect(String address);

    TelvozoBluetoothAccessListener getListener();

    void finishRequest();

    Runnable getTimeoutTask();
}
