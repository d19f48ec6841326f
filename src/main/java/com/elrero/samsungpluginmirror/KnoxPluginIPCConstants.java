/*
 * Groups the enums whose constant names are exchanged between the agent app and the plug-in as
 * command types, parameter keys and parameter values. The enums carry no behaviour of their own.
 * Each constant's name is the text that travels, so renaming a constant changes what the other
 * side must send or will receive. The commands in KnoxCommands and the callback names in the same
 * enum share one value space under KNOX_COMMAND_TYPE.
 */
package com.elrero.samsungpluginmirror;

/**
 * Constants shared between Android agent app and plugin library implementation related to Knox
 * commands. The names of the constants are the keys and values that travel between the two sides.
 */
@SuppressWarnings("unused")
public interface KnoxPluginIPCConstants {

    // values of KNOX_COMMAND_TYPE, in commands and in the broadcasts of container callbacks
    enum KnoxCommands {
        ACTIVATE_KNOX_LICENSE,
        ADD_APP_TO_VPN,
        ADD_CONTAINER_APP_TO_VPN,
        ADD_CONTAINER_TO_VPN,
        ADD_VPN_CONNECTION,
        CHECK_DEVICE_INVENTORY,
        CHECK_EXCHANGE_CAPABLE,
        /**
         * The CONTAINER_ names from here to CONTAINER_VERIFY_PWD_SUCCESSFUL report outcomes and
         * states, and they sit among the command names in this one enum.
         */
        CONTAINER_CANCELLED,
        CONTAINER_CHANGE_PWD_FAILED,
        CONTAINER_CHANGE_PWD_SUCCESSFUL,
        CONTAINER_MOUNT_STATUS,
        CONTAINER_PACKAGE_INFORMATION,
        CONTAINER_PACKAGE_INSTALL_FAILURE,
        CONTAINER_PACKAGE_INSTALL_SUCCESS,
        CONTAINER_PACKAGE_UNINSTALL_FAILURE,
        CONTAINER_PACKAGE_UNINSTALL_SUCCESS,
        CONTAINER_REMOVED,
        CONTAINER_REMOVE_UNMOUNT_FAILURE,
        CONTAINER_SETUP_FAILURE,
        CONTAINER_SETUP_SUCCESS,
        CONTAINER_VERIFY_PWD_FAILED,
        CONTAINER_VERIFY_PWD_SUCCESSFUL,
        CREATE_CONTAINER,
        DELETE_VPN_CONNECTION,
        DEWHITELIST_PACKAGE,
        ENABLE_FINGERPRINT,
        ENABLE_TIMA_KEYSTORE,
        ENFORCE_PASSWORD_CHANGE,
        GET_ACTIVESYNC_ID,
        GET_ALL_CONTAINER_IDS,
        GET_APP_BLACKLIST,
        GET_APP_WHITELIST,
        GET_BROWSER_POLICY,
        GET_VPN_PROFILE,
        GET_WHITELIST_PACKAGE_LIST,
        GET_WIFI_BLACKLIST,
        INSTALL_PACKAGE,
        IS_PASSWORD_SUFFICIENT,
        IS_TIMA_KEYSTORE_ENABLED,
        LOCK,
        REBOOT,
        REMOVE_APP_FROM_VPN,
        REMOVE_CONTAINER,
        REMOVE_CONTAINER_APP_FROM_VPN,
        REMOVE_CONTAINER_FROM_VPN,
        RESET_PASSWORD,
        REVOKE_SEANDROID_POLICIES,
        SET_APP_BLACKLIST,
        SET_APP_WHITELIST,
        SET_BROWSER_POLICY,
        SET_PASSWORD_POLICY,
        SET_RESTRICTIONS_POLICY,
        SET_SEANDROID_POLICY,
        SET_WIFI_BLACKLIST,
        START_ATTESTATION,
        TOGGLE_SELECT_APPS_TO_INSTALL_OPTION,
        UNINSTALL_PACKAGE,
        UNLOCK,
        UPDATE_CONTAINER_STATUS,
        WHITELIST_PACKAGE
    }

