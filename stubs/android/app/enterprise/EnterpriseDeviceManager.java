/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 * Every instance is a view of the one device: the policies below are shared by all of them.
 */
package android.app.enterprise;

import android.content.Context;

public class EnterpriseDeviceManager {

    public enum EnterpriseSdkVersion {
        ENTERPRISE_SDK_VERSION_5_3
    }

    private static final ApplicationPolicy APPLICATION_POLICY = new ApplicationPolicy();
    private static final RestrictionPolicy RESTRICTION_POLICY = new RestrictionPolicy();
    private static final MiscPolicy MISC_POLICY = new MiscPolicy();
    private static final SecurityPolicy SECURITY_POLICY = new SecurityPolicy();
    private static final RoamingPolicy ROAMING_POLICY = new RoamingPolicy();
    private static final LocationPolicy LOCATION_POLICY = new LocationPolicy();
    private static final PhoneRestrictionPolicy PHONE_RESTRICTION_POLICY = new PhoneRestrictionPolicy();
    private static final PasswordPolicy PASSWORD_POLICY = new PasswordPolicy();
    private static final EmailPolicy EMAIL_POLICY = new EmailPolicy();
    private static final ExchangeAccountPolicy EXCHANGE_ACCOUNT_POLICY = new ExchangeAccountPolicy();
    private static final BluetoothSecureModePolicy BLUETOOTH_SECURE_MODE_POLICY = new BluetoothSecureModePolicy();
    private static final DeviceInventory DEVICE_INVENTORY = new DeviceInventory();
    private static final WifiPolicy WIFI_POLICY = new WifiPolicy();
    private static final CertificateProvisioning CERTIFICATE_PROVISIONING = new CertificateProvisioning();

    private static boolean adminRemovable = true;

    /**
     * The context is ignored in this stub; the real manager uses it to reach the device's
     * enterprise service.
     */
    public EnterpriseDeviceManager(Context context) {
    }

    /**
     * This stub always reports SDK version 5.3, whereas the real SDK reports the version that the
     * device's firmware supports.
     */
    public EnterpriseSdkVersion getEnterpriseSdkVer() {
        return EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_5_3;
    }

    public ApplicationPolicy getApplicationPolicy() {
        return APPLICATION_POLICY;
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return RESTRICTION_POLICY;
    }

    public MiscPolicy getMiscPolicy() {
        return MISC_POLICY;
    }

    public SecurityPolicy getSecurityPolicy() {
        return SECURITY_POLICY;
    }

    public RoamingPolicy getRoamingPolicy() {
        return ROAMING_POLICY;
    }

    public LocationPolicy getLocationPolicy() {
        return LOCATION_POLICY;
    }

    public PhoneRestrictionPolicy getPhoneRestrictionPolicy() {
        return PHONE_RESTRICTION_POLICY;
    }

    public PasswordPolicy getPasswordPolicy() {
        return PASSWORD_POLICY;
    }

    public EmailPolicy getEmailPolicy() {
        return EMAIL_POLICY;
    }

    public ExchangeAccountPolicy getExchangeAccountPolicy() {
        return EXCHANGE_ACCOUNT_POLICY;
    }

    public BluetoothSecureModePolicy getBluetoothSecureModePolicy() {
        return BLUETOOTH_SECURE_MODE_POLICY;
    }

    public DeviceInventory getDeviceInventory() {
        return DEVICE_INVENTORY;
    }

    public WifiPolicy getWifiPolicy() {
        return WIFI_POLICY;
    }

    public CertificateProvisioning getCertificateProvisioning() {
        return CERTIFICATE_PROVISIONING;
    }

    public boolean setAdminRemovable(boolean removable) {
        adminRemovable = removable;
        return true;
    }
}
