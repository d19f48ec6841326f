/*
 * Applies and reads device lockdown settings through the enterprise policy objects of
 * EnterpriseDeviceManager, one named key at a time. doSet takes values from a PolicyDef and pushes
 * each key through checkAndApply to setStatus; doGet builds a new PolicyDef by running each key
 * through addStatus to pollStatus. Both setStatus and pollStatus ask isSupported first, which
 * gates keys by the SDK level and the SAFEVersion number read once in the constructor. The MI
 * client package name is kept between calls, and whether USB mass storage works is probed once and
 * remembered in shared preferences.
 */
package com.elrero.agent.common;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EmailPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.MiscPolicy;
import android.app.enterprise.PasswordPolicy;
import android.app.enterprise.PhoneRestrictionPolicy;
import android.app.enterprise.RestrictionPolicy;
import android.app.enterprise.RoamingPolicy;
import android.content.Context;
import android.os.Build;

import com.elrero.samsungplugin.SharedPrefs;

/**
 * Command handler for DMFunction.LOCKDOWN that maps each lockdown key string to one policy getter
 * and one policy setter, with values encoded as PolicyDef.LOCKDOWN_TYPE_ENABLED or
 * LOCKDOWN_TYPE_DISABLED.
 */
public class LockdownCommandHandler implements DMCommandHandler {

    public static final String TAG = "LockdownCommandHandler";

    /**
     * The USB mass storage support cache below holds one of these values.
     */
    private static final int TRISTATE_UNKNOWN = -1;
    private static final int TRISTATE_FALSE = 0;
    private static final int TRISTATE_TRUE = 1;
    /**
     * Shared preferences key under which the USB mass storage probe result is saved, so the probe
     * runs at most once per installation and not once per handler instance.
     */
    private static final String USB_MASS_STORAGE_SUPPORTED_KEY = "USB_MASS_STORAGE_SUPPORTED_KEY";

    /**
     * Package names checked and switched together for the browser lockdown key; an entry that is
     * not installed is skipped in both polling and setting.
     */
    private static final String[] BROWSERS = { "com.android.browser", "com.android.chrome",
        "com.sec.android.app.sbrowser" };

    public static boolean debug_data = false;
    /**
     * Entry point for every policy object; the location and phone restriction policies are fetched
     * from it on each use rather than cached.
     */
    private EnterpriseDeviceManager mEDM;
    private MiscPolicy mMiscPolicy;
    private RoamingPolicy mRoamingPolicy;
    private Object mRestrictionPolicy; // in ICS SDK this is RestrictionPolicy
                                       // Object for running from pre-ICS SDK
    private Object mApplicationPolicy; // in ICS SDK this is a ApplicationPolicy
                                       // Object for running from pre-ICS SDK
    private Object mPasswordPolicy; // for getting password visibility, in
                                    // version 200 and up.
    private Object mEmailPolicy; // for account addition, in version 400 and
                                 // up.
    private int mMdmVersion = -1;
    private String miClientAppID; // MI client application ID
    /**
     * Cache for isUSBMassStorageSupported: starts UNKNOWN, set to FALSE in the constructor below
     * ICS, otherwise filled lazily by determineUSBMassStorageStatus.
     */
    private int usbMassStorageSupported = TRISTATE_UNKNOWN;

    /**
     * Kept for the lazy shared preferences lookup in isUSBMassStorageSupported, which can run long
     * after construction.
     */
    private Context context;

    /**
     * Fetches the policy objects once; which ones are fetched depends on the SDK level and SAFE
     * version, and the others stay null, so later casts of them are reached only for keys
     * isSupported accepts.
     */
    public LockdownCommandHandler(final Context context) {
        mEDM = new EnterpriseDeviceManager(context);
        mMiscPolicy = mEDM.getMiscPolicy();
        mRoamingPolicy = mEDM.getRoamingPolicy();

        // Read once and used for all later support and branch decisions; it is not re-read if the
        // platform is updated while this instance lives.
        mMdmVersion = SAFEVersion.getSAFEVersion();

        if (isICSOrLater()) { // ICS or above SDK
            mRestrictionPolicy = mEDM.getRestrictionPolicy();
            mApplicationPolicy = mEDM.getApplicationPolicy();
        } else {
            // Below ICS no probe is possible because mRestrictionPolicy stays null, so the cache
            // is settled here and determineUSBMassStorageStatus is never reached.
            usbMassStorageSupported = TRISTATE_FALSE;
        }
        // mPasswordPolicy stays null below version 2; isSupported also rejects the password
        // visibility key below version 4, so its cast in pollStatus and setStatus is only reached
        // when this object exists.
        if (mMdmVersion >= SAFEVersion.SAFE_VERSION_2) {
            mPasswordPolicy = mEDM.getPasswordPolicy();
        }
        // mEmailPolicy is only fetched from version 4, matching isSupported, which rejects the
        // account creation key below version 4.
        if (mMdmVersion >= SAFEVersion.SAFE_VERSION_4) {
            mEmailPolicy = mEDM.getEmailPolicy();
        }

        this.context = context;
    }

    /**
     * Lazily fills the cache on first use, so the first call may toggle USB mass storage on the
     * device; later calls return the cached answer.
     */
    private boolean isUSBMassStorageSupported() {
        if (usbMassStorageSupported == TRISTATE_UNKNOWN) {
            determineUSBMassStorageStatus(context);
        }
        return usbMassStorageSupported == TRISTATE_TRUE;
    }

