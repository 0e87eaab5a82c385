/*
 * When the host's request is still in progress, ends it with failure code 10002. It finishes the
 * request, tells the listener, stops the smart service, clears every task on the shared scanner
 * handler, and cancels classic discovery.
 */
package com.telvozo.access.ble;

import android.util.Log;

final class ScanTimeoutTask implements Runnable{

    final BleScanner scanner;

    ScanTimeoutTask(BleScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public final void run() {

        Log.w(BleScanner.TAG, "ble timeout mIsRequest:" + scanner.host.isRequesting());

        // 未发送请求
        if (!scanner.host.isRequesting()) {
            return;
        }

        // 结束请求
        scanner.host.finishRequest();

        // 超时失败
        scanner.host.getListener().onFailure(scanner.getUnlockInfo().isUnlock(), "10002");

        // 停止任务
        scanner.host.getSmartService().stop();

        BleScanner.clearHandler();

        if (scanner.adapter.isDiscovering()) {
            scanner.adapter.cancelDiscovery();
        }
    }
}
