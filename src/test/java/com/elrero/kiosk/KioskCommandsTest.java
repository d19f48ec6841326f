/*
 * Sends COMMAND_KIOSK to the started plugin and checks two things: the literal
 * "<response>...</response>" reply strings, and device state seen through ApplicationPolicy.
 * Actions are addressed by their KioskAction ordinal, and parameters are one KEY=value string. The
 * tests cover kiosk mode on and off, app termination, query actions that answer what was set, and
 * how missing actions, unknown actions and odd parameters are answered.
 */
package com.elrero.kiosk;

import static com.elrero.PluginTestSupport.commandXml;
import static com.elrero.PluginTestSupport.response;
import static com.elrero.PluginTestSupport.startPlugin;
import static com.elrero.samsungpluginmirror.KioskPluginIPCConstants.KioskAction.ALLOW_TASK_MANAGER;
import static com.elrero.samsungpluginmirror.KioskPluginIPCConstants.KioskAction.DISABLE_KIOSK;
import static com.elrero.samsungpluginmirror.KioskPluginIPCConstants.KioskAction.ENABLE_KIOSK;
import static com.elrero.samsungpluginmirror.KioskPluginIPCConstants.KioskAction.HIDE_SYSTEM_BAR;
import static com.elrero.samsungpluginmirror.KioskPluginIPCConstants.KioskAction.IS_KIOSK_ENABLED;
import static com.elrero.samsungpluginmirror.KioskPluginIPCConstants.KioskAction.IS_SYSTEMBAR_HIDDEN;
import static com.elrero.samsungpluginmirror.KioskPluginIPCConstants.KioskAction.IS_TASKMANAGER_ALLOWED;
import static com.elrero.samsungpluginmirror.KioskPluginIPCConstants.KioskAction.SET_APPLICATION_NOTIFICATION_MODE;
import static com.elrero.samsungpluginmirror.KioskPluginIPCConstants.KioskAction.TERMINATE_APPS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;

import com.elrero.samsungplugin.PluginMain;
import com.elrero.samsungpluginmirror.KioskPluginIPCConstants.KioskAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KioskCommandsTest {

    private PluginMain plugin;
    private ApplicationPolicy appPolicy;

    @Before
    public void setUp() {
        plugin = startPlugin();
        // A separate policy object on the same application, used to observe the effects of the
        // plugin's commands.
        appPolicy = new EnterpriseDeviceManager(RuntimeEnvironment.getApplication()).getApplicationPolicy();
    }

    /** Sends COMMAND_KIOSK with the action's ordinal (or the raw value) and the params, if any. */
    private String kiosk(Object action, String params) {
        // An enum is sent as its ordinal. Any other value, including null, is passed through as a
        // string, so tests can send missing or non-numeric actions. A non-String, non-enum
        // argument would throw ClassCastException.
        String value = action instanceof KioskAction ? "" + ((KioskAction) action).ordinal() : (String) action;
        return plugin.doCommand(commandXml("COMMAND_KIOSK", "KIOSK_ACTION", value, "KIOSK_PARAMS", params));
    }

    private static String success(KioskAction action) {
        // The expected success reply, built from the action's string form.
        return "<response>" + action + " success</response>";
    }

    @Test
    public void kioskModeGoesOnAndOffAndTerminatesApps() {
        assertEquals(success(ENABLE_KIOSK), kiosk(ENABLE_KIOSK, "KEY_KIOSK_MODE_PACKAGE=com.example.kiosk"));
        assertEquals("<response>true</response>", kiosk(IS_KIOSK_ENABLED, null));
        // the black-listed packages are disabled on the device while kiosk mode is on
        assertFalse(appPolicy.getApplicationStateEnabled("com.vlingo.midas"));

        assertEquals(success(DISABLE_KIOSK), kiosk(DISABLE_KIOSK, null));
        assertEquals("<response>false</response>", kiosk(IS_KIOSK_ENABLED, null));
        // Disabling kiosk mode enables the black-listed package again.
        assertTrue(appPolicy.getApplicationStateEnabled("com.vlingo.midas"));

        // The app is started first so that its termination can be observed.
        assertTrue(appPolicy.startApp("com.android.email", null));
        assertEquals(success(TERMINATE_APPS), kiosk(TERMINATE_APPS, "KEY_TERMINATE_APPS=com.android.email"));
        assertFalse(appPolicy.isApplicationRunning("com.android.email"));
    }

    @Test
    public void missingOrUnknownActionIsAnError() {
        // A null action and the non-numeric "hide" both get the same unknown-command error.
        assertEquals("Kiosk Mode: unknown command", response(kiosk(null, "KEY_HIDE_SYSTEM_BAR=true")).get("error"));
        assertEquals("Kiosk Mode: unknown command", response(kiosk("hide", null)).get("error"));
        // an ordinal past the last action fails the dispatch
        assertTrue(response(kiosk("" + KioskAction.values().length, null)).exists("error"));
    }

    @Test
    public void unsupportedParametersChangeNothing() {
        // Takes the current state and asks for the opposite, so any change would be detected
        // whatever state the device started in.
        String before = kiosk(IS_TASKMANAGER_ALLOWED, null);
        boolean wanted = !before.contains("true");
        // The cases are no params, a key without "=", a value containing a second "=", and a
        // different key. Each is answered with success yet leaves the state unchanged.
        String[] params = {null, "KEY_ALLOW_TASK_MANAGER", "KEY_ALLOW_TASK_MANAGER=" + wanted + "=x",
                "KEY_ALLOW_MULTI_WINDOW_MODE=" + wanted};
        for (String param : params) {
            // The param is the failure message, which names the failing case (null for the first).
            assertEquals(param, success(ALLOW_TASK_MANAGER), kiosk(ALLOW_TASK_MANAGER, param));
            assertEquals(param, before, kiosk(IS_TASKMANAGER_ALLOWED, null));
        }
        // a value that is no number fails the action
        String error = response(kiosk(SET_APPLICATION_NOTIFICATION_MODE, "KEY_NOTIFICATION_MODE=loud")).get("error");
        // The error text begins with the action name followed by "Exception".
        assertTrue(error, error.startsWith("SET_APPLICATION_NOTIFICATION_MODE Exception"));
    }

    @Test
    public void queryActionsAnswerTheStateSet() {
        // Setting true and then false means each value is written over the other state.
        for (boolean value : new boolean[] {true, false}) {
            kiosk(HIDE_SYSTEM_BAR, "KEY_HIDE_SYSTEM_BAR=" + value);
            assertEquals("<response>" + value + "</response>", kiosk(IS_SYSTEMBAR_HIDDEN, null));
            kiosk(ALLOW_TASK_MANAGER, "KEY_ALLOW_TASK_MANAGER=" + value);
            assertEquals("<response>" + value + "</response>", kiosk(IS_TASKMANAGER_ALLOWED, null));
        }
        // only "true" means true
        kiosk(HIDE_SYSTEM_BAR, "KEY_HIDE_SYSTEM_BAR=true");
        // "yes" after "true" turns the bar back to not hidden, so a non-"true" value is read as
        // false rather than being ignored.
        kiosk(HIDE_SYSTEM_BAR, "KEY_HIDE_SYSTEM_BAR=yes");
        assertEquals("<response>false</response>", kiosk(IS_SYSTEMBAR_HIDDEN, null));
    }
}
