package com.elrero.agent.common;

import android.content.Context;

import com.sec.enterprise.knox.EnterpriseKnoxManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Checks and caches SAFE API level that the device supports.
 */
public final class SAFEVersion {

  private static final String TAG = "SAFEVersion";

  private static final String ENTERPRISE_TAG = "ENTERPRISE_SDK_VERSION_";

  /**
   * Knox is reported as supported only when the version string starts with this prefix; the rest,
   * with '_' turned into '.', becomes the version text, e.g. "KNOX_ENTERPRISE_SDK_VERSION_2_3"
   * gives "2.3".
   */
  private static final String KNOX_VERSION_TAG = "KNOX_ENTERPRISE_SDK_VERSION_";

  private static Context appContext;

  public static final int KNOX_VERSION_NONE = 0; // No support for Knox
  /**
   * Returned for a Knox version string that matches no known prefix. It sorts above every known
   * level, so ">= level" checks still pass on newer devices.
   */
  public static final int KNOX_VERSION_FUTURE = 1000;
  public static final int KNOX_VERSION_1 = 100; // Knox 1.0
  public static final int KNOX_VERSION_1_0_1 = 101; // Knox 1.0.1
  public static final int KNOX_VERSION_1_0_2 = 102; // Knox 1.0.2
  public static final int KNOX_VERSION_1_1_0 = 110; // Knox 1.1
  public static final int KNOX_VERSION_1_2_0 = 120; // Knox 1.2
  public static final int KNOX_VERSION_2 = 200; // Knox 2.0
  public static final int KNOX_VERSION_2_1 = 210; // Knox 2.1
  public static final int KNOX_VERSION_2_2 = 220; // Knox 2.2
  public static final int KNOX_VERSION_2_3 = 230; // Knox 2.3

  /**
   * Returned for an unrecognised SAFE version suffix. Being 1000, it passes every ">= level"
   * check.
   */
  public static final int SAFE_VERSION_FUTURE = 1000;
  public static final int SAFE_VERSION_NONE = 0; // No support for SAFE
  public static final int SAFE_VERSION_1 = 100; // SAFE 1.0
  public static final int SAFE_VERSION_2 = 200; // SAFE 2.0
  public static final int SAFE_VERSION_2_1 = 210; // SAFE 2.1
  public static final int SAFE_VERSION_2_2 = 220; // SAFE 2.2
  public static final int SAFE_VERSION_3 = 300; // SAFE 3.0
  public static final int SAFE_VERSION_4 = 400; // SAFE 4.0
  public static final int SAFE_VERSION_4_0_1 = 401; // SAFE 4.0.1
  public static final int SAFE_VERSION_5 = 500; // SAFE 5.0
  public static final int SAFE_VERSION_5_1 = 510; // SAFE 5.1
  public static final int SAFE_VERSION_5_2 = 520; // SAFE 5.2
  public static final int SAFE_VERSION_5_3 = 530; // SAFE 5.3

  /**
   * Both start at the NONE levels until the first real check runs.
   */
  private static int safeApiVersion = SAFE_VERSION_NONE;
  private static int knoxApiVersion = KNOX_VERSION_NONE;

  // Flag indicating if a real check has been made to determine API version.
  // Used as an optimization to avoid the more expensive real checks on subsequent calls to getAPI.
  private static boolean determinedSafeAPIVersion = false;
  private static boolean determinedKnoxAPIVersion = false;
  private static String knoxStringVersion = "";

  private static boolean knoxSupported = false;

  // We don't want to be instantiated.
  private SAFEVersion() {
  }

  /**
   * Initialize the SAFE API Version.
   *
   * @param ctx context to initialize.
   */
  public static void init(final Context ctx) {
    // Must run before any version query, or checkSamsungAPIVersion throws IllegalStateException.
    // Only the application context of ctx is used when probing.
    appContext = ctx;
  }

  /**
   * Determines if device is SAFE enabled.
   *
   * @return true if device supports SAFE.  False otherwise.
   */
  public static boolean isSAFE() {
    return getSAFEVersion() != SAFE_VERSION_NONE;
  }

  /**
   * Returns current SAFE API Level.
   *
   * @return current Safe API level
   */
  public static int getSAFEVersion() {
    int version;
    if (determinedSafeAPIVersion) {
      version = safeApiVersion;
    } else {
      // The flag is set only after the probe returns. If the probe throws because init was not
      // called, the next call probes again. Concurrent first calls may both probe, and they store
      // the same result.
      safeApiVersion = checkSamsungAPIVersion();
      determinedSafeAPIVersion = true;
      version = safeApiVersion;
      // getSAFEVersionString calls getSAFEVersion again. This is safe only because the flag is
      // already set above; moving the log earlier would recurse without end.
      MiLog.d(TAG, "determined SAFE API version to be '" + getSAFEVersionString()
          + "' (" + safeApiVersion + ")");
    }
    return version;
  }

