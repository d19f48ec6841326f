/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package android.app.enterprise.kioskmode;

import android.app.ActivityManager;
import android.content.Context;

/**
 * The device's kiosk mode: on or off with its kiosk package (null for the device's own kiosk
 * home), the hidden bars and the allowed task manager and multi-window mode.
 */
public class KioskMode {

    private static KioskMode instance;

    private final Context context;

    private boolean kioskModeEnabled;
    private String kioskPackage;
    private boolean systemBarHidden;
    private boolean statusBarHidden;
    private boolean navigationBarHidden;
    private boolean taskManagerAllowed = true;
    private boolean multiWindowModeAllowed = true;

    private KioskMode(Context context) {
        this.context = context.getApplicationContext();
    }

    /** One kiosk mode per device; the first caller's context serves it. */
    public static synchronized KioskMode getInstance(Context context) {
        if (instance == null) {
            instance = new KioskMode(context);
        }
        return instance;
    }

    public void enableKioskMode() {
        enableKioskMode(null);
    }

    public void enableKioskMode(String kioskPackage) {
        this.kioskPackage = kioskPackage;
        kioskModeEnabled = true;
    }

    public void disableKioskMode() {
        kioskModeEnabled = false;
        kioskPackage = null;
    }

    public boolean isKioskModeEnabled() {
        return kioskModeEnabled;
    }

    public boolean hideSystemBar(boolean hide) {
        systemBarHidden = hide;
        return true;
    }

    public boolean isSystemBarHidden() {
        return systemBarHidden;
    }

    public boolean hideStatusBar(boolean hide) {
        statusBarHidden = hide;
        return true;
    }

    public boolean hideNavigationBar(boolean hide) {
        navigationBarHidden = hide;
        return true;
    }

    public boolean allowTaskManager(boolean allow) {
        taskManagerAllowed = allow;
        return true;
    }

    public boolean isTaskManagerAllowed() {
        return taskManagerAllowed;
    }

    public boolean allowMultiWindowMode(boolean allow) {
        multiWindowModeAllowed = allow;
        return true;
    }

    public boolean isMultiWindowModeAllowed() {
        return multiWindowModeAllowed;
    }

    /** Removes the tasks in the recent-task list through Android's ActivityManager. */
    public boolean wipeRecentTasks() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.AppTask task : activityManager.getAppTasks()) {
            task.finishAndRemoveTask();
        }
        return true;
    }
}
