package com.telvozo.access.data;

import java.nio.ByteBuffer;

/**
 * Builds the unlock request: 20 bytes, big-endian, the use type (4 bytes), the card id (8) and
 * the time of the request in seconds since 1970 (8).
 */
public final class UnlockDataBuilder {
    private static final UnlockDataBuilder instance = new UnlockDataBuilder();

    public static UnlockDataBuilder getInstance() {
        return instance;
    }

    public byte[] buildUnlockData(long cardId, int useType) {
        // E.g. useType 5, card 61234: 00 00 00 05, then 00 00 00 00 00 00 EF 32, then the time;
        // 4+8+8 fills all 20 bytes.
        return ByteBuffer.allocate(20)
                .putInt(useType)
                .putLong(cardId)
                .putLong(System.currentTimeMillis() / 1000)
                .array();
    }
}
