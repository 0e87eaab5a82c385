/*
 * Maps advertised or characteristic UUIDs to the type byte used to pick a protocol: 1 for Goowi, 2
 * for Haisi and -1 for anything else.
 */
package com.telvozo.access.ble.protocol;

import java.util.List;
import java.util.UUID;

public final class BleUuids {
    static final UUID SERVICE_UUID_NEW = UUID.fromString("039FA342-34C1-11E4-99E2-7845C4A6DF7D");
    static final UUID CHAR_UUID_NEW = UUID.fromString("039FA343-34C1-11E4-99E3-7845C4A6DF7D");
    static final UUID SERVICE_UUID_OLD = UUID.fromString("FFFFFF00-0000-1000-8000-00805F9B34FB");
    static final UUID SERVICE_UUID_HAISI = UUID.fromString("0000FF00-0000-1000-8000-00805F9B34FB");
    static final UUID CHAR_UUID_HAISI_NOTIFY = UUID.fromString("0000FF01-0000-1000-8000-00805F9B34FB");
    static final UUID CHAR_UUID_HAISI_WRITE = UUID.fromString("0000FF02-0000-1000-8000-00805F9B34FB");

    // Returns 1 for a Goowi device, 2 for a Haisi device, -1 otherwise
    public static byte detectDeviceType(List<UUID> serviceUuids) {
        // NEW is checked before OLD, so a scan record that lists both services gives 1.
        for (final UUID uuid : new UUID[]{SERVICE_UUID_NEW, SERVICE_UUID_OLD}) {
            if (!serviceUuids.contains(uuid))
                continue;
            if (SERVICE_UUID_NEW.equals(uuid))
                return 1;
            if (SERVICE_UUID_OLD.equals(uuid))
                return 2;
            return -1;
        }
        return -1;
    }

    /**
     * Both UUIDs must match a known pair. Type 2 here needs the Haisi service together with its
     * notify characteristic, while the scan check maps the OLD service to 2.
     */
    public static byte detectDeviceTypeByUuid(UUID serviceID, UUID charId) {
        if (serviceID.compareTo(BleUuids.SERVICE_UUID_NEW) == 0 && charId.compareTo(BleUuids.CHAR_UUID_NEW) == 0) {
            return 1;
        } else if (serviceID.compareTo(BleUuids.SERVICE_UUID_HAISI) == 0 && charId.compareTo(BleUuids.CHAR_UUID_HAISI_NOTIFY) == 0) {
            return 2;
        }
        return -1;
    }
}
