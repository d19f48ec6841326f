/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package com.sec.enterprise.knox;

/** A container's restrictions: a fresh container allows the camera and sharing. */
public class ContainerRestrictionPolicy {

    private boolean cameraEnabled = true;
    private boolean shareListAllowed = true;
    private boolean secureKeypad;

    public boolean setCameraState(boolean enable) {
        cameraEnabled = enable;
        return true;
    }

    public boolean allowShareList(boolean allow) {
        shareListAllowed = allow;
        return true;
    }

    public boolean setUseSecureKeypad(boolean enable) {
        secureKeypad = enable;
        return true;
    }
}
