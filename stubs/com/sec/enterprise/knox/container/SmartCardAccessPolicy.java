/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package com.sec.enterprise.knox.container;

/** Whether a container may reach smart-card readers over Bluetooth secure mode. */
public class SmartCardAccessPolicy {

    /** allowBTSecureAccess's answer when the setting was stored. */
    private static final int ALLOW_BT_SECURE_ACCESS_SUCCESS = 0;

    private boolean btSecureAccessAllowed;

    public int allowBTSecureAccess(boolean allow) {
        btSecureAccessAllowed = allow;
        return ALLOW_BT_SECURE_ACCESS_SUCCESS;
    }

    public boolean isBTSecureAccessAllowed() {
        return btSecureAccessAllowed;
    }
}
