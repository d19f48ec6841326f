/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package com.sec.enterprise.knox;

/** Told by the device how an asynchronous IPsec VPN operation ended. */
public abstract class EnterpriseVpnStatusCallback {

    public abstract void updateStatus(String name, int status, String errorString);
}
