/*
 * Captures a snapshot of one Exchange account's settings, read through the Knox
 * ExchangeAccountPolicy. getLastValidAccount fills every field from the account's receive-host
 * authentication and sync settings, splitting a domain-qualified login into domain and user; the
 * getters only read those copied values, and setName is the only way to change one afterwards.
 */
package com.elrero.agent.common;

import com.samsung.android.knox.accounts.Account;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;

/**
 * Simple class to contain info of an Exchange account.
 */
public class MiExchangeAccount {
    public static final String TAG = "ExchancheAccount";

    private String domain;
    private String user;
    private boolean useSSL;
    private boolean acceptAllCerts;
    private int vspPeakFrequency;
    private int maxEmailDownloads;
    private String name;
    private String email;
    private String host;

    /**
     * Returns null, after logging the id, when the policy has no details for accountId; otherwise
     * returns a new instance built from the account.
     */
    public static MiExchangeAccount getLastValidAccount(ExchangeAccountPolicy eap, long accountId) {
        Account account = eap.getAccountDetails(accountId);
        if (account == null) {
            MiLog.d(TAG, "Account does not exist: " + accountId);
            return null;
        }

        MiExchangeAccount ret = new MiExchangeAccount();
        ret.domain = account.hostAuthRecv.domain;
        String login = account.hostAuthRecv.login;
        // A "DOMAIN\\user" login overrides the domain
        int idxSlash = login.indexOf("\\");
        // For login CORP\jdoe, idxSlash is 4, so domain becomes CORP and user jdoe; only the first
        // backslash splits, so any later ones stay in the user part.
        if (idxSlash != -1) {
            ret.domain = login.substring(0, idxSlash);
            ret.user = login.substring(idxSlash + 1);
        } else {
            ret.user = login;
        }

        ret.useSSL = account.hostAuthRecv.useSSL;
        ret.acceptAllCerts = account.hostAuthRecv.acceptAllCertificates;
        // The peak sync schedule and sync lookback values are copied unchanged under these field
        // names.
        ret.vspPeakFrequency = account.peakSyncSchedule;
        ret.maxEmailDownloads = account.syncLookback;
        ret.name = account.displayName;
        ret.email = account.emailAddress;
        ret.host = account.hostAuthRecv.address;

        return ret;
    }

    public String getDomain() {
        return domain;
    }

    public String getUser() {
        return user;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public boolean isAcceptAllCerts() {
        return acceptAllCerts;
    }

    public int getMaxEmailDownloads() {
        return maxEmailDownloads;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    /**
     * Replaces the display name copied from the account.
     */
    public void setName(String name) {
        this.name = name;
    }

    public int getVspPeakFrequency() {
        return vspPeakFrequency;
    }

}
