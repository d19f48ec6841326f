/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 * One container's routes through the device's IPsec VPN connections (EnterprisePremiumVpnPolicy).
 */
package com.sec.enterprise.knox;

import java.util.HashMap;
import java.util.Map;

public class ContainerVpnPolicy {

    /** The connection the whole container is routed through, or null. */
    private String vpnProfile;
    /** Container package name to the connection name it is routed through. */
    private final Map<String, String> appRoutes = new HashMap<>();

    public ContainerVpnPolicy() {
    }

    /** Routes the whole container through the named IPsec connection. */
    public synchronized boolean addVpnProfile(String profileName) {
        if (!ipsecConnectionExists(profileName)) {
            return false;
        }
        vpnProfile = profileName;
        return true;
    }

    /** False when the container is routed through no connection. */
    public synchronized boolean removeVPNProfile() {
        if (vpnProfile == null) {
            return false;
        }
        vpnProfile = null;
        return true;
    }

    public synchronized boolean addVpnProfileToApp(String packageName, String profileName) {
        if (!ipsecConnectionExists(profileName)) {
            return false;
        }
        appRoutes.put(packageName, profileName);
        return true;
    }

    /** False when the package is routed through no connection. */
    public synchronized boolean removeVpnForApplication(String packageName) {
        return appRoutes.remove(packageName) != null;
    }

    /** Drops the routes through a connection that the device removed. */
    synchronized void removeRoutesTo(String profileName) {
        if (profileName.equals(vpnProfile)) {
            vpnProfile = null;
        }
        appRoutes.values().removeIf(profileName::equals);
    }

    private static boolean ipsecConnectionExists(String profileName) {
        return EnterpriseKnoxManager.getInstance().getEnterpriseVpnPolicy().hasConnection(profileName);
    }
}
