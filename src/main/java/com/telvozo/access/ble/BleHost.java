package com.telvozo.access.ble;

import android.content.Context;
import android.os.Handler;

import com.telvozo.access.btsmart.BtSmartService;
import com.telvozo.access.entity.UnlockInfo;
import com.telvozo.access.interfaces.TelvozoBluetoothAccessListener;

/**
 * 蓝牙开锁控制类
 */
interface BleHost {

    /**
     * 获得回调
     */
    TelvozoBluetoothAccessListener getListener();

    /**
     * 获得BLE Handler
     */
    Handler getBleHandler();

    /**
     * 正在发送请求
     */
    boolean isRequesting();

    /**
     * 结束请求
     */
    void finishRequest();

    /**
     * 获得应用上下文
     */
    Context getContext();

    /**
     * 获得开锁信息
     */
    UnlockInfo getUnlockInfo();

    /**
     * 获得透传服务
     */
    BtSmartService getSmartService();

    /**
     * 连接蓝牙设备
     */
    void connect(String macAddress);

    /**
     * 根据扫描记录获得蓝牙类型，不符合返回-1
     */
    byte getScanType(byte[] scanRecord);

}
