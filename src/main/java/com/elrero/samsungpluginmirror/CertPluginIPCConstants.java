/*
 * Holds the string keys, action names, a command name and keystore type values shared by the agent
 * app and the plugin library for certificate messages. Each value is compared as a plain string on
 * both sides, so a change here must be matched on the other side.
 */
package com.elrero.samsungpluginmirror;

/**
 * Constants shared between Android agent app and plugin library implementation related to certificate commands
 */
@SuppressWarnings("unused")
public interface CertPluginIPCConstants {

    // TAG constants
    String KEY_CERT_ALIAS = "CERT_ALIAS";
    /**
     * The stored key string does not follow the constant name, so code reading raw message keys
     * must use the value shown, not one derived from the name.
     */
    String KEY_CERT_PASSWORD = "CERT_EX_DATA";
    String KEY_CERT_BYTES = "CERT_BYTES";
    String KEY_ACTION = "CERT_ACTION";
    String KEY_CERT_STATUS = "CERT_STATUS";
    String KEY_CERT_KEYSTORE = "CERT_KEYSTORE";
    String KEY_KEYSTORE_STATUS = "KS_STATUS";
    String KEY_UNLOCK_ACTION_STATUS = "KS_UNLOCK_STATUS";
    String KEY_KEYSTORE_CERT_LIST_STRING = "KS_CERT_LIST_STRING";

    // message type values
    String ACTION_INSTALL = "CERT_ACTION_INSTALL";
    String ACTION_REMOVE = "CERT_ACTION_REMOVE";
    String ACTION_CHECK_IF_INSTALLED = "CERT_ACTION_CHECK_IF_INSTALLED";
    String ACTION_CHECK_KEYSTORE = "CERT_ACTION_CHECK_KS";
    String ACTION_DUMP_CERTS_FROM_KEYSTORES = "CERT_ACTION_DUMP_CERTS_FROM_KS";
    String ACTION_UNLOCK_KEYSTORE = "CERT_ACTION_UNLOCK_KS";

    // command values
    String COMMAND_CERTIFICATE_MANAGEMENT = "COMMAND_CERTIFICATE_MANAGEMENT";

    // keystore types
    String VALUE_CERT_KEYSTORE_ALL = "CERT_KEYSTORE_ALL";
    String VALUE_CERT_KEYSTORE_VPN_AND_APPS = "CERT_KEYSTORE_VPN_AND_APPS";
    String VALUE_CERT_KEYSTORE_WIFI = "CERT_KEYSTORE_WIFI";
    String VALUE_CERT_KEYSTORE_DEFAULT = "CERT_KEYSTORE_DEFAULT";
    String VALUE_CERT_KEYSTORE_VPN_AND_APPS_AND_DEFAULT = "CERT_KEYSTORE_VPN_AND_APPS_AND_DEFAULT";
}
