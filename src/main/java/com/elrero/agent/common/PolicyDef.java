/*
 * A string-keyed bag of policy settings that converts to and from a flat JSON object. The typed
 * put methods store numbers and booleans as their text form. The typed getters turn any stored
 * value back with toString and parse it, so a missing or unparseable entry reads as null. fromJson
 * fills the map with string values only, and toJson writes the map's entries out. The string
 * constants name the entries, and the entry under KEY_ACTION decides whether the instance reads as
 * a get or a set request.
 */
package com.elrero.agent.common;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds the entries of a single request; the constants below are only key names and
 * codes shared by the code that fills and reads it.
 */
public class PolicyDef {
	public static final String TAG = "PolicyDef";
	/**
	 * isGetAction and isSetAction compare the value under this key with ACTION_GET and ACTION_SET,
	 * matching case exactly.
	 */
	public static final String KEY_ACTION = "action";
	public static final String ACTION_SET = "set";
	public static final String ACTION_GET = "get";

	public static final String PASSWORD_KEY_TYPE = "PASSWORD_KEY_TYPE";
	public static final String PASSWORD_KEY_MIN_LENGTH = "PASSWORD_KEY_MIN_LENGTH";
	public static final String PASSWORD_KEY_MIN_LETTERS = "PASSWORD_KEY_MIN_LETTERS";
	public static final String PASSWORD_KEY_MIN_LOWER_CASE = "PASSWORD_KEY_MIN_LOWER_CASE";
	public static final String PASSWORD_KEY_MIN_NON_LETTERS = "PASSWORD_KEY_MIN_NON_LETTERS";
	public static final String PASSWORD_KEY_MIN_SYMBOLS = "PASSWORD_KEY_MIN_SYMBOLS";
	public static final String PASSWORD_KEY_MIN_UPPER_CASE = "PASSWORD_KEY_MIN_UPPER_CASE";
    public static final String PASSWORD_KEY_MIN_NUMERIC = "PASSWORD_KEY_MIN_NUMERIC";
	public static final String PASSWORD_KEY_HISTORY_LENGTH = "PASSWORD_KEY_HISTORY_LENGTH";
	public static final String PASSWORD_KEY_MAX_FAILED_ATTEMPT = "PASSWORD_KEY_MAX_FAILED_ATTEMPT";
	public static final String PASSWORD_KEY_INACTIVITY_TIME = "PASSWORD_KEY_INACTIVITY_TIME";
	public static final String PASSWORD_KEY_EXPIRATION_TIMEOUT = "PASSWORD_KEY_EXPIRATION_TIMEOUT";
	
	public static final String BROWSER_KEY_COOKIES = "BROWSER_KEY_COOKIES";
	public static final String BROWSER_KEY_JAVASCRIPT = "BROWSER_KEY_JAVASCRIPT";
	public static final String BROWSER_KEY_AUTO_FILL = "BROWSER_KEY_AUTO_FILL";
	public static final String BROWSER_KEY_POPUP = "BROWSER_KEY_POPUP";
	public static final String BROWSER_KEY_SHOW_SECURITY_WARNING = "BROWSER_KEY_SHOW_SECURITY_WARNING";
	public static final String BROWSER_KEY_SMARTCARD_AUTH = "BROWSER_KEY_SMARTCARD_AUTH";
	
