/*
 * Drives PluginMain.doCommand with raw XML envelopes and checks the reply's error and log fields
 * for the commands the plug-in handles itself: envelope errors, removal of the legacy agent,
 * licence activation and shutdown. Each test starts its own plug-in through startPlugin, and
 * response parses each reply into a KeyValueSet. Started services, broadcasts and the main looper
 * are read through Robolectric shadows to see the side effects of a command.
 */
package com.elrero.samsungplugin;

import static com.elrero.PluginTestSupport.doCommand;
import static com.elrero.PluginTestSupport.docommandXml;
import static com.elrero.PluginTestSupport.installApp;
import static com.elrero.PluginTestSupport.receivedBroadcasts;
import static com.elrero.PluginTestSupport.response;
import static com.elrero.PluginTestSupport.startPlugin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.elrero.agent.common.MiLog;
import com.elrero.commonmirror.KeyValueSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The commands PluginMain handles itself, as the agent sends them. */
@RunWith(RobolectricTestRunner.class)
public class PluginMainTest {

    private static final String LOCKDOWN_GET = docommandXml("{\"function\":\"LOCKDOWN\",\"action\":\"get\"}");

    @Test
    public void envelopeErrorsCarryOnlyThisCommandsLog() {
        PluginMain plugin = startPlugin();
        // Input that is not XML and XML without a type element fail with different errors.
        assertEquals("Unable to parse XML", response(plugin.doCommand("not xml")).get("error"));
        assertEquals("No command type given",
                response(plugin.doCommand("<command><x>1</x></command>")).get("error"));

        assertTrue(response(plugin.doCommand(LOCKDOWN_GET)).get("log").contains("LOCKDOWN"));
        // Right after a LOCKDOWN get whose log mentions LOCKDOWN, the unknown command's log is
        // empty, so a reply's log is not carried over from earlier commands.
        KeyValueSet unknown = response(plugin.doCommand("<command><type>COMMAND_NOPE</type></command>"));
        assertEquals("Unknown command", unknown.get("error"));
        assertEquals("", unknown.get("log"));
    }

    @Test
    public void killLegacyAgentRetiresAndUninstallsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PluginMain plugin = startPlugin();
        String kill = "<command><type>COMMAND_KILL_LEGACY_AGENT</type></command>";
        // Before the legacy package is installed the kill fails.
        assertEquals("Unable to remove legacy client", response(doCommand(plugin, kill)).get("error"));

        installApp(plugin, "com.elrero.agent.samsung");
        // Clears earlier started services, so the next started service read below is the one that
        // the kill starts.
        shadowOf(app).clearStartedServices();

        KeyValueSet killed = response(doCommand(plugin, kill));
        assertNull(killed.get("error"));
        Intent retire = shadowOf(app).getNextStartedService();
        assertEquals("com.elrero.agent.samsung.configuration", retire.getAction());
        // The kill retires the legacy agent by starting its configuration service with the boolean
        // extra "retire" set.
        assertTrue(retire.getBooleanExtra("retire", false));
        // it is gone now
        assertEquals("Unable to remove legacy client", response(doCommand(plugin, kill)).get("error"));
    }

    @Test
    public void licenceGoesToTheLicenceServerWhichRefusesIt() throws Exception {
        PluginMain plugin = startPlugin();
        // A missing TAG_LICENSE and one holding only a space are both refused, so a blank value
        // counts as none.
        assertEquals("No TAG_LICENSE field specified",
                response(plugin.doCommand("<command><type>COMMAND_ACTIVATE_LICENSE</type></command>")).get("error"));
        assertEquals("No TAG_LICENSE field specified", response(plugin.doCommand(
                "<command><type>COMMAND_ACTIVATE_LICENSE</type><TAG_LICENSE> </TAG_LICENSE></command>")).get("error"));

        // The receiver list is taken before the command so that the status broadcast is caught; it
        // fills only once the main looper has been idled.
        List<Intent> statuses = receivedBroadcasts("edm.intent.action.license.status");
        KeyValueSet reply = response(plugin.doCommand(
                "<command><type>COMMAND_ACTIVATE_LICENSE</type><TAG_LICENSE>KEY-123</TAG_LICENSE></command>"));
        assertNull(reply.get("error"));
        assertTrue(reply.get("log").contains("MDM4+ device. activating"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, statuses.size());
        // The test expects a "fail" status with error code 201 in the broadcast extras.
        assertEquals("fail", statuses.get(0).getStringExtra("edm.intent.extra.license.status"));
        assertEquals(201, statuses.get(0).getIntExtra("edm.intent.extra.license.errorcode", 0));
    }

    @Test
    public void shutdownAfterCommands() {
        PluginMain plugin = startPlugin();
        plugin.doCommand(LOCKDOWN_GET);
        // The log is cleared after the command, so "onDestroy" can come only from doShutdown.
        MiLog.clearLog();
        plugin.doShutdown();
        assertTrue(MiLog.getLog().contains("onDestroy"));
    }
}
