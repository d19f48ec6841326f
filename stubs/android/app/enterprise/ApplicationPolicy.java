/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package android.app.enterprise;

import android.app.AppGlobals;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The applications of the device (or of one container, whose KnoxContainerManager holds its own
 * instance): installed packages with their names, which of them are disabled, running or blocked
 * from uninstallation, and the black and white lists kept per administrator package. The calling
 * administrator is the app the plug-in runs in (AppGlobals.getInitialPackage()).
 */
public class ApplicationPolicy {

    /** The system apps that a fresh device ships, installed and enabled: package, name. */
    private static final String[][] SYSTEM_APPS = {
        { "com.android.email", "Email" },
        { "com.android.browser", "Internet" },
        { "com.android.chrome", "Chrome" },
        { "com.sec.android.app.sbrowser", "Samsung Internet" },
        { "com.google.android.youtube", "YouTube" },
        { "com.android.vending", "Play Store" },
        { "com.sec.android.app.minimode.res", "Mini mode" },
        { "com.vlingo.midas", "S Voice" },
        { "com.google.android.voicesearch", "Voice Search" },
        { "android.googleSearch.googleSearchWidget", "Google Search widget" },
        { "com.google.android.googlequicksearchbox", "Google" },
        { "com.samsung.spell.googlesearch", "Google Search" },
        { "com.samsung.android.app.galaxyfinder", "S Finder" },
    };

    private static final String YOUTUBE = "com.google.android.youtube";
    private static final String MARKET = "com.android.vending";

    private final Map<String, String> installed = new LinkedHashMap<>();
    private final Set<String> disabled = new HashSet<>();
    private final Set<String> running = new HashSet<>();
    private final Set<String> uninstallBlocked = new HashSet<>();
    private final Map<String, List<String>> blackLists = new LinkedHashMap<>();
    private final Map<String, List<String>> whiteLists = new LinkedHashMap<>();
    private int notificationMode;

    public ApplicationPolicy() {
        for (String[] app : SYSTEM_APPS) {
            installed.put(app[0], app[1]);
        }
    }

    /**
     * Installs the APK file at apkPath, which must exist. The package name is the file's name
     * without ".apk" (e.g. /sdcard/com.example.app.apk installs com.example.app); the stand-in
     * reads nothing from the file and does not model where (internal or SD card) it is installed.
     */
    public boolean installApplication(String apkPath, boolean installOnSDCard) {
        File apk = new File(apkPath);
        if (!apk.isFile()) {
            return false;
        }
        String packageName = apk.getName();
        if (packageName.endsWith(".apk")) {
            packageName = packageName.substring(0, packageName.length() - ".apk".length());
        }
        installed.put(packageName, packageName);
        return true;
    }

    /** Removes an installed package unless its uninstallation is blocked. */
    public boolean uninstallApplication(String packageName, boolean keepDataAndCache) {
        if (!installed.containsKey(packageName) || uninstallBlocked.contains(packageName)) {
            return false;
        }
        installed.remove(packageName);
        disabled.remove(packageName);
        running.remove(packageName);
        return true;
    }

    /** Clears an installed package's data, which stops it. */
    public boolean wipeApplicationData(String packageName) {
        running.remove(packageName);
        return installed.containsKey(packageName);
    }

    /** Starts an installed, enabled package. */
    public boolean startApp(String packageName, String className) {
        if (!installed.containsKey(packageName) || disabled.contains(packageName)) {
            return false;
        }
        running.add(packageName);
        return true;
    }

    /** Stops an installed package; one that is not running stays stopped. */
    public boolean stopApp(String packageName) {
        running.remove(packageName);
        return installed.containsKey(packageName);
    }

    public boolean isApplicationRunning(String packageName) {
        return running.contains(packageName);
    }

    /** The name of an installed package, null when it is not installed. */
    public String getApplicationName(String packageName) {
        return installed.get(packageName);
    }

    public String[] getInstalledApplicationsIDList() {
        return installed.keySet().toArray(new String[0]);
    }

    /** Whether the package is installed and enabled. */
    public boolean getApplicationStateEnabled(String packageName) {
        return installed.containsKey(packageName) && !disabled.contains(packageName);
    }

    public boolean setEnableApplication(String packageName) {
        if (!installed.containsKey(packageName)) {
            return false;
        }
        disabled.remove(packageName);
        return true;
    }

    /** Disables an installed package, which stops it. */
    public boolean setDisableApplication(String packageName) {
        if (!installed.containsKey(packageName)) {
            return false;
        }
        disabled.add(packageName);
        running.remove(packageName);
        return true;
    }

    public void enableYouTube() {
        setEnableApplication(YOUTUBE);
    }

    public void disableYouTube() {
        setDisableApplication(YOUTUBE);
    }

    public void enableAndroidMarket() {
        setEnableApplication(MARKET);
    }

    public void disableAndroidMarket() {
        setDisableApplication(MARKET);
    }

    /** Uninstallation blocking applies to the package name, installed or not. */
    public void setApplicationUninstallationDisabled(String packageName) {
        uninstallBlocked.add(packageName);
    }

    public void setApplicationUninstallationEnabled(String packageName) {
        uninstallBlocked.remove(packageName);
    }

    public boolean getApplicationUninstallationEnabled(String packageName) {
        return !uninstallBlocked.contains(packageName);
    }

    public boolean setApplicationNotificationMode(int mode) {
        notificationMode = mode;
        return true;
    }

    public boolean addAppPackageNameToBlackList(String packageName) {
        return addEntry(blackLists, packageName);
    }

    public boolean removeAppPackageNameFromBlackList(String packageName) {
        return removeEntry(blackLists, packageName);
    }

    public List<AppControlInfo> getAppPackageNamesAllBlackLists() {
        return controlInfos(blackLists);
    }

    public boolean addAppPackageNameToWhiteList(String packageName) {
        return addEntry(whiteLists, packageName);
    }

    /** With defaultBlackList, every other package ("*") is put on the caller's black list too. */
    public boolean addAppPackageNameToWhiteList(String packageName, boolean defaultBlackList) {
        boolean ok = addEntry(whiteLists, packageName);
        if (ok && defaultBlackList) {
            ok = addEntry(blackLists, "*");
        }
        return ok;
    }

    public boolean removeAppPackageNameFromWhiteList(String packageName) {
        return removeEntry(whiteLists, packageName);
    }

    public List<AppControlInfo> getAppPackageNamesAllWhiteLists() {
        return controlInfos(whiteLists);
    }

    private static boolean addEntry(Map<String, List<String>> lists, String entry) {
        List<String> entries = lists.computeIfAbsent(AppGlobals.getInitialPackage(), k -> new ArrayList<>());
        if (!entries.contains(entry)) {
            entries.add(entry);
        }
        return true;
    }

    private static boolean removeEntry(Map<String, List<String>> lists, String entry) {
        List<String> entries = lists.get(AppGlobals.getInitialPackage());
        boolean removed = entries != null && entries.remove(entry);
        if (entries != null && entries.isEmpty()) {
            lists.remove(AppGlobals.getInitialPackage());
        }
        return removed;
    }

    /** One AppControlInfo per administrator that has entries, each with a copy of them. */
    private static List<AppControlInfo> controlInfos(Map<String, List<String>> lists) {
        List<AppControlInfo> infos = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : lists.entrySet()) {
            infos.add(new AppControlInfo(e.getKey(), new ArrayList<>(e.getValue())));
        }
        return infos;
    }
}
