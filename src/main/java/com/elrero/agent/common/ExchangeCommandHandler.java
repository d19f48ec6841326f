/*
 * Manages Exchange ActiveSync accounts through the enterprise device manager, or through a KNOX
 * container's policies when a request carries a positive container id. doGet reports the device's
 * ActiveSync id or the current account settings. doSet either adds or updates an account and
 * applies email, smart-card and certificate policy, or deletes it. Accounts are found by domain,
 * user and host, then by email address. A JSON snapshot per email and container is kept in shared
 * preferences, so settings can be reported while a new account is still pending; it is dropped
 * once the account vanishes or a grace period ends.
 */
package com.elrero.agent.common;

import android.accounts.Account;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EmailPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.ExchangeAccountPolicy;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.elrero.knox.KnoxWrapper;
import com.elrero.samsungplugin.SharedPrefs;
import com.sec.enterprise.knox.EnterpriseContainerManager;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.ccm.ClientCertificateManager;
import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.sec.enterprise.knox.smartcard.policy.SmartCardEmailPolicy;

/**
 * All per-request data comes from the PolicyDef passed in. The only instance state is the context,
 * the device manager, the application policy fetched from it, and a KNOX manager created lazily.
 */
public class ExchangeCommandHandler implements DMCommandHandler, Constants {
    /**
     * Used to check, start and stop the native email client, both device-wide and inside a
     * container.
     */
    protected static final String SAMSUNG_EMAIL_PACKAGE_NAME = "com.android.email";
    /**
     * Fetched once in the constructor and used only outside containers, to check whether the email
     * client is running and to start or stop it.
     */
    private ApplicationPolicy appPolicy;

    /**
     * Both exemption package names are handed to the client-certificate manager. Each one is
     * skipped when that package is not installed on the device.
     */
    private static final String EMAIL_PACKAGE_TO_CCM_EXEMPT_LIST = "com.android.exchange";
    private static final String EMAIL_PACKAGE_TO_CCM_EXEMPT_LIST_NEW = "com.samsung.android.email.sync";

    /**
     * massageDomain substitutes this value for a missing domain before ICS. Account lookups,
     * account updates and doGet replies all turn it back into an empty string, while adding an
     * account passes it through unchanged and may trigger the blank-domain workaround.
     */
    private static final String DUMMY_DOMAIN = "BLANK";
    private static final String TAG = "ExchangeCommandHandler";

    /**
     * Column names in the email provider's account table that blankDomainWorkaround reads to find
     * the sending and receiving host-auth rows.
     */
    public static final String ACCOUNT_HOST_AUTH_KEY_SEND = "hostAuthKeySend";
    public static final String ACCOUNT_HOST_AUTH_KEY_RECV = "hostAuthKeyRecv";
    /**
     * Used as the key column both for the account query and for the two host-auth updates.
     */
    public static final String ACCOUNT_ID = "_id";
    /**
     * Pause between stopping and restarting the email client, 1000 ms, applied only for container
     * id 0.
     */
    private static final int RELAUNCH_DELAY = 1 * 1000;
    /**
     * Wait before stopping the email client after an account is added: 6000 ms on ICS or later
     * when a client cert was decoded, otherwise 1000 ms.
     */
    private static final int PREKILL_DELAY_ICS_CERTS = 6 * 1000;
    private static final int PREKILL_DELAY_NORMAL = 1 * 1000;
    /**
     * Keys stored inside the saved snapshot JSON. The timestamp is written only while the account
     * id is still the invalid marker.
     */
    private static final String KEY_SAVED_TIMESTAMP = "KEY_SAVED_TIMESTAMP";
    private static final String KEY_SAVED_ACCOUNT_ID = "KEY_SAVED_ACCOUNT_ID";
    /**
     * 180000 ms, i.e. 3 minutes: how long doGet keeps reporting a snapshot whose account id is
     * still invalid before it discards the snapshot.
     */
    private static final long GRACE_PERIOD_DURATION = 3 * 60 * 1000;

    private Context ctx;
    private EnterpriseDeviceManager mEDM;
    /**
     * Stays null until getEKM first needs it.
     */
    private EnterpriseKnoxManager mEKM;

    /**
     * The device manager must be non-null, because the application policy is fetched from it
     * immediately.
     */
    public ExchangeCommandHandler(Context ctx, EnterpriseDeviceManager edm) {
        this.ctx = ctx;
        this.mEDM = edm;
        this.appPolicy = this.mEDM.getApplicationPolicy();
    }

    /**
     * Returns the cached KNOX manager and fetches the singleton on first use. Every caller is on a
     * positive-container-id path, so requests without a container never create it.
     */
    private EnterpriseKnoxManager getEKM() {
        if (mEKM != null) {
            return mEKM;
        }

        mEKM = EnterpriseKnoxManager.getInstance();
        return mEKM;
    }

