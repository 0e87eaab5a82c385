/*
 * Shows an app's order of calls: getInstance, a short looper run so the service binding connects,
 * a listing scan for two authorised names while both gates advertise, then openGate on one of
 * them, printing each listener's calls, and release at the end.
 */
package com.telvozo.access.example;

import com.telvozo.access.AndroidHost;
import com.telvozo.access.ble.BluetoothAccessManager;
import com.telvozo.access.entity.TelvozoGateInfo;
import com.telvozo.access.stubs.GateStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * An app's use of the library, on Robolectric with two stand-in gates: list the gates in range,
 * open one, release. Run with: mvn -q test -Dtest=UnlockExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnlockExample {

    @Test
    public void listAndOpen() {
        android.app.Application app = AndroidHost.start();
        GateStandIn goowi = new GateStandIn(1, "00:11:22:33:44:01", "Gate-East", 61234L);
        // Both gates admit only card 61234, which is what openGate sends for "1234", so the East
        // gate, type 1, opens.
        GateStandIn haisi = new GateStandIn(2, "00:11:22:33:44:02", "Gate-West", 61234L);

        BluetoothAccessManager manager = BluetoothAccessManager.getInstance(app);
        AndroidHost.run(100);

        AndroidHost.Calls scan = new AndroidHost.Calls();
        // False only lists the gates in range; 10 is the timeout in seconds.
        manager.openDevices("1234", Arrays.asList("Gate-East", "Gate-West"), false, 10, scan);
        goowi.advertise(-60);
        haisi.advertise(-72);
        AndroidHost.run(2000);
        System.out.println("openDevices: " + scan.calls);

        TelvozoGateInfo gate = new TelvozoGateInfo();
        gate.setName("Gate-East");
        gate.setMacAddress("00:11:22:33:44:01");
        gate.setType((byte) 1);
        AndroidHost.Calls open = new AndroidHost.Calls();
        manager.openGate("1234", gate, 10, open);
        AndroidHost.run(2000);
        System.out.println("openGate: " + open.calls);

        manager.release();
    }
}
