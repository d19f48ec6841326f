/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package android.app.enterprise;

import android.content.ComponentName;

/**
 * Storage encryption of the device: whether internal storage and the SD card are encrypted (the
 * MiscPolicy reports the same storage) and whether an administrator requires it. Encryption that
 * is started completes at once.
 */
public class SecurityPolicy {

    private boolean internalStorageEncrypted;
    private boolean externalStorageEncrypted;

    private boolean deviceEncryptionRequired;
    private boolean storageCardEncryptionRequired;

    public void setRequireDeviceEncryption(ComponentName admin, boolean require) {
        deviceEncryptionRequired = require;
    }

    public void setRequireStorageCardEncryption(ComponentName admin, boolean require) {
        storageCardEncryptionRequired = require;
    }

    public void setInternalStorageEncryption(boolean encrypt) {
        internalStorageEncrypted = encrypt;
    }

    public void setExternalStorageEncryption(boolean encrypt) {
        externalStorageEncrypted = encrypt;
    }

    public boolean isInternalStorageEncrypted() {
        return internalStorageEncrypted;
    }

    public boolean isExternalStorageEncrypted() {
        return externalStorageEncrypted;
    }
}