    /**
     * Determine whether USB mass storage is supported.
     * 
     * If it is currently off, it is switched on to test whether that works
     * and then switched back off.
     * 
     * The result is remembered in shared preferences so the test does not
     * have to be repeated.
     * 
     * @param context
     *        application context used to get shared preferences
     */
    private void determineUSBMassStorageStatus(final Context context) {
        // Order of checks: SDK level first, then the saved preference, and only if neither
        // decides, a live probe that changes device state.
        if (!isICSOrLater()) {
            usbMassStorageSupported = TRISTATE_FALSE;
        } else if (SharedPrefs.contains(context, USB_MASS_STORAGE_SUPPORTED_KEY)) {
            // get the previous value from shared preferences
            if (SharedPrefs.getBoolean(context, USB_MASS_STORAGE_SUPPORTED_KEY, false)) {
                usbMassStorageSupported = TRISTATE_TRUE;
            } else {
                usbMassStorageSupported = TRISTATE_FALSE;
            }
        } else {
            // we don't know the values from previous runs so we need to
            // determine it now
            final RestrictionPolicy rp = (RestrictionPolicy) mRestrictionPolicy;

            // If it is already on, the feature is plainly settable and no toggling is needed.
            final boolean status = rp.isUsbMassStorageEnabled(false);
            if (status) {
                // if it is turned on then we can set it on or off
                usbMassStorageSupported = TRISTATE_TRUE;
            } else {
                // it is currently off, so lets try to set it on
                rp.setUsbMassStorage(true);
                // Re-reading after setting it on tells whether the device accepted the change;
                // either way it is turned back off afterwards, so the probe leaves mass storage
                // off.
                if (rp.isUsbMassStorageEnabled(false)) {
                    // return back we can set it on
                    usbMassStorageSupported = TRISTATE_TRUE;
                } else {
                    // we still can't set it on so it must be unsupported
                    usbMassStorageSupported = TRISTATE_FALSE;
                }
                // set back to original value
                rp.setUsbMassStorage(false);
            }

            // set preference so we don't have to test again later
            SharedPrefs.putBoolean(context, USB_MASS_STORAGE_SUPPORTED_KEY, usbMassStorageSupported == TRISTATE_TRUE);
        }
    }

    /**
     * Updates the current MI client app ID from <code>def</code> if it
     * contains one. Otherwise miClientAppID is left unchanged.
     * 
     * @param def
     *        may contain the app ID under key LOCKDOWN_MICLIENT_PACKAGE_NAME
     */
    private void updateAppID(final PolicyDef def) {
        // A def without this key leaves the previously stored ID in place, so an ID sent once is
        // reused by later doSet and doGet calls on the same instance.
        String pkgName = def.getStringValue("LOCKDOWN_MICLIENT_PACKAGE_NAME");
        if (pkgName != null) {
            miClientAppID = pkgName;
        }
    }

    /**
     * Applies every lockdown key present in def; keys absent from def are left untouched on the
     * device. Returns false for any function other than LOCKDOWN.
     */
    @Override
    public boolean doSet(final DMFunction function, final PolicyDef def) {
        MiLog.d(TAG, "LockdownCommandHandler doSet");
        // Starts true so that a def with no lockdown keys counts as success.
        boolean result = true;

        // DMFunction is compared with equals, so a null function throws here rather than returning
        // false.
        if (!function.equals(DMFunction.LOCKDOWN)) {
            MiLog.e(TAG, "Function is not lockdown. Leaving.");
            result = false;
        } else {
            // Must run before the keys are applied, because LOCKDOWN_REMOVABLE_MANAGEMENT in
            // setStatus needs miClientAppID from this same def.
            updateAppID(def);
            // The non-short-circuit &= runs every checkAndApply even after one fails; for example,
            // a camera failure still lets Bluetooth and the rest be applied, and the result is
            // false if any single key failed.
            result &= checkAndApply(def, "LOCKDOWN_CAMERA_KEY_TYPE");
            result &= checkAndApply(def, "LOCKDOWN_BLUETOOTH_KEY_TYPE");
            result &= checkAndApply(def, "LOCKDOWN_WIFI_KEY_TYPE");
            result &= checkAndApply(def, "LOCKDOWN_MICROPHONE_KEY_TYPE");
            result &= checkAndApply(def, "LOCKDOWN_GOOGLEBACKUP_KEY_TYPE");
            result &= checkAndApply(def, "LOCKDOWN_BLUETOOTHTEHERING_KEY_TYPE");
            result &= checkAndApply(def, "LOCKDOWN_COPYPASTE_KEY_TYPE");
            result &= checkAndApply(def, "LOCKDOWN_NFC_KEY_TYPE");
            result &= checkAndApply(def, "LOCKDOWN_SCREENCAPTURE_KEY_TYPE");
            result &= checkAndApply(def, "LOCKDOWN_SDCARD_KEY_TYPE");
            result &= checkAndApply(def, "LOCKDOWN_USBDEBUG_KEY_TYPE");
            result &= checkAndApply(def, "LOCKDOWN_USBMASSSTORAGE_KEY_TYPE");
            result &= checkAndApply(def, "LOCKDOWN_USBTETHERING_KEY_TYPE");
            result &= checkAndApply(def, "LOCKDOWN_WIFITETHERING_KEY_TYPE");
            result &= checkAndApply(def, "LOCKDOWN_ANDROIDBROWSER_KEY_TYPE");
            result &= checkAndApply(def, "LOCKDOWN_YOUTUBE_KEY_TYPE");
            result &= checkAndApply(def, "LOCKDOWN_FACTORYRESET_KEY_TYPE");
            result &= checkAndApply(def, "LOCKDOWN_OTAUPGRADE_KEY_TYPE");
            result &= checkAndApply(def, "LOCKDOWN_SETTINGCHANGES_KEY_TYPE");
            result &= checkAndApply(def, "LOCKDOWN_ROAMINGVOICECALLS_KEY_TYPE");
            result &= checkAndApply(def, "LOCKDOWN_USBMEDIAPLAYER_KEY_TYPE");
            result &= checkAndApply(def, "LOCKDOWN_GOOGLEMARKET_KEY_TYPE");
            result &= checkAndApply(def, "LOCKDOWN_ROAMINGDATA_KEY_TYPE");
            result &= checkAndApply(def, "LOCKDOWN_GPS_ENABLED_KEY_TYPE");
            result &= checkAndApply(def, "LOCKDOWN_GPS_CHANGE_ALLOW_KEY_TYPE");
            result &= checkAndApply(def, "LOCKDOWN_REMOVABLE_MANAGEMENT");
            result &= checkAndApply(def, "LOCKDOWN_UNKNOWN_SOURCES_TYPE");
            result &= checkAndApply(def, "LOCKDOWN_ALLOW_USER_ACCOUNT_CREATION");
            result &= checkAndApply(def, "LOCKDOWN_ALLOW_PASSWORDS_VISIBILITY");
            result &= checkAndApply(def, "LOCKDOWN_SAFEMODE_KEY_TYPE");
            result &= checkAndApply(def, "LOCKDOWN_INCOMING_MMS_KEY_TYPE");
            result &= checkAndApply(def, "LOCKDOWN_INCOMING_SMS_KEY_TYPE");
            result &= checkAndApply(def, "LOCKDOWN_OUTGOING_MMS_KEY_TYPE");
            result &= checkAndApply(def, "LOCKDOWN_OUTGOING_SMS_KEY_TYPE");
            result &= checkAndApply(def, "LOCKDOWN_RECOVERY_KEY_TYPE");
        }
        // True only if the function was LOCKDOWN and every key reported success, was unsupported,
        // was UNKNOWN or was absent.
        return result;
    }

