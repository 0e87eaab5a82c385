package com.telvozo.access.btsmart;

import android.os.Binder;

/**
 * Hands the bound BtSmartService to a client in the same process.
 */
public class BtSmartBinder extends Binder {
    private final BtSmartService service;

    /**
     * Package-private, so code outside this package cannot create one.
     */
    BtSmartBinder(BtSmartService service) {
        this.service = service;
    }

    public BtSmartService getService() {
        return service;
    }
}
