/*
 * Applies browser settings from a key-value set to the browser policy of one Knox container. A
 * single static entry point gets the policy through the legacy or the current container manager,
 * depending on the Knox version. It then calls one setter for each boolean key that is present and
 * logs the setter's return value. Smart card authentication also switches the container's smart
 * card policy, a device-wide smart card policy on Knox below 2.0, and Bluetooth secure mode
 * through KnoxWrapper.
 */
package com.elrero.knox;

import android.app.enterprise.BrowserPolicy;
import android.content.Context;

import com.elrero.agent.common.MiLog;
import com.elrero.agent.common.SAFEVersion;
import com.elrero.commonmirror.KeyValueSet;
import com.elrero.samsungpluginmirror.KnoxPluginIPCConstants;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.smartcard.policy.SmartCardBrowserPolicy;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
public class BrowserPolicyHandler {
    private static final String TAG = "BrowserPolicyHandler";

    private BrowserPolicyHandler() {
    }

    /** The key's boolean value, or null when the key was not sent. */
    private static Boolean optBoolean(KeyValueSet keyValueSet, String key) {
        // Checking get() first separates an absent key from one set to false: an absent key gives
        // null, so the caller skips that setter. A present key goes through getBoolean().
        return keyValueSet.get(key) == null ? null : keyValueSet.getBoolean(key);
    }

    /**
     * Applies each browser setting present in keyValueSet to the container for containerId. A null
     * set does nothing, and an absent key leaves that setting untouched. Setter results are only
     * logged, never checked.
     */
    public static void applyBrowserPolicy(final Context context, final EnterpriseKnoxManager
            enterpriseKnoxManager, KeyValueSet keyValueSet, int containerId) {
        MiLog.d(TAG, "BrowserPolicyHandler");
        if (keyValueSet == null) {
            MiLog.d(TAG, "No browser policy to apply");
        } else {
            // KNOX versions below 2.0 use the legacy enterprise container manager
            boolean knoxV1 = SAFEVersion.getKNOXVersion() < SAFEVersion.KNOX_VERSION_2;
            final BrowserPolicy browserPolicy;
            if (knoxV1) {
                browserPolicy = enterpriseKnoxManager.getEnterpriseContainerManager(containerId).getBrowserPolicy();
            } else {
                browserPolicy = enterpriseKnoxManager.getKnoxContainerManager(context, containerId).getBrowserPolicy();
            }
            // Keys are looked up by the enum constant's name(), so the sender must use those exact
            // names.
            Boolean autofill = optBoolean(keyValueSet, KnoxPluginIPCConstants.BrowserKey.AUTOFILL.name());
            if (autofill != null) {
                MiLog.d(TAG, "setAutoFillSetting(" + autofill + ") = " + browserPolicy.setAutoFillSetting(autofill));
            }
            Boolean javaScript = optBoolean(keyValueSet, KnoxPluginIPCConstants.BrowserKey.JAVASCRIPT.name());
            if (javaScript != null) {
                MiLog.d(TAG, "setJavaScriptSetting(" + javaScript + ") = " + browserPolicy.setJavaScriptSetting(javaScript));
            }
            Boolean cookies = optBoolean(keyValueSet, KnoxPluginIPCConstants.BrowserKey.COOKIES.name());
            if (cookies != null) {
                MiLog.d(TAG, "setCookiesSetting(" + cookies + ") = " + browserPolicy.setCookiesSetting(cookies));
            }
            Boolean fraudWarnings = optBoolean(keyValueSet, KnoxPluginIPCConstants.BrowserKey.SHOW_SECURITY_WARNING.name());
            if (fraudWarnings != null) {
                MiLog.d(TAG, "setForceFraudWarningSetting(" + fraudWarnings + ") = " + browserPolicy.setForceFraudWarningSetting(fraudWarnings));
            }
            Boolean popups = optBoolean(keyValueSet, KnoxPluginIPCConstants.BrowserKey.POPUPS.name());
            if (popups != null) {
                MiLog.d(TAG, "setPopupsSetting(" + popups + ") = " + browserPolicy.setPopupsSetting(popups));
            }
            // Smart card handling runs only when this key is present, after all the plain browser
            // settings have been applied.
            Boolean smartCard = optBoolean(keyValueSet, KnoxPluginIPCConstants.BrowserKey.SMARTCARD_AUTH.name());
            if (smartCard != null) {
                // Scoped to the container, unlike the instance from getInstance(context) below,
                // which is used only on the Knox below 2.0 paths.
                final SmartCardBrowserPolicy smartCardBrowserKCMPolicy;
                if (knoxV1) {
                    smartCardBrowserKCMPolicy = enterpriseKnoxManager.getEnterpriseContainerManager(containerId).getSmartCardBrowserPolicy(context);
                } else {
                    smartCardBrowserKCMPolicy = enterpriseKnoxManager.getKnoxContainerManager(context, containerId).getSmartCardBrowserPolicy();
                }
                SmartCardBrowserPolicy smartCardBrowserPolicy = SmartCardBrowserPolicy.getInstance(context);
                // Only the smart card calls are guarded, so a failure here leaves the browser
                // settings above in place.
                try {
                    if (smartCard) {
                        // Enable smart card authentication; on KNOX 2.0+ also enable Bluetooth secure mode
                        if (knoxV1) {
                            MiLog.d(TAG, "global enableAuthentication() = " + smartCardBrowserPolicy.enableAuthentication());
                        } else {
                            // On Knox 2.0 and later, Bluetooth secure mode is enabled before
                            // container authentication, in place of the device-wide call.
                            KnoxWrapper.getInstance(context).enableBtSecureMode(containerId);
                        }
                        MiLog.d(TAG, "enableAuthentication() = " + smartCardBrowserKCMPolicy.enableAuthentication());
                    } else {
                        if (knoxV1) {
                            MiLog.d(TAG, "global disableAuthentication() = " + smartCardBrowserPolicy.disableAuthentication());
                        }
                        MiLog.d(TAG, "disableAuthentication() = " + smartCardBrowserKCMPolicy.disableAuthentication());
                        // Runs on every Knox version, after container authentication is disabled.
                        KnoxWrapper.getInstance(context).disableBtSecureModeIfNeeded(containerId);
                    }
                } catch (Exception e) {
                    // Exceptions are logged and swallowed, so the caller never learns whether the
                    // smart card setting took effect.
                    MiLog.d(TAG, "Unable to apply smart card authentication: " + e.getMessage());
                }
            }
        }
    }
}