    /**
     * The JSON key is the string value, not the constant's name, so "EXCHANGE_NAME" is the text
     * written and expected on the wire; the same holds for the certificate keys below.
     */
    public static final String EXCHANGE_KEY_NAME = "EXCHANGE_NAME";
    public static final String EXCHANGE_KEY_EMAIL = "EXCHANGE_KEY_EMAIL";
    public static final String EXCHANGE_KEY_HOST = "EXCHANGE_KEY_HOST";
    public static final String EXCHANGE_KEY_USE_SSL = "EXCHANGE_KEY_USE_SSL";
    public static final String EXCHANGE_KEY_PORT = "EXCHANGE_KEY_PORT";
    public static final String EXCHANGE_KEY_USER = "EXCHANGE_KEY_USER";
    public static final String EXCHANGE_KEY_PASSWORD = "EXCHANGE_KEY_PASSWORD";
    public static final String EXCHANGE_KEY_ALLOW_EMAIL_FORWARDING = "EXCHANGE_KEY_ALLOW_EMAIL_FORWARDING";
    public static final String EXCHANGE_KEY_ALLOW_HTML_EMAIL = "EXCHANGE_KEY_ALLOW_HTML_EMAIL";
    public static final String EXCHANGE_KEY_ACCEPT_ALL_CERTS = "EXCHANGE_KEY_ACCEPT_ALL_CERTS";
    public static final String EXCHANGE_KEY_ENABLE_SMIME = "EXCHANGE_KEY_ENABLE_SMIME";
    public static final String EXCHANGE_KEY_MAX_DOWNLOADS = "EXCHANGE_KEY_MAX_DOWNLOADS";
    public static final String EXCHANGE_KEY_DISABLE_CCP = "EXCHANGE_KEY_DISABLE_CCP";
    public static final String EXCHANGE_KEY_DETECTION = "EXCHANGE_KEY_DETECTION";
    public static final String EXCHANGE_KEY_SYNC_CALENDAR = "EXCHANGE_KEY_SYNC_CALENDAR";
    public static final String EXCHANGE_KEY_SYNC_CONTACTS = "EXCHANGE_KEY_SYNC_CONTACTS";
    public static final String EXCHANGE_KEY_SHARE_CALENDAR = "EXCHANGE_KEY_SHARE_CALENDAR";
    public static final String EXCHANGE_KEY_SHARE_CONTACTS = "EXCHANGE_KEY_SHARE_CONTACTS";
    public static final String EXCHANGE_KEY_PEAK_FREQUENCY = "EXCHANGE_KEY_PEAK_FREQUENCY";
    public static final String EXCHANGE_KEY_CERT = "EXCHANGE_CERT";
    public static final String EXCHANGE_KEY_CERT_PASSWORD = "EXCHANGE_KEY_CERT_PASSWORD";
    public static final String EXCHANGE_KEY_CERT_MD5 = "EXCHANGE_CERT_MD5";
    
    public static final String EXCHANGE_KEY_SMART_CARD_AUTH = "EXCHANGE_KEY_SMART_CARD_AUTH";
    
    public static final String EXCHANGE_KEY_SMIME_ENCRYPTION_IDENTITY = "EXCHANGE_KEY_SMIME_ENCRYPTION_IDENTITY";
    public static final String EXCHANGE_KEY_SMIME_ENCRYPTION_ALIAS = "EXCHANGE_KEY_SMIME_ENCRYPTION_ALIAS";
    public static final String EXCHANGE_KEY_SMIME_SIGNING_IDENTITY = "EXCHANGE_KEY_SMIME_SIGNING_IDENTITY";
    public static final String EXCHANGE_KEY_SMIME_SIGNING_ALIAS = "EXCHANGE_KEY_SMIME_SIGNING_ALIAS";
    
    public static final String EXCHANGE_KEY_CONFIGURE = "EXCHANGE_KEY_CONFIGURE";
    public static final String EXCHANGE_KEY_WIPE = "EXCHANGE_KEY_WIPE";
    
    public static final String EXCHANGE_KEY_OLD_POLICY_VALUE = "EXCHANGE_KEY_OLD_POLICY_VALUE";
    public static final String EXCHANGE_KEY_NEW_POLICY_VALUE = "EXCHANGE_KEY_NEW_POLICY_VALUE";
    public static final String EXCHANGE_KEY_CURRENT_SETTINGS = "EXCHANGE_KEY_CURRENT_SETTINGS";
    public static final String EXCHANGE_KEY_ACTIVESYNCID = "EXCHANGE_KEY_ACTIVESYNCID";
    public static final String EXCHANGE_KEY_CURRENT_ACTIVESYNCID = "EXCHANGE_KEY_CURRENT_ACTIVESYNCID";    
    public static final String EXCHANGE_KEY_CONTAINER_ID = "EXCHANGE_KEY_CONTAINER_ID";
    public static final String EXCHANGE_KEY_UPDATE_TYPE = "EXCHANGE_KEY_UPDATE_TYPE";
    public static final String EXCHANGE_KEY_DOMAIN = "EXCHANGE_KEY_DOMAIN";
    

    
    /**
     * Stored as text like any int put here, for example putIntValue(EXCHANGE_KEY_UPDATE_TYPE,
     * EXCHANGE_UPDATE_TYPE_POLICY_CHANGE) stores "2".
     */
    public static final int EXCHANGE_UPDATE_TYPE_CONFIG_CHANGE = 1;
    public static final int EXCHANGE_UPDATE_TYPE_POLICY_CHANGE = 2;   

