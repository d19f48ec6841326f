/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package com.sec.enterprise.knox.smartcard.policy;

import android.content.Context;

/**
 * Smart-card authentication of the browser: getInstance is the device's policy, and every
 * container holds one of its own.
 */
public class SmartCardBrowserPolicy {

    private static final SmartCardBrowserPolicy DEVICE = new SmartCardBrowserPolicy();

    private boolean authenticationEnabled;

    public static SmartCardBrowserPolicy getInstance(Context context) {
        return DEVICE;
    }

    public boolean enableAuthentication() {
        authenticationEnabled = true;
        return true;
    }

    public boolean disableAuthentication() {
        authenticationEnabled = false;
        return true;
    }

    public boolean isAuthenticationEnabled() {
        return authenticationEnabled;
    }
}
