/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package android.app.enterprise;

import android.content.ComponentName;

/** The password rules of a container that Android's own password policy also knows. */
public class BasePasswordPolicy {

    private long passwordExpirationTimeout;
    private int passwordHistoryLength;
    private long maximumTimeToLock;
    private int passwordMinimumLength;
    private int passwordQuality;

    public void setPasswordExpirationTimeout(ComponentName admin, long timeoutMs) {
        passwordExpirationTimeout = timeoutMs;
    }

    public long getPasswordExpirationTimeout(ComponentName admin) {
        return passwordExpirationTimeout;
    }

    public void setPasswordHistoryLength(ComponentName admin, int length) {
        passwordHistoryLength = length;
    }

    public void setMaximumTimeToLock(ComponentName admin, long timeMs) {
        maximumTimeToLock = timeMs;
    }

    public void setPasswordMinimumLength(ComponentName admin, int length) {
        passwordMinimumLength = length;
    }

    public void setPasswordQuality(ComponentName admin, int quality) {
        passwordQuality = quality;
    }
}
