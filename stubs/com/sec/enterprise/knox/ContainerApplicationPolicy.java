/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package com.sec.enterprise.knox;

import android.app.enterprise.ApplicationPolicy;

/**
 * The Knox 1 view of a container's applications: the same packages that the container's
 * KnoxContainerManager.getApplicationPolicy() holds. Package installs and removals report through
 * the callback they are given.
 */
public class ContainerApplicationPolicy {

    private static final int PACKAGE_INSTALL_SUCCESS = 1006;
    private static final int PACKAGE_INSTALL_FAILURE = 1007;
    private static final int PACKAGE_UNINSTALL_SUCCESS = 1008;
    private static final int PACKAGE_UNINSTALL_FAILURE = 1009;

    private final ApplicationPolicy apps;

    public ContainerApplicationPolicy() {
        this(new ApplicationPolicy());
    }

    ContainerApplicationPolicy(ApplicationPolicy apps) {
        this.apps = apps;
    }

    /** Installs the APK file at the path, as ApplicationPolicy.installApplication does. */
    public boolean installPackage(String apkPath, int flags, EnterpriseContainerCallback callback) {
        boolean installed = apps.installApplication(apkPath, false);
        EnterpriseContainerManager.report(callback,
                installed ? PACKAGE_INSTALL_SUCCESS : PACKAGE_INSTALL_FAILURE, 0, () -> { });
        return true;
    }

    public boolean uninstallPackage(String packageName, EnterpriseContainerCallback callback) {
        boolean removed = apps.uninstallApplication(packageName, false);
        EnterpriseContainerManager.report(callback,
                removed ? PACKAGE_UNINSTALL_SUCCESS : PACKAGE_UNINSTALL_FAILURE, 0, () -> { });
        return true;
    }

    public boolean setEnableApplication(String packageName) {
        return apps.setEnableApplication(packageName);
    }

    public boolean setDisableApplication(String packageName) {
        return apps.setDisableApplication(packageName);
    }

    public boolean startApp(String packageName, String className) {
        return apps.startApp(packageName, className);
    }

    public boolean stopApp(String packageName) {
        return apps.stopApp(packageName);
    }
}
