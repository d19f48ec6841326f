/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package android.app.enterprise;

/** What Bluetooth secure mode lets through: each profile, pairing and the whitelist. */
public class BluetoothSecureModeConfig {
    public boolean gattEnable;
    public boolean a2dpEnable;
    public boolean hdpEnable;
    public boolean panEnable;
    public boolean hidEnable;
    public boolean mapEnable;
    public boolean ftpEnable;
    public boolean hfpEnable;
    public boolean oppEnable;
    public boolean pbapEnable;
    public boolean sapEnable;
    public boolean pairingMode;
    public boolean whitelistEnable;
}
