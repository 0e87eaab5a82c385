/*
 * Runs one Bluetooth LE unlock request at a time through a single shared manager. The four open
 * methods check their input, claim the isRequesting flag, make sure BtSmartService is bound, store
 * a fresh UnlockInfo and arm a timeout. They then either connect straight to a gate's MAC address
 * or start a scan for named devices. The scanner and controller built in the constructor call back
 * through BleOperation and BleHost to read this state, connect, forward notifications and send the
 * unlock payload. Incoming characteristic data goes to a GoowiProtocol or HaisiProtocol chosen by
 * a type byte and cached one per type.
 */
package com.telvozo.access.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;

import com.telvozo.access.ble.protocol.BleProtocol;
import com.telvozo.access.ble.protocol.BleUuids;
import com.telvozo.access.ble.protocol.GoowiProtocol;
import com.telvozo.access.ble.protocol.HaisiProtocol;
import com.telvozo.access.btsmart.BtSmartService;
import com.telvozo.access.data.UnlockDataBuilder;
import com.telvozo.access.entity.DeviceInfo;
import com.telvozo.access.entity.TelvozoGateInfo;
import com.telvozo.access.entity.UnlockInfo;
import com.telvozo.access.interfaces.TelvozoBluetoothAccessListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BluetoothAccessManager implements BleOperation, BleHost {
    static final String TAG = "BluetoothAccessManager";

    private Context context;
    private ServiceConnection serviceConnection;
    /**
     * Protocol objects keyed by type byte. getProtocol fills this lazily, so it holds at most a
     * GoowiProtocol under 1 and a HaisiProtocol under 2.
     */
    private Map<Byte, BleProtocol> protocolHandlers;

    /**
     * Package-private so BluetoothServiceConnection can set it when the service binds and clear it
     * on disconnect. While it is null, connect, bindLinkHandler, forwardMessage and sendUnlockData
     * skip their Bluetooth work.
     */
    BtSmartService smartService = null;
    private BleScanner scanController;
    private BleController callbackHolder;

    private UnlockInfo unlockInfo;
    private TelvozoBluetoothAccessListener listener;
    /**
     * Busy flag. The open methods set it once their input passes the checks. It is cleared by
     * finishRequest or on the Bluetooth-disabled path, and while it is set any further open call
     * fails with 10008.
     */
    private boolean isRequesting = false;

    /**
     * Shared instance. release sets it back to null, so the next getInstance builds a fresh
     * manager.
     */
    private static BluetoothAccessManager instance;

    /**
     * Binds BtSmartService with BIND_AUTO_CREATE at once, but the binder arrives asynchronously,
     * so smartService stays null until BluetoothServiceConnection receives it.
     */
    private BluetoothAccessManager(Context context) {
        serviceConnection = new BluetoothServiceConnection(this);
        protocolHandlers = new HashMap<>();
        this.context = context;
        this.context.bindService(new Intent(context, BtSmartService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);
        scanController = new BleScanner(this);
        callbackHolder = new BleController(this);
    }

    /**
     * Creates the protocol for a type on first use: 1 gives GoowiProtocol and 2 gives
     * HaisiProtocol. Any other type stores nothing and returns null.
     */
    private BleProtocol getProtocol(byte type) {
        if (!protocolHandlers.containsKey(type)) {
            // 1: Goowi device, 2: Haisi device
            if (type == 1) {
                protocolHandlers.put(type, new GoowiProtocol());
            } else if (type == 2) {
                protocolHandlers.put(type, new HaisiProtocol());
            }
        }


        return protocolHandlers.get(type);
    }

    /**
     * Lazy singleton: the Context from the first call is kept, and later arguments are ignored
     * until release.
     */
    public static BluetoothAccessManager getInstance(Context context) {
        if (instance == null)
            instance = new BluetoothAccessManager(context);
        return instance;
    }

    /**
     * Picks the protocol from the gate type of the current request. Returns null when no request
     * is stored or the request has no gate info, which is the case after the openDevices paths.
     */
    private BleProtocol getCurrentProtocol() {
        if (unlockInfo != null && unlockInfo.getGateInfo() != null) {
            return getProtocol(unlockInfo.getGateInfo().getType());
        }
        return null;
    }

    /**
     * Classifies an advertisement by the service UUIDs parsed from its scan record. The result is
     * 1, 2 or -1, as BleUuids.detectDeviceType decides.
     */
    @Override
    public final byte getScanType(byte[] scanRecord) {
        List<UUID> scannedServices = BleUtils.parseServiceUuids(scanRecord);
        return BleUuids.detectDeviceType(scannedServices);
    }

    @Override
    public final BtSmartService getSmartService() {
        return smartService;
    }

    /**
     * Subscribes the given handler to notifications on the current protocol's characteristic.
     * Skipped when there is no gate type yet or the service is not bound.
     */
    @Override
    public final void bindLinkHandler(Handler callbackHandler) {
        if (getCurrentProtocol() != null && smartService != null)
            getCurrentProtocol().registerNotification(smartService, callbackHandler);
    }

    /**
     * Reads the service UUID, characteristic UUID and value from the bundle under SERVUUID,
     * CHARUUID and CVALUE, then hands the value to the protocol matching that UUID pair. The
     * protocol here comes from the UUIDs, not from the stored gate type.
     */
    @Override
    public final void forwardMessage(Handler callback, Message msg) {
        Bundle bundle = msg.getData();
        UUID serviceUuid = ((ParcelUuid) bundle.getParcelable("SERVUUID")).getUuid();
        UUID characteristicUuid = ((ParcelUuid) bundle.getParcelable("CHARUUID")).getUuid();

        byte type = BleUuids.detectDeviceTypeByUuid(serviceUuid, characteristicUuid);

        if (type != -1 && smartService != null && unlockInfo != null) {
            byte[] response = bundle.getByteArray("CVALUE");
            getProtocol(type).onStatusPacketReceived(smartService, response, unlockInfo, callback);
        }
    }




    /**
     * Connects through BtSmartService, passing the controller's device handler for connection
     * events. If the service is still binding, onServiceConnected repeats this call for a pending
     * gate request.
     */
    @Override
    public final void connect(String mac) {
        BluetoothDevice deviceToConnect = scanController.getAdapter().getRemoteDevice(mac);
        Log.i(TAG, "deviceToConnect!=null:" + (deviceToConnect != null));
        if (deviceToConnect != null && smartService != null) {
            smartService.connect(deviceToConnect, callbackHolder.getDeviceHandler());
        }
    }

    /**
     * Gate unlock with a prefixed card ID: 6 is put in front of cardId before parsing, so 1234
     * becomes 61234, while a null or non-numeric cardId fails with 10005. The gate is reached by
     * its MAC address without scanning.
     */
    public final void openGate(String cardId, TelvozoGateInfo telvozoGateInfo, int timeout, TelvozoBluetoothAccessListener listener) {
        long parsedCardId = 6;
        try {
            parsedCardId = Long.parseLong(parsedCardId + String.valueOf(cardId));
        } catch (Exception e) {
            if (listener != null) {
                listener.onFailure(true, "10005");
            }
            return;
        }

        // A missing gate, an empty MAC, a non-positive timeout or a null listener is reported as
        // 10005. With no listener, the call just returns.
        if (parsedCardId == 0 || telvozoGateInfo == null ||
                TextUtils.isEmpty(telvozoGateInfo.getMacAddress()) ||
                timeout <= 0 || listener == null) {
            Log.i(TAG, "parameter error!");
            if (listener != null) {
                listener.onFailure(true, "10005");
            }
            return;
        }

        // The flag and listener are claimed here, before the Bluetooth check, and that check hands
        // the flag back if Bluetooth is off.
        if (isRequesting) {
            Log.i(TAG, "try to open now!");
            listener.onFailure(true, "10008");
            return;
        } else {
            isRequesting = true;
            this.listener = listener;
        }

        if (BluetoothAdapter.getDefaultAdapter() == null || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            Log.i(TAG, "bluetooth disable");
            this.listener.onFailure(true, "10001");
            isRequesting = false;
            return;
        }

        // Rebinds when the service was lost or never connected. The service arrives
        // asynchronously, so the connection is then made in onServiceConnected.
        if (smartService == null) {
            Intent gattServiceIntent = new Intent(this.context, BtSmartService.class);
            this.context.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // initAdapter runs before connect, which reads scanController.getAdapter().
        scanController.initAdapter();

        // A fresh UnlockInfo replaces any earlier one. The gate is both the only entry in the gate
        // list and the current gate, and its type selects the protocol.
        unlockInfo = new UnlockInfo();
        unlockInfo.setCardId(parsedCardId);
        List<TelvozoGateInfo> infos = new ArrayList<>();
        infos.add(telvozoGateInfo);
        unlockInfo.setTelvozoGateInfos(infos);
        unlockInfo.setGateInfo(telvozoGateInfo);
        unlockInfo.setUnlock(true);

        // Removing first leaves one pending timeout. The delay is in milliseconds, so timeout 10
        // fires after 10000 ms. The int product overflows for timeouts above 2147483 seconds.
        callbackHolder.getEventHandler().removeCallbacks(scanController.timeoutTask);
        callbackHolder.getEventHandler().postDelayed(scanController.timeoutTask, timeout * 1000);

        connect(telvozoGateInfo.getMacAddress());

    }

    /**
     * Scan-based variant: it stores one DeviceInfo per name plus the isUnlock choice, then starts
     * a LE scan instead of connecting. Every failure reports isUnlock back to the listener, and
     * card IDs get the same 6 prefix as in openGate.
     */
    public final void openDevices(String cardId, List<String> deviceNames, boolean isUnlock, int
            timeout, TelvozoBluetoothAccessListener listener) {
        long parsedCardId = 6;
        try {
            parsedCardId = Long.parseLong(parsedCardId + String.valueOf(cardId));
        } catch (Exception e) {
            if (listener != null) {
                listener.onFailure(isUnlock, "10005");
            }
            return;
        }

        // A null or empty name list is rejected with 10005, like the other bad inputs.
        if (parsedCardId == 0 || deviceNames == null || deviceNames.size() <= 0 ||
                timeout <= 0 || listener == null) {
            Log.i(TAG, "parameter error!");
            if (listener != null) {
                listener.onFailure(isUnlock, "10005");
            }
            return;
        }

        if (isRequesting) {
            Log.i(TAG, "try to open now!");
            listener.onFailure(isUnlock, "10008");
            return;
        } else {
            isRequesting = true;
            this.listener = listener;
        }

        if (BluetoothAdapter.getDefaultAdapter() == null || !BluetoothAdapter.getDefaultAdapter()
                .isEnabled()) {
            Log.i(TAG, "bluetooth disable");
            this.listener.onFailure(isUnlock, "10001");
            isRequesting = false;
            return;
        }

        if (smartService == null) {
            Intent gattServiceIntent = new Intent(this.context, BtSmartService.class);
            this.context.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        scanController.initAdapter();

        unlockInfo = new UnlockInfo();
        unlockInfo.setCardId(parsedCardId);
        List<DeviceInfo> infos = new ArrayList<>();
        for (int i = 0; i < deviceNames.size(); i++) {
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setDeviceName(deviceNames.get(i));
            infos.add(deviceInfo);
        }

        // Only device names are stored and gate info stays unset, so getCurrentProtocol returns
        // null for this UnlockInfo.
        unlockInfo.setRightDevices(infos);
        unlockInfo.setUnlock(isUnlock);

        callbackHolder.getEventHandler().removeCallbacks(scanController.timeoutTask);
        callbackHolder.getEventHandler().postDelayed(scanController.timeoutTask, timeout * 1000);

        // Scanning starts at once, without waiting for smartService to bind.
        scanController.scanLeDevice(true);

    }

    @Override
    public final UnlockInfo getUnlockInfo() {
        return unlockInfo;
    }


    /**
     * Same as openGate, except that cardId is parsed as given: 1234 stays 1234, and 0 is rejected
     * with 10005.
     */
    public final void openGateWithId(String cardId, TelvozoGateInfo telvozoGateInfo, int timeout,
                                      TelvozoBluetoothAccessListener listener) {
        long parsedCardId;
        try {
            parsedCardId = Long.parseLong(String.valueOf(cardId));
        } catch (Exception e) {
            if (listener != null) {
                listener.onFailure(true, "10005");
            }
            return;
        }

        if (parsedCardId == 0 || telvozoGateInfo == null ||
                TextUtils.isEmpty(telvozoGateInfo.getMacAddress()) ||
                timeout <= 0 || listener == null) {
            Log.i(TAG, "parameter error!");
            if (listener != null) {
                listener.onFailure(true, "10005");
            }
            return;
        }

        if (isRequesting) {
            Log.i(TAG, "try to open now!");
            listener.onFailure(true, "10008");
            return;
        } else {
            isRequesting = true;
            this.listener = listener;
        }

        if (BluetoothAdapter.getDefaultAdapter() == null || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            Log.i(TAG, "bluetooth disable");
            this.listener.onFailure(true, "10001");
            isRequesting = false;
            return;
        }

        if (smartService == null) {
            Intent gattServiceIntent = new Intent(this.context, BtSmartService.class);
            this.context.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        scanController.initAdapter();

        unlockInfo = new UnlockInfo();
        unlockInfo.setCardId(parsedCardId);
        List<TelvozoGateInfo> infos = new ArrayList<>();
        infos.add(telvozoGateInfo);
        unlockInfo.setTelvozoGateInfos(infos);
        unlockInfo.setGateInfo(telvozoGateInfo);
        unlockInfo.setUnlock(true);

        callbackHolder.getEventHandler().removeCallbacks(scanController.timeoutTask);
        callbackHolder.getEventHandler().postDelayed(scanController.timeoutTask, timeout * 1000);

        connect(telvozoGateInfo.getMacAddress());

    }

    /**
     * Same as openDevices but without the 6 prefix, so a card ID of 0 fails with 10005.
     */
    public final void openDevicesWithId(String cardId, List<String> deviceNames, boolean isUnlock, int
            timeout, TelvozoBluetoothAccessListener listener) {
        long parsedCardId;
        try {
            parsedCardId = Long.parseLong(String.valueOf(cardId));
        } catch (Exception e) {
            if (listener != null) {
                listener.onFailure(isUnlock, "10005");
            }
            return;
        }

        if (parsedCardId == 0 || deviceNames == null || deviceNames.size() <= 0 ||
                timeout <= 0 || listener == null) {
            Log.i(TAG, "parameter error!");
            if (listener != null) {
                listener.onFailure(isUnlock, "10005");
            }
            return;
        }

        if (isRequesting) {
            Log.i(TAG, "try to open now!");
            listener.onFailure(isUnlock, "10008");
            return;
        } else {
            isRequesting = true;
            this.listener = listener;
        }

        if (BluetoothAdapter.getDefaultAdapter() == null || !BluetoothAdapter.getDefaultAdapter()
                .isEnabled()) {
            Log.i(TAG, "bluetooth disable");
            this.listener.onFailure(isUnlock, "10001");
            isRequesting = false;
            return;
        }

        if (smartService == null) {
            Intent gattServiceIntent = new Intent(this.context, BtSmartService.class);
            this.context.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        scanController.initAdapter();

        unlockInfo = new UnlockInfo();
        unlockInfo.setCardId(parsedCardId);
        List<DeviceInfo> infos = new ArrayList<>();
        for (int i = 0; i < deviceNames.size(); i++) {
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setDeviceName(deviceNames.get(i));
            infos.add(deviceInfo);
        }

        unlockInfo.setRightDevices(infos);
        unlockInfo.setUnlock(isUnlock);

        callbackHolder.getEventHandler().removeCallbacks(scanController.timeoutTask);
        callbackHolder.getEventHandler().postDelayed(scanController.timeoutTask, timeout * 1000);

        scanController.scanLeDevice(true);

    }

    @Override
    public final Runnable getTimeoutTask() {
        return scanController.timeoutTask;
    }

    @Override
    public final TelvozoBluetoothAccessListener getListener() {
        return listener;
    }

    @Override
    public final boolean isRequesting() {
        return isRequesting;
    }

    /**
     * Clears only the busy flag; the listener and unlockInfo are kept.
     */
    @Override
    public final void finishRequest() {
        isRequesting = false;
    }

    /**
     * Empties the receive buffer of every cached protocol, builds the payload from the card ID and
     * use type, and sends it through the gate type's protocol. With no gate type, no service or a
     * null payload, it only logs an error.
     */
    @Override
    public final void sendUnlockData() {
        for (BleProtocol handler : protocolHandlers.values()) {
            handler.clearBuffer();
        }
        final byte[] buffer = UnlockDataBuilder.getInstance().buildUnlockData(unlockInfo.getCardId(), unlockInfo.getUseType());
        if (buffer != null && smartService != null && getCurrentProtocol() != null) {
            Log.i(TAG, "data length " + buffer.length);
            getCurrentProtocol().transmitBlePacket(smartService, buffer);
        } else {
            Log.e(TAG, " Bluetooth data invalid!");
        }
    }

    @Override
    public final Context getContext() {
        return context;
    }

    @Override
    public final Handler getBleHandler() {
        return callbackHolder.getEventHandler();
    }


    /**
     * Unregisters the scanner's receiver, unbinds if smartService is set, and drops the scanner,
     * controller and singleton. All of this runs in one try, so an exception is logged and the
     * steps after it are skipped.
     */
    public final void release() {
        try {
            context.unregisterReceiver(scanController.receiver);
            if (smartService != null)
                context.unbindService(serviceConnection);
            BleScanner.clearHandler();
            callbackHolder.release();
            scanController = null;
            callbackHolder = null;
            instance = null;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

}