    /**
     * Returns a PolicyDef holding the current state of every lockdown key; the input def is only
     * read for the MI client package name.
     */
    @Override
    public PolicyDef doGet(final DMFunction function, final PolicyDef def) {
        MiLog.d(TAG, "LockdownCommandHandler doGet.");

        PolicyDef ret = null;

        if (!function.equals(DMFunction.LOCKDOWN)) {
            MiLog.e(TAG, "Function is not lockdown. Leaving.");
            // A wrong function yields an empty PolicyDef rather than null, so callers can always
            // read from the result.
            ret = new PolicyDef(); // Return an empty policy
        } else {

            // Done before polling so LOCKDOWN_REMOVABLE_MANAGEMENT can report a status instead of
            // UNKNOWN when the request carries the package name.
            updateAppID(def);

            ret = new PolicyDef();
            // addStatus does not catch exceptions, so a throwing policy getter ends doGet with
            // that exception and none of the following keys are added.
            addStatus(ret, "LOCKDOWN_CAMERA_KEY_TYPE");
            addStatus(ret, "LOCKDOWN_BLUETOOTH_KEY_TYPE");
            addStatus(ret, "LOCKDOWN_WIFI_KEY_TYPE");
            addStatus(ret, "LOCKDOWN_MICROPHONE_KEY_TYPE");
            addStatus(ret, "LOCKDOWN_GOOGLEBACKUP_KEY_TYPE");
            addStatus(ret, "LOCKDOWN_BLUETOOTHTEHERING_KEY_TYPE");
            addStatus(ret, "LOCKDOWN_COPYPASTE_KEY_TYPE");
            addStatus(ret, "LOCKDOWN_NFC_KEY_TYPE");
            addStatus(ret, "LOCKDOWN_SCREENCAPTURE_KEY_TYPE");
            addStatus(ret, "LOCKDOWN_SDCARD_KEY_TYPE");
            addStatus(ret, "LOCKDOWN_USBDEBUG_KEY_TYPE");
            addStatus(ret, "LOCKDOWN_USBMASSSTORAGE_KEY_TYPE");
            addStatus(ret, "LOCKDOWN_USBTETHERING_KEY_TYPE");
            addStatus(ret, "LOCKDOWN_WIFITETHERING_KEY_TYPE");
            addStatus(ret, "LOCKDOWN_ANDROIDBROWSER_KEY_TYPE");
            addStatus(ret, "LOCKDOWN_YOUTUBE_KEY_TYPE");
            addStatus(ret, "LOCKDOWN_FACTORYRESET_KEY_TYPE");
            addStatus(ret, "LOCKDOWN_OTAUPGRADE_KEY_TYPE");
            addStatus(ret, "LOCKDOWN_SETTINGCHANGES_KEY_TYPE");
            addStatus(ret, "LOCKDOWN_ROAMINGVOICECALLS_KEY_TYPE");
            addStatus(ret, "LOCKDOWN_USBMEDIAPLAYER_KEY_TYPE");
            addStatus(ret, "LOCKDOWN_GOOGLEMARKET_KEY_TYPE");
            addStatus(ret, "LOCKDOWN_ROAMINGDATA_KEY_TYPE");
            addStatus(ret, "LOCKDOWN_GPS_ENABLED_KEY_TYPE");
            addStatus(ret, "LOCKDOWN_GPS_CHANGE_ALLOW_KEY_TYPE");
            addStatus(ret, "LOCKDOWN_REMOVABLE_MANAGEMENT");
            addStatus(ret, "LOCKDOWN_UNKNOWN_SOURCES_TYPE");
            addStatus(ret, "LOCKDOWN_ALLOW_USER_ACCOUNT_CREATION");
            addStatus(ret, "LOCKDOWN_ALLOW_PASSWORDS_VISIBILITY");
            addStatus(ret, "LOCKDOWN_SAFEMODE_KEY_TYPE");
            addStatus(ret, "LOCKDOWN_INCOMING_MMS_KEY_TYPE");
            addStatus(ret, "LOCKDOWN_INCOMING_SMS_KEY_TYPE");
            addStatus(ret, "LOCKDOWN_OUTGOING_MMS_KEY_TYPE");
            addStatus(ret, "LOCKDOWN_OUTGOING_SMS_KEY_TYPE");
            addStatus(ret, "LOCKDOWN_RECOVERY_KEY_TYPE");
        }
        return ret;
    }

