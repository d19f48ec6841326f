/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package com.sec.enterprise.knox;

/** One of the device's containers, as getOwnContainers lists it. */
public class EnterpriseContainerObject {

    private final int containerId;

    EnterpriseContainerObject(int containerId) {
        this.containerId = containerId;
    }

    public int getContainerId() {
        return containerId;
    }
}
