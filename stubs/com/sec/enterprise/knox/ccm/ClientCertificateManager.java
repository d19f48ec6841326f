/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package com.sec.enterprise.knox.ccm;

import java.util.HashSet;
import java.util.Set;

/** A container's client certificate manager: the packages exempt from its certificate rules. */
public class ClientCertificateManager {

    private final Set<String> exemptPackages = new HashSet<>();

    public boolean addPackageToExemptList(String packageName) {
        exemptPackages.add(packageName);
        return true;
    }
}
