package com.elrero.samsungpluginmirror;

/**
 * Constants shared between Android agent app and plugin library implementation.
 */
@SuppressWarnings("unused")
public interface AgentPluginIPCConstants {

    // TAG constants
    String TAG_COMMANDTEXT = "TAG_COMMANDTEXT"; // an XML command
    String TAG_ERROR = "error";
    String TAG_LOG = "log";

    // message type values
    String COMMAND_DOCOMMAND = "COMMAND_DOCOMMAND";
    /**
     * The wire value spells the name with extra underscores. Senders must use this constant, not
     * its name.
     */
    String COMMAND_KILLLEGACYAGENT = "COMMAND_KILL_LEGACY_AGENT";

}
