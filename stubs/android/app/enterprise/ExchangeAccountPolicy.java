/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package android.app.enterprise;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** The Exchange ActiveSync accounts of the device, or of one container, and its ActiveSync id. */
public class ExchangeAccountPolicy {

    private final List<Account> accounts = new ArrayList<>();
    private long nextAccountId = 1;
    private String deviceId;

    /** The id this device (or container) shows Exchange servers: made on first use, then kept. */
    public String getDeviceId() {
        if (deviceId == null) {
            deviceId = "SEC" + UUID.randomUUID().toString().replace("-", "").substring(0, 13)
                    .toUpperCase(Locale.ROOT);
        }
        return deviceId;
    }

    /** Adds an account that syncs on one schedule at all times. Returns its id, or -1. */
    public long addNewAccount(String displayName, String emailAddress, String easUser,
            String easDomain, int syncLookback, int syncInterval, boolean isDefault,
            String senderName, String protocolVersion, String signature,
            boolean vibrateAlways, boolean vibrateWhenSilent, String serverAddress,
            boolean useSSL, boolean useTLS, boolean acceptAllCertificates, String serverPassword,
            String serverPathPrefix) {
        return addNewAccount(displayName, emailAddress, easUser, easDomain, syncLookback,
                syncInterval, isDefault, senderName, protocolVersion, signature, vibrateAlways,
                vibrateWhenSilent, serverAddress, useSSL, useTLS, acceptAllCertificates,
                serverPassword, serverPathPrefix, 0, 0, 0, syncInterval, syncInterval, 0, 0, 0,
                false, 0, 0, null, null);
    }

    /**
     * Adds an account; syncInterval is its peak-time schedule. An account needs an email address,
     * a user and a server: without one of them nothing is added and -1 is returned.
     */
    public long addNewAccount(String displayName, String emailAddress, String easUser,
            String easDomain, int syncLookback, int syncInterval, boolean isDefault,
            String senderName, String protocolVersion, String signature,
            boolean vibrateAlways, boolean vibrateWhenSilent, String serverAddress,
            boolean useSSL, boolean useTLS, boolean acceptAllCertificates, String serverPassword,
            String serverPathPrefix, int peakStartMinute, int peakEndMinute, int peakDays,
            int offPeakSyncSchedule, int roamingSyncSchedule, int syncCalendar, int syncContacts,
            int retrievalSize, boolean emailNotification, int syncTasks, int syncNotes,
            byte[] certificateData, String certificatePassword) {
        if (isEmpty(emailAddress) || isEmpty(easUser) || isEmpty(serverAddress)) {
            return -1;
        }
        Account account = new Account();
        account.mId = nextAccountId++;
        account.mDisplayName = displayName;
        account.mSyncLookback = syncLookback;
        account.mSyncInterval = syncInterval;
        account.mPeakSyncSchedule = syncInterval;
        account.mOffPeakSyncSchedule = offPeakSyncSchedule;
        account.mRoamingSyncSchedule = roamingSyncSchedule;
        account.mClientCert = certificateData;
        account.mClientCertPassword = certificatePassword;
        setBase(account, easUser, easDomain, emailAddress, serverAddress);
        account.mHostAuthRecv.mUseSSL = useSSL;
        account.mHostAuthRecv.mAcceptAllCertificates = acceptAllCertificates;
        account.mHostAuthRecv.mPassword = serverPassword;
        accounts.add(account);
        return account.mId;
    }

    /** The id of the account with this domain (null counts as none), user and server, or -1. */
    public long getAccountId(String easDomain, String easUser, String serverAddress) {
        String domain = easDomain == null ? "" : easDomain;
        for (Account account : accounts) {
            String login = account.mHostAuthRecv.mLogin;
            String user = login.substring(login.indexOf('\\') + 1);
            if (domain.equals(account.mHostAuthRecv.mDomain) && user.equals(easUser)
                    && account.mHostAuthRecv.mAddress.equals(serverAddress)) {
                return account.mId;
            }
        }
        return -1;
    }

    /** The account with this id, or null. */
    public Account getAccountDetails(long accountId) {
        for (Account account : accounts) {
            if (account.mId == accountId) {
                return account;
            }
        }
        return null;
    }

    public Account[] getAllEASAccounts() {
        return accounts.toArray(new Account[0]);
    }

    public boolean deleteAccount(long accountId) {
        return accounts.remove(getAccountDetails(accountId));
    }

    public boolean setSSL(boolean useSSL, long accountId) {
        Account account = getAccountDetails(accountId);
        if (account != null) {
            account.mHostAuthRecv.mUseSSL = useSSL;
        }
        return account != null;
    }

    public boolean setPassword(String password, long accountId) {
        Account account = getAccountDetails(accountId);
        if (account != null) {
            account.mHostAuthRecv.mPassword = password;
        }
        return account != null;
    }

    public boolean setAccountName(String displayName, long accountId) {
        Account account = getAccountDetails(accountId);
        if (account != null) {
            account.mDisplayName = displayName;
        }
        return account != null;
    }

    /** Changes user, domain, email and server; returns the account's id, or -1 without one. */
    public long setAccountBaseParameters(String easUser, String easDomain, String emailAddress,
            String serverAddress, long accountId) {
        Account account = getAccountDetails(accountId);
        if (account == null) {
            return -1;
        }
        setBase(account, easUser, easDomain, emailAddress, serverAddress);
        return accountId;
    }

    /** Sets (or with null data removes) the certificate the account signs in with. */
    public void setClientAuthCert(byte[] certificateData, String certificatePassword,
            long accountId) {
        Account account = getAccountDetails(accountId);
        if (account != null) {
            account.mClientCert = certificateData;
            account.mClientCertPassword = certificatePassword;
        }
    }

    public boolean setSyncSchedules(int peakSyncSchedule, int offPeakSyncSchedule,
            int roamingSyncSchedule, long accountId) {
        Account account = getAccountDetails(accountId);
        if (account != null) {
            account.mPeakSyncSchedule = peakSyncSchedule;
            account.mOffPeakSyncSchedule = offPeakSyncSchedule;
            account.mRoamingSyncSchedule = roamingSyncSchedule;
        }
        return account != null;
    }

    public boolean setSyncInterval(int syncInterval, long accountId) {
        Account account = getAccountDetails(accountId);
        if (account != null) {
            account.mSyncInterval = syncInterval;
        }
        return account != null;
    }

    /**
     * Tells the email app to reread its accounts. On the stand-in device the accounts live only
     * here, so every change is already in effect and there is nothing left to tell.
     */
    public void sendAccountsChangedBroadcast() {
    }

    private static void setBase(Account account, String easUser, String easDomain,
            String emailAddress, String serverAddress) {
        String domain = easDomain == null ? "" : easDomain;
        account.mEmailAddress = emailAddress;
        account.mHostAuthRecv.mDomain = domain;
        account.mHostAuthRecv.mLogin = domain.isEmpty() ? easUser : domain + "\\" + easUser;
        account.mHostAuthRecv.mAddress = serverAddress;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
