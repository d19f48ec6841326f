/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package android.app.enterprise;

/**
 * Camera, Bluetooth, Wi-Fi and microphone switches (a fresh device has them all on), and the older
 * view of the storage encryption that SecurityPolicy keeps.
 */
public class MiscPolicy {

    private boolean camera = true;
    private boolean bluetooth = true;
    private boolean wifi = true;
    private boolean microphone = true;

    public boolean setCameraState(boolean enable) {
        camera = enable;
        return true;
    }

    public boolean isCameraEnabled(boolean showMsg) {
        return camera;
    }

    public boolean setBluetoothState(boolean enable) {
        bluetooth = enable;
        return true;
    }

    public boolean isBluetoothEnabled(boolean showMsg) {
        return bluetooth;
    }

    public boolean setWiFiState(boolean enable) {
        wifi = enable;
        return true;
    }

    public boolean isWiFiEnabled(boolean showMsg) {
        return wifi;
    }

    public boolean setMicrophoneState(boolean enable) {
        microphone = enable;
        return true;
    }

    public boolean isMicrophoneEnabled(boolean showMsg) {
        return microphone;
    }

    public void setInternalStorageEncryption(boolean encrypt) {
        storage().setInternalStorageEncryption(encrypt);
    }

    public void setExternalStorageEncryption(boolean encrypt) {
        storage().setExternalStorageEncryption(encrypt);
    }

    public boolean isInternalStorageEncrypted() {
        return storage().isInternalStorageEncrypted();
    }

    public boolean isExternalStorageEncrypted() {
        return storage().isExternalStorageEncrypted();
    }

    /** The device's one storage, as its SecurityPolicy keeps it. */
    private static SecurityPolicy storage() {
        return new EnterpriseDeviceManager(null).getSecurityPolicy();
    }
}