    /**
     * Answers one of two reads, chosen by which flag key is true: the ActiveSync device id, or the
     * current account settings. Returns null for the wrong function or when neither flag is set.
     * Otherwise it returns a PolicyDef, which may be empty.
     */
    @Override
    public PolicyDef doGet(DMFunction func, PolicyDef reqDef) {
        if (!func.equals(DMFunction.EXCHANGE_FUNCTION)) {
            MiLog.w(TAG, "Internal error, wrong function.");
            return null;
        }

        PolicyDef resDef = new PolicyDef();

        // Always uses the device-wide policy, whatever container id the request has. Before SAFE
        // version 2 the reply stays empty rather than null.
        if (isKeyTrue(reqDef, "EXCHANGE_KEY_CURRENT_ACTIVESYNCID")) {
            MiLog.d(TAG, "Get current activesync ID");
            ExchangeAccountPolicy eap = mEDM.getExchangeAccountPolicy();
            if (SAFEVersion.getSAFEVersion() >= SAFEVersion.SAFE_VERSION_2) {
                String deviceID = eap.getDeviceId();
                if (null != deviceID) {
                    MiLog.d(TAG, "Device ID: " + deviceID);
                    resDef.putStringValue("EXCHANGE_KEY_ACTIVESYNCID", deviceID);
                }
            } else {
                MiLog.d(TAG, "Device ID unknown. Pre MDM 2.0 device");
            }

        } else if (isKeyTrue(reqDef, "EXCHANGE_KEY_CURRENT_SETTINGS")) {
            MiLog.d(TAG, "Get current settings");

            // Both the policy object and the account lookup follow the request's container id.
            // getLastValidAccount receives the id from findAccountId, which may be the invalid
            // marker.
            ExchangeAccountPolicy eap = getEAPForPolicy(reqDef);
            final long accountId = findAccountId(reqDef);
            ExchangeAccount acc = ExchangeAccount.getLastValidAccount(ctx, eap, accountId);

            if (null == acc) {// no account found - return pending config if any
                MiLog.w(TAG, "No valid account found - use persisted pending config if any");
                PolicyDef pendingAccount = getPendingAccount(reqDef);
                if (pendingAccount != null) {
                    // A snapshot with a real account id means the account was found once and is
                    // now gone, so the snapshot is erased as a manual deletion. A snapshot with
                    // the invalid id was saved right after an add and is reported until the grace
                    // period ends. Example: saved at time T, a read at T+120000 ms returns the
                    // snapshot, while a read at T+200000 ms erases it and returns an empty result.
                    if (pendingAccount.getLongValue(KEY_SAVED_ACCOUNT_ID) != EXCHANGE_ACCOUNT_ID_INVALID) {
                        MiLog.d(TAG, "Looks like account was manually deleted");
                        // account must have been manually deleted
                        erasePendingAccount(reqDef);
                        resDef = new PolicyDef();
                    } else if ((pendingAccount.getLongValue(KEY_SAVED_ACCOUNT_ID) == EXCHANGE_ACCOUNT_ID_INVALID) &&
                            (System.currentTimeMillis() - pendingAccount.getLongValue(KEY_SAVED_TIMESTAMP) >= GRACE_PERIOD_DURATION)) {
                        MiLog.d(TAG, "Looks like account is too long in a pending state");
                        // account has been pending for longer than the grace period - drop it
                        erasePendingAccount(reqDef);
                        resDef = new PolicyDef();
                    } else resDef = pendingAccount;
                } else resDef = new PolicyDef();

            } else {// account found - assemble the settings response
                MiLog.d(TAG, "Account found - assembling response");

                // The dummy domain is never reported back, and a null domain is also reported as
                // empty.
                String domainToReply = acc.getDomain();
                if ((domainToReply == null) || (domainToReply.equals(DUMMY_DOMAIN))) {
                    domainToReply = "";
                }

                // The cert md5 and host are taken from the stored pending config, or from shared prefs.
                String certMd5;
                final String host;
                // The per-email-and-container snapshot wins; the global shared-pref values are
                // used only when no snapshot exists. Either source can yield nulls, which are put
                // into the reply as they are.
                PolicyDef pendingPolicyDef = getPendingAccount(reqDef);
                if (pendingPolicyDef != null) {
                    certMd5 = pendingPolicyDef.getStringValue("EXCHANGE_CERT_MD5");
                    host = pendingPolicyDef.getStringValue("EXCHANGE_KEY_HOST");
                } else {
                    certMd5 = SharedPrefs.getString(ctx, "KEY_EXCHANGE_ACCOUNT_CERT_MD5", null);
                    host = SharedPrefs.getString(ctx, "KEY_EXCHANGE_ACCOUNT_HOST", null);
                }

                // The cert MD5 is carried over from stored configuration, not computed from the
                // account. Peak frequency is returned as a string, the same form requests send it
                // in. The container id is echoed as given, or 0 when absent.
                resDef.putStringValue("EXCHANGE_KEY_USER", acc.getUser()).putStringValue("EXCHANGE_KEY_DOMAIN", domainToReply)
                        .putStringValue("EXCHANGE_KEY_HOST", host).putStringValue("EXCHANGE_KEY_EMAIL", acc.getEmail())
                        .putIntValue("EXCHANGE_KEY_MAX_DOWNLOADS", acc.getMaxEmailDownloads())
                        .putBooleanValue("EXCHANGE_KEY_USE_SSL", acc.isUseSSL()).putBooleanValue("EXCHANGE_KEY_ACCEPT_ALL_CERTS", acc.isAcceptAllCerts())
                        .putStringValue("EXCHANGE_NAME", acc.getName()).putStringValue("EXCHANGE_KEY_PEAK_FREQUENCY", "" + acc.getVspPeakFrequency())
                        .putStringValue("EXCHANGE_CERT_MD5", certMd5).putIntValue("EXCHANGE_KEY_CONTAINER_ID", getContainerId(reqDef));

                // Email and smart-card policy state is queried only on SAFE 4 or later. It comes
                // from the container's policies when the id is positive, otherwise from the
                // device's.
                if (MiscUtils.isApiSupported(ctx, SAFEVersion.SAFE_VERSION_4)) {
                    final String emailAddress = acc.getEmail();
                    final int containerId = getContainerId(reqDef);

                    final EmailPolicy emailPolicy;
                    if (containerId > 0) {
                        MiLog.d(TAG, "Setting EmailPolicy for KNOX container");
                        emailPolicy = getEKM().getEnterpriseContainerManager(containerId).getEmailPolicy();
                    } else {
                        MiLog.d(TAG, "Setting EmailPolicy for EDM");
                        emailPolicy = mEDM.getEmailPolicy();
                    }

                    boolean allowEmailForwarding = emailPolicy.getAllowEmailForwarding(emailAddress);
                    boolean allowHtmlEmail = emailPolicy.getAllowHtmlEmail(emailAddress);
                    boolean isCredentialRequired = false;
                    // A SecurityException from the credential check leaves the flag false. That
                    // also skips the S/MIME alias queries below.
                    final SmartCardEmailPolicy scEmailPolicy = containerId > 0
                            ? getEKM().getEnterpriseContainerManager(containerId).getSmartCardEmailPolicy(ctx)
                            : SmartCardEmailPolicy.getInstance(ctx);
                    try {
                        isCredentialRequired = scEmailPolicy.isCredentialRequired(emailAddress);
                    } catch (final SecurityException ce) {
                        MiLog.d(TAG, ce.getMessage());
                    }

                    resDef.putBooleanValue("EXCHANGE_KEY_ALLOW_EMAIL_FORWARDING", allowEmailForwarding)
                            .putBooleanValue("EXCHANGE_KEY_ALLOW_HTML_EMAIL", allowHtmlEmail)
                            .putBooleanValue("EXCHANGE_KEY_SMART_CARD_AUTH", isCredentialRequired);

                    // Each alias is added only when non-empty. A SecurityException from either
                    // lookup is logged and just leaves that key out.
                    if (isCredentialRequired) {
                        try {
                            String aliasSigning = scEmailPolicy.getSMIMESignatureCertificate(emailAddress);
                            if (!MiscUtils.isEmpty(aliasSigning)) {
                                resDef.putStringValue("EXCHANGE_KEY_SMIME_SIGNING_ALIAS", aliasSigning);
                            }
                        } catch (final SecurityException ce) {
                            MiLog.d(TAG, ce.getMessage());
                        }
                        try {
                            String aliasEncryption = scEmailPolicy.getSMIMEEncryptionCertificate(emailAddress);
                            if (!MiscUtils.isEmpty(aliasEncryption)) {
                                resDef.putStringValue("EXCHANGE_KEY_SMIME_ENCRYPTION_ALIAS", aliasEncryption);
                            }
                        } catch (final SecurityException ce) {
                            MiLog.d(TAG, ce.getMessage());
                        }
                    }
                }

                // Saving the reply with the found account id refreshes the snapshot and marks it
                // as confirmed. A later read that can no longer find the account then treats it as
                // manually deleted. The snapshot key is built from the reply's email field and
                // container id.
                savePendingAccount(resDef, accountId);
            }

        } else {
            MiLog.e(TAG, "unknown get request.");
            resDef = null;
        }

        return resDef;
    }