    /**
     * Reads one key's current state as a LOCKDOWN_TYPE value: UNSUPPORTED when isSupported rejects
     * it, ENABLED or DISABLED from the policy getter, and UNKNOWN for a key no branch matches or a
     * missing MI client ID.
     */
    private int pollStatus(final String type) {
        int status = PolicyDef.LOCKDOWN_TYPE_UNKNOWN;

        // Checked first so that null policy objects, which exist only where the key is
        // unsupported, are never cast and called.
        if (!isSupported(type)) { // unsupported on this device
            status = PolicyDef.LOCKDOWN_TYPE_UNSUPPORTED;
        } else if (type.equals("LOCKDOWN_CAMERA_KEY_TYPE")) {
            status = toLockdownType(mMiscPolicy.isCameraEnabled(false));
        } else if (type.equals("LOCKDOWN_BLUETOOTH_KEY_TYPE")) {
            status = toLockdownType(mMiscPolicy.isBluetoothEnabled(false));
        } else if (type.equals("LOCKDOWN_WIFI_KEY_TYPE")) {
            // From version 2 the restriction policy is tried first; if it throws, the code falls
            // through to the MiscPolicy reading below instead of failing.
            if (mMdmVersion >= SAFEVersion.SAFE_VERSION_2) {
                try {
                    // Returns directly, skipping the MiscPolicy call below on success.
                    return toLockdownType(mEDM.getRestrictionPolicy().isWiFiEnabled(false));
                } catch (final Exception e) {
                    e.printStackTrace();
                    MiLog.w(TAG, "Unable to use RestrictionPolicy, using MiscPolicy instead for wifi lockdown to get status." +
                        e.getMessage());
                }
            }

            status = toLockdownType(mMiscPolicy.isWiFiEnabled(false));
        } else if (type.equals("LOCKDOWN_MICROPHONE_KEY_TYPE")) {
            status = toLockdownType(mMiscPolicy.isMicrophoneEnabled(false));
        } else if (type.equals("LOCKDOWN_GOOGLEBACKUP_KEY_TYPE")) {
            final RestrictionPolicy rp = (RestrictionPolicy) mRestrictionPolicy;
            status = toLockdownType(rp.isBackupAllowed(false));
        } else if (type.equals("LOCKDOWN_BLUETOOTHTEHERING_KEY_TYPE")) {
            final RestrictionPolicy rp = (RestrictionPolicy) mRestrictionPolicy;
            status = toLockdownType(rp.isBluetoothTetheringEnabled());
        } else if (type.equals("LOCKDOWN_COPYPASTE_KEY_TYPE")) {
            final RestrictionPolicy rp = (RestrictionPolicy) mRestrictionPolicy;
            status = toLockdownType(rp.isClipboardAllowed(false));
        } else if (type.equals("LOCKDOWN_NFC_KEY_TYPE")) {
            final RestrictionPolicy rp = (RestrictionPolicy) mRestrictionPolicy;
            status = toLockdownType(rp.isNFCEnabled());
        } else if (type.equals("LOCKDOWN_SCREENCAPTURE_KEY_TYPE")) {
            final RestrictionPolicy rp = (RestrictionPolicy) mRestrictionPolicy;
            status = toLockdownType(rp.isScreenCaptureEnabled(false));
        } else if (type.equals("LOCKDOWN_SDCARD_KEY_TYPE")) {
            final RestrictionPolicy rp = (RestrictionPolicy) mRestrictionPolicy;
            status = toLockdownType(rp.isSdCardEnabled());
        } else if (type.equals("LOCKDOWN_USBDEBUG_KEY_TYPE")) {
            final RestrictionPolicy rp = (RestrictionPolicy) mRestrictionPolicy;
            status = toLockdownType(rp.isUsbDebuggingEnabled());
        } else if (type.equals("LOCKDOWN_USBMASSSTORAGE_KEY_TYPE")) {
            final RestrictionPolicy rp = (RestrictionPolicy) mRestrictionPolicy;
            status = toLockdownType(rp.isUsbMassStorageEnabled(false));
        } else if (type.equals("LOCKDOWN_USBTETHERING_KEY_TYPE")) {
            final RestrictionPolicy rp = (RestrictionPolicy) mRestrictionPolicy;
            status = toLockdownType(rp.isUsbTetheringEnabled());
        } else if (type.equals("LOCKDOWN_WIFITETHERING_KEY_TYPE")) {
            final RestrictionPolicy rp = (RestrictionPolicy) mRestrictionPolicy;
            status = toLockdownType(rp.isWifiTetheringEnabled());
        } else if (type.equals("LOCKDOWN_ANDROIDBROWSER_KEY_TYPE")) {
            // Reported enabled as soon as any listed browser is both installed (has a name) and
            // enabled; with none installed the result is DISABLED.
            final ApplicationPolicy ap = (ApplicationPolicy) mApplicationPolicy;

            // The browser counts as enabled if any of the built-in browsers
            // is installed and enabled.
            boolean enabled = false;
            for (int i = 0; i < BROWSERS.length; i++) {
                // The name check comes first so the enabled-state query is only made for installed
                // packages.
                if (null != ap.getApplicationName(BROWSERS[i]) && ap.getApplicationStateEnabled(BROWSERS[i])) {
                    enabled = true;
                    break;
                }
            }
            status = toLockdownType(enabled);
        } else if (type.equals("LOCKDOWN_YOUTUBE_KEY_TYPE")) {
            final ApplicationPolicy ap = (ApplicationPolicy) mApplicationPolicy;
            status = toLockdownType(ap.getApplicationStateEnabled("com.google.android.youtube"));
        } else if (type.equals("LOCKDOWN_FACTORYRESET_KEY_TYPE")) {
            final RestrictionPolicy rp = (RestrictionPolicy) mRestrictionPolicy;
            status = toLockdownType(rp.isFactoryResetAllowed());
        } else if (type.equals("LOCKDOWN_OTAUPGRADE_KEY_TYPE")) {
            final RestrictionPolicy rp = (RestrictionPolicy) mRestrictionPolicy;
            status = toLockdownType(rp.isOTAUpgradeAllowed());
        } else if (type.equals("LOCKDOWN_SETTINGCHANGES_KEY_TYPE")) {
            final RestrictionPolicy rp = (RestrictionPolicy) mRestrictionPolicy;
            status = toLockdownType(rp.isSettingsChangesAllowed(false));
        } else if (type.equals("LOCKDOWN_ROAMINGVOICECALLS_KEY_TYPE")) {
            status = toLockdownType(mRoamingPolicy.isRoamingVoiceCallsEnabled());
        } else if (type.equals("LOCKDOWN_USBMEDIAPLAYER_KEY_TYPE")) {
            final RestrictionPolicy rp = (RestrictionPolicy) mRestrictionPolicy;
            status = toLockdownType(rp.isUsbMediaPlayerAvailable(false));
        } else if (type.equals("LOCKDOWN_GOOGLEMARKET_KEY_TYPE")) {
            final ApplicationPolicy ap = (ApplicationPolicy) mApplicationPolicy;
            status = toLockdownType(ap.getApplicationStateEnabled("com.android.vending"));
        } else if (type.equals("LOCKDOWN_ROAMINGDATA_KEY_TYPE")) {
            status = toLockdownType(mRoamingPolicy.isRoamingDataEnabled());
        } else if (type.equals("LOCKDOWN_GPS_ENABLED_KEY_TYPE")) {
            status = toLockdownType(mEDM.getLocationPolicy().isGPSOn());
        } else if (type.equals("LOCKDOWN_GPS_CHANGE_ALLOW_KEY_TYPE")) {
            status = toLockdownType(mEDM.getLocationPolicy().isGPSStateChangeAllowed());
        } else if (type.equals("LOCKDOWN_REMOVABLE_MANAGEMENT")) {
            // Without a known client ID the status stays UNKNOWN; the value reports whether the
            // client app itself may be uninstalled.
            if (null == miClientAppID) {
                MiLog.e(TAG, "miClientAppID unknown when trying to get status of rem. mgt.");
            } else {
                final ApplicationPolicy ap = (ApplicationPolicy) mApplicationPolicy;
                boolean isClientRemoveable = ap.getApplicationUninstallationEnabled(miClientAppID);
                status = toLockdownType(isClientRemoveable);
            }
        } else if (type.equals("LOCKDOWN_UNKNOWN_SOURCES_TYPE")) {
            final RestrictionPolicy rp = (RestrictionPolicy) mRestrictionPolicy;
            status = toLockdownType(rp.isNonMarketAppAllowed());
        } else if (type.equals("LOCKDOWN_ALLOW_USER_ACCOUNT_CREATION")) {
            // Cast succeeds only because isSupported rejects this key below version 4, the same
            // version from which the constructor fetched mEmailPolicy.
            final EmailPolicy ep = (EmailPolicy) mEmailPolicy;
            status = toLockdownType(ep.isAccountAdditionAllowed());
        } else if (type.equals("LOCKDOWN_ALLOW_PASSWORDS_VISIBILITY")) {
            // Same gating as above: the object exists from version 2 and isSupported only lets
            // this key through from version 4.
            final PasswordPolicy pp = (PasswordPolicy) mPasswordPolicy;
            status = toLockdownType(pp.isPasswordVisibilityEnabled());
        } else if (type.equals("LOCKDOWN_SAFEMODE_KEY_TYPE")) {
            final RestrictionPolicy rp = (RestrictionPolicy) mRestrictionPolicy;
            status = toLockdownType(rp.isSafeModeAllowed());
        } else if (type.equals("LOCKDOWN_INCOMING_MMS_KEY_TYPE")) {
            // The phone restriction policy is fetched per call; isSupported rejects these SMS and
            // MMS keys below version 3.
            final PhoneRestrictionPolicy prp = mEDM.getPhoneRestrictionPolicy();
            status = toLockdownType(prp.isIncomingMmsAllowed());
        } else if (type.equals("LOCKDOWN_OUTGOING_MMS_KEY_TYPE")) {
            final PhoneRestrictionPolicy prp = mEDM.getPhoneRestrictionPolicy();
            status = toLockdownType(prp.isOutgoingMmsAllowed());
        } else if (type.equals("LOCKDOWN_INCOMING_SMS_KEY_TYPE")) {
            final PhoneRestrictionPolicy prp = mEDM.getPhoneRestrictionPolicy();
            status = toLockdownType(prp.isIncomingSmsAllowed());
        } else if (type.equals("LOCKDOWN_OUTGOING_SMS_KEY_TYPE")) {
            final PhoneRestrictionPolicy prp = mEDM.getPhoneRestrictionPolicy();
            status = toLockdownType(prp.isOutgoingSmsAllowed());
        } else if (type.equals("LOCKDOWN_RECOVERY_KEY_TYPE")) {
            final RestrictionPolicy rp = (RestrictionPolicy) mRestrictionPolicy;
            status = toLockdownType(rp.isFirmwareRecoveryAllowed(false));
        }

        return status;
    }

