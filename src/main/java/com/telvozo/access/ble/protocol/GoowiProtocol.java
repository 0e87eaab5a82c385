/*
 * Implements Goowi framing over the NEW service and characteristic. transmitBlePacket splits a
 * payload into frames of up to 20 bytes, led by 165, 166 and 167. onStatusPacketReceived rebuilds
 * the device's reply from 197, 198 and 199 frames. When the byte count matches the announced
 * length, it reads a status byte, posts success or failure to the callback and disconnects;
 * otherwise it writes a 168 report back.
 */
package com.telvozo.access.ble.protocol;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.telvozo.access.ble.BleUtils;
import com.telvozo.access.btsmart.BtSmartService;
import com.telvozo.access.entity.UnlockInfo;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class GoowiProtocol extends BleProtocol {
    @Override
    public final void registerNotification(final BtSmartService smartService, final Handler handler) {
        // Notifications and writes share the same NEW characteristic.
        smartService.requestCharacteristicNotification(BleUuids.SERVICE_UUID_NEW, BleUuids.CHAR_UUID_NEW, handler);
    }

    @Override
    public final void transmitBlePacket(final BtSmartService smartService, final byte[] buffer) {
        Log.i(TAG, "transmitBlePacket");
        if (isEmptyBytes(buffer)) {
            Log.w(TAG, "Invalid parameter!");
            return;
        }
        Log.v(TAG, "transmitBlePacket type == BleDeviceType.GOOWI_NEW");
        final int lengthRemaining = buffer.length;
        final ByteBuffer byteBufferData = ByteBuffer.wrap(buffer);
        if (lengthRemaining > 0) {
            // For a 50-byte payload, the first frame takes 16 bytes (34 left), the loop sends one
            // 18-byte frame (16 left), and the final frame is 167, 16 plus 16 bytes, giving frames
            // of 20, 20 and 18 bytes.
            if (lengthRemaining > 16) {

                // first frame: header, frame size, packet index, total length, then 16 data bytes
                final ByteBuffer firstPacket = ByteBuffer.allocate(20);
                firstPacket.put((byte) 165);
                firstPacket.put((byte) 18);
                firstPacket.put((byte) packetIndex);
                // Only the low 8 bits of the index and length are sent, so a 300-byte payload
                // announces 44.
                firstPacket.put((byte) lengthRemaining);
                byte[] firstPacketData = new byte[16];
                byteBufferData.get(firstPacketData);
                firstPacket.put(firstPacketData);

                smartService.requestCharacteristicWrite(5, BleUuids.SERVICE_UUID_NEW, BleUuids.CHAR_UUID_NEW, firstPacket.array());

                int packetRemaining = lengthRemaining - firstPacketData.length;
                final int fixedLength = 18;
                final int maxLength = 20;
                final int bufferSize = 2;

                final byte packetHeader = (byte) 166;
                // The test is strictly greater than 18, so exactly 18 remaining bytes go into the
                // 167 final frame rather than a 166 frame.
                while (packetRemaining > fixedLength) {
                    byte[] packetData = new byte[fixedLength];

                    ByteBuffer dataPacket = ByteBuffer.allocate(maxLength);

                    dataPacket.put(packetHeader);
                    dataPacket.put((byte) fixedLength);

                    byteBufferData.get(packetData);
                    dataPacket.put(packetData);
                    smartService.requestCharacteristicWrite(5, BleUuids.SERVICE_UUID_NEW, BleUuids.CHAR_UUID_NEW, dataPacket.array());
                    packetRemaining -= packetData.length;
                }

                if (packetRemaining > 0) {

                    // The last frame is sized to its content, 2 header bytes plus 1 to 18
                    // remaining bytes, so 3 to 20 bytes long.
                    ByteBuffer finalPacket = ByteBuffer.allocate(packetRemaining + bufferSize);
                    byte[] finalPacketData = new byte[packetRemaining];

                    finalPacket.put((byte) 167);
                    finalPacket.put((byte) packetRemaining);

                    byteBufferData.get(finalPacketData);
                    finalPacket.put(finalPacketData);
                    smartService.requestCharacteristicWrite(5, BleUuids.SERVICE_UUID_NEW, BleUuids.CHAR_UUID_NEW, finalPacket.array());

                }
            }
            // Advances once per payload, so the next payload's first frame carries a new index.
            packetIndex++;
        } else {
            Log.w(TAG, "Invalid packet!");
            return;
        }
    }

    /**
     * Each frame has two header bytes, so notifications shorter than 2 bytes are dropped, and a
     * first frame also needs its count and length bytes, making 4 the minimum.
     */
    @Override
    public final void onStatusPacketReceived(final BtSmartService smartService, final byte[] response, final UnlockInfo unlockInfo, final Handler callback) {
        // 0xC5 starts a response, 0xC6 continues it, 0xC7 ends it
        if (isEmptyBytes(response) || response.length < 2) {
            Log.w(TAG, "Invalid packet!");
            return;
        }
        if (response[0] == (byte) 197) {
            if (response.length < 4) {
                Log.w(TAG, "Invalid packet!");
                return;
            }
            // The first frame announces the packet count at byte 2 and the total data length at
            // byte 3, both read unsigned.
            totalPackets = response[2] & 0xff;
            expectedLength = response[3] & 0xff;

            // A first frame starts a new response: the buffer, byte count and hex mode are reset,
            // and its data begins at offset 4.
            clearBuffer();
            receivedLength = 0;
            hexMode = false;
            appendPacket(Arrays.copyOfRange(response,
                    4,
                    response.length));
        } else if (response[0] == (byte) 198) {
            // Continuation frames carry data from offset 2 and add to whatever the last first
            // frame started.
            appendPacket(Arrays.copyOfRange(response,
                    2,
                    response.length));
        } else if (response[0] == (byte) 199) {
            appendPacket(Arrays.copyOfRange(response,
                    2,
                    response.length));
            // If the first frame announced 40, the data bytes of all frames received since then
            // must add up to 40 for this to match.
            if (expectedLength == receivedLength) {
                final byte[] resultData = BleUtils.hexStringToBytes(buffer.toString());
                Log.i(TAG, "onStatusPacketReceived data = "
                        + buffer.toString());
                Log.i(TAG, "onStatusPacketReceived data(byte) = "
                        + Arrays.toString(resultData));


                // The status is byte 27 of the decoded reply; a reply of 27 bytes or fewer counts
                // as status 0.
                byte resp = (resultData != null && resultData.length > 27) ? resultData[27] : 0;
                Log.i(TAG,"resp:"+resp);

                Message msg = new Message();
                // Status 1 posts what 0 and any other status posts what 1, with the UnlockInfo as
                // obj.
                if (resp == 1) {
                    msg.what = 0;
                } else {
                    msg.what = 1;
                }
                msg.obj = unlockInfo;
                callback.sendMessage(msg);

                smartService.disconnect();
            } else {
                Log.i(TAG, "reportPacketStatus packet_flag = "
                        + 68);
                // The report is 168, the announced packet count, the byte count actually received
                // (low 8 bits) and flag 68, written with write type 7.
                final byte[] writeData = {(byte) 168,
                        (byte) totalPackets,
                        (byte) receivedLength,
                        (byte) 68};
                smartService.requestCharacteristicWrite(7, BleUuids.SERVICE_UUID_NEW, BleUuids.CHAR_UUID_NEW, writeData);
            }
            // Reset after every final frame, whether or not the lengths matched, so the next reply
            // is built from an empty buffer.
            buffer.delete(0, buffer.length());
            receivedLength = 0;
        }
    }
}
