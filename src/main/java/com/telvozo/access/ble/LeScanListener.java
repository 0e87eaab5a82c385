/*
 * Receives each BLE advertisement during BleScanner.scanLeDevice and records acceptable devices
 * into the scanner's shared results, once per address.
 */
package com.telvozo.access.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.telvozo.access.entity.BleScanInfo;

import java.util.Arrays;

final class LeScanListener implements BluetoothAdapter.LeScanCallback {

    final BleScanner scanner;

    LeScanListener(BleScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public final void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {

        Log.i(BleScanner.TAG, "device " + bluetoothDevice.getType() + ", " + bluetoothDevice.getName() + ", " + bluetoothDevice.getAddress() + ", "
                + Arrays.toString(bluetoothDevice.getUuids()) + ", rssi " + rssi + ", scanRecord " + bytes.length);

        // 获取蓝牙扫描类型
        byte scanType = scanner.host.getScanType(bytes);
        // 蓝牙不符合要求或者信号强度不足
        if (scanType == -1 || rssi < scanner.minRssi) {
            // Drops devices for which the host's getScanType returns -1, and readings below
            // minRssi; with -90, a reading of -91 is dropped and -90 is kept.
            return;
        }

        // 之前没有搜到过
        if (!scanner.foundAddresses.contains(bluetoothDevice.getAddress())) {
            // 结果
            BleScanInfo scanResult = new BleScanInfo();
            // 蓝牙名称
            scanResult.name = bluetoothDevice.getName() == null ? "" : bluetoothDevice.getName();
            // 蓝牙地址
            scanResult.address = bluetoothDevice.getAddress();
            // 信号强度
            scanResult.setRssi(rssi);
            // 蓝牙类型
            scanResult.setType(scanType);
            // A null name becomes empty, which reportResults later skips. foundAddresses is shared
            // with ScanReceiver, so a device seen by both the BLE scan and classic discovery is
            // recorded once. Only this path stores a scan type.
            Log.v(BleScanner.TAG, "mLeScanCallback scanResult.name:" + scanResult.name + " scanResult.address:" + scanResult.address);
            // 结果
            scanner.scanResults.add(scanResult);
            // 结果缓存
            scanner.foundAddresses.add(bluetoothDevice.getAddress());
        }
    }
}
