/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 * The VPN profiles of one VPN provider (EnterpriseKnoxManager keeps one instance per provider).
 */
package com.sec.enterprise.knox;

import android.app.enterprise.CertificateInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import standin.Certificates;

/**
 * Keeps each profile's JSON, certificates, routed packages and containers only in memory, and
 * records the last failure per profile name for getErrorString. activateVpnProfile here only sets
 * a flag and starts no connection, unlike Knox, where activating a profile brings up the
 * provider's VPN.
 */
public class GenericVpnPolicy {

    private static final int SUCCESS = 0;
    private static final int FAIL = -1;

    /** One profile with what is routed through it. */
    private static final class Profile {
        final String json;
        boolean active;
        CertificateInfo caCert;
        CertificateInfo userCert;
        final Set<String> packages = new HashSet<>();
        /** Containers routed as a whole. */
        final Set<Integer> containers = new HashSet<>();
        final Map<Integer, Set<String>> containerPackages = new HashMap<>();

        Profile(String json) {
            this.json = json;
        }
    }

    private final Map<String, Profile> profiles = new HashMap<>();
    /** The last error of each profile name. */
    private final Map<String, String> errors = new HashMap<>();

    public GenericVpnPolicy() {
    }

    /**
     * Creates the profile named by the JSON's "profileName", under KNOX_VPN_PARAMETERS.profile_attribute
     * or else at the top level; a name in use is refused.
     */
    public synchronized int createVpnProfile(String jsonProfile) {
        String name;
        try {
            JSONObject json = new JSONObject(jsonProfile);
            JSONObject parameters = json.optJSONObject("KNOX_VPN_PARAMETERS");
            JSONObject attributes = parameters == null ? null : parameters.optJSONObject("profile_attribute");
            name = attributes == null ? json.optString("profileName")
                    : attributes.optString("profileName", json.optString("profileName"));
        } catch (JSONException e) {
            return FAIL;
        }
        if (name.isEmpty()) {
            return FAIL;
        }
        if (profiles.containsKey(name)) {
            return fail(name, "Profile already exists");
        }
        profiles.put(name, new Profile(jsonProfile));
        errors.remove(name);
        return SUCCESS;
    }

    public synchronized String getVpnProfile(String profileName) {
        Profile profile = profiles.get(profileName);
        return profile == null ? null : profile.json;
    }

    public synchronized int removeVpnProfile(String profileName) {
        if (profiles.remove(profileName) == null) {
            return fail(profileName, "Profile not found");
        }
        return SUCCESS;
    }

    public synchronized int activateVpnProfile(String profileName, boolean enable) {
        Profile profile = profiles.get(profileName);
        if (profile == null) {
            return fail(profileName, "Profile not found");
        }
        profile.active = enable;
        return SUCCESS;
    }

    public synchronized String getErrorString(String profileName) {
        return errors.get(profileName);
    }

    /** Takes an X.509 certificate (DER or PEM). */
    public synchronized boolean setCACertificate(String profileName, byte[] certificate) {
        Profile profile = profiles.get(profileName);
        Certificate parsed = Certificates.x509(certificate);
        if (profile == null || parsed == null) {
            return false;
        }
        profile.caCert = new CertificateInfo(parsed);
        return true;
    }

    /** Takes a PKCS#12 store holding the key and its certificate. */
    public synchronized boolean setUserCertificate(String profileName, byte[] pkcs12, String password) {
        Profile profile = profiles.get(profileName);
        Certificate parsed = Certificates.pkcs12(pkcs12, password);
        if (profile == null || parsed == null) {
            return false;
        }
        profile.userCert = new CertificateInfo(parsed);
        return true;
    }

    public synchronized CertificateInfo getCACertificate(String profileName) {
        Profile profile = profiles.get(profileName);
        return profile == null ? null : profile.caCert;
    }

    public synchronized CertificateInfo getUserCertificate(String profileName) {
        Profile profile = profiles.get(profileName);
        return profile == null ? null : profile.userCert;
    }

    public synchronized int addPackagesToVpn(String[] packages, String profileName) {
        Profile profile = profiles.get(profileName);
        if (profile == null) {
            return fail(profileName, "Profile not found");
        }
        profile.packages.addAll(Arrays.asList(packages));
        return SUCCESS;
    }

    public synchronized int removePackagesFromVpn(String[] packages, String profileName) {
        Profile profile = profiles.get(profileName);
        if (profile == null) {
            return fail(profileName, "Profile not found");
        }
        if (!profile.packages.containsAll(Arrays.asList(packages))) {
            return fail(profileName, "Package not in profile");
        }
        profile.packages.removeAll(Arrays.asList(packages));
        return SUCCESS;
    }

    public synchronized int addAllContainerPackagesToVpn(int containerId, String profileName) {
        Profile profile = containerProfile(containerId, profileName);
        if (profile == null) {
            return FAIL;
        }
        profile.containers.add(containerId);
        return SUCCESS;
    }

    public synchronized int removeAllContainerPackagesFromVpn(int containerId, String profileName) {
        Profile profile = containerProfile(containerId, profileName);
        if (profile == null) {
            return FAIL;
        }
        if (!profile.containers.remove(containerId)) {
            return fail(profileName, "Container not in profile");
        }
        return SUCCESS;
    }

    public synchronized int addContainerPackagesToVpn(int containerId, String[] packages,
                                                      String profileName) {
        Profile profile = containerProfile(containerId, profileName);
        if (profile == null) {
            return FAIL;
        }
        profile.containerPackages.computeIfAbsent(containerId, id -> new HashSet<>())
                .addAll(Arrays.asList(packages));
        return SUCCESS;
    }

    public synchronized int removeContainerPackagesFromVpn(int containerId, String[] packages,
                                                           String profileName) {
        Profile profile = containerProfile(containerId, profileName);
        if (profile == null) {
            return FAIL;
        }
        Set<String> routed = profile.containerPackages.getOrDefault(containerId,
                Collections.emptySet());
        if (!routed.containsAll(Arrays.asList(packages))) {
            return fail(profileName, "Package not in profile");
        }
        routed.removeAll(Arrays.asList(packages));
        return SUCCESS;
    }

    /** The profile, when both it and the container exist; else records the error. */
    private Profile containerProfile(int containerId, String profileName) {
        Profile profile = profiles.get(profileName);
        if (profile == null) {
            fail(profileName, "Profile not found");
        } else if (!EnterpriseContainerManager.CONTAINERS.containsKey(containerId)) {
            fail(profileName, "Container not found: " + containerId);
            return null;
        }
        return profile;
    }

    private int fail(String profileName, String error) {
        errors.put(profileName, error);
        return FAIL;
    }
}