  /**
   * Gets the Knox version.
   *
   * @return Current knox version.
   */
  public static int getKNOXVersion() {
    if (determinedKnoxAPIVersion) {
      return knoxApiVersion;
    } else {
      // checkKnoxSupported reads the safeApiVersion field directly. Without this call it would
      // still be 0, and Knox would always be reported as unsupported.
      getSAFEVersion();
      checkKnoxAPIVersion();
      determinedKnoxAPIVersion = true;
      return knoxApiVersion;
    }
  }

  /**
   * Gets the SAFE version string.
   *
   * @return SAFE version string based on current SAFE API level.
   */
  public static String getSAFEVersionString() {
    switch (getSAFEVersion()) {
      case SAFE_VERSION_1:
        return "1.0";
      case SAFE_VERSION_2:
        return "2.0";
      case SAFE_VERSION_2_1:
        return "2.1";
      case SAFE_VERSION_2_2:
        return "2.2";
      case SAFE_VERSION_3:
        return "3.0";
      case SAFE_VERSION_4:
        return "4.0";
      case SAFE_VERSION_4_0_1:
        return "4.0.1";
      case SAFE_VERSION_5:
        return "5.0";
      case SAFE_VERSION_5_1:
        return "5.1";
      case SAFE_VERSION_5_2:
        return "5.2";
      case SAFE_VERSION_5_3:
        return "5.3";

      case SAFE_VERSION_NONE:
        return "NONE";

      default:
        return "Unknown";
    }
  }

  /**
   * Checks whether device supports Knox.
   *
   * @return Knox support status.
   */
  private static boolean checkKnoxSupported() {
    boolean supported = false;
    // KNOX API is not supported in pre-SAFE 4.0 devices
    if (safeApiVersion >= SAFE_VERSION_4) {
      try {
        // A missing class throws ClassNotFoundException. That is caught below, and Knox is
        // reported as unsupported.
        Class.forName("com.sec.enterprise.knox.license.KnoxEnterpriseLicenseManager");
        Class.forName("com.sec.enterprise.knox.EnterpriseKnoxManager");
        final EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
        if (ekm != null) {
          final String version = ekm.getVersion().toString();
          MiLog.i(TAG, "EnterpriseKnoxManager.getVersion returned: " + version);
          if (version.startsWith(KNOX_VERSION_TAG)) {
            knoxStringVersion = version.substring(KNOX_VERSION_TAG.length());
            knoxStringVersion = knoxStringVersion.replace('_', '.');
            supported = true;
          }
        } else {
          MiLog.d(TAG, "EnterpriseKnoxManager not present ==> KNOX not supported.");
        }
      } catch (final Exception e) {
        // Any failure while probing, including reflection errors, leaves the result false.
        MiLog.d(TAG, "EnterpriseKnoxManager not present; KNOX not supported. " + e);
      }
    } else {
      MiLog.d(TAG, "Safe version is pre 4.0; KNOX not supported.");
    }
    return supported;
  }

  /**
   * Determines current KNOX API Level.
   */
  private static void checkKnoxAPIVersion() {

    knoxSupported = checkKnoxSupported();

    if (!knoxSupported) {
      knoxApiVersion = KNOX_VERSION_NONE;
    } else {
      knoxApiVersion = knoxToAPI(knoxStringVersion);
    }
  }

  /**
   * Determines the SAFE API Level.
   *
   * @return current SAFE API level.
   */
  private static int checkSamsungAPIVersion() {
    if (appContext == null) {
      throw new IllegalStateException("SAFEVersion function used before init was called");
    }

    try {
      Object edmObject;

      // Use reflection to get EnterpriseDeviceManager around old API changes
      Class<?> edmClass;
      try {
        edmClass = Class.forName("android.app.enterprise.EnterpriseDeviceManager");
      } catch (ClassNotFoundException e) {
        // unable to find EnterpriseDeviceManager, therefore must be pre SAFE.
        return SAFE_VERSION_NONE;
      }

      Constructor<?> cons;
      try {
        cons = edmClass.getConstructor(Context.class);
      } catch (NoSuchMethodException e) {
        // didn't find a constructor with a Context; therefore we are pre SAFE.
        return SAFE_VERSION_NONE;
      }
      // An InstantiationException thrown here maps to SAFE 1 below, and an
      // InvocationTargetException maps to NONE unless it wraps a SecurityException.
      edmObject = cons.newInstance(appContext.getApplicationContext());

      // if we are here, SAFE exists, now determine what version.
      Method getSdkVersionMethod;
      try {
        getSdkVersionMethod = edmClass.getMethod("getEnterpriseSdkVer");
      } catch (NoSuchMethodException e) {
        // here we are Samsung 1
        return SAFE_VERSION_1;
      }

      MiLog.d(TAG, "Found edm.getEnterpriseSdkVer");
      String safeVersion = getSdkVersionMethod.invoke(edmObject).toString();
      MiLog.d(TAG, safeVersion);

      // in here and we got EnterpriseDeviceManager and called getSdkVersion
      return safeToAPI(safeVersion);
    } catch (SecurityException e) {
      // A SecurityException from any step above (constructor, lookup or invoke) is treated as SAFE
      // 1.
      MiLog.d(TAG, "Samsung API V1 because getSdkVersion throws SecurityException");
      return SAFE_VERSION_1;
    } catch (InstantiationException e) {
      MiLog.d(TAG, "Samsung API V1 - InstantiationException");
      return SAFE_VERSION_1;
    } catch (IllegalArgumentException e) {
      // These reflection failures fall through to the warning and return NONE.
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      if (e.getCause() instanceof SecurityException) {
        MiLog.d(TAG, "Samsung API V1 because the constructor or getSdkVersion throws SecurityException");
        return SAFE_VERSION_1;
      }
      e.printStackTrace();
    }
    MiLog.w(TAG, "Failed to get the correct API version");
    return SAFE_VERSION_NONE;
  }