    @Override
    public boolean doSet(DMFunction func, PolicyDef cmdDef) {
        // Configure wins when both flags are set, and a request with neither flag returns false.
        // Any exception from either path is logged and turned into false, including a failed
        // unboxing of a required value.
        try {
            if (isKeyTrue(cmdDef, "EXCHANGE_KEY_CONFIGURE")) {
                return doConfigure(cmdDef);

            } else {
                Boolean isWipe = cmdDef.getBooleanValue("EXCHANGE_KEY_WIPE");
                if (isWipe != null && isWipe) {
                    return doWipe(cmdDef);
                }
            }
        } catch (Exception e) {
            MiLog.w(TAG, "Failed to doSet:" + e);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Blocks the calling thread. An interrupt is logged and ends the wait early.
     */
    private void delay(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            MiLog.e(TAG, e.toString());
        }
    }

    /**
     * A container id of zero or below selects the device-wide Exchange policy. A positive id
     * selects that container's policy through the KNOX manager.
     */
    private ExchangeAccountPolicy getEAPForContainer(int containerId) {
        ExchangeAccountPolicy eap;
        if (containerId <= 0) {
            MiLog.d(TAG, "   Using standard Samsung Native EDM");

            eap = mEDM.getExchangeAccountPolicy();
        } else {
            MiLog.d(TAG, "   Using KNOX container " + containerId);

            EnterpriseContainerManager containerMgr = getEKM().getEnterpriseContainerManager(containerId);
            eap = containerMgr.getExchangeAccountPolicy();
        }

        return eap;
    }

    private ExchangeAccountPolicy getEAPForPolicy(PolicyDef cmdDef) {
        int containerId = getContainerId(cmdDef);
        return getEAPForContainer(containerId);
    }

    private int getContainerId(PolicyDef cmdDef) {
        // Check if we should be passing policy on to a container
        Integer intValue = cmdDef.getIntValue("EXCHANGE_KEY_CONTAINER_ID");

        // An absent id yields 0, which every caller treats as the native, non-container path.
        return (intValue == null ? 0 : intValue);
    }

    /**
     * Update type 1 adds the account when it cannot be found; when it can, it updates SSL,
     * password, name and (before ICS) base parameters. Type 2 changes only SSL, name and certs on
     * an existing account. Email policy is applied before either type, whatever the later outcome.
     * Returns true only when the chosen path finishes and the accounts-changed broadcast has been
     * sent.
     */
    private boolean doConfigure(PolicyDef cmdDef) {
        boolean result = false;
        EmailSetupParams params = new EmailSetupParams();

        if (!params.extract(cmdDef)) {
            // don't bother continuing...
            result = false;

        } else {
            // The policy object and the container id both come from the request's container id.
            // params keeps its own copy of that id for setSynch.
            ExchangeAccountPolicy eap = getEAPForPolicy(cmdDef);
            final int containerId = getContainerId(cmdDef);

            MiLog.d(TAG, "Params: " + params);

            applyEmailPolicy(cmdDef);

            // The update type must be present: the Integer result is unboxed here, so a missing
            // value throws and doSet reports false.
            int updateType = cmdDef.getIntValue("EXCHANGE_KEY_UPDATE_TYPE");
            // Looked up before branching so both update types share it. The invalid marker is
            // expected for a first-time add.
            long accountId = findAccountId(cmdDef);

            if (accountId == EXCHANGE_ACCOUNT_ID_INVALID) {
                MiLog.d(TAG, "Couldn't get account ID. This is not necessarily a problem.");
            }

            if (updateType == 1) {
                MiLog.d(TAG, "config change");
                // A new or changed configuration needs either a decoded cert or a non-empty
                // password.
                if (!params.isValidForConfig()) {
                    MiLog.e(TAG, "params are not valid for config. giving up");

                } else {
                    if (accountId == EXCHANGE_ACCOUNT_ID_INVALID) {
                        MiLog.d(TAG, "account not found. Adding a new one");

                        if (containerId > 0) {
                            MiLog.d(TAG, "   Configuring KNOX container " + containerId);
                        } else {
                            MiLog.d(TAG, "   Configuring Native Client");
                        }

                        // On ICS or later this returns 0 on success, not the new id. Before ICS it
                        // returns the id, and the blank-domain workaround below relies on that.
                        long addAccountResult = params.addNewAccount(eap);
                        if (addAccountResult == -1) {
                            return false;
                        }

                        // Example: an ICS device with a cert waits 6000 ms, an ICS device without
                        // a cert waits 1000 ms, and a pre-ICS device always waits 1000 ms.
                        int killDelay = PREKILL_DELAY_NORMAL;

                        if (MiscUtils.isICSOrLater()) {
                            if (params.certBytes == null) {
                                MiLog.d(TAG, "Delay calc is ICS, non certs");
                                killDelay = PREKILL_DELAY_NORMAL;

                            } else {
                                MiLog.d(TAG, "Delay calc is ICS, with certs");
                                killDelay = PREKILL_DELAY_ICS_CERTS;
                            }
                        } else {
                            MiLog.d(TAG, "Delay calc is non-ICS");
                        }

                        // Give the account update time to land before restarting the email app;
                        // longer when certs were pushed.
                        MiLog.d(TAG, "Delaying " + killDelay + "ms before killing email app");
                        delay(killDelay);

                        // Restart the email app so it picks up the new account.
                        killEmailApp(containerId);
                        // if the account was added to the KNOX container - don't relaunch the Email
                        // client yet
                        if (containerId == 0) {
                            // Only the native client is restarted; a container's client stays
                            // stopped. killEmailApp and launchEmailApp do nothing before ICS.
                            MiLog.d(TAG, "Delaying " + RELAUNCH_DELAY + "ms before relaunching email app");
                            delay(RELAUNCH_DELAY);
                            launchEmailApp();

                        }

                        // Before ICS, params.domain holds the dummy value when the request had no
                        // domain, because massageDomain put it there.
                        if ((!MiscUtils.isICSOrLater()) && params.domain.equals(DUMMY_DOMAIN)) {
                            blankDomainWorkaround(addAccountResult, params.user);
                        }

                        // Applies from API level 11 up, so it also runs on every ICS or later
                        // device.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            MiLog.d(TAG, "Workaround for honeycomb");
                            workaround4Honeycomb(params.email);
                        }

                        // Saving with the invalid id stamps the snapshot with the current time.
                        // That starts the grace period in which doGet reports this configuration
                        // before the account becomes visible.
                        savePendingAccount(cmdDef, EXCHANGE_ACCOUNT_ID_INVALID);

                    } else {
                        MiLog.d(TAG, "account found, updating it. id:" + accountId);

                        // update the account with supplied settings; the dummy domain is sent as empty
                        if (params.domain.equals(DUMMY_DOMAIN))
                            params.domain = "";

                        // All three setters run even if an earlier one failed, so the log shows
                        // every result. Any failure returns false before base parameters, certs
                        // and the broadcast.
                        boolean sslResult = eap.setSSL(params.useSSL, accountId);
                        boolean spResult = eap.setPassword(params.password, accountId);
                        boolean sanResult = eap.setAccountName(params.name, accountId);
                        boolean overallResult = sslResult && spResult && sanResult;

                        if (!overallResult) {
                            MiLog.e(TAG, "Account Change failure: sslResult: " + sslResult + ", spResult: " + spResult + ", sanResult: " + sanResult);
                            return false;
                        }

                        // Base parameters are only set before ICS.
                        if (!MiscUtils.isICSOrLater()) {
                            long priorAccountID = accountId;
                            // setAccountBaseParameters may return a different id, which replaces
                            // accountId for the cert and snapshot steps. The prior id is kept only
                            // for the error log.
                            accountId =
                                    eap.setAccountBaseParameters(params.user, params.domain, params.email, params.host,
                                            accountId);
                            if (accountId == EXCHANGE_ACCOUNT_ID_INVALID) {
                                MiLog.e(TAG, "setAccountBaseParameters failure: Tried to set to (" + params.user + ", " + params.domain + ", " + params.email
                                        + ", " + params.host + ", " + priorAccountID + ")");
                                return false;
                            }
                        }

                        // Finally apply the cert; only reached if the account update succeeded.
                        params.applyCerts(eap, accountId);

                        // Stored with the confirmed id and no timestamp, so this snapshot no
                        // longer expires by grace period.
                        savePendingAccount(cmdDef, accountId);
                    }

                    // If there was an error in any of these set calls,
                    // failure would have already been returned.
                    eap.sendAccountsChangedBroadcast();
                    MiLog.d(TAG, "broadcast account change and update db");

                    result = true;
                }

            } else if (updateType == 2) {
                MiLog.d(TAG, "policy change");
                // A policy change never creates an account.
                if (accountId == EXCHANGE_ACCOUNT_ID_INVALID) {
                    MiLog.d(TAG, "account not found on policy change, abort.");

                } else {
                    MiLog.d(TAG, "account found, updating it, id:" + accountId);

                    // Unlike a config change, this path leaves the password and the saved snapshot
                    // untouched.
                    boolean sslResult = eap.setSSL(params.useSSL, accountId);
                    boolean nameResult = eap.setAccountName(params.name, accountId);

                    // Only apply certs if both updates succeeded.
                    if (sslResult && nameResult) {
                        params.applyCerts(eap, accountId);

                        eap.sendAccountsChangedBroadcast();

                        MiLog.d(TAG, "broadcast account change and update db");

                        result = true;

                    } else {
                        MiLog.e(TAG, "Policy update failure: sslResult:" + sslResult + ", nameResult:" + nameResult);
                    }
                }

            } else {
                // applyEmailPolicy has already run by this point, so an unknown type still changes
                // email policy but returns false.
                MiLog.e(TAG, "Unknown update type " + updateType + ". Doing nothing.");
            }
        }

        return result;
    }

