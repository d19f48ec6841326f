package com.elrero.agent.common;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class MiscUtils {
	public static final String TAG = "MiscUtils";

  public static boolean isEmpty(String val) {
    return val == null || val.trim().length() == 0;
  }

  public static byte[] decodeClientCert(String certStr) {
    return Base64.decode(certStr, Base64.NO_WRAP);
  }

  public static String md5(String raw) {
    String s;
    if (isEmpty(raw)) {
      s = "";
    } else {
      try {
        MessageDigest digester = MessageDigest.getInstance("MD5");
        digester.update(raw.getBytes());
        s = Base64.encodeToString(digester.digest(), Base64.NO_WRAP);
      } catch (NoSuchAlgorithmException e) {
        MiLog.w(TAG, "Failed to MD5 password string:" + e);
        s = "";
      }
    }
    return s;
  }

  public static String escapeXML(String str) {
    return str.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;")
        .replaceAll("\"", "&quot;").replaceAll("'", "&apos;");
  }

  public static String unescapeXML(String str) {
    if (str == null) {
      return null;
    }
    return str.replaceAll("&lt;", "<")
        .replaceAll("&gt;", ">")
        .replaceAll("&quot;", "\"")
        .replaceAll("&apos;", "'")
        .replaceAll("&amp;", "&");
  }
  
  public static void deleteFolderContent(File folder) {
	  try {
	    File[] files = folder.listFiles();
		for (File file : files) {
	      if (file.isDirectory())  {
		    deleteFolderContent(file);
		  }
	      file.delete();
		}
	  } catch (Exception e) {
		MiLog.w(TAG, "Failed to delete folder content:" + e);
	  }
	}

  /**
   * Send a message to any one into listening. This is fairly ephemeral as intents are sent around
   * and then just gone.
   */
  public static void broadcastMessage(Context context, Bundle data) {
    Intent intent = new Intent();
    intent.putExtras(data);
    intent.setAction("sam2mi.msg");
    context.getApplicationContext().sendBroadcast(intent);
  }

  /**
   * @param context platform for the app
   * @param api policy feature we're interested in.
   * @return false for not supported mi.
   */
  public static boolean isApiSupported(final Context context, final int api) {
    return SAFEVersion.getSAFEVersion() >= api;
  }
  
  /** @return True when running on ICS or later */
  public static boolean isICSOrLater() {
    return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
  }

  /**
   * @return True when running on ICS but before JB
   */
  public static boolean isExactlyICS() {
    return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH
        && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN;
  }

  /**
   * Get the DeviceAdmin component that ElreRo is registered under
   * @param context the application context
   * @return the dpm component or null
   */
  public static ComponentName getOurDeviceAdmin(Context context) {
    ComponentName component;
    DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    String ourPackageName = context.getPackageName();
    List<ComponentName> adminList = dpm.getActiveAdmins();
    if (adminList != null) {
      component = null;
      for (ComponentName p : adminList) {
        if (ourPackageName.equals(p.getPackageName())) {
          component = p;
          break;
        }
      }
      if (component == null) {
        MiLog.e(TAG, "Could not find DeviceAdmin");
      }
    } else {
      MiLog.e(TAG, "Could not find any DeviceAdmin");
      component = null;
    }

    return component;
  }

}
