package com.elrero.agent.common;

import android.app.enterprise.Account;
import android.app.enterprise.ExchangeAccountPolicy;
import android.content.Context;

/**
 * Keeps track of very basic information about the Exchange account
 * 
 * 
 */
public class ExchangeAccount {
    public static final String TAG = "ExchancheAccount";

    private String domain;
    private String user;
    private String email;
    private String name;
    private long lastUpdateTime;
    private boolean useSSL;
    private boolean acceptAllCerts;
    private int vspPeakFrequency;
    
    private int maxEmailDownloads;

    /**
     * Returns null when no account has this id. lastUpdateTime is not set here and stays 0.
     */
    public static ExchangeAccount getLastValidAccount(Context ctx, ExchangeAccountPolicy eap, long accountId) {
	    ExchangeAccount lastValidAccount = null;
		Account accountDetails = eap.getAccountDetails(accountId);
		if (accountDetails == null) {
		    MiLog.d(TAG, "Account does not exist: " + accountId);
		} else {
		    // Retrieve account information
		    lastValidAccount = new ExchangeAccount();
		    lastValidAccount.setDomain(accountDetails.mHostAuthRecv.mDomain);
		    String login = accountDetails.mHostAuthRecv.mLogin;
		    int idxSlash = login.indexOf("\\");
		    if (idxSlash != -1) {
		        lastValidAccount.setDomain(login.substring(0,idxSlash));
		        login = login.substring(idxSlash+1);
		    }
		    lastValidAccount.setUser(login);
			lastValidAccount.setUseSSL(accountDetails.mHostAuthRecv.mUseSSL);
			lastValidAccount.setAcceptAllCerts(accountDetails.mHostAuthRecv.mAcceptAllCertificates);
			// ICS or later stores the peak sync schedule; older releases store the sync interval.
			// Both go into vspPeakFrequency.
			if(MiscUtils.isICSOrLater()){
				lastValidAccount.setVspPeakFrequency(accountDetails.mPeakSyncSchedule);
			}else{
				lastValidAccount.setVspPeakFrequency(accountDetails.mSyncInterval);
				
			}
			// maxEmailDownloads holds the account's sync lookback value.
			lastValidAccount.setMaxEmailDownloads(accountDetails.mSyncLookback);
			lastValidAccount.setName(accountDetails.mDisplayName);
			lastValidAccount.setEmail(accountDetails.mEmailAddress);
		}
		return lastValidAccount;
    }

    /**
     * @return the domain
     */
    public String getDomain() {
        return domain;
    }

    /**
     * @param domain
     *            the domain to set
     */
    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * @return the user
     */
    public String getUser() {
        return user;
    }

    /**
     * @param user
     *            the user to set
     */
    public void setUser(String user) {
        this.user = user;
    }

    /**
     * @return the lastUpdateTime
     */
    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * @param lastUpdateTime
     *            the lastUpdateTime to set
     */
    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    /**
     * @return the useSSL
     */
    public boolean isUseSSL() {
        return useSSL;
    }

    /**
     * @param useSSL
     *            the useSSL to set
     */
    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    /**
     * @return the acceptAllCerts
     */
    public boolean isAcceptAllCerts() {
        return acceptAllCerts;
    }

    /**
     * @param acceptAllCerts
     *            the acceptAllCerts to set
     */
    public void setAcceptAllCerts(boolean acceptAllCerts) {
        this.acceptAllCerts = acceptAllCerts;
    }

    /**
     * @return the maxEmailDownloads
     */
    public int getMaxEmailDownloads() {
        return maxEmailDownloads;
    }

    /**
     * @param maxEmailDownloads
     *            the maxEmailDownloads to set
     */
    public void setMaxEmailDownloads(int maxEmailDownloads) {
        this.maxEmailDownloads = maxEmailDownloads;
    }

	/**
	 * @return the email
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * @param email the email to set
	 */
	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}


	public void setVspPeakFrequency(int val){
		vspPeakFrequency = val;
	}
	public int getVspPeakFrequency(){
		return vspPeakFrequency;
	}
}
