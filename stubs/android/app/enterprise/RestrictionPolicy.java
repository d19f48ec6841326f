/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package android.app.enterprise;

/** Device restrictions; a fresh device allows everything. */
public class RestrictionPolicy {

    private boolean wifi = true;
    private boolean backup = true;
    private boolean bluetoothTethering = true;
    private boolean clipboard = true;
    private boolean nfc = true;
    private boolean screenCapture = true;
    private boolean sdCard = true;
    private boolean usbDebugging = true;
    private boolean usbMassStorage = true;
    private boolean usbTethering = true;
    private boolean wifiTethering = true;
    private boolean factoryReset = true;
    private boolean otaUpgrade = true;
    private boolean settingsChanges = true;
    private boolean usbMediaPlayer = true;
    private boolean nonMarketApps = true;
    private boolean safeMode = true;
    private boolean firmwareRecovery = true;
    private boolean statusBarExpansion = true;
    private boolean shareList = true;

    /**
     * Always reports success and only records the flag, as every setter here does; the device SDK
     * instead throws a SecurityException to a caller without the admin permission and applies the
     * restriction to the device itself.
     */
    public boolean allowWiFi(boolean allow) {
        wifi = allow;
        return true;
    }

    /**
     * Here and in the other checks that take showMsg, the argument is ignored; on a device, true
     * has the SDK show the user a message when the feature is restricted.
     */
    public boolean isWiFiEnabled(boolean showMsg) {
        return wifi;
    }

    public boolean setBackup(boolean allow) {
        backup = allow;
        return true;
    }

    public boolean isBackupAllowed(boolean showMsg) {
        return backup;
    }

    public boolean setBluetoothTethering(boolean allow) {
        bluetoothTethering = allow;
        return true;
    }

    public boolean isBluetoothTetheringEnabled() {
        return bluetoothTethering;
    }

    public boolean setClipboardEnabled(boolean allow) {
        clipboard = allow;
        return true;
    }

    public boolean isClipboardAllowed(boolean showMsg) {
        return clipboard;
    }

    public boolean setEnableNFC(boolean allow) {
        nfc = allow;
        return true;
    }

    public boolean isNFCEnabled() {
        return nfc;
    }

    public boolean setScreenCapture(boolean allow) {
        screenCapture = allow;
        return true;
    }

    public boolean isScreenCaptureEnabled(boolean showMsg) {
        return screenCapture;
    }

    public boolean setSdCardState(boolean allow) {
        sdCard = allow;
        return true;
    }

    public boolean isSdCardEnabled() {
        return sdCard;
    }

    public boolean setUsbDebuggingEnabled(boolean allow) {
        usbDebugging = allow;
        return true;
    }

    public boolean isUsbDebuggingEnabled() {
        return usbDebugging;
    }

    public boolean setUsbMassStorage(boolean allow) {
        usbMassStorage = allow;
        return true;
    }

    public boolean isUsbMassStorageEnabled(boolean showMsg) {
        return usbMassStorage;
    }

    public boolean setUsbTethering(boolean allow) {
        usbTethering = allow;
        return true;
    }

    public boolean isUsbTetheringEnabled() {
        return usbTethering;
    }

    public boolean setWifiTethering(boolean allow) {
        wifiTethering = allow;
        return true;
    }

    public boolean isWifiTetheringEnabled() {
        return wifiTethering;
    }

    public boolean allowFactoryReset(boolean allow) {
        factoryReset = allow;
        return true;
    }

    public boolean isFactoryResetAllowed() {
        return factoryReset;
    }

    public boolean allowOTAUpgrade(boolean allow) {
        otaUpgrade = allow;
        return true;
    }

    public boolean isOTAUpgradeAllowed() {
        return otaUpgrade;
    }

    public boolean allowSettingsChanges(boolean allow) {
        settingsChanges = allow;
        return true;
    }

    public boolean isSettingsChangesAllowed(boolean showMsg) {
        return settingsChanges;
    }

    public boolean setUsbMediaPlayerAvailability(boolean allow) {
        usbMediaPlayer = allow;
        return true;
    }

    public boolean isUsbMediaPlayerAvailable(boolean showMsg) {
        return usbMediaPlayer;
    }

    public boolean setAllowNonMarketApps(boolean allow) {
        nonMarketApps = allow;
        return true;
    }

    public boolean isNonMarketAppAllowed() {
        return nonMarketApps;
    }

    public boolean allowSafeMode(boolean allow) {
        safeMode = allow;
        return true;
    }

    public boolean isSafeModeAllowed() {
        return safeMode;
    }

    public boolean allowFirmwareRecovery(boolean allow) {
        firmwareRecovery = allow;
        return true;
    }

    public boolean isFirmwareRecoveryAllowed(boolean showMsg) {
        return firmwareRecovery;
    }

    public boolean allowStatusBarExpansion(boolean allow) {
        statusBarExpansion = allow;
        return true;
    }

    public boolean isStatusBarExpansionAllowed() {
        return statusBarExpansion;
    }

    public boolean allowShareList(boolean allow) {
        shareList = allow;
        return true;
    }
}
