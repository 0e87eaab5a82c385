/*
 * Finds nearby gates for the host's unlock request with a short BLE scan, falling back to classic
 * discovery, then matches what it saw against the server's authorized device list.
 * scanLeDevice(true) resets the results and schedules ScanStopTask. LeScanListener and
 * ScanReceiver fill foundAddresses and scanResults. ScanStopTask or ScanReportTask then calls
 * reportResults, which either connects straight to a single gate or posts the list to the host's
 * BLE handler. The handler is static, so every instance shares one queue.
 */
package com.telvozo.access.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.telvozo.access.entity.BleScanInfo;
import com.telvozo.access.entity.DeviceInfo;
import com.telvozo.access.entity.TelvozoGateInfo;
import com.telvozo.access.entity.UnlockInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class BleScanner {
    static final String TAG = "BleScanner";
    /**
     * 最小的信号强度
     */
    final int minRssi = -90;
    /**
     * 已搜索到的蓝牙地址
     */
    HashSet<String> foundAddresses = new HashSet<>();
    /**
     * 已搜索到的蓝牙设备（地址唯一）
     */
    CopyOnWriteArrayList<BleScanInfo> scanResults = new CopyOnWriteArrayList<>();
    /**
     * 系统蓝牙
     */
    BluetoothAdapter adapter;
    /**
     * 系统蓝牙管理
     */
    private BluetoothManager bluetoothManager;
    /**
     * 系统蓝牙接收器（非BLE）
     */
    BroadcastReceiver receiver = new ScanReceiver(this);
    /**
     * 系统扫描回调（BLE）
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new LeScanListener(this);
    /**
     * 执行停止扫描任务
     */
    private Runnable stopScanTask = new ScanStopTask(this);
    /**
     * 执行上报扫描结果任务
     */
    Runnable reportTask = new ScanReportTask(this);
    /**
     * 超时任务
     */
    Runnable timeoutTask = new ScanTimeoutTask(this);
    /**
     * 主机引用
     */
    BleHost host;
    /**
     * 事件处理
     */
    static Handler handler = new Handler();

    /**
     * 移除所有回调任务
     */
    static void clearHandler(){
        // Empties the shared static handler, cancelling any stop or report task queued on it by
        // any instance.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 构造
     */
    BleScanner(BleHost host){
        // ScanReceiver is registered for discovery start, finish and found broadcasts at
        // construction, so classic results are collected whenever discovery runs. getSystemService
        // must return a BluetoothManager here.
        this.host = host;
        // 获得蓝牙管理器
        bluetoothManager = (BluetoothManager)getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // 获得蓝牙适配器
        adapter = bluetoothManager.getAdapter();
        // 构造过滤器
        IntentFilter filter = new IntentFilter();
        // 注册事件过滤
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        getContext().registerReceiver(receiver, filter);
    }

    /**
     * 上报扫描结果
     */
    final void reportResults() {
        // 如果正在搜索中,取消搜索
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }

        // 服务器返回的已授权闸机列表
        List<DeviceInfo> rightDevices = getUnlockInfo().getRightDevices();

        // 将所有生成ble地址库的生成新的闸机列表
        List<TelvozoGateInfo> results = new ArrayList<>();

        // 遍历搜索到的Ble设备地址库
        for(BleScanInfo bleScanInfo : scanResults) {
            // 遍历服务端已授权的闸机
            for (DeviceInfo deviceInfo : rightDevices) {
                // 已找到的闸机
                if (TextUtils.isEmpty(bleScanInfo.name) || !deviceInfo.getDeviceName().contains(bleScanInfo.name)) {
                    continue;
                }

                // 已找到的并存服务器匹配闸机
                TelvozoGateInfo telvozoGateInfo = new TelvozoGateInfo();
                // Reached only when the authorized name contains the scanned name, and the break
                // makes the first such device win. Example: scanned name G1 against authorized
                // names Hall A and Gate G1 gives one result, named Gate G1, with the scanned MAC,
                // RSSI and type. Unnamed devices are stored with an empty name and never match.
                telvozoGateInfo.setId(deviceInfo.getDeviceId());
                telvozoGateInfo.setName(deviceInfo.getDeviceName());
                telvozoGateInfo.setMacAddress(bleScanInfo.address);
                telvozoGateInfo.setRssi(bleScanInfo.getRssi());
                telvozoGateInfo.setType(bleScanInfo.getType());
                // 闸机结果列表
                results.add(telvozoGateInfo);
                break;
            }
        }

        // 已扫描到的闸机（含信号强度）
        getUnlockInfo().setTelvozoGateInfos(results);

        // 一个闸口
        if (getUnlockInfo().isUnlock() && results.size() == 1) {
            // Only an unlock request with exactly one matched gate skips the list: that gate
            // becomes the chosen one and the host connects to it directly. Zero or several
            // matches, or a plain scan, go to the BLE handler as what 3.
            TelvozoGateInfo telvozoGateInfo = results.get(0);
            // 唯一闸机
            getUnlockInfo().setGateInfo(telvozoGateInfo);
            // 连接生成ble
            host.connect(telvozoGateInfo.getMacAddress());
        } else {
            // 上报扫描到的闸机列表
            if (getBleHandler() != null) {
                Message message = new Message();
                message.what = 3;
                // Null only when nothing at all was scanned. An empty list means devices were seen
                // but none matched, and BleEventHandler reports these two cases with different
                // codes.
                message.obj = scanResults.size() == 0 ? null : results;
                getBleHandler().sendMessage(message);
            } else {
                Log.w(TAG, "bleHandler is null");
            }
        }
    }

    /**
     * 获得应用上下文
     */
    private Context getContext(){
        return host.getContext();
    }

    /**
     * 获得事件处理器
     */
    private Handler getBleHandler(){
        return host.getBleHandler();
    }

    /**
     * 获得开锁信息
     */
    final UnlockInfo getUnlockInfo(){
        return host.getUnlockInfo();
    }

    /**
     * 获得系统蓝牙实例
     */
    final BluetoothAdapter getAdapter(){
        return adapter;
    }

    /**
     * 扫描蓝牙设备
     * @param enable 是否扫描
     */
    final void scanLeDevice(final boolean enable) {
        // With no adapter this call only fetches one again and does not scan, so the caller has to
        // call it a second time.
        if (adapter != null) {
            Log.i(TAG, "scanLeDevice " + enable);
            if (enable) {
                // 从未停止扫描到下次扫描之间，以当前扫描为准
                foundAddresses.clear();
                scanResults.clear();
                // 500毫秒后停止扫描
                handler.removeCallbacks(stopScanTask);
                handler.postDelayed(stopScanTask, 500L);
                // 蓝牙扫描（异步）
                adapter.startLeScan(leScanCallback);
            } else {
                handler.removeCallbacks(stopScanTask);
                adapter.stopLeScan(leScanCallback);
            }
        } else {
            // 重新获得蓝牙适配器
            adapter = bluetoothManager.getAdapter();
        }
    }

    /**
     * 初始化蓝牙
     */
    final void initAdapter(){
        if (adapter == null){
            bluetoothManager = (BluetoothManager)getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            adapter = bluetoothManager.getAdapter();
        }
    }

}
