/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package android.app.enterprise;

/** One Exchange account as its ExchangeAccountPolicy keeps it; the policy hands out this record. */
public class Account {
    public long mId;
    public String mDisplayName;
    public String mEmailAddress;
    /** Days of mail to sync. */
    public int mSyncLookback;
    public int mSyncInterval;
    public int mPeakSyncSchedule;
    int mOffPeakSyncSchedule;
    int mRoamingSyncSchedule;
    byte[] mClientCert;
    String mClientCertPassword;
    public HostAuth mHostAuthRecv = new HostAuth();

    /**
     * The account's server and sign-in. With a domain, mLogin is the domain, a backslash and the
     * user; without one it is the user alone.
     */
    public static class HostAuth {
        String mAddress;
        public String mLogin;
        public String mDomain;
        String mPassword;
        public boolean mUseSSL;
        public boolean mAcceptAllCertificates;
    }
}
