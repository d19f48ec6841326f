/*
 * Sends COMMAND_CERTIFICATE_MANAGEMENT envelopes through the plug-in, choosing the operation with
 * CERT_ACTION: unlocking the credential storage, checking it, installing, checking, dumping and
 * removing certificates across keystores, plus input validation. setUp gives each test a fresh
 * plug-in, and cert builds every envelope from name and value pairs. The tests that install
 * anything first unlock with STORAGE_PASSWORD; the status of each action comes back as a boolean
 * or string field of the reply.
 */
package com.elrero.samsungpluginmirror;

import static com.elrero.PluginTestSupport.P12;
import static com.elrero.PluginTestSupport.P12_CERTIFICATE;
import static com.elrero.PluginTestSupport.P12_PASSWORD;
import static com.elrero.PluginTestSupport.commandXml;
import static com.elrero.PluginTestSupport.response;
import static com.elrero.PluginTestSupport.startPlugin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elrero.commonmirror.KeyValueSet;
import com.elrero.samsungplugin.PluginMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CertificateHandlerTest {

    /** Every test unlocks the credential storage with this one password: the first unlock sets it. */
    private static final String STORAGE_PASSWORD = "storage-pw";

    /**
     * Replaced by setUp before each test.
     */
    private PluginMain plugin;

    @Before
    public void setUp() {
        plugin = startPlugin();
    }

    /** Sends a COMMAND_CERTIFICATE_MANAGEMENT with the given tags (name, value, ...). */
    private KeyValueSet cert(String... tags) {
        // commandXml puts the pairs into the envelope as tags in order, so tags must come as name,
        // value, name, value.
        return response(plugin.doCommand(commandXml("COMMAND_CERTIFICATE_MANAGEMENT", tags)));
    }

    private boolean installed(String alias, String keystore) {
        // Reads CERT_STATUS for the alias in the named keystore.
        return cert("CERT_ACTION", "CERT_ACTION_CHECK_IF_INSTALLED", "CERT_ALIAS", alias, "CERT_KEYSTORE", keystore)
                .getBoolean("CERT_STATUS");
    }

    private void unlock() {
        // Fails the test unless KS_UNLOCK_STATUS is true.
        assertTrue(cert("CERT_ACTION", "CERT_ACTION_UNLOCK_KS", "CERT_EX_DATA", STORAGE_PASSWORD)
                .getBoolean("KS_UNLOCK_STATUS"));
    }

    @Test
    public void installCheckDumpAndRemoveABundle() {
        unlock();
        // After the unlock, the storage check reports KS_STATUS "1".
        assertEquals("1", cert("CERT_ACTION", "CERT_ACTION_CHECK_KS").get("KS_STATUS"));
        // Installs the PKCS#12 bundle, with its password in CERT_EX_DATA.
        KeyValueSet reply = cert("CERT_ACTION", "CERT_ACTION_INSTALL", "CERT_ALIAS", "story",
                "CERT_BYTES", P12, "CERT_EX_DATA", P12_PASSWORD);
        assertNull(reply.get("error"));
        assertTrue(reply.getBoolean("CERT_STATUS"));
        // The bundle password must not show up in the reply's log.
        assertFalse(reply.get("log").contains(P12_PASSWORD));
        assertTrue(cert("CERT_ACTION", "CERT_ACTION_CHECK_IF_INSTALLED", "CERT_ALIAS", "story").getBoolean("CERT_STATUS"));
        String dump = cert("CERT_ACTION", "CERT_ACTION_DUMP_CERTS_FROM_KS").get("KS_CERT_LIST_STRING");
        // The dump is a comma-separated list of aliases, printed in the failure message when the
        // alias is missing.
        assertTrue(dump, Arrays.asList(dump.split(",")).contains("story"));
        assertTrue(cert("CERT_ACTION", "CERT_ACTION_REMOVE", "CERT_ALIAS", "story").getBoolean("CERT_STATUS"));
        assertFalse(installed("story", "CERT_KEYSTORE_DEFAULT"));
        // nothing left to remove
        assertFalse(cert("CERT_ACTION", "CERT_ACTION_REMOVE", "CERT_ALIAS", "story").getBoolean("CERT_STATUS"));
    }

    @Test
    public void keystoreChoiceDecidesWhereCertificatesGo() {
        unlock();
        // A bare certificate needs no CERT_EX_DATA; installed into the WIFI keystore it is found
        // under WIFI and ALL but not under DEFAULT or VPN_AND_APPS_AND_DEFAULT.
        assertTrue(cert("CERT_ACTION", "CERT_ACTION_INSTALL", "CERT_ALIAS", "wifi", "CERT_BYTES", P12_CERTIFICATE,
                "CERT_KEYSTORE", "CERT_KEYSTORE_WIFI").getBoolean("CERT_STATUS"));
        assertFalse(installed("wifi", "CERT_KEYSTORE_DEFAULT"));
        assertFalse(installed("wifi", "CERT_KEYSTORE_VPN_AND_APPS_AND_DEFAULT"));
        assertTrue(installed("wifi", "CERT_KEYSTORE_WIFI"));
        assertTrue(installed("wifi", "CERT_KEYSTORE_ALL"));

        assertTrue(cert("CERT_ACTION", "CERT_ACTION_INSTALL", "CERT_ALIAS", "vpn", "CERT_BYTES", P12_CERTIFICATE,
                "CERT_KEYSTORE", "CERT_KEYSTORE_VPN_AND_APPS_AND_DEFAULT").getBoolean("CERT_STATUS"));
        // an absent keystore is the default one
        assertTrue(cert("CERT_ACTION", "CERT_ACTION_CHECK_IF_INSTALLED", "CERT_ALIAS", "vpn").getBoolean("CERT_STATUS"));
        // The VPN_AND_APPS_AND_DEFAULT install is found under VPN_AND_APPS and under an absent
        // keystore, but not under WIFI.
        assertTrue(installed("vpn", "CERT_KEYSTORE_VPN_AND_APPS"));
        assertFalse(installed("vpn", "CERT_KEYSTORE_WIFI"));
        String dump = cert("CERT_ACTION", "CERT_ACTION_DUMP_CERTS_FROM_KS", "CERT_KEYSTORE", "CERT_KEYSTORE_ALL")
                .get("KS_CERT_LIST_STRING");
        // The ALL dump lists "vpn" once, though it sits in more than one keystore, alongside the
        // WIFI alias.
        assertEquals(1, Collections.frequency(Arrays.asList(dump.split(",")), "vpn"));
        assertTrue(Arrays.asList(dump.split(",")).contains("wifi"));

        // removing from every keystore takes it out of both
        assertTrue(cert("CERT_ACTION", "CERT_ACTION_REMOVE", "CERT_ALIAS", "vpn", "CERT_KEYSTORE", "CERT_KEYSTORE_ALL")
                .getBoolean("CERT_STATUS"));
        assertFalse(installed("vpn", "CERT_KEYSTORE_ALL"));
        // CERT_KEYSTORE_NONE is not a keystore that CERT_ACTION_CHECK_KS accepts, so the reply
        // carries an error.
        assertNotNull(cert("CERT_ACTION", "CERT_ACTION_CHECK_KS", "CERT_KEYSTORE", "CERT_KEYSTORE_NONE").get("error"));
    }

    @Test
    public void missingActionFieldsOrUnknownActionAreErrors() {
        // Missing CERT_ACTION, an unknown action, an install without CERT_BYTES (named in the
        // error), remove and check without an alias, and unlock without CERT_EX_DATA each give an
        // error.
        assertNotNull(cert("CERT_ALIAS", "a").get("error"));
        assertNotNull(cert("CERT_ACTION", "CERT_ACTION_FORMAT").get("error"));
        String error = cert("CERT_ACTION", "CERT_ACTION_INSTALL", "CERT_ALIAS", "a").get("error");
        assertTrue(error, error.contains("CERT_BYTES"));
        assertNotNull(cert("CERT_ACTION", "CERT_ACTION_REMOVE").get("error"));
        assertNotNull(cert("CERT_ACTION", "CERT_ACTION_CHECK_IF_INSTALLED").get("error"));
        assertNotNull(cert("CERT_ACTION", "CERT_ACTION_UNLOCK_KS").get("error"));
    }

    @Test
    public void badCertificatesAndPasswordsFail() {
        unlock();
        String notACert = Base64.getEncoder().encodeToString("not a certificate".getBytes());
        // Each row is bytes and password: Base64 text that is no certificate, text that is not
        // Base64, the bundle with a wrong password, and a bare certificate given as if it were a
        // bundle.
        String[][] bad = {
                {notACert, ""},
                {"%%not base64%%", ""},
                {P12, "wrong"},
                {P12_CERTIFICATE, P12_PASSWORD}, // a certificate is no PKCS#12 bundle
        };
        for (String[] input : bad) {
            KeyValueSet reply = cert("CERT_ACTION", "CERT_ACTION_INSTALL", "CERT_ALIAS", "bad",
                    "CERT_BYTES", input[0], "CERT_EX_DATA", input[1]);
            assertFalse(input[0], reply.getBoolean("CERT_STATUS"));
            // A failed install leaves nothing under the alias.
            assertFalse(installed("bad", "CERT_KEYSTORE_DEFAULT"));
        }
        // the storage keeps its first password
        assertFalse(cert("CERT_ACTION", "CERT_ACTION_UNLOCK_KS", "CERT_EX_DATA", "wrong").getBoolean("KS_UNLOCK_STATUS"));
    }
}
