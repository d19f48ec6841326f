/*
 * Turns kiosk commands into calls on the device's KioskMode, RestrictionPolicy and
 * ApplicationPolicy objects; each command arrives as a KeyValueSet holding the action number plus
 * a comma-separated "name=value" string. processKioskAction checks kiosk support, parses the
 * parameter string into a map and picks a KioskPluginIPCConstants.KioskAction by ordinal. It then
 * runs one private handler and wraps the outcome in a "<response>" string or an error response.
 * One lazily created instance keeps KioskMode and EnterpriseDeviceManager in static fields shared
 * by all handlers. The SAFE 4.0 checks go through SAFEVersion, which throws IllegalStateException
 * if SAFEVersion.init has not run before the first lookup.
 */
package com.elrero.kiosk;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.RestrictionPolicy;
import android.app.enterprise.kioskmode.KioskMode;
import android.content.Context;
import android.util.Log;

import com.elrero.agent.common.MiLog;
import com.elrero.agent.common.MiscUtils;
import com.elrero.agent.common.SAFEVersion;
import com.elrero.commonmirror.KeyValueSet;
import com.elrero.samsungplugin.PluginMain;
import com.elrero.samsungpluginmirror.KioskPluginIPCConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * Handlers read their inputs only from the parsed parameter map; a missing key is logged and the
 * action still counts as done.
 */
public class KioskWrapper {

    private static final String TAG = "KioskWrapper";

    /**
     * Context given to the first getInstance call; used only by the MiscUtils version check in
     * disableKioskMode.
     */
    private Context context;

    /**
     * Set once by getInstance and never cleared, so every later caller shares the same KioskMode
     * and EnterpriseDeviceManager.
     */
    private static KioskWrapper kioskWrapper;

    /**
     * Static but assigned in the constructor, which getInstance calls only while no instance
     * exists.
     */
    private static EnterpriseDeviceManager enterpriseDeviceManager;

    private static KioskMode kioskMode;

    /**
     * Class name probed by isKioskSupported; its presence is what marks the device as able to run
     * kiosk mode.
     */
    private static final String KIOSK_MODE_CLASS = "android.app.enterprise.kioskmode.KioskMode";

    // packages disabled while kiosk mode is on
    private static final String[] BLACK_LIST_PACKAGES = {
            "com.sec.android.app.minimode.res",
            "com.vlingo.midas",
            "com.google.android.voicesearch",
            "android.googleSearch.googleSearchWidget",
            "com.google.android.googlequicksearchbox",
            "com.samsung.spell.googlesearch",
            "com.samsung.android.app.galaxyfinder",
    };

    /**
     * Private so that creation goes through getInstance; builds both device handles from the same
     * context.
     */
    private KioskWrapper(final Context context) {
        this.context = context;
        kioskMode = KioskMode.getInstance(context);
        enterpriseDeviceManager = new EnterpriseDeviceManager(context);
    }

