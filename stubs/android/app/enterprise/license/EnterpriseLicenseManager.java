/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package android.app.enterprise.license;

import android.content.Context;

/** Stands in for Samsung's licence server, which refuses every key: nothing is ever activated. */
public class EnterpriseLicenseManager {

    private static final EnterpriseLicenseManager DEVICE = new EnterpriseLicenseManager();

    public static EnterpriseLicenseManager getInstance(Context context) {
        return DEVICE;
    }

    /** The key is refused: the device stays without a licence. */
    public void activateLicense(String licenseKey) {
    }
}
