/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package com.sec.enterprise.knox;

import android.os.Bundle;

/** What a container reports back through, on the main thread, once a container action ends. */
public abstract class EnterpriseContainerCallback {

    public abstract void updateStatus(int status, Bundle result);
}