    public static final String SDCARD_ENCRYPTION_KEY_TYPE = "SDCARD_ENCRYPTION_KEY_TYPE";
    public static final String SDCARD_ENCRYPTION_KEY_STATUS = "SDCARD_ENCRYPTION_KEY_STATUS";

    public static final String DEVICE_ENCRYPTION_KEY_TYPE = "DEVICE_ENCRYPTION_KEY_TYPE";
    public static final String DEVICE_ENCRYPTION_KEY_STATUS = "DEVICE_ENCRYPTION_KEY_STATUS";
    
    public static int ENCRYPTION_STATUS_UNSUPPORTED = 0;
	public static int ENCRYPTION_STATUS_INACTIVE = 1;
	public static int ENCRYPTION_STATUS_ACTIVATING = 2;
	public static int ENCRYPTION_STATUS_ACTIVE = 3;
    
    /**
     * The device and sdcard ON and OFF codes share the values 1 and 2, so the key the number sits
     * under tells them apart, not the number.
     */
    public static final int ENCRYPTION_TYPE_UNKNOWN = -1;
    public static final int ENCRYPTION_TYPE_DEVICE_ENCRYPTION_ON = 1;
    public static final int ENCRYPTION_TYPE_DEVICE_ENCRYPTION_OFF = 2;
    public static final int ENCRYPTION_TYPE_SDCARD_ENCRYPTION_ON = 1;
    public static final int ENCRYPTION_TYPE_SDCARD_ENCRYPTION_OFF = 2;
    