    /**
     * The snapshot is erased before the lookup, so doGet stops reporting it even when the account
     * cannot be found. Returns true once the delete is handed off on exactly-ICS devices, and
     * elsewhere after a successful delete and broadcast.
     */
    private boolean doWipe(PolicyDef reqDef) {
        ExchangeAccountPolicy eap = getEAPForPolicy(reqDef);
        final int containerId = getContainerId(reqDef);

        boolean result = false;
        // we are about to delete the account => it is safe to clean this up
        erasePendingAccount(reqDef);
        // The lookup uses the request's user, domain, host and email, so a wipe must identify the
        // account the same way a configure did.
        long accountId = findAccountId(reqDef);

        if (accountId == EXCHANGE_ACCOUNT_ID_INVALID) { // could not locate the account
            MiLog.w(TAG, "Can not locate the account to be wiped.");

        } else {
            // On exactly ICS the delete is sent by intent to the email app's service, and the
            // outcome of that service is not checked.
            if (MiscUtils.isExactlyICS()) {
                MiLog.i(TAG, "Deleting account with ACTION_EXTERNAL_ACCOUNT_DELETE intent");

                // The id travels as a one-element string array; the intentType and action values
                // are passed as given.
                String[] deleteArray = {"" + accountId};
                Intent intent = new Intent("com.android.email.intent.action.ACTION_EXTERNAL_ACCOUNT_DELETE");
                intent.putExtra("intentType", 400);
                intent.putExtra("id_array", deleteArray);
                intent.putExtra("action", 6);
                ctx.startService(intent);

            } else {
                MiLog.i(TAG, "Deleting account with deleteAccount");
                // For containers, the Exchange account type is first cleared from the removal
                // blacklist. Security or state errors there are logged, and the delete is still
                // attempted.
                if (containerId > 0) {
                    try {
                        EnterpriseContainerManager containerMgr = getEKM().getEnterpriseContainerManager(containerId);
                        if (containerMgr.getDeviceAccountPolicy().clearAccountsFromRemovalBlackList("com.android.exchange")) {
                            MiLog.i(TAG, "Policy relaxed");
                        }
                    } catch (final SecurityException ce) {
                        MiLog.w(TAG, "SecurityException: " + ce);
                    } catch (final IllegalStateException ce) {
                        MiLog.w(TAG, "IllegalStateException: " + ce);
                    }
                }

                // On SAFE 4 in a container, credentials for the request's email are set to not
                // required and disableBtSecureModeIfNeeded runs before the delete. This call has
                // no SecurityException catch, so a throw here reaches doSet and yields false.
                if (containerId > 0 && MiscUtils.isApiSupported(ctx, SAFEVersion.SAFE_VERSION_4)) {
                    final EnterpriseContainerManager containerMgr = getEKM().getEnterpriseContainerManager(containerId);
                    final SmartCardEmailPolicy smartCardEmailPolicy = containerMgr.getSmartCardEmailPolicy(ctx);
                    smartCardEmailPolicy.requireCredentials(reqDef.getStringValue("EXCHANGE_KEY_EMAIL"), false);
                    // smartCardEmailPolicy is the last one so disable bt secure state
                    KnoxWrapper.getInstance(ctx).disableBtSecureModeIfNeeded(containerId);
                }

                // A failed delete returns false without sending the broadcast.
                boolean retval = eap.deleteAccount(accountId);
                if (!retval) {
                    MiLog.i(TAG, "Failed to delete the account");
                    return false;
                }

                MiLog.i(TAG, "Account has been deleted successfully");

                eap.sendAccountsChangedBroadcast();
            }

            result = true;
        }

        return result;
    }


