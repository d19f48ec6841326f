/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package com.sec.enterprise.knox;

import android.app.enterprise.PasswordPolicy;
import android.content.ComponentName;

import java.util.List;

/**
 * A container's password policy. Whether its password must change is the state of the
 * container's PasswordPolicy (its Knox 2 view): once a change is enforced or the password is reset,
 * it is no longer sufficient until the user sets a new one.
 */
public class ContainerPasswordPolicy {

    private int passwordExpires;
    private int passwordHistory;
    private int maximumTimeToLock;
    private int maximumCharacterSequenceLength;
    private int maximumNumericSequenceLength;
    private int minimumCharacterChangeLength;
    private int minPasswordComplexChars;
    private int maximumCharacterOccurrences;
    private int maximumFailedPasswordsForDeviceDisable;
    private boolean passwordVisibilityEnabled = true;
    private int passwordMinimumLength;
    private int passwordQuality;
    private List<String> forbiddenStrings;
    private final PasswordPolicy containerPasswords;

    public ContainerPasswordPolicy(PasswordPolicy containerPasswords) {
        this.containerPasswords = containerPasswords;
    }

    public boolean setPasswordExpires(ComponentName admin, int days) {
        passwordExpires = days;
        return true;
    }

    public boolean setPasswordHistory(ComponentName admin, int length) {
        passwordHistory = length;
        return true;
    }

    public boolean setMaximumTimeToLock(ComponentName admin, int time) {
        maximumTimeToLock = time;
        return true;
    }

    public boolean setMaximumCharacterSequenceLength(int length) {
        maximumCharacterSequenceLength = length;
        return true;
    }

    public boolean setMaximumNumericSequenceLength(int length) {
        maximumNumericSequenceLength = length;
        return true;
    }

    public boolean setMinimumCharacterChangeLength(int length) {
        minimumCharacterChangeLength = length;
        return true;
    }

    public boolean setMinPasswordComplexChars(ComponentName admin, int count) {
        minPasswordComplexChars = count;
        return true;
    }

    public boolean setMaximumCharacterOccurrences(int count) {
        maximumCharacterOccurrences = count;
        return true;
    }

    public boolean setMaximumFailedPasswordsForDeviceDisable(ComponentName admin, int count) {
        maximumFailedPasswordsForDeviceDisable = count;
        return true;
    }

    public boolean setPasswordVisibilityEnabled(boolean enable) {
        passwordVisibilityEnabled = enable;
        return true;
    }

    public boolean setPasswordMinimumLength(ComponentName admin, int length) {
        passwordMinimumLength = length;
        return true;
    }

    public boolean setPasswordQuality(ComponentName admin, int quality) {
        passwordQuality = quality;
        return true;
    }

    public boolean setForbiddenStrings(List<String> strings) {
        forbiddenStrings = strings;
        return true;
    }

    /** The user must set a new password. */
    public boolean enforcePwdChange() {
        return containerPasswords.enforcePwdChange();
    }

    /** Clears the password; the user sets a new one at the next unlock. */
    public boolean resetPassword() {
        return containerPasswords.enforcePwdChange();
    }

    public boolean isActivePasswordSufficient() {
        return containerPasswords.isActivePasswordSufficient();
    }
}
