/*
 * Part of the stand-in device: how its keystores and VPN policies read the certificates that they
 * are given, with the JDK's certificate and PKCS#12 support.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collections;

public final class Certificates {

    private Certificates() {
    }

    /** An X.509 certificate (DER or PEM), or null when the bytes are none. */
    public static Certificate x509(byte[] certificate) {
        try {
            return CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certificate));
        } catch (Exception e) {
            return null;
        }
    }

    /** The certificate of the first key in a PKCS#12 store, or null when it can't be read. */
    public static Certificate pkcs12(byte[] pkcs12, String password) {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(new ByteArrayInputStream(pkcs12),
                    password == null ? new char[0] : password.toCharArray());
            for (String alias : Collections.list(store.aliases())) {
                if (store.isKeyEntry(alias)) {
                    return store.getCertificate(alias);
                }
            }
        } catch (Exception e) {
            // not a readable PKCS#12 store or wrong password
        }
        return null;
    }
}