    public static final String LOCKDOWN_SCREENCAPTURE_KEY_TYPE = "LOCKDOWN_SCREENCAPTURE_KEY_TYPE";
    public static final String LOCKDOWN_OUTGOING_SMS_KEY_TYPE = "LOCKDOWN_OUTGOING_SMS_KEY_TYPE";
    public static final String LOCKDOWN_INCOMING_SMS_KEY_TYPE = "LOCKDOWN_INCOMING_SMS_KEY_TYPE";
    public static final String LOCKDOWN_OUTGOING_MMS_KEY_TYPE = "LOCKDOWN_OUTGOING_MMS_KEY_TYPE";
    public static final String LOCKDOWN_INCOMING_MMS_KEY_TYPE = "LOCKDOWN_INCOMING_MMS_KEY_TYPE";
    public static final String LOCKDOWN_USBDEBUG_KEY_TYPE = "LOCKDOWN_USBDEBUG_KEY_TYPE";
    public static final String LOCKDOWN_SAFEMODE_KEY_TYPE = "LOCKDOWN_SAFEMODE_KEY_TYPE";
    public static final String LOCKDOWN_WIFI_KEY_TYPE = "LOCKDOWN_WIFI_KEY_TYPE";
    public static final String LOCKDOWN_NFC_KEY_TYPE = "LOCKDOWN_NFC_KEY_TYPE";
    public static final String LOCKDOWN_GPS_CHANGE_ALLOW_KEY_TYPE = "LOCKDOWN_GPS_CHANGE_ALLOW_KEY_TYPE";
    public static final String LOCKDOWN_GPS_ENABLED_KEY_TYPE = "LOCKDOWN_GPS_ENABLED_KEY_TYPE";
    public static final String LOCKDOWN_BLUETOOTH_KEY_TYPE = "LOCKDOWN_BLUETOOTH_KEY_TYPE";
    public static final String LOCKDOWN_MICROPHONE_KEY_TYPE = "LOCKDOWN_MICROPHONE_KEY_TYPE";
    public static final String LOCKDOWN_CAMERA_KEY_TYPE = "LOCKDOWN_CAMERA_KEY_TYPE";
    public static final String LOCKDOWN_BLUETOOTHTEHERING_KEY_TYPE = "LOCKDOWN_BLUETOOTHTEHERING_KEY_TYPE";
    public static final String LOCKDOWN_GOOGLEBACKUP_KEY_TYPE = "LOCKDOWN_GOOGLEBACKUP_KEY_TYPE";
    public static final String LOCKDOWN_WIFITETHERING_KEY_TYPE = "LOCKDOWN_WIFITETHERING_KEY_TYPE";
    public static final String LOCKDOWN_USBTETHERING_KEY_TYPE = "LOCKDOWN_USBTETHERING_KEY_TYPE";
    public static final String LOCKDOWN_ANDROIDBROWSER_KEY_TYPE = "LOCKDOWN_ANDROIDBROWSER_KEY_TYPE";
    public static final String LOCKDOWN_YOUTUBE_KEY_TYPE = "LOCKDOWN_YOUTUBE_KEY_TYPE";
    public static final String LOCKDOWN_USBMASSSTORAGE_KEY_TYPE = "LOCKDOWN_USBMASSSTORAGE_KEY_TYPE";
    public static final String LOCKDOWN_SDCARD_KEY_TYPE = "LOCKDOWN_SDCARD_KEY_TYPE";
    public static final String LOCKDOWN_COPYPASTE_KEY_TYPE = "LOCKDOWN_COPYPASTE_KEY_TYPE";
    public static final String LOCKDOWN_LOCKSCREEN_WIDGETS_KEY_TYPE = "LOCKDOWN_LOCKSCREEN_WIDGETS_KEY_TYPE";
    public static final String LOCKDOWN_RECOVERY_KEY_TYPE = "LOCKDOWN_RECOVERY_KEY_TYPE";
    public static final String LOCKDOWN_FACTORY_RESET = "LOCKDOWN_FACTORYRESET_KEY_TYPE";
    public static final String LOCKDOWN_OTA_UPGRADE = "LOCKDOWN_OTAUPGRADE_KEY_TYPE";
    public static final String LOCKDOWN_ROAMING_DATA = "LOCKDOWN_ROAMINGDATA_KEY_TYPE";
    public static final String LOCKDOWN_ROAMING_CALLS = "LOCKDOWN_ROAMINGVOICECALLS_KEY_TYPE";
    public static final String LOCKDOWN_SETTINGS = "LOCKDOWN_SETTINGCHANGES_KEY_TYPE";
    public static final String LOCKDOWN_GOOGLE_MARKET = "LOCKDOWN_GOOGLEMARKET_KEY_TYPE";
    public static final String LOCKDOWN_ALLOW_USER_ACCOUNT_CREATION = "LOCKDOWN_ALLOW_USER_ACCOUNT_CREATION";
    public static final String LOCKDOWN_ALLOW_PASSWORDS_VISIBILITY = "LOCKDOWN_ALLOW_PASSWORDS_VISIBILITY";
    public static final String LOCKDOWN_UNKNOWN_SOURCES_TYPE = "LOCKDOWN_UNKNOWN_SOURCES_TYPE";
    public static final String LOCKDOWN_REMOVABLE_MANAGEMENT = "LOCKDOWN_REMOVABLE_MANAGEMENT";
    public static final String LOCKDOWN_MICLIENT_PACKAGE_NAME = "LOCKDOWN_MICLIENT_PACKAGE_NAME";
    public static final String LOCKDOWN_USB_MEDIA_PLAYER = "LOCKDOWN_USBMEDIAPLAYER_KEY_TYPE";
    
    /**
     * The lockdown codes are read with the int getters; get_intValue with LOCKDOWN_TYPE_UNKNOWN as
     * its default gives -1 for a missing or unparseable entry.
     */
    public static final int LOCKDOWN_TYPE_UNKNOWN = -1;
    
