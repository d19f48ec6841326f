/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package android.app.enterprise.license;

import android.content.Context;
import android.content.Intent;

/**
 * Stands in for Samsung's licence server, which refuses every key: the result of an activation
 * reaches the app later as an ACTION_LICENSE_STATUS broadcast, here always a failure.
 */
public class EnterpriseLicenseManager {

    public static final String ACTION_LICENSE_STATUS = "edm.intent.action.license.status";
    public static final String EXTRA_LICENSE_STATUS = "edm.intent.extra.license.status";
    public static final String EXTRA_LICENSE_ERROR_CODE = "edm.intent.extra.license.errorcode";
    public static final int ERROR_INVALID_LICENSE = 201;

    private final Context context;

    private EnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static EnterpriseLicenseManager getInstance(Context context) {
        return new EnterpriseLicenseManager(context);
    }

    /** The key is refused; the app learns it from the status broadcast. */
    public void activateLicense(String licenseKey) {
        Intent result = new Intent(ACTION_LICENSE_STATUS);
        result.putExtra(EXTRA_LICENSE_STATUS, "fail");
        result.putExtra(EXTRA_LICENSE_ERROR_CODE, ERROR_INVALID_LICENSE);
        context.sendBroadcast(result);
    }
}
