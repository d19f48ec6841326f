/*
 * Finds the device's SAFE enterprise SDK level by reflecting on EnterpriseDeviceManager and keeps
 * the result in a static field. getSAFEVersion runs the lookup once. findSAFEVersion returns
 * VERSION_UNSUPPORTED when the class or its Context constructor is absent. Failed instantiation, a
 * missing getEnterpriseSdkVer, or a SecurityException gives VERSION_1_0. Otherwise the reported
 * string goes to getSAFEVersionFromString, which encodes it as major * 10 + minor.
 */
package com.elrero.agent.common;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Determines the Samsung SAFE level via the EnterpriseDeviceManager.
 */
public final class SAFEConstants {
   private static final String TAG = "SafeConstants";

   public static final int VERSION_UNKNOWN = -1;
   public static final int VERSION_UNSUPPORTED = -2;

   // encoded as major * 10 + minor
   public static final int VERSION_1_0 = 10;
   public static final int VERSION_2_0 = 20;
   public static final int VERSION_2_1 = 21;
   public static final int VERSION_2_2 = 22;
   public static final int VERSION_3_0 = 30;
   public static final int VERSION_4_0 = 40;

   /*
    * The version string is parsed as
    *    ENTERPRISE_SDK_VERSION_<major>[_<minor>[_<anything>]]
    * and only major and minor are kept.
    */
   private static int mSafeVersion = VERSION_UNKNOWN;

   /**
    * Gets the SAFE version, looking it up only once.
    *
    * @param context Android context
    */
    public static int getSAFEVersion(Context context) {
      // Only VERSION_UNKNOWN triggers a lookup, so VERSION_UNSUPPORTED and every other result stay
      // cached for the life of the process.
      if (mSafeVersion == VERSION_UNKNOWN) {
         mSafeVersion = findSAFEVersion(context);
      }
      return mSafeVersion;
   }

   /**
    * Calls the SAFE API via reflection to get the SAFE version.
    */
   private static int findSAFEVersion(Context context) {
      int version;

      try {
         Class<?> edm;
         try {
            edm = Class.forName("android.app.enterprise.EnterpriseDeviceManager");
         } catch (ClassNotFoundException cnfe) {
            return VERSION_UNSUPPORTED; // no SAFE
         }
         Constructor<?> c;
         try {
            c = edm.getConstructor(Context.class);
         } catch (NoSuchMethodException nsme) {
            return VERSION_UNSUPPORTED; // no SAFE
         }
         Object edmObject;
         try {
            // Only InstantiationException maps to 1.0 here. IllegalAccessException and
            // InvocationTargetException fall through to the outer catch.
            edmObject = c.newInstance(context);
         } catch (InstantiationException e) {
            return VERSION_1_0;
         }
         Method m;
         try {
            m = edm.getMethod("getEnterpriseSdkVer");
         } catch (NoSuchMethodException nsme) {
            return VERSION_1_0;
         }
         String safeVerStr;
         try {
            // A null result or any other invocation failure reaches the outer catch and yields
            // VERSION_UNSUPPORTED, unless it wraps a SecurityException.
            safeVerStr = m.invoke(edmObject).toString();
         } catch (SecurityException e) {
            return VERSION_1_0;
         }
         version = getSAFEVersionFromString(safeVerStr);
      } catch (Exception e) {
         // The constructor's or the getter's own SecurityException arrives wrapped: SAFE 1.0.
         if (e instanceof InvocationTargetException && e.getCause() instanceof SecurityException) {
            return VERSION_1_0;
         }
         MiLog.e(TAG, "Exception getting SAFE version (returning UNSUPPORTED): " + e);
         version = VERSION_UNSUPPORTED;
      }

      return version;
   }


   /**
    * Example: "ENTERPRISE_SDK_VERSION_2_1" strips to "2_1", giving major 2 and minor 1, so 21.
    * "ENTERPRISE_SDK_VERSION_4" has no underscore and gives 40. "ENTERPRISE_SDK_VERSION_5_0_1"
    * stops the minor at the second underscore and gives 50. Anything without the prefix gives
    * VERSION_UNSUPPORTED.
    */
   private static int getSAFEVersionFromString(String safeVersionString) {
      final String enterprise_prefix = "ENTERPRISE_SDK_VERSION_";
      if (!safeVersionString.startsWith(enterprise_prefix)) {
         MiLog.e(TAG, "SAFE version string does not begin with enterprise tag: " + safeVersionString);
         return SAFEConstants.VERSION_UNSUPPORTED;
      }
      if (safeVersionString.equals(enterprise_prefix)) {
         MiLog.e(TAG, "SAFE version string is bad: '" + safeVersionString + "'");
         return SAFEConstants.VERSION_UNSUPPORTED;
      }

      // remove tag prefix
      int prefix_length = enterprise_prefix.length();
      int major_str_start_index = prefix_length;
      String versionString = safeVersionString.substring(major_str_start_index);

      int major = -1;
      int minor = 0;

      int major_str_end_index = versionString.indexOf('_');
      if (major_str_end_index == -1) {
         major = getNumber(versionString);
         if (major == -1) {
            MiLog.e(TAG, "Could not parse version from string: " + versionString);
            return SAFEConstants.VERSION_UNSUPPORTED;
         }

         // return the version instances
         return toVersion(major, minor);
      }

      String majorString = versionString.substring(0, major_str_end_index);
      major = getNumber(majorString);

      if (major == -1) {
         MiLog.e(TAG, "Could not parse major version from string: " + versionString);
         return SAFEConstants.VERSION_UNSUPPORTED;
      }

      // A trailing underscore, as in "3_", keeps minor 0 and gives 30.
      if (major_str_end_index == (versionString.length() - 1)) {
         MiLog.e(TAG, "Weird format for SAFE version string. Ends in an underscore.");
         return toVersion(major, minor);
      }

      int minor_start_index = 1; // skip the '_'
      int minor_str_start_index = major_str_end_index + minor_start_index;
      // Anything after a second underscore is dropped.
      int minor_str_end_index = versionString.indexOf('_', minor_str_start_index);

      String minorString;
      if (minor_str_end_index == -1) {
         minorString = versionString.substring(minor_str_start_index);
      } else {
         minorString = versionString.substring(minor_str_start_index, minor_str_end_index);
      }

      minor = getNumber(minorString);
      // An unparseable minor, as in "2_x", still yields the major alone: 20.
      if (minor == -1) {
         MiLog.e(TAG, "Unable to extract minor version from SAFE version string: " + versionString);
         return toVersion(major, 0);
      }

      return toVersion(major, minor);
   }


   /**
    * Returns -1 for non-numeric text. A literal "-1" therefore looks the same as a parse failure
    * to every caller.
    */
   private static int getNumber(String val) {
      int num = -1;
      try {
         num = Integer.parseInt(val);
      } catch (NumberFormatException nfe) {
         // do nothing, number is already set
      }

      return num;
   }

   /**
    * A minor of 10 or more carries into the major's digit: (2, 10) gives 30.
    */
   private static int toVersion(int major, int minor) {
      return (major * 10) + minor;
   }
}
