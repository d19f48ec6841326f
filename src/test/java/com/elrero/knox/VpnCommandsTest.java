/*
 * Exercises the VPN commands of COMMAND_KNOX for two provider packages. One is a generic provider
 * that tests install when they need it; the other is IPSEC, whose profiles carry the IPsec fields
 * built by ipsec. add sends a profile base64-encoded as PROFILE_INFO, and decode turns the
 * read-back value into text. assertRoutes walks the app and container routing commands for one
 * profile. The tests cover add, read, delete, replacement under a known uuid, certificate
 * handling, unknown uuids, and a provider that is not on the device.
 */
package com.elrero.knox;

import static com.elrero.PluginTestSupport.P12;
import static com.elrero.PluginTestSupport.P12_CERTIFICATE;
import static com.elrero.PluginTestSupport.P12_PASSWORD;
import static com.elrero.PluginTestSupport.doCommand;
import static com.elrero.PluginTestSupport.installApp;
import static com.elrero.PluginTestSupport.knoxXml;
import static com.elrero.PluginTestSupport.ok;
import static com.elrero.PluginTestSupport.response;
import static com.elrero.PluginTestSupport.startPlugin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.elrero.commonmirror.KeyValueSet;
import com.elrero.samsungplugin.PluginMain;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** COMMAND_KNOX VPN commands: generic provider and IPsec provider, with their rules. */
@RunWith(RobolectricTestRunner.class)
public class VpnCommandsTest {

    /**
     * The package name of the IPsec provider, used as PROVIDER_PACKAGE_NAME.
     */
    private static final String IPSEC = "com.mocana.vpn.android";
    /**
     * A generic provider package that tests install through installApp before using it.
     */
    private static final String GENERIC = "com.example.vpn.generic";

    private PluginMain plugin;

    @Before
    public void setUp() {
        plugin = startPlugin();
    }

    @Test
    public void genericProviderProfileAppsAndContainer() throws Exception {
        installApp(plugin, GENERIC);
        String json = "{\"profileName\":\"corp-g\",\"vpn_route_type\":\"1\"}";
        assertTrue(ok(add("g1", GENERIC, json, "CA_CERT_BYTES", P12_CERTIFICATE, "ID_CERT_BYTES", P12,
                "ID_CERT_PASSWORD", P12_PASSWORD)));
        KeyValueSet profile = knox("GET_VPN_PROFILE", "PROFILE_UUID", "g1", "PROVIDER_PACKAGE_NAME", GENERIC);
        assertTrue(ok(profile));
        // The profile JSON comes back exactly as it was sent.
        assertEquals(json, decode(profile.get("PROFILE_INFO")));
        assertEquals(P12_CERTIFICATE, profile.get("CA_CERT_BYTES"));
        // ID_CERT_BYTES reads back as P12_CERTIFICATE, not as the P12 bundle that was sent.
        assertEquals(P12_CERTIFICATE, profile.get("ID_CERT_BYTES"));
        // assertRoutes needs a container, so a fresh one is created for the container commands.
        assertRoutes("g1", GENERIC, containerId());
        assertTrue(ok(knox("DELETE_VPN_CONNECTION", "PROFILE_UUID", "g1", "PROVIDER_PACKAGE_NAME", GENERIC)));
        // After the delete, the same uuid no longer answers a profile.
        assertFalse(ok(knox("GET_VPN_PROFILE", "PROFILE_UUID", "g1", "PROVIDER_PACKAGE_NAME", GENERIC)));
    }

    @Test
    public void ipsecProviderConnectionAppsAndContainer() throws Exception {
        assertTrue(ok(add("i1", IPSEC, ipsec("ipsec-i1", "vpn1.example.com", "2"), "CLIENT_UPGRADE", "false")));
        KeyValueSet profile = knox("GET_VPN_PROFILE", "PROFILE_UUID", "i1", "PROVIDER_PACKAGE_NAME", IPSEC);
        assertTrue(ok(profile));
        // The returned JSON holds the sent host and psk plus vpn_type "ipsec", which the sent JSON
        // did not contain.
        JSONObject info = new JSONObject(decode(profile.get("PROFILE_INFO")));
        assertEquals("vpn1.example.com", info.getString("host"));
        assertEquals("psk-secret", info.getString("psk"));
        assertEquals("ipsec", info.getString("vpn_type"));
        assertRoutes("i1", IPSEC, containerId());
        assertTrue(ok(knox("DELETE_VPN_CONNECTION", "PROFILE_UUID", "i1", "PROVIDER_PACKAGE_NAME", IPSEC)));
        assertFalse(ok(knox("GET_VPN_PROFILE", "PROFILE_UUID", "i1", "PROVIDER_PACKAGE_NAME", IPSEC)));
    }

