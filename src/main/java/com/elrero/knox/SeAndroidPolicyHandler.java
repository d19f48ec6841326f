/*
 * Applies or revokes SEAndroid policy through the Knox SEAndroidPolicy API and reports the outcome
 * as an XML response built by PluginMain.createResponse. setPolicy reads the file named by
 * POLICY_FILE fully into memory, then picks one of five setters by the POLICY_NAME value. Both
 * public methods start with result = -1, and only a returned 0 sets RESPONSE_BOOLEAN to true.
 */
package com.elrero.knox;

import android.content.Context;

import com.elrero.agent.common.MiLog;
import com.elrero.commonmirror.KeyValueSet;
import com.elrero.samsungplugin.PluginMain;
import com.elrero.samsungpluginmirror.KnoxPluginIPCConstants;
import com.sec.enterprise.knox.seandroid.SEAndroidPolicy;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class SeAndroidPolicyHandler {
    private static final String TAG = "SeAndroidPolicyHandler";

    private SeAndroidPolicyHandler() {
    }


    // Apply SE Policy
    public static String setPolicy(Context context, KeyValueSet kvs) {
        KeyValueSet retValue = new KeyValueSet();
        SEAndroidPolicy policy = SEAndroidPolicy.getInstance(context);
        // Because result starts at -1, a file that could not be read, an unrecognised policy name,
        // or a SecurityException all leave it at -1. Each of these then reports false.
        int result = -1;
        byte[] data = null;
        String seAction = kvs.get(KnoxPluginIPCConstants.SeAndroidKey.POLICY_NAME.name());
        String seFile = kvs.get(KnoxPluginIPCConstants.SeAndroidKey.POLICY_FILE.name());
        // An IOException is logged and swallowed here. data stays null, so no setter is called and
        // the response falls through to false.
        try {
            data = readFile(new File(seFile));
        } catch (IOException e) {
            MiLog.e(TAG,"Exception while readin file for SE Policy: " + seFile + "/" + e);
        }

        if (data != null) {
            try {
                // The policy name is matched against the enum constant names of SeAndroidKey. A
                // name matching none of the five is logged as wrong and no policy is sent.
                if (seAction.equals(KnoxPluginIPCConstants.SeAndroidKey.APP_CONTEXTS.name())) {
                    result = policy.setSEAppContexts(data);
                } else if (seAction.equals(KnoxPluginIPCConstants.SeAndroidKey.FILE_CONTEXTS.name())) {
                    result = policy.setFileContexts(data);
                } else if (seAction.equals(KnoxPluginIPCConstants.SeAndroidKey.MAC_PERMISSION.name())) {
                    result = policy.setMacPermission(data);
                } else if (seAction.equals(KnoxPluginIPCConstants.SeAndroidKey.PROPERTY_CONTEXTS.name())) {
                    result = policy.setPropertyContexts(data);
                } else if (seAction.equals(KnoxPluginIPCConstants.SeAndroidKey.SELINUX_POLICY.name())) {
                    result = policy.setSELinuxPolicy(data);
                } else {
                    MiLog.e(TAG, "Wrong SE Policy: " + seAction);
                }
            } catch(SecurityException sece) {
                MiLog.w(TAG, "SecurityException while applying policy: " + seAction + " " + sece );
            }
        }

        MiLog.d(TAG, "Result of applying policy: " + seAction + " = " + result);
        // Success is strictly result == 0, so any other code the setter returns counts as failure,
        // not only -1.
        retValue.set("RESPONSE_BOOLEAN", result == 0);
        return PluginMain.createResponse(retValue);
    }

    // Reset SELinux policy
    public static String revokePolicy(Context context) {
        KeyValueSet retValue = new KeyValueSet();
        SEAndroidPolicy policy = SEAndroidPolicy.getInstance(context);
        // Without this default, a SecurityException would leave nothing to report. With it, the
        // call still produces a response with RESPONSE_BOOLEAN false.
        int result = -1;
        try {
            result = policy.revokeSELinuxPolicy();
            MiLog.d(TAG, "revokeSELinuxPolicy() = " + result);
        } catch (SecurityException sece) {
            MiLog.w(TAG, "SecurityException while calling revokeSELinuxPolicy():  " + sece);
        }
        retValue.set("RESPONSE_BOOLEAN", result == 0);
        return PluginMain.createResponse(retValue);
    }

    // Utility for reading SE Policy file
    private static byte[] readFile(File file) throws IOException {
        byte data[];
        RandomAccessFile accessFile = new RandomAccessFile(file, "r");
        try {
            // The cast detects files too large for one Java array. For example, a length of
            // 3,000,000,000 casts to a negative int, differs from the long, and throws instead of
            // allocating.
            long length = accessFile.length();
            int intLength = (int) length;
            if (intLength != length) {
                throw new IOException("File size >= 2 GB");
            }
            data = new byte[intLength];
            accessFile.readFully(data);
        } finally {
            accessFile.close();
        }
        return data;
    }
}
