/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 * The one Knox manager of the device: containers are looked up by id in EnterpriseContainerManager.
 */
package com.sec.enterprise.knox;

import android.app.AppGlobals;
import android.app.Application;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;
import android.content.Intent;

import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.sec.enterprise.knox.keystore.TimaKeystore;

import java.util.HashMap;
import java.util.Map;

public class EnterpriseKnoxManager {

    public enum EnterpriseKnoxSdkVersion {
        KNOX_ENTERPRISE_SDK_VERSION_2_3
    }

    private static final EnterpriseKnoxManager INSTANCE = new EnterpriseKnoxManager();
    private static final EnterprisePremiumVpnPolicy ENTERPRISE_VPN_POLICY = new EnterprisePremiumVpnPolicy();
    private static final TimaKeystore TIMA_KEYSTORE = new TimaKeystore();
    /** The generic VPN policies by provider package, one each. */
    private static final Map<String, GenericVpnPolicy> GENERIC_VPN_POLICIES = new HashMap<>();

    private EnterpriseKnoxManager() {
    }

    public static EnterpriseKnoxManager getInstance() {
        return INSTANCE;
    }

    public EnterpriseKnoxSdkVersion getVersion() {
        return EnterpriseKnoxSdkVersion.KNOX_ENTERPRISE_SDK_VERSION_2_3;
    }

    /** The container with this id, or null when the device has none. */
    public EnterpriseContainerManager getEnterpriseContainerManager(int containerId) {
        return EnterpriseContainerManager.CONTAINERS.get(containerId);
    }

    /** The Knox 2 view of the container with this id, or null when the device has none. */
    public KnoxContainerManager getKnoxContainerManager(Context context, int containerId) {
        EnterpriseContainerManager container = getEnterpriseContainerManager(containerId);
        return container == null ? null : container.knoxView;
    }

    public EnterprisePremiumVpnPolicy getEnterpriseVpnPolicy() {
        return ENTERPRISE_VPN_POLICY;
    }

    public TimaKeystore getTimaKeystorePolicy(Context context) {
        return TIMA_KEYSTORE;
    }

    /**
     * Binds to the VPN provider; the result comes as the VPN_BIND_RESULT broadcast. The bind fails
     * (status false, null policy) when the provider's package is not installed on the device.
     */
    public GenericVpnPolicy getGenericVpnPolicy(String vendorName) {
        Application app = AppGlobals.getInitialApplication();
        boolean bound = new EnterpriseDeviceManager(app).getApplicationPolicy()
                .getApplicationName(vendorName) != null;
        app.sendBroadcast(new Intent("com.samsung.android.mdm.VPN_BIND_RESULT")
                .putExtra("vpn_bind_status", bound)
                .putExtra("vpn_bind_vendor", vendorName));
        if (!bound) {
            return null;
        }
        synchronized (GENERIC_VPN_POLICIES) {
            return GENERIC_VPN_POLICIES.computeIfAbsent(vendorName, vendor -> new GenericVpnPolicy());
        }
    }
}
