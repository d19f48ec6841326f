/*
 * Exercises the classes that the plug-in shares with the agent, under Robolectric: preference
 * reads and writes routed through reflected static accessors, parcel and key-value round trips,
 * XML and JSON parsing in KeyValueSet, the VPN bind-timeout callback, UTC time formatting and
 * LOCKDOWN command serialization. AgentPrefs is static state that no code here clears, so STORE
 * and KEYS keep whatever any test has put in them. The preference test wires SharedPrefs to
 * AgentPrefs first and, if its assertions pass, ends by calling init with nulls so that the
 * default preferences serve again.
 */
package com.elrero.samsungplugin;

import static com.elrero.PluginTestSupport.docommandXml;
import static com.elrero.PluginTestSupport.knoxXml;
import static com.elrero.PluginTestSupport.response;
import static com.elrero.PluginTestSupport.startPlugin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;

import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.elrero.agent.common.DMCommandParserSamsung;
import com.elrero.agent.common.DMFunction;
import com.elrero.agent.common.DateUtils;
import com.elrero.agent.common.PolicyDef;
import com.elrero.agent.common.SAFEConstants;
import com.elrero.agent.samsung.R;
import com.elrero.commonmirror.KeyValueSet;
import com.garravel.android.aidl.RegisterRequest;
import com.garravel.android.aidl.ServiceResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.DeviceContext;

/** The calls that the agent side makes on the plug-in's shared classes. */
@RunWith(RobolectricTestRunner.class)
public class AgentSideTest {

    /** The agent's own preference store, reached only through its static accessors. */
    public static final class AgentPrefs {
        /**
         * Backing map for the accessors; it holds Strings and Booleans, and getString and
         * getBoolean cast on read, so reading a key through the accessor of the other type throws
         * ClassCastException.
         */
        static final Map<String, Object> STORE = new HashMap<>();
        /**
         * Every key handed to any accessor, in call order and with duplicates, so a test can prove
         * a lookup reached the agent even when nothing was stored under that key.
         */
        static final List<String> KEYS = new ArrayList<>();

        public static String getString(String key, String def) {
            KEYS.add(key);
            // The default is returned only when the key is absent; a key mapped to null yields
            // null, not def.
            return STORE.containsKey(key) ? (String) STORE.get(key) : def;
        }

        public static boolean getBoolean(String key, boolean def) {
            KEYS.add(key);
            // The cast value is unboxed, so a key present with a null value throws
            // NullPointerException instead of returning def.
            return STORE.containsKey(key) ? (Boolean) STORE.get(key) : def;
        }

        public static boolean contains(String key) {
            KEYS.add(key);
            return STORE.containsKey(key);
        }

        public static void remove(String key) {
            KEYS.add(key);
            STORE.remove(key);
        }

        public static void putString(String key, String value) {
            KEYS.add(key);
            STORE.put(key, value);
        }

        public static void putBoolean(String key, boolean value) {
            KEYS.add(key);
            STORE.put(key, value);
        }
    }

    /**
     * A LOCKDOWN get command in the docommand envelope; running it makes the plug-in store its USB
     * probe result under USB_KEY, which the preference test checks.
     */
    private static final String LOCKDOWN_GET = docommandXml("{\"function\":\"LOCKDOWN\",\"action\":\"get\"}");
    private static final String USB_KEY = "USB_MASS_STORAGE_SUPPORTED_KEY";

    @Test
    public void sharedPrefsGoThroughTheAgentsAccessorsOrTheDefaults() throws Exception {
        Class<AgentPrefs> a = AgentPrefs.class;
        // The six accessors are passed in this fixed order: getString, getBoolean, contains,
        // remove, putString, putBoolean. All of them are static, so they can be invoked without an
        // instance of AgentPrefs.
        SharedPrefs.init(a.getMethod("getString", String.class, String.class),
                a.getMethod("getBoolean", String.class, boolean.class),
                a.getMethod("contains", String.class), a.getMethod("remove", String.class),
                a.getMethod("putString", String.class, String.class),
                a.getMethod("putBoolean", String.class, boolean.class));
        Application app = RuntimeEnvironment.getApplication();
        PluginMain plugin = startPlugin();

        // the lockdown USB probe stores its result with the agent
        plugin.doCommand(LOCKDOWN_GET);
        // The key appears in AgentPrefs and not in the application's default preferences, which
        // shows the write went through the agent's putter.
        assertTrue(AgentPrefs.STORE.containsKey(USB_KEY));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains(USB_KEY));