    /**
     * Applies one key, returning true when the device already matches, when the key is unsupported
     * or when the setter reports success; returns false for an unknown key. Throws
     * IllegalArgumentException for any status other than ENABLED or DISABLED, including
     * UNSUPPORTED and UNKNOWN.
     */
    private boolean setStatus(final String type, final int status) {
        MiLog.d(TAG, "setStatus: " + type + " status: " + status);

        boolean result = false;
        final boolean bEnabled;

        // Only the two concrete values can be applied; checkAndApply filters out UNKNOWN before
        // calling, but any other integer ends up at the throw below.
        if (status == PolicyDef.LOCKDOWN_TYPE_ENABLED) {
            bEnabled = true;
        } else if (status == PolicyDef.LOCKDOWN_TYPE_DISABLED) {
            bEnabled = false;
        } else {
            throw new IllegalArgumentException("setStatus: status is not valid:" + status);
        }

        // check if value is set already and only apply it if it differs.
        if (!isSupported(type)) { // do not enforce unsupported changes
            // Unsupported keys count as success so that a policy set on a less capable device does
            // not fail the whole doSet.
            result = true;
        } else {
            try {
                // Polling first avoids needless setter calls; for example, with the camera already
                // ENABLED and ENABLED requested, this returns true without touching the device.
                int currentStatus = pollStatus(type);
                if (status == currentStatus) {
                    return true;
                }
            } catch (Exception e) {
                // A failed read is not fatal: the setter below is still tried, since the desired
                // state is known even if the current one is not.
                MiLog.d(TAG, " pulling status for key: " + type + " failed, proceed with lockdown." + e.getMessage());
            }

            // Each branch below returns the setter's own boolean where the API gives one, and true
            // where the setter returns nothing.
            if (type.equals("LOCKDOWN_CAMERA_KEY_TYPE")) {
                result = mMiscPolicy.setCameraState(bEnabled);
            } else if (type.equals("LOCKDOWN_BLUETOOTH_KEY_TYPE")) {
                result = mMiscPolicy.setBluetoothState(bEnabled);
            } else if (type.equals("LOCKDOWN_WIFI_KEY_TYPE")) {
                // Below version 2 only MiscPolicy is used; from version 2 the restriction policy
                // is tried and MiscPolicy is the fallback if it throws.
                if (mMdmVersion < SAFEVersion.SAFE_VERSION_2) {
                    return mMiscPolicy.setWiFiState(bEnabled);
                }
                try {
                    final RestrictionPolicy rp = mEDM.getRestrictionPolicy();
                    return rp.allowWiFi(bEnabled);
                } catch (final Exception e) {
                    e.printStackTrace();
                    MiLog.w(TAG, "Unable to use RestrictionPolicy, using MiscPolicy instead for wifi lockdown." +
                        e.getMessage());
                    return mMiscPolicy.setWiFiState(bEnabled);
                }
            } else if (type.equals("LOCKDOWN_MICROPHONE_KEY_TYPE")) {
                return mMiscPolicy.setMicrophoneState(bEnabled);
            } else if (type.equals("LOCKDOWN_GOOGLEBACKUP_KEY_TYPE")) {
                final RestrictionPolicy rp = (RestrictionPolicy) mRestrictionPolicy;
                return rp.setBackup(bEnabled);
            } else if (type.equals("LOCKDOWN_BLUETOOTHTEHERING_KEY_TYPE")) {
                final RestrictionPolicy rp = (RestrictionPolicy) mRestrictionPolicy;
                return rp.setBluetoothTethering(bEnabled);
            } else if (type.equals("LOCKDOWN_COPYPASTE_KEY_TYPE")) {
                final RestrictionPolicy rp = (RestrictionPolicy) mRestrictionPolicy;
                return rp.setClipboardEnabled(bEnabled);
            } else if (type.equals("LOCKDOWN_NFC_KEY_TYPE")) {
                final RestrictionPolicy rp = (RestrictionPolicy) mRestrictionPolicy;
                return rp.setEnableNFC(bEnabled);
            } else if (type.equals("LOCKDOWN_SCREENCAPTURE_KEY_TYPE")) {
                final RestrictionPolicy rp = (RestrictionPolicy) mRestrictionPolicy;
                return rp.setScreenCapture(bEnabled);
            } else if (type.equals("LOCKDOWN_SDCARD_KEY_TYPE")) {
                final RestrictionPolicy rp = (RestrictionPolicy) mRestrictionPolicy;
                return rp.setSdCardState(bEnabled);
            } else if (type.equals("LOCKDOWN_USBDEBUG_KEY_TYPE")) {
                final RestrictionPolicy rp = (RestrictionPolicy) mRestrictionPolicy;
                return rp.setUsbDebuggingEnabled(bEnabled);
            } else if (type.equals("LOCKDOWN_USBMASSSTORAGE_KEY_TYPE")) {
                final RestrictionPolicy rp = (RestrictionPolicy) mRestrictionPolicy;
                return rp.setUsbMassStorage(bEnabled);
            } else if (type.equals("LOCKDOWN_USBTETHERING_KEY_TYPE")) {
                final RestrictionPolicy rp = (RestrictionPolicy) mRestrictionPolicy;
                return rp.setUsbTethering(bEnabled);
            } else if (type.equals("LOCKDOWN_WIFITETHERING_KEY_TYPE")) {
                final RestrictionPolicy rp = (RestrictionPolicy) mRestrictionPolicy;
                return rp.setWifiTethering(bEnabled);
            } else if (type.equals("LOCKDOWN_ANDROIDBROWSER_KEY_TYPE")) {
                // Switches every installed listed browser; the per-package calls' outcomes are not
                // checked and the branch always returns true.
                final ApplicationPolicy ap = (ApplicationPolicy) mApplicationPolicy;
                for (int i = 0; i < BROWSERS.length; i++) {
                    if (null != ap.getApplicationName(BROWSERS[i])) {
                        if (bEnabled) {
                            ap.setEnableApplication(BROWSERS[i]);
                        } else {
                            ap.setDisableApplication(BROWSERS[i]);
                        }
                    }
                }
                return true;
            } else if (type.equals("LOCKDOWN_YOUTUBE_KEY_TYPE")) {
                final ApplicationPolicy ap = (ApplicationPolicy) mApplicationPolicy;
                // Uses the dedicated YouTube calls rather than a package name, so the state read
                // in pollStatus and the state set here go through different API methods.
                if (bEnabled) {
                    ap.enableYouTube();
                } else {
                    ap.disableYouTube();
                }
                return true;
            } else if (type.equals("LOCKDOWN_FACTORYRESET_KEY_TYPE")) {
                final RestrictionPolicy rp = (RestrictionPolicy) mRestrictionPolicy;
                return rp.allowFactoryReset(bEnabled);
            } else if (type.equals("LOCKDOWN_OTAUPGRADE_KEY_TYPE")) {
                final RestrictionPolicy rp = (RestrictionPolicy) mRestrictionPolicy;
                return rp.allowOTAUpgrade(bEnabled);
            } else if (type.equals("LOCKDOWN_SETTINGCHANGES_KEY_TYPE")) {
                final RestrictionPolicy rp = (RestrictionPolicy) mRestrictionPolicy;
                return rp.allowSettingsChanges(bEnabled);
            } else if (type.equals("LOCKDOWN_ROAMINGVOICECALLS_KEY_TYPE")) {
                // The roaming setters return nothing, so success is assumed after the call.
                mRoamingPolicy.setRoamingVoiceCalls(bEnabled);
                return true; // void
            } else if (type.equals("LOCKDOWN_USBMEDIAPLAYER_KEY_TYPE")) {
                final RestrictionPolicy rp = (RestrictionPolicy) mRestrictionPolicy;
                return rp.setUsbMediaPlayerAvailability(bEnabled);
            } else if (type.equals("LOCKDOWN_GOOGLEMARKET_KEY_TYPE")) {
                final ApplicationPolicy ap = (ApplicationPolicy) mApplicationPolicy;
                if (bEnabled) {
                    ap.enableAndroidMarket();
                } else {
                    ap.disableAndroidMarket();
                }
                return true; // void
            } else if (type.equals("LOCKDOWN_ROAMINGDATA_KEY_TYPE")) {
                mRoamingPolicy.setRoamingData(bEnabled);
                return true; // void
            } else if (type.equals("LOCKDOWN_GPS_ENABLED_KEY_TYPE")) {
                // Saves the current change permission before overriding it; the order allow, start
                // or stop, restore is what lets startGPS work even when changes are locked.
                final boolean canChange = mEDM.getLocationPolicy().isGPSStateChangeAllowed();
                mEDM.getLocationPolicy().setGPSStateChangeAllowed(true); // Allow the change so startGPS takes effect
                mEDM.getLocationPolicy().startGPS(bEnabled);
                mEDM.getLocationPolicy().setGPSStateChangeAllowed(canChange); // Restore policy
                return true; // void
            } else if (type.equals("LOCKDOWN_GPS_CHANGE_ALLOW_KEY_TYPE")) {
                return mEDM.getLocationPolicy().setGPSStateChangeAllowed(bEnabled);
            } else if (type.equals("LOCKDOWN_REMOVABLE_MANAGEMENT")) {
                // Needs a package name received earlier through updateAppID; without one this key
                // fails and makes doSet return false.
                if (null == miClientAppID) {
                    MiLog.e(TAG, "miClientAppID unknown when trying to set rem. mgt.");
                    return false;
                } else {
                    final ApplicationPolicy ap = (ApplicationPolicy) mApplicationPolicy;
                    if (bEnabled) {
                        ap.setApplicationUninstallationEnabled(miClientAppID);
                    } else {
                        ap.setApplicationUninstallationDisabled(miClientAppID);
                    }
                    // Admin removability is only set from MDM version 200 on
                    if (mMdmVersion >= SAFEVersion.SAFE_VERSION_2) {
                        // From version 2 the result of the admin removability call decides the
                        // return value, and the app uninstallation call above is not checked.
                        return mEDM.setAdminRemovable(bEnabled);
                    } else {
                        return true;
                    }
                }
            } else if (type.equals("LOCKDOWN_UNKNOWN_SOURCES_TYPE")) {
                final RestrictionPolicy rp = (RestrictionPolicy) mRestrictionPolicy;
                return rp.setAllowNonMarketApps(bEnabled);
            } else if (type.equals("LOCKDOWN_ALLOW_USER_ACCOUNT_CREATION")) {
                final EmailPolicy ep = (EmailPolicy) mEmailPolicy;
                return ep.allowAccountAddition(bEnabled);
            } else if (type.equals("LOCKDOWN_ALLOW_PASSWORDS_VISIBILITY")) {
                final PasswordPolicy pp = (PasswordPolicy) mPasswordPolicy;
                return pp.setPasswordVisibilityEnabled(bEnabled);
            } else if (type.equals("LOCKDOWN_SAFEMODE_KEY_TYPE")) {
                final RestrictionPolicy rp = (RestrictionPolicy) mRestrictionPolicy;
                return rp.allowSafeMode(bEnabled);
            } else if (type.equals("LOCKDOWN_INCOMING_MMS_KEY_TYPE")) {
                final PhoneRestrictionPolicy prp = mEDM.getPhoneRestrictionPolicy();
                return prp.allowIncomingMms(bEnabled);
            } else if (type.equals("LOCKDOWN_INCOMING_SMS_KEY_TYPE")) {
                final PhoneRestrictionPolicy prp = mEDM.getPhoneRestrictionPolicy();
                return prp.allowIncomingSms(bEnabled);
            } else if (type.equals("LOCKDOWN_OUTGOING_MMS_KEY_TYPE")) {
                final PhoneRestrictionPolicy prp = mEDM.getPhoneRestrictionPolicy();
                return prp.allowOutgoingMms(bEnabled);
            } else if (type.equals("LOCKDOWN_OUTGOING_SMS_KEY_TYPE")) {
                final PhoneRestrictionPolicy prp = mEDM.getPhoneRestrictionPolicy();
                return prp.allowOutgoingSms(bEnabled);
            } else if (type.equals("LOCKDOWN_RECOVERY_KEY_TYPE")) {
                final RestrictionPolicy rp = (RestrictionPolicy) mRestrictionPolicy;
                return rp.allowFirmwareRecovery(bEnabled);
            }
        }
        // Reached only for an unsupported key, which gives true, or for a key no branch matched,
        // which gives false.
        return result;
    }

