/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package android.app.enterprise;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/** What the device reports about itself: its SD card and whether it is rooted. */
public class DeviceInventory {

    /** Where a su binary sits on a rooted device. */
    private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su" };

    /** Free bytes on the mounted SD card (Android's external storage), -1 without one. */
    public long getAvailableCapacityExternal() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return -1;
        }
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
    }

    /** Rooted when a su binary is present. */
    public boolean isDeviceRooted() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
