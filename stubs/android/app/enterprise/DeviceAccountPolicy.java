/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package android.app.enterprise;

import java.util.HashSet;
import java.util.Set;

/** The account types whose accounts the user may not remove. */
public class DeviceAccountPolicy {

    private final Set<String> removalBlackList = new HashSet<>();

    /** Lets accounts of this type be removed again. */
    public boolean clearAccountsFromRemovalBlackList(String accountType) {
        removalBlackList.remove(accountType);
        return true;
    }
}
