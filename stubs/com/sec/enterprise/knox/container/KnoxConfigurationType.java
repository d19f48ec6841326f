/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package com.sec.enterprise.knox.container;

import java.util.ArrayList;
import java.util.List;

/** A named template that containers are created from, with the password rules they start with. */
public class KnoxConfigurationType {

    String name;
    int passwordQuality;
    List<String> forbiddenStrings;
    int maximumCharacterOccurences;
    int maximumCharacterSequenceLength;
    int maximumFailedPasswordsForWipe;
    int maximumNumericSequenceLength;
    long maximumTimeToLock;
    int passwordMinimumLength;

    public String getName() {
        return name;
    }

    /** A copy of this type under another name. */
    public KnoxConfigurationType clone(String newName) {
        KnoxConfigurationType copy = new KnoxConfigurationType();
        copy.name = newName;
        copy.passwordQuality = passwordQuality;
        copy.forbiddenStrings = forbiddenStrings == null ? null : new ArrayList<>(forbiddenStrings);
        copy.maximumCharacterOccurences = maximumCharacterOccurences;
        copy.maximumCharacterSequenceLength = maximumCharacterSequenceLength;
        copy.maximumFailedPasswordsForWipe = maximumFailedPasswordsForWipe;
        copy.maximumNumericSequenceLength = maximumNumericSequenceLength;
        copy.maximumTimeToLock = maximumTimeToLock;
        copy.passwordMinimumLength = passwordMinimumLength;
        return copy;
    }

    public void setPasswordQuality(int quality) {
        passwordQuality = quality;
    }

    public void setForbiddenStrings(List<String> strings) {
        forbiddenStrings = strings;
    }

    public void setMaximumCharacterOccurences(int count) {
        maximumCharacterOccurences = count;
    }

    public void setMaximumCharacterSequenceLength(int length) {
        maximumCharacterSequenceLength = length;
    }

    public void setMaximumFailedPasswordsForWipe(int count) {
        maximumFailedPasswordsForWipe = count;
    }

    public void setMaximumNumericSequenceLength(int length) {
        maximumNumericSequenceLength = length;
    }

    public void setMaximumTimeToLock(long timeMs) {
        maximumTimeToLock = timeMs;
    }

    public void setPasswordMinimumLength(int length) {
        passwordMinimumLength = length;
    }
}
