/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package com.sec.enterprise.knox.seandroid;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The SE Android policy files that an admin set on the device, by file; revoking them brings back
 * the device's own.
 */
public class SEAndroidPolicy {

    /** What the setters and revokeSELinuxPolicy answer when done. */
    private static final int SUCCESS = 0;

    private static final SEAndroidPolicy DEVICE = new SEAndroidPolicy();

    private final Map<String, byte[]> policies = new HashMap<>();

    public static SEAndroidPolicy getInstance(Context context) {
        return DEVICE;
    }

    public int setSEAppContexts(byte[] data) {
        return set("seapp_contexts", data);
    }

    public int setFileContexts(byte[] data) {
        return set("file_contexts", data);
    }

    public int setMacPermission(byte[] data) {
        return set("mac_permissions.xml", data);
    }

    public int setPropertyContexts(byte[] data) {
        return set("property_contexts", data);
    }

    public int setSELinuxPolicy(byte[] data) {
        return set("sepolicy", data);
    }

    public synchronized int revokeSELinuxPolicy() {
        policies.clear();
        return SUCCESS;
    }

    private synchronized int set(String file, byte[] data) {
        policies.put(file, data.clone());
        return SUCCESS;
    }
}
