/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package android.app.enterprise;

import java.util.List;

/** One admin's entries of a Wi-Fi list. */
public class WifiControlInfo {

    public String adminPackageName;
    public List<String> entries;
}
