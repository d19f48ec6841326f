/*
 * Shared constants: a default Exchange name, keys for an account's certificate MD5 and host, and
 * -1 as the invalid account id.
 */
package com.elrero.agent.common;

public interface Constants {
	public static final String DEFAULT_EXCHANGE_NAME = "Exchange";

	public static final String KEY_EXCHANGE_ACCOUNT_CERT_MD5 = "KEY_EXCHANGE_ACCOUNT_CERT_MD5";
	public static final String KEY_EXCHANGE_ACCOUNT_HOST     = "KEY_EXCHANGE_ACCOUNT_HOST";
	
	public static final long EXCHANGE_ACCOUNT_ID_INVALID = -1;
	
}
