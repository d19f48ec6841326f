package com.elrero.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.elrero.samsungplugin.PluginMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.FutureTask;

import standin.DeviceContext;

/**
 * Does the agent app's part under Robolectric: loads the plug-in, sends it each command of the
 * file named by -Dcommands (one command XML a line; blank lines and # comments skipped) and prints
 * the responses and the plug-in's broadcasts. Run as the README says:
 * mvn -q test -Dtest=PluginHost -Dcommands=example/commands.txt
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHost {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PluginMain plugin = new PluginMain();
        System.out.println("init: " + init(plugin, app));

        // The agent, the device admin, also gets the licence server's answers.
        IntentFilter filter = new IntentFilter("sam2mi.msg");
        filter.addAction("edm.intent.action.license.status");

        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                StringBuilder text = new StringBuilder("broadcast:");
                for (String key : extras.keySet()) {
                    text.append(' ').append(key).append('=').append(extras.get(key));
                }
                System.out.println(text);
            }
        }, filter);

        for (String line : Files.readAllLines(Paths.get(System.getProperty("commands")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("command: " + line);
            System.out.println("response: " + doCommand(plugin, line).replace("\n", " "));
        }
        plugin.doShutdown();
    }

    /** The agent is an active device admin, and it hands the device's Context to init. */
    public static boolean init(PluginMain plugin, Application app) {
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, "com.elrero.agent.samsung.DeviceAdmin"));
        return plugin.init(new DeviceContext(app));
    }

    /**
     * Calls doCommand on a worker thread, as the agent's IPC thread does, while the main thread
     * keeps the main looper running, so that broadcasts and service connections arrive.
     */
    public static String doCommand(PluginMain plugin, String commandXml) throws Exception {
        FutureTask<String> call = new FutureTask<>(() -> plugin.doCommand(commandXml));
        new Thread(call).start();
        while (!call.isDone()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return call.get();
    }
}
