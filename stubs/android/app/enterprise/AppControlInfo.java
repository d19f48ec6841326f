/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package android.app.enterprise;

import java.util.List;

/** One administrator's entries of an application control list (black or white list). */
public class AppControlInfo {

    /** Package name of the administrator that set the entries. */
    public String adminPackageName;

    /** The administrator's entries: package names or patterns. */
    public List<String> entries;

    AppControlInfo(String adminPackageName, List<String> entries) {
        this.adminPackageName = adminPackageName;
        this.entries = entries;
    }

    @Override
    public String toString() {
        return "adminPackageName: " + adminPackageName + ", appControlType: " + entries;
    }
}
