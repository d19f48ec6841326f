/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package android.app.enterprise;

/** The GPS: off on a fresh device, and its state may be changed until that is disallowed. */
public class LocationPolicy {

    private boolean gpsOn;
    private boolean gpsStateChangeAllowed = true;

    /** Switches the GPS on or off; refused while changing its state is disallowed. */
    public boolean startGPS(boolean start) {
        if (!gpsStateChangeAllowed) {
            return false;
        }
        gpsOn = start;
        return true;
    }

    public boolean isGPSOn() {
        return gpsOn;
    }

    public boolean setGPSStateChangeAllowed(boolean allow) {
        gpsStateChangeAllowed = allow;
        return true;
    }

    public boolean isGPSStateChangeAllowed() {
        return gpsStateChangeAllowed;
    }
}
