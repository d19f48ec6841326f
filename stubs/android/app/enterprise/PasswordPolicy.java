/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package android.app.enterprise;

import android.app.AppGlobals;
import android.content.ComponentName;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Password rules of the device (or of one container, whose KnoxContainerManager holds its own
 * instance), biometric unlock and the device's reboot. A fresh device has no rules, shows the
 * password as it is typed and allows every biometric method.
 */
public class PasswordPolicy {

    private boolean passwordVisible = true;
    private final Set<Integer> biometricDisabled = new HashSet<>();
    private int maxCharacterSequenceLength;
    private int maxCharacterOccurrences;
    private int maxNumericSequenceLength;
    private int minCharacterChangeLength;
    private int minComplexChars;
    private int maxFailedPasswordsForDisable;
    private List<String> forbiddenStrings = new ArrayList<>();
    private boolean passwordChangeEnforced;

    public boolean setPasswordVisibilityEnabled(boolean enable) {
        passwordVisible = enable;
        return true;
    }

    public boolean isPasswordVisibilityEnabled() {
        return passwordVisible;
    }

    /** Allows or forbids one biometric method (1 = fingerprint). */
    public boolean setBiometricAuthenticationEnabled(int bioAuth, boolean enable) {
        if (enable) {
            biometricDisabled.remove(bioAuth);
        } else {
            biometricDisabled.add(bioAuth);
        }
        return true;
    }

    /** Reboots the device through Android's PowerManager. */
    public void reboot(String reason) {
        AppGlobals.getInitialApplication().getSystemService(PowerManager.class).reboot(reason);
    }

    public boolean setMaximumCharacterSequenceLength(int length) {
        maxCharacterSequenceLength = length;
        return true;
    }

    public boolean setMaximumCharacterOccurrences(int occurrences) {
        maxCharacterOccurrences = occurrences;
        return true;
    }

    public boolean setMaximumNumericSequenceLength(int length) {
        maxNumericSequenceLength = length;
        return true;
    }

    public boolean setMinimumCharacterChangeLength(int length) {
        minCharacterChangeLength = length;
        return true;
    }

    public void setMinPasswordComplexChars(ComponentName admin, int size) {
        minComplexChars = size;
    }

    public boolean setMaximumFailedPasswordsForDeviceDisable(int num) {
        maxFailedPasswordsForDisable = num;
        return true;
    }

    /** Null clears the forbidden strings. */
    public boolean setForbiddenStrings(List<String> strings) {
        forbiddenStrings = strings == null ? new ArrayList<>() : new ArrayList<>(strings);
        return true;
    }

    /** The user must change the password at the next unlock. */
    public boolean enforcePwdChange() {
        passwordChangeEnforced = true;
        return true;
    }

    /** The password meets the policy until a change is enforced. */
    public boolean isActivePasswordSufficient() {
        return !passwordChangeEnforced;
    }
}
