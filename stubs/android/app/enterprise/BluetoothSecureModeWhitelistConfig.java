/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package android.app.enterprise;

/** A Bluetooth device that secure mode lets in: its name, class of device and service UUIDs. */
public class BluetoothSecureModeWhitelistConfig {
    public String name;
    public int cod;
    public String[] uuids;
}
