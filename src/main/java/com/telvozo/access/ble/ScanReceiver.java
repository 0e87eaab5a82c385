/*
 * Collects devices found by classic Bluetooth discovery into the same results the LE callback
 * fills, which lets ScanStopTask fall back to discovery when the BLE scan found nothing. Start and
 * finish broadcasts are only logged.
 */
package com.telvozo.access.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telvozo.access.entity.BleScanInfo;

import java.util.Arrays;

final class ScanReceiver extends BroadcastReceiver {

    final BleScanner scanner;

    ScanReceiver(BleScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // 当开始查找
        if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            Log.i(BleScanner.TAG, "Start scanning...");
        }

        // 找到设备
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            // 未发送请求
            if(!scanner.host.isRequesting()) {
                // Found devices are ignored unless the host has a request in progress.
                return;
            }
            // 获取到蓝牙设备
            BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // 获得信号强度
            short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) scanner.minRssi);
            // 设备不为空
            if (bluetoothDevice != null) {
                // The RSSI extra defaults to minRssi when absent, so a device without a reading
                // still passes the strength check. Unlike the LE path there is no getScanType
                // filter and no type is set; reportResults later keeps such devices on the name
                // match alone.
                Log.i(BleScanner.TAG,"onReceive:device " + bluetoothDevice.getType() + ", " + bluetoothDevice.getName() + ", " + bluetoothDevice.getAddress()
                        + ", " + Arrays.toString(bluetoothDevice.getUuids()) + ", " + rssi);
                // 信号强度不小于-90 且 之前没有搜到过
                if (rssi >= scanner.minRssi && !scanner.foundAddresses.contains(bluetoothDevice.getAddress())) {
                    // 结果
                    BleScanInfo scanResult = new BleScanInfo();
                    // 蓝牙名称
                    scanResult.name = bluetoothDevice.getName() == null ? "" : bluetoothDevice.getName();
                    // 蓝牙地址
                    scanResult.address = bluetoothDevice.getAddress();
                    // 信号强度
                    scanResult.setRssi(rssi);
                    // Name and address follow the same rules as LeScanListener, and the shared
                    // foundAddresses set keeps one entry per address across both paths.
                    Log.v(BleScanner.TAG, "ACTION_FOUND bleScanInfo.name:" + scanResult.name + " bleScanInfo.address:" + scanResult.address);
                    scanner.scanResults.add(scanResult);
                    // 结果地址缓存
                    scanner.foundAddresses.add(bluetoothDevice.getAddress());
                }

            }
        }

        // 当查找结束
        if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            Log.i(BleScanner.TAG, "Scan finish...");
        }
    }
}
