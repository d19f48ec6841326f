/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package com.sec.enterprise.knox.license;

import android.content.Context;

/**
 * Stands in for Samsung's Knox licence server, which refuses every key: activateLicense throws,
 * the one way the plug-in's caller learns of a failed activation.
 */
public class KnoxEnterpriseLicenseManager {

    private static final KnoxEnterpriseLicenseManager DEVICE = new KnoxEnterpriseLicenseManager();

    public static KnoxEnterpriseLicenseManager getInstance(Context context) {
        return DEVICE;
    }

    public void activateLicense(String licenseKey) {
        throw new IllegalArgumentException("Knox licence key refused");
    }
}
