/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package android.app.enterprise;

import android.app.AppGlobals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The device's Wi-Fi policy: an SSID black list per admin package (the calling app's package) and
 * whether the SSID restriction is switched on.
 */
public class WifiPolicy {

    private final Map<String, List<String>> ssidBlackLists = new TreeMap<>();
    private boolean ssidRestrictionActive;

    /** The calling administrator: the app the plug-in runs in. */
    private static String admin() {
        return AppGlobals.getInitialPackage();
    }

    public synchronized List<WifiControlInfo> getWifiSsidsFromBlackLists() {
        List<WifiControlInfo> lists = new ArrayList<>();
        for (Map.Entry<String, List<String>> blackList : ssidBlackLists.entrySet()) {
            WifiControlInfo info = new WifiControlInfo();
            info.adminPackageName = blackList.getKey();
            info.entries = new ArrayList<>(blackList.getValue());
            lists.add(info);
        }
        return lists;
    }

    public synchronized boolean clearWifiSsidsFromBlackList() {
        ssidBlackLists.remove(admin());
        return true;
    }

    public synchronized boolean addWifiSsidsToBlackList(List<String> ssids) {
        List<String> blackList = ssidBlackLists.computeIfAbsent(admin(), k -> new ArrayList<>());
        for (String ssid : ssids) {
            if (!blackList.contains(ssid)) {
                blackList.add(ssid);
            }
        }
        return true;
    }

    public synchronized boolean activateWifiSsidRestriction(boolean activate) {
        ssidRestrictionActive = activate;
        return true;
    }
}