    // keys of container commands and their answers
    enum KnoxContainerParams {
        CONTAINER_IDS,
        ID,
        LICENSE,
        NAME,
        PACKAGE_NAME,
        PACKAGE_PATH,
        PACKAGE_VERSION,
        REBOOT_REASON,
        SSID_NAMES,
        STATUS
    }

    // values of STATUS
    enum KnoxContainerStatus {
        CONTAINER_ACTIVE,
        CONTAINER_CREATION_IN_PROGRESS,
        CONTAINER_DOESNT_EXISTS,
        CONTAINER_INACTIVE,
        CONTAINER_LOCKED,
        CONTAINER_REMOVE_IN_PROGRESS
    }

    /**
     * A single-constant enum whose only name, ENABLE, is used as a key; it travels by name like
     * the rest.
     */
    enum KnoxParams {
        ENABLE
    }

    // keys of the container password policy
    enum PasswordKey {
        ENFORCE_CHANGE,
        EXPIRES,
        FORBIDDEN_STRINGS,
        HISTORY,
        LOCK_DELAY,
        MAX_CHARACTER_LENGTH,
        MAX_CHARACTER_OCCURRENCES,
        MAX_FAILED_TO_DISABLE,
        MAX_NUMERIC_LENGTH,
        MIN_CHARACTER_CHANGE_LENGTH,
        MIN_COMPLEX_CHARACTER,
        MIN_LENGTH,
        PASSWORD_QUALITY,
        VISIBLE
    }

    // values of PASSWORD_QUALITY
    enum PasswordQuality {
        PASSWORD_QUALITY_ALPHANUMERIC,
        PASSWORD_QUALITY_COMPLEX,
        PASSWORD_QUALITY_NUMERIC
    }

    /**
     * Names of browser settings, grouped here so that SET_BROWSER_POLICY and GET_BROWSER_POLICY
     * can share one set of key names.
     */
    enum BrowserKey {
        AUTOFILL,
        COOKIES,
        JAVASCRIPT,
        POPUPS,
        SHOW_SECURITY_WARNING,
        SMARTCARD_AUTH
    }

    /**
     * Names of restriction settings that travel as keys, in the same way as the browser keys.
     */
    enum RestrictionsKey {
        ALLOW_CAMERA,
        ALLOW_CONTENT_SHARING,
        ALLOW_EMAIL_ACCOUNT_CREATION,
        ALLOW_NON_SECURE_KEYPAD,
        ALLOW_SAMSUNG_APP_STORE
    }

    // POLICY_NAME names one of the policy kinds, POLICY_FILE the file that holds it
    enum SeAndroidKey {
        APP_CONTEXTS,
        FILE_CONTEXTS,
        MAC_PERMISSION,
        POLICY_FILE,
        POLICY_NAME,
        PROPERTY_CONTEXTS,
        SELINUX_POLICY
    }

    /**
     * Keys of the VPN commands; the two _CERT_BYTES names carry certificate data and
     * ID_CERT_PASSWORD goes with ID_CERT_BYTES.
     */
    enum VpnParams {
        APP_PACKAGE_NAME,
        CA_CERT_BYTES,
        CLIENT_UPGRADE,
        ID_CERT_BYTES,
        ID_CERT_PASSWORD,
        PROFILE_INFO,
        PROFILE_UUID,
        PROVIDER_PACKAGE_NAME
    }

    /**
     * Holds one key name, the same text as its enum, under which the ActiveSync id is exchanged.
     */
    enum ActiveSyncId {
        ACTIVE_SYNC_ID
    }

    /**
     * Holds one key name, NONCE, exchanged with START_ATTESTATION.
     */
    enum AttestationNonce {
        NONCE
    }
}
