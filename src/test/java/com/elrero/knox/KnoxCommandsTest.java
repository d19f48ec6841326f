/*
 * Exercises COMMAND_KNOX through the plugin. Each call builds a knoxXml from a command type and
 * alternating parameter pairs, runs doCommand, reads the reply as a KeyValueSet, and uses ok to
 * judge success. The tests cover device-wide lists and actions, container lifecycle and policies,
 * container packages, license, SEAndroid, attestation and keystore commands, the removal
 * broadcast, and dispatch errors. Asynchronous results arrive as broadcasts collected into a list
 * from setUp onward, which awaitBroadcast polls while draining the main looper. Per-container
 * tests first create a container and take the highest id from GET_ALL_CONTAINER_IDS.
 */
package com.elrero.knox;

import static com.elrero.PluginTestSupport.doCommand;
import static com.elrero.PluginTestSupport.knoxXml;
import static com.elrero.PluginTestSupport.ok;
import static com.elrero.PluginTestSupport.receivedBroadcasts;
import static com.elrero.PluginTestSupport.response;
import static com.elrero.PluginTestSupport.startPlugin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.elrero.commonmirror.KeyValueSet;
import com.elrero.samsungplugin.PluginMain;
import com.sec.enterprise.knox.EnterpriseContainerManager;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.KnoxContainerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** COMMAND_KNOX: device-level, Knox-level and per-container commands, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class KnoxCommandsTest {

    /**
     * The action of attestation result broadcasts, which setUp also listens for.
     */
    private static final String ATTESTATION_RESULT = "com.sec.enterprise.knox.intent.action.KNOX_ATTESTATION_RESULT";

    private Application app;
    private PluginMain plugin;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        plugin = startPlugin();
        // Collects intents with these two actions from this point on. awaitBroadcast scans the
        // list again after each looper drain.
        broadcasts = receivedBroadcasts("sam2mi.msg", ATTESTATION_RESULT);
    }

    @Test
    public void deviceLevelLists() throws Exception {
        // Colon-separated SSIDs, including an empty entry, are stored and returned exactly as
        // sent.
        assertTrue(ok(knox("SET_WIFI_BLACKLIST", "SSID_NAMES", "guest:lab::5")));
        assertEquals("guest:lab::5", knox("GET_WIFI_BLACKLIST").get("SSID_NAMES"));
        // An empty string clears the list, and reading it back answers "".
        assertTrue(ok(knox("SET_WIFI_BLACKLIST", "SSID_NAMES", "")));
        assertEquals("", knox("GET_WIFI_BLACKLIST").get("SSID_NAMES"));

        ApplicationPolicy apps = new EnterpriseDeviceManager(app).getApplicationPolicy();
        // A plain name and a trailing-wildcard pattern are both kept, and the named package is
        // disabled.
        assertTrue(ok(knox("SET_APP_BLACKLIST", "PACKAGE_NAME", "com.android.chrome,com.bad.*")));
        assertEquals("com.android.chrome,com.bad.*", knox("GET_APP_BLACKLIST").get("PACKAGE_NAME"));
        assertFalse(apps.getApplicationStateEnabled("com.android.chrome"));
        // Replacing the list with one that leaves chrome out enables chrome again.
        assertTrue(ok(knox("SET_APP_BLACKLIST", "PACKAGE_NAME", "com.bad.*")));
        assertTrue(apps.getApplicationStateEnabled("com.android.chrome"));

        // The app is disabled first so that whitelisting visibly enables it again.
        apps.setDisableApplication("com.google.android.youtube");
        assertTrue(ok(knox("SET_APP_WHITELIST", "PACKAGE_NAME", "com.google.android.youtube,com.x")));
        assertEquals("com.google.android.youtube,com.x", knox("GET_APP_WHITELIST").get("PACKAGE_NAME"));
        assertTrue(apps.getApplicationStateEnabled("com.google.android.youtube"));
        apps.setDisableApplication("com.google.android.youtube");
        assertTrue(ok(knox("SET_APP_WHITELIST", "PACKAGE_NAME", "*"))); // a Knox wildcard, no regex
        assertTrue(apps.getApplicationStateEnabled("com.google.android.youtube"));
    }

    @Test
    public void deviceActions() throws Exception {
        assertTrue(ok(knox("REBOOT", "REBOOT_REASON", "policy update")));
        // The shadow PowerManager records reboot reasons, so the reason passed through is
        // observable.
        assertTrue(shadowOf(app.getSystemService(PowerManager.class)).getRebootReasons().contains("policy update"));
        assertTrue(ok(knox("ENABLE_FINGERPRINT", "ENABLE", "false")));

        assertTrue(ok(knox("CHECK_DEVICE_INVENTORY")));
        Intent result = awaitBroadcast("sam2mi.msg");
        assertEquals("CHECK_DEVICE_INVENTORY", result.getStringExtra("type"));
        // The default of true means this check fails unless the broadcast really carries
        // response=false.
        assertFalse(result.getBooleanExtra("response", true));
    }

    @Test
    public void containers() throws Exception {
        String id = createContainer();
        // Creating a container also registers a configuration type under this name.
        assertNotNull(KnoxContainerManager.getConfigurationTypeByName("mi_knox_configuration"));
        assertTrue(knox("GET_ALL_CONTAINER_IDS").get("CONTAINER_IDS").contains(id));
        // A container's status moves from active to locked and back with LOCK and UNLOCK.
        assertEquals("CONTAINER_ACTIVE", status(id));
        assertTrue(ok(knox("LOCK", "ID", id)));
        assertEquals("CONTAINER_LOCKED", status(id));
        assertTrue(ok(knox("UNLOCK", "ID", id)));
        assertEquals("CONTAINER_ACTIVE", status(id));
        assertTrue(ok(knox("CHECK_EXCHANGE_CAPABLE", "ID", id)));
    }

    @Test
    public void containerPolicy() throws Exception {
        String id = createContainer();
        assertNull(knox("SET_PASSWORD_POLICY", "ID", id, "MIN_LENGTH", "8", "HISTORY", "3", "EXPIRES", "30")
                .get("error"));
        // EXPIRES is in days: 30 × 24 × 60 × 60 × 1000 gives 2592000000 ms.
        assertEquals(2592000000L, EnterpriseKnoxManager.getInstance().getKnoxContainerManager(app, Integer.parseInt(id))
                .getBasePasswordPolicy().getPasswordExpirationTimeout(null));
        assertTrue(ok(knox("IS_PASSWORD_SUFFICIENT", "ID", id)));
        assertTrue(ok(knox("ENFORCE_PASSWORD_CHANGE", "ID", id)));
        // After a forced change, the same password check no longer passes.
        assertFalse(ok(knox("IS_PASSWORD_SUFFICIENT", "ID", id)));
        assertTrue(ok(knox("RESET_PASSWORD", "ID", id)));

        knox("SET_BROWSER_POLICY", "ID", id, "AUTOFILL", "false", "COOKIES", "true", "JAVASCRIPT", "false",
                "POPUPS", "true", "SHOW_SECURITY_WARNING", "true", "SMARTCARD_AUTH", "true");
        knox("SET_BROWSER_POLICY", "ID", id, "COOKIES", "false");  // absent keys stay as they are
        KeyValueSet browser = knox("GET_BROWSER_POLICY", "ID", id);
        assertTrue(ok(browser));
        // The order is autofill, cookies, javascript, popups, warning, smartcard. Only COOKIES
        // moved from true to false after the second call.
        assertEquals("false,false,false,true,true,true", browser.get("AUTOFILL") + "," + browser.get("COOKIES")
                + "," + browser.get("JAVASCRIPT") + "," + browser.get("POPUPS") + ","
                + browser.get("SHOW_SECURITY_WARNING") + "," + browser.get("SMARTCARD_AUTH"));

        assertNull(knox("SET_RESTRICTIONS_POLICY", "ID", id, "ALLOW_EMAIL_ACCOUNT_CREATION", "false").get("error"));
        // The restriction shows up in the container's own email policy.
        assertFalse(ecm(id).getEmailPolicy().isAccountAdditionAllowed());
        String asid = knox("GET_ACTIVESYNC_ID", "ID", id).get("ACTIVE_SYNC_ID");
        // The ActiveSync id reported for a container is that container's device id, not the
        // device-level one.
        assertEquals(asid, ecm(id).getExchangeAccountPolicy().getDeviceId());
    }

    @Test
    public void containerPackages() throws Exception {
        String id = createContainer();
        // An empty whitelist answers not ok.
        assertFalse(ok(knox("GET_WHITELIST_PACKAGE_LIST", "ID", id)));
        assertTrue(ok(knox("WHITELIST_PACKAGE", "ID", id, "PACKAGE_NAME", "com.a")));
        assertTrue(ok(knox("WHITELIST_PACKAGE", "ID", id, "PACKAGE_NAME", "com.b")));
        assertTrue(ok(knox("DEWHITELIST_PACKAGE", "ID", id, "PACKAGE_NAME", "com.a")));
        // After com.a is removed, only com.b is listed.
        assertEquals("com.b", knox("GET_WHITELIST_PACKAGE_LIST", "ID", id).get("PACKAGE_NAME"));
        assertTrue(ok(knox("TOGGLE_SELECT_APPS_TO_INSTALL_OPTION", "ID", id)));

        File apk = new File(Files.createTempDirectory("apk").toFile(), "com.example.work.apk");
        Files.write(apk.toPath(), new byte[] {1});
        // PACKAGE_PATH's value sits at index 5, which is overwritten later to point at a missing
        // file.
        String[] pkg = {"ID", id, "PACKAGE_NAME", "com.example.work", "PACKAGE_PATH", apk.getPath(), "PACKAGE_VERSION", "2"};
        assertTrue(ok(knox("INSTALL_PACKAGE", pkg)));
        assertTrue(ok(knox("UNINSTALL_PACKAGE", pkg)));
        // Uninstalling a package that is already gone fails.
        assertFalse(ok(knox("UNINSTALL_PACKAGE", pkg)));
        pkg[5] = apk.getPath() + ".missing";
        // Installing from a path that does not exist fails.
        assertFalse(ok(knox("INSTALL_PACKAGE", pkg)));
    }

    @Test
    public void knoxServices() throws Exception {
        assertFalse(ok(knox("ACTIVATE_KNOX_LICENSE", "LICENSE", "KLM06-TEST")));

        File policy = File.createTempFile("file_contexts", "");
        Files.write(policy.toPath(), "/data/work(/.*)? u:object_r:work_file:s0".getBytes(StandardCharsets.UTF_8));
        // A file_contexts entry is applied from a file path. An unknown policy name or a missing
        // file fails below.
        assertTrue(ok(knox("SET_SEANDROID_POLICY", "POLICY_NAME", "FILE_CONTEXTS", "POLICY_FILE", policy.getPath())));
        assertFalse(ok(knox("SET_SEANDROID_POLICY", "POLICY_NAME", "NO_SUCH", "POLICY_FILE", policy.getPath())));
        assertFalse(ok(knox("SET_SEANDROID_POLICY", "POLICY_NAME", "FILE_CONTEXTS", "POLICY_FILE", policy + ".x")));
        assertTrue(ok(knox("REVOKE_SEANDROID_POLICIES")));

        assertTrue(ok(knox("START_ATTESTATION", "NONCE", "3f9a0c")));
        Intent attestation = awaitBroadcast(ATTESTATION_RESULT);
        assertEquals("3f9a0c", attestation.getStringExtra("nonce"));
        // Defaulting to true makes the check fail unless rooted=false is really present.
        assertFalse(attestation.getBooleanExtra("rooted", true));

        assertFalse(ok(knox("IS_TIMA_KEYSTORE_ENABLED")));
        assertTrue(ok(knox("ENABLE_TIMA_KEYSTORE", "ENABLE", "true")));
        // The keystore query reads false before the enable and true after it.
        assertTrue(ok(knox("IS_TIMA_KEYSTORE_ENABLED")));
    }

    @Test
    public void removalCallbackBroadcast() throws Exception {
        // The other container is made first and so has the lower id. createContainer answers the
        // highest id, so id is the one removed, and other stays for the final probe.
        String other = createContainer();
        String id = createContainer();
        assertTrue(ok(knox("REMOVE_CONTAINER", "ID", id, "NAME", "work")));
        Intent removed = awaitBroadcast("sam2mi.msg");
        assertEquals("COMMAND_KNOX", removed.getStringExtra("type"));
        assertEquals("CONTAINER_REMOVED", removed.getStringExtra("KNOX_COMMAND_TYPE"));
        assertEquals("work", removed.getStringExtra("NAME"));
        assertEquals(Integer.parseInt(id), removed.getIntExtra("ID", 0));
        // STATUS is only required to be present; its value is not checked.
        assertNotNull(removed.getStringExtra("STATUS"));
        // A removed container's status reads the same as an id that never existed.
        assertEquals("CONTAINER_DOESNT_EXISTS", status(id));
        assertFalse(knox("GET_ALL_CONTAINER_IDS").get("CONTAINER_IDS").contains(id));
        // A probe that throws on a removed container does not block the next one.
        assertFalse(ok(knox("CHECK_EXCHANGE_CAPABLE", "ID", id)));
        assertTrue(ok(knox("CHECK_EXCHANGE_CAPABLE", "ID", other)));
    }

    @Test
    public void dispatchRules() throws Exception {
        // A COMMAND_KNOX with no KNOX_COMMAND_TYPE element is rejected before anything else.
        assertEquals("Missing KNOX_COMMAND_TYPE",
                response(doCommand(plugin, "<command><type>COMMAND_KNOX</type></command>")).get("error"));
        assertEquals("ContainerId was not found", knox("LOCK").get("error"));
        // Without an ID, even an unknown type fails on the container id first, so the id lookup
        // comes before type dispatch.
        assertEquals("ContainerId was not found", knox("NO_SUCH_COMMAND").get("error"));
        assertEquals("Container was not found for Id: 9999", knox("LOCK", "ID", "9999").get("error"));
        assertEquals("CONTAINER_DOESNT_EXISTS", status("9999"));
        // With a valid container, the unknown type itself is reported.
        assertEquals("Unknown command type found: NO_SUCH_COMMAND",
                knox("NO_SUCH_COMMAND", "ID", createContainer()).get("error"));
    }

    /** Creates a container with a password policy and answers its id, the highest one. */
    private String createContainer() throws Exception {
        assertTrue(ok(knox("CREATE_CONTAINER", "NAME", "work", "MIN_LENGTH", "6",
                "PASSWORD_QUALITY", "PASSWORD_QUALITY_COMPLEX")));
        // The lazy prefix lets the pattern keep the last number before the closing bracket, so
        // "[3, 7]" becomes "7" and "[12]" becomes "12". With "[]" there is no match and the text
        // comes back unchanged.
        return knox("GET_ALL_CONTAINER_IDS").get("CONTAINER_IDS").replaceAll(".*?(\\d+)]$", "$1");
    }

    private static EnterpriseContainerManager ecm(String id) {
        return EnterpriseKnoxManager.getInstance().getEnterpriseContainerManager(Integer.parseInt(id));
    }

    /**
     * The status lookup also answers for unknown ids, as dispatchRules shows with 9999.
     */
    private String status(String id) throws Exception {
        return knox("UPDATE_CONTAINER_STATUS", "ID", id).get("STATUS");
    }

    private Intent awaitBroadcast(String action) throws Exception {
        // Up to 300 rounds, with a 10 ms sleep between them: about 3 seconds of sleeping plus the
        // looper drains.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Returns the earliest matching intent in the list, so a later broadcast with the same
            // action in the same test is not reached.
            for (Intent intent : broadcasts) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        // Fails the test when no broadcast with the action arrived within the rounds.
        throw new AssertionError("no broadcast " + action);
    }

    private KeyValueSet knox(String type, String... params) throws Exception {
        return response(doCommand(plugin, knoxXml(type, params)));
    }
}
