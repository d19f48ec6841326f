/*
 * Represents each supported device-management function as a value object named by a string. Six
 * shared instances cover the known names, and lookupFunction maps an incoming name to one of them.
 * Equality and hashing by name let any instance with the same name act as the same map key.
 */
package com.elrero.agent.common;

/**
 * Supported DM Commands functions
 * 
 */
public class DMFunction {
	public static final String DEVICE_ENCRYPTION = "DEVICE_ENCRYPTION";
	public static final String EXCHANGE = "EXCHANGE";
	public static final String DEVICE_LOCKDOWN = "LOCKDOWN";
	public static final String EXCHANGE_KNOX = "EXCHANGE_KNOX";
	public static final String DEVICE_CERTIFICATE_MANAGEMENT = "DEVICE_CERTIFICATE_MANAGEMENT";
	public static final String DEVICE_APP_POLICY = "DEVICE_APP_POLICY";
	
	
	
	public static DMFunction ENCRYPTION = new DMFunction(DEVICE_ENCRYPTION);
	public static DMFunction EXCHANGE_FUNCTION = new DMFunction(EXCHANGE);
	public static DMFunction LOCKDOWN = new DMFunction (DEVICE_LOCKDOWN);
	public static DMFunction CERTIFICATE_MANAGEMENT = new DMFunction (DEVICE_CERTIFICATE_MANAGEMENT);
	public static DMFunction APP_POLICY = new DMFunction (DEVICE_APP_POLICY);
	public static DMFunction EXCHANGE_KNOX_FUNCTION = new DMFunction(EXCHANGE_KNOX);
	
	/**
	 * Returns null for any unrecognised name. Matching is exact and case-sensitive, and the
	 * lockdown entry matches "LOCKDOWN", so "DEVICE_LOCKDOWN" yields null.
	 */
	public static DMFunction lookupFunction(String functionName) {
		DMFunction function = null;
		if (functionName.equals(DEVICE_ENCRYPTION)) {
			function = ENCRYPTION;
		} else if (functionName.equals(DEVICE_LOCKDOWN)) {
			function = LOCKDOWN;
		} else if (functionName.equals(DEVICE_CERTIFICATE_MANAGEMENT)) {
			function = CERTIFICATE_MANAGEMENT;
		} else if (functionName.equals(DEVICE_APP_POLICY)) {
			function = APP_POLICY;
		} else if (functionName.equals(EXCHANGE)) {
			function = EXCHANGE_FUNCTION;
		} else if (functionName.equals(EXCHANGE_KNOX)) {
			function = EXCHANGE_KNOX_FUNCTION;
		} 
		
		return function;
		
	}


	private String name;
	
	public String getName() {
		return name;
	}
	
	public DMFunction(String name) {
		this.name = name;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Compares only names, so new DMFunction("EXCHANGE") equals EXCHANGE_FUNCTION; hashCode
		// below uses the same name to stay consistent.
		return name.equals(((DMFunction)obj).name);
	}
	
	@Override
	public int hashCode() {
		return name.hashCode();
	}
	
	@Override
	public String toString() {
		return name;
	}
}