    /**
     * Pre-ICS only: after an account was added with the blank domain, writes the user name
     * directly into the login field of the account's send and receive host auth records in the
     * email provider.
     */
    private boolean blankDomainWorkaround(long accid, String username) {
        // Does its work only before ICS and only for a positive account id; an id of 0 or less
        // skips the update and still returns true. Example: account 12 with send host auth 30 and
        // receive host auth 31 gets login set to the user name in host-auth rows 30 and 31.
        MiLog.i(TAG, "Blank domain workaround");

        if (MiscUtils.isICSOrLater()) {
            MiLog.e(TAG, "BLANK DOMAIN WORKAROUND CALLED DURING ICS. This should never happen. returning.");
            return false;
        }

        boolean result = true;

        if (accid > 0) {
            Uri ACCOUNT_CONTENT_URI = Uri.parse("content://com.android.email.provider/account");
            Uri HOST_AUTH_CONTENT_URI = Uri.parse("content://com.android.email.provider/hostauth");
            String[] ID_PROJECTION = {ACCOUNT_ID, ACCOUNT_HOST_AUTH_KEY_SEND, ACCOUNT_HOST_AUTH_KEY_RECV};
            Cursor c = null;

            try {
                // The selection string is built by concatenating the numeric id, so no selection
                // arguments are passed.
                c = ctx.getContentResolver().query(ACCOUNT_CONTENT_URI, ID_PROJECTION, ACCOUNT_ID + " = " + accid, null, null);

                // When no account row matches, nothing is changed and true is returned.
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    long hostSendId = c.getLong(c.getColumnIndex(ACCOUNT_HOST_AUTH_KEY_SEND));
                    long hostRecvId = c.getLong(c.getColumnIndex(ACCOUNT_HOST_AUTH_KEY_RECV));

                    ContentValues cv = new ContentValues();
                    cv.put("login", username);
                    ctx.getContentResolver().update(HOST_AUTH_CONTENT_URI, cv, ACCOUNT_ID + " = " + hostSendId, null);
                    ctx.getContentResolver().update(HOST_AUTH_CONTENT_URI, cv, ACCOUNT_ID + " = " + hostRecvId, null);
                }

            } catch (Exception e) {
                MiLog.w(TAG, "Failed to update account for the blank domain workaround:" + e);
                e.printStackTrace();
                // Any provider error, including a null cursor, returns false. The finally block
                // still closes a cursor that was opened.
                return false;

            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        MiLog.i(TAG, "Blank domain workaround complete");
        return result;
    }

    /**
     * Sets a newly added Exchange account to sync automatically.
     */
    private void workaround4Honeycomb(String email) {
        // The account is named by the email address and has the Exchange account type. Syncing is
        // enabled for the email provider authority.
        ContentResolver.setSyncAutomatically(new Account(email, "com.android.exchange"), "com.android.email.provider", true);
    }

    /**
     * An absent key counts as false.
     */
    private boolean isKeyTrue(PolicyDef reqDef, String key) {
        Boolean boolValue = reqDef.getBooleanValue(key);
        return (boolValue != null && boolValue);
    }

    /**
     * First asks the policy API for an account matching domain, user and host. If that fails and
     * the request has an email, SAFE 2 or later scans all EAS accounts and takes the first one
     * whose address equals the email exactly, case-sensitive. Returns the invalid marker when
     * nothing matches.
     */
    private long findAccountId(PolicyDef cmdDef) {

        ExchangeAccountPolicy eap = getEAPForPolicy(cmdDef);

        long accountId = EXCHANGE_ACCOUNT_ID_INVALID;
        String user = cmdDef.getStringValue("EXCHANGE_KEY_USER");
        String host = cmdDef.getStringValue("EXCHANGE_KEY_HOST");
        String domain = cmdDef.getStringValue("EXCHANGE_KEY_DOMAIN");
        String email = cmdDef.getStringValue("EXCHANGE_KEY_EMAIL");

        accountId = getAccountId(eap, domain, user, email, host);
        if (accountId == EXCHANGE_ACCOUNT_ID_INVALID) { // can't locate account with provided params, applying different algorithm

            if (null == email) {
                MiLog.e(TAG, "email not present in policy. Account location not possible.");

            } else if (MiscUtils.isApiSupported(ctx, SAFEVersion.SAFE_VERSION_2)) {
                MiLog.d(TAG, "Iterating accounts list");

                // A null list from the policy is treated as having no accounts.
                android.app.enterprise.Account[] accList = eap.getAllEASAccounts();
                if (accList != null) {
                    MiLog.d(TAG, "Found " + accList.length + " accounts");

                    for (int i = 0; i < accList.length; i++) {

                        if (accList[i].mEmailAddress != null && accList[i].mEmailAddress.equals(email)) {

                            MiLog.d(TAG, "Found account match for email " + email + ", accountID = " + accList[i].mId);

                            accountId = accList[i].mId;
                            break;
                        }
                    }
                }
            }
        }

        return accountId;
    }

    /**
     * The domain is normalized as massageDomain does, and the dummy value then becomes empty, so
     * lookups pass an empty string rather than null or the dummy. On exactly ICS, a failed lookup
     * is retried with the email's local part as the user. Example: email 'name@host' with user
     * 'other' retries with user 'name'.
     */
    private long getAccountId(ExchangeAccountPolicy eap, String domain, String user, String email, String host) {
        // Massage domain
        domain = massageDomain(domain);

        // The dummy domain is sent as empty.
        if (domain.equals(DUMMY_DOMAIN)) {
            domain = "";
        }

        // Try the most likely way of retrieving the account
        long accountId = eap.getAccountId(domain, user, host);

        MiLog.i(TAG, "getAccountId(\"" + domain + "\", \"" + user + "\", \"" + host + "\") result is " + accountId);

        // If we failed to find the account with most likely way,
        // there are a few ways to try it again, so we attempt them
        // until we find the account or exhaust options...
        if (EXCHANGE_ACCOUNT_ID_INVALID == accountId) {
            if (MiscUtils.isExactlyICS()) {
                // On ICS, retry with the part of the email address before the "@" as the user name.
                String appendStrings = "@";
                // A null email, or one without '@', leaves the invalid marker in place.
                int index = email == null ? -1 : email.indexOf(appendStrings);

                if (index == -1) {
                    // Not an email address; nothing more to try.
                } else {
                    MiLog.i(TAG, "Fully qualified email address detected, trying the stripped version of it.");

                    // Create a version of the email address where we have stripped off the append
                    // string and everything that comes after.
                    String emailWithoutAppend = email.substring(0, index);
                    // Domain and host stay as massaged; only the user changes.
                    accountId = eap.getAccountId(domain, emailWithoutAppend, host);
                    MiLog.i(TAG, "getAccountId(\"" + domain + "\", \"" + emailWithoutAppend + "\", \"" + host + "\") result is " + accountId);
                }
            }
        }
        return accountId;
    }

    private String massageDomain(String domain) {
        String massagedDomain = domain;
        // A missing domain becomes empty on ICS or later and the dummy domain before that.
        if ((domain == null) || (domain.equals(""))) {
            // Any non-empty value, including the dummy value itself or whitespace, is returned
            // unchanged.
            if (MiscUtils.isICSOrLater()) {
                massagedDomain="";
            } else {
                massagedDomain = DUMMY_DOMAIN;
            }
        }

        return massagedDomain;
    }

    /**
     * Launch Samsungs email client as an app
     */
    protected void launchEmailApp() {
        // Does nothing before ICS and is used only outside containers. It does not start the
        // client if it is already running, and a failed start is only logged.
        if (MiscUtils.isICSOrLater()) {
            if (appPolicy.isApplicationRunning(SAMSUNG_EMAIL_PACKAGE_NAME)) {
                MiLog.i(TAG, "Told to launch email client, but it's already running. Doing nothing.");

            } else if (appPolicy.startApp(SAMSUNG_EMAIL_PACKAGE_NAME, null)) {
                MiLog.i(TAG, "Launched email client.");

            } else {
                MiLog.e(TAG, "Failed to launch email client.");
            }
        }
    }

    /**
     * Kill the Samsung Email App processes (ICS or later only).
     */
    protected void killEmailApp(int containerId) {
        // Does nothing before ICS. For a container, the client is stopped through the container's
        // application policy with no running check and no result check. Outside containers, the
        // device-wide policy stops it only if it is running.
        if (MiscUtils.isICSOrLater()) {
            if (containerId > 0) {
                getEKM().getEnterpriseContainerManager(containerId).getContainerApplicationPolicy().stopApp(SAMSUNG_EMAIL_PACKAGE_NAME);
            } else if (!appPolicy.isApplicationRunning(SAMSUNG_EMAIL_PACKAGE_NAME)) {
                MiLog.i(TAG, "Told to kill email app, but Email app is not running. Doing nothing.");

            } else {
                MiLog.i(TAG, "Email app is running. Killing it.");
                if (appPolicy.stopApp(SAMSUNG_EMAIL_PACKAGE_NAME)) MiLog.i(TAG, "Terminated email app.");
                else MiLog.e(TAG, "Failed to terminate email app.");
            }
        }
    }

    /**
     * The package lookup only confirms that the package is installed; if it is not,
     * NameNotFoundException skips the call. Exceptions from the certificate manager are logged and
     * not rethrown.
     */
    private void addEmailClientToCCMExemptList(ClientCertificateManager ccm, String packageName) {
        try {
            ctx.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            try {
                boolean res = ccm.addPackageToExemptList(packageName);
                MiLog.d(TAG, "addPackageToExemptList('" + packageName + "')=" + res);
            } catch (final Exception e) {
                MiLog.w(TAG, "Exception in addPackageToExemptList('" + packageName + "'), '" + e.getMessage() + "'");
            }
        } catch (PackageManager.NameNotFoundException e) {
            MiLog.d(TAG, "Skip call for addPackageToExemptList('" + packageName + "') - package is not installed");
        }
    }

    /**
     * Applies per-address email settings on SAFE 4 or later; older devices return at once. Each
     * setting changes only when its key is present, so an absent key keeps the device's current
     * value. Results of the policy calls are logged, never returned.
     */
    private void applyEmailPolicy(PolicyDef cmdDef) {
        if (!MiscUtils.isApiSupported(ctx, SAFEVersion.SAFE_VERSION_4)) {
            MiLog.d(TAG, "EmailPolicy is not supported");
            return;
        }

        final String emailAddress = cmdDef.getStringValue("EXCHANGE_KEY_EMAIL");

        final int containerId = getContainerId(cmdDef);

        final EmailPolicy emailPolicy;
        if (containerId > 0) {
            MiLog.d(TAG, "Setting EmailPolicy for KNOX container");
            getEKM().getEnterpriseContainerManager(containerId).getEmailPolicy();

            MiLog.d(TAG, "Setting EmailPolicy for KNOX container");
            emailPolicy = getEKM().getEnterpriseContainerManager(containerId).getEmailPolicy();
            final String cert = cmdDef.getStringValue("EXCHANGE_CERT");
            // The exemption step runs only for containers, and only when a non-empty cert string
            // was sent and KNOX is 2.2 or later. A null certificate manager skips it.
            if (cert != null && !cert.isEmpty() && SAFEVersion.getKNOXVersion() >= SAFEVersion.KNOX_VERSION_2_2) {
                final KnoxContainerManager kcm = getEKM().getKnoxContainerManager(ctx, containerId);
                final ClientCertificateManager ccm = kcm.getClientCertificateManagerPolicy();
                if (null != ccm) {
                    addEmailClientToCCMExemptList(ccm, EMAIL_PACKAGE_TO_CCM_EXEMPT_LIST);
                    addEmailClientToCCMExemptList(ccm, EMAIL_PACKAGE_TO_CCM_EXEMPT_LIST_NEW);
                }
            }
        } else {
            MiLog.d(TAG, "Setting EmailPolicy for EDM");
            emailPolicy = mEDM.getEmailPolicy();
        }

        final Boolean smimeEnabled = cmdDef.getBooleanValue("EXCHANGE_KEY_ENABLE_SMIME");
        final Boolean allowEmailForwarding = cmdDef.getBooleanValue("EXCHANGE_KEY_ALLOW_EMAIL_FORWARDING");
        final Boolean allowHtmlEmail = cmdDef.getBooleanValue("EXCHANGE_KEY_ALLOW_HTML_EMAIL");
        final Boolean isCredentialRequired = cmdDef.getBooleanValue("EXCHANGE_KEY_SMART_CARD_AUTH");
        final String aliasSigning = cmdDef.getStringValue("EXCHANGE_KEY_SMIME_SIGNING_IDENTITY");
        final String aliasEncryption = cmdDef.getStringValue("EXCHANGE_KEY_SMIME_ENCRYPTION_IDENTITY");
        final String aliasAlternativeSignatureCertificate = cmdDef.getStringValue("EXCHANGE_KEY_SMIME_SIGNING_ALIAS");
        final String aliasAlternativeEncryptionCertificate = cmdDef.getStringValue("EXCHANGE_KEY_SMIME_ENCRYPTION_ALIAS");

        if (allowEmailForwarding != null) {
            final boolean allowEmailForwardingResult = emailPolicy.setAllowEmailForwarding(emailAddress, allowEmailForwarding);
            MiLog.d(TAG, "setAllowEmailForwarding for " + emailAddress + " : " + allowEmailForwarding + "; result = " + allowEmailForwardingResult);
        }
        if (allowHtmlEmail != null) {
            final boolean allowHtmlEmailResult = emailPolicy.setAllowHtmlEmail(emailAddress, allowHtmlEmail);
            MiLog.d(TAG, "setAllowHtmlEmail for " + emailAddress + " : " + allowHtmlEmail + "; result = " + allowHtmlEmailResult);
        }

        // Runs only when the key is present. When the value is true and the policy accepted it,
        // enableBtSecureMode is called for containers on KNOX 2 or later. Each S/MIME certificate
        // is then forced to the given alias, or removed when no alias was sent. When the value is
        // false, containers get disableBtSecureModeIfNeeded.
        if (isCredentialRequired != null) {
            boolean res = false;
            final SmartCardEmailPolicy scEmailPolicy;
            if (containerId > 0) {
                scEmailPolicy = getEKM().getEnterpriseContainerManager(containerId).getSmartCardEmailPolicy(ctx);
            } else {
                scEmailPolicy = SmartCardEmailPolicy.getInstance(ctx);
            }
            String policyScope = containerId > 0 ? "(Container policy)" : "(Global policy)";
            // A SecurityException leaves res false, so the certificate steps are skipped even when
            // credentials were requested.
            try {
                res = scEmailPolicy.requireCredentials(emailAddress, isCredentialRequired);
                MiLog.i(TAG, policyScope + " requireCredentials(" + emailAddress + ", " + isCredentialRequired + ") = " + res);
            } catch (final SecurityException ce) {
                MiLog.w(TAG, "requireCredentials failed: " + ce.getMessage());
            }
            // Only this first result gates the branch; res is reused afterwards just for logging
            // the certificate calls.
            if (isCredentialRequired && res) {
                if (containerId > 0 && SAFEVersion.getKNOXVersion() >= SAFEVersion.KNOX_VERSION_2) {
                    KnoxWrapper.getInstance(ctx).enableBtSecureMode(containerId);
                }
                if (!MiscUtils.isEmpty(aliasAlternativeEncryptionCertificate)) {
                    try {
                        res = scEmailPolicy.setForceSMIMEEncryptionCertificate(emailAddress, aliasAlternativeEncryptionCertificate);
                        MiLog.d(TAG, policyScope + " setForceSMIMEEncryptionCertificate(" + emailAddress + ", alias) = " + res);
                    } catch (final SecurityException ce) {
                        MiLog.w(TAG, "setForceSMIMEEncryptionCertificate failed: " + ce.getMessage());
                    }
                } else {
                    try {
                        res = scEmailPolicy.removeSMIMEEncryptionCertificate(emailAddress);
                        MiLog.d(TAG, policyScope + " removeSMIMEEncryptionCertificate(" + emailAddress + ") = " + res);
                    } catch (final SecurityException ce) {
                        MiLog.w(TAG, "removeSMIMEEncryptionCertificate failed: " + ce.getMessage());
                    }
                }
                if (!MiscUtils.isEmpty(aliasAlternativeSignatureCertificate)) {
                    try {
                        res = scEmailPolicy.setForceSMIMESignatureCertificate(emailAddress, aliasAlternativeSignatureCertificate);
                        MiLog.d(TAG, policyScope + " setForceSMIMESignatureCertificate(" + emailAddress + ", alias) = " + res);
                    } catch (final SecurityException ce) {
                        MiLog.w(TAG, "setForceSMIMESignatureCertificate failed: " + ce.getMessage());
                    }
                } else {
                    try {
                        res = scEmailPolicy.removeSMIMESignatureCertificate(emailAddress);
                        MiLog.d(TAG, policyScope + " removeSMIMESignatureCertificate(" + emailAddress + ") = " + res);
                    } catch (final SecurityException ce) {
                        MiLog.w(TAG, "removeSMIMESignatureCertificate failed: " + ce.getMessage());
                    }
                }
            } else if (!isCredentialRequired && containerId > 0) {
                // smart card auth not required: the bt secure state can be disabled if no longer needed
                KnoxWrapper.getInstance(ctx).disableBtSecureModeIfNeeded(containerId);
            }
        }
        // S/MIME identities are only logged; nothing is applied for them.
        if (smimeEnabled != null && smimeEnabled) {
            MiLog.w(TAG, "smime enabled (but not supported): " + aliasEncryption + " | " + aliasSigning);
        }
    }

    /**
     * Reads the container id as a string, defaulting to "0", for use in snapshot keys.
     * getContainerId reads the same key as an integer.
     */
    private String getContainerIdFromThePolicy(PolicyDef def) {
        String curContainerId = def.getStringValue("EXCHANGE_KEY_CONTAINER_ID");
        if (null == curContainerId)
            curContainerId = "0";
        return curContainerId;
    }

    /**
     * The key is the email, a hyphen, then the container id. Example: email E in container 3 gives
     * "E-3"; with no email, string concatenation turns it into "null-3".
     */
    private String pendingAccountkey(PolicyDef def){
        return def.getStringValue("EXCHANGE_KEY_EMAIL")+"-"+ getContainerIdFromThePolicy(def);
    }

    /**
     * Copies a fixed set of account fields into a new PolicyDef and stores it as JSON under the
     * email-and-container key, replacing any earlier snapshot. Password, cert and container id are
     * not copied. A timestamp is added only for the invalid id, which starts the grace period that
     * doGet checks.
     */
    private void savePendingAccount(PolicyDef policyDef, long accountId) {
        final String accountKey = pendingAccountkey(policyDef);
        MiLog.d(TAG, "savePendingAccount: " + accountId + " for " + accountKey);
        PolicyDef defCopy = new PolicyDef();
        defCopy.putStringValue("EXCHANGE_KEY_USER", policyDef.getStringValue("EXCHANGE_KEY_USER"));
        defCopy.putStringValue("EXCHANGE_KEY_DOMAIN", policyDef.getStringValue("EXCHANGE_KEY_DOMAIN"));
        defCopy.putStringValue("EXCHANGE_KEY_HOST", policyDef.getStringValue("EXCHANGE_KEY_HOST"));
        defCopy.putStringValue("EXCHANGE_KEY_EMAIL", policyDef.getStringValue("EXCHANGE_KEY_EMAIL"));
        defCopy.putIntValue("EXCHANGE_KEY_MAX_DOWNLOADS", policyDef.getIntValue("EXCHANGE_KEY_MAX_DOWNLOADS"));
        defCopy.putBooleanValue("EXCHANGE_KEY_USE_SSL", policyDef.getBooleanValue("EXCHANGE_KEY_USE_SSL"));
        defCopy.putBooleanValue("EXCHANGE_KEY_ACCEPT_ALL_CERTS", policyDef.getBooleanValue("EXCHANGE_KEY_ACCEPT_ALL_CERTS"));
        defCopy.putStringValue("EXCHANGE_NAME", policyDef.getStringValue("EXCHANGE_NAME"));
        defCopy.putStringValue("EXCHANGE_KEY_PEAK_FREQUENCY", policyDef.getStringValue("EXCHANGE_KEY_PEAK_FREQUENCY"));
        defCopy.putStringValue("EXCHANGE_CERT_MD5", policyDef.getStringValue("EXCHANGE_CERT_MD5"));
        defCopy.putBooleanValue("EXCHANGE_KEY_ALLOW_EMAIL_FORWARDING", policyDef.getBooleanValue("EXCHANGE_KEY_ALLOW_EMAIL_FORWARDING"));
        defCopy.putBooleanValue("EXCHANGE_KEY_ALLOW_HTML_EMAIL", policyDef.getBooleanValue("EXCHANGE_KEY_ALLOW_HTML_EMAIL"));
        defCopy.putBooleanValue("EXCHANGE_KEY_SMART_CARD_AUTH", policyDef.getBooleanValue("EXCHANGE_KEY_SMART_CARD_AUTH"));
        defCopy.putLongValue(KEY_SAVED_ACCOUNT_ID, accountId);
        if (EXCHANGE_ACCOUNT_ID_INVALID == accountId) {
            defCopy.putLongValue(KEY_SAVED_TIMESTAMP, System.currentTimeMillis());
        }
        SharedPrefs.putString(ctx, accountKey, defCopy.toJson());
    }

    /**
     * Returns the snapshot for the request's email and container, or null. When it is missing and
     * the container id is neither "0" nor "1", it looks under container "1". If found, that entry
     * is erased and saved again under the current id, with an invalid account id and a fresh
     * timestamp. The request's container id is set to "1" for the lookup and restored on both
     * paths.
     */
    private PolicyDef getPendingAccount(PolicyDef policyDef) {
        PolicyDef defRet = null;
        String jsonStr = SharedPrefs.getString(ctx, pendingAccountkey(policyDef), null);
        if (null != jsonStr) {
            defRet = PolicyDef.fromJson(jsonStr);
        }else{
            final String curContainerId = getContainerIdFromThePolicy(policyDef);
            // For container ids other than "0" and "1", look for a config saved under id "1"
            // (Knox 1.x) and migrate it to the current id.
            if (! (curContainerId.equals("0") || curContainerId.equals("1"))){
                policyDef.putStringValue("EXCHANGE_KEY_CONTAINER_ID", "1");
                jsonStr = SharedPrefs.getString(ctx, pendingAccountkey(policyDef), null);
                if (null != jsonStr){
                    MiLog.i(TAG, "Knox 1.x => 2.0 migration discovered");
                    erasePendingAccount(policyDef);
                    policyDef.putStringValue("EXCHANGE_KEY_CONTAINER_ID", curContainerId);
                    defRet = PolicyDef.fromJson(jsonStr);
                    defRet.putStringValue("EXCHANGE_KEY_CONTAINER_ID", curContainerId);
                    // Resetting the id puts the migrated entry into the pending state, so a later
                    // read either confirms it or lets it expire after the grace period.
                    defRet.putLongValue(KEY_SAVED_ACCOUNT_ID, EXCHANGE_ACCOUNT_ID_INVALID);
                    // Lands under the current container's key, because defRet now carries that id.
                    savePendingAccount(defRet, EXCHANGE_ACCOUNT_ID_INVALID);
                }else
                    policyDef.putStringValue("EXCHANGE_KEY_CONTAINER_ID", curContainerId);
            }

        }
        return defRet;
    }

    /**
     * Uses the same key as savePendingAccount, so the request must carry the same email and
     * container id that were saved.
     */
    private void erasePendingAccount(PolicyDef policyDef){
        final String accountKey = pendingAccountkey(policyDef);
        MiLog.d(TAG, "erasePendingAccount: "+accountKey);
        SharedPrefs.remove(ctx, accountKey);
    }

    /**
     * A self-contained class encapsulating the parameters that can be extracted from a PolicyDef
     */
    class EmailSetupParams {
        /**
         * Filled by extract from one request and normalized by prepData. doConfigure reads these
         * fields directly and empties the dummy domain on the update path.
         */
        public String email;
        public String user;
        public String host;
        public String password;
        public String domain;
        public String name;
        /**
         * Read from the max-downloads key and passed unchanged to addNewAccount.
         */
        public int pastDaysToSync;
        /**
         * Mapped onto the supported steps by convertPeakFrequency before any policy call.
         */
        public int vspPeakFrequency;
        public boolean useSSL;
        public boolean acceptAllCerts;
        /**
         * Kept so setSynch picks the same policy object that the request selected.
         */
        public int containerID;

        /**
         * Null when no cert was sent or decoding produced nothing. Its presence drives the
         * password default, the wait before restarting the client and the choice of add-account
         * variant.
         */
        public byte[] certBytes;
        public String certPkcs12;
        public String certPassword;

        public EmailSetupParams() {
        }

        /**
         * Copies the request values into the fields, then returns prepData's result. A missing
         * SSL, accept-all-certs or max-downloads value throws while unboxing, and doSet turns that
         * into false.
         */
        public boolean extract(PolicyDef policyDef) {
            useSSL = policyDef.getBooleanValue("EXCHANGE_KEY_USE_SSL");
            acceptAllCerts = policyDef.getBooleanValue("EXCHANGE_KEY_ACCEPT_ALL_CERTS");

            email = policyDef.getStringValue("EXCHANGE_KEY_EMAIL");
            user = policyDef.getStringValue("EXCHANGE_KEY_USER");
            host = policyDef.getStringValue("EXCHANGE_KEY_HOST");
            password = policyDef.getStringValue("EXCHANGE_KEY_PASSWORD");
            domain = policyDef.getStringValue("EXCHANGE_KEY_DOMAIN");
            name = policyDef.getStringValue("EXCHANGE_NAME");

            pastDaysToSync = policyDef.getIntValue("EXCHANGE_KEY_MAX_DOWNLOADS");

            String vpf = policyDef.getStringValue("EXCHANGE_KEY_PEAK_FREQUENCY");
            try {
                // A missing or non-numeric value falls back to 0, which convertPeakFrequency maps
                // to push. Example: "30" gives 30, while "abc" or null gives 0.
                vspPeakFrequency = Integer.parseInt(vpf);
            } catch (Exception e) {
                MiLog.e(TAG, "Could not parse peak frequency value '" + vpf + "', setting to Push");
                vspPeakFrequency = 0;
            }

            certPkcs12 = policyDef.getStringValue("EXCHANGE_CERT");
            certPassword = policyDef.getStringValue("EXCHANGE_KEY_CERT_PASSWORD");

            // Check if we should be passing policy on to a container
            containerID = 0;
            Integer intValue = policyDef.getIntValue("EXCHANGE_KEY_CONTAINER_ID");

            if (intValue != null) {
                containerID = intValue;
            }

            return prepData();
        }

        /**
         * Validates params and applies defaults
         */
        public boolean prepData() {
            // Reset first, so a repeated call reflects the current certPkcs12 only.
            certBytes = null;
            if (!MiscUtils.isEmpty(certPkcs12)) {
                certBytes = MiscUtils.decodeClientCert(certPkcs12);
            }

            // A missing name defaults to "Exchange".
            if (name == null) {
                name = "Exchange";
            }

            domain = massageDomain(domain);

            // A cert with no password gets a fixed dummy password so the add call has one. No cert
            // and no password is only warned about here, and isValidForConfig later rejects it for
            // config changes.
            if (certBytes != null) {
                if (MiscUtils.isEmpty(password)) {
                    MiLog.d(TAG, "Cert exists, but no password. Using a dummy one");
                    password = "password";
                }

            } else if (MiscUtils.isEmpty(password)) {
                MiLog.w(TAG, "Received an empty password and no cert. This could cause problems.");
            }

            // Without a cert there is no cert password.
            if (certBytes == null) {
                certPassword = null;
            }

            // Returns true on every path.
            return true;
        }

        /**
         * Example: a cert with an empty password passes, and no cert with an empty password fails.
         * After prepData a cert always comes with a password, so this check matters only without a
         * cert.
         */
        public boolean isValidForConfig() {
            return ((certBytes != null) || !MiscUtils.isEmpty(password));
        }

        /**
         * Both variants return -1 on failure. On success the ICS variant returns 0 and the pre-ICS
         * variant returns the new id.
         */
        public long addNewAccount(ExchangeAccountPolicy eap) {
            if (MiscUtils.isICSOrLater()) {
                return addNewAccountICS(eap);
            } else {
                return addNewAccountNonICS(eap);
            }
        }

        /**
         * Called with the id of an account that was just added before ICS, or just updated.
         * certPassword is null whenever certBytes is, because prepData clears it.
         */
        public void applyCerts(ExchangeAccountPolicy eap, long id) {
            if (certBytes == null) {
                MiLog.i(TAG, "applyCerts: No cert available. Not applying.");
            }

            eap.setClientAuthCert(certBytes, certPassword, id);
        }

        /**
         * Converts the frequency, selects the policy by the stored container id, and calls
         * setSyncSchedules on ICS or later or setSyncInterval before that. Returns the policy
         * call's result.
         */
        public boolean setSynch(long id) {
            int peakFrequency = convertPeakFrequency(vspPeakFrequency);
            MiLog.d(TAG, "Peakfreq: vsp=" + vspPeakFrequency + ", Samsung=" + peakFrequency);

            ExchangeAccountPolicy eap = getEAPForContainer(containerID);

            if (MiscUtils.isICSOrLater()) {
                return eap.setSyncSchedules(peakFrequency, 15, 0, id);

            } else {
                return eap.setSyncInterval(peakFrequency, id);
            }
        }

        public int convertPeakFrequency(int in) {
            int out;
            // Rounds down to the nearest supported step. Example: 30 becomes 15, 300 becomes 240
            // and 1000 becomes 720; anything below 5, including 0 or negatives, becomes -2.
            if (in >= 720) {
                out = 720;// 12 hours
            } else if (in >= 240) {
                out = 240;// 4 hours
            } else if (in >= 60) {
                out = 60;// 1 hour
            } else if (in >= 15) {
                out = 15;// 15 minutes
            } else if (in >= 5) {
                out = 5; // 5 minutes
            } else {
                out = -2;// Push
            }

            return out;
        }

        /**
         * Adds the account on ICS or later. Returns 0 on success and -1 on failure.
         */
        private long addNewAccountICS(ExchangeAccountPolicy eap) {
            MiLog.i(TAG, "ICS account add");
            boolean use31Param;
            long result;

            int peakFrequency = convertPeakFrequency(vspPeakFrequency);
            MiLog.d(TAG, "Peakfreq: vsp=" + vspPeakFrequency + ", Samsung=" + peakFrequency);

            // Below SAFE 3.0 the 31-param variant is used only when there is a cert.
            if (SAFEVersion.getSAFEVersion() < SAFEVersion.SAFE_VERSION_3) {
                // Example: SAFE 2 with a cert uses the long variant, and SAFE 2 without a cert
                // uses the short one. SAFE 3 or later always uses the long variant and passes
                // certBytes and certPassword even when they are null.
                use31Param = (certBytes != null);
            } else {
                use31Param = true;
            }

            if (use31Param) {
                MiLog.i(TAG, "Using 31-param addNewAccount");

                // Both variants share their first eighteen arguments. The extra ones carry fixed
                // values plus the cert and its password.
                result =
                        eap.addNewAccount(name, email, user, domain, pastDaysToSync, peakFrequency, true, null, "12.0", null, false, false, host, useSSL, false,
                                acceptAllCerts, password, null, 8 * 60, 18 * 60, 62, 15, 0, 0, 7, 4, true,
                                1, 1, certBytes, certPassword);

            } else {
                MiLog.i(TAG, "Using 18-param addNewAccount");
                result =
                        eap.addNewAccount(name, email, user, domain, pastDaysToSync, peakFrequency, true, null, "12.0", null, false, false, host, useSSL, false,
                                acceptAllCerts, password, null);
            }

            // Only -1 counts as failure; every other result becomes 0, so the caller never
            // receives the id from this path.
            if (result == -1) {
                MiLog.e(TAG, "Failed to add an accoung in ICS");
                return -1;

            } else {
                MiLog.i(TAG, "Successfully added account");
                return 0;
            }
        }

        /**
         * Adds the account before ICS and applies the certs to it.
         */
        private long addNewAccountNonICS(ExchangeAccountPolicy eap) {
            MiLog.i(TAG, "NON ICS account add");

            long result;
            int peakFrequency = convertPeakFrequency(vspPeakFrequency);
            MiLog.d(TAG, "Peakfreq: vsp = " + vspPeakFrequency + ", Samsung = " + peakFrequency);

            // Before ICS the short variant is always used, and the cert is then applied separately
            // to the returned id.
            result =
                    eap.addNewAccount(name, email, user, domain, pastDaysToSync, peakFrequency, true, null, "12.0", null, false, false, host, useSSL, false,
                            acceptAllCerts, password, null);

            if (result == -1) {
                MiLog.e(TAG, "Failed to add account.");
                return -1;

            } else {
                applyCerts(eap, result);
                MiLog.i(TAG, "Successfully added account");
                return result;
            }
        }

        @Override
        public String toString() {
            // Password, cert bytes and cert password appear only as present or null, never as
            // their values, so the string can be logged.
            String ret = "email:'" + email + "', user:'" + user + "', host:'" + host + "'";

            ret += ", password:" + isPresent(password);
            ret += ", domain:'" + domain + "', name:'" + name + "'";
            ret += ", pastDaysToSync:" + pastDaysToSync + ", vspPeakFrequency:" + vspPeakFrequency;
            ret += ", useSSL:" + useSSL + ", acceptAllCerts:" + acceptAllCerts + ", ";
            ret += "cert: " + isPresent(certBytes) + ", ";
            ret += "cert password: " + isPresent(certPassword);

            return ret;
        }

        private String isPresent(Object o) {
            return (o == null) ? "null" : "(valid)";
        }
    }
}