        // a pending Exchange entry the agent holds answers the current-settings query
        AgentPrefs.STORE.put("pending@example.com-0", "{\"EXCHANGE_KEY_HOST\":\"mail.example.com\","
                + "\"KEY_SAVED_ACCOUNT_ID\":\"-1\",\"KEY_SAVED_TIMESTAMP\":\"" + System.currentTimeMillis() + "\"}");
        // The query asks for current settings of one email address; the reply's responseMesssage
        // JSON carries the host from the entry stored just above, so the plug-in read that entry
        // through AgentPrefs.
        KeyValueSet reply = response(plugin.doCommand(docommandXml("{\"function\":\"EXCHANGE\",\"action\":\"get\","
                + "\"EXCHANGE_KEY_CURRENT_SETTINGS\":\"true\",\"EXCHANGE_KEY_EMAIL\":\"pending@example.com\"}")));
        assertEquals("mail.example.com",
                new JSONObject(reply.get("responseMesssage")).getString("EXCHANGE_KEY_HOST"));

        // the VPN UUID map is looked up with the agent
        plugin.doCommand(knoxXml("GET_VPN_PROFILE", "PROFILE_UUID", "uuid-9"));
        // Nothing is stored for this profile, so the only proof of routing is that the key
        // "VPN_UUID_" plus the requested UUID passed through an accessor.
        assertTrue(AgentPrefs.KEYS.contains("VPN_UUID_uuid-9"));

