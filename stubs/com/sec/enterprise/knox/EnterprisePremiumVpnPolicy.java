/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 * The device's IPsec VPN connections (provider com.mocana.vpn.android) with their certificates and
 * the apps routed through them; containers keep their own routes in ContainerVpnPolicy.
 */
package com.sec.enterprise.knox;

import android.app.enterprise.CertificateInfo;
import android.os.Handler;
import android.os.Looper;

import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;

import standin.Certificates;

public class EnterprisePremiumVpnPolicy {

    /** Status reported to the callback when a connection is gone. */
    private static final int STATUS_REMOVED = 0;

    /** One connection with its certificates. */
    private static final class Entry {
        final EnterprisePremiumVpnConnection connection;
        CertificateInfo caCert;
        CertificateInfo userCert;

        Entry(EnterprisePremiumVpnConnection connection) {
            this.connection = connection;
        }
    }

    /** Connections by name. */
    private final Map<String, Entry> connections = new HashMap<>();
    /** Package name to the connection name it is routed through. */
    private final Map<String, String> appRoutes = new HashMap<>();

    public EnterprisePremiumVpnPolicy() {
    }

    private Entry entry(String type, String name) {
        Entry entry = connections.get(name);
        return entry == null || !entry.connection.type.equals(type) ? null : entry;
    }

    public synchronized EnterprisePremiumVpnConnection getEnterprisePremiumVpnConnection(
            String type, String name) {
        Entry entry = entry(type, name);
        return entry == null ? null : entry.connection;
    }

    /**
     * Adds the connection; it needs a name and a host. A connection of that name is replaced only
     * when oldName names it (an edit), else the name in use is refused.
     */
    public synchronized boolean setEnterpriseVpnConnection(EnterprisePremiumVpnConnection connection,
                                                           String oldName) {
        if (connection.name == null || connection.name.isEmpty()
                || connection.host == null || connection.host.isEmpty()
                || connections.containsKey(connection.name) && !connection.name.equals(oldName)) {
            return false;
        }
        connections.put(connection.name, new Entry(connection));
        return true;
    }

    public synchronized boolean enableDefaultRoute(String type, String name, boolean enable) {
        Entry entry = entry(type, name);
        if (entry == null) {
            return false;
        }
        entry.connection.isDefaultrouteEnabled = enable;
        return true;
    }

    /**
     * Starts removing the connection; when it is gone, together with its app and container routes,
     * the callback is told on the main thread. False when there is no such connection.
     */
    public synchronized boolean removeEnterpriseVpnConnection(final String type, final String name,
                                                              final EnterpriseVpnStatusCallback callback) {
        if (entry(type, name) == null) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            for (EnterpriseContainerManager container : EnterpriseContainerManager.CONTAINERS.values()) {
                container.getContainerVpnPolicy().removeRoutesTo(name);
            }
            synchronized (EnterprisePremiumVpnPolicy.this) {
                connections.remove(name);
                appRoutes.values().removeIf(name::equals);
            }
            callback.updateStatus(name, STATUS_REMOVED, null);
        });
        return true;
    }

    /** Takes an X.509 certificate (DER or PEM); the password is not needed for it. */
    public synchronized boolean setCACertificate(String type, String name, byte[] certificate,
                                                 String password) {
        Entry entry = entry(type, name);
        Certificate parsed = Certificates.x509(certificate);
        if (entry == null || parsed == null) {
            return false;
        }
        entry.caCert = new CertificateInfo(parsed);
        return true;
    }

    /** Takes a PKCS#12 store holding the key and its certificate. */
    public synchronized boolean setUserCertificate(String type, String name, byte[] pkcs12,
                                                   String password) {
        Entry entry = entry(type, name);
        Certificate parsed = Certificates.pkcs12(pkcs12, password);
        if (entry == null || parsed == null) {
            return false;
        }
        entry.userCert = new CertificateInfo(parsed);
        return true;
    }

    public synchronized CertificateInfo getCACertificate(String type, String name) {
        Entry entry = entry(type, name);
        return entry == null ? null : entry.caCert;
    }

    public synchronized CertificateInfo getUserCertificate(String type, String name) {
        Entry entry = entry(type, name);
        return entry == null ? null : entry.userCert;
    }

    /** Routes the app through the named IPsec connection. */
    public synchronized boolean addVpnProfileToApp(String packageName, String profileName) {
        if (!connections.containsKey(profileName)) {
            return false;
        }
        appRoutes.put(packageName, profileName);
        return true;
    }

    /** False when the app is routed through no connection. */
    public synchronized boolean removeVpnForApplication(String packageName) {
        return appRoutes.remove(packageName) != null;
    }

    /** Whether an IPsec connection of this name exists. */
    synchronized boolean hasConnection(String name) {
        return connections.containsKey(name);
    }
}
