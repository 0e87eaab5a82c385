/*
 * Runnable posted by ScanStopTask that reports scan results after classic discovery has run for
 * one second.
 */
package com.telvozo.access.ble;

final class ScanReportTask  implements Runnable{

    final BleScanner scanner;

    ScanReportTask(BleScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public final void run() {
        scanner.reportResults();
    }
}