    @Test
    public void unknownUuidIsRefusedEverywhere() throws Exception {
        // The uuid "nope" was never added, so reading, deleting and routing all fail for either
        // provider.
        for (String provider : new String[] {GENERIC, IPSEC}) {
            assertFalse(ok(knox("GET_VPN_PROFILE", "PROFILE_UUID", "nope", "PROVIDER_PACKAGE_NAME", provider)));
            assertFalse(ok(knox("DELETE_VPN_CONNECTION", "PROFILE_UUID", "nope", "PROVIDER_PACKAGE_NAME", provider)));
            assertFalse(ok(knox("ADD_APP_TO_VPN", "PROFILE_UUID", "nope", "PROVIDER_PACKAGE_NAME", provider,
                    "APP_PACKAGE_NAME", "com.example.mail")));
        }
    }

    @Test
    public void addingUnderAKnownUuidReplacesTheProfile() throws Exception {
        installApp(plugin, GENERIC);
        assertTrue(ok(add("r1", GENERIC, "{\"profileName\":\"old-r\",\"vpn_route_type\":\"0\"}")));
        // Adding under the same uuid r1 replaces the profile instead of failing.
        assertTrue(ok(add("r1", GENERIC, "{\"profileName\":\"new-r\",\"vpn_route_type\":\"1\"}")));
        assertTrue(decode(knox("GET_VPN_PROFILE", "PROFILE_UUID", "r1", "PROVIDER_PACKAGE_NAME", GENERIC)
                .get("PROFILE_INFO")).contains("new-r"));
        // the old profile is gone from the device, so its name is free; the new one's is not
        assertTrue(ok(add("r2", GENERIC, "{\"profileName\":\"old-r\"}")));
        // new-r still belongs to r1, so a second profile under that name is refused.
        assertFalse(ok(add("r3", GENERIC, "{\"profileName\":\"new-r\"}")));

        assertTrue(ok(add("r4", IPSEC, ipsec("ipsec-r", "a.example.com", "2"), "CLIENT_UPGRADE", "false")));
        // For IPSEC too, the same uuid r4 is replaced, and the host reads back as the second one.
        assertTrue(ok(add("r4", IPSEC, ipsec("ipsec-r", "b.example.com", "2"), "CLIENT_UPGRADE", "false")));
        assertEquals("b.example.com", new JSONObject(decode(knox("GET_VPN_PROFILE", "PROFILE_UUID", "r4",
                "PROVIDER_PACKAGE_NAME", IPSEC).get("PROFILE_INFO"))).getString("host"));
    }

    @Test
    public void certificatesAreParsedAndBadOnesFailTheProfile() throws Exception {
        installApp(plugin, GENERIC);
        String json = "{\"profileName\":\"cert-c\",\"vpn_route_type\":\"1\"}";
        // Valid base64 that does not decode to a certificate.
        String notACert = Base64.encodeToString("not a cert".getBytes(), Base64.NO_WRAP);
        assertFalse(ok(add("c1", GENERIC, json, "CA_CERT_BYTES", notACert)));
        // a profile that is not base64, or none, is refused as well
        assertEquals("false", knox("ADD_VPN_CONNECTION", "PROFILE_UUID", "c1", "PROVIDER_PACKAGE_NAME", GENERIC,
                "PROFILE_INFO", "%%").get("RESPONSE_BOOLEAN"));
        // An add with no PROFILE_INFO at all answers RESPONSE_BOOLEAN "false".
        assertEquals("false", knox("ADD_VPN_CONNECTION", "PROFILE_UUID", "c1", "PROVIDER_PACKAGE_NAME", GENERIC)
                .get("RESPONSE_BOOLEAN"));
        // A wrong P12 password fails the add.
        assertFalse(ok(add("c1", GENERIC, json, "ID_CERT_BYTES", P12, "ID_CERT_PASSWORD", "wrong")));
        // a failed certificate leaves no profile behind: its name is still free
        assertTrue(ok(add("c1", GENERIC, json, "ID_CERT_BYTES", P12, "ID_CERT_PASSWORD", P12_PASSWORD)));

        // IPsec installs certificates only for authentication type 1
        assertTrue(ok(add("c2", IPSEC, ipsec("ipsec-c2", "c.example.com", "1"), "CLIENT_UPGRADE", "false",
                "CA_CERT_BYTES", P12_CERTIFICATE, "ID_CERT_BYTES", P12, "ID_CERT_PASSWORD", P12_PASSWORD)));
        KeyValueSet profile = knox("GET_VPN_PROFILE", "PROFILE_UUID", "c2", "PROVIDER_PACKAGE_NAME", IPSEC);
        assertEquals(P12_CERTIFICATE, profile.get("CA_CERT_BYTES"));
        // With authentication type 1, both certificates are installed and read back.
        assertEquals(P12_CERTIFICATE, profile.get("ID_CERT_BYTES"));
        assertTrue(ok(add("c3", IPSEC, ipsec("ipsec-c3", "c.example.com", "2"), "CLIENT_UPGRADE", "false",
                "CA_CERT_BYTES", P12_CERTIFICATE)));
        // With type 2, the add still succeeds, but no CA certificate is reported for the profile.
        assertNull(knox("GET_VPN_PROFILE", "PROFILE_UUID", "c3", "PROVIDER_PACKAGE_NAME", IPSEC)
                .get("CA_CERT_BYTES"));
    }

