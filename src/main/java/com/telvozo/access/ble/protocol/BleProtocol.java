/*
 * Holds the receive state shared by the device protocols. Each subclass rebuilds a response by
 * passing chunks to appendPacket, which grows a text buffer and counts raw bytes, and then
 * compares that count with the expected length. packetIndex counts outgoing payloads, and
 * clearBuffer lets the manager empty the buffer before a send.
 */
package com.telvozo.access.ble.protocol;

import android.util.Log;

import com.telvozo.access.ble.BleUtils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public abstract class BleProtocol implements BleProtocolHandler {
    final String TAG;
    /**
     * receivedLength counts the bytes given to appendPacket, not the characters in buffer.
     * expectedLength and totalPackets come from the device's reply, and packetIndex starts at 1.
     */
    int packetIndex, totalPackets, expectedLength, receivedLength;
    boolean hexMode;

    StringBuilder buffer;

    public BleProtocol() {
        TAG = this.getClass().getSimpleName();
        packetIndex = 1;
        totalPackets = 0;
        expectedLength = 0;
        receivedLength = 0;

        hexMode = false;
        buffer = new StringBuilder();
    }

    static boolean isEmptyBytes(byte[] bytes) {
        if (null == bytes)
            return true;

        if (0 == bytes.length)
            return true;

        return false;
    }

    public final void clearBuffer() {
        buffer.delete(0, buffer.length());
    }

    // Appends the bytes as text while they are printable, otherwise switches to hex for the rest of the response
    final void appendPacket(final byte[] buffer) {
        Log.i(TAG, Arrays.toString(buffer));
        // Counts raw bytes, so a 2-byte chunk adds 2 whether it is stored as 2 text characters or
        // as 4 hex digits.
        receivedLength += buffer.length;
        String dataInStr = null;
        boolean isText = false;
        if (!hexMode && BleUtils.isPrintable(buffer)) {
            try {
                dataInStr = new String(buffer, "UTF-8");
                isText = true;
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        // Once hexMode is set, every later chunk is stored as hex until a subclass resets it. A
        // non-printable chunk {1, -1} appends 01ff, because %02x on a byte formats its unsigned
        // value.
        if (!isText) {
            StringBuilder stringBuilder = new StringBuilder();
            for (byte byteChar : buffer)
                stringBuilder.append(String.format("%02x", byteChar));
            dataInStr = stringBuilder.toString();
            hexMode = true;
        }
        this.buffer.append(dataInStr);
    }
}
