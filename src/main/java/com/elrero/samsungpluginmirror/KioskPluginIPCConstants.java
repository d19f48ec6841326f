package com.elrero.samsungpluginmirror;

/**
 * Constants shared between Android agent app and plugin library implementation related to kiosk commands
 */
@SuppressWarnings("unused")
public interface KioskPluginIPCConstants {

    /**
     * The agent sends the ordinal of the action under KIOSK_ACTION, so the order of the constants
     * is part of the wire format.
     */
    enum KioskAction {
        DISABLE_KIOSK,
        ENABLE_KIOSK,
        ALLOW_TASK_MANAGER,
        IS_TASKMANAGER_ALLOWED,
        HIDE_SYSTEM_BAR,
        IS_SYSTEMBAR_HIDDEN,
        ALLOW_MULTI_WINDOW_MODE,
        IS_KIOSK_ENABLED,
        WIPE_RECENT_TASK,
        ADMIN_REMOVABLE,
        ALLOW_SETTING_CHANGES,
        SET_APPLICATION_NOTIFICATION_MODE,
        ALLOW_STATUS_BAR_EXPANSION,
        HIDE_STATUS_BAR,
        HIDE_NAVI_BAR,
        TERMINATE_APPS
    }
}
