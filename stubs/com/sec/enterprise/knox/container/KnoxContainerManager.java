/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 * The Knox 2 view of one container: what both views offer is the container's one state.
 */
package com.sec.enterprise.knox.container;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.BasePasswordPolicy;
import android.app.enterprise.BrowserPolicy;
import android.app.enterprise.ExchangeAccountPolicy;
import android.app.enterprise.PasswordPolicy;
import android.content.Context;

import com.sec.enterprise.knox.EnterpriseContainerManager;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.ccm.ClientCertificateManager;
import com.sec.enterprise.knox.smartcard.policy.SmartCardBrowserPolicy;
import com.sec.enterprise.knox.smartcard.policy.SmartCardEmailPolicy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class KnoxContainerManager {

    /** createContainer's answer when the device has no configuration type of that name. */
    private static final int ERROR_INVALID_CONFIGURATION_TYPE = -1;

    /** The device's configuration types by name; it ships "knox-b2b". */
    private static final Map<String, KnoxConfigurationType> CONFIGURATION_TYPES =
            new LinkedHashMap<>();

    static {
        KnoxConfigurationType b2b = new KnoxConfigurationType();
        b2b.name = "knox-b2b";
        CONFIGURATION_TYPES.put(b2b.name, b2b);
    }

    private final EnterpriseContainerManager container;

    private final ApplicationPolicy applicationPolicy = new ApplicationPolicy();
    private final BasePasswordPolicy basePasswordPolicy = new BasePasswordPolicy();
    private final PasswordPolicy passwordPolicy = new PasswordPolicy();
    private final ClientCertificateManager clientCertificateManager = new ClientCertificateManager();
    private final RCPPolicy rcpPolicy = new RCPPolicy();
    private final SmartCardAccessPolicy smartCardAccessPolicy = new SmartCardAccessPolicy();

    /** Made by the container itself, as its second view. */
    public KnoxContainerManager(EnterpriseContainerManager container) {
        this.container = container;
    }

    /** Copies of the device's configuration types; a change counts once it is added again. */
    public static synchronized List<KnoxConfigurationType> getConfigurationTypes() {
        List<KnoxConfigurationType> types = new ArrayList<>();
        for (KnoxConfigurationType type : CONFIGURATION_TYPES.values()) {
            types.add(type.clone(type.name));
        }
        return types;
    }

    /** A copy of the named configuration type, or null when the device has none of that name. */
    public static synchronized KnoxConfigurationType getConfigurationTypeByName(String name) {
        KnoxConfigurationType type = CONFIGURATION_TYPES.get(name);
        return type == null ? null : type.clone(name);
    }

    /** Stores a copy of the type under its name, in place of any type of that name. */
    public static synchronized boolean addConfigurationType(Context context,
            KnoxConfigurationType type) {
        CONFIGURATION_TYPES.put(type.name, type.clone(type.name));
        return true;
    }

    /**
     * Creates an active container from the named configuration type, whose password rules it
     * starts with, and answers its id (an error code below 0 when there is no such type).
     */
    public static synchronized int createContainer(String typeName) {
        KnoxConfigurationType type = CONFIGURATION_TYPES.get(typeName);
        if (type == null) {
            return ERROR_INVALID_CONFIGURATION_TYPE;
        }
        int containerId = EnterpriseContainerManager.addContainer();
        KnoxContainerManager created =
                EnterpriseKnoxManager.getInstance().getKnoxContainerManager(null, containerId);
        created.basePasswordPolicy.setPasswordQuality(null, type.passwordQuality);
        created.basePasswordPolicy.setPasswordMinimumLength(null, type.passwordMinimumLength);
        created.basePasswordPolicy.setMaximumTimeToLock(null, type.maximumTimeToLock);
        created.passwordPolicy.setForbiddenStrings(type.forbiddenStrings);
        created.passwordPolicy.setMaximumCharacterOccurrences(type.maximumCharacterOccurences);
        created.passwordPolicy
                .setMaximumCharacterSequenceLength(type.maximumCharacterSequenceLength);
        created.passwordPolicy.setMaximumNumericSequenceLength(type.maximumNumericSequenceLength);
        return containerId;
    }

    public ExchangeAccountPolicy getExchangeAccountPolicy() {
        return container.getExchangeAccountPolicy();
    }

    public SmartCardEmailPolicy getSmartCardEmailPolicy() {
        return container.getSmartCardEmailPolicy(null);
    }

    public BrowserPolicy getBrowserPolicy() {
        return container.getBrowserPolicy();
    }

    public SmartCardBrowserPolicy getSmartCardBrowserPolicy() {
        return container.getSmartCardBrowserPolicy(null);
    }

    public ApplicationPolicy getApplicationPolicy() {
        return applicationPolicy;
    }

    public BasePasswordPolicy getBasePasswordPolicy() {
        return basePasswordPolicy;
    }

    public PasswordPolicy getPasswordPolicy() {
        return passwordPolicy;
    }

    public ClientCertificateManager getClientCertificateManagerPolicy() {
        return clientCertificateManager;
    }

    public RCPPolicy getRCPPolicy() {
        return rcpPolicy;
    }

    public SmartCardAccessPolicy getSmartCardAccessPolicy() {
        return smartCardAccessPolicy;
    }
}
