/*
 * Haisi version of the protocol: outgoing payloads use the same 165/166/167 framing as Goowi but
 * go to a separate write characteristic. Replies arrive on a notify characteristic and are
 * appended whole, frame headers included. Once the decoded buffer holds exactly 42 bytes, two data
 * slices are taken out, recounted and checked against the announced length before a status is
 * posted and the link is dropped.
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

public final class HaisiProtocol extends BleProtocol {
    @Override
    public final void registerNotification(final BtSmartService smartService, final Handler
            handler) {
        Log.v(TAG, "registerNotification");
        // Subscribes on the notify characteristic, while writes go to CHAR_UUID_HAISI_WRITE.
        smartService.requestCharacteristicNotification(BleUuids.SERVICE_UUID_HAISI, BleUuids.CHAR_UUID_HAISI_NOTIFY, handler);
    }

    @Override
    public final void transmitBlePacket(final BtSmartService smartService, final byte[] value) {
        Log.i(TAG, "transmitBlePacket");
        if (isEmptyBytes(value)) {
            Log.w(TAG, "Invalid parameter!");
            return;
        }
        Log.v(TAG, "transmitBlePacket type == BleDeviceType.HAISI");
        final int lengthRemaining = value.length;
        final ByteBuffer byteBufferData = ByteBuffer.wrap(value);
        if (lengthRemaining > 0) {


            // For a 20-byte payload, the first frame carries 16 bytes and a 6-byte final frame,
            // 167, 4, carries the other 4.
            if (lengthRemaining > 16) {

                // first frame: header, frame size, packet index, total length, then 16 data bytes
                final ByteBuffer firstPacket = ByteBuffer.allocate(20);
                firstPacket.put((byte) 165);
                firstPacket.put((byte) 18);
                firstPacket.put((byte) packetIndex);
                firstPacket.put((byte) lengthRemaining);
                byte[] firstPacketData = new byte[16];
                byteBufferData.get(firstPacketData);
                firstPacket.put(firstPacketData);
                smartService.requestCharacteristicWrite(5, BleUuids.SERVICE_UUID_HAISI, BleUuids.CHAR_UUID_HAISI_WRITE, firstPacket.array());

                int packetRemaining = lengthRemaining - firstPacketData.length;
                final int fixedLength = 18;
                final int maxLength = 20;
                final int bufferSize = 2;
                final byte packetHeader = (byte) 166;

                // Exactly 18 remaining bytes go into the final 167 frame, not into a 166 frame.
                while (packetRemaining > fixedLength) {
                    byte[] packetData = new byte[fixedLength];

                    ByteBuffer dataPacket = ByteBuffer.allocate(maxLength);

                    dataPacket.put(packetHeader);
                    dataPacket.put((byte) fixedLength);

                    byteBufferData.get(packetData);
                    dataPacket.put(packetData);
                    smartService.requestCharacteristicWrite(5, BleUuids.SERVICE_UUID_HAISI, BleUuids.CHAR_UUID_HAISI_WRITE, dataPacket.array());
                    packetRemaining -= packetData.length;
                }

                if (packetRemaining > 0) {

                    ByteBuffer finalPacket = ByteBuffer.allocate(packetRemaining + bufferSize);
                    byte[] finalPacketData = new byte[packetRemaining];

                    finalPacket.put((byte) 167);
                    finalPacket.put((byte) packetRemaining);

                    byteBufferData.get(finalPacketData);
                    finalPacket.put(finalPacketData);
                    smartService.requestCharacteristicWrite(5, BleUuids.SERVICE_UUID_HAISI, BleUuids.CHAR_UUID_HAISI_WRITE, finalPacket.array());

                }
            }

            packetIndex++;
        } else {
            Log.w(TAG, "Invalid packet!");
            return;
        }
    }

    @Override
    public final void onStatusPacketReceived(final BtSmartService smartService, final byte[] response, final UnlockInfo unlockInfo, final Handler callback) {
        if (isEmptyBytes(response)) {
            Log.w(TAG, "Invalid packet!");
            return;
        }
        // Whole notifications are appended and the full buffer is decoded each time, so the
        // 42-byte check sees everything received since the last reset.
        appendPacket(response);
        byte[] dataResult = BleUtils.hexStringToBytes(buffer.toString());
        // a complete response is 42 bytes long
        if (dataResult != null && dataResult.length == 42) {
            // Bytes 7 and 8 of the 42-byte block are read as the packet count and the announced
            // data length.
            totalPackets = dataResult[7] & 0xff;
            expectedLength = dataResult[8] & 0xff;


            // The buffer is rebuilt from bytes 9 to 24 (16 bytes) and 27 to 41 (15 bytes), so
            // receivedLength becomes 31 and only an announced length of 31 matches.
            receivedLength = 0;
            hexMode = false;
            buffer.delete(0, buffer.length());
            appendPacket(Arrays.copyOfRange(dataResult,
                    9,
                    25));
            appendPacket(Arrays.copyOfRange(dataResult,
                    27,
                    dataResult.length));
            if (expectedLength == receivedLength) {
                final byte[] resultData = BleUtils.hexStringToBytes(buffer.toString());
                Log.i(TAG, "onStatusPacketReceived2 data = "
                        + buffer.toString());

                // When both slices are held as hex, resultData is those 31 bytes, so index 27 is
                // byte 38 of the 42-byte block.
                byte resp = (resultData != null && resultData.length > 27) ? resultData[27] : 0;
                // Without a bound service, no message is posted and the buffer is not cleared.
                if (smartService == null)
                    return;

                Message msg = new Message();
                if (resp == 1) {
                    msg.what = 0;
                } else {
                    msg.what = 1;
                }
                msg.obj = unlockInfo;
                callback.sendMessage(msg);

                smartService.disconnect();
            }
            // Cleared after each 42-byte block, whether or not the lengths matched.
            buffer.delete(0, buffer.length());
            receivedLength = 0;
        }
    }
}
