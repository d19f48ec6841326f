/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package com.sec.enterprise.knox.smartcard.policy;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Which email accounts must sign in with a smart card, and the S/MIME certificates forced on
 * them. The device has one (getInstance); each container holds its own.
 */
public class SmartCardEmailPolicy {

    private static final SmartCardEmailPolicy DEVICE = new SmartCardEmailPolicy();

    private final Set<String> credentialRequired = new HashSet<>();
    private final Map<String, String> signatureCertificates = new HashMap<>();
    private final Map<String, String> encryptionCertificates = new HashMap<>();

    public static SmartCardEmailPolicy getInstance(Context context) {
        return DEVICE;
    }

    public boolean requireCredentials(String emailAddress, boolean require) {
        if (require) {
            credentialRequired.add(emailAddress);
        } else {
            credentialRequired.remove(emailAddress);
        }
        return true;
    }

    public boolean isCredentialRequired(String emailAddress) {
        return credentialRequired.contains(emailAddress);
    }

    /** True while any account must sign in with a smart card. */
    public boolean isAuthenticationEnabled() {
        return !credentialRequired.isEmpty();
    }

    public boolean setForceSMIMESignatureCertificate(String emailAddress, String alias) {
        signatureCertificates.put(emailAddress, alias);
        return true;
    }

    public String getSMIMESignatureCertificate(String emailAddress) {
        return signatureCertificates.get(emailAddress);
    }

    public boolean removeSMIMESignatureCertificate(String emailAddress) {
        signatureCertificates.remove(emailAddress);
        return true;
    }

    public boolean setForceSMIMEEncryptionCertificate(String emailAddress, String alias) {
        encryptionCertificates.put(emailAddress, alias);
        return true;
    }

    public String getSMIMEEncryptionCertificate(String emailAddress) {
        return encryptionCertificates.get(emailAddress);
    }

    public boolean removeSMIMEEncryptionCertificate(String emailAddress) {
        encryptionCertificates.remove(emailAddress);
        return true;
    }
}
