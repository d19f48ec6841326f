/*
 * Handles VPN configuration requests passed in as KeyValueSet maps and answers each with
 * PluginMain.createResponse, whose RESPONSE_BOOLEAN entry carries the outcome. Each request reads
 * a provider package: one hard-coded package is served through the enterprise premium VPN and
 * container VPN policies with connection type "key_vpn", while any other value goes through a
 * GenericVpnPolicy that getGenericVpnPolicy binds and caches per package. Callers refer to
 * profiles by UUID; createVpnConnection stores the device profile name under that UUID in
 * SharedPrefs, the add and get requests and the generic remove paths look it up, and the delete
 * paths clear it. A profile must therefore be created before containers or apps can be attached to
 * it, and a first generic request can block for up to 5 seconds while the provider binds.
 */
package com.elrero.knox;

import android.app.enterprise.CertificateInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;

import com.elrero.agent.common.MiLog;
import com.elrero.agent.common.MiscUtils;
import com.elrero.commonmirror.KeyValueSet;
import com.elrero.samsungplugin.PluginMain;
import com.elrero.samsungplugin.SharedPrefs;
import com.elrero.samsungpluginmirror.KnoxPluginIPCConstants.VpnParams;
import com.sec.enterprise.knox.ContainerVpnPolicy;
import com.sec.enterprise.knox.EnterpriseContainerManager;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.EnterprisePremiumVpnConnection;
import com.sec.enterprise.knox.EnterprisePremiumVpnPolicy;
import com.sec.enterprise.knox.EnterpriseVpnStatusCallback;
import com.sec.enterprise.knox.GenericVpnPolicy;

import java.io.UnsupportedEncodingException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.HashMap;

/**
 * VpnPolicyHandler class to handle Knox VPN configuration requests
 */
public final class VpnPolicyHandler {

    private static final String TAG = "VpnPolicyHandler";

    /**
     * MAX_WAIT_COUNTER and POLL_TIME_IN_MILLISECS bound the wait in deleteMocanaIpsecVpn for an
     * IPsec connection to disappear: at most 30 waits of 100 ms each, about 3 seconds, before it
     * stops polling.
     */
    private static final int MAX_WAIT_COUNTER = 30;
    private static final int POLL_TIME_IN_MILLISECS = 100;
    /**
     * Prefix for the SharedPrefs keys that map a profile UUID to a device profile name; UUID "abc"
     * is stored under the key "VPN_UUID_abc".
     */
    private static final String VPN_PREFERENCE_PREFFIX = "VPN_UUID_";

    /**
     * Used both to register the bind-result receiver and as the SharedPrefs context for the UUID
     * mapping.
     */
    private Context context;
    /**
     * Cache of bound GenericVpnPolicy objects keyed by provider package name; only successful
     * binds are stored, so a failed bind is attempted again on the next request for that package.
     */
    private HashMap<String,GenericVpnPolicy> genericVpnPolicies;

    // VPN functionality return status codes
    private static final int VPN_API_SUCCESS = 0;

    /**
     * Starts with an empty policy cache; nothing is bound until the first generic-provider request
     * arrives.
     */
    VpnPolicyHandler(Context ctx) {
        context = ctx;
        genericVpnPolicies = new HashMap<String, GenericVpnPolicy>();
    }

    /**
     * Rebuilds a stored profile for the caller: the UUID must already map to a profile name, then
     * the IPsec branch or the generic policy fills the response with the Base64 profile JSON under
     * PROFILE_INFO and any certificates under ID_CERT_BYTES and CA_CERT_BYTES. Each failure
     * returns early with RESPONSE_BOOLEAN false; the two copy helpers set that flag themselves
     * before returning false.
     */
    String getVpnProfile(KeyValueSet kvs) {
        KeyValueSet response = new KeyValueSet();
        String vpnUuid = kvs.get(VpnParams.PROFILE_UUID.name());
        MiLog.d(TAG, "getVpnProfile for: " + vpnUuid);
        String vpnProfileName = getProfileNameForUuid(vpnUuid);
        if (vpnProfileName == null) {
            MiLog.d(TAG, "VPN profile not found");
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        }
        // The provider package decides the branch; the one hard-coded package goes to the IPsec
        // path, and every other value, including null, is treated as a generic provider.
        String vpnProviderPackageName = kvs.get(VpnParams.PROVIDER_PACKAGE_NAME.name());
        if ("com.mocana.vpn.android".equals(vpnProviderPackageName)) {
            return getMocanaIpsecVpnProfile(vpnProfileName);
        }

        // Generic VPN provider
        GenericVpnPolicy gvp = getGenericVpnPolicy(vpnProviderPackageName);
        if (gvp == null) {
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        }

        // A null profile from the policy makes copyJsonProfileToResponse return false, which ends
        // the request with a false result.
        String jsonProfile = gvp.getVpnProfile(vpnProfileName);
        if (!copyJsonProfileToResponse(jsonProfile, response)) {
            return PluginMain.createResponse(response);
        }

        // Either certificate may be null; copyCertsToResponse skips a null one, so a profile
        // without certificates still succeeds.
        CertificateInfo userCert = gvp.getUserCertificate(vpnProfileName);
        CertificateInfo caCert = gvp.getCACertificate(vpnProfileName);
        if (!copyCertsToResponse(userCert, caCert, response)) {
            return PluginMain.createResponse(response);
        }

        MiLog.d(TAG, "VpnProfile for " + vpnUuid + " delivered");
        response.set("RESPONSE_BOOLEAN", true);
        return PluginMain.createResponse(response);
    }

