/*
 * Rebuilds an Exchange account's last known settings by mixing values cached in the default
 * SharedPreferences with fields read live from the device's Account record. getLastValidAccount is
 * the entry point. It returns null when the device has no account for the id. When the cache lacks
 * the host key, it first calls persist to copy the PolicyDef's settings into preferences, then
 * reads everything back. persist writes strings through safePutString, so a null policy value
 * removes its key instead of storing it. The remaining methods are a plain getter and setter
 * holder.
 */
package com.elrero.agent.common;

import android.app.enterprise.Account;
import android.app.enterprise.ExchangeAccountPolicy;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ExchAccount {
    public static final String TAG = "ExchAccount";

    private String domain;
    private String user;
    private String host;
    /**
     * getLastValidAccount does not set this, so it stays 0 on accounts built there.
     */
    private long lastUpdateTime;
    private boolean useSSL;
    private boolean acceptAllCerts;
    /**
     * Filled from the device account's sync lookback, not from the preference cache.
     */
    private int maxEmailDownloads;
    private String email;
    private String certMd5;
    private String name;
    /**
     * -2 when neither the cache nor the policy supplies a value.
     */
    private int vspPeakFrequency;

    /**
     * Both the cache miss and the persist step key on the host entry alone. If the policy's host
     * is null, persist removes that key, so every later call finds it missing and persists again.
     */
    public static ExchAccount getLastValidAccount(Context context, ExchangeAccountPolicy eap, long accountId, PolicyDef policyDef) {
        ExchAccount savedAccount = null;
        Account account = eap.getAccountDetails(accountId);
        if (account == null) {
            MiLog.d(TAG, "account not exist:" + accountId);
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String cachedValue = prefs.getString("KEY_EXCHANGE_ACCOUNT_HOST", null);
            if (cachedValue == null) { // presumed data loss
                MiLog.d(TAG, "no cached account, but account present in client. Presuming data loss; re-caching values and presuming valid configuration.");
                persist(context, policyDef);
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
            }

            savedAccount = new ExchAccount();
            savedAccount.setDomain(prefs.getString("KEY_EXCHANGE_ACCOUNT_DOMAIN", null));
            savedAccount.setUser(prefs.getString("KEY_EXCHANGE_ACCOUNT_USER", null));
            savedAccount.setHost(prefs.getString("KEY_EXCHANGE_ACCOUNT_HOST", null));
            // The defaults true, true and -2 match what persist stores for absent policy entries.
            // A value read after persist therefore agrees with the policy even when the policy
            // omits it.
            savedAccount.setUseSSL(prefs.getBoolean("KEY_EXCHANGE_ACCOUNT_SSL", true));
            savedAccount.setAcceptAllCerts(prefs.getBoolean("KEY_EXCHANGE_ACCOUNT_ACCEPT_ALL_CERTS", true));
            savedAccount.setCertMd5(prefs.getString("KEY_EXCHANGE_ACCOUNT_CERT_MD5", null));
            savedAccount.setVspPeakFrequency(prefs.getInt("KEY_EXCHANGE_ACCOUNT_PEAK_FREQUENCY", -2));

            // not cached; read from the account on the device
            savedAccount.setMaxEmailDownloads(account.mSyncLookback);
            savedAccount.setName(account.mDisplayName);
            savedAccount.setEmail(account.mEmailAddress);
        }
        return savedAccount;
    }

    private static void persist(Context context, PolicyDef policyDef) {
        String domain = policyDef.getStringValue("EXCHANGE_KEY_DOMAIN");
        String user = policyDef.getStringValue("EXCHANGE_KEY_USER");
        String host = policyDef.getStringValue("EXCHANGE_KEY_HOST");
        String email = policyDef.getStringValue("EXCHANGE_KEY_EMAIL");
        // An absent entry is stored as true, the default that getLastValidAccount reads.
        boolean useSsl = !Boolean.FALSE.equals(policyDef.getBooleanValue("EXCHANGE_KEY_USE_SSL"));
        boolean acceptAllCerts = !Boolean.FALSE.equals(policyDef.getBooleanValue("EXCHANGE_KEY_ACCEPT_ALL_CERTS"));
        String certMd5 = policyDef.getStringValue("EXCHANGE_CERT_MD5");
        // -2 is the same fallback getLastValidAccount uses when reading this key.
        int vspPeakFrequency = policyDef.get_intValue("EXCHANGE_KEY_PEAK_FREQUENCY", -2);
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();

        safePutString(edit, "KEY_EXCHANGE_ACCOUNT_USER", user);
        safePutString(edit, "KEY_EXCHANGE_ACCOUNT_DOMAIN", domain);
        safePutString(edit, "KEY_EXCHANGE_ACCOUNT_HOST", host);
        safePutString(edit, "KEY_EXCHANGE_ACCOUNT_EMAIL", email);
        edit.putBoolean("KEY_EXCHANGE_ACCOUNT_SSL", useSsl);
        edit.putBoolean("KEY_EXCHANGE_ACCOUNT_ACCEPT_ALL_CERTS", acceptAllCerts);
        edit.putInt("KEY_EXCHANGE_ACCOUNT_PEAK_FREQUENCY", vspPeakFrequency);
        safePutString(edit, "KEY_EXCHANGE_ACCOUNT_CERT_MD5", certMd5);
        // commit writes synchronously before returning, so the reads right after persist in
        // getLastValidAccount see these values. Its boolean result is not checked.
        edit.commit();
    }

    /**
     * A null value removes the key, so a later read falls back to its default rather than keeping
     * an older cached value.
     */
    private static void safePutString(SharedPreferences.Editor edit, String key, String value) {
        if (value == null) {
            edit.remove(key);
        } else {
            edit.putString(key, value);
        }
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    public boolean isAcceptAllCerts() {
        return acceptAllCerts;
    }

    public void setAcceptAllCerts(boolean acceptAllCerts) {
        this.acceptAllCerts = acceptAllCerts;
    }

    public int getMaxEmailDownloads() {
        return maxEmailDownloads;
    }

    public void setMaxEmailDownloads(int maxEmailDownloads) {
        this.maxEmailDownloads = maxEmailDownloads;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCertMd5() {
        return certMd5;
    }

    public void setCertMd5(String certMd5) {
        this.certMd5 = certMd5;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVspPeakFrequency(int val){
        this.vspPeakFrequency = val;
    }

    public int getVspPeakFrequency(){
        return this.vspPeakFrequency;
    }
}
