package com.elrero;

import static org.junit.Assert.assertTrue;

import com.elrero.commonmirror.KeyValueSet;
import com.elrero.example.PluginHost;
import com.elrero.samsungplugin.PluginMain;

import org.robolectric.RuntimeEnvironment;

/** Does the agent app's part for the tests: starts the plug-in and sends it commands. */
public final class PluginTestSupport {

    private PluginTestSupport() {
    }

    /** Starts the plug-in as the agent does (see the example's PluginHost). */
    public static PluginMain startPlugin() {
        PluginMain plugin = new PluginMain();
        assertTrue(PluginHost.init(plugin, RuntimeEnvironment.getApplication()));
        return plugin;
    }

    /** doCommand on a worker thread while the main looper runs, as PluginHost does it. */
    public static String doCommand(PluginMain plugin, String commandXml) throws Exception {
        return PluginHost.doCommand(plugin, commandXml);
    }

    /** A COMMAND_DOCOMMAND command carrying the JSON command text. */
    public static String docommandXml(String json) {
        return "<command><type>COMMAND_DOCOMMAND</type><TAG_COMMANDTEXT>"
                + json.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                + "</TAG_COMMANDTEXT></command>";
    }

    /** The reply's keys and values. */
    public static KeyValueSet response(String responseXml) {
        return KeyValueSet.create(responseXml);
    }
}
