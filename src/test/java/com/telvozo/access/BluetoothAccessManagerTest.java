/*
 * Drives BluetoothAccessManager end to end against two simulated gates on Robolectric and checks
 * the exact sequence of listener calls. Each test starts a request, lets the gates advertise where
 * a scan is involved, advances the main looper and compares the recorded calls. setUp runs the
 * looper for 100 ms after getInstance so the service binding is in place, and tearDown releases
 * the manager so the next getInstance starts afresh.
 */
package com.telvozo.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.telvozo.access.ble.BluetoothAccessManager;
import com.telvozo.access.entity.TelvozoGateInfo;
import com.telvozo.access.stubs.GateStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothAccessManagerTest {
    private static final String GOOWI_MAC = "00:11:22:33:44:01";
    private static final String HAISI_MAC = "00:11:22:33:44:02";
    /**
     * Rssi is 0 because the gate passed to openGate is built without one; type 1 marks Goowi.
     */
    private static final String GOOWI_OPENED = "onSuccess(true, [Gate-1 " + GOOWI_MAC + " 0 1])";

    private Application app;
    private GateStandIn goowi;
    private GateStandIn haisi;
    private BluetoothAccessManager manager;
    private final AndroidHost.Calls listener = new AndroidHost.Calls();

    @Before
    public void setUp() {
        app = AndroidHost.start();
        // The Goowi gate admits only card 61234 and the Haisi gate only 1234, which lets the tests
        // tell the card id openGate sends from the one openGateWithId sends.
        goowi = new GateStandIn(1, GOOWI_MAC, "Gate-1", 61234L);
        haisi = new GateStandIn(2, HAISI_MAC, "Gate-2", 1234L);
        manager = BluetoothAccessManager.getInstance(app);
        AndroidHost.run(100);
    }

    @After
    public void tearDown() {
        manager.release();
    }

    private static TelvozoGateInfo gate(String name, String mac, int type) {
        TelvozoGateInfo gate = new TelvozoGateInfo();
        gate.setName(name);
        gate.setMacAddress(mac);
        gate.setType((byte) type);
        return gate;
    }

    private void openGoowiGate() {
        manager.openGate("1234", gate("Gate-1", GOOWI_MAC, 1), 5, listener);
    }

    private void expect(String... calls) {
        assertEquals(Arrays.asList(calls), listener.calls);
    }

    @Test
    public void openGatePrefixesTheCardAndUnlocksAGoowiGate() {
        openGoowiGate();
        AndroidHost.run(1000);
        // Gate-1 admits only 61234, so this success means openGate sent "1234" as 61234;
        // openGateWithId with the same card is refused by it further down.
        expect(GOOWI_OPENED);
    }

    @Test
    public void openGateWithIdUnlocksAHaisiGate() {
        manager.openGateWithId("1234", gate("Gate-2", HAISI_MAC, 2), 5, listener);
        AndroidHost.run(1000);
        expect("onSuccess(true, [Gate-2 " + HAISI_MAC + " 0 2])");
    }

    @Test
    public void openDevicesListsTheAuthorisedGatesInRange() {
        manager.openDevices("1234", Collections.singletonList("Gate-2"), false, 5, listener);
        goowi.advertise(-60);
        haisi.advertise(-70);
        AndroidHost.run(1000);
        // Gate-1 advertises too but is not among the authorised names, so only Gate-2 is listed,
        // with the RSSI it advertised.
        expect("onSuccess(false, [Gate-2 " + HAISI_MAC + " -70 2])");
    }

    @Test
    public void openDevicesUnlocksTheOneGateFound() {
        manager.openDevices("1234", Collections.singletonList("Gate-1"), true, 5, listener);
        goowi.advertise(-60);
        AndroidHost.run(1000);
        expect("onSuccess(true, [Gate-1 " + GOOWI_MAC + " -60 1])");
    }

    @Test
    public void releaseLetsTheNextGetInstanceStartAfresh() {
        manager.release();
        BluetoothAccessManager first = manager;
        manager = BluetoothAccessManager.getInstance(app);
        assertNotSame(first, manager);
        // opened before the new manager's service binding has connected
        openGoowiGate();
        AndroidHost.run(1000);
        expect(GOOWI_OPENED);
    }

    @Test
    public void aGateThatRefusesTheCardGivesNoPermission() {
        manager.openGateWithId("1234", gate("Gate-1", GOOWI_MAC, 1), 5, listener);
        AndroidHost.run(1000);
        expect("onFailure(true, 10006)");
    }

    @Test
    public void aScanWithNoneInRangeOrNoneAuthorisedFails() {
        manager.openDevicesWithId("1234", Collections.singletonList("Gate-1"), true, 5, listener);
        // Nothing advertises, so the scan ends with 10003 within two seconds, before its
        // five-second timeout; the failure carries isUnlock false although this scan was asked to
        // unlock.
        AndroidHost.run(2000);
        manager.openDevices("1234", Collections.singletonList("Gate-9"), false, 5, listener);
        goowi.advertise(-60);
        // A gate is in range but its name is not authorised, which gives 10006 rather than 10003.
        AndroidHost.run(1000);
        expect("onFailure(false, 10003)", "onFailure(false, 10006)");
    }

    @Test
    public void badParametersAreRefused() {
        List<String> names = Collections.singletonList("Gate-1");
        manager.openGate("12a4", gate("Gate-1", GOOWI_MAC, 1), 5, listener);
        manager.openGateWithId("0", gate("Gate-1", GOOWI_MAC, 1), 5, listener);
        manager.openGate("1234", gate("Gate-1", "", 1), 5, listener);
        manager.openDevices("1234", Collections.emptyList(), true, 5, listener);
        manager.openDevicesWithId("1234", names, false, 0, listener);
        // Each refusal arrives before the method returns, with no looper run: a card with a
        // non-digit, card 0, an empty MAC, no names and a zero timeout.
        expect("onFailure(true, 10005)", "onFailure(true, 10005)", "onFailure(true, 10005)",
                "onFailure(true, 10005)", "onFailure(false, 10005)");
    }

    @Test
    public void aSecondRequestWhileOneRunsIsRefused() {
        AndroidHost.Calls second = new AndroidHost.Calls();
        openGoowiGate();
        manager.openDevices("1234", Collections.singletonList("Gate-1"), false, 5, second);
        AndroidHost.run(1000);
        expect(GOOWI_OPENED);
        // The running unlock goes on untouched while the second request's own listener gets 10008.
        assertEquals(Collections.singletonList("onFailure(false, 10008)"), second.calls);
    }

    @Test
    public void bluetoothOffIsReported() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        openGoowiGate();
        // Reported at once, without running the looper.
        expect("onFailure(true, 10001)");
    }

    @Test
    public void aGateThatNeverAnswersTimesOut() {
        manager.openGate("1234", gate("Gate-3", "00:11:22:33:44:03", 1), 1, listener);
        // Gate-3 has no simulated device, so nothing answers; a timeout of 1 is one second, so
        // nothing is reported at 999 ms but 10002 is at 1000 ms.
        AndroidHost.run(999);
        expect();
        AndroidHost.run(1);
        expect("onFailure(true, 10002)");
    }
}
