/*
 * Applies application-management commands to the device through the enterprise ApplicationPolicy
 * that the constructor obtains. doSet acts only for DMFunction.APP_POLICY. It picks a sub-command
 * from the APP_POLICY_FUNCTION string and reads the package name, APK path or boolean options that
 * sub-command needs from the PolicyDef. It then reports success as a boolean, while doGet returns
 * no data.
 */
package com.elrero.agent.common;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;

public class AppPolicyCommandHandler implements DMCommandHandler {

	public static final String TAG = "AppPolicyCommandHandler";
	private EnterpriseDeviceManager mEDM;
	/**
	 * Fetched once from mEDM in the constructor and shared by every sub-command in doSet.
	 */
	private ApplicationPolicy mAppPolicy;
	public static boolean debug_data = false;

	// constructor
	public AppPolicyCommandHandler(Context ctx) {
		mEDM = new EnterpriseDeviceManager(ctx);
		mAppPolicy = mEDM.getApplicationPolicy();
	}

	/**
	 * The sub-command is chosen by APP_POLICY_FUNCTION. A missing or unknown sub-command, or a
	 * missing package name or APK path, leaves the result false.
	 */
	@Override
	public boolean doSet(DMFunction function, PolicyDef def) {
		boolean retval = false;
		MiLog.d(TAG, "Enter doSet");
		// Any other DMFunction skips all branches without reading def and returns false.
		if (function.equals(DMFunction.APP_POLICY)) {
			String appPolicyFunction = def
					.getStringValue("APP_POLICY_FUNCTION");
			if (appPolicyFunction == null) {
				MiLog.w(TAG, "doSet: no APP_POLICY_FUNCTION");
			} else if (appPolicyFunction
					.compareTo("APP_POLICY_WIPE_APP_DATA_FUNCTION") == 0) {
				// Wipe the data of the given application
				String pkgName = def
						.getStringValue("APP_POLICY_APP_PKG_NAME");
				// A null or empty package name skips the wipe without logging anything, so retval
				// stays false.
				if ((pkgName != null) && (pkgName.length() > 0)) {
					retval = mAppPolicy.wipeApplicationData(pkgName);
					MiLog.i(TAG, "wipeApplicationData for " + pkgName
							+ " returned " + retval);
				}
			} else if (appPolicyFunction
					.compareTo("APP_POLICY_INSTALL_APP") == 0) {
				// Install Downloaded Application Hosted on Device
				String apkPath = def
						.getStringValue("APP_POLICY_APK_PATH");
				Boolean installOnSdcard = def
						.getBooleanValue("APP_POLICY_INSTALL_ON_SDCARD");
				if (!MiscUtils.isEmpty(apkPath)) {
					// A missing APP_POLICY_INSTALL_ON_SDCARD entry counts as false: null gives
					// false, Boolean.TRUE gives true.
					boolean isOnSdcard = (installOnSdcard != null)
							&& installOnSdcard.booleanValue();
					MiLog.i(TAG, "Attempt to install " + apkPath
							+ ",on sdcard:" + isOnSdcard);
					retval = mAppPolicy.installApplication(apkPath, isOnSdcard);
				} else {
					MiLog.e(TAG,
							"APP_POLICY_INSTALL_APP - missing APK path");
				}

			} else if (appPolicyFunction
					.compareTo("APP_POLICY_FORBID_UNINSTALL") == 0) {
				// Forbid Application Uninstallation
				String pkgName = def
						.getStringValue("APP_POLICY_APP_PKG_NAME");
				if (!MiscUtils.isEmpty(pkgName)) {
					MiLog.i(TAG, "Forbid to uninstall " + pkgName);
					mAppPolicy.setApplicationUninstallationDisabled(pkgName);
					// The call's outcome is not checked here, so the result is true whenever a
					// package name is present.
					retval = true;
				} else {
					MiLog.e(TAG,
							"APP_POLICY_FORBID_UNINSTALL - missing package name");
				}
			} else if (appPolicyFunction
					.compareTo("APP_POLICY_ALLOW_UNINSTALL") == 0) {
				// Allow Application Uninstallation
				String pkgName = def
						.getStringValue("APP_POLICY_APP_PKG_NAME");
				if (!MiscUtils.isEmpty(pkgName)) {
					MiLog.i(TAG, "Allow to uninstall " + pkgName);
					// As with the forbid branch, any non-empty package name yields true regardless
					// of the call's effect.
					mAppPolicy.setApplicationUninstallationEnabled(pkgName);
					retval = true;
				} else {
					MiLog.e(TAG,
							"APP_POLICY_ALLOW_UNINSTALL - missing package name");
				}
			} else if (appPolicyFunction
					.compareTo("APP_POLICY_REMOVE_APP") == 0) {
				// Now uninstall the target application
				String pkgName = def
						.getStringValue("APP_POLICY_APP_PKG_NAME");
				Boolean keepDataAndCache = def
						.getBooleanValue("APP_POLICY_REMOVE_KEEP_CACHE_DATA");
				if (!MiscUtils.isEmpty(pkgName)) {
					MiLog.i(TAG,
							"Attempt to uninstall " + pkgName
									+ ",keepDataAndCache:"
									+ (keepDataAndCache));
					// Uninstall protection is lifted first so that a package locked by
					// APP_POLICY_FORBID_UNINSTALL can still be removed. It stays lifted even if
					// uninstallApplication then returns false.
					mAppPolicy.setApplicationUninstallationEnabled(pkgName);

					// A missing APP_POLICY_REMOVE_KEEP_CACHE_DATA entry is passed as false,
					// avoiding an unboxing NullPointerException on null.
					retval = mAppPolicy.uninstallApplication(
							pkgName,
							(keepDataAndCache == null) ? false
									: keepDataAndCache);
				} else {
					MiLog.e(TAG,
							"APP_POLICY_REMOVE_APP - missing package name");
				}
			} else if (appPolicyFunction
					.compareTo("APP_POLICY_STOP_APP") == 0) {
				// Stop Running Application Package
				String pkgName = def
						.getStringValue("APP_POLICY_APP_PKG_NAME");
				if (!MiscUtils.isEmpty(pkgName)) {
					MiLog.i(TAG, "Attempt to stop " + pkgName);
					// The result is whatever stopApp reports for the package.
					retval = mAppPolicy.stopApp(pkgName);
				} else {
					MiLog
							.e(TAG,
									"APP_POLICY_STOP_APP - missing package name");
				}
			}
		}
		return retval;
	}

	@Override
	public PolicyDef doGet(DMFunction function, PolicyDef def) {
		MiLog.d(TAG, "Enter doGet");
		// Always returns a new, empty PolicyDef; function and def are not read.
		return new PolicyDef();
	}

}
