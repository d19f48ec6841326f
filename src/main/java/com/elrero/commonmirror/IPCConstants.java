package com.elrero.commonmirror;

/**
 *
 * This holds constants that are common between the proxy and the plugin.
 *
 */

public final class IPCConstants {

	/**
	 * Holds constants only and is never instantiated.
	 */
	private IPCConstants() {
	}
	
	// commands we send to the SafeWrapper
	/**
	 * Command names travel as the value of TAG_COMMAND. Proxy and plugin compare these exact
	 * strings, so a change here needs both sides changed together.
	 */
	public static final String COMMAND_TERMINATE             = "TERMINATE";             // terminate the SafeWrapper process
	public static final String COMMAND_RECV_PLUGIN           = "RECV_PLUGIN";           // here is a plugin being passed to you
	public static final String COMMAND_RECV_FILE             = "RECV_FILE";             // here is some file being passed to you
	public static final String COMMAND_REQUEST_PLUGIN_CRC    = "REQUEST_PLUGIN_CRC";    // what's the CRC of the plugin you have?
	public static final String COMMAND_REQUEST_FILE_CRC      = "REQUEST_FILE_CRC";      // what's the CRC of the file you have?
	public static final String COMMAND_GET_DEVADMIN_STATE    = "GET_DEVADMIN_STATE";    // what is the current state of the DevAdmin?
	public static final String COMMAND_REQUEST_DEVADMIN      = "REQUEST_DEVADMIN";      // request that the DevAdmin enable you
	public static final String COMMAND_REMOVE_DEVADMIN       = "REMOVE_DEVADMIN";       // request that the DevAdmin be disabled on you
	

	// special targets you send to the SafeWrapper
	/**
	 * These are the values carried under TAG_TARGET.
	 */
	public static final String TARGET_PROXY = "TARGET_PROXY";  // this is the proxy in control of the SafeWrapper
	public static final String TARGET_PLUGIN = "TARGET_PLUGIN";// this is the plugin SafeWrapper talks to

	// XML tag names
	
	//name of the command being sent ie COMMAND_TERMINATE
	public static final String TAG_COMMAND = "command"; 

	//name of the file being transferred
	public static final String TAG_FILENAME = "filename"; 

	/**
	 * The tag names below serve as XML element names, so they must remain valid XML names. This
	 * one carries a reply.
	 */
	public static final String TAG_RESPONSE = "response"; 
	
	//target is either TARGET_PROXY or TARGET_PLUGIN
	public static final String TAG_TARGET = "target"; 
	
	//crc of the asset being checked
	public static final String TAG_CRC = "CRC"; 
	
	//status of the devadmin
	public static final String TAG_DEVADMIN_STATUS = "devadmin"; 
	
	//null or the user-specified explanation of what devadmin does	
	public static final String TAG_DEVADMIN_EXPLANATION = "devadminexplanation" ; 
	
	//whether to ignore the devadmin requirement ("0"/false/null=no, "1"/true=yes)	
	public static final String TAG_IGNORE_DEVADMIN = "ignoredevadmin" ; 
	
	//gets included in a devadmin notification intent when devadmin is disabled; can be null	
	public static final String TAG_DEVADMIN_NOTIFY_INTENT = "devadminnotifyintent" ; 
	
	//a message to tell the user what to do if he deactivates devadmin	
	public static final String TAG_DEVADMIN_DISABLE_MESSAGE = "devadmindisablemessage" ; 


	/**
	 * Like every name here, it must be the same string on both sides.
	 */
	public static final String TAG_TYPE = "type" ; 


}
