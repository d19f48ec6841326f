/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package com.sec.enterprise.knox.keystore;

/** The device's TIMA keystore: off until an admin enables it. */
public class TimaKeystore {

    private boolean enabled;

    public boolean isTimaKeystoreEnabled() {
        return enabled;
    }

    public boolean enableTimaKeystore(boolean enable) {
        enabled = enable;
        return true;
    }
}
