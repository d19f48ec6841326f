/*
 * Applies a set of allow/deny restrictions from a KeyValueSet to a Knox container: camera, content
 * sharing, secure keypad, the Samsung app store and email account creation. It takes three policy
 * objects from the container manager, reads each flag by its RestrictionsKey name and calls the
 * matching setter. Each setter's boolean result is only logged, so a failed setting does not stop
 * the ones after it.
 */
package com.elrero.knox;

import android.app.enterprise.EmailPolicy;
import android.content.Context;

import com.elrero.agent.common.MiLog;
import com.elrero.agent.common.SAFEVersion;
import com.elrero.commonmirror.KeyValueSet;
import com.elrero.samsungpluginmirror.KnoxPluginIPCConstants;
import com.sec.enterprise.knox.ContainerApplicationPolicy;
import com.sec.enterprise.knox.ContainerRestrictionPolicy;
import com.sec.enterprise.knox.EnterpriseContainerManager;

public class RestrictionsPolicyHandler {
    private static final String TAG = "RestrictionsPolicyHandler";

    private static final String SAMSUNG_APP_STORE_PACKAGE_KNOX_1 = "sec_container_1.com.sec.android.app.knoxapps";
    private static final String SAMSUNG_APP_STORE_PACKAGE_KNOX_2 = "com.sec.android.app.samsungapps";

    private RestrictionsPolicyHandler() {
    }

    /**
     * A null kvs returns before any policy object is fetched from ecm, so nothing on the container
     * changes. Otherwise every flag below is applied in one pass.
     */
    public static void applyRestrictionsPolicy(Context context, EnterpriseContainerManager ecm, KeyValueSet kvs) {
        MiLog.d(TAG, "RestrictionsPolicyHandler");
        if (kvs == null) {
            MiLog.d(TAG, "No restrictions policy to apply");
            return;
        }
        ContainerRestrictionPolicy crp = ecm.getContainerRestrictionPolicy();
        ContainerApplicationPolicy cap = ecm.getContainerApplicationPolicy();
        EmailPolicy emailPolicy = ecm.getEmailPolicy();

        String appStorePackage;
        // The app store package depends on the Knox version. Version 2 or later targets the plain
        // package name, and older versions target the container-prefixed name.
        if (SAFEVersion.getKNOXVersion() >= SAFEVersion.KNOX_VERSION_2) {
            appStorePackage = SAMSUNG_APP_STORE_PACKAGE_KNOX_2;
        } else {
            appStorePackage = SAMSUNG_APP_STORE_PACKAGE_KNOX_1;
        }

        boolean allowed;
        boolean success;
        allowed = kvs.getBoolean(KnoxPluginIPCConstants.RestrictionsKey.ALLOW_CAMERA.name());
        success = crp.setCameraState(allowed);
        MiLog.d(TAG, "setCameraState(" + allowed + ") = " + success);
        allowed = kvs.getBoolean(KnoxPluginIPCConstants.RestrictionsKey.ALLOW_CONTENT_SHARING.name());
        success = crp.allowShareList(allowed);
        MiLog.d(TAG, "allowShareList(" + allowed + ") = " + success);
        // The key says "allow non-secure", while the setter takes "use secure", so the value is
        // inverted. For example, allowed = true leads to setUseSecureKeypad(false), and allowed =
        // false forces the secure keypad on.
        allowed = kvs.getBoolean(KnoxPluginIPCConstants.RestrictionsKey.ALLOW_NON_SECURE_KEYPAD.name());
        success = crp.setUseSecureKeypad(!allowed);
        MiLog.d(TAG, "setUseSecureKeypad(" + !allowed + ") = " + success);

        // The app store is never left untouched. True enables the package and false disables it,
        // so every call resets its state to match the flag.
        allowed = kvs.getBoolean(KnoxPluginIPCConstants.RestrictionsKey.ALLOW_SAMSUNG_APP_STORE.name());
        if (allowed) {
            success = cap.setEnableApplication(appStorePackage);
            MiLog.d(TAG, "setEnableApplication(" + appStorePackage + ") = " + success);
        } else {
            success = cap.setDisableApplication(appStorePackage);
            MiLog.d(TAG, "setDisableApplication(" + appStorePackage + ") = " + success);
        }

        allowed = kvs.getBoolean(KnoxPluginIPCConstants.RestrictionsKey.ALLOW_EMAIL_ACCOUNT_CREATION.name());
        success = emailPolicy.allowAccountAddition(allowed);
        MiLog.d(TAG, "allowAccountAddition(" + allowed + ") = " + success);
    }
}