    /**
     * Gets whether or not the given lockdown feature is supported on this
     * device and MDM version.
     * 
     * @param key
     *        Lockdown key to check e.g. LOCKDOWN_CAMERA_KEY_TYPE.
     * @return true if the feature is supported.
     */
    public boolean isSupported(final String key) {
        // Evaluated top down: mass storage by probe, camera, Bluetooth and Wi-Fi always, a group
        // of keys refused below version 3, then version limits for the newest keys, and finally
        // every other key supported exactly when running on ICS or later.
        boolean supported = false;
        // key.equals is called on the argument, so a null key throws a NullPointerException.
        if (key.equals("LOCKDOWN_USBMASSSTORAGE_KEY_TYPE")) {
            supported = isUSBMassStorageSupported();
        } else if ("LOCKDOWN_CAMERA_KEY_TYPE".equals(key) ||
            "LOCKDOWN_BLUETOOTH_KEY_TYPE".equals(key) ||
            "LOCKDOWN_WIFI_KEY_TYPE".equals(key)) {
            // These three use MiscPolicy, which the constructor fetches on every SDK level, so
            // they need no ICS check.
            supported = true;
        } else if (mMdmVersion < SAFEVersion.SAFE_VERSION_3 &&
            ("LOCKDOWN_INCOMING_MMS_KEY_TYPE".equals(key) ||
                "LOCKDOWN_OUTGOING_MMS_KEY_TYPE".equals(key) ||
                "LOCKDOWN_INCOMING_SMS_KEY_TYPE".equals(key) ||
                "LOCKDOWN_OUTGOING_SMS_KEY_TYPE".equals(key) ||
                "LOCKDOWN_GPS_ENABLED_KEY_TYPE".equals(key) ||
                "LOCKDOWN_GPS_CHANGE_ALLOW_KEY_TYPE".equals(key) || "LOCKDOWN_OTAUPGRADE_KEY_TYPE"
                    .equals(key) || "LOCKDOWN_ROAMINGVOICECALLS_KEY_TYPE".equals(key))) {
            supported = false; // Older than v3.0 doesnt support these settings
        } else if ((mMdmVersion >= SAFEVersion.SAFE_VERSION_4 ||
            (!"LOCKDOWN_ALLOW_USER_ACCOUNT_CREATION".equals(key) &&
                !"LOCKDOWN_ALLOW_PASSWORDS_VISIBILITY".equals(key) && !"LOCKDOWN_SAFEMODE_KEY_TYPE".equals(key))) &&
            (mMdmVersion >= SAFEVersion.SAFE_VERSION_5 || !"LOCKDOWN_RECOVERY_KEY_TYPE".equals(key))) {
            // Trace: version 4 with LOCKDOWN_RECOVERY_KEY_TYPE fails the second clause and stays
            // false; version 3 with LOCKDOWN_SAFEMODE_KEY_TYPE fails the first clause and stays
            // false; version 5 with either key reaches this line. Any key not matched earlier,
            // even an unknown one, gets the ICS result.
            supported = isICSOrLater();
        }
        return supported;
    }

