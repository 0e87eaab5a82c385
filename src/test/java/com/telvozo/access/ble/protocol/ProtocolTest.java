/*
 * Tests the framing and parsing helpers directly, with a BtSmartService whose
 * requestCharacteristicWrite only records each write as request id, characteristic and bytes
 * instead of reaching GATT. The frame helper turns ints into the same Arrays.toString form, so
 * whole frames compare as strings.
 */
package com.telvozo.access.ble.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.telvozo.access.ble.BleUtils;
import com.telvozo.access.btsmart.BtSmartService;
import com.telvozo.access.entity.UnlockInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    private final List<String> writes = new ArrayList<>();
    private final BtSmartService service = new BtSmartService() {
        @Override
        public synchronized void requestCharacteristicWrite(int requestId, UUID service, UUID characteristic,
                                                            byte[] value) {
            writes.add(requestId + " " + characteristic + " " + Arrays.toString(value));
        }
    };

    private static byte[] payload(int length) {
        byte[] payload = new byte[length];
        for (int i = 0; i < length; i++) {
            payload[i] = (byte) (i + 1);
        }
        return payload;
    }

    private static String frame(int... bytes) {
        byte[] frame = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            frame[i] = (byte) bytes[i];
        }
        return Arrays.toString(frame);
    }

    @Test
    public void bothProtocolsSendAPayloadIn16And18ByteFramesAndTheRest() {
        for (BleProtocol protocol : new BleProtocol[]{new GoowiProtocol(), new HaisiProtocol()}) {
            writes.clear();
            String to = "5 " + (protocol instanceof GoowiProtocol ? BleUuids.CHAR_UUID_NEW : BleUuids.CHAR_UUID_HAISI_WRITE) + " ";
            protocol.transmitBlePacket(service, payload(40));
            protocol.transmitBlePacket(service, payload(40));
            // A 40-byte payload splits as 16 + 18 + 6: A5 holds a count 18 of the bytes after it,
            // sequence 1, the total 40 and 16 data bytes; A6 holds count 18 and 18 data bytes; A7
            // holds count 6 and the last 6. Both protocols write with request id 5.
            assertEquals(Arrays.asList(
                    to + frame(0xA5, 18, 1, 40, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16),
                    to + frame(0xA6, 18, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34),
                    to + frame(0xA7, 6, 35, 36, 37, 38, 39, 40)), writes.subList(0, 3));
            // Only the start of the second payload's first frame is compared: replacing "]" with
            // "," stops the match after data byte 1, and the sequence number has moved on to 2.
            assertTrue(writes.get(3).startsWith(to + frame(0xA5, 18, 2, 40, 1).replace("]", ",")));
            // 18 bytes left after the first frame still go out in the closing frame
            writes.clear();
            protocol.transmitBlePacket(service, payload(34));
            // With 34 bytes, 16 + 18, the 18 left after A5 go out under A7 rather than A6, and the
            // sequence has reached 3.
            assertEquals(Arrays.asList(to + frame(0xA5, 18, 3, 34, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16),
                    to + frame(0xA7, 18, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34)), writes);
        }
    }

    @Test
    public void aGoowiAnswerOfTheWrongLengthIsAcknowledgedWithA8() {
        Handler callback = new Handler(Looper.getMainLooper());
        GoowiProtocol protocol = new GoowiProtocol();
        byte[] first = new byte[20];
        first[0] = (byte) 0xC5;
        first[2] = 2;
        first[3] = 31;
        protocol.onStatusPacketReceived(service, first, new UnlockInfo(), callback);
        protocol.onStatusPacketReceived(service, new byte[]{(byte) 0xC7, 3, 0, 0, 0}, new UnlockInfo(), callback);
        // The two frames carry 16 + 3 = 19 data bytes against the 31 announced, so the only effect
        // is one A8 write with request id 7 that includes 19; the handler gets neither what 0 nor
        // what 1.
        assertEquals(Arrays.asList("7 " + BleUuids.CHAR_UUID_NEW + " " + frame(0xA8, 2, 19, 68)), writes);
        assertFalse(callback.hasMessages(0) || callback.hasMessages(1));
    }

    @Test
    public void parseServiceUuidsReads16And128BitLists() {
        // Two advertising structures, each a length then a type: 0x03 holds 16-bit UUIDs and 0x07
        // a 128-bit one, all little-endian; 16-bit ones come out on the Bluetooth base UUID, and
        // the trailing zeros add nothing.
        byte[] record = {5, 0x03, 0x0F, 0x18, 0x00, (byte) 0xFF,
                17, 0x07, 0x7D, (byte) 0xDF, (byte) 0xA6, (byte) 0xC4, 0x45, 0x78, (byte) 0xE2, (byte) 0x99,
                (byte) 0xE4, 0x11, (byte) 0xC1, 0x34, 0x42, (byte) 0xA3, (byte) 0x9F, 0x03, 0, 0};
        assertEquals(Arrays.asList(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"),
                BleUuids.SERVICE_UUID_OLD, BleUuids.SERVICE_UUID_NEW), BleUtils.parseServiceUuids(record));
    }

    @Test
    public void hexStringToBytesReadsBothFormsAndPrintableChecksEachByte() {
        assertArrayEquals(new byte[]{0x12, (byte) 0xAB}, BleUtils.hexStringToBytes("0x120xAB"));
        assertArrayEquals(new byte[]{(byte) 0xA5, 0x0F}, BleUtils.hexStringToBytes("A5 0f"));
        // An odd number of hex digits gives null.
        assertNull(BleUtils.hexStringToBytes("ABC"));
        // Space and tilde are the ends of the printable range; one byte below it, 0x1F, makes the
        // whole array fail.
        assertTrue(BleUtils.isPrintable(" Az~".getBytes()));
        assertFalse(BleUtils.isPrintable(new byte[]{'A', 0x1F}));
    }
}
