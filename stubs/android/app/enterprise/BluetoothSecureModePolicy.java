/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package android.app.enterprise;

import java.util.ArrayList;
import java.util.List;

/** The device's Bluetooth secure mode: off, or on with a configuration and a device whitelist. */
public class BluetoothSecureModePolicy {

    private BluetoothSecureModeConfig config;
    private List<BluetoothSecureModeWhitelistConfig> whitelist = new ArrayList<>();

    public boolean enableSecureMode(BluetoothSecureModeConfig config,
            List<BluetoothSecureModeWhitelistConfig> whitelist) {
        this.config = config;
        this.whitelist = new ArrayList<>(whitelist);
        return true;
    }

    public boolean disableSecureMode() {
        config = null;
        whitelist = new ArrayList<>();
        return true;
    }

    public boolean isSecureModeEnabled() {
        return config != null;
    }

    /** The configuration in force, or null while secure mode is off. */
    public BluetoothSecureModeConfig getSecureModeConfiguration() {
        return config;
    }
}
