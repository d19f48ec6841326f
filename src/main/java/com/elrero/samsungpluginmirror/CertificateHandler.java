/*
 * Runs one certificate-management command from a KeyValueSet against the device's
 * CertificateProvisioning and turns the outcome into a response string. handleMessage checks the
 * action, resolves CERT_KEYSTORE to keystore flags with getKeystore, checks the fields the action
 * needs, and only then fetches CertificateProvisioning from the service and dispatches to the
 * install, remove, lookup or dump helpers. The helpers share no state. Each lookup calls
 * getCertificatesFromKeystore again, so remove and check-if-installed see the keystore as it is at
 * that moment. Every outcome, success or refusal, leaves through PluginMain.createResponse or
 * PluginMain.errorResponse.
 */
package com.elrero.samsungpluginmirror;

import android.app.enterprise.CertificateInfo;
import android.app.enterprise.CertificateProvisioning;
import android.text.TextUtils;
import android.util.Base64;

import com.elrero.agent.common.MiLog;
import com.elrero.agent.common.MiscUtils;
import com.elrero.commonmirror.KeyValueSet;
import com.elrero.samsungplugin.PluginMain;
import com.garravel.android.aidl.MDMAgentService;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stateless handler of COMMAND_CERTIFICATE_MANAGEMENT: runs the CERT_ACTION of a key-value set on
 * the device's CertificateProvisioning and answers with a response string.
 */
public class CertificateHandler implements CertPluginIPCConstants {

    private static final String TAG = "CertificateHandler";

    // separates the aliases in KS_CERT_LIST_STRING
    private static final String CERT_LIST_DELIMITER = ",";

    /**
     * Only static methods are offered, so the private constructor keeps the class from being
     * instantiated.
     */
    private CertificateHandler() {
    }

    /**
     * A missing or unknown action, an unknown keystore or a missing field gives an error response.
     * Otherwise the device's answer is returned under the action's key, also when it is a failure.
     */
    public static String handleMessage(KeyValueSet kvs, MDMAgentService service) {
        String action = kvs.get(KEY_ACTION);
        MiLog.d(TAG, "handleMessage, action: " + action);
        if (action == null) {
            return PluginMain.errorResponse("No certificate action given");
        }

        // An absent keystore means the default one.
        String keystoreName = kvs.get(KEY_CERT_KEYSTORE);
        // The keystore is resolved before the action is checked, so a bad CERT_KEYSTORE is
        // reported even when the action is also unknown; 0 is the value getKeystore gives for an
        // unrecognised name.
        int keystore = getKeystore(keystoreName);
        if (keystore == 0) {
            return PluginMain.errorResponse("Unknown keystore: " + keystoreName);
        }

        // Only these actions require fields; CHECK_KEYSTORE, DUMP_CERTS_FROM_KEYSTORES and unknown
        // actions leave missing null and continue. Because INSTALL, REMOVE and CHECK_IF_INSTALLED
        // require the alias, the helpers that call alias.equals are never reached without one.
        String missing = null;
        if (action.equals(ACTION_INSTALL)) {
            missing = kvs.require(KEY_CERT_ALIAS, KEY_CERT_BYTES);
        } else if (action.equals(ACTION_REMOVE) || action.equals(ACTION_CHECK_IF_INSTALLED)) {
            missing = kvs.require(KEY_CERT_ALIAS);
        } else if (action.equals(ACTION_UNLOCK_KEYSTORE)) {
            missing = kvs.require(KEY_CERT_PASSWORD);
        }
        if (missing != null) {
            return PluginMain.errorResponse(action + ": missing " + missing);
        }

        // The provisioning object is fetched only after validation passes, but before the
        // unknown-action branch, so an unknown action still calls service.getEDM().
        CertificateProvisioning cp = service.getEDM().getCertificateProvisioning();
        String alias = kvs.get(KEY_CERT_ALIAS);
        KeyValueSet response = new KeyValueSet();
        if (action.equals(ACTION_INSTALL)) {
            response.set(KEY_CERT_STATUS, installCertificate(cp, kvs.get(KEY_CERT_BYTES), alias,
                    kvs.get(KEY_CERT_PASSWORD), keystore));
        } else if (action.equals(ACTION_REMOVE)) {
            response.set(KEY_CERT_STATUS, removeCertificate(cp, alias, keystore));
        } else if (action.equals(ACTION_CHECK_IF_INSTALLED)) {
            // True when any certificate in the chosen keystores has exactly this alias; the
            // comparison is case-sensitive String.equals.
            response.set(KEY_CERT_STATUS, findCertificate(cp, alias, keystore) != null);
        } else if (action.equals(ACTION_CHECK_KEYSTORE)) {
            int status = cp.getCredentialStorageStatus();
            MiLog.d(TAG, "getCredentialStorageStatus: " + status);
            response.set(KEY_KEYSTORE_STATUS, status);
        } else if (action.equals(ACTION_DUMP_CERTS_FROM_KEYSTORES)) {
            response.set(KEY_KEYSTORE_CERT_LIST_STRING, dumpCertificates(cp, keystore));
        } else if (action.equals(ACTION_UNLOCK_KEYSTORE)) {
            boolean unlocked = cp.unlockCredentialStorage(kvs.get(KEY_CERT_PASSWORD));
            MiLog.d(TAG, "unlockCredentialStorage: " + unlocked);
            response.set(KEY_UNLOCK_ACTION_STATUS, unlocked);
        } else {
            return PluginMain.errorResponse("Unknown certificate action: " + action);
        }
        return PluginMain.createResponse(response);
    }

