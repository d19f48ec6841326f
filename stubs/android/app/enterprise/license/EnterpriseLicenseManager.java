/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package android.app.enterprise.license;

import android.content.Context;
import android.content.Intent;

/**
 * Stands in for Samsung's licence server, which refuses every key: nothing is ever activated. The
 * outcome of each activation comes, as on the device, in the licence status broadcast.
 */
public class EnterpriseLicenseManager {

    private static final String ACTION_LICENSE_STATUS = "edm.intent.action.license.status";
    private static final String EXTRA_LICENSE_STATUS = "edm.intent.extra.license.status";
    private static final String EXTRA_LICENSE_ERROR_CODE = "edm.intent.extra.license.errorcode";
    private static final int ERROR_INVALID_LICENSE = 201;

    private final Context context;

    private EnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static EnterpriseLicenseManager getInstance(Context context) {
        return new EnterpriseLicenseManager(context);
    }

    /** The key is refused: the device stays without a licence, and the failure is broadcast. */
    public void activateLicense(String licenseKey) {
        context.sendBroadcast(new Intent(ACTION_LICENSE_STATUS)
                .putExtra(EXTRA_LICENSE_STATUS, "fail")
                .putExtra(EXTRA_LICENSE_ERROR_CODE, ERROR_INVALID_LICENSE));
    }
}