  /**
   * Converts a SAFE version string to a SAFE API level.
   *
   * @param safeVersion SAFE version string to convert
   * @return SAFE API level based on given SAFE version string.
   */
  private static int safeToAPI(String safeVersion) {
    if (!safeVersion.startsWith(ENTERPRISE_TAG)) {
      MiLog.e(TAG, "Unable to parse SAFE version string: " + safeVersion);
      return SAFE_VERSION_NONE;
    }

    // A bare prefix with no version after it is rejected rather than mapped to FUTURE.
    if (safeVersion.equals(ENTERPRISE_TAG)) {
      MiLog.e(TAG, "API version string is bad: '" + safeVersion + "'");
      return SAFE_VERSION_NONE;
    }

    final int versionStrIdx = ENTERPRISE_TAG.length();
    String versionStr = safeVersion.substring(versionStrIdx);

    // Longer prefixes must be tested before shorter ones, because "5_3" also starts with "5". For
    // example, "ENTERPRISE_SDK_VERSION_5_3" gives 530, and a suffix starting with "6" gives
    // SAFE_VERSION_FUTURE (1000).
    if (versionStr.startsWith("5_3")) {
      return SAFE_VERSION_5_3;
    } else if (versionStr.startsWith("5_2")) {
      return SAFE_VERSION_5_2;
    } else if (versionStr.startsWith("5_1")) {
      return SAFE_VERSION_5_1;
    } else if (versionStr.startsWith("5")) {
      return SAFE_VERSION_5;
    } else if (versionStr.startsWith("4_0_1")) {
      return SAFE_VERSION_4_0_1;
    } else if (versionStr.startsWith("4")) {
      return SAFE_VERSION_4;
    } else if (versionStr.startsWith("3")) {
      return SAFE_VERSION_3;
    } else if (versionStr.startsWith("2_2")) {
      return SAFE_VERSION_2_2;
    } else if (versionStr.startsWith("2_1")) {
      return SAFE_VERSION_2_1;
    } else if (versionStr.startsWith("2")) {
      return SAFE_VERSION_2;
    } else if (versionStr.startsWith("1")) {
      return SAFE_VERSION_1;
    } else {
      return SAFE_VERSION_FUTURE;
    }
  }

  /**
   * Converts Knox version string to Knox API level.
   *
   * @param knoxVersion Knox version string to convert
   * @return Knox API version.
   */
  private static int knoxToAPI(String knoxVersion) {

    // The input uses dots, since underscores were replaced earlier. Longer prefixes come first, so
    // "1.0.2" is matched before "1.0"; anything unmatched maps to KNOX_VERSION_FUTURE.
    if (knoxVersion.startsWith("2.3")) {
      return KNOX_VERSION_2_3;
    } else if (knoxVersion.startsWith("2.2")) {
      return KNOX_VERSION_2_2;
    } else if (knoxVersion.startsWith("2.1")) {
      return KNOX_VERSION_2_1;
    } else if (knoxVersion.startsWith("2.0")) {
      return KNOX_VERSION_2;
    } else if (knoxVersion.startsWith("1.2")) {
      return KNOX_VERSION_1_2_0;
    } else if (knoxVersion.startsWith("1.1")) {
      return KNOX_VERSION_1_1_0;
    } else if (knoxVersion.startsWith("1.0.2")) {
      return KNOX_VERSION_1_0_2;
    } else if (knoxVersion.startsWith("1.0.1")) {
      return KNOX_VERSION_1_0_1;
    } else if (knoxVersion.startsWith("1.0")) {
      return KNOX_VERSION_1;
    } else {
      return KNOX_VERSION_FUTURE;
    }
  }

}
