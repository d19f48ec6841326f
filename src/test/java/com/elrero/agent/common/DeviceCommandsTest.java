/*
 * Drives COMMAND_DOCOMMAND with JSON text and checks the reply codes and the JSON state that later
 * get calls report. Each test starts its own plug-in with startPlugin. send wraps the JSON in
 * command XML and parses the reply into a KeyValueSet; code reads responseCode from it, and get
 * additionally requires code "0" and parses responseMesssage as JSON. In these tests "0" marks
 * success, "2" a refused or failed set, and "3" an invalid or unsupported command. The
 * set-then-get order in each test matters, because the get results show the state left by earlier
 * sets.
 */
package com.elrero.agent.common;

import static com.elrero.PluginTestSupport.docommandXml;
import static com.elrero.PluginTestSupport.response;
import static com.elrero.PluginTestSupport.startPlugin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Environment;

import com.elrero.commonmirror.KeyValueSet;
import com.elrero.samsungplugin.PluginMain;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** COMMAND_DOCOMMAND: DEVICE_ENCRYPTION, LOCKDOWN, DEVICE_APP_POLICY and the error paths. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCommandsTest {

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, so an apk file made in
     * one test never exists in another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Sends a JSON command (single quotes stand for double ones) and answers the reply. */
    private static KeyValueSet send(PluginMain plugin, String json) {
        // Every single quote becomes a double quote, so the JSON in these tests cannot contain a
        // literal single quote. doCommand runs on the test thread, without the worker thread and
        // looper idling that PluginTestSupport.doCommand adds.
        return response(plugin.doCommand(docommandXml(json.replace('\'', '"'))));
    }

    private static String code(PluginMain plugin, String json) {
        return send(plugin, json).get("responseCode");
    }

    /**
     * Success is asserted before parsing, so a refused command fails on the code rather than on a
     * JSON parse error.
     */
    private static JSONObject get(PluginMain plugin, String json) throws Exception {
        KeyValueSet reply = send(plugin, json);
        assertEquals("0", reply.get("responseCode"));
        return new JSONObject(reply.get("responseMesssage"));
    }

    /**
     * Traced values: device status starts at 1 and stays 1 after a set with
     * ENCRYPTION_SUPPRESS_EXECUTION true, then becomes 3 after the same set without it; the SD
     * status is 0 with no card, 1 once mounted, and 3 after its set.
     */
    @Test
    public void encryptionRequirementsStartEncryptionUnlessSuppressed() throws Exception {
        PluginMain plugin = startPlugin();
        String get = "{'function':'DEVICE_ENCRYPTION','action':'get'}";
        JSONObject status = get(plugin, get);
        assertEquals(1, status.getInt("DEVICE_ENCRYPTION_KEY_STATUS"));
        assertEquals(0, status.getInt("SDCARD_ENCRYPTION_KEY_STATUS")); // no SD card

        assertEquals("0", code(plugin, "{'function':'DEVICE_ENCRYPTION','action':'set',"
                + "'DEVICE_ENCRYPTION_KEY_TYPE':1,'ENCRYPTION_SUPPRESS_EXECUTION':true}"));
        assertEquals(1, get(plugin, get).getInt("DEVICE_ENCRYPTION_KEY_STATUS"));
        assertEquals("0", code(plugin, "{'function':'DEVICE_ENCRYPTION','action':'set',"
                + "'DEVICE_ENCRYPTION_KEY_TYPE':1,'SDCARD_ENCRYPTION_KEY_TYPE':2}"));
        assertEquals(3, get(plugin, get).getInt("DEVICE_ENCRYPTION_KEY_STATUS"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a card goes in
        assertEquals(1, get(plugin, get).getInt("SDCARD_ENCRYPTION_KEY_STATUS"));
        assertEquals("0", code(plugin, "{'function':'DEVICE_ENCRYPTION','action':'set',"
                + "'DEVICE_ENCRYPTION_KEY_TYPE':1,'SDCARD_ENCRYPTION_KEY_TYPE':1}"));
        assertEquals(3, get(plugin, get).getInt("SDCARD_ENCRYPTION_KEY_STATUS"));
    }

    /**
     * Covers three rules of LOCKDOWN set: -1 leaves a setting as it was, an absent key leaves it
     * unchanged, and REMOVABLE_MANAGEMENT reads back per the given MICLIENT package.
     */
    @Test
    public void lockdownSetChangesTheDeviceAndGetShowsIt() throws Exception {
        PluginMain plugin = startPlugin();
        String get = "{'function':'LOCKDOWN','action':'get','LOCKDOWN_MICLIENT_PACKAGE_NAME':'com.lock.client'}";
        String set = "{'function':'LOCKDOWN','action':'set',";
        JSONObject before = get(plugin, get);
        assertEquals(1, before.getInt("LOCKDOWN_CAMERA_KEY_TYPE"));
        assertEquals(2, before.getInt("LOCKDOWN_GPS_ENABLED_KEY_TYPE")); // GPS is off
        assertEquals(1, before.getInt("LOCKDOWN_REMOVABLE_MANAGEMENT"));

        assertEquals("0", code(plugin, set + "'LOCKDOWN_CAMERA_KEY_TYPE':2,'LOCKDOWN_ANDROIDBROWSER_KEY_TYPE':2,"
                + "'LOCKDOWN_YOUTUBE_KEY_TYPE':-1,'LOCKDOWN_OUTGOING_SMS_KEY_TYPE':2,"
                + "'LOCKDOWN_GPS_ENABLED_KEY_TYPE':1,'LOCKDOWN_GPS_CHANGE_ALLOW_KEY_TYPE':2,"
                + "'LOCKDOWN_REMOVABLE_MANAGEMENT':2,'LOCKDOWN_MICLIENT_PACKAGE_NAME':'com.lock.client'}"));
        JSONObject after = get(plugin, get);
        assertEquals(2, after.getInt("LOCKDOWN_CAMERA_KEY_TYPE"));
        assertEquals(2, after.getInt("LOCKDOWN_ANDROIDBROWSER_KEY_TYPE"));
        assertEquals(1, after.getInt("LOCKDOWN_YOUTUBE_KEY_TYPE")); // -1 leaves it
        assertEquals(2, after.getInt("LOCKDOWN_OUTGOING_SMS_KEY_TYPE"));
        assertEquals(1, after.getInt("LOCKDOWN_GPS_ENABLED_KEY_TYPE"));
        assertEquals(2, after.getInt("LOCKDOWN_GPS_CHANGE_ALLOW_KEY_TYPE"));
        assertEquals(2, after.getInt("LOCKDOWN_REMOVABLE_MANAGEMENT"));
        assertEquals(1, after.getInt("LOCKDOWN_MICROPHONE_KEY_TYPE")); // absent key: unchanged

        // GPS is still switched while changing it is disallowed, and that block stays.
        assertEquals("0", code(plugin, set + "'LOCKDOWN_GPS_ENABLED_KEY_TYPE':2}"));
        after = get(plugin, get);
        assertEquals(2, after.getInt("LOCKDOWN_GPS_ENABLED_KEY_TYPE"));
        assertEquals(2, after.getInt("LOCKDOWN_GPS_CHANGE_ALLOW_KEY_TYPE"));
    }

    /**
     * NFC value 3 is refused with code 2, and so is REMOVABLE_MANAGEMENT 1. A get without
     * LOCKDOWN_MICLIENT_PACKAGE_NAME then reports -1 for removable management.
     */
    @Test
    public void lockdownRefusesBadValuesAndUnknownClient() throws Exception {
        PluginMain plugin = startPlugin();
        String set = "{'function':'LOCKDOWN','action':'set',";
        assertEquals("2", code(plugin, set + "'LOCKDOWN_NFC_KEY_TYPE':3}"));
        assertEquals("2", code(plugin, set + "'LOCKDOWN_REMOVABLE_MANAGEMENT':1}"));
        assertEquals(-1, get(plugin, "{'function':'LOCKDOWN','action':'get'}").getInt("LOCKDOWN_REMOVABLE_MANAGEMENT"));
    }

    /**
     * Order matters: STOP before install gives 2, install then enables STOP and WIPE, and
     * FORBID/ALLOW_UNINSTALL show as 2/1 through a LOCKDOWN get for that package.
     */
    @Test
    public void appPolicyInstallsBlocksStopsWipesAndRemoves() throws Exception {
        PluginMain plugin = startPlugin();
        String pkg = "com.test.policyapp";
        String set = "{'function':'DEVICE_APP_POLICY','action':'set','APP_POLICY_APP_PKG_NAME':'" + pkg
                + "','APP_POLICY_FUNCTION':";
        assertEquals("2", code(plugin, set + "'APP_POLICY_STOP_APP'}")); // not installed
        File apk = tmp.newFile(pkg + ".apk");
        assertEquals("0", code(plugin, set + "'APP_POLICY_INSTALL_APP','APP_POLICY_APK_PATH':'"
                + apk.getPath() + "','APP_POLICY_INSTALL_ON_SDCARD':false}"));
        assertEquals("0", code(plugin, set + "'APP_POLICY_STOP_APP'}"));
        assertEquals("0", code(plugin, set + "'APP_POLICY_WIPE_APP_DATA_FUNCTION'}"));

        String removable = "{'function':'LOCKDOWN','action':'get','LOCKDOWN_MICLIENT_PACKAGE_NAME':'" + pkg + "'}";
        assertEquals("0", code(plugin, set + "'APP_POLICY_FORBID_UNINSTALL'}"));
        assertEquals(2, get(plugin, removable).getInt("LOCKDOWN_REMOVABLE_MANAGEMENT"));
        assertEquals("0", code(plugin, set + "'APP_POLICY_ALLOW_UNINSTALL'}"));
        assertEquals(1, get(plugin, removable).getInt("LOCKDOWN_REMOVABLE_MANAGEMENT"));

        // Removal still succeeds right after uninstall was forbidden, and afterwards both STOP and
        // a second REMOVE give 2.
        assertEquals("0", code(plugin, set + "'APP_POLICY_FORBID_UNINSTALL'}"));
        assertEquals("0", code(plugin, set + "'APP_POLICY_REMOVE_APP','APP_POLICY_REMOVE_KEEP_CACHE_DATA':true}"));
        assertEquals("2", code(plugin, set + "'APP_POLICY_STOP_APP'}")); // gone
        assertEquals("2", code(plugin, set + "'APP_POLICY_REMOVE_APP'}"));

        JSONObject empty = get(plugin, "{'function':'DEVICE_APP_POLICY','action':'get'}");
        // After removal the get reply holds only its "function" entry, so no app policy entry
        // remains.
        assertEquals(1, empty.length()); // only "function"
    }

    /**
     * INSTALL fails both without APP_POLICY_APK_PATH and with a path to a file that does not
     * exist; every other function fails with code 2 when no package name is given.
     */
    @Test
    public void appPolicyWithoutPackageOrApkFails() {
        PluginMain plugin = startPlugin();
        String set = "{'function':'DEVICE_APP_POLICY','action':'set','APP_POLICY_FUNCTION':";
        assertEquals("2", code(plugin, set + "'APP_POLICY_INSTALL_APP'}"));
        assertEquals("2", code(plugin, set + "'APP_POLICY_INSTALL_APP','APP_POLICY_APK_PATH':'"
                + new File(tmp.getRoot(), "com.test.missing.apk").getPath() + "'}"));
        for (String fn : new String[] { "APP_POLICY_STOP_APP", "APP_POLICY_FORBID_UNINSTALL",
                "APP_POLICY_ALLOW_UNINSTALL", "APP_POLICY_WIPE_APP_DATA_FUNCTION", "APP_POLICY_REMOVE_APP" }) {
            assertEquals(fn, "2", code(plugin, set + "'" + fn + "'}"));
        }
    }

    /**
     * Malformed JSON, a missing function and an unknown function all get code 3 with the same
     * message. A known but unsupported function and an unknown action each get their own text, and
     * a command without TAG_COMMANDTEXT gets a reply with an "error" key instead.
     */
    @Test
    public void badCommandsGetErrorAnswers() {
        PluginMain plugin = startPlugin();
        for (String json : new String[] { "{not json", "{'action':'get'}", "{'function':'NOPE','action':'get'}" }) {
            KeyValueSet reply = send(plugin, json);
            assertEquals(json, "3", reply.get("responseCode"));
            assertEquals("Invalid command", reply.get("responseMesssage"));
        }
        KeyValueSet reply = send(plugin, "{'function':'DEVICE_CERTIFICATE_MANAGEMENT','action':'get'}");
        assertEquals("3", reply.get("responseCode"));
        assertEquals("Unsupported function:DEVICE_CERTIFICATE_MANAGEMENT", reply.get("responseMesssage"));
        reply = send(plugin, "{'function':'LOCKDOWN','action':'put'}");
        assertEquals("3", reply.get("responseCode"));
        assertEquals("Unsupported action", reply.get("responseMesssage"));
        assertNotNull(response(plugin.doCommand("<command><type>COMMAND_DOCOMMAND</type></command>")).get("error"));
    }
}
