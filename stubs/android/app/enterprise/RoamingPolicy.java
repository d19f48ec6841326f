/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package android.app.enterprise;

/** Data and voice calls while roaming; a fresh device allows both. */
public class RoamingPolicy {

    private boolean roamingData = true;
    private boolean roamingVoiceCalls = true;

    public void setRoamingData(boolean enable) {
        roamingData = enable;
    }

    public boolean isRoamingDataEnabled() {
        return roamingData;
    }

    public void setRoamingVoiceCalls(boolean enable) {
        roamingVoiceCalls = enable;
    }

    public boolean isRoamingVoiceCallsEnabled() {
        return roamingVoiceCalls;
    }
}
