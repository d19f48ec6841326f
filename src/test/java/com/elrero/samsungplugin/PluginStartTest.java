/*
 * Runs one LOCKDOWN get through a fresh plug-in and checks that the reply has responseCode "0" and
 * a responseMesssage in JSON that echoes the function and gives 1 for LOCKDOWN_CAMERA_KEY_TYPE.
 */
package com.elrero.samsungplugin;

import static com.elrero.PluginTestSupport.docommandXml;
import static com.elrero.PluginTestSupport.response;
import static com.elrero.PluginTestSupport.startPlugin;
import static org.junit.Assert.assertEquals;

import com.elrero.commonmirror.KeyValueSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginStartTest {

    @Test
    public void lockdownGetAnswersTheDeviceStatuses() throws Exception {
        PluginMain plugin = startPlugin();
        KeyValueSet reply = response(plugin.doCommand(
                docommandXml("{\"function\":\"LOCKDOWN\",\"action\":\"get\"}")));
        assertEquals("0", reply.get("responseCode"));
        JSONObject statuses = new JSONObject(reply.get("responseMesssage"));
        assertEquals("LOCKDOWN", statuses.getString("function"));
        // The expected camera value is the one that the plug-in's device reports when nothing has
        // changed it.
        assertEquals(1, statuses.getInt("LOCKDOWN_CAMERA_KEY_TYPE"));
    }
}