	public static final int LOCKDOWN_TYPE_DISABLED = 2;
	public static final int LOCKDOWN_TYPE_ENABLED = 1;
	public static final int LOCKDOWN_TYPE_UNSUPPORTED = 3;
	
	public static final String APP_POLICY_FUNCTION = "APP_POLICY_FUNCTION";
	public static final String APP_POLICY_STOP_APP = "APP_POLICY_STOP_APP";
	public static final String APP_POLICY_REMOVE_APP = "APP_POLICY_REMOVE_APP";
	public static final String APP_POLICY_APK_PATH = "APP_POLICY_APK_PATH";               
	public static final String APP_POLICY_APP_PKG_NAME = "APP_POLICY_APP_PKG_NAME";
    public static final String APP_POLICY_REMOVE_KEEP_CACHE_DATA = "APP_POLICY_REMOVE_KEEP_CACHE_DATA"; 
    
    public static final String APP_POLICY_FORBID_UNINSTALL = "APP_POLICY_FORBID_UNINSTALL";
    public static final String APP_POLICY_ALLOW_UNINSTALL = "APP_POLICY_ALLOW_UNINSTALL";    
                             

    public static final String APP_POLICY_INSTALL_APP = "APP_POLICY_INSTALL_APP";
    public static final String APP_POLICY_INSTALL_ON_SDCARD = "APP_POLICY_INSTALL_ON_SDCARD";
    public static final String APP_POLICY_WIPE_APP_DATA_FUNCTION =
			"APP_POLICY_WIPE_APP_DATA_FUNCTION";
    public static final String APP_POLICY_FUNCTION_DATA = "APP_POLICY_FUNCTION_DATA";

    public static final String ENCRYPTION_SUPPRESS_EXECUTION = "ENCRYPTION_SUPPRESS_EXECUTION";
    
	/**
	 * Values are Strings when they come from the typed puts, putStringValue or fromJson, but
	 * putValue can store any object; every getter works through toString.
	 */
	private Map<String, Object> dataMap;

	public PolicyDef() {
    	dataMap = new HashMap<String, Object>();
    }

   /**
    * Returns the live map, so changes made through it show up in every getter and in toJson.
    */
   public Map<String, Object> getDataMap() {
   		return dataMap;
   }
   
    /**
     * Parses the stored text with Integer.valueOf. "42" gives 42, while "4.2", "abc", "9000000000"
     * and the text "null" written by putIntValue(key, null) all fail to parse and give null, as
     * does a missing key.
     */
    public Integer getIntValue(String key) {
    	Integer intVal = null;
		Object objVal = dataMap.get(key);
		if (objVal != null) {
			try {
				String strVal = objVal.toString();
				intVal = Integer.valueOf(strVal);
			} catch(NumberFormatException nfe) {
				;
			}
		}
		return intVal;
	}

    /**
     * Unboxes the parsed value or falls back, for example get_intValue(k, -1) on a missing key
     * returns -1.
     */
    public int get_intValue(String key, int defaultValue) {
    	Integer objVal = getIntValue(key);
        return objVal != null ? objVal : defaultValue;
    }

    /**
     * String.valueOf turns a null value into the text "null", which getIntValue reads back as null
     * but getStringValue returns as "null".
     */
    public PolicyDef putIntValue(String key, Integer value) {
    	dataMap.put(key, String.valueOf(value));
    	return this;
	}

    /**
     * Same text storage as putIntValue, so a long stored here can be read back with getLongValue
     * or, when it fits in an int, with getIntValue.
     */
    public PolicyDef putLongValue(String key, Long value) {
    	dataMap.put(key, String.valueOf(value));
    	return this;
	}

    /**
     * A null value is stored as "null", which getBooleanValue reads back as false, not null.
     */
    public PolicyDef putBooleanValue(String key, Boolean value) {
    	dataMap.put(key, String.valueOf(value));
    	return this;
	}

    /**
     * Stores the object unchanged; toJson passes it straight to JSONObject.put, and getters depend
     * on its toString.
     */
    public PolicyDef putValue(String key, Object value) {
    	dataMap.put(key, value);
    	return this;
	}