    /**
     * Maps a CERT_KEYSTORE value to the device's keystore flags; null gives the default keystore
     * and an unknown value 0.
     */
    private static int getKeystore(String keystoreName) {
        if (keystoreName == null || keystoreName.equals(VALUE_CERT_KEYSTORE_DEFAULT)) {
            return CertificateProvisioning.KEYSTORE_DEFAULT;
        } else if (keystoreName.equals(VALUE_CERT_KEYSTORE_WIFI)) {
            return CertificateProvisioning.KEYSTORE_FOR_WIFI;
        } else if (keystoreName.equals(VALUE_CERT_KEYSTORE_VPN_AND_APPS)) {
            return CertificateProvisioning.KEYSTORE_FOR_VPN_AND_APPS;
        } else if (keystoreName.equals(VALUE_CERT_KEYSTORE_VPN_AND_APPS_AND_DEFAULT)) {
            // Combined names OR the flags together, so one device call covers several keystores;
            // VALUE_CERT_KEYSTORE_ALL sets all three flags.
            return CertificateProvisioning.KEYSTORE_FOR_VPN_AND_APPS | CertificateProvisioning.KEYSTORE_DEFAULT;
        } else if (keystoreName.equals(VALUE_CERT_KEYSTORE_ALL)) {
            return CertificateProvisioning.KEYSTORE_DEFAULT | CertificateProvisioning.KEYSTORE_FOR_WIFI
                    | CertificateProvisioning.KEYSTORE_FOR_VPN_AND_APPS;
        }
        return 0;
    }

    /**
     * With a password the bytes are a PKCS#12 bundle, without one a certificate. Bytes that are
     * not base64 fail the install.
     */
    private static boolean installCertificate(CertificateProvisioning cp, String certBytes, String alias,
                                              String password, int keystore) {
        byte[] value;
        try {
            // A malformed input makes Base64.decode throw IllegalArgumentException, which becomes
            // a false CERT_STATUS rather than an error response.
            value = Base64.decode(certBytes, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            MiLog.w(TAG, "CERT_BYTES is not base64: " + e.getMessage());
            return false;
        }
        boolean result;
        // Without a password the bytes go in as a plain certificate and the device gets a null
        // password; with one they are treated as PKCS#12 and the password unlocks them.
        if (MiscUtils.isEmpty(password)) {
            result = cp.installCertificateToKeystore(CertificateProvisioning.TYPE_CERTIFICATE, value, alias, null, keystore);
        } else {
            result = cp.installCertificateToKeystore(CertificateProvisioning.TYPE_PKCS12, value, alias, password, keystore);
        }
        MiLog.d(TAG, "installCertificateToKeystore(" + keystore + "): " + result);
        return result;
    }

    /**
     * Removes the alias from the chosen keystores; false when none of them holds it.
     */
    private static boolean removeCertificate(CertificateProvisioning cp, String alias, int keystore) {
        // The lookup supplies the CertificateInfo that the delete call needs, and the same
        // keystore flags go to both calls, so with combined flags the first listed entry with that
        // alias is the one deleted.
        CertificateInfo certInfo = findCertificate(cp, alias, keystore);
        if (certInfo == null) {
            MiLog.d(TAG, "no certificate to remove");
            return false;
        }
        boolean result = cp.deleteCertificateFromKeystore(certInfo, keystore);
        MiLog.d(TAG, "deleteCertificateFromKeystore(" + keystore + "): " + result);
        return result;
    }

    private static CertificateInfo findCertificate(CertificateProvisioning cp, String alias, int keystore) {
        // A null list counts as empty. The first certificate in list order whose alias matches is
        // returned, so when combined keystores hold the same alias twice, only the earlier entry
        // is found.
        List<CertificateInfo> certs = cp.getCertificatesFromKeystore(keystore);
        if (certs != null) {
            for (CertificateInfo certInfo : certs) {
                if (alias.equals(certInfo.getAlias())) {
                    return certInfo;
                }
            }
        }
        return null;
    }

    /**
     * The aliases of the chosen keystores' certificates, each once, separated by
     * CERT_LIST_DELIMITER; "" when there are none.
     */
    private static String dumpCertificates(CertificateProvisioning cp, int keystore) {
        // LinkedHashSet keeps first-seen order and drops repeats, so aliases a, b, a across the
        // keystores give "a,b".
        Set<String> aliases = new LinkedHashSet<String>();
        List<CertificateInfo> certs = cp.getCertificatesFromKeystore(keystore);
        if (certs != null) {
            for (CertificateInfo certInfo : certs) {
                aliases.add(certInfo.getAlias());
            }
        }
        MiLog.d(TAG, "certificates in keystore " + keystore + ": " + aliases.size());
        // Joining an empty set gives an empty string, which is what a keystore with no
        // certificates reports.
        return TextUtils.join(CERT_LIST_DELIMITER, aliases);
    }
}
