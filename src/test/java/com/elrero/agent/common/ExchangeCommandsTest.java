/*
 * Drives the EXCHANGE and EXCHANGE_KNOX functions end to end. Each test builds a JSON command from
 * alternating key/value arguments, wraps it with docommandXml and runs it through the started
 * plugin's doCommand. The reply is read back as a KeyValueSet. Results are checked in two ways:
 * through the reply's responseCode and settings JSON, and directly against the
 * ExchangeAccountPolicy of the device or of a container created through COMMAND_KNOX. The argument
 * builders nest, since configure, settings and wipe all start from account, and join appends
 * further pairs after them. A later duplicate key therefore replaces an earlier one when it is put
 * into the JSONObject.
 */
package com.elrero.agent.common;

import static com.elrero.PluginTestSupport.docommandXml;
import static com.elrero.PluginTestSupport.doCommand;
import static com.elrero.PluginTestSupport.knoxXml;
import static com.elrero.PluginTestSupport.response;
import static com.elrero.PluginTestSupport.startPlugin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.ExchangeAccountPolicy;
import android.content.Context;

import com.elrero.commonmirror.KeyValueSet;
import com.elrero.samsungplugin.PluginMain;
import com.elrero.samsungplugin.SharedPrefs;
import com.sec.enterprise.knox.EnterpriseContainerManager;
import com.sec.enterprise.knox.EnterpriseKnoxManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** EXCHANGE and EXCHANGE_KNOX through COMMAND_DOCOMMAND, on the device and in a container. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeCommandsTest {

    /**
     * setUp sets these again for every test. deviceEap is the device-level policy, in which
     * container accounts must not appear.
     */
    private Context ctx;
    private EnterpriseDeviceManager edm;
    private ExchangeAccountPolicy deviceEap;
    private PluginMain plugin;

    @Before
    public void setUp() {
        plugin = startPlugin();
        ctx = RuntimeEnvironment.getApplication();
        // A second manager on the same application context, used only to observe what the plugin's
        // commands changed on the device.
        edm = new EnterpriseDeviceManager(ctx);
        deviceEap = edm.getExchangeAccountPolicy();
    }

    /**
     * Produces {function, action, pairs...}. keyValues must alternate a String key and its value.
     * An odd count throws ArrayIndexOutOfBoundsException at i + 1, and a non-String key throws
     * ClassCastException.
     */
    private KeyValueSet send(String function, String action, Object... keyValues) throws Exception {
        JSONObject cmd = new JSONObject().put("function", function).put("action", action);
        for (int i = 0; i < keyValues.length; i += 2) {
            cmd.put((String) keyValues[i], keyValues[i + 1]);
        }
        // The JSON text travels inside the docommand XML, and response turns the plugin's reply
        // string into a KeyValueSet.
        return response(doCommand(plugin, docommandXml(cmd.toString())));
    }

    /** The response code of a set. */
    private String set(String function, Object... keyValues) throws Exception {
        // The tests compare this with "0" for success and with "2" for a refused configure or
        // wipe.
        return send(function, "set", keyValues).get("responseCode");
    }

    private JSONObject get(String function, Object... keyValues) throws Exception {
        KeyValueSet reply = send(function, "get", keyValues);
        // Asserting code "0" here makes a failed query fail the test instead of yielding empty
        // JSON. A reply holding only "function" (length 1) means no account was found.
        assertEquals("0", reply.get("responseCode"));
        return new JSONObject(reply.get("responseMesssage"));
    }

    /**
     * Copies a's elements first, then b's, into a new array. With an empty b the result is just a
     * copy of a, which is how the empty container-id case below adds nothing.
     */
    private static Object[] join(Object[] a, Object... b) {
        Object[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** The keys that name the account of user@corp.example, then more keys. */
    private static Object[] account(String user, Object... more) {
        // The domain CORP and host mail.corp.example are fixed so that idOf can look the account
        // up with the same three values.
        return join(new Object[] {"EXCHANGE_KEY_EMAIL", user + "@corp.example",
                "EXCHANGE_KEY_USER", user, "EXCHANGE_KEY_DOMAIN", "CORP",
                "EXCHANGE_KEY_HOST", "mail.corp.example"}, more);
    }

    /** A configure of that account; later keys override earlier ones. */
    private static Object[] configure(String user, int updateType, Object... more) {
        // The defaults are SSL on, all-certificates off, 7 downloads, peak frequency as the string
        // "100", name Work and password pw1. Because more follows them, a test can override any
        // default, for example an empty EXCHANGE_KEY_PASSWORD to reach the missing-password case.
        return account(user, join(new Object[] {"EXCHANGE_KEY_CONFIGURE", true,
                "EXCHANGE_KEY_UPDATE_TYPE", updateType, "EXCHANGE_KEY_USE_SSL", true,
                "EXCHANGE_KEY_ACCEPT_ALL_CERTS", false, "EXCHANGE_KEY_MAX_DOWNLOADS", 7,
                "EXCHANGE_KEY_PEAK_FREQUENCY", "100", "EXCHANGE_NAME", "Work",
                "EXCHANGE_KEY_PASSWORD", "pw1"}, more));
    }

    private static Object[] settings(String user, Object... more) {
        // Turns a get into a query for the account's current settings.
        return account(user, join(new Object[] {"EXCHANGE_KEY_CURRENT_SETTINGS", true}, more));
    }

    private static Object[] wipe(String user, Object... more) {
        // A set carrying EXCHANGE_KEY_WIPE removes the account, after which idOf answers -1.
        return account(user, join(new Object[] {"EXCHANGE_KEY_WIPE", true}, more));
    }

    /**
     * Each value is compared as a string, with the key as the failure message. optString(key,
     * null) yields null for an absent key, so passing null as the expected value asserts that the
     * key is missing.
     */
    private static void assertValues(JSONObject reply, String... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            assertEquals(keyValues[i], keyValues[i + 1], reply.optString(keyValues[i], null));
        }
    }

    /**
     * The tests read a positive id as an existing account and -1 as no account.
     */
    private static long idOf(ExchangeAccountPolicy eap, String user) {
        return eap.getAccountId("CORP", user, "mail.corp.example");
    }

    /** Creates a container through COMMAND_KNOX and returns it. */
    private EnterpriseContainerManager newContainer() throws Exception {
        List<Integer> before = containerIds();
        KeyValueSet created = response(doCommand(plugin, knoxXml("CREATE_CONTAINER")));
        assertEquals("true", created.get("RESPONSE_BOOLEAN"));
        List<Integer> after = containerIds();
        // Diffing the ids before and after creation finds the new container even when earlier ones
        // exist. Exactly one new id is required.
        after.removeAll(before);
        assertEquals(1, after.size());
        return EnterpriseKnoxManager.getInstance().getEnterpriseContainerManager(after.get(0));
    }

    private List<Integer> containerIds() throws Exception {
        // Strips the brackets and spaces, so "[3, 7]" becomes "3,7".
        String ids = response(doCommand(plugin, knoxXml("GET_ALL_CONTAINER_IDS")))
                .get("CONTAINER_IDS").replaceAll("[\\[\\] ]", "");
        List<Integer> list = new ArrayList<>();
        // "[]" becomes "", which split would turn into one empty element that Integer.valueOf
        // rejects. It is therefore mapped to no ids.
        for (String id : ids.isEmpty() ? new String[0] : ids.split(",")) {
            list.add(Integer.valueOf(id));
        }
        return list;
    }

    @Test
    public void exchangeOnTheDeviceAddsReportsUpdatesAndWipes() throws Exception {
        // The ActiveSync id query needs no account and must equal the device policy's own device
        // id.
        assertValues(get("EXCHANGE", "EXCHANGE_KEY_CURRENT_ACTIVESYNCID", true),
                "EXCHANGE_KEY_ACTIVESYNCID", deviceEap.getDeviceId());

        assertEquals("0", set("EXCHANGE", configure("dana", 1,
                "EXCHANGE_KEY_ALLOW_EMAIL_FORWARDING", false)));
        assertTrue(idOf(deviceEap, "dana") > 0);
        // The configure also leaves the email app running, as seen through the application policy.
        assertTrue(edm.getApplicationPolicy().isApplicationRunning("com.android.email"));
        // peak frequency 100 minutes rounds down to the device's 60
        assertValues(get("EXCHANGE", settings("dana")), "EXCHANGE_KEY_USER", "dana",
                "EXCHANGE_KEY_DOMAIN", "CORP", "EXCHANGE_KEY_HOST", "mail.corp.example",
                "EXCHANGE_KEY_EMAIL", "dana@corp.example", "EXCHANGE_NAME", "Work",
                "EXCHANGE_KEY_PEAK_FREQUENCY", "60", "EXCHANGE_KEY_MAX_DOWNLOADS", "7",
                "EXCHANGE_KEY_USE_SSL", "true", "EXCHANGE_KEY_ACCEPT_ALL_CERTS", "false",
                "EXCHANGE_KEY_ALLOW_EMAIL_FORWARDING", "false",
                "EXCHANGE_KEY_ALLOW_HTML_EMAIL", "true", "EXCHANGE_KEY_SMART_CARD_AUTH", "false",
                "EXCHANGE_KEY_CONTAINER_ID", "0");

        // A second type-1 configure of an existing account changes its settings in place instead
        // of being refused.
        assertEquals("0", set("EXCHANGE", configure("dana", 1, "EXCHANGE_KEY_USE_SSL", false,
                "EXCHANGE_NAME", "Work 2")));
        assertValues(get("EXCHANGE", settings("dana")), "EXCHANGE_KEY_USE_SSL", "false",
                "EXCHANGE_NAME", "Work 2");

        assertEquals("0", set("EXCHANGE", wipe("dana")));
        assertEquals(-1, idOf(deviceEap, "dana"));
        assertEquals(1, get("EXCHANGE", settings("dana")).length()); // only "function"
    }

    @Test
    public void exchangeInAContainerUsesItsAccountsAndSmartCardPolicy() throws Exception {
        EnterpriseContainerManager ecm = newContainer();
        int id = ecm.getContainerId();
        assertEquals("0", set("EXCHANGE", configure("cara", 1, "EXCHANGE_KEY_CONTAINER_ID", id,
                "EXCHANGE_KEY_SMART_CARD_AUTH", true, "EXCHANGE_KEY_SMIME_SIGNING_ALIAS", "sig")));
        assertTrue(idOf(ecm.getExchangeAccountPolicy(), "cara") > 0);
        assertEquals(-1, idOf(deviceEap, "cara"));
        // Turning smart card auth on for a container account also switches on Bluetooth secure
        // mode for the device.
        assertTrue(edm.getBluetoothSecureModePolicy().isSecureModeEnabled());

        JSONObject s = get("EXCHANGE", settings("cara", "EXCHANGE_KEY_CONTAINER_ID", id));
        assertValues(s, "EXCHANGE_KEY_USER", "cara", "EXCHANGE_KEY_CONTAINER_ID", "" + id,
                "EXCHANGE_KEY_SMART_CARD_AUTH", "true", "EXCHANGE_KEY_SMIME_SIGNING_ALIAS", "sig",
                "EXCHANGE_KEY_SMIME_ENCRYPTION_ALIAS", null);
        assertEquals(1, get("EXCHANGE", settings("cara")).length()); // not on the device

        assertEquals("0", set("EXCHANGE", wipe("cara", "EXCHANGE_KEY_CONTAINER_ID", id)));
        assertEquals(-1, idOf(ecm.getExchangeAccountPolicy(), "cara"));
        // The wipe also clears the smart card credential requirement for that address and switches
        // secure mode off again.
        assertFalse(ecm.getSmartCardEmailPolicy(ctx).isCredentialRequired("cara@corp.example"));
        assertFalse(edm.getBluetoothSecureModePolicy().isSecureModeEnabled());
    }

    @Test
    public void exchangeKnoxActsInTheGivenContainerAndRefusesOtherIds() throws Exception {
        EnterpriseContainerManager ecm = newContainer();
        int id = ecm.getContainerId();
        ExchangeAccountPolicy eap = ecm.getExchangeAccountPolicy();
        assertEquals("0", set("EXCHANGE_KNOX", configure("kim", 1, "EXCHANGE_KEY_CONTAINER_ID", id)));
        assertTrue(idOf(eap, "kim") > 0);
        assertEquals(-1, idOf(deviceEap, "kim"));
        // The reply echoes the function it was sent under, here EXCHANGE_KNOX.
        assertValues(get("EXCHANGE_KNOX", settings("kim", "EXCHANGE_KEY_CONTAINER_ID", id)),
                "function", "EXCHANGE_KNOX", "EXCHANGE_KEY_USER", "kim",
                "EXCHANGE_KEY_CONTAINER_ID", "" + id);

        // Three id variants are each refused: no id key at all (the empty array), 0 and -3. A set
        // answers "2" and a settings query answers only "function".
        for (Object[] idKey : new Object[][] {{}, {"EXCHANGE_KEY_CONTAINER_ID", 0},
                {"EXCHANGE_KEY_CONTAINER_ID", -3}}) {
            assertEquals("2", set("EXCHANGE_KNOX", join(configure("kim2", 1), idKey)));
            assertEquals("2", set("EXCHANGE_KNOX", join(wipe("kim"), idKey)));
            assertEquals(1, get("EXCHANGE_KNOX", join(settings("kim"), idKey)).length());
        }
        // None of the refused calls took effect: kim2 was not created on the device, and kim still
        // exists in the container.
        assertEquals(-1, idOf(deviceEap, "kim2"));
        assertTrue(idOf(eap, "kim") > 0);

        assertEquals("0", set("EXCHANGE_KNOX", wipe("kim", "EXCHANGE_KEY_CONTAINER_ID", id)));
        assertEquals(-1, idOf(eap, "kim"));
    }

    @Test
    public void pendingEntryAnswersOnlyWithinTheGracePeriodOfAnAddNotYetSeen() throws Exception {
        // Added, then gone from the device before a settings query saw it: the entry answers.
        assertEquals("0", set("EXCHANGE", configure("pat", 1)));
        // Deleting through the policy directly leaves the plugin's saved entry in place.
        assertTrue(deviceEap.deleteAccount(idOf(deviceEap, "pat")));
        // KEY_SAVED_ACCOUNT_ID "-1" shows that the entry has not yet been matched to a real
        // account.
        assertValues(get("EXCHANGE", settings("pat")), "EXCHANGE_KEY_HOST", "mail.corp.example",
                "EXCHANGE_NAME", "Work", "KEY_SAVED_ACCOUNT_ID", "-1");
        // Once 3 minutes have passed since it was saved, the entry is dropped.
        PolicyDef saved = PolicyDef.fromJson(SharedPrefs.getString(ctx, "pat@corp.example-0", null));
        // The entry is keyed by the email address followed by "-0". Backdating it by 3 × 60 × 1000
        // + 1 = 180001 ms puts it 1 ms past the grace period.
        saved.putLongValue("KEY_SAVED_TIMESTAMP", System.currentTimeMillis() - 3 * 60 * 1000 - 1);
        SharedPrefs.putString(ctx, "pat@corp.example-0", saved.toJson());
        assertEquals(1, get("EXCHANGE", settings("pat")).length());
        // The query both answers nothing and removes the stored entry.
        assertNull(SharedPrefs.getString(ctx, "pat@corp.example-0", null));

        // Seen once (saved with its real id), then deleted on the device: dropped at once.
        assertEquals("0", set("EXCHANGE", configure("lee", 1)));
        // This first query is what records the account's real id in the saved entry.
        assertValues(get("EXCHANGE", settings("lee")), "EXCHANGE_KEY_USER", "lee");
        assertTrue(deviceEap.deleteAccount(idOf(deviceEap, "lee")));
        assertEquals(1, get("EXCHANGE", settings("lee")).length());
        assertNull(SharedPrefs.getString(ctx, "lee@corp.example-0", null));
    }

    @Test
    public void updateTypesDecideWhatAConfigureMayChange() throws Exception {
        // type 2 only changes an existing account; the email policy applies all the same
        assertEquals("2", set("EXCHANGE", configure("ray", 2, "EXCHANGE_KEY_ALLOW_HTML_EMAIL", false)));
        // HTML email is off for the address even though the set answered "2".
        assertFalse(edm.getEmailPolicy().getAllowHtmlEmail("ray@corp.example"));
        // type 1 needs a password (or a certificate); an unknown type does nothing
        assertEquals("2", set("EXCHANGE", configure("ray", 1, "EXCHANGE_KEY_PASSWORD", "")));
        assertEquals("2", set("EXCHANGE", configure("ray", 3)));
        // None of the three refused configures created the account.
        assertEquals(-1, idOf(deviceEap, "ray"));

        assertEquals("0", set("EXCHANGE", configure("ray", 1)));
        // The id is taken before the type-2 update, so the checks below prove that the same
        // account changed rather than a new one being made.
        long id = idOf(deviceEap, "ray");
        // type 2 changes SSL and name of the existing account, with no password needed
        assertEquals("0", set("EXCHANGE", configure("ray", 2, "EXCHANGE_KEY_USE_SSL", false,
                "EXCHANGE_NAME", "Policy", "EXCHANGE_KEY_PASSWORD", "")));
        assertFalse(deviceEap.getAccountDetails(id).mHostAuthRecv.mUseSSL);
        assertEquals("Policy", deviceEap.getAccountDetails(id).mDisplayName);
    }
}
