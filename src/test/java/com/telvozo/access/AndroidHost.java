/*
 * Does for Robolectric tests what Android does for an app: start makes BtSmartService bindable,
 * turns Bluetooth on and returns the application, run advances the main looper so posted work and
 * delayed timeouts take place, and Calls records listener calls as strings. A test calls start
 * before getting the manager and run after each request, then compares the whole recorded list in
 * one assertion.
 */
package com.telvozo.access;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.telvozo.access.btsmart.BtSmartService;
import com.telvozo.access.entity.TelvozoGateInfo;
import com.telvozo.access.interfaces.TelvozoBluetoothAccessListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The part Android plays for an app, which Robolectric leaves to the test: binding BtSmartService,
 * Bluetooth on, and running the main looper.
 */
public final class AndroidHost {

    public static Application start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, BtSmartService.class);
        // Registers the binder of a service built through Robolectric's lifecycle, so a later bind
        // to BtSmartService receives a BtSmartBinder for that very instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BtSmartService.class),
                Robolectric.setupService(BtSmartService.class).onBind(intent));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return app;
    }

    public static void run(long millis) {
        // Moves the clock forward by millis and runs what falls due, so run(1000) fires a timeout
        // set for one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Writes down each listener call, e.g. "onSuccess(false, [Gate-1 00:11:22:33:44:01 -60 1])".
     */
    public static final class Calls implements TelvozoBluetoothAccessListener {
        public final List<String> calls = new ArrayList<>();

        @Override
        public void onSuccess(boolean isUnlock, List<TelvozoGateInfo> gates) {
            List<String> described = new ArrayList<>();
            for (TelvozoGateInfo gate : gates) {
                described.add(gate.getName() + " " + gate.getMacAddress() + " " + gate.getRssi() + " " + gate.getType());
            }
            calls.add("onSuccess(" + isUnlock + ", " + described + ")");
        }

        @Override
        public void onFailure(boolean isUnlock, String code) {
            calls.add("onFailure(" + isUnlock + ", " + code + ")");
        }
    }
}