    @Test
    public void providerNotOnTheDeviceFailsTheBind() throws Exception {
        String provider = "com.example.vpn.absent";
        String json = "{\"profileName\":\"bind-b\",\"vpn_route_type\":\"1\"}";
        // Binding to a package that is not installed fails, and no profile is left under b1.
        assertFalse(ok(add("b1", provider, json)));
        assertFalse(ok(knox("GET_VPN_PROFILE", "PROFILE_UUID", "b1", "PROVIDER_PACKAGE_NAME", provider)));
        // a failed bind is not kept: once the provider is installed, binding works
        installApp(plugin, provider);
        // The same uuid and name now succeed, so the failed attempt kept nothing.
        assertTrue(ok(add("b1", provider, json)));
    }

    /** Adds, removes and removes again an app, a container and a container app. */
    private void assertRoutes(String uuid, String provider, String id) throws Exception {
        String[] app = {"PROFILE_UUID", uuid, "PROVIDER_PACKAGE_NAME", provider, "APP_PACKAGE_NAME", "com.example.mail"};
        // The container variant is the app parameters plus the container ID.
        String[] container = {"PROFILE_UUID", uuid, "PROVIDER_PACKAGE_NAME", provider,
                "APP_PACKAGE_NAME", "com.example.mail", "ID", id};
        assertTrue(ok(knox("ADD_APP_TO_VPN", app)));
        assertTrue(ok(knox("ADD_CONTAINER_TO_VPN", container)));
        assertTrue(ok(knox("ADD_CONTAINER_APP_TO_VPN", container)));
        // Removal runs in this order: app, container app, then container. The second removal of
        // each fails, showing that the first really removed the route.
        for (String command : new String[] {"REMOVE_APP_FROM_VPN", "REMOVE_CONTAINER_APP_FROM_VPN",
                "REMOVE_CONTAINER_FROM_VPN"}) {
            String[] params = command.equals("REMOVE_APP_FROM_VPN") ? app : container;
            assertTrue(command, ok(knox(command, params)));
            assertFalse(command, ok(knox(command, params)));
        }
    }

    private KeyValueSet add(String uuid, String provider, String json, String... more) throws Exception {
        // The six fixed entries come first, then the caller's extra pairs. more must itself
        // alternate keys and values.
        String[] params = new String[more.length + 6];
        System.arraycopy(new String[] {"PROFILE_UUID", uuid, "PROVIDER_PACKAGE_NAME", provider, "PROFILE_INFO",
                Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)}, 0, params, 0, 6);
        System.arraycopy(more, 0, params, 6, more.length);
        return knox("ADD_VPN_CONNECTION", params);
    }

    private static String ipsec(String name, String host, String authType) {
        // Built by concatenation, so name and host must not contain quotes or backslashes.
        // Authentication type decides whether certificates are installed.
        return "{\"profileName\":\"" + name + "\",\"vpn_route_type\":\"1\",\"host\":\"" + host
                + "\",\"ikeVersion\":\"1\",\"p1Mode\":\"0\",\"authentication_type\":\"" + authType
                + "\",\"identity\":\"group\",\"psk\":\"psk-secret\",\"isUserAuthEnabled\":\"false\"}";
    }

    /** A new container, made through CREATE_CONTAINER; its id is the highest one. */
    private String containerId() throws Exception {
        // Creates one more container, named vpn, for each call.
        assertTrue(ok(knox("CREATE_CONTAINER", "NAME", "vpn")));
        String ids = knox("GET_ALL_CONTAINER_IDS").get("CONTAINER_IDS");
        // Takes the text after the last space up to the closing bracket, so "[3, 7]" becomes "7".
        // With a single id such as "[5]" there is no space, lastIndexOf gives -1, the substring
        // becomes "[5", and replace leaves "5".
        return ids.substring(ids.lastIndexOf(' ') + 1, ids.length() - 1).replace("[", "");
    }

    private KeyValueSet knox(String type, String... params) throws Exception {
        return response(doCommand(plugin, knoxXml(type, params)));
    }

    private static String decode(String base64) {
        // Base64.DEFAULT decoding also accepts the NO_WRAP output that add produced.
        return new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
