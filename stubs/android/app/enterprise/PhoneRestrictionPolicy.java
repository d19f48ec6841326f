/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package android.app.enterprise;

/** Incoming and outgoing SMS and MMS; a fresh device allows them all. */
public class PhoneRestrictionPolicy {

    private boolean incomingSms = true;
    private boolean outgoingSms = true;
    private boolean incomingMms = true;
    private boolean outgoingMms = true;

    public boolean allowIncomingSms(boolean allow) {
        incomingSms = allow;
        return true;
    }

    public boolean isIncomingSmsAllowed() {
        return incomingSms;
    }

    public boolean allowOutgoingSms(boolean allow) {
        outgoingSms = allow;
        return true;
    }

    public boolean isOutgoingSmsAllowed() {
        return outgoingSms;
    }

    public boolean allowIncomingMms(boolean allow) {
        incomingMms = allow;
        return true;
    }

    public boolean isIncomingMmsAllowed() {
        return incomingMms;
    }

    public boolean allowOutgoingMms(boolean allow) {
        outgoingMms = allow;
        return true;
    }

    public boolean isOutgoingMmsAllowed() {
        return outgoingMms;
    }
}