    /**
     * Decides whether the restriction and application policy objects exist, and with them most of
     * the keys.
     */
    private boolean isICSOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Maps a boolean getter result onto the two concrete lockdown values used in PolicyDef.
     */
    private int toLockdownType(final boolean status) {
        return status ? PolicyDef.LOCKDOWN_TYPE_ENABLED : PolicyDef.LOCKDOWN_TYPE_DISABLED;
    }

    /**
     * Gets a lockdown value from <code>def</code> with key <code>key</code> and
     * tries to apply it to the device, logging failures.
     * 
     * @param def
     *        source of policy details
     * @param key
     *        pinpoints which policy detail to get from <code>def</code> and
     *        attempt to apply
     * @return true if successfully applied, unsupported or not present, false
     *         on failure
     */
    private boolean checkAndApply(final PolicyDef def, final String key) {
        // Starts true so an absent key is treated as nothing to do and does not fail doSet.
        boolean status = true;
        // Boxed so that null can mean the key is not in def.
        Integer newValue = def.getIntValue(key);
        if (null != newValue) {
            // UNKNOWN is logged and skipped, leaving the device unchanged and the result true.
            if (newValue == PolicyDef.LOCKDOWN_TYPE_UNKNOWN) {
                MiLog.d(TAG, "checkAndApply: key '" + key + "' is set to LOCKDOWN_TYPE_UNKNOWN");
            } else {
                // Reset to false before the call so that an exception from setStatus, such as an
                // invalid status value, leaves a failure result.
                status = false;
                try {
                    status = setStatus(key, newValue);
                } catch (final Exception e) {
                    MiLog.e(TAG, "set status exception: " + e.getMessage());
                }
                // The log notes which key failed, since doSet only sees the combined boolean.
                if (!status) {
                    MiLog.d(TAG, "checkAndApply failure: " + key);
                }
            }
        }
        // False only when setStatus returned false or threw.
        return status;
    }

    /**
     * Writes the polled value under the same key used in the request, so doGet's output keys match
     * doSet's input keys.
     */
    private void addStatus(final PolicyDef pd, final String key) {
        int status = pollStatus(key);
        pd.putIntValue(key, status);
    }

}