    /**
     * Parses with Long.valueOf. "9000000000" gives 9000000000, where getIntValue would give null;
     * a missing key or bad text gives null.
     */
    public Long getLongValue(String key) {
    	Long longVal = null;
		Object objVal = dataMap.get(key);
		if (objVal != null) {
			try {
				String strVal = objVal.toString();
				longVal = Long.valueOf(strVal);
			} catch(NumberFormatException nfe) {
				;
			}
		}
		return longVal;
	}

    /**
     * Boolean.valueOf yields true only for "true" in any case, so "TRUE" gives true, "yes" or "1"
     * gives false, and only a missing key gives null.
     */
    public Boolean getBooleanValue(String key) {
    	Boolean boolVal = null;
		Object objVal = dataMap.get(key);
		if (objVal != null) {
			try {
				String strVal = objVal.toString();
				boolVal = Boolean.valueOf(strVal);
			} catch(NumberFormatException nfe) {
				;
			}
		}
		return boolVal;
	}

    /**
     * Returns null only for a missing key, since putStringValue turns null into "" and other
     * values become their toString text.
     */
    public String getStringValue(String key) {
		String strVal = null;
		Object objVal = dataMap.get(key);
		if (objVal != null) {
			strVal = objVal.toString();
		}
		return strVal;
	}

    /**
     * Mapping null to "" means this path never stores null, so the entry is kept and toJson writes
     * it as an empty string.
     */
    public PolicyDef putStringValue(String key, String value) {
    	dataMap.put(key, value == null ? "" : value);
    	return this;
	}

    public boolean isEmpty(){
    	return dataMap.isEmpty();
    }

    /**
     * The cast expects a String under KEY_ACTION; a non-String stored there through putValue makes
     * this throw ClassCastException.
     */
    public boolean isGetAction() {
    	String action = (String) dataMap.get(KEY_ACTION);
    	return (action != null && action.equals(ACTION_GET)); 
    }

    /**
     * Same check as isGetAction for ACTION_SET; when the action is absent or any other text, both
     * return false.
     */
    public boolean isSetAction() {
    	String action = (String) dataMap.get(KEY_ACTION);
    	return (action != null && action.equals(ACTION_SET)); 
	}

	/**
	 * Reads only the top-level members of the object and stores each through putStringValue. Every
	 * entry therefore holds text, and the typed getters parse it later. On malformed JSON the
	 * warning is logged and null is returned, so callers must check for null before use.
	 */
	public static PolicyDef fromJson(String jsonStr) {
		PolicyDef def = new PolicyDef();
		try {
			final JSONObject obj = new JSONObject(jsonStr);
			final Iterator<?> iter = obj.keys();
			while (iter.hasNext()) {
				// org.json returns the object's member names as Strings, so the cast holds for
				// every key.
				final String key = (String)iter.next();
				// Values enter the map as text, which is the form getIntValue, getLongValue and
				// getBooleanValue expect.
				def.putStringValue(key, obj.getString(key));
			}
		} catch (final JSONException e) {
			MiLog.w(TAG, "Not a valid json string:" + jsonStr);
			def = null;
		}
		return def;
	}

	/**
	 * Writes each entry as it is stored. Since the typed puts store text, numbers and booleans
	 * come out as JSON strings, for example putIntValue("a", 5) gives {"a":"5"}, and fromJson
	 * reads that back to the same entry. Key order follows the HashMap and is not fixed.
	 */
	public String toJson() {
		String result = null; 
		final JSONObject obj = new JSONObject();
		try {
	    	for (Map.Entry<String, Object> entry : getDataMap().entrySet()) {
		        obj.put(entry.getKey(), entry.getValue());
	    	}
	        result = obj.toString();
		} catch (final JSONException e) {
			MiLog.w(TAG, "Failed to serialize command:" + e);
			result = null;
		}
		return result;
	}

	/**
	 * Returns the stored object with no conversion, unlike the typed getters.
	 */
	public Object getValue(String key) {
		return dataMap.get(key);
	}
	
}
