/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package com.sec.enterprise.knox.container;

/** A container's remote content policy: whether the user may move apps into the container. */
public class RCPPolicy {

    private boolean moveAppsToContainerAllowed = true;

    public boolean allowMoveAppsToContainer(boolean allow) {
        moveAppsToContainerAllowed = allow;
        return true;
    }
}
