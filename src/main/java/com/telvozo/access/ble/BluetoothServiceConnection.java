/*
 * Hands the bound BtSmartService to the manager and clears it on disconnect, writing the manager's
 * package-private smartService field directly.
 */
package com.telvozo.access.ble;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.telvozo.access.btsmart.BtSmartBinder;

final class BluetoothServiceConnection implements ServiceConnection {
    final BluetoothAccessManager manager;


    BluetoothServiceConnection(BluetoothAccessManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        try {
            // A binder that is not a BtSmartBinder throws here; the exception is logged and
            // smartService is left as it was.
            manager.smartService = ((BtSmartBinder) iBinder).getService();
            Log.i(BluetoothAccessManager.TAG, "BtSmartService connected!");
        } catch (Exception e) {
            Log.i(BluetoothAccessManager.TAG, e.getMessage(), e);
        }
        if (manager.smartService != null) {
            manager.smartService.initialize();
            // A request made before the service arrived connects now.
            if (manager.isRequesting() && manager.getUnlockInfo().getGateInfo() != null) {
                manager.connect(manager.getUnlockInfo().getGateInfo().getMacAddress());
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // Connects and sends are skipped from here on, and the next open call rebinds because it
        // sees null.
        manager.smartService = null;
    }
}
