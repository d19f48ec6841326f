/*
 * Turns a password policy delivered as string key-value pairs into calls on Samsung Knox password
 * policy objects, and maps numeric container status codes to readable names. Each password entry
 * point first calls parsePasswordPolicy, which fills a PasswordSettings holder in which -1 marks
 * an integer setting that was not supplied. It then pushes each supplied value to one target: a
 * container configuration being built, the V1 ContainerPasswordPolicy, or the V2 pair of
 * BasePasswordPolicy and PasswordPolicy. The two handlers return a response string from
 * PluginMain, and an error response when their manager is null.
 */
package com.elrero.knox;

import android.app.admin.DevicePolicyManager;
import android.app.enterprise.BasePasswordPolicy;
import android.app.enterprise.PasswordPolicy;
import android.content.ComponentName;

import com.elrero.agent.common.MiLog;
import com.elrero.commonmirror.KeyValueSet;
import com.elrero.samsungplugin.PluginMain;
import com.elrero.samsungpluginmirror.KnoxPluginIPCConstants;
import com.elrero.samsungpluginmirror.KnoxPluginIPCConstants.KnoxContainerStatus;
import com.elrero.samsungpluginmirror.KnoxPluginIPCConstants.PasswordKey;
import com.elrero.samsungpluginmirror.KnoxPluginIPCConstants.PasswordQuality;
import com.sec.enterprise.knox.ContainerPasswordPolicy;
import com.sec.enterprise.knox.EnterpriseContainerManager;
import com.sec.enterprise.knox.container.KnoxConfigurationType;
import com.sec.enterprise.knox.container.KnoxContainerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class KnoxContainerManagerWrapper {

  private static final String TAG = "KnoxContainerManagerWrapper";

  /**
   * Private constructor so the class, which has only static members, cannot be instantiated.
   */
  private KnoxContainerManagerWrapper() {}

  /**
   * Maps the six known status codes to their KnoxContainerStatus names; any other code falls
   * through to the default, so 92 yields "UNKNOWN STATUS: 92" rather than throwing.
   */
  public static String knoxStatusToString(int containerStatus) {
    String statusName;
    switch (containerStatus) {
      case 91:
        statusName = KnoxContainerStatus.CONTAINER_ACTIVE.name();
        break;
      case 93:
        statusName = KnoxContainerStatus.CONTAINER_CREATION_IN_PROGRESS.name();
        break;
      case -1:
        statusName = KnoxContainerStatus.CONTAINER_DOESNT_EXISTS.name();
        break;
      case 90:
        statusName = KnoxContainerStatus.CONTAINER_INACTIVE.name();
        break;
      case 95:
        statusName = KnoxContainerStatus.CONTAINER_LOCKED.name();
        break;
      case 94:
        statusName = KnoxContainerStatus.CONTAINER_REMOVE_IN_PROGRESS.name();
        break;
      default:
        statusName = "UNKNOWN STATUS: " + Integer.toString(containerStatus);
        break;
    }

    return statusName;
  }

  /**
   * Applies the password policy settings to a Knox container configuration.
   *
   * @param registryInfo the KeyValueSet holding the password policy keys.
   * @param containerConfig the Knox container configuration to update
   */
  public static void handlePasswordPolicyForKnoxContainerConfig(
      KeyValueSet registryInfo, KnoxConfigurationType containerConfig) {
    MiLog.d(TAG, "handleKnoxContainerConfig");

    // Parsing happens before any setter call, so the whole set of keys is decoded once and unknown
    // or malformed keys are already dropped.
    final PasswordSettings ps = parsePasswordPolicy(registryInfo);

    // set basic primitives
    MiLog.d(TAG, "setPasswordQuality(" + ps.quality.name() + ")");
    // Parsing defaults quality to ALPHANUMERIC, so a quality is set even without a
    // PASSWORD_QUALITY key; any PasswordQuality constant other than these three leaves the
    // configuration's quality untouched.
    switch (ps.quality) {
      case PASSWORD_QUALITY_NUMERIC:
        containerConfig.setPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
        break;
      case PASSWORD_QUALITY_ALPHANUMERIC:
        containerConfig.setPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
        break;
      case PASSWORD_QUALITY_COMPLEX:
        containerConfig.setPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
        break;
      default:
        break;
    }

    // The parser turns an absent or empty FORBIDDEN_STRINGS entry into null, so this setter runs
    // on every call, with either a non-empty list or null.
    if (ps.forbiddenStrings != null) {
      MiLog.d(TAG, "setForbiddenStrings([" + ps.forbiddenStrings.size() + " strings])");
      containerConfig.setForbiddenStrings(ps.forbiddenStrings);
    } else {
      MiLog.d(TAG, "setForbiddenStrings(null)");
      containerConfig.setForbiddenStrings(null);
    }

    // Each guarded block here applies only values that were present and parsed as integers; a
    // missing key or a parse failure leaves the field at -1 and skips the setter.
    if (ps.maxCharacterOccurrences != -1) {
      MiLog.d(TAG, "setMaximumCharacterOccurences(" + ps.maxCharacterOccurrences + ")");
      containerConfig.setMaximumCharacterOccurences(ps.maxCharacterOccurrences);
    }

    if (ps.maxCharacterSequenceLength != -1) {
      MiLog.d(TAG, "setMaximumCharacterSequenceLength(" + ps.maxCharacterSequenceLength + ")");
      containerConfig.setMaximumCharacterSequenceLength(ps.maxCharacterSequenceLength);
    }

    if (ps.maxFailedPasswords != -1) {
      MiLog.d(TAG, "setMaximumFailedPasswordsForWipe(" + ps.maxFailedPasswords + ")");
      containerConfig.setMaximumFailedPasswordsForWipe(ps.maxFailedPasswords);
    }

    if (ps.maxNumericSequenceLength != -1) {
      MiLog.d(TAG, "setMaximumNumericSequenceLength(" + ps.maxNumericSequenceLength + ")");
      containerConfig.setMaximumNumericSequenceLength(ps.maxNumericSequenceLength);
    }

    if (ps.timeToLock != -1) {
      // The incoming delay is multiplied by 1000, so 30 becomes 30000 before setMaximumTimeToLock;
      // inputs above 2147483 overflow int. This changes ps in place, which only this method holds.
      ps.timeToLock *= 1000;
      MiLog.d(TAG, "setMaximumTimeToLock(" + ps.timeToLock + ")");
      containerConfig.setMaximumTimeToLock(ps.timeToLock);
    }

    if (ps.minimumLength != -1) {
      MiLog.d(TAG, "setPasswordMinimumLength(" + ps.minimumLength + ")");
      containerConfig.setPasswordMinimumLength(ps.minimumLength);
    }
  }

  /**
   * Handles Knox V1 password policy configuration
   *
   * @param registryInfo the KeyValueSet holding the password policy keys.
   * @param containerManager com.sec.enterprise.knox.EnterpriseContainerManager
   * @param componentName android.content.ComponentName of the requesting admin
   * @return A KeyValueSet in simple string form with the result of the operation
   */
  public static String handleKnox1PasswordConfig(
      KeyValueSet registryInfo,
      EnterpriseContainerManager containerManager,
      ComponentName componentName) {
    MiLog.d(TAG, "handleKnox1PasswordConfig");

    // The null check comes before parsing, so a missing manager returns an error response without
    // touching any policy.
    if (containerManager == null) {
      MiLog.d(TAG, "Unable to locate container manager");
      return PluginMain.errorResponse("Unable to locate container manager");
    }

    // The policy object is fetched once and every setter below acts on it; component-scoped
    // setters also take the admin's componentName.
    ContainerPasswordPolicy pp = containerManager.getPasswordPolicy();
    final PasswordSettings ps = parsePasswordPolicy(registryInfo);

    if (ps.expirationTimeout != -1) {
      MiLog.d(TAG, "setPasswordExpires(" + ps.expirationTimeout + ")");
      pp.setPasswordExpires(componentName, ps.expirationTimeout);
    }

    if (ps.historyLength != -1) {
      MiLog.d(TAG, "setPasswordHistory(" + ps.historyLength + ")");
      pp.setPasswordHistory(componentName, ps.historyLength);
    }

    // The setter's return value is evaluated inside the log message, so the call runs whenever the
    // guard passes, whether or not debug logging is shown.
    if (ps.timeToLock != -1) {
      MiLog.d(TAG, "setMaximumTimeToLock(" + ps.timeToLock + ") = " +
          pp.setMaximumTimeToLock(componentName, ps.timeToLock));
    }

    if (ps.maxCharacterSequenceLength != -1) {
      MiLog.d(TAG, "setMaximumCharacterSequenceLength(" + ps.maxCharacterSequenceLength + ") = " +
          pp.setMaximumCharacterSequenceLength(ps.maxCharacterSequenceLength));
    }

    if (ps.maxNumericSequenceLength != -1) {
      MiLog.d(TAG, "setMaximumNumericSequenceLength(" + ps.maxNumericSequenceLength + ") = " +
          pp.setMaximumNumericSequenceLength(ps.maxNumericSequenceLength));
    }

    if (ps.minCharacterChangeLength != -1) {
      MiLog.d(TAG, "setMinimumCharacterChangeLength(" + ps.minCharacterChangeLength + ") = " +
          pp.setMinimumCharacterChangeLength(ps.minCharacterChangeLength));
    }

    if (ps.minPasswordComplexChars != -1) {
      MiLog.d(TAG, "setMinPasswordComplexChars(" + ps.minPasswordComplexChars + ")");
      pp.setMinPasswordComplexChars(componentName, ps.minPasswordComplexChars);
    }

    if (ps.maxCharacterOccurrences != -1) {
      MiLog.d(TAG, "setMaximumCharacterOccurrences(" + ps.maxCharacterOccurrences + ") = " +
          pp.setMaximumCharacterOccurrences(ps.maxCharacterOccurrences));
    }

    if (ps.maxFailedPasswords != -1) {
      MiLog.d(TAG, "setMaximumFailedPasswordsForDeviceDisable(" + ps.maxFailedPasswords + ") = " +
          pp.setMaximumFailedPasswordsForDeviceDisable(componentName, ps.maxFailedPasswords));
    }

    // Visibility is applied unconditionally; when VISIBLE was absent or not exactly "1", false is
    // sent.
    MiLog.d(TAG, "setPasswordVisibilityEnabled(" + ps.visible + ") = " +
          pp.setPasswordVisibilityEnabled(ps.visible));

    if (ps.minimumLength != -1) {
      MiLog.d(TAG, "setPasswordMinimumLength(" + ps.minimumLength + ")");
      pp.setPasswordMinimumLength(componentName, ps.minimumLength);
    }

    MiLog.d(TAG, "setPasswordQuality(" + ps.quality.name() + ")");
    // Only COMPLEX is passed through; every other quality, including NUMERIC and the ALPHANUMERIC
    // default, is sent as ALPHANUMERIC.
    if (ps.quality == KnoxPluginIPCConstants.PasswordQuality.PASSWORD_QUALITY_COMPLEX) {
      pp.setPasswordQuality(componentName, DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
    } else {
      pp.setPasswordQuality(componentName, DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
    }

    // enforceChange is true whenever the ENFORCE_CHANGE key was present, whatever its value.
    if (ps.enforceChange) {
      MiLog.d(TAG, "enforcePwdChange() = " + pp.enforcePwdChange());
    }

    if (ps.forbiddenStrings != null) {
      MiLog.d(TAG, "setForbiddenStrings([" + ps.forbiddenStrings.size() + " strings]) = " +
          pp.setForbiddenStrings(ps.forbiddenStrings));
    } else {
      MiLog.d(TAG, "setForbiddenStrings(null) = " + pp.setForbiddenStrings(null));
    }

    // Success is reported with an empty KeyValueSet; the boolean results of the setters are only
    // logged and do not change the response.
    return PluginMain.createResponse(new KeyValueSet());
  }

  /**
   * Handles Knox V2 password policy configuration
   *
   * @param registryInfo the KeyValueSet holding the password policy keys.
   * @param containerManager the Knox container manager
   * @return A KeyValueSet in simple string form with the result of the operation
   */
  public static String handleKnox2PasswordConfig(KeyValueSet registryInfo,
      KnoxContainerManager containerManager, ComponentName componentName) {

    MiLog.d(TAG, "handleKnox2PasswordConfig");
    if (containerManager == null) {
      MiLog.d(TAG,"Unable to locate container manager");
      return PluginMain.errorResponse("Unable to locate container manager");
    }

    // V2 splits settings between two objects: expiration, history, lock time, minimum length and
    // quality go to the base policy, the rest to the Knox PasswordPolicy.
    BasePasswordPolicy bpp = containerManager.getBasePasswordPolicy();
    PasswordPolicy pp = containerManager.getPasswordPolicy();

    final PasswordSettings ps = parsePasswordPolicy(registryInfo);

    if (ps.expirationTimeout != -1) {
      // Incoming value is in days -- apply 24-hour days to convert into milliseconds
      final long expMilliseconds = ps.expirationTimeout * 24L * 60 * 60 * 1000;
      MiLog.d(TAG, "setPasswordExpirationTimeout(" + expMilliseconds + ")");
      bpp.setPasswordExpirationTimeout(componentName, expMilliseconds);
    }

    if (ps.historyLength != -1) {
      MiLog.d(TAG, "setPasswordHistoryLength(" + ps.historyLength + ")");
      bpp.setPasswordHistoryLength(componentName, ps.historyLength);
    }

    if (ps.timeToLock != -1) {
      // Seconds to milliseconds in int arithmetic, so 60 becomes 60000; inputs above 2147483
      // overflow.
      final int ttlMillis = ps.timeToLock * 1000;
      MiLog.d(TAG, "setMaximumTimeToLock(" + ttlMillis + ")");
      bpp.setMaximumTimeToLock(componentName, ttlMillis);
    }

    if (ps.maxCharacterSequenceLength != -1) {
      MiLog.d(TAG, "setMaximumCharacterSequenceLength(" + ps.maxCharacterSequenceLength + ") = " +
          pp.setMaximumCharacterSequenceLength(ps.maxCharacterSequenceLength));
    }

    if (ps.maxCharacterOccurrences != -1) {
      MiLog.d(TAG, "setMaximumCharacterOccurrences(" + ps.maxCharacterOccurrences + ") = " +
          pp.setMaximumCharacterOccurrences(ps.maxCharacterOccurrences));
    }

    if (ps.maxNumericSequenceLength != -1) {
      MiLog.d(TAG, "setMaximumNumericSequenceLength(" + ps.maxNumericSequenceLength + ") = " +
          pp.setMaximumNumericSequenceLength(ps.maxNumericSequenceLength));
    }

    if (ps.minCharacterChangeLength != -1) {
      MiLog.d(TAG, "setMinimumCharacterChangeLength(" + ps.minCharacterChangeLength + ") = " +
          pp.setMinimumCharacterChangeLength(ps.minCharacterChangeLength));
    }

    if (ps.minPasswordComplexChars != -1) {
      MiLog.d(TAG, "setMinPasswordComplexChars(" + ps.minPasswordComplexChars + ")");
      pp.setMinPasswordComplexChars(componentName, ps.minPasswordComplexChars);
    }

    if (ps.maxFailedPasswords != -1) {
      // Unlike the V1 call, this setter takes no componentName.
      MiLog.d(TAG, "setMaximumFailedPasswordsForDeviceDisable(" + ps.maxFailedPasswords + ") = " +
          pp.setMaximumFailedPasswordsForDeviceDisable(ps.maxFailedPasswords));
    }

    MiLog.d(TAG, "setPasswordVisibilityEnabled(" + ps.visible + ") = " +
          pp.setPasswordVisibilityEnabled(ps.visible));

    if (ps.minimumLength != -1) {
      MiLog.d(TAG, "setPasswordMinimumLength(" + ps.minimumLength + ")");
      bpp.setPasswordMinimumLength(componentName, ps.minimumLength);
    }

    MiLog.d(TAG, "setPasswordQuality(" + ps.quality.name() + ")");
    // Unlike V1, all three qualities are mapped; any other constant leaves the quality unchanged.
    switch (ps.quality) {
      case PASSWORD_QUALITY_NUMERIC:
        bpp.setPasswordQuality(componentName, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
        break;
      case PASSWORD_QUALITY_ALPHANUMERIC:
        bpp.setPasswordQuality(componentName, DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
        break;
      case PASSWORD_QUALITY_COMPLEX:
        bpp.setPasswordQuality(componentName, DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
        break;
      default:
        break;
    }

    if (ps.enforceChange) {
      MiLog.d(TAG, "enforcePwdChange() = " + pp.enforcePwdChange());
    }

    if (ps.forbiddenStrings != null) {
      MiLog.d(TAG, "setForbiddenStrings([" + ps.forbiddenStrings.size() + " strings]) = " +
          pp.setForbiddenStrings(ps.forbiddenStrings));
    } else {
      MiLog.d(TAG, "setForbiddenStrings(null) = " + pp.setForbiddenStrings(null));
    }

    return PluginMain.createResponse(new KeyValueSet());
  }

  /**
   * Parses a series of password policies in the registryInfo and turn them into a PasswordSettings
   * object.
   *
   * @param registryInfo List of KeyValuePairs with password policies.
   * @return Password settings with decoded password policy settings inside
   */
  private static PasswordSettings parsePasswordPolicy(KeyValueSet registryInfo) {
    // value is declared outside the loop so the catch block below can include it in the warning.
    String value = null;
    final PasswordSettings ps = new PasswordSettings();
    boolean enforceChange = false;
    // Starts as an empty list so the size check after the loop works when no FORBIDDEN_STRINGS key
    // is seen.
    List<String> forbiddenStrings = new ArrayList<>();

    // Iterate over the key-value-pairs and fetch the data out
    for (String key : registryInfo.getKeys()) {
      // This outer try isolates each key: a NumberFormatException or a null value is logged and
      // the loop moves on, with that field keeping its default.
      try {
        value = registryInfo.get(key);
        PasswordKey pwKey;
        try {
          // NOTE: If the key is not part of the supported password configuration keys
          // it is simply ignored.
          pwKey = PasswordKey.valueOf(key);
        } catch (Exception e) {
          continue;
        }

        switch (pwKey) {
          case ENFORCE_CHANGE:
            enforceChange = true;
            break;
          case EXPIRES:
            ps.expirationTimeout = Integer.parseInt(value);
            break;
          case FORBIDDEN_STRINGS:
            // If this key came up more than once, the last list decoded would replace earlier
            // ones.
            forbiddenStrings = decodeForbiddenStringsForPlugin(value);
            break;
          case HISTORY:
            ps.historyLength = Integer.parseInt(value);
            break;
          case LOCK_DELAY:
            ps.timeToLock = Integer.parseInt(value);
            break;
          case MAX_CHARACTER_LENGTH:
            ps.maxCharacterSequenceLength = Integer.parseInt(value);
            break;
          case MAX_CHARACTER_OCCURRENCES:
            ps.maxCharacterOccurrences = Integer.parseInt(value);
            break;
          case MAX_FAILED_TO_DISABLE:
            ps.maxFailedPasswords = Integer.parseInt(value);
            break;
          case MAX_NUMERIC_LENGTH:
            ps.maxNumericSequenceLength = Integer.parseInt(value);
            break;
          case MIN_CHARACTER_CHANGE_LENGTH:
            ps.minCharacterChangeLength = Integer.parseInt(value);
            break;
          case MIN_COMPLEX_CHARACTER:
            ps.minPasswordComplexChars = Integer.parseInt(value);
            break;
          case VISIBLE:
            // Only the exact string "1" enables visibility; "true" or "yes" give false, and a null
            // value throws and is caught by the outer handler.
            ps.visible = value.equals("1");
            break;
          case MIN_LENGTH:
            ps.minimumLength = Integer.parseInt(value);
            break;
          case PASSWORD_QUALITY:
            PasswordQuality pwQuality;
            try {
              // continue skips to the next key, so an unrecognized quality keeps whatever quality
              // was set before, by default ALPHANUMERIC.
              pwQuality = PasswordQuality.valueOf(value);
            } catch (Exception e) {
              MiLog.e(TAG, "Unknown password quality: " + value);
              continue;
            }
            ps.quality = pwQuality;
            break;
          default:
            break;
          }
      } catch (Exception e) {
        MiLog.w(TAG, "Exceptions while processing key: " + key + " with value: " + value + " : " + e);
      }
    }

    // An empty list becomes null so callers need only test for null, as every handler does before
    // choosing its forbidden-strings call.
    if (forbiddenStrings.size() > 0) {
      ps.forbiddenStrings = forbiddenStrings;
    } else {
      ps.forbiddenStrings = null;
    }
    // Copied after the loop because the loop tracks presence in a local flag, not in ps.
    ps.enforceChange = enforceChange;

    return ps;
  }

  /**
   * Converts a long string of strings delimited by \u001E characters into a list of individual
   * strings.
   *
   * @param serverString Delimited string
   * @return List of strings, should never be null but may be empty.
   */
  private static List<String> decodeForbiddenStringsForPlugin(String serverString) {
    List<String> result;

    if (serverString != null && serverString.trim().length() != 0) {
      result = Arrays.asList(serverString.split("\u001E"));
    } else {
      result = new ArrayList<>();
    }
    return result;
  }

  /** Small data object holding password settings until they are decoded. */
  static final class PasswordSettings {
    /**
     * Every integer field except historyLength starts at -1, which the handlers read as "not
     * supplied" and skip.
     */
    private int expirationTimeout = -1;
    /**
     * This field starts at 0, not -1, so the handlers' -1 test passes and a history length is sent
     * even when the HISTORY key is absent.
     */
    private int historyLength;
    /**
     * Holds the incoming lock delay, which the container and V2 paths multiply by 1000 before use.
     */
    private int timeToLock = -1;
    private boolean enforceChange;
    private int maxCharacterSequenceLength = -1;
    private int maxCharacterOccurrences = -1;
    private int maxFailedPasswords = -1;
    private int maxNumericSequenceLength = -1;
    private int minCharacterChangeLength = -1;
    private int minPasswordComplexChars = -1;
    private int minimumLength = -1;
    private boolean visible;
    /**
     * Default used when no valid PASSWORD_QUALITY value is supplied.
     */
    private PasswordQuality quality = PasswordQuality.PASSWORD_QUALITY_ALPHANUMERIC;
    /**
     * Either null or a non-empty list after parsing, never an empty list.
     */
    private List<String> forbiddenStrings;

    /**
     * Private constructor, so within this file only parsePasswordPolicy creates instances.
     */
    private PasswordSettings() {}
  }
}