    /**
     * Deploys a profile from a request: decodes the Base64 UTF-8 JSON in PROFILE_INFO and the
     * optional Base64 CA and user certificates, removes any profile already mapped to the UUID,
     * then creates the profile through the IPsec path or the generic policy and records the UUID
     * mapping only after every step succeeds. All decoding happens before anything on the device
     * changes, so malformed input leaves existing profiles untouched.
     */
    String createVpnConnection(KeyValueSet kvs) {
        KeyValueSet response = new KeyValueSet();
        GenericVpnPolicy gvp = null;

        // Fetch and validate profile information
        String profileInfo = kvs.get(VpnParams.PROFILE_INFO.name());
        String profileUuid = kvs.get(VpnParams.PROFILE_UUID.name());
        byte[] jsonProfileDecodedBytes;
        try {
            // The catch covers a missing PROFILE_INFO as well as bad Base64, so both give a false
            // response.
            jsonProfileDecodedBytes = Base64.decode(profileInfo, Base64.DEFAULT);
        } catch (IllegalArgumentException | NullPointerException e) { // malformed or missing
            MiLog.e(TAG, "createVpnConnection: can't decode profile");
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        }
        String jsonProfileDecoded;
        try {
            // UTF-8 is a charset every Java platform must provide, so this catch is not expected
            // to run in practice.
            jsonProfileDecoded = new String(jsonProfileDecodedBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            MiLog.e(TAG, "createVpnConnection: " + e);
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        }
        // The parsed map is only read for a few keys below (profileName, vpn_route_type and the
        // IPsec fields); the generic provider receives the decoded JSON string itself.
        KeyValueSet kvsJsonProfile = KeyValueSet.createFromJson(jsonProfileDecoded);
        if (kvsJsonProfile == null) {
            MiLog.e(TAG, "createVpnConnection: failed to decode profile");
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        }

        // Decode CA Cert
        String caCertString = kvs.get(VpnParams.CA_CERT_BYTES.name());
        byte[] caCert = null;
        // An empty or missing CA_CERT_BYTES leaves caCert null, which later means no CA
        // certificate is installed; only a present but malformed value fails the request.
        if (!MiscUtils.isEmpty(caCertString)) {
            try {
                caCert = Base64.decode(caCertString, Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                MiLog.e(TAG, "Can't decode CA Cert");
                response.set("RESPONSE_BOOLEAN", false);
                return PluginMain.createResponse(response);
            }
        }

        // Decode User Cert
        String userCertString = kvs.get(VpnParams.ID_CERT_BYTES.name());
        // The password is passed along unchanged with the user certificate; it is read even when
        // no certificate is sent.
        String userCertPassword = kvs.get(VpnParams.ID_CERT_PASSWORD.name());
        byte[] userCert = null;
        // Same rule as the CA certificate: an absent value means the step is skipped, a malformed
        // one fails the request.
        if (!MiscUtils.isEmpty(userCertString)) {
            try {
                userCert = Base64.decode(userCertString, Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                MiLog.e(TAG, "Can't decode user Cert");
                response.set("RESPONSE_BOOLEAN", false);
                return PluginMain.createResponse(response);
            }
        }

        // Delete old tunnel if exists
        String vpnProfileName = getProfileNameForUuid(profileUuid);
        // Replacing an existing mapping calls deleteVpnConnection with this same request, so the
        // old profile is removed through the provider named in the new request; its response
        // string is discarded and creation continues even if removal failed.
        if (vpnProfileName != null) {
            deleteVpnConnection(kvs);
        }

        // Deploy VPN connection
        String vpnProviderPackageName = kvs.get(VpnParams.PROVIDER_PACKAGE_NAME.name());
        if ("com.mocana.vpn.android".equals(vpnProviderPackageName)) {
            // CLIENT_UPGRADE is only consulted on the IPsec path, where it can turn the request
            // into a no-op when the connection already exists.
            boolean clientUpgrade = kvs.getBoolean(VpnParams.CLIENT_UPGRADE.name());
            return createMocanaIpsecVpnConnection(profileUuid, kvsJsonProfile,
                                                  caCert, userCert, userCertPassword, clientUpgrade);
        }

        gvp = getGenericVpnPolicy(vpnProviderPackageName);
        if (gvp == null) {
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        }
        // The generic provider parses the JSON itself; any non-zero return is reported as a
        // failure with nothing to roll back.
        int success = gvp.createVpnProfile(jsonProfileDecoded);
        if (success != VPN_API_SUCCESS) {
            MiLog.w(TAG, "createVpnProfile failed: " + success);
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        } else {
            // The profile name comes from the request JSON, not from the UUID; this is the name
            // stored in the mapping and used by later add, remove and get calls.
            vpnProfileName = kvsJsonProfile.get("profileName");
            boolean ok;
            // Certificate steps run CA first, then user; if either fails the freshly created
            // profile is removed so no half-configured profile stays on the device.
            if (caCert != null) {
                ok = gvp.setCACertificate(vpnProfileName, caCert);
                if (!ok) {
                    MiLog.w(TAG, "setCACertificate failed");
                    gvp.removeVpnProfile(vpnProfileName);
                    response.set("RESPONSE_BOOLEAN", false);
                    return PluginMain.createResponse(response);
                }
            }
            if (userCert != null) {
                ok = gvp.setUserCertificate(vpnProfileName, userCert, userCertPassword);
                if (!ok) {
                    MiLog.w(TAG, "setUserCertificate failed");
                    gvp.removeVpnProfile(vpnProfileName);
                    response.set("RESPONSE_BOOLEAN", false);
                    return PluginMain.createResponse(response);
                }
            }

            // Only vpn_route_type "1" profiles are activated here; any other value, including "0"
            // or a missing key, leaves the created profile inactive at this step.
            String vpnType = kvsJsonProfile.get("vpn_route_type");
            if ("1".equals(vpnType)) {
                success = gvp.activateVpnProfile(vpnProfileName, true);
                if (success != VPN_API_SUCCESS) {
                    MiLog.w(TAG, "activateVpnProfile failed: " + success + " : "
                            + gvp.getErrorString(vpnProfileName));
                    gvp.removeVpnProfile(vpnProfileName);
                    response.set("RESPONSE_BOOLEAN", false);
                    return PluginMain.createResponse(response);
                }
            }
        }

        // Save this profile
        saveProfileNameForUuid(profileUuid, vpnProfileName);
        // The mapping was written just above on this success path only, so a failed create never
        // records the UUID.
        response.set("RESPONSE_BOOLEAN", true);
        return PluginMain.createResponse(response);
    }

    /**
     * Routes all packages of a container through the profile mapped to the UUID. The mapping is
     * checked before the provider branch, so both paths require a prior successful create.
     */
    String addContainerToVpn(KeyValueSet kvs, int containerId) {
        KeyValueSet response = new KeyValueSet();
        String profileUuid = kvs.get(VpnParams.PROFILE_UUID.name());
        String vpnProfileName = getProfileNameForUuid(profileUuid);
        if (vpnProfileName == null) {
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        }

        String vpnProviderPackageName = kvs.get(VpnParams.PROVIDER_PACKAGE_NAME.name());
        if ("com.mocana.vpn.android".equals(vpnProviderPackageName)) {
            return addContainerToMocanaIpsecVpnConnection(vpnProfileName, containerId);
        }

        GenericVpnPolicy gvp = getGenericVpnPolicy(vpnProviderPackageName);
        if (gvp == null) {
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        }

        // A failure logs the provider's error string for the profile; success returns true without
        // further checks.
        int success = gvp.addAllContainerPackagesToVpn(containerId, vpnProfileName);
        if (success != VPN_API_SUCCESS) {
            MiLog.w(TAG, "addAllContainerPackagesToVpn failed: " + success + " : "
                    + gvp.getErrorString(vpnProfileName));
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        }
        MiLog.d(TAG, "addAllContainerPackagesToVpn: " + success);

        response.set("RESPONSE_BOOLEAN", true);
        return PluginMain.createResponse(response);
    }

    /**
     * Same flow as addContainerToVpn but for one package inside the container, passed as a
     * one-element array to the generic policy.
     */
    String addContainerAppToVpn(KeyValueSet kvs, int containerId) {
        KeyValueSet response = new KeyValueSet();
        String profileUuid = kvs.get(VpnParams.PROFILE_UUID.name());
        String vpnProfileName = getProfileNameForUuid(profileUuid);
        if (vpnProfileName == null) {
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        }
        String containerAppPackageName = kvs.get(VpnParams.APP_PACKAGE_NAME.name());
        String vpnProviderPackageName = kvs.get(VpnParams.PROVIDER_PACKAGE_NAME.name());
        if ("com.mocana.vpn.android".equals(vpnProviderPackageName)) {
            return addContainerAppToMocanaIpsecVpnConnection(vpnProfileName, containerId,
                                                             containerAppPackageName);
        }

        GenericVpnPolicy gvp = getGenericVpnPolicy(vpnProviderPackageName);
        if (gvp == null) {
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        }

        int success = gvp.addContainerPackagesToVpn(containerId,
                new String[] { containerAppPackageName }, vpnProfileName);
        if (success != VPN_API_SUCCESS) {
            MiLog.w(TAG, "addContainerAppToVpn failed: " + success + " : "
                    + gvp.getErrorString(vpnProfileName));
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        }
        MiLog.d(TAG, "addContainerPackagesToVpn: " + success);

        response.set("RESPONSE_BOOLEAN", true);
        return PluginMain.createResponse(response);
    }

    /**
     * Adds a single package outside any container to the mapped profile; the IPsec path uses the
     * device premium policy instead of a container policy.
     */
    String addAppToVpn(KeyValueSet kvs) {
        KeyValueSet response = new KeyValueSet();
        String profileUuid = kvs.get(VpnParams.PROFILE_UUID.name());
        String vpnProfileName = getProfileNameForUuid(profileUuid);
        if (vpnProfileName == null) {
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        }

        String appPackageName = kvs.get(VpnParams.APP_PACKAGE_NAME.name());
        String vpnProviderPackageName = kvs.get(VpnParams.PROVIDER_PACKAGE_NAME.name());
        if ("com.mocana.vpn.android".equals(vpnProviderPackageName)) {
            return addAppToMocanaIpsecVpnConnection(vpnProfileName, appPackageName);
        }

        GenericVpnPolicy gvp = getGenericVpnPolicy(vpnProviderPackageName);
        if (gvp == null) {
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        }

        int success = gvp.addPackagesToVpn(new String[] { appPackageName }, vpnProfileName);
        if (success != VPN_API_SUCCESS) {
            MiLog.w(TAG, "addPackagesToVpn failed: " + success + " : "
                    + gvp.getErrorString(vpnProfileName));
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        }
        MiLog.d(TAG, "addPackagesToVpn: " + success);

        response.set("RESPONSE_BOOLEAN", true);
        return PluginMain.createResponse(response);
    }

    /**
     * Removes a container's packages from the VPN. The IPsec branch runs before the UUID lookup
     * and takes only the container ID, so it works without a stored mapping; the generic branch
     * needs the mapping to name the profile.
     */
    String removeContainerFromVpn(KeyValueSet kvs, int containerId) {
        KeyValueSet response = new KeyValueSet();
        String vpnProviderPackageName = kvs.get(VpnParams.PROVIDER_PACKAGE_NAME.name());
        if ("com.mocana.vpn.android".equals(vpnProviderPackageName)) {
            return removeContainerFromMocanaIpsecVpn(containerId);
        }

        String profileUuid = kvs.get(VpnParams.PROFILE_UUID.name());
        String vpnProfileName = getProfileNameForUuid(profileUuid);
        if (vpnProfileName == null) {
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        }

        GenericVpnPolicy gvp = getGenericVpnPolicy(vpnProviderPackageName);
        if (gvp == null) {
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        }

        int success = gvp.removeAllContainerPackagesFromVpn(containerId, vpnProfileName);
        if (success != VPN_API_SUCCESS) {
            MiLog.w(TAG, "removeAllContainerPackagesFromVpn failed: " + success + " : "
                    + gvp.getErrorString(vpnProfileName));
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        }
        MiLog.d(TAG, "removeAllContainerPackagesFromVpn: " + success);

        response.set("RESPONSE_BOOLEAN", true);
        return PluginMain.createResponse(response);
    }

    /**
     * Removes one container package. On the generic path the provider is bound before the UUID is
     * looked up, so a missing mapping can still trigger a bind of up to 5 seconds before the false
     * result.
     */
    String removeContainerAppFromVpn(KeyValueSet kvs, int containerId) {
        KeyValueSet response = new KeyValueSet();
        String containerAppPackageName = kvs.get(VpnParams.APP_PACKAGE_NAME.name());
        String vpnProviderPackageName = kvs.get(VpnParams.PROVIDER_PACKAGE_NAME.name());
        if ("com.mocana.vpn.android".equals(vpnProviderPackageName)) {
            return removeContainerAppFromMocanaIpsecVpn(containerId, containerAppPackageName);
        }

        GenericVpnPolicy gvp = getGenericVpnPolicy(vpnProviderPackageName);
        if (gvp == null) {
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        }
        String profileUuid = kvs.get(VpnParams.PROFILE_UUID.name());
        String vpnProfileName = getProfileNameForUuid(profileUuid);
        if (vpnProfileName == null) {
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        }
        int success = gvp.removeContainerPackagesFromVpn(containerId,
                new String[] {containerAppPackageName}, vpnProfileName);
        if (success != VPN_API_SUCCESS) {
            MiLog.w(TAG, "removeContainerPackagesFromVpn failed: " + success + " : "
                    + gvp.getErrorString(vpnProfileName));
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        }
        MiLog.d(TAG, "removeContainerPackagesFromVpn for " + containerAppPackageName + ": "
                + success);

        response.set("RESPONSE_BOOLEAN", true);
        return PluginMain.createResponse(response);
    }

    /**
     * Same order as removeContainerAppFromVpn, for a package outside containers; the IPsec path
     * removes the package's VPN without a profile name.
     */
    String removeAppFromVpn(KeyValueSet kvs) {
        KeyValueSet response = new KeyValueSet();
        String appPackageName = kvs.get(VpnParams.APP_PACKAGE_NAME.name());
        String vpnProviderPackageName = kvs.get(VpnParams.PROVIDER_PACKAGE_NAME.name());
        if ("com.mocana.vpn.android".equals(vpnProviderPackageName)) {
            return removeAppFromMocanaIpsecVpn(appPackageName);
        }

        GenericVpnPolicy gvp = getGenericVpnPolicy(vpnProviderPackageName);
        if (gvp == null) {
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        }
        String profileUuid = kvs.get(VpnParams.PROFILE_UUID.name());
        String vpnProfileName = getProfileNameForUuid(profileUuid);
        if (vpnProfileName == null) {
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        }
        int success = gvp.removePackagesFromVpn(new String[] { appPackageName }, vpnProfileName);
        if (success != VPN_API_SUCCESS) {
            MiLog.w(TAG, "removePackagesFromVpn failed: " + success + " : "
                    + gvp.getErrorString(vpnProfileName));
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        }
        MiLog.d(TAG, "removePackagesFromVpn for " + appPackageName + ": " + success);

        response.set("RESPONSE_BOOLEAN", true);
        return PluginMain.createResponse(response);
    }

    /**
     * Tears down the profile mapped to the UUID and clears the mapping; returns false when no
     * mapping exists. createVpnConnection also calls it with its own request to replace an
     * existing profile.
     */
    String deleteVpnConnection(KeyValueSet kvs) {
        KeyValueSet response = new KeyValueSet();
        GenericVpnPolicy gvp = null;

        String profileUuid = kvs.get(VpnParams.PROFILE_UUID.name());
        String vpnProfileName = getProfileNameForUuid(profileUuid);
        if (vpnProfileName == null) {
            MiLog.d(TAG, "deleteVpnConnection: " + profileUuid + " not found");
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        }

        String vpnProviderPackageName = kvs.get(VpnParams.PROVIDER_PACKAGE_NAME.name());
        if ("com.mocana.vpn.android".equals(vpnProviderPackageName)) {
            return deleteMocanaIpsecVpn(profileUuid, vpnProfileName);
        }

        gvp = getGenericVpnPolicy(vpnProviderPackageName);
        if (gvp == null) {
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        }

        // Deactivation is skipped when the stored profile name equals the UUID; otherwise a failed
        // deactivation is only logged and removal still goes ahead.
        if (!profileUuid.equals(vpnProfileName)) {
            int success = gvp.activateVpnProfile(vpnProfileName, false);
            if (success != VPN_API_SUCCESS) {
                MiLog.w(TAG, "activateVpnProfile(false) result: " + success + " : "
                        + gvp.getErrorString(vpnProfileName));
            }
        }

        // The mapping is cleared before removal, so even when removeVpnProfile fails and the
        // response is false, the UUID no longer resolves and later calls report it as not found.
        saveProfileNameForUuid(profileUuid, null);
        int success = gvp.removeVpnProfile(vpnProfileName);
        if (success != VPN_API_SUCCESS) {
            MiLog.w(TAG, "removeVpnProfile failed: " + success + " : "
                    + gvp.getErrorString(vpnProfileName));
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        }
        response.set("RESPONSE_BOOLEAN", true);
        return PluginMain.createResponse(response);
    }

    /**
     * Returns a cached GenericVpnPolicy for the provider or binds to it. Binding is asynchronous:
     * the policy object comes back at once, but it is only cached and returned when the
     * bind-result broadcast reports success within 5 seconds; a timeout, a false status or an
     * interruption returns null and caches nothing.
     */
    private GenericVpnPolicy getGenericVpnPolicy(String vpnProviderPackageName) {
        GenericVpnPolicy gvp = genericVpnPolicies.get(vpnProviderPackageName);
        if (gvp != null) {
            return gvp;
        }

        // No cached copy: bind to the provider and wait for the bind result broadcast
        VPNBindReciever vpnBindReceiver = new VPNBindReciever();
        // Registered before the bind is requested, so a result sent during the bind call is
        // delivered to it; the finally block unregisters it on every exit path.
        context.registerReceiver(vpnBindReceiver, VPNBindReciever.intentFilter());
        // The lock is held from before the bind until wait releases it, so onReceive's notifyAll,
        // which needs the same monitor, cannot run before this thread is waiting.
        synchronized (vpnBindReceiver) {
            try {
                EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
                MiLog.d(TAG, "Binding to VPN provider...");
                gvp = ekm.getGenericVpnPolicy(vpnProviderPackageName);
                MiLog.d(TAG, "vpnBindReceiver.wait()...");
                // wait returns after notifyAll or after 5000 ms; in both cases getBindResult
                // decides, and it stays false if no broadcast arrived because the field starts
                // false.
                vpnBindReceiver.wait(5000);
                MiLog.d(TAG, "after vpnBindReceiver.wait()...");
                if (vpnBindReceiver.getBindResult()) {
                    genericVpnPolicies.put(vpnProviderPackageName, gvp);
                    return gvp;
                }
                MiLog.w(TAG, "Bind failed");
            } catch (InterruptedException ie) {
                MiLog.w(TAG, "Binding interrupted");
            } finally {
                context.unregisterReceiver(vpnBindReceiver);
            }
        }
        return null;
    }

    /**
     * Receives the bind-result broadcast, records its boolean status and wakes the thread waiting
     * in getGenericVpnPolicy. A new instance is made for each bind, so a result never carries over
     * between requests.
     */
    private static final class VPNBindReciever extends BroadcastReceiver {
        private static final String ACTION_BIND_RESULT = "com.samsung.android.mdm.VPN_BIND_RESULT";
        private static final String BIND_STATUS = "vpn_bind_status";
        private static final String BIND_VENDOR = "vpn_bind_vendor";

        private boolean bindResult;

        /**
         * The filter matches only the bind-result action, so onReceive is not invoked for other
         * broadcasts through this registration.
         */
        private static IntentFilter intentFilter() {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_BIND_RESULT);
            return intentFilter;
        }

        private boolean getBindResult() {
            return bindResult;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared case-insensitively; the vendor extra is only logged.
            if (intent.getAction().equalsIgnoreCase(ACTION_BIND_RESULT)) {
                String vendorName = intent.getStringExtra(BIND_VENDOR);
                // A missing status extra reads as false, which getGenericVpnPolicy treats as a
                // failed bind.
                bindResult = intent.getBooleanExtra(BIND_STATUS, false);
                MiLog.i(TAG, "VPNBindReciever onReceive result: " + vendorName + " : " + bindResult);
                // notifyAll must run while holding this object's monitor, the same one the waiting
                // thread locked.
                synchronized (this) {
                    notifyAll();
                }
            }
        }
    }

    /**
     * Writes or clears the mapping: an empty profile name removes the key, anything else
     * overwrites it. An empty UUID is logged and ignored, so nothing is stored for it.
     */
    private void saveProfileNameForUuid(String vpnUuid, String vpnProfileName) {
        if (MiscUtils.isEmpty(vpnUuid)) {
            MiLog.e(TAG, "saveProfileNameForUuid: vpnUuid  is empty");
            return;
        }
        String prefKey = VPN_PREFERENCE_PREFFIX + vpnUuid;
        if (MiscUtils.isEmpty(vpnProfileName)) {
            SharedPrefs.remove(context, prefKey);
        } else {
            SharedPrefs.putString(context, prefKey, vpnProfileName);
        }
        MiLog.d(TAG, "saveProfileNameForUuid: " + vpnUuid + " <==> " + vpnProfileName);
    }

    /**
     * Returns the stored profile name, or null when the UUID is empty or has no entry; the callers
     * treat null as an unknown profile.
     */
    private String getProfileNameForUuid(String vpnUuid) {
        if (MiscUtils.isEmpty(vpnUuid)) {
            MiLog.e(TAG, "getProfileNameForUuid: vpnUuid is empty");
            return null;
        }
        String prefKey = VPN_PREFERENCE_PREFFIX + vpnUuid;
        return SharedPrefs.getString(context, prefKey, null);
    }

    /**
     * Writes the user certificate, then the CA certificate, as single-line Base64 DER into the
     * response, skipping a null one. An encoding failure sets RESPONSE_BOOLEAN false and returns
     * false; if the CA step fails, the user certificate already written stays in the response.
     */
    private boolean copyCertsToResponse(CertificateInfo userCert, CertificateInfo caCert,
                                        KeyValueSet response) {
        if (userCert != null) {
            Certificate certificate = userCert.getCertificate();
            String userCertString;
            try {
                // Base64.DEFAULT wraps output into 76-character lines. The
                // newlines are stripped below so the value is a single line. For example, a
                // 1000-byte certificate encodes to 1336 characters before stripping.
                userCertString = Base64.encodeToString(certificate.getEncoded(), Base64.DEFAULT);
            } catch (CertificateEncodingException e) {
                MiLog.e(TAG, "copyCertsToResponse UserCert: " + e);
                response.set("RESPONSE_BOOLEAN", false);
                return false;
            }
            response.set(VpnParams.ID_CERT_BYTES.name(), userCertString.replaceAll("\\n", ""));
        }
        if (caCert != null) {
            Certificate certificate = caCert.getCertificate();
            String caCertString;
            try {
                caCertString = Base64.encodeToString(certificate.getEncoded(), Base64.DEFAULT);
            } catch (CertificateEncodingException e) {
                MiLog.e(TAG, "copyCertsToResponse CACert: " + e);
                response.set("RESPONSE_BOOLEAN", false);
                return false;
            }
            response.set(VpnParams.CA_CERT_BYTES.name(), caCertString.replaceAll("\\n", ""));
        }
        return true;
    }

    /**
     * Encodes the profile JSON as Base64 UTF-8 under PROFILE_INFO, the same form
     * createVpnConnection decodes. Unlike the certificates, the line breaks added by
     * Base64.DEFAULT are kept here. A null profile gives false with RESPONSE_BOOLEAN false.
     */
    private boolean copyJsonProfileToResponse(String jsonProfile, KeyValueSet response) {
        if (jsonProfile == null) {
            MiLog.e(TAG, "jsonProfile = null");
            response.set("RESPONSE_BOOLEAN", false);
            return false;
        }
        String jsonProfileEncoded;
        try {
            jsonProfileEncoded = Base64.encodeToString(jsonProfile.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            MiLog.e(TAG, "Failed to encode profile");
            response.set("RESPONSE_BOOLEAN", false);
            return false;
        }
        response.set(VpnParams.PROFILE_INFO.name(), jsonProfileEncoded);
        return true;
    }

    /**
     * Rebuilds a profile JSON for the IPsec connection from the premium VPN policy, using the keys
     * createMocanaIpsecVpnConnection reads, so a profile fetched here can be sent back to create.
     */
    private String getMocanaIpsecVpnProfile(String vpnProfileName) {
        KeyValueSet response = new KeyValueSet();
        EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
        EnterprisePremiumVpnPolicy epvp = ekm.getEnterpriseVpnPolicy();
        if (epvp == null) {
            MiLog.e(TAG, "Failed to get EnterprisePremiumVpnPolicy");
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        }

        EnterprisePremiumVpnConnection enterprisePremiumVpnConnection
                = epvp.getEnterprisePremiumVpnConnection("key_vpn",
                vpnProfileName);
        if (enterprisePremiumVpnConnection == null) {
            MiLog.w(TAG, "IPSEC VPN connection not found: " + vpnProfileName);
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        }

        CertificateInfo caCert = ekm.getEnterpriseVpnPolicy()
                .getCACertificate("key_vpn", vpnProfileName);
        CertificateInfo userCert = ekm.getEnterpriseVpnPolicy()
                .getUserCertificate("key_vpn", vpnProfileName);
        // Certificates are copied before the profile, so a failure here returns without
        // PROFILE_INFO.
        if (!copyCertsToResponse(userCert, caCert, response)) {
            return PluginMain.createResponse(response);
        }

        KeyValueSet ipsecProfile = new KeyValueSet();
        // Inverse of the create mapping: default route enabled is reported as vpn_route_type "0",
        // disabled as "1".
        if (enterprisePremiumVpnConnection.isDefaultrouteEnabled) {
            ipsecProfile.set("vpn_route_type", "0");
        } else {
            ipsecProfile.set("vpn_route_type", "1");
        }
        ipsecProfile.set("profileName", enterprisePremiumVpnConnection.name);
        ipsecProfile.set("host", enterprisePremiumVpnConnection.host);
        // Optional fields are written only when set: the backup server when enabled, credentials
        // when user auth is on, identity and psk when non-empty.
        if (enterprisePremiumVpnConnection.backupServerEnabled) {
            ipsecProfile.set("backup_server", enterprisePremiumVpnConnection.backupVPNServer);
        }
        ipsecProfile.set("isUserAuthEnabled",
                Boolean.toString(enterprisePremiumVpnConnection.isUserAuthEnabled));
        if (enterprisePremiumVpnConnection.isUserAuthEnabled) {
            ipsecProfile.set("username", enterprisePremiumVpnConnection.username);
            ipsecProfile.set("password", enterprisePremiumVpnConnection.password);
        }
        // Integers are written as decimal strings, so an ikeVersion of 2 becomes "2"; create reads
        // them back with Integer.parseInt or getInt.
        ipsecProfile.set("ikeVersion", Integer.toString(enterprisePremiumVpnConnection.ikeVersion));
        ipsecProfile.set("p1Mode", Integer.toString(enterprisePremiumVpnConnection.p1Mode));
        ipsecProfile.set("identity_type", Integer.toString(enterprisePremiumVpnConnection.iPSecIDType));
        if (!MiscUtils.isEmpty(enterprisePremiumVpnConnection.groupname)) {
            ipsecProfile.set("identity", enterprisePremiumVpnConnection.groupname);
        }
        ipsecProfile.set("authentication_type", Integer.toString(enterprisePremiumVpnConnection.authMethod));
        if (!MiscUtils.isEmpty(enterprisePremiumVpnConnection.psk)) {
            ipsecProfile.set("psk", enterprisePremiumVpnConnection.psk);
        }
        // vpn_type is written here only; the create path does not read it.
        ipsecProfile.set("vpn_type", "ipsec");
        if (!copyJsonProfileToResponse(ipsecProfile.toJson(), response)) {
            return PluginMain.createResponse(response);
        }

        MiLog.d(TAG, "VpnProfile for " + vpnProfileName + " delivered");
        response.set("RESPONSE_BOOLEAN", true);
        return PluginMain.createResponse(response);
    }

    /**
     * Builds an EnterprisePremiumVpnConnection of type "key_vpn" from the parsed profile, replaces
     * any connection of the same name, installs it, sets the default route, installs certificates
     * for auth type "1" and saves the UUID mapping. Only a missing policy object or a failed
     * setEnterpriseVpnConnection returns false; default-route and certificate results are only
     * logged.
     */
    private String createMocanaIpsecVpnConnection(String profileUuid, KeyValueSet kvsJsonProfile,
                                                 byte[] caCert, byte[] idCert,
                                                 String idCertPassword,
                                                 boolean clientUpgrade) {
        KeyValueSet response = new KeyValueSet();
        EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
        EnterprisePremiumVpnPolicy epvp = ekm.getEnterpriseVpnPolicy();
        if (epvp == null) {
            MiLog.e(TAG, "Failed to get EnterprisePremiumVpnPolicy");
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        }

        String profileName = kvsJsonProfile.get("profileName");
        // Only vpn_route_type "0" sets systemVpn, which becomes isDefaultrouteEnabled; "1", any
        // other value or a missing key leaves it false.
        boolean systemVpn =
                "0".equals(
                        kvsJsonProfile.get("vpn_route_type"));

        // For an upgrade of a non-default-route VPN whose connection already exists, the
        // connection is kept and only the mapping is rewritten; a default-route profile is rebuilt
        // even during an upgrade.
        if (clientUpgrade && !systemVpn
                && epvp.getEnterprisePremiumVpnConnection("key_vpn",
                profileName) != null) {
            // client upgrade has nothing to do as VPN already exists
            saveProfileNameForUuid(profileUuid, profileName);
            response.set("RESPONSE_BOOLEAN", true);
            return PluginMain.createResponse(response);
        }

        EnterprisePremiumVpnConnection enterprisePremiumVpnConnection
                                        = new EnterprisePremiumVpnConnection();
        enterprisePremiumVpnConnection.type = "key_vpn";
        enterprisePremiumVpnConnection.isDefaultrouteEnabled = systemVpn;
        enterprisePremiumVpnConnection.name = profileName;
        enterprisePremiumVpnConnection.host = kvsJsonProfile.get("host");
        String backupServer = kvsJsonProfile.get("backup_server");
        // An empty backup server leaves both backup fields untouched.
        if (!MiscUtils.isEmpty(backupServer)) {
            enterprisePremiumVpnConnection.backupServerEnabled = true;
            enterprisePremiumVpnConnection.backupVPNServer = backupServer;
        }

        // When user auth is off, username and password are set to empty strings rather than left
        // unset.
        enterprisePremiumVpnConnection.isUserAuthEnabled = kvsJsonProfile.getBoolean("isUserAuthEnabled");
        if (enterprisePremiumVpnConnection.isUserAuthEnabled) {
            enterprisePremiumVpnConnection.username = kvsJsonProfile.get("username");
            enterprisePremiumVpnConnection.password = kvsJsonProfile.get("password");
        } else {
            enterprisePremiumVpnConnection.username = "";
            enterprisePremiumVpnConnection.password = "";
        }

        String ikeVersion = kvsJsonProfile.get("ikeVersion");
        // parseInt throws NumberFormatException for a missing or non-numeric ikeVersion, and
        // nothing in this method catches it, so the exception propagates to the caller.
        enterprisePremiumVpnConnection.ikeVersion = Integer.parseInt(ikeVersion);
        // p1Mode is read only for IKE version "1", defaulting to -1 when absent; for other
        // versions it is left unset.
        if ("1".equals(ikeVersion)) {
            enterprisePremiumVpnConnection.p1Mode = kvsJsonProfile.getInt("p1Mode", -1);
        }

        // identity_type defaults to -1 when the key is missing.
        enterprisePremiumVpnConnection.iPSecIDType = kvsJsonProfile.getInt("identity_type", -1);
        String authType = kvsJsonProfile.get("authentication_type");
        enterprisePremiumVpnConnection.authMethod = Integer.parseInt(authType);
        // Auth type "2" takes the group identity and pre-shared key; every other type sets both to
        // empty strings. authentication_type goes through parseInt with the same exception
        // behaviour as ikeVersion.
        if ("2".equals(authType)) {
            enterprisePremiumVpnConnection.groupname = kvsJsonProfile.get("identity");
            enterprisePremiumVpnConnection.psk = kvsJsonProfile.get("psk");
        } else {
            enterprisePremiumVpnConnection.groupname = "";
            enterprisePremiumVpnConnection.psk = "";
        }

        boolean setConnection = false;
        // An existing connection with this name is removed first; deleteMocanaIpsecVpn also clears
        // the UUID mapping and may poll for about 3 seconds, and its result is not checked.
        if (epvp.getEnterprisePremiumVpnConnection("key_vpn", profileName)
                                                                                        != null) {
            // Remove old IPSec connection and add new
            deleteMocanaIpsecVpn(profileUuid, profileName);
        }
        try {
            // Any exception from the policy is logged and leaves setConnection false, which ends
            // the request with a false result.
            setConnection = epvp.setEnterpriseVpnConnection(enterprisePremiumVpnConnection, null);
        } catch (Exception e) {
            MiLog.e(TAG, "setEnterpriseVpnConnection failed: " + e.getMessage());
        }

        MiLog.d(TAG, "setEnterpriseVpnConnection: " + setConnection);

        if (!setConnection) {
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        }

        // Applied after the connection exists, with the same flag stored on the connection; a
        // false return is logged but does not fail the request.
        boolean setDefaultRoute = epvp
                .enableDefaultRoute("key_vpn",
                enterprisePremiumVpnConnection.name,
                enterprisePremiumVpnConnection.isDefaultrouteEnabled);
        MiLog.d(TAG, "enableDefaultRoute("
                + enterprisePremiumVpnConnection.isDefaultrouteEnabled + ") = " + setDefaultRoute);

        // Certificates are installed only for auth type "1"; for other types any certificates sent
        // are ignored, and install failures are only logged.
        if ("1".equals(authType)) {
            if (idCert != null) {
                boolean idCertInstall = epvp
                        .setUserCertificate("key_vpn",
                        enterprisePremiumVpnConnection.name, idCert, idCertPassword);
                MiLog.d(TAG, "User cert installed: " + idCertInstall);
            }

            if (caCert != null) {
                boolean caCertInstall = epvp
                        .setCACertificate("key_vpn",
                        enterprisePremiumVpnConnection.name, caCert, null);
                MiLog.d(TAG, "CA cert installed: " + caCertInstall);
            }
        }

        // Save this profile
        saveProfileNameForUuid(profileUuid, enterprisePremiumVpnConnection.name);
        response.set("RESPONSE_BOOLEAN", true);
        return PluginMain.createResponse(response);
    }

    /**
     * Attaches the whole container to the named profile through the container's VPN policy; the
     * boolean result maps directly to RESPONSE_BOOLEAN.
     */
    private String addContainerToMocanaIpsecVpnConnection(String vpnProfileName, int containerId) {
        KeyValueSet response = new KeyValueSet();
        EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
        EnterpriseContainerManager containerManager = ekm
                .getEnterpriseContainerManager(containerId);
        ContainerVpnPolicy cvp = containerManager.getContainerVpnPolicy();

        boolean addedToContainer = cvp.addVpnProfile(vpnProfileName);
        MiLog.d(TAG, "addVpnProfile: " + addedToContainer);
        if (!addedToContainer) {
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        }

        response.set("RESPONSE_BOOLEAN", true);
        return PluginMain.createResponse(response);
    }

    /**
     * Attaches one container package to the named profile through the container's VPN policy.
     */
    private String addContainerAppToMocanaIpsecVpnConnection(String vpnProfileName, int containerId,
                                                             String containerAppPackageName) {
        KeyValueSet response = new KeyValueSet();
        EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
        EnterpriseContainerManager containerManager = ekm
                .getEnterpriseContainerManager(containerId);
        ContainerVpnPolicy cvp = containerManager.getContainerVpnPolicy();

        boolean addedAppToContainer = cvp.addVpnProfileToApp(containerAppPackageName, vpnProfileName);
        MiLog.d(TAG, "addVpnProfileToApp: " + addedAppToContainer);
        if (!addedAppToContainer) {
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        }

        response.set("RESPONSE_BOOLEAN", true);
        return PluginMain.createResponse(response);
    }

    /**
     * Uses the device premium VPN policy to route one package through the named profile; a missing
     * policy object gives false.
     */
    private String addAppToMocanaIpsecVpnConnection(String vpnProfileName, String appPackageName) {
        KeyValueSet response = new KeyValueSet();
        EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
        EnterprisePremiumVpnPolicy epvp = ekm.getEnterpriseVpnPolicy();
        if (epvp == null) {
            MiLog.e(TAG, "Failed to get EnterprisePremiumVpnPolicy");
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        }

        boolean addedApp = epvp.addVpnProfileToApp(appPackageName, vpnProfileName);
        MiLog.d(TAG, "addVpnProfileToApp: " + addedApp);
        if (!addedApp) {
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        }
        response.set("RESPONSE_BOOLEAN", true);
        return PluginMain.createResponse(response);
    }

    /**
     * Removes the container's VPN profile through its container policy; no profile name is passed
     * because the call takes none.
     */
    private String removeContainerFromMocanaIpsecVpn(int containerId) {
        KeyValueSet response = new KeyValueSet();
        EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
        EnterpriseContainerManager containerManager = ekm
                .getEnterpriseContainerManager(containerId);
        ContainerVpnPolicy cvp = containerManager.getContainerVpnPolicy();

        boolean removeFromVpn = cvp.removeVPNProfile();
        MiLog.d(TAG, "removeVPNProfile: " + removeFromVpn);
        if (!removeFromVpn) {
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        }

        response.set("RESPONSE_BOOLEAN", true);
        return PluginMain.createResponse(response);
    }

    /**
     * Removes the VPN for one container package; like removeContainerFromMocanaIpsecVpn it needs
     * no profile name.
     */
    private String removeContainerAppFromMocanaIpsecVpn(int containerId,
                                                        String containerAppPackageName) {
        KeyValueSet response = new KeyValueSet();
        EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
        EnterpriseContainerManager containerManager = ekm
                .getEnterpriseContainerManager(containerId);
        ContainerVpnPolicy cvp = containerManager.getContainerVpnPolicy();

        boolean removeAppFromVpn = cvp.removeVpnForApplication(containerAppPackageName);
        MiLog.d(TAG, "removeVpnForApplication: " + removeAppFromVpn);

        if (!removeAppFromVpn) {
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        }

        response.set("RESPONSE_BOOLEAN", true);
        return PluginMain.createResponse(response);
    }

    /**
     * Removes the VPN setting for one package through the device premium policy; a missing policy
     * object gives false.
     */
    private String removeAppFromMocanaIpsecVpn(String appPackageName) {
        KeyValueSet response = new KeyValueSet();
        EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
        EnterprisePremiumVpnPolicy epvp = ekm.getEnterpriseVpnPolicy();
        if (epvp == null) {
            MiLog.e(TAG, "Failed to get EnterprisePremiumVpnPolicy");
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        }

        boolean removedApp = epvp.removeVpnForApplication(appPackageName);
        MiLog.d(TAG, "removeVpnForApplication: " + removedApp);
        if (!removedApp) {
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        }

        response.set("RESPONSE_BOOLEAN", true);
        return PluginMain.createResponse(response);
    }


    /**
     * Starts removal of the named IPsec connection, polls until it disappears and then clears the
     * UUID mapping whenever the policy object was available. RESPONSE_BOOLEAN is true only when
     * the connection was found, removal started and it was gone by the final check; a connection
     * that was not present gives false while the mapping is still cleared.
     */
    private String deleteMocanaIpsecVpn(String profileUuid, String vpnProfile) {
        KeyValueSet response = new KeyValueSet();
        EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
        EnterprisePremiumVpnPolicy epvp = ekm.getEnterpriseVpnPolicy();
        if (epvp == null) {
            MiLog.e(TAG, "Failed to get EnterprisePremiumVpnPolicy");
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        }
        boolean finished = false;
        if (epvp.getEnterprisePremiumVpnConnection("key_vpn", vpnProfile)
                                                                                        != null) {
            boolean deleted = epvp.removeEnterpriseVpnConnection("key_vpn",
                    vpnProfile, new EnterpriseVpnStatusCallback() {
                        @Override
                        public void updateStatus(String name, int status, String errorString) {
                            MiLog.d(TAG, "updateStatus: " + name + "/" + status + "/" + errorString);
                        }
                    });
            MiLog.d(TAG, "Vpn connection deletion started: " + deleted);
            if (deleted) {
                // Poll for completion
                int counter = 0;
                // Loop trace: the counter is checked before each wait, so values 0 to 29 each
                // allow a 100 ms wait and the pass that sees 30 breaks, capping the loop at 30
                // waits.
                while (epvp.getEnterprisePremiumVpnConnection(
                        "key_vpn", vpnProfile) != null) {
                    if (counter++ >= MAX_WAIT_COUNTER) {
                        break;
                    }
                    // wait on the policy object acts as a timed sleep and needs its monitor;
                    // nothing in this class notifies it, and an interruption is logged and the
                    // loop continues.
                    synchronized (epvp) {
                        try {
                            epvp.wait(POLL_TIME_IN_MILLISECS);
                        } catch (InterruptedException e) {
                            MiLog.d(TAG, "" + e);
                        }
                    }
                }
                // A fresh lookup decides the result, so a connection that vanished during the last
                // wait still counts as finished.
                if (epvp.getEnterprisePremiumVpnConnection("key_vpn",
                                                                                vpnProfile) == null) {
                    finished = true;
                }
            }
            MiLog.d(TAG, "Vpn connection deletion finished: " + finished);
        } else {
            MiLog.d(TAG, "Vpn connection not found: " + vpnProfile);
        }
        // Cleared regardless of outcome, so a failed or timed-out deletion still drops the UUID
        // mapping; createMocanaIpsecVpnConnection writes it again after a successful replace.
        saveProfileNameForUuid(profileUuid, null);
        response.set("RESPONSE_BOOLEAN", finished);
        return PluginMain.createResponse(response);
    }
}
