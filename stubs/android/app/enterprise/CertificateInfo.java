/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package android.app.enterprise;

import java.security.cert.Certificate;

/** A certificate as the device hands it out, with its keystore alias where it has one. */
public class CertificateInfo {

    private final Certificate certificate;
    private String alias;

    public CertificateInfo(Certificate certificate) {
        this.certificate = certificate;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    /** The alias it is installed under in a keystore. */
    public String getAlias() {
        return alias;
    }

    void setAlias(String alias) {
        this.alias = alias;
    }
}
