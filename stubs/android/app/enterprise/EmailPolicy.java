/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package android.app.enterprise;

import java.util.HashMap;
import java.util.Map;

/** Email rules of the device or of one container; a fresh one allows everything. */
public class EmailPolicy {

    private final Map<String, Boolean> emailForwarding = new HashMap<>();
    private final Map<String, Boolean> htmlEmail = new HashMap<>();
    private boolean accountAddition = true;

    public boolean setAllowEmailForwarding(String emailAddress, boolean allow) {
        emailForwarding.put(emailAddress, allow);
        return true;
    }

    public boolean getAllowEmailForwarding(String emailAddress) {
        return emailForwarding.getOrDefault(emailAddress, true);
    }

    public boolean setAllowHtmlEmail(String emailAddress, boolean allow) {
        htmlEmail.put(emailAddress, allow);
        return true;
    }

    public boolean getAllowHtmlEmail(String emailAddress) {
        return htmlEmail.getOrDefault(emailAddress, true);
    }

    /** Whether the user may add email accounts. */
    public boolean allowAccountAddition(boolean allow) {
        accountAddition = allow;
        return true;
    }

    public boolean isAccountAdditionAllowed() {
        return accountAddition;
    }
}
