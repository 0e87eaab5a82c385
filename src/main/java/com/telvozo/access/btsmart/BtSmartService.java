package com.telvozo.access.btsmart;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;

/**
 * GATT client for one gate at a time. GATT runs one operation at a time, so notification
 * registrations and writes are queued and each starts when the one before has completed.
 * <p>
 * To the handler given to connect: what 2 once connected and services are discovered, what 4 when
 * the link drops or the connection fails. To the handler given to
 * requestCharacteristicNotification: what 3 for each notified value (SERVUUID, CHARUUID, CVALUE),
 * what 5 for a failed request (CLIENTREQUESTID: 4 for the notification registration, else the
 * write's request id).
 */
public class BtSmartService extends Service {
    static final String TAG = "BtSmartService";
    /**
     * The standard Client Characteristic Configuration descriptor. Writing
     * ENABLE_NOTIFICATION_VALUE to it asks the gate to send notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int NOTIFICATION_REQUEST_ID = 4;

    private final IBinder binder = new BtSmartBinder(this);
    private final Queue<Request> requests = new ArrayDeque<>();
    /**
     * The operation under way, or null when none is. While it is set, enqueue only queues, and the
     * operation's completion callback starts the next one.
     */
    private Request current;
    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    private Handler deviceHandler;
    private Handler notificationHandler;

    /**
     * One queued GATT operation; a null value enables notification instead of writing.
     */
    private static final class Request {
        final int id;
        final UUID service;
        final UUID characteristic;
        final byte[] value;

        Request(int id, UUID service, UUID characteristic, byte[] value) {
            this.id = id;
            this.service = service;
            this.characteristic = characteristic;
            this.value = value;
        }
    }

    /**
     * GATT callbacks arrive on a Binder thread, not the main thread. Each one that touches shared
     * state therefore locks the service.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            Log.i(TAG, "onConnectionStateChange status " + status + ", state " + newState);
            // Stay connected only when discovery has started. A failed status, a disconnect, or
            // discovery that could not start all end the link below.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED
                    && g.discoverServices()) {
                return;
            }
            synchronized (BtSmartService.this) {
                // Closed before the check, so a dropped or failed link never keeps its GATT client
                // open.
                g.close();
                // A link closed by connect or stop is no longer the current one.
                if (g != gatt) {
                    return;
                }
                gatt = null;
                // Queued requests belong to the lost link and could not start on a later one.
                requests.clear();
                current = null;
                send(deviceHandler, 4, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            synchronized (BtSmartService.this) {
                // A discovery result from a link that has since been replaced is ignored.
                if (g == gatt) {
                    send(deviceHandler, status == BluetoothGatt.GATT_SUCCESS ? 2 : 4, null);
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Notification registrations and writes share one queue, so either completion starts
            // the next request.
            completeRequest(status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic,
                                          int status) {
            completeRequest(status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            Bundle data = new Bundle();
            data.putParcelable("SERVUUID", new ParcelUuid(characteristic.getService().getUuid()));
            data.putParcelable("CHARUUID", new ParcelUuid(characteristic.getUuid()));
            data.putByteArray("CVALUE", characteristic.getValue());
            // Locked because requestCharacteristicNotification may replace the handler from
            // another thread.
            synchronized (BtSmartService.this) {
                send(notificationHandler, 3, data);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Must return true before connect can succeed; connect returns false while adapter is null.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        return adapter != null;
    }

    /**
     * Drops any earlier link, then connects to the device; events go to the handler.
     */
    public synchronized boolean connect(BluetoothDevice device, Handler handler) {
        if (adapter == null || device == null) {
            Log.w(TAG, "not initialized or no device");
            return false;
        }
        // gatt is cleared before the new link is made, so callbacks from the old link find g !=
        // gatt and are dropped.
        closeGatt();
        deviceHandler = handler;
        // autoConnect false asks for a direct connection. TRANSPORT_LE keeps a dual-mode device on
        // LE.
        gatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        return gatt != null;
    }

    /**
     * Drops the link; the loss is not reported to the device handler.
     */
    public synchronized void disconnect() {
        // Cleared first, so the what 4 from the drop goes nowhere. gatt stays set until the
        // callback closes it and clears the queue.
        deviceHandler = null;
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /**
     * Drops the queued requests and the link.
     */
    public synchronized void stop() {
        requests.clear();
        // Any completion still in flight now finds current null and is ignored.
        current = null;
        deviceHandler = null;
        closeGatt();
    }

    public synchronized void requestCharacteristicNotification(UUID service, UUID characteristic,
                                                               Handler handler) {
        // One handler takes every notification and every failure report; a later call replaces it.
        notificationHandler = handler;
        enqueue(new Request(NOTIFICATION_REQUEST_ID, service, characteristic, null));
    }

    public synchronized void requestCharacteristicWrite(int requestId, UUID service, UUID characteristic,
                                                        byte[] value) {
        enqueue(new Request(requestId, service, characteristic, value));
    }

    private void closeGatt() {
        // Cleared before disconnect and close, so callbacks from this link count as stale.
        BluetoothGatt old = gatt;
        gatt = null;
        if (old != null) {
            old.disconnect();
            old.close();
        }
    }

    private void enqueue(Request request) {
        requests.add(request);
        if (current == null) {
            startNext();
        }
    }

    /**
     * Starts queued requests until one is under way; each that cannot start is reported failed.
     * The GATT callback of the started one may run before this returns and start the next.
     */
    private void startNext() {
        // Ends with current null once the queue is empty, which lets the next enqueue start at
        // once.
        while ((current = requests.poll()) != null) {
            Request request = current;
            if (start(request)) {
                return;
            }
            // A request that cannot start is reported and skipped, and the loop tries the next.
            send(notificationHandler, 5, failure(request.id));
        }
    }

    private synchronized void completeRequest(int status) {
        Request request = current;
        if (request == null) {
            return;
        }
        // A failed operation is reported, but the queue still moves on.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            send(notificationHandler, 5, failure(request.id));
        }
        startNext();
    }

    @SuppressWarnings("deprecation")
    private boolean start(Request request) {
        // With no link, after stop or a drop, every request fails here.
        BluetoothGattService service = gatt == null ? null : gatt.getService(request.service);
        BluetoothGattCharacteristic characteristic =
                service == null ? null : service.getCharacteristic(request.characteristic);
        if (characteristic == null) {
            Log.w(TAG, "characteristic not found: " + request.characteristic);
            return false;
        }
        if (request.value != null) {
            characteristic.setValue(request.value);
            return gatt.writeCharacteristic(characteristic);
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // Local delivery is enabled first; the descriptor write then tells the gate to notify.
        if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, true)) {
            return false;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    private static Bundle failure(int requestId) {
        Bundle data = new Bundle();
        data.putInt("CLIENTREQUESTID", requestId);
        return data;
    }

    private static void send(Handler handler, int what, Bundle data) {
        // A missing handler drops the event silently.
        if (handler == null) {
            return;
        }
        Message msg = handler.obtainMessage(what);
        if (data != null) {
            msg.setData(data);
        }
        handler.sendMessage(msg);
    }
}
