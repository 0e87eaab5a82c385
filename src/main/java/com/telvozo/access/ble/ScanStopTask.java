/*
 * Runs 500 ms after a BLE scan starts and stops the scan. It reports at once if anything was found
 * or discovery is already running. Otherwise it starts classic discovery and reports one second
 * later.
 */
package com.telvozo.access.ble;

import android.util.Log;

final class ScanStopTask implements Runnable{

    final BleScanner scanner;

    ScanStopTask(BleScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public final void run() {
        scanner.scanLeDevice(false);

        Log.i(BleScanner.TAG, "doAfterSearch mScanResults.size = " + scanner.scanResults.size()
                + " mBluetoothAdapter.isDiscovering():" + scanner.adapter.isDiscovering());

        // 没有扫描到Ble
        if (scanner.scanResults.size() <= 0 && !scanner.adapter.isDiscovering()) {
            // 扫描经典蓝牙
            scanner.adapter.startDiscovery();
            // 1秒后上报结果
            BleScanner.handler.removeCallbacks(scanner.reportTask);
            BleScanner.handler.postDelayed(scanner.reportTask, 1000L);
        } else {
            scanner.reportResults();
        }
    }
}