    /**
     * Loading the class by name tells whether the platform ships KioskMode; any of the three
     * caught exceptions is logged and yields false. It is not cached, so every processKioskAction
     * call repeats the lookup.
     */
    public static boolean isKioskSupported() {

        boolean isKioskSupported = false;
        try {
            Class.forName(KIOSK_MODE_CLASS);
            isKioskSupported = true;
        } catch (ClassNotFoundException e) {
            MiLog.d(TAG, "ClassNotFoundException: " + e.getMessage());
        } catch (SecurityException e) {
            MiLog.d(TAG, "SecurityException: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            MiLog.d(TAG, "IllegalArgumentException: " + e.getMessage());
        }

        return isKioskSupported;
    }

    /**
     * Compares against the SAFE level that SAFEVersion caches after its first check; for example
     * SAFE 4.0.1 gives 401 >= 400, so it is supported, while SAFE 3.0 gives 300 < 400, so it is
     * not. An unrecognised newer level (1000) also passes.
     */
    private boolean isApiSupported(final int api) {
        return SAFEVersion.getSAFEVersion() >= api;
    }

    /**
     * The context argument matters only on the first call; later calls return the existing
     * instance whatever context they pass.
     */
    public static KioskWrapper getInstance(final Context context) {
        if (kioskWrapper == null) {
            kioskWrapper = new KioskWrapper(context);
        }
        return kioskWrapper;
    }


    public String processKioskAction(final KeyValueSet kvs, final String paramString) {

        // -1 is the default when no action number is present, and it yields the "unknown command"
        // error.
        int action = kvs.getInt("KIOSK_ACTION", -1);
        String returnStr;
        if (action == -1) {
            returnStr = PluginMain.errorResponse("Kiosk Mode: unknown command");
        } else if (!isKioskSupported()) {
            returnStr = PluginMain.errorResponse("Kiosk Mode is not supported");
        } else {
            Map<String, String> paramMap = new HashMap<String, String>();
            // A null parameter string leaves the map empty, so handlers that need a key only log
            // that it is missing.
            if (paramString != null) {
                /*Array of name-value pairs: "a=b,c=1234,5=d,g=h" where each pair is separated by a comma.*/
                String[] nameValuePairs = paramString.split(",");

                for (int i = 0; i < nameValuePairs.length; i++) {
                    // Only pieces that split into exactly two parts are kept; "flag" or "a=" gives
                    // one part and "a=b=c" gives three, so all are dropped. A repeated key keeps
                    // its last value. For example, "KEY_HIDE_SYSTEM_BAR=true,x" gives
                    // {KEY_HIDE_SYSTEM_BAR=true}.
                    String[] keyValuePair = nameValuePairs[i].split("=");

                    if (keyValuePair.length == 2) {
                        paramMap.put(keyValuePair[0], keyValuePair[1]);
                    }
                }
            }

            // The action number is used as an enum ordinal; a number that is below -1 or not
            // smaller than the number of actions throws ArrayIndexOutOfBoundsException here,
            // before the try block, so it reaches the caller.
            KioskPluginIPCConstants.KioskAction kioskAction = KioskPluginIPCConstants.KioskAction.values()[action];
            try {
                switch (kioskAction) {
                    case DISABLE_KIOSK: disableKioskMode(); break;
                    case ENABLE_KIOSK: enableKioskMode(paramMap); break;
                    case ALLOW_TASK_MANAGER: allowTaskManager(paramMap); break;
                    // Query actions return the current boolean at once, for example
                    // "<response>true</response>", and skip the generic success text.
                    case IS_TASKMANAGER_ALLOWED: return "<response>"+ isTaskManagerAllowed() + "</response>";
                    case HIDE_SYSTEM_BAR: hideSystemBar(paramMap); break;
                    case IS_SYSTEMBAR_HIDDEN: return "<response>"+ isSystemBarHidden() + "</response>";
                    case ALLOW_MULTI_WINDOW_MODE: allowMultiWindowMode(paramMap); break;
                    case IS_KIOSK_ENABLED: return "<response>"+ isKioskModeEnabled() + "</response>";
                    case WIPE_RECENT_TASK: wipeRecentTask(); break;
                    case ADMIN_REMOVABLE: setAdminRemovable(paramMap); break;
                    case ALLOW_SETTING_CHANGES: allowSettingsChanges(paramMap); break;
                    case SET_APPLICATION_NOTIFICATION_MODE: setNotificationMode(paramMap); break;
                    case ALLOW_STATUS_BAR_EXPANSION: allowStatusBarExpansion(paramMap); break;
                    case HIDE_STATUS_BAR: hideStatusBar(paramMap); break;
                    case HIDE_NAVI_BAR: hideNavigationBar(paramMap); break;
                    case TERMINATE_APPS: terminateApps(paramMap); break;
                    default: return PluginMain.errorResponse("Unknown Kiosk Action");
                }
                // For example, ENABLE_KIOSK produces "<response>ENABLE_KIOSK success</response>";
                // handlers that returned early because of a missing key or an old SAFE level also
                // end here.
                returnStr = "<response>" + kioskAction + " success</response>";
            } catch (Exception e) {
                returnStr = PluginMain.errorResponse(kioskAction + " Exception: " + e.getMessage());
            }
        }

        return returnStr;
    }

    /**
     * Undoes what enableKioskMode and the bar handlers set: it shows the system bar and allows the
     * task manager and status bar expansion. It re-enables each package in BLACK_LIST_PACKAGES and
     * allows the share list again. The navigation bar and status bar calls are made only when
     * MiscUtils reports SAFE 4.0 support.
     */
    private void disableKioskMode() {
        kioskMode.disableKioskMode();
        kioskMode.hideSystemBar(false);
        kioskMode.allowTaskManager(true);
        if (MiscUtils.isApiSupported(context, SAFEVersion.SAFE_VERSION_4)) {
            kioskMode.hideNavigationBar(false);
            kioskMode.hideStatusBar(false);
        }
        enterpriseDeviceManager.getRestrictionPolicy().allowStatusBarExpansion(true);

        for (String appPackage : BLACK_LIST_PACKAGES) {
            enterpriseDeviceManager.getApplicationPolicy().setEnableApplication(appPackage);
        }
        enterpriseDeviceManager.getRestrictionPolicy().allowShareList(true);
    }

    /**
     * Does nothing if kiosk mode is already on, so the package blacklist and share-list
     * restriction are not reapplied then. The kiosk package name is passed on only when
     * KEY_KIOSK_MODE_PACKAGE is present.
     */
    private void enableKioskMode(Map<String, String> paramMap) {
        if (kioskMode.isKioskModeEnabled()) {
            MiLog.d(TAG, "kiosk mode is already enabled");
        } else {
            if (paramMap.containsKey("KEY_KIOSK_MODE_PACKAGE")) {
                kioskMode.enableKioskMode(paramMap.get("KEY_KIOSK_MODE_PACKAGE"));
                MiLog.d(TAG, "enabledKioskMode: "+paramMap.get("KEY_KIOSK_MODE_PACKAGE"));
            } else {
                kioskMode.enableKioskMode();
                MiLog.d(TAG, "enabledKioskMode()");
            }

            // disable the blacklisted apps while in kiosk mode
            for (String appPackage : BLACK_LIST_PACKAGES) {
                // Each package disabled here is enabled again by disableKioskMode, so the same
                // list drives both directions.
                enterpriseDeviceManager.getApplicationPolicy().setDisableApplication(appPackage);
            }
            enterpriseDeviceManager.getRestrictionPolicy().allowShareList(false);
        }
    }

    /**
     * Boolean.parseBoolean treats anything but a case-insensitive "true" as false, so a misspelt
     * value blocks the task manager. The current state is read first so that a matching request
     * makes no call.
     */
    private void allowTaskManager(Map<String, String> paramMap) {

        if (paramMap.containsKey("KEY_ALLOW_TASK_MANAGER")) {
            boolean allowTaskManager = Boolean.parseBoolean(paramMap.get("KEY_ALLOW_TASK_MANAGER"));
            if (kioskMode.isTaskManagerAllowed()==allowTaskManager) {
                MiLog.d(TAG, "allowTaskManager is already: "+allowTaskManager);
            } else {
                MiLog.d(TAG, "allowTaskManager: " + kioskMode.allowTaskManager(allowTaskManager));
            }
        } else {
            MiLog.d(TAG, "allowTaskManager, missing input param");
        }
    }

    /**
     * Same pattern as allowTaskManager: parses the flag, skips the call when the bar is already in
     * that state, and logs what hideSystemBar returns.
     */
    private void hideSystemBar(Map<String, String> paramMap) {

        if (paramMap.containsKey("KEY_HIDE_SYSTEM_BAR")) {
            boolean hideSystemBar = Boolean.parseBoolean(paramMap.get("KEY_HIDE_SYSTEM_BAR"));
            if (kioskMode.isSystemBarHidden()==hideSystemBar) {
                MiLog.d(TAG, "system bar hidden is already: "+hideSystemBar);
            } else {
                MiLog.d(TAG, "hideSystemBar: " + kioskMode.hideSystemBar(hideSystemBar));
            }
        } else {
            MiLog.d(TAG, "hideSystemBar, missing input param");
        }
    }

    /**
     * A SecurityException is caught and logged here, so it never reaches processKioskAction's
     * catch and the action is still reported as a success.
     */
    private void allowMultiWindowMode(Map<String, String> paramMap) {

        // multi window mode is only handled from SAFE 4.0 on
        if (!isApiSupported(SAFEVersion.SAFE_VERSION_4)) {
            MiLog.d(TAG, "allowMultiWindowMode is not supported on this device");
            return;
        }

        try {
            if (paramMap.containsKey("KEY_ALLOW_MULTI_WINDOW_MODE")) {
                boolean allowMultiWindowMode = Boolean.parseBoolean(paramMap.get("KEY_ALLOW_MULTI_WINDOW_MODE"));
                if (kioskMode.isMultiWindowModeAllowed()==allowMultiWindowMode) {
                    MiLog.d(TAG, "multi window mode is already: "+allowMultiWindowMode);
                } else {
                    boolean success = kioskMode.allowMultiWindowMode(allowMultiWindowMode);
                    MiLog.d(TAG, "allowMultiWindowMode: success? " + success);
                }
            } else {
                MiLog.d(TAG, "allowMultiWindowMode, missing input param");
            }

        } catch (SecurityException e) {
            Log.w(TAG, "SecurityException: " + e);
        }
    }

    private void wipeRecentTask() {
        MiLog.d(TAG, "wipeRecentTask: " + kioskMode.wipeRecentTasks());
    }

    /**
     * Passes the flag straight to setAdminRemovable and only logs its boolean result, without
     * comparing against the current setting.
     */
    private void setAdminRemovable(Map<String, String> paramMap) {

        if (paramMap.containsKey("KEY_ADMIN_REMOVABLE")) {
            boolean adminRemovable = Boolean.parseBoolean(paramMap.get("KEY_ADMIN_REMOVABLE"));
            MiLog.d(TAG, "setAdminRemovable: " + enterpriseDeviceManager.setAdminRemovable(adminRemovable));
        } else {
            MiLog.d(TAG, "setAdminRemovable, missing input param");
        }
    }

    private void allowSettingsChanges(Map<String, String> paramMap) {

        if (paramMap.containsKey("KEY_SETTINGS_CHANGES_ALLOW")) {
            RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();
            MiLog.d(TAG, "allowSettingsChanges: " + restrictionPolicy.allowSettingsChanges(Boolean.parseBoolean(
                    paramMap.get("KEY_SETTINGS_CHANGES_ALLOW"))));
        } else {
            MiLog.d(TAG, "allowSettingsChanges, missing input param");
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException for a value that is not a number;
     * processKioskAction turns that into an error response.
     */
    private void setNotificationMode(Map<String, String> paramMap) {

        if (paramMap.containsKey("KEY_NOTIFICATION_MODE")) {
            enterpriseDeviceManager.getApplicationPolicy().setApplicationNotificationMode(
                    Integer.parseInt(paramMap.get("KEY_NOTIFICATION_MODE")));
        } else {
            MiLog.d(TAG, "setNotificationMode, missing input param");
        }
    }

    /**
     * Reads the current expansion setting first and calls allowStatusBarExpansion only when the
     * requested value differs.
     */
    private void allowStatusBarExpansion(Map<String, String> paramMap) {

        if (paramMap.containsKey("KEY_STATUS_BAR_EXPANSION")) {
            boolean allowStatusBarExpansion = Boolean.parseBoolean(paramMap.get("KEY_STATUS_BAR_EXPANSION"));
            if (enterpriseDeviceManager.getRestrictionPolicy().isStatusBarExpansionAllowed() == allowStatusBarExpansion) {
                MiLog.d(TAG, "allow system bar expansion is already: "+allowStatusBarExpansion);
            } else {
                enterpriseDeviceManager.getRestrictionPolicy().allowStatusBarExpansion(allowStatusBarExpansion);
            }
        } else {
            MiLog.d(TAG, "allowStatusBarExpansion, missing input params");
        }
    }

    /**
     * On devices below SAFE 4.0 it returns without acting, and the action is still reported as a
     * success.
     */
    private void hideStatusBar(Map<String, String> paramMap) {
        //android.app.enterprise.kioskmode.KioskMode.hideStatusBar is not supported in versions < SAFE 4.0
        if (!isApiSupported(SAFEVersion.SAFE_VERSION_4)) {
            MiLog.d(TAG, "hideStatusBar is not supported on this device");
            return;
        }

        if (paramMap.containsKey("KEY_HIDE_STATUS_BAR")) {
            boolean hideStatusBar = Boolean.parseBoolean(paramMap.get("KEY_HIDE_STATUS_BAR"));
            MiLog.d(TAG, "hideStatusBar: "+hideStatusBar);
            kioskMode.hideStatusBar(hideStatusBar);
        } else {
            MiLog.d(TAG, "allowStatusBar, missing input params");
        }
    }

    /**
     * Splits the parameter value on commas and tries to stop each package name through
     * ApplicationPolicy.stopApp.
     */
    private void terminateApps(Map<String, String> paramMap) {
        if (!paramMap.containsKey("KEY_TERMINATE_APPS")) {
            MiLog.d(TAG, "terminateApps, missing input params");
            return;
        }

        String appPackageList = paramMap.get("KEY_TERMINATE_APPS");
        MiLog.d(TAG, "terminateApps: " + appPackageList);

        String [] splitList = appPackageList.split(",");
        if (splitList == null) {
            MiLog.d(TAG, "   no apps in list. done.");
            return;
        }

        ApplicationPolicy ap = enterpriseDeviceManager.getApplicationPolicy();

        // Each package has its own try block, so a false result or an exception for one name is
        // logged and the loop moves on to the next.
        for (int i=0; i<splitList.length; i++) {
            try {
                if (ap.stopApp(splitList[i])) {
                    MiLog.d(TAG, "   terminated app " + splitList[i]);
                } else {
                    MiLog.d(TAG, "   failed to terminate app " + splitList[i]);
                }
            } catch(Exception e) {
                MiLog.d(TAG, "   exception while trying to terminate app " + splitList[i] + ": " + e.toString());
            }
        }
    }

    /**
     * Like hideStatusBar: needs SAFE 4.0, sets the state without comparing it to the current one,
     * and logs a missing key.
     */
    private void hideNavigationBar(Map<String, String> paramMap) {

        //android.app.enterprise.kioskmode.KioskMode.hideNavigationBar is not supported in versions < SAFE 4.0
        if (!isApiSupported(SAFEVersion.SAFE_VERSION_4)) {
            MiLog.d(TAG, "hideNavigationBar is not supported on this device");
            return;
        }

        if (paramMap.containsKey("KEY_HIDE_NAVI_BAR")) {
            boolean hideNaviBar = Boolean.parseBoolean(paramMap.get("KEY_HIDE_NAVI_BAR"));
            MiLog.d(TAG, "hideNavigationBar: "+hideNaviBar);
            kioskMode.hideNavigationBar(hideNaviBar);
        } else {
            MiLog.d(TAG, "allowNavigationBar, missing input params");
        }
    }

    /**
     * The IS_* query actions read these three KioskMode states directly; their values make up the
     * body of the returned response.
     */
    private boolean isKioskModeEnabled() {

        return kioskMode.isKioskModeEnabled();
    }

    private boolean isSystemBarHidden() {

        return kioskMode.isSystemBarHidden();
    }

    private boolean isTaskManagerAllowed() {

        return kioskMode.isTaskManagerAllowed();
    }
}
