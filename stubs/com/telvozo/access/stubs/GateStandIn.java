/*
 * Stand-in for a gate, the Bluetooth LE device that the library unlocks, on Robolectric's Bluetooth
 * shadows. It offers its GATT service to each connection of its device, joins the frames the
 * library writes back into the request, and answers from the card id in it: 31 data bytes whose
 * byte 27 is 1 when it admits the card, else 0, framed as its type does (1 Goowi, 2 Haisi).
 */
package com.telvozo.access.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@SuppressWarnings("deprecation")
public final class GateStandIn {
    private static final UUID GOOWI_SERVICE = UUID.fromString("039FA342-34C1-11E4-99E2-7845C4A6DF7D");
    private static final UUID GOOWI_CHARACTERISTIC = UUID.fromString("039FA343-34C1-11E4-99E3-7845C4A6DF7D");
    private static final UUID HAISI_SERVICE = UUID.fromString("0000FF00-0000-1000-8000-00805F9B34FB");
    private static final UUID HAISI_NOTIFY = UUID.fromString("0000FF01-0000-1000-8000-00805F9B34FB");
    private static final UUID HAISI_WRITE = UUID.fromString("0000FF02-0000-1000-8000-00805F9B34FB");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    private final byte type;
    private final String mac;
    private final List<Long> admittedCards = new ArrayList<>();
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private ByteArrayOutputStream request;
    private int requestLength;

    public GateStandIn(int type, String mac, String name, long... admittedCards) {
        this.type = (byte) type;
        this.mac = mac;
        for (long card : admittedCards) {
            this.admittedCards.add(card);
        }
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /**
     * Calls each running BLE scan with this gate's device, the RSSI and its advertising record.
     */
    public void advertise(int rssi) {
        byte[] record;
        if (type == 1) {
            record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 0x07)
                    .putLong(GOOWI_SERVICE.getLeastSignificantBits())
                    .putLong(GOOWI_SERVICE.getMostSignificantBits()).array();
        } else {
            record = new byte[]{3, 0x03, 0x00, (byte) 0xFF};
        }
        for (BluetoothAdapter.LeScanCallback callback
                : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, record);
        }
    }

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(type == 1 ? GOOWI_SERVICE : HAISI_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(
                type == 1 ? GOOWI_CHARACTERISTIC : HAISI_NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        if (type != 1) {
            service.addCharacteristic(new BluetoothGattCharacteristic(HAISI_WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);

        BluetoothGattCallback client = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                client.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                client.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                client.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic written, int status) {
                // As on a real link, a write completes later and the stack refuses another until then.
                shadow.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
                receive(g, client, notify, written.getValue());
                main.post(() -> {
                    shadow.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
                    client.onCharacteristicWrite(g, written, status);
                });
            }
        });
        main.post(() -> {
            if (!shadow.isClosed()) {
                shadow.notifyConnection(mac);
            }
        });
    }

    /**
     * Joins A5, A6 and A7 frames; once the request is whole, answers it.
     */
    private void receive(BluetoothGatt gatt, BluetoothGattCallback client, BluetoothGattCharacteristic notify,
                         byte[] frame) {
        if (frame[0] == (byte) 0xA5) {
            request = new ByteArrayOutputStream();
            requestLength = frame[3] & 0xff;
            request.write(frame, 4, frame.length - 4);
        } else if (request != null && (frame[0] == (byte) 0xA6 || frame[0] == (byte) 0xA7)) {
            request.write(frame, 2, frame.length - 2);
        }
        if (request == null || request.size() < requestLength) {
            return;
        }
        long cardId = ByteBuffer.wrap(request.toByteArray()).getLong(4);
        request = null;

        byte[] data = new byte[31];
        data[27] = (byte) (admittedCards.contains(cardId) ? 1 : 0);
        ByteBuffer answer = ByteBuffer.allocate(type == 1 ? 37 : 42);
        if (type != 1) {
            answer.put(new byte[5]);
        }
        answer.put((byte) 0xC5).put((byte) 18).put((byte) 2).put((byte) data.length).put(data, 0, 16);
        answer.put((byte) 0xC7).put((byte) 15).put(data, 16, 15);

        // At most 20 bytes a notification: for Goowi that is one frame each.
        byte[] bytes = answer.array();
        for (int from = 0; from < bytes.length; from += 20) {
            byte[] value = Arrays.copyOfRange(bytes, from, Math.min(from + 20, bytes.length));
            main.post(() -> {
                notify.setValue(value);
                client.onCharacteristicChanged(gatt, notify);
            });
        }
    }
}