        // with null, the default preferences serve
        SharedPrefs.init(null, null, null, null, null, null);
        // A fresh plug-in started after the null init writes its probe result into the Robolectric
        // application's default preferences.
        startPlugin().doCommand(LOCKDOWN_GET);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).contains(USB_KEY));
    }

    @Test
    public void parcelAndKeyValueSetRoundTripsKeepEveryField() {
        RegisterRequest req = new RegisterRequest();
        req.isResponse = 1;
        req.clientName = "ElreRo";
        req.agentPackageName = "com.elrero.agent";
        req.agentServiceClassName = "AgentService";
        req.clientServiceClassName = "ClientService";
        req.clientPackageName = "com.elrero.client";
        Parcel p = Parcel.obtain();
        req.writeToParcel(p, 0);
        // Rewinds the parcel; without this createFromParcel would start reading after the written
        // data.
        p.setDataPosition(0);
        KeyValueSet viaParcel = new KeyValueSet();
        RegisterRequest.CREATOR.createFromParcel(p).toKVS(viaParcel);
        KeyValueSet original = new KeyValueSet();
        req.toKVS(original);
        // Comparing the toString of both key-value sets checks every field that toKVS emits, not
        // only one of them.
        assertEquals(original.toString(), viaParcel.toString());
        RegisterRequest back = new RegisterRequest();
        assertTrue(back.fromKVS(viaParcel));
        KeyValueSet viaKvs = new KeyValueSet();
        back.toKVS(viaKvs);
        assertEquals(original.toString(), viaKvs.toString());
        // Dropping clientPackageName makes the set incomplete, so fromKVS returns false, and
        // clientName stays "ElreRo" even though the set carries "other".
        viaKvs.remove("clientPackageName");
        viaKvs.set("clientName", "other");
        assertFalse(back.fromKVS(viaKvs));
        assertEquals("ElreRo", back.clientName);

        ServiceResponse sr = new ServiceResponse(ServiceResponse.FAILURE_AUTH, "denied");
        p = Parcel.obtain();
        sr.writeToParcel(p, 0);
        p.setDataPosition(0);
        KeyValueSet srKvs = new KeyValueSet();
        ServiceResponse.CREATOR.createFromParcel(p).toKVS(srKvs);
        // The test expects FAILURE_AUTH to show up as "1" under responseCode once it has passed
        // through a parcel.
        assertEquals("1", srKvs.get("responseCode"));
        assertEquals("denied", srKvs.get("responseMesssage"));
        ServiceResponse fromKvs = new ServiceResponse(0, "kept");
        // fromKVS overwrites the code and message given to the constructor, shown by the next
        // toKVS matching srKvs.
        assertTrue(fromKvs.fromKVS(srKvs));
        KeyValueSet again = new KeyValueSet();
        fromKvs.toKVS(again);
        assertEquals(srKvs.toString(), again.toString());
        // A set holding only responseCode fails, and the following toKVS shows the object still
        // equal to srKvs.
        assertFalse(fromKvs.fromKVS(KeyValueSet.createDirect("responseCode", "3")));
        again = new KeyValueSet();
        fromKvs.toKVS(again);
        assertEquals(srKvs.toString(), again.toString());

        // createResponse wraps a ServiceResponse into the reply envelope, keeping its code and
        // message and adding a log entry.
        KeyValueSet reply = response(startPlugin().createResponse(
                new com.elrero.commonmirror.ServiceResponse(2, "internal")));
        assertEquals("2", reply.get("responseCode"));
        assertEquals("internal", reply.get("responseMesssage"));
        assertTrue(reply.exists("log"));
    }

    @Test
    public void keyValueSetReadsAndWritesXmlAndJson() throws Exception {
        // Child elements of the root become keys: the entity is decoded to "&" and the empty
        // element maps to the empty string.
        KeyValueSet kvs = KeyValueSet.create("<command><type>COMMAND_KNOX</type><a>1 &amp; 2</a><e/></command>");
        assertEquals("COMMAND_KNOX", kvs.get("type"));
        assertEquals("1 & 2", kvs.get("a"));
        assertEquals("", kvs.get("e"));
        // Writing back under the root name "command" and parsing again gives the same set.
        KeyValueSet back = KeyValueSet.create(kvs.toXML("command"));
        assertEquals(kvs.toString(), back.toString());
        // Truncated XML yields null rather than an exception.
        assertNull(KeyValueSet.create("<command><type>"));

        // Nested objects are flattened: "n" inside "inner" becomes a top-level key, and the number
        // 5 reads back as the string "5".
        KeyValueSet json = KeyValueSet.createFromJson("{\"function\":\"LOCKDOWN\",\"inner\":{\"n\":5}}");
        assertEquals("LOCKDOWN", json.get("function"));
        assertEquals("5", json.get("n"));
        JSONObject out = new JSONObject(json.toJson());
        assertEquals("5", out.getString("n"));
        assertNull(KeyValueSet.createFromJson("not json"));

        // require returns null when every named key exists; otherwise it lists the missing names
        // in argument order joined by ", ", so "a" and "c" give "a, c".
        assertNull(json.require("function", "n"));
        assertEquals("a, c", json.require("a", "function", "c"));
    }

    @Test
    public void serviceConnectionCallbackShowsBindTimeoutDialogAndToast() {
        Application app = RuntimeEnvironment.getApplication();
        // With the Application as parent the timeout shows no dialog; only an Activity parent gets
        // one.
        new Callback(app).OnBindTimeout();
        assertNull(ShadowDialog.getLatestDialog());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Callback cb = new Callback(activity);
        cb.OnBindTimeout();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.device_admin_disable_warning), shadowOf(dialog).getTitle().toString());
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog delivers button clicks through a Handler message, so the main looper is
        // idled before checking that the activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        cb.ShowConnectingMessage();
        assertEquals("Connecting to VPN Service. Please Wait...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void utcTimeSafeVersionAndCommandSerialization() {
        // Input is epoch milliseconds; the output is year-month-day and 24-hour time in UTC, so 0
        // gives the epoch itself.
        assertEquals("1970-01-01 00:00:00", DateUtils.formatUTCTime(0));
        assertEquals("2011-12-10 13:50:00", DateUtils.formatUTCTime(1323525000000L));

        assertEquals(53, SAFEConstants.getSAFEVersion(new DeviceContext(RuntimeEnvironment.getApplication())));

        PolicyDef def = new PolicyDef().putStringValue("action", "set").putIntValue("LOCKDOWN_CAMERA_KEY_TYPE", 2);
        // serialize writes the function and the PolicyDef values into JSON; deserialize returns
        // the function and fills the given PolicyDef without putting a "function" value in it.
        String json = DMCommandParserSamsung.getInstance().serialize(DMFunction.LOCKDOWN, def);
        PolicyDef parsed = new PolicyDef();
        assertEquals(DMFunction.LOCKDOWN, DMCommandParserSamsung.getInstance().deserialize(json, parsed));
        assertEquals("set", parsed.getStringValue("action"));
        assertEquals(Integer.valueOf(2), parsed.getIntValue("LOCKDOWN_CAMERA_KEY_TYPE"));
        assertNull(parsed.getValue("function"));
    }

    /**
     * Concrete subclass with an empty OnServiceConnected; the tests drive only the bind-timeout
     * and connecting-message paths.
     */
    private static final class Callback extends ServiceConnectionCB {
        Callback(android.content.Context parent) {
            super(parent);
        }

        @Override
        public void OnServiceConnected(IVpnService svc) {
        }
    }
}
