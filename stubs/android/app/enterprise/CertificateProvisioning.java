/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package android.app.enterprise;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Certificates;

/**
 * The device's keystores (certificates by alias, parsed with the JDK) and its credential storage,
 * which starts uninitialised: the first unlock sets its password.
 */
public class CertificateProvisioning {

    /** Keystore flags; a keystore argument may combine them. */
    public static final int KEYSTORE_DEFAULT = 1;
    public static final int KEYSTORE_FOR_WIFI = 2;
    public static final int KEYSTORE_FOR_VPN_AND_APPS = 4;

    public static final String TYPE_CERTIFICATE = "CERT";
    public static final String TYPE_PKCS12 = "PKCS12";

    /** Credential storage status codes. */
    public static final int ERROR_KEYSTORE_NONE = 1;
    public static final int ERROR_KEYSTORE_LOCKED = 2;
    public static final int ERROR_KEYSTORE_UNINITIALIZED = 3;

    private static final int[] KEYSTORES = {KEYSTORE_DEFAULT, KEYSTORE_FOR_WIFI, KEYSTORE_FOR_VPN_AND_APPS};

    private final Map<Integer, Map<String, Certificate>> keystores = new LinkedHashMap<>();

    private String storagePassword;
    private boolean storageLocked = true;

    public CertificateProvisioning() {
        for (int keystore : KEYSTORES) {
            keystores.put(keystore, new LinkedHashMap<>());
        }
    }

    /**
     * Installs a certificate (TYPE_CERTIFICATE, DER or PEM) or the certificate of a PKCS#12
     * bundle's key entry (TYPE_PKCS12, opened with the password) under name in every flagged
     * keystore. Fails while the credential storage is locked or when the bytes do not open.
     */
    public boolean installCertificateToKeystore(String type, byte[] value, String name, String password, int keystore) {
        if (storageLocked || name == null || value == null) {
            return false;
        }
        Certificate certificate = TYPE_PKCS12.equals(type) ? Certificates.pkcs12(value, password)
                : TYPE_CERTIFICATE.equals(type) ? Certificates.x509(value) : null;
        if (certificate == null) {
            return false;
        }
        boolean installed = false;
        for (int ks : KEYSTORES) {
            if ((keystore & ks) != 0) {
                keystores.get(ks).put(name, certificate);
                installed = true;
            }
        }
        return installed;
    }

    /** Removes the certificate's alias from every flagged keystore; false when none held it. */
    public boolean deleteCertificateFromKeystore(CertificateInfo certInfo, int keystore) {
        if (storageLocked) {
            return false;
        }
        boolean deleted = false;
        for (int ks : KEYSTORES) {
            if ((keystore & ks) != 0 && keystores.get(ks).remove(certInfo.getAlias()) != null) {
                deleted = true;
            }
        }
        return deleted;
    }

    /** One entry per certificate of each flagged keystore. */
    public List<CertificateInfo> getCertificatesFromKeystore(int keystore) {
        List<CertificateInfo> certs = new ArrayList<>();
        for (int ks : KEYSTORES) {
            if ((keystore & ks) != 0) {
                for (Map.Entry<String, Certificate> entry : keystores.get(ks).entrySet()) {
                    CertificateInfo certInfo = new CertificateInfo(entry.getValue());
                    certInfo.setAlias(entry.getKey());
                    certs.add(certInfo);
                }
            }
        }
        return certs;
    }

    public int getCredentialStorageStatus() {
        if (storagePassword == null) {
            return ERROR_KEYSTORE_UNINITIALIZED;
        }
        return storageLocked ? ERROR_KEYSTORE_LOCKED : ERROR_KEYSTORE_NONE;
    }

    /** The first unlock sets the storage's password; later ones must give that password. */
    public boolean unlockCredentialStorage(String password) {
        if (password == null || password.isEmpty()) {
            return false;
        }
        if (storagePassword == null) {
            storagePassword = password;
        }
        if (!storagePassword.equals(password)) {
            return false;
        }
        storageLocked = false;
        return true;
    }
}
