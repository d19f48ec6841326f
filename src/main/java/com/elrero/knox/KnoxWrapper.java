package com.elrero.knox;

import android.app.enterprise.AppControlInfo;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.BluetoothSecureModeConfig;
import android.app.enterprise.BluetoothSecureModePolicy;
import android.app.enterprise.BluetoothSecureModeWhitelistConfig;
import android.app.enterprise.BrowserPolicy;
import android.app.enterprise.DeviceInventory;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.ExchangeAccountPolicy;
import android.app.enterprise.PasswordPolicy;
import android.app.enterprise.WifiControlInfo;
import android.app.enterprise.WifiPolicy;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.elrero.agent.common.EventSemaphore;
import com.elrero.agent.common.MiLog;
import com.elrero.agent.common.MiscUtils;
import com.elrero.agent.common.SAFEVersion;
import com.elrero.commonmirror.KeyValueSet;
import com.elrero.samsungplugin.PluginMain;
import com.elrero.samsungpluginmirror.KnoxPluginIPCConstants;
import com.elrero.samsungpluginmirror.KnoxPluginIPCConstants.KnoxCommands;
import com.elrero.samsungpluginmirror.KnoxPluginIPCConstants.KnoxContainerParams;
import com.elrero.samsungpluginmirror.KnoxPluginIPCConstants.KnoxContainerStatus;
import com.sec.enterprise.knox.ContainerApplicationPolicy;
import com.sec.enterprise.knox.EnterpriseContainerManager;
import com.sec.enterprise.knox.EnterpriseContainerObject;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.IAttestation;
import com.sec.enterprise.knox.container.KnoxConfigurationType;
import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.sec.enterprise.knox.container.RCPPolicy;
import com.sec.enterprise.knox.container.SmartCardAccessPolicy;
import com.sec.enterprise.knox.keystore.TimaKeystore;
import com.sec.enterprise.knox.license.KnoxEnterpriseLicenseManager;
import com.sec.enterprise.knox.smartcard.policy.SmartCardBrowserPolicy;
import com.sec.enterprise.knox.smartcard.policy.SmartCardEmailPolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Class used to integrate with Samsung KNOX API.
 */
final public class KnoxWrapper implements ServiceConnection
{
    private static final String TAG = "KnoxWrapper";

    /**
     * Name of the stock configuration type that getMIKnoxConfiguration clones when the agent's own
     * type is not yet registered.
     */
    private static final String KNOX_CONTAINER_DEFAULT_CONFIGURATION_TYPE = "knox-b2b";
    /**
     * Name under which the agent's own container configuration type is looked up, cloned,
     * registered, and then passed to KnoxContainerManager.createContainer.
     */
    private static final String MI_KNOX_20_CONFIGURATION = "mi_knox_configuration";
    /**
     * Prefix removed from package names before a KNOX 1.x uninstall, so "sec_container_1.com.x" is
     * uninstalled as "com.x".
     */
    private static final String PACKAGE_PREFIX = "sec_container_1.";

    /**
     * Upper bound for the monitor wait in tryToBindToAttestationService. A connection that arrives
     * after the wait still stores the binder, and the next attestation request then uses it
     * without binding again.
     */
    private static final int ATTESTATION_BIND_WAIT_TIME_IN_MILLISECS = 3000;  // try for 3 seconds only
    /**
     * Passed to the semaphore wait in canAccessKNOXExchange; a probe that has not posted before it
     * elapses is reported as hanging.
     */
    private static final int HANG_DETECTION_TIMEOUT = 5000;

    /**
     * Lazily created by getInstance and then reused for every later call, whatever context those
     * calls pass.
     */
    private static KnoxWrapper knoxWrapper = null;
    /**
     * Static and shared. It stays null when the SDK class cannot be loaded or getInstance throws,
     * and handleKnoxConfiguration then refuses every command from CREATE_CONTAINER onward.
     */
    private static EnterpriseKnoxManager enterpriseKnoxManager = null;
    /**
     * Static guard so that a CHECK_DEVICE_INVENTORY request arriving while a check thread is
     * running does not start another; the thread clears it when it finishes.
     */
    private static boolean rootCheckInProgress = false;
    /**
     * Context of the first getInstance call, used for system services, container managers, service
     * binding and the agent's own package name.
     */
    private Context context = null;
    /**
     * Handles every VPN command that the dispatcher forwards, both device-level and per-container.
     */
    private VpnPolicyHandler vpnPolicyHandler;

    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected; startAttestation tries to
     * bind only while it is null.
     */
    private IBinder binderToAttestationService = null;
    /**
     * Stays true from the start of a probe until getAccountId returns or throws.
     */
    private boolean hangDetectionInProgress;
    /**
     * Posted by the probe thread when getAccountId returns. It is reset whenever a new probe
     * starts, so a post left over from an earlier probe cannot satisfy a new wait.
     */
    private EventSemaphore hangDetectionSemaphore = new EventSemaphore();
    /**
     * Holds the most recent probe thread; a probe that never returns keeps its thread alive and
     * its in-progress flag set.
     */
    private Thread hangDetectionThread;

    /**
     * Builds the VPN handler unconditionally. It then loads the KNOX manager class by name, so a
     * device without that class ends in the catch with a null manager rather than a usable
     * instance; any exception is logged the same way.
     */
    private KnoxWrapper(Context context) {
        this.context = context;
        this.vpnPolicyHandler = new VpnPolicyHandler(context);

        try {
            Class.forName("com.sec.enterprise.knox.EnterpriseKnoxManager");
            // Assigns the static field, so the manager found by the first construction serves
            // every later command.
            enterpriseKnoxManager = EnterpriseKnoxManager.getInstance();
        }
        catch (Exception e) {
            MiLog.d(TAG, e.getMessage());
            enterpriseKnoxManager = null;
        }
    }

    /**
     * Tests whether an Exchange call inside the given container returns within the hang timeout.
     * The call runs on a separate thread, because a stuck call would otherwise block the caller
     * indefinitely.
     */
    private boolean canAccessKNOXExchange(final int containerId)
    {
        MiLog.d(TAG, "canAccessKNOXExchange top");

        // A probe from an earlier call that is still stuck keeps this flag set. In that case no
        // second thread starts and this call simply waits again on the same semaphore.
        if (!hangDetectionInProgress) {
            MiLog.d(TAG, "no hang detection in progress. Starting one");
            hangDetectionInProgress = true;
            // Clears any earlier post before the new thread starts, so only this probe's
            // completion can release the wait below.
            hangDetectionSemaphore.reset();
            hangDetectionThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MiLog.d(TAG, "no hang detection thread run");
                        // The following call may hang, so it runs on its own thread
                        EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
                        ExchangeAccountPolicy eap =
                                ekm.getEnterpriseContainerManager(containerId).getExchangeAccountPolicy();
                        MiLog.d(TAG, "about to call getAccountID");
                        // The placeholder arguments and the returned ID are irrelevant; the call
                        // is made only to see whether it returns at all.
                        eap.getAccountId("domain", "user", "server");
                        MiLog.d(TAG, "response from getAccountID");
                        // The flag is cleared before the event is posted, so a caller released by
                        // the post can start a fresh probe next time.
                        hangDetectionInProgress = false;
                        hangDetectionSemaphore.postEvent();
                    } catch (Exception e) {
                        MiLog.e(TAG, "Exception while checking to see if can access Exchange: " + e);
                        // The flag is cleared here too, so a probe that threw does not stop later
                        // calls from starting a new one.
                        hangDetectionInProgress = false;
                    }
                }
            });
            hangDetectionThread.start();
        }

        // True only if the probe thread posted the event before HANG_DETECTION_TIMEOUT ran out.
        boolean notHanging = hangDetectionSemaphore.waitForEvent(HANG_DETECTION_TIMEOUT);

        if (notHanging) {
            MiLog.d(TAG, "not hanging");
        } else {
            MiLog.d(TAG, "hanging");
        }

        return notHanging;
    }

    /**
     * Wraps the hang-probe result in a response under RESPONSE_BOOLEAN; true means the Exchange
     * call returned in time.
     */
    private String checkExchangeCapable(final int containerId) {
        boolean capable = canAccessKNOXExchange(containerId);
        KeyValueSet response = new KeyValueSet();
        response.set("RESPONSE_BOOLEAN", capable);
        return PluginMain.createResponse(response);
    }

    /**
     * Lazy singleton accessor. Only the first call's context is kept; later calls ignore their
     * argument and get the same instance and the same static KNOX manager.
     */
    public static KnoxWrapper getInstance(Context context)
    {
        if (knoxWrapper == null)
        {
            knoxWrapper = new KnoxWrapper(context);
        }

        return knoxWrapper;
    }

    /**
     * Routes one command by the string in KNOX_COMMAND_TYPE, comparing it with KnoxCommands enum
     * names in a fixed order, and returns the handler's response string. A missing type yields an
     * error response at once.
     */
    public String handleKnoxConfiguration(KeyValueSet kvs)
    {
        String response = "";
        String commandType = kvs.get("KNOX_COMMAND_TYPE");

        MiLog.d(TAG, "handle knox command: " + commandType);
        if (commandType == null)
        {
            MiLog.e(TAG, "Missing KNOX_COMMAND_TYPE");
            response = PluginMain.errorResponse("Missing KNOX_COMMAND_TYPE");
            return response;
        }
        else {
            // Commands matched here run before the null-manager test below, so they still work on
            // devices where enterpriseKnoxManager is null.
            if (commandType.equals(KnoxCommands.GET_WIFI_BLACKLIST.name())) {
                response = getWifiBlacklist();
            }
            else if (commandType.equals(KnoxCommands.SET_WIFI_BLACKLIST.name())) {
                response = setWifiBlacklist(kvs);
            }
            else if (commandType.equals(KnoxCommands.GET_APP_BLACKLIST.name())) {
                response = getAppBlacklist();
            }
            else if (commandType.equals(KnoxCommands.SET_APP_BLACKLIST.name())) {
                response = setAppBlacklist(kvs);
            }
            else if (commandType.equals(KnoxCommands.GET_APP_WHITELIST.name())) {
                response = getAppWhitelist();
            }
            else if (commandType.equals(KnoxCommands.SET_APP_WHITELIST.name())) {
                response = setAppWhitelist(kvs);
            }
            else if (commandType.equals(KnoxCommands.REBOOT.name())) {
                response = reboot(kvs);
            }
            else if (commandType.equals(KnoxCommands.ENABLE_FINGERPRINT.name())) {
                response = enableFingerprint(kvs);
            }
            else if (commandType.equals(KnoxCommands.CHECK_DEVICE_INVENTORY.name())) {
                response = checkDeviceInventory();
            }
            else if (enterpriseKnoxManager == null) {
                // all commands after this line use the KNOX SDK, so if it's not supported then return
                MiLog.w(TAG, "Knox not supported on this device");
                response = PluginMain.errorResponse("Knox not supported on this device.");
                return response;
            }
            else if (commandType.equals(KnoxCommands.CREATE_CONTAINER.name())) {
                response = createContainer(kvs);
            }
            else if (commandType.equals(KnoxCommands.GET_ALL_CONTAINER_IDS.name())) {
                response = getALLContainerIds();
            }
            else if (commandType.equals(KnoxCommands.ACTIVATE_KNOX_LICENSE.name())) {
                response = activateKnoxLicense(kvs);
            }
            else if (commandType.equals(KnoxCommands.SET_SEANDROID_POLICY.name())) {
                response = SeAndroidPolicyHandler.setPolicy(this.context, kvs);
            }
            else if (commandType.equals(KnoxCommands.REVOKE_SEANDROID_POLICIES.name())) {
                response = SeAndroidPolicyHandler.revokePolicy(this.context);
            }
            else if (commandType.equals(KnoxCommands.START_ATTESTATION.name())) {
                response = startAttestation(kvs);
            }
            else if (commandType.equals(KnoxCommands.ENABLE_TIMA_KEYSTORE.name())) {
                response = enableTimaKeyStore(kvs);
            }
            else if (commandType.equals(KnoxCommands.IS_TIMA_KEYSTORE_ENABLED.name())) {
                response = isTimaKeyStoreEnabled(kvs);    
            }
            else if (commandType.equals(KnoxCommands.ADD_VPN_CONNECTION.name())) {
                response = vpnPolicyHandler.createVpnConnection(kvs);
            }
            else if (commandType.equals(KnoxCommands.DELETE_VPN_CONNECTION.name())) {
                response = vpnPolicyHandler.deleteVpnConnection(kvs);
            }
            else if (commandType.equals(KnoxCommands.GET_VPN_PROFILE.name())) {
                response = vpnPolicyHandler.getVpnProfile(kvs);
            }
            else if (commandType.equals(KnoxCommands.ADD_APP_TO_VPN.name())) {
                response = vpnPolicyHandler.addAppToVpn(kvs);
            }
            else if (commandType.equals(KnoxCommands.REMOVE_APP_FROM_VPN.name())) {
                response = vpnPolicyHandler.removeAppFromVpn(kvs);
            }
            else
            {
                // All the commands after this line require containerId
                int containerId = kvs.getInt(KnoxContainerParams.ID.name(), -1);
                // -1 is the default when the ID key is absent, so it marks a missing ID. With a
                // non-null manager, an unrecognized command type without an ID also stops here
                // with this error.
                if (containerId == -1) {
                    response = PluginMain.errorResponse("ContainerId was not found");
                    return response;
                }

                MiLog.d(TAG, "ContainerId = " + containerId);
                // These two run before the container manager lookup: the status handler reports a
                // missing container itself, and the Exchange probe fetches its own manager on a
                // separate thread.
                if (commandType.equals(KnoxCommands.UPDATE_CONTAINER_STATUS.name())) {
                    response = updateContainerStatus(kvs, containerId);
                }
                else if (commandType.equals(KnoxCommands.CHECK_EXCHANGE_CAPABLE.name())) {
                    response = checkExchangeCapable(containerId);
                } else {
                    // Looked up once here as a guard. Most handlers below fetch the manager again,
                    // or use the KNOX 2 manager, and rely on this check having passed.
                    EnterpriseContainerManager containerManager =
                            enterpriseKnoxManager.getEnterpriseContainerManager(containerId);

                    // Any ID with no matching container gets this error, and none of the container
                    // handlers below run.
                    if (containerManager == null) {
                        response = PluginMain.errorResponse("Container was not found for Id: " + containerId);
                    } else {
                        if (commandType.equals(KnoxCommands.REMOVE_CONTAINER.name())) {
                            response = removeContainer(kvs, containerId);
                        } else if (commandType.equals(KnoxCommands.SET_PASSWORD_POLICY.name())) {
                            response = setContainerPasswordPolicy(kvs, containerId);
                        } else if (commandType.equals(KnoxCommands.WHITELIST_PACKAGE.name())) {
                            response = whitelistPackage(kvs, containerId);
                        } else if (commandType.equals(KnoxCommands.DEWHITELIST_PACKAGE.name())) {
                            response = dewhitelistPackage(kvs, containerId);
                        } else if (commandType.equals(KnoxCommands.GET_WHITELIST_PACKAGE_LIST.name())) {
                            response = getWhitelistPackageList(containerId);
                        } else if (commandType.equals(KnoxCommands.TOGGLE_SELECT_APPS_TO_INSTALL_OPTION.name())) {
                            response = toggleSelectAppsToInstallOption(containerId);
                        } else if (commandType.equals(KnoxCommands.INSTALL_PACKAGE.name())) {
                            response = installPackage(kvs, containerId);
                        } else if (commandType.equals(KnoxCommands.UNINSTALL_PACKAGE.name())) {
                            response = uninstallPackage(kvs, containerId);
                        } else if (commandType.equals(KnoxCommands.ENFORCE_PASSWORD_CHANGE.name())) {
                            response = enforcePasswordChange(containerId);
                        } else if (commandType.equals(KnoxCommands.RESET_PASSWORD.name())) {
                            response = resetPassword(containerId);
                        } else if (commandType.equals(KnoxCommands.LOCK.name())) {
                            response = lockContainer(containerId);
                        } else if (commandType.equals(KnoxCommands.UNLOCK.name())) {
                            response = unLockContainer(containerId);
                        } else if (commandType.equals(KnoxCommands.IS_PASSWORD_SUFFICIENT.name())) {
                            response = isPasswordSufficient(containerId);
                        } else if (commandType.equals(KnoxCommands.SET_BROWSER_POLICY.name())) {
                            response = applyBrowserPolicy(kvs, containerId);
                        } else if (commandType.equals(KnoxCommands.GET_BROWSER_POLICY.name())) {
                            response = getBrowserPolicy(containerId);
                        } else if (commandType.equals(KnoxCommands.GET_ACTIVESYNC_ID.name())) {
                            response = getActiveSyncId(containerId);
                        } else if (commandType.equals(KnoxCommands.SET_RESTRICTIONS_POLICY.name())) {
                            response = applyRestrictionsPolicy(kvs, containerId);
                        } else if (commandType.equals(KnoxCommands.ADD_CONTAINER_TO_VPN.name())) {
                            response = vpnPolicyHandler.addContainerToVpn(kvs, containerId);
                        } else if (commandType.equals(KnoxCommands.ADD_CONTAINER_APP_TO_VPN.name())) {
                            response = vpnPolicyHandler.addContainerAppToVpn(kvs, containerId);
                        } else if (commandType.equals(KnoxCommands.REMOVE_CONTAINER_FROM_VPN.name())) {
                            response = vpnPolicyHandler.removeContainerFromVpn(kvs, containerId);
                        } else if (commandType.equals(KnoxCommands.REMOVE_CONTAINER_APP_FROM_VPN.name())) {
                            response = vpnPolicyHandler.removeContainerAppFromVpn(kvs, containerId);
                        } else {
                            // Reached only by a command type that is not recognized but does carry
                            // a valid container ID.
                            response = PluginMain.errorResponse("Unknown command type found: " + commandType);
                        }
                    }
                }
            }
        }
        return response;
    }

    /**
     * Returns the agent's KNOX 2 configuration type, creating it by cloning the stock type if it
     * is absent. It applies the password policy from kvs to the configuration and registers it on
     * every call, including when it already existed.
     */
    private KnoxConfigurationType getMIKnoxConfiguration(KeyValueSet kvs) {
        KnoxConfigurationType knoxConfig = null;
        try {
            knoxConfig = KnoxContainerManager.getConfigurationTypeByName(MI_KNOX_20_CONFIGURATION);
            if( knoxConfig == null ) {
                // Cloning copies the stock type under the agent's own name, so the registration
                // below adds a separate type rather than changing the stock one.
                knoxConfig = KnoxContainerManager.getConfigurationTypeByName(KNOX_CONTAINER_DEFAULT_CONFIGURATION_TYPE)
                        .clone(MI_KNOX_20_CONFIGURATION);
            }

            if (knoxConfig != null)
            {
                // Password settings are written into the configuration before it is handed to
                // addConfigurationType, so the registered type carries them.
                KnoxContainerManagerWrapper.handlePasswordPolicyForKnoxContainerConfig( kvs, knoxConfig );
                // send the KnoxConfiguration to the Knox container management infrastructure
                KnoxContainerManager.addConfigurationType(context, knoxConfig);
            } else {
                MiLog.e(TAG, "Could not set up MI Knox configuration");
                // Diagnostic only: the registered type names are logged to help explain why
                // neither lookup produced a configuration; null is still returned.
                List<KnoxConfigurationType> knoxConfigs = KnoxContainerManager.getConfigurationTypes();
                for (KnoxConfigurationType kct : knoxConfigs) {
                    MiLog.w(TAG, "Found KnoxConfiguration: " + kct.getName());
                }
            }
        }
        catch( Exception e )
        {
            // Any exception, including one from the lookup-and-clone chain, is logged, and
            // whatever value knoxConfig held by then is returned. That is null if the failure came
            // before assignment.
            MiLog.e(TAG, "getMIKnoxConfiguration Exception: " + e);
            e.printStackTrace();
        }
        return knoxConfig;
    }

    /**
     * Creates a container. On KNOX 2 and later it uses the agent's configuration type and a
     * synchronous result code; below that it uses a request that reports back through
     * KnoxActionCallback. The response holds only whether the request succeeded.
     */
    private String createContainer(KeyValueSet kvs) {
        boolean status = false;
        KeyValueSet response = new KeyValueSet();

        // In KNOX 2.0, the server sends password policy. Therefore we must have our own
        // container config to handle that policy.
        if( SAFEVersion.getKNOXVersion() >= SAFEVersion.KNOX_VERSION_2 ) {
            // Without a configuration no creation is attempted and the response stays false.
            KnoxConfigurationType knoxConfig = getMIKnoxConfiguration( kvs );

            if( knoxConfig != null ) {
                try {
                    // A positive code counts as success; zero or a negative code is logged as a
                    // failure and leaves status false.
                    int code = KnoxContainerManager.createContainer(MI_KNOX_20_CONFIGURATION);
                    if( code > 0 ) {
                        status = true;
                        MiLog.i(TAG, "createContainer code: " + code);
                    } else {
                        MiLog.w(TAG, "createContainer failed with error code: " + code);
                    }
                }
                catch (SecurityException e)
                {
                    MiLog.w(TAG, "createContainer failed with exception: " + e.getMessage());
                    e.printStackTrace();
                }
            } else {
                MiLog.e(TAG, "Cannot get MI KnoxConfiguration");
            }
        } else {
            // On KNOX 1.x the boolean only says the request was accepted. KnoxActionCallback
            // receives the container NAME from kvs and handles the later outcome.
            try {
                // Container creation code
                status = EnterpriseContainerManager.createContainer(new KnoxActionCallback(
                        context,
                        kvs.get(KnoxContainerParams.NAME.name())));
            }
            catch (SecurityException e)
            {
                MiLog.w(TAG, "createContainer failed with exception: " + e.getMessage());
                e.printStackTrace();
            }

            if (status)
                MiLog.d(TAG, "createContainer command is executed....waiting for callback...");
            else
                MiLog.w(TAG, "createContainer failed: " + status);
        }

        response.set("RESPONSE_BOOLEAN", status);
        return PluginMain.createResponse(response);
    }

     /**
      * Turns on Bluetooth secure mode with every profile enabled and a one-entry device whitelist.
      * After that succeeds, it allows smartcard Bluetooth access in the container. Failures are
      * only logged, because the method returns nothing.
      */
     public void enableBtSecureMode(int containerId)
     {
        boolean result = false;
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
        if (edm != null) {
            BluetoothSecureModePolicy btSecureModePolicy = edm.getBluetoothSecureModePolicy();
            if (btSecureModePolicy != null) {
                // if a configuration without A2DP is already enabled - disable it first
                if (btSecureModePolicy.isSecureModeEnabled()) {
                    BluetoothSecureModeConfig secureModeConfig = btSecureModePolicy.getSecureModeConfiguration();
                    // A secure-mode configuration that has A2DP off is torn down so it can be
                    // replaced. One that already has A2DP on is kept, and the block below is
                    // skipped because secure mode remains enabled.
                    if (!secureModeConfig.a2dpEnable) {
                        disableBtSecureMode(containerId);
                    }
                }

                // Checked again because disableBtSecureMode turns secure mode off only when
                // smartcard Bluetooth access was allowed. Otherwise secure mode is still on at
                // this point and no new configuration is applied.
                if (!btSecureModePolicy.isSecureModeEnabled()) {
                    // Every profile flag is turned on, together with pairing mode and the device
                    // whitelist.
                    BluetoothSecureModeConfig btConfig = new BluetoothSecureModeConfig();
                    btConfig.gattEnable = true;
                    btConfig.a2dpEnable = true;
                    btConfig.hdpEnable = true;
                    btConfig.panEnable = true;
                    btConfig.hidEnable = true;
                    btConfig.mapEnable = true;
                    btConfig.ftpEnable = true;
                    btConfig.hfpEnable = true;
                    btConfig.oppEnable = true;
                    btConfig.pbapEnable = true;
                    btConfig.sapEnable = true;
                    btConfig.pairingMode = true;
                    btConfig.whitelistEnable = true;

                    List<BluetoothSecureModeWhitelistConfig> whiteListConfigList = new ArrayList<BluetoothSecureModeWhitelistConfig>();
                    // The single whitelist entry combines a name, a class-of-device value and two
                    // service UUID strings, and is passed to enableSecureMode together with the
                    // configuration.
                    BluetoothSecureModeWhitelistConfig whiteListConfig = new BluetoothSecureModeWhitelistConfig();
                    whiteListConfig.name = "bai2ndGen";
                    whiteListConfig.cod = 0x1F00;
                    String[] uuidList = {"00001101-0000-1000-8000-00805f9b34fb",
                                         "00001200-0000-1000-8000-00805f9b34fb"};
                    whiteListConfig.uuids = uuidList;
                    whiteListConfigList.add(whiteListConfig);
                    result = btSecureModePolicy.enableSecureMode(btConfig, whiteListConfigList);
                    MiLog.d(TAG, "enableSecureMode(...) " + (result ? "successful" : "failed") + " for Bluetooth connection with baiMobile SmartCard reader");

                    if (result) {
                        // Activate SmartCard Access Policy of KNOX only after enabling Bluetooth Secure Mode
                        KnoxContainerManager kcm = enterpriseKnoxManager.getKnoxContainerManager(context, containerId);
                        if (kcm != null) {
                            SmartCardAccessPolicy smartcardAccessPolicy = kcm.getSmartCardAccessPolicy();
                            if (smartcardAccessPolicy != null) {
                                // The result code is only logged and compared with the expected
                                // value in the message; it does not affect anything else.
                                int res = smartcardAccessPolicy.allowBTSecureAccess(true);
                                MiLog.d(TAG, "allowBTSecureAccess(true)=" + res + ", expected 0 (ALLOW_BT_SECURE_ACCESS_SUCCESS)");
                            } else {
                                MiLog.w(TAG, "SmartCardAccessPolicy object is null");
                            }
                        } else {
                            MiLog.w(TAG, "KnoxContainerManager object is null");
                        }
                    }
                }
            } else {
                MiLog.w(TAG, "BluetoothSecureModePolicy object is null");
            }
        } else {
            MiLog.w(TAG, "EnterpriseDeviceManager object is null");
        }
     }

     /**
      * Public entry for turning Bluetooth secure mode off after a smartcard setting changes. It
      * acts only on KNOX 2 and later, and only when no smartcard authentication is left on for the
      * container.
      */
     public void disableBtSecureModeIfNeeded(int containerId) {

         if (SAFEVersion.getKNOXVersion() >= SAFEVersion.KNOX_VERSION_2) {

             KnoxContainerManager containerManager = enterpriseKnoxManager
                     .getKnoxContainerManager(context, containerId);

             // Email smartcard policy comes from the KNOX 2 manager, while browser smartcard
             // policy below comes from the KNOX 1.x container manager, the same source
             // getBrowserPolicy reads from.
             SmartCardEmailPolicy smartCardEmailPolicy = containerManager.getSmartCardEmailPolicy();

             SmartCardBrowserPolicy browserCardPolicy = enterpriseKnoxManager
                  .getEnterpriseContainerManager(containerId)
                  .getSmartCardBrowserPolicy(context);

             // If either email or browser smartcard authentication is still enabled, secure mode
             // is left as it is.
             if (!smartCardEmailPolicy.isAuthenticationEnabled() &&
                  !browserCardPolicy.isAuthenticationEnabled()) {
                 disableBtSecureMode(containerId);
             }
         }
     }

     /**
      * Revokes smartcard Bluetooth access in the container and then disables device-wide Bluetooth
      * secure mode, the reverse of the order used when enabling.
      */
     private void disableBtSecureMode(int containerId) {
        boolean result = false;
        KnoxContainerManager kcm = enterpriseKnoxManager.getKnoxContainerManager(context, containerId);
        if (kcm != null) {
            SmartCardAccessPolicy smartcardAccessPolicy = kcm.getSmartCardAccessPolicy();
            if (smartcardAccessPolicy != null) {
                 // Both steps run only while smartcard Bluetooth access is allowed. If it is not,
                 // secure mode stays on even when it is currently enabled.
                 if (smartcardAccessPolicy.isBTSecureAccessAllowed()) {
                     int res = smartcardAccessPolicy.allowBTSecureAccess(false);
                     MiLog.d(TAG, "allowBTSecureAccess(false)=" + res + ", expected 0 (ALLOW_BT_SECURE_ACCESS_SUCCESS)");
                     EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
                     if (edm != null) {
                         BluetoothSecureModePolicy btSecureModePolicy = edm.getBluetoothSecureModePolicy();
                         if (btSecureModePolicy != null) {
                             if (btSecureModePolicy.isSecureModeEnabled()) {
                                 result = btSecureModePolicy.disableSecureMode();
                                 MiLog.d(TAG, "disableSecureMode() " + (result ? "successful" : "failed"));
                             }
                         } else {
                             MiLog.w(TAG, "BluetoothSecureModePolicy object is null");
                         }
                     } else {
                         MiLog.w(TAG, "EnterpriseDeviceManager object is null");
                     }
                }
            } else {
                MiLog.w(TAG, "SmartCardAccessPolicy object is null");
            }
        } else {
            MiLog.w(TAG, "KnoxContainerManager object is null");
        }
    }

    /**
     * Removes a container. On KNOX 2 and later it first revokes smartcard Bluetooth access and
     * secure mode for it. The response only says whether the removal request was accepted.
     */
    private String removeContainer(KeyValueSet kvs, int containerId) {
        if( SAFEVersion.getKNOXVersion() >= SAFEVersion.KNOX_VERSION_2 ) {
            // Runs before removal, because disableBtSecureMode looks up the container's KNOX
            // manager by this ID.
            disableBtSecureMode(containerId);
        }

        KeyValueSet response = new KeyValueSet();
        // KnoxActionCallback receives the container NAME from kvs and handles the later outcome;
        // the boolean here reflects only the request.
        boolean status = EnterpriseContainerManager.removeContainer(containerId,
                new KnoxActionCallback(context, kvs.get(KnoxContainerParams.NAME.name())));

        MiLog.d(TAG, "removeContainer command(" + containerId + ") is executed....waiting for callback...");
        response.set("RESPONSE_BOOLEAN", status);
        return PluginMain.createResponse(response);
    }

    /**
     * Reports a container's state as a string under STATUS. It does its own lookup, so a missing
     * container yields CONTAINER_DOESNT_EXISTS rather than an error response.
     */
    private String updateContainerStatus(KeyValueSet kvs, int containerId) {
        MiLog.d(TAG, "updateContainerStatus for id: " + containerId);
        EnterpriseContainerManager containerManager = enterpriseKnoxManager.getEnterpriseContainerManager(containerId);

        KeyValueSet response = new KeyValueSet();
        if (containerManager == null) {
            MiLog.d(TAG, "updateContainerStatus - container not found");
            response.set(KnoxContainerParams.STATUS.name(), KnoxContainerStatus.CONTAINER_DOESNT_EXISTS.name());
        }
        else {
            int status = containerManager.getStatus();
            // The numeric status from the container manager is turned into a name by
            // KnoxContainerManagerWrapper before it is sent.
            response.set(KnoxContainerParams.STATUS.name(), KnoxContainerManagerWrapper.knoxStatusToString(status));
        }
        return PluginMain.createResponse(response);
    }

    /**
     * Removes one package name from the container's application whitelist. The response is false
     * below KNOX 2.1, when the manager or policy is missing, or on a SecurityException.
     */
    private String dewhitelistPackage(KeyValueSet kvs, int containerId) {
        KeyValueSet response = new KeyValueSet();
        String packageName = kvs.get(KnoxContainerParams.PACKAGE_NAME.name());
        boolean status = false;

        if( SAFEVersion.getKNOXVersion() >= SAFEVersion.KNOX_VERSION_2_1 ) {
            try {
                KnoxContainerManager kmcm = enterpriseKnoxManager
                                                    .getKnoxContainerManager(this.context, containerId);

                if (kmcm != null)
                {
                    ApplicationPolicy appPolicy = kmcm.getApplicationPolicy();
                    if (appPolicy != null)
                    {
                        status = appPolicy.removeAppPackageNameFromWhiteList(packageName);
                        MiLog.d(TAG, "Dewhitelisted: " + packageName + " | success: " + status);
                    }
                    else
                    {
                        MiLog.w(TAG, "ApplicationPolicy is null");
                    }
                }
                else
                {
                    MiLog.w(TAG, "KnoxContainerManager is null");
                }
            } catch (SecurityException e) {
                MiLog.w(TAG, "installApplication - SecurityException: " + e);
            }
        } else {
            MiLog.w(TAG, "Error: KNOX 2.1 required for whitelisting applications");
        }
        response.set("RESPONSE_BOOLEAN", status);
        return PluginMain.createResponse(response);
    }

    /**
     * Adds one package name to the container's application whitelist, with the same KNOX 2.1
     * requirement and the same false responses on failure as dewhitelistPackage.
     */
    private String whitelistPackage(KeyValueSet kvs, int containerId) {
        KeyValueSet response = new KeyValueSet();
        String packageName = kvs.get(KnoxContainerParams.PACKAGE_NAME.name());
        boolean status = false;

        if( SAFEVersion.getKNOXVersion() >= SAFEVersion.KNOX_VERSION_2_1 ) {

            try {
                KnoxContainerManager kmcm = enterpriseKnoxManager
                                                .getKnoxContainerManager(this.context, containerId);

                if (kmcm != null)
                {
                    ApplicationPolicy appPolicy = kmcm.getApplicationPolicy();
                    if (appPolicy != null)
                    {
                        status = appPolicy.addAppPackageNameToWhiteList(packageName, true);
                        MiLog.d(TAG, "Whitelisting: " + packageName + " | success: " + status);
                    }
                    else
                    {
                        MiLog.w(TAG, "ApplicationPolicy is null");
                    }
                }
                else
                {
                    MiLog.w(TAG, "KnoxContainerManager is null");
                }
            } catch (SecurityException e) {
                MiLog.w(TAG, "installApplication - SecurityException: " + e);
            }
        } else {
            MiLog.w(TAG, "Error: KNOX 2.1 required for whitelisting applications");
        }
        response.set("RESPONSE_BOOLEAN", status);
        return PluginMain.createResponse(response);
    }

    /**
     * Installs an APK into a container. On KNOX 2 and later it installs synchronously and then
     * blocks user uninstalls; on KNOX 1.x it issues an install request whose outcome arrives
     * through KnoxActionCallback.
     */
    private String installPackage(KeyValueSet kvs, int containerId) {
        KeyValueSet response = new KeyValueSet();
        String packageName = kvs.get(KnoxContainerParams.PACKAGE_NAME.name());
        String packagePath = kvs.get(KnoxContainerParams.PACKAGE_PATH.name());
        String packageVersion = kvs.get(KnoxContainerParams.PACKAGE_VERSION.name());
        boolean status = false;

        if( SAFEVersion.getKNOXVersion() >= SAFEVersion.KNOX_VERSION_2 )
        {

            try
            {
                KnoxContainerManager kmcm = enterpriseKnoxManager
                                                .getKnoxContainerManager(this.context, containerId);

                if (kmcm != null)
                {
                    ApplicationPolicy appPolicy = kmcm.getApplicationPolicy();
                    if (appPolicy != null)
                    {
                        // The APK is located by PACKAGE_PATH, while the uninstall lock that
                        // follows uses PACKAGE_NAME; the two keys are read separately from kvs.
                        status = appPolicy.installApplication(packagePath, false);

                        // The lock is applied only after a successful install, and
                        // uninstallPackage removes it again before uninstalling.
                        if( status )
                        {
                            // make sure that the user doesn't uninstall the app
                            appPolicy.setApplicationUninstallationDisabled(packageName);
                        }
                    }
                    else
                    {
                        MiLog.w(TAG, "ApplicationPolicy is null");
                    }
                }
                else
                {
                    MiLog.w(TAG, "KnoxContainerManager is null");
                }
            } catch (SecurityException e) {
                    MiLog.w(TAG, "installApplication - SecurityException: " + e);
            }
        }
        else
        {

            try {
                EnterpriseContainerManager containerManager = enterpriseKnoxManager.getEnterpriseContainerManager(containerId);
                if( containerManager != null ) {
                    ContainerApplicationPolicy contAppPolicy = containerManager.getContainerApplicationPolicy();
                    if (contAppPolicy != null) {
                        // Asynchronous on KNOX 1.x: status only reports that the request was
                        // accepted. The callback is given the container name, package name,
                        // version and container ID so it can report the result.
                        status = contAppPolicy.installPackage(
                                packagePath,
                                503,
                                new KnoxActionCallback(context, kvs.get(KnoxContainerParams.NAME.name()), packageName, packageVersion, containerId));
                        MiLog.d(TAG, "Install package command for " + packageName + " is executed....waiting for callback...status = " + status);
                        ApplicationPolicy appPolicy = new EnterpriseDeviceManager(this.context).getApplicationPolicy();
                        if (appPolicy == null) {
                            MiLog.w(TAG, "ApplicationPolicy is null");
                        }
                    } else {
                        MiLog.w(TAG, "ContainerApplicationPolicy is null");
                    }
                } else {
                    MiLog.w(TAG, "EnterpriseContainerManager is null");
                }
            } catch (SecurityException e) {
                MiLog.w(TAG, "installPackage - SecurityException: " + e);
            }

        }

        response.set("RESPONSE_BOOLEAN", status);
        return PluginMain.createResponse(response);
    }

    /**
     * Removes a package from a container. On KNOX 2 and later it uses the container's application
     * policy; on KNOX 1.x it uses the container application policy with a callback. In both cases
     * user uninstall is enabled first.
     */
    private String uninstallPackage(KeyValueSet kvs, int containerId) {
        EnterpriseContainerManager containerManager = enterpriseKnoxManager.getEnterpriseContainerManager(containerId);
        KeyValueSet response = new KeyValueSet();
        String packageName = kvs.get(KnoxContainerParams.PACKAGE_NAME.name());
        boolean status = false;

        try
        {
            if( SAFEVersion.getKNOXVersion() >= SAFEVersion.KNOX_VERSION_2 )
            {

                KnoxContainerManager kmcm = enterpriseKnoxManager
                        .getKnoxContainerManager(this.context, containerId);

                if (kmcm != null)
                {
                    ApplicationPolicy appPolicy = kmcm.getApplicationPolicy();
                    if (appPolicy != null)
                    {
                        // make sure that app is allowed to be uninstalled
                        appPolicy.setApplicationUninstallationEnabled(packageName);

                        // Runs after the uninstall lock set by installPackage has been lifted on
                        // the line above.
                        status = appPolicy.uninstallApplication(packageName, false);
                    }
                    else
                    {
                        MiLog.w(TAG, "ApplicationPolicy is null");
                    }
                }
                else
                {
                    MiLog.w(TAG, "KnoxContainerManager is null");
                }

            }
            else
            {

                // On KNOX 1.x the uninstall lock is lifted through the device-wide application
                // policy, not the container's.
                ApplicationPolicy appPolicy = new EnterpriseDeviceManager(this.context).getApplicationPolicy();
                if( appPolicy != null )
                {
                    // make sure that app is allowed to be uninstalled
                    appPolicy.setApplicationUninstallationEnabled(packageName);
                    String uninstallPkgName = packageName;
                    // Only the name sent to the container policy is shortened; the callback keeps
                    // the full package name as received in kvs.
                    if (uninstallPkgName.startsWith(PACKAGE_PREFIX))
                        uninstallPkgName = uninstallPkgName.substring(PACKAGE_PREFIX.length());
                    // Uses the container manager fetched at the top of the method, which is needed
                    // only on this KNOX 1.x path.
                    status = containerManager.getContainerApplicationPolicy().uninstallPackage(uninstallPkgName,
                            new KnoxActionCallback(context,
                                    kvs.get(KnoxContainerParams.NAME.name()),
                                    packageName,
                                    null,
                                    containerId));
                    MiLog.d(TAG, "Uninstall package command for " + packageName + " is executed....waiting for callback...status = " + status);
                }
                else
                {
                    MiLog.w(TAG, "ApplicationPolicy is null");
                }
            }
        }
        catch( SecurityException e )
        {
            MiLog.w(TAG, "SecurityException: " + e);
        }

        response.set("RESPONSE_BOOLEAN", status);
        return PluginMain.createResponse(response);
    }

    /**
     * The intent is to apply requested password policy to KNOX container.
     */
    private String setContainerPasswordPolicy(KeyValueSet kvs, int containerId)
    {
        String response = null;
        ComponentName deviceAdmin = MiscUtils.getOurDeviceAdmin(this.context);
        // Without the agent's device admin component no policy is applied, and the response is
        // false.
        if (deviceAdmin == null)
        {
            KeyValueSet kvResponse = new KeyValueSet();
            MiLog.e(TAG, "Could not find DeviceAdmin");
            kvResponse.set("RESPONSE_BOOLEAN", false);
            response = PluginMain.createResponse(kvResponse);
        }
        else
        {
            // KNOX 1.x hands the EnterpriseContainerManager to its helper, later versions hand
            // over the KnoxContainerManager; each helper builds the full response string itself.
            if (SAFEVersion.getKNOXVersion() < SAFEVersion.KNOX_VERSION_2)
            {
                EnterpriseContainerManager ecm = enterpriseKnoxManager.getEnterpriseContainerManager(containerId);
                response = KnoxContainerManagerWrapper.handleKnox1PasswordConfig(kvs, ecm, deviceAdmin);
            }
            else // Knox 2.0 and above
            {
                KnoxContainerManager kcm = enterpriseKnoxManager.getKnoxContainerManager(this.context, containerId );
                response = KnoxContainerManagerWrapper.handleKnox2PasswordConfig(kvs, kcm, deviceAdmin);
            }
        }

        return response;
    }

    /**
     * Forces the container user to change password, through the KNOX 1.x container password policy
     * on every KNOX version. The dispatcher has already checked that a manager exists for this ID.
     */
    private String enforcePasswordChange(int containerId) {
        EnterpriseContainerManager containerManager = enterpriseKnoxManager.getEnterpriseContainerManager(containerId);
        KeyValueSet response = new KeyValueSet();
        boolean status = containerManager.getPasswordPolicy().enforcePwdChange();
        MiLog.d(TAG, "enforcePwdChange() = " + status);
        response.set("RESPONSE_BOOLEAN", status);
        return PluginMain.createResponse(response);
    }

    /**
     * Resets the container password through the KNOX 1.x password policy and returns the call's
     * boolean result.
     */
    private String resetPassword(int containerId) {
        EnterpriseContainerManager containerManager = enterpriseKnoxManager.getEnterpriseContainerManager(containerId);
        KeyValueSet response = new KeyValueSet();
        boolean status = containerManager.getPasswordPolicy().resetPassword();
        MiLog.d(TAG, "resetPassword() = " + status);
        response.set("RESPONSE_BOOLEAN", status);
        return PluginMain.createResponse(response);
    }

    /**
     * Locks the container through the KNOX 1.x manager and returns its boolean result.
     */
    private String lockContainer(int containerId) {
        EnterpriseContainerManager containerManager = enterpriseKnoxManager.getEnterpriseContainerManager(containerId);
        KeyValueSet response = new KeyValueSet();
        boolean status = containerManager.lock();
        MiLog.d(TAG, "lock() = " + status);
        response.set("RESPONSE_BOOLEAN", status);
        return PluginMain.createResponse(response);
    }

    /**
     * Unlocks the container through the KNOX 1.x manager and returns its boolean result.
     */
    private String unLockContainer(int containerId) {
        EnterpriseContainerManager containerManager = enterpriseKnoxManager.getEnterpriseContainerManager(containerId);
        KeyValueSet response = new KeyValueSet();
        boolean status = containerManager.unlock();
        MiLog.d(TAG, "unlock() = " + status);
        response.set("RESPONSE_BOOLEAN", status);
        return PluginMain.createResponse(response);
    }

    /**
     * Reports whether the container's active password meets its policy, as RESPONSE_BOOLEAN.
     */
    private String isPasswordSufficient(int containerId) {
        EnterpriseContainerManager containerManager = enterpriseKnoxManager.getEnterpriseContainerManager(containerId);
        KeyValueSet response = new KeyValueSet();
        boolean status = containerManager.getPasswordPolicy().isActivePasswordSufficient();
        MiLog.d(TAG, "isActivePasswordSufficient() = " + status);
        response.set("RESPONSE_BOOLEAN", status);
        return PluginMain.createResponse(response);
    }


    /**
    * Specifies how Browser Policy should be applied to the KNOX container
    */
    private String applyBrowserPolicy(KeyValueSet kvs, int containerId) {
        // The handler's outcome is not reported. The response is an empty key-value set with no
        // RESPONSE_BOOLEAN, built after the handler returns.
        BrowserPolicyHandler.applyBrowserPolicy(context, enterpriseKnoxManager, kvs, containerId);
        KeyValueSet response = new KeyValueSet();
        MiLog.d(TAG, "browser policy applied");
        return PluginMain.createResponse(response);
    }

    /**
     * Specifies how Container Restrictions Policy should be applied
     * @param kvs - key value set used to obtain list of restrictions
     * @param containerId - Knox container id
     * @return plugin response
     */
    private String applyRestrictionsPolicy(KeyValueSet kvs, int containerId) {
        // The KNOX 1.x container manager is passed to the handler on every version; as with the
        // browser policy, the response carries no result flag.
        EnterpriseContainerManager containerManager = enterpriseKnoxManager.getEnterpriseContainerManager(containerId);
        RestrictionsPolicyHandler.applyRestrictionsPolicy(context, containerManager, kvs);
        KeyValueSet response = new KeyValueSet();
        MiLog.d(TAG, "restrictions policy applied");
        return PluginMain.createResponse(response);
    }


    /**
     * Allows or disallows moving apps into the container, depending on whether the agent's own
     * whitelist in that container has entries. KNOX 2.1 or later is required.
     */
    private String toggleSelectAppsToInstallOption(int containerId) {
        boolean status = false;

        if (SAFEVersion.getKNOXVersion() >= SAFEVersion.KNOX_VERSION_2_1) {
            try {
                KnoxContainerManager kmcm = enterpriseKnoxManager.getKnoxContainerManager(context, containerId);
                if (kmcm != null) {
                    ApplicationPolicy appPolicy = kmcm.getApplicationPolicy();
                    if (appPolicy != null) {
                        // The string form of every whitelist is parsed, and only the entries set
                        // by this app's package are kept.
                        String rawWhitelist = appPolicy.getAppPackageNamesAllWhiteLists().toString();
                        String parsedAndDelimitedWhitelist = parseAndDelimiteWhitelist(rawWhitelist, context.getPackageName());

                        RCPPolicy rcpp = kmcm.getRCPPolicy();
                        if (rcpp != null) {
                            // status means the RCP policy was reached, not which way the toggle
                            // went. Moving apps in is allowed when the parsed whitelist is not
                            // empty according to MiscUtils.isEmpty, and disallowed otherwise.
                            status = true;
                            rcpp.allowMoveAppsToContainer(!MiscUtils.isEmpty(parsedAndDelimitedWhitelist));
                        } else {
                            MiLog.w(TAG, "RCPPolicy is null");
                        }
                    } else {
                        MiLog.w(TAG, "ApplicationPolicy is null");
                    }
                } else {
                    MiLog.w(TAG, "KnoxContainerManager is null");
                }
            } catch (SecurityException e) {
                MiLog.w(TAG, "getWhitelist - SecurityException: " + e);
            }
        } else {
            MiLog.w(TAG, "Error: KNOX 2.1 required for whitelisting applications");
        }

        KeyValueSet response = new KeyValueSet();
        response.set("RESPONSE_BOOLEAN", status);
        return PluginMain.createResponse(response);
    }

    /**
     * Returns the agent's own whitelist for the container as a comma-joined string under
     * PACKAGE_NAME, with RESPONSE_BOOLEAN true only when such an entry was found.
     */
    private String getWhitelistPackageList(int containerId) {
        boolean status = false;
        String whitelist = "";
        if( SAFEVersion.getKNOXVersion() >= SAFEVersion.KNOX_VERSION_2_1 )
        {
            try {
                KnoxContainerManager kmcm = enterpriseKnoxManager
                                                    .getKnoxContainerManager(this.context, containerId);

                if (kmcm != null)
                {
                    ApplicationPolicy appPolicy = kmcm.getApplicationPolicy();
                    if (appPolicy != null)
                    {
                        String rawWhitelist = appPolicy.getAppPackageNamesAllWhiteLists().toString();
                        whitelist = parseAndDelimiteWhitelist(rawWhitelist, context.getPackageName());

                        // parseAndDelimiteWhitelist returns null when no entry for this app
                        // exists, so status stays false in that case even though manager and
                        // policy were reached.
                        if (whitelist != null) {
                            status = true;
                        }
                    }
                    else
                    {
                        MiLog.w(TAG, "ApplicationPolicy is null");
                    }
                }
                else
                {
                    MiLog.w(TAG, "KnoxContainerManager is null");
                }
            } catch (SecurityException e) {
                MiLog.w(TAG, "getWhitelist - SecurityException: " + e);
            }
        } else {
            MiLog.w(TAG, "Error: KNOX 2.1 required for whitelisting applications");
        }

        KeyValueSet response = new KeyValueSet();
        response.set(KnoxContainerParams.PACKAGE_NAME.name(), whitelist);
        response.set("RESPONSE_BOOLEAN", status);
        return PluginMain.createResponse(response);
    }

    /*
        Extracts the comma-separated entries of the whitelist set by adminPackageName
        from the string form of the KNOX whitelists, or returns null if none was found.
     */
    protected String parseAndDelimiteWhitelist(String rawWhitelist, String adminPackageName) {
        String parsedAndDelimitedWhitelist = null;
        // The pattern allows any two characters between the admin name and "appControlType: ". The
        // group captures either a non-empty bracketed list, matched lazily up to the first closing
        // bracket, or "[]". The admin name is inserted as it is, not quoted.
        final String regEx = "adminPackageName: " + adminPackageName + "..appControlType: (\\[(.+?)\\]|\\[\\])";
        final Pattern pattern = Pattern.compile(regEx);
        final Matcher matcher = pattern.matcher(rawWhitelist);

        if (matcher.find()) {
            // group(1) is the bracketed whitelist; the brackets are stripped below
            parsedAndDelimitedWhitelist = matcher.group(1)
                                                 .replaceAll(",\\s+", ",")
                                                 .replace("[", "")
                                                 .replace("]", "");
        } else {
            MiLog.e(TAG, "No whitelist was found for " + adminPackageName);
        }
        return parsedAndDelimitedWhitelist;
    }

    /**
     * The intent is to retrieve the active sync id set by Knox EAS agent.
     */
    private String getActiveSyncId(int containerId)
    {
        // Fetches the KNOX manager instance afresh for the KNOX 2 branch; the 1.x branch uses the
        // static field instead.
        EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
        int knoxVer = SAFEVersion.getKNOXVersion();
        ExchangeAccountPolicy eap;
        if( knoxVer >= SAFEVersion.KNOX_VERSION_2 ) {
            KnoxContainerManager kcm = ekm.getKnoxContainerManager( context, containerId );
            eap = kcm.getExchangeAccountPolicy();
            MiLog.d(TAG, "Use Knox 2.0 API for active sync - " + knoxVer );
        } else {
            EnterpriseContainerManager containerManager = enterpriseKnoxManager.getEnterpriseContainerManager(containerId);
            eap = containerManager.getExchangeAccountPolicy();
            MiLog.d(TAG, "Use Knox 1.x API for active sync - " + knoxVer );
        }

        KeyValueSet response = new KeyValueSet();
        // The Exchange device ID is sent as it is under ACTIVE_SYNC_ID; the response has no
        // RESPONSE_BOOLEAN.
        String asid = eap.getDeviceId();
        MiLog.d(TAG, "active sync id retrieved: " + asid);
        response.set(KnoxPluginIPCConstants.ActiveSyncId.ACTIVE_SYNC_ID.name(), asid);
        return PluginMain.createResponse(response);
    }

    /**
     * Returns browser policy settings
     */
    private String getBrowserPolicy(int containerId) {
        KeyValueSet response = new KeyValueSet();
        boolean ok = false;

        BrowserPolicy browserPolicy;

        // Browser policy comes from the KNOX 1.x container manager below KNOX 2 and from the KNOX
        // 2 manager otherwise. A missing manager leaves the policy null and the response false.
        if( SAFEVersion.getKNOXVersion() < SAFEVersion.KNOX_VERSION_2 ) {
            if( enterpriseKnoxManager.getEnterpriseContainerManager(containerId) != null ) {
                browserPolicy = enterpriseKnoxManager.getEnterpriseContainerManager(containerId).getBrowserPolicy();
            }
            else {
                MiLog.w(TAG, "getEnterpriseContainerManager(containerId) is null");
                browserPolicy = null;
            }
        }
        else {
            if( enterpriseKnoxManager.getKnoxContainerManager(context, containerId) != null ) {
                browserPolicy = enterpriseKnoxManager.getKnoxContainerManager(context, containerId).getBrowserPolicy();
            }
            else {
                MiLog.w(TAG, "getKnoxContainerManager(context, containerId) is null");
                browserPolicy = null;
            }
        }

        if (browserPolicy != null) {
            // Five browser settings are copied into the response, each under its BrowserKey name.
            response.set(KnoxPluginIPCConstants.BrowserKey.AUTOFILL.name(), browserPolicy.getAutoFillSetting());
            response.set(KnoxPluginIPCConstants.BrowserKey.COOKIES.name(), browserPolicy.getCookiesSetting());
            response.set(KnoxPluginIPCConstants.BrowserKey.JAVASCRIPT.name(), browserPolicy.getJavaScriptSetting());
            response.set(KnoxPluginIPCConstants.BrowserKey.POPUPS.name(), browserPolicy.getPopupsSetting());
            response.set(KnoxPluginIPCConstants.BrowserKey.SHOW_SECURITY_WARNING.name(), browserPolicy.getForceFraudWarningSetting());

            // The container's policy: SET_BROWSER_POLICY changes it on every KNOX version.
            SmartCardBrowserPolicy smartCardBrowserPolicy = enterpriseKnoxManager.getEnterpriseContainerManager(containerId).getSmartCardBrowserPolicy(context);
            response.set(KnoxPluginIPCConstants.BrowserKey.SMARTCARD_AUTH.name(), smartCardBrowserPolicy.isAuthenticationEnabled());

            ok = true;
        } else {
            MiLog.w(TAG, "browserPolicy is null");
        }
        MiLog.d(TAG, "browser policy retrieved: " + ok);
        response.set("RESPONSE_BOOLEAN", ok);
        return PluginMain.createResponse(response);
    }

    /**
     * This is to get all container Ids from Knox and send to server
     *
     */
    @SuppressWarnings("deprecation")
    private String getALLContainerIds() {
        MiLog.d(TAG, "begin getAllContainerIds ");
        KeyValueSet response = new KeyValueSet();
        String stringIds = "";

        // Uses the static KNOX 1.x call on every version; null from it leaves the ID string empty.
        EnterpriseContainerObject[] containerObjs = EnterpriseContainerManager.getOwnContainers();
        if( containerObjs != null ) {
            MiLog.d(TAG, "getAllContainerIds len = " + containerObjs.length);
            int[] ids = new int[containerObjs.length];
            int index = 0;
            for (EnterpriseContainerObject o : containerObjs) {
                ids[index++] = o.getContainerId();
            }
            // Arrays.toString formats the IDs with brackets and commas, for example IDs 100 and
            // 101 become "[100, 101]" and an empty array becomes "[]".
            stringIds = Arrays.toString(ids);
        }
        response.set(KnoxContainerParams.CONTAINER_IDS.name(), stringIds);
        MiLog.d(TAG, "getAllContainer Ids : " + stringIds);
        return PluginMain.createResponse(response);
    }

    /**
     * This is to enable or disable the fingerprint reader
     *
     */
    private String enableFingerprint(KeyValueSet kvs) {
        KeyValueSet response = new KeyValueSet();
        boolean enable = kvs.getBoolean(KnoxPluginIPCConstants.KnoxParams.ENABLE.name());
        boolean ok = false;

        // Below SAFE 5.1 nothing is changed and the response is false.
        if (SAFEVersion.getSAFEVersion() >= SAFEVersion.SAFE_VERSION_5_1) {
            EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
            PasswordPolicy passwordPolicy = edm.getPasswordPolicy();
            try {
                // ok is the policy call's own result; a SecurityException forces it to false.
                ok = passwordPolicy.setBiometricAuthenticationEnabled(1,
                                                                      enable);
            }
            catch (SecurityException e) {
                MiLog.w(TAG, "SecurityException: " + e);
                ok = false;
            }
        }

        MiLog.d(TAG, "setBiometricAuthenticationEnabled(" + enable + ") result: " + ok);
        response.set("RESPONSE_BOOLEAN", ok);
        return PluginMain.createResponse(response);
    }

    /**
     * This is to reboot the device with the given reason.
     */
    private String reboot(KeyValueSet kvs) {
        KeyValueSet response = new KeyValueSet();
        // The reason comes straight from kvs and is passed to the reboot call unchanged, even when
        // absent.
        String rebootReason = kvs.get(KnoxContainerParams.REBOOT_REASON.name());
        MiLog.i(TAG, "Reboot reason: " + rebootReason);

        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
        PasswordPolicy passwordPolicy = edm.getPasswordPolicy();

        boolean ok = false;
        try {
            // this is to reboot the device with a specific reason.
            passwordPolicy.reboot(rebootReason);
            // true only means reboot returned without a SecurityException.
            ok = true;
        }
        catch (SecurityException e) {
            MiLog.w(TAG, "SecurityException: " + e);
        }

        response.set("RESPONSE_BOOLEAN", ok);
        return PluginMain.createResponse(response);
    }

    /**
     * Activate Knox licence key.
     */
    private String activateKnoxLicense(KeyValueSet kvs) {
        boolean result = false;    

        String license = kvs.get(KnoxContainerParams.LICENSE.name());
        // A missing LICENSE key skips activation and gives false. true means activateLicense
        // returned without throwing; any result it reports later is not read here.
        if (license != null) {
            KnoxEnterpriseLicenseManager licenseManager = KnoxEnterpriseLicenseManager.getInstance(context); 
            try {
                MiLog.d(TAG, "activating");
                licenseManager.activateLicense(license);
                MiLog.d(TAG, "activated");
                result = true;
            }
            catch (Exception e) {
                MiLog.d(TAG, "exception while activating knox license: " + e.toString());
            }            
        }

        KeyValueSet response = new KeyValueSet();
        response.set("RESPONSE_BOOLEAN", result);
        return PluginMain.createResponse(response);
    }


    /**
     * This returns a string of colon-separated SSIDs (blacklisted) from the device.
     * @return response with the blacklisted values, or false if not available
     */
    private String getWifiBlacklist() {
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
        WifiPolicy wifiPolicy = edm.getWifiPolicy();
        List<WifiControlInfo> wifiList;
        try {
            // If the blacklist cannot be read, the response carries an empty SSID string and
            // false, rather than a partial list.
            wifiList = wifiPolicy.getWifiSsidsFromBlackLists();
        }
        catch (SecurityException e) {
            MiLog.w(TAG, "SecurityException in getWifiBlacklist: " + e);
            KeyValueSet response = new KeyValueSet();
            response.set(KnoxContainerParams.SSID_NAMES.name(), "");
            response.set("RESPONSE_BOOLEAN", false);
            return PluginMain.createResponse(response);
        }

        final StringBuilder result = new StringBuilder();
        if (wifiList != null) {
            for (WifiControlInfo controlInfo : wifiList) {
                for (String entry : controlInfo.entries) {
                    // only report entries that this app has set
                    if (context.getPackageName().equals(controlInfo.adminPackageName)) {
                        // Each SSID is XML-escaped and its colons doubled, so a single colon can
                        // serve as the separator. For example entries "a:b" and "c" become
                        // "a::b:c", the form setWifiBlacklist parses.
                        String entryEscaped = MiscUtils.escapeXML(entry).replace(":", "::");
                        result.append((result.length() > 0 ? ":" : "") + entryEscaped);
                    }
                }
            }
        }

        MiLog.d(TAG, "getWifiBlackList: " + result);

        KeyValueSet response = new KeyValueSet();
        response.set(KnoxContainerParams.SSID_NAMES.name(), result.toString());
        // true whenever the read succeeded, including when this app has no blacklisted SSIDs and
        // the string is empty.
        response.set("RESPONSE_BOOLEAN", true);
        return PluginMain.createResponse(response);
    }

    /**
     * Take a colon-separated string of SSIDs and convert it to a list for
     * application as a blacklist via KNOX.
     * @param kvs key-value set coming from the server
     */
    private String setWifiBlacklist(KeyValueSet kvs) {
        //This list comes in and is parsed as a key-value set object and should look like:
        //SSID_NAMES = 'guest:corp:corp2'
        String ssid = kvs.get(KnoxContainerParams.SSID_NAMES.name());
        MiLog.d(TAG, "setWifiBlacklist " + ssid);

        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
        WifiPolicy wifiPolicy = edm.getWifiPolicy();

        //first we clear out all blacklisted SSIDs
        try {
            // The whole existing SSID blacklist is cleared before parsing. A SecurityException
            // here is only logged and the new entries are still added.
            wifiPolicy.clearWifiSsidsFromBlackList();

        }
        catch (SecurityException e) {
            MiLog.w(TAG, "SecurityException in setWifiBlacklist: " + e);
        }

        //then we parse what comes from the server
        //"::" is an escaped ":" and a single ":" is a separator
        //"abc:xyz" -> "abc", "xyz"
        //"ab::c:xyz" -> "ab:c", "xyz"
        //"ab::cx::yz" -> "ab:cx:yz"
        //"ab::c:xyz:abc" -> "ab:c", "xyz", "abc"

        List<String> list = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        final char delimiter = ':';
        // Worked trace for "a:::b": the first two colons form an escape, so the buffer holds "a:".
        // The third colon is followed by "b", so it acts as a separator and stores "a:". The
        // trailing "b" is added after the loop.
        for (int n = 0; n < ssid.length(); n++) {
            final char c = ssid.charAt(n);
            if (c == delimiter) {
                if (n < ssid.length() - 1) {
                    final char cNext = ssid.charAt(n + 1);
                    if (cNext == delimiter) {
                        sb.append(":");
                        n++;
                        continue;
                    }
                }
                //if we failed to match the delimiter, then it's a separator
                list.add(MiscUtils.unescapeXML(sb.toString()));
                sb = new StringBuilder();
                continue;
            }

            sb.append(c);
        }
        if (sb.length() > 0) {
            list.add(MiscUtils.unescapeXML(sb.toString()));
        }

        //then we add them to the Android object
        boolean success = false;
        try {
            success = wifiPolicy.addWifiSsidsToBlackList(list);
        }
        catch (SecurityException e) {
            MiLog.w(TAG, "SecurityException in setWifiBlacklist: " + e);
        }
        MiLog.d(TAG, "setWifiBlacklist response: " + success);

        // Restriction is switched on when at least one entry was parsed and off for an empty list,
        // whatever addWifiSsidsToBlackList returned.
        wifiPolicy.activateWifiSsidRestriction(list.size() > 0);

        KeyValueSet response = new KeyValueSet();
        response.set("RESPONSE_BOOLEAN", success);
        return PluginMain.createResponse(response);
    }

    /**
     * Returns every blacklist entry from all admins, joined with commas. Unlike the Wi-Fi getter,
     * entries are not filtered by the agent's package.
     */
    private String getAppBlacklist() {
        MiLog.d(TAG, "getAppBlacklist");
        boolean success = true;
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
        ApplicationPolicy appPolicy = edm.getApplicationPolicy();
        String result = "";
        try {
            List<AppControlInfo> appList = appPolicy.getAppPackageNamesAllBlackLists();
            List<String> blacklist = getCurrentBlacklist(appList);
            result = TextUtils.join(",", blacklist);
        }
        catch (SecurityException e) {
            MiLog.w(TAG, "SecurityException in getAppBlacklist: " + e);
            success = false;
        }
        MiLog.d(TAG, "getAppBlacklist result: " + result);
        KeyValueSet response = new KeyValueSet();
        response.set(KnoxContainerParams.PACKAGE_NAME.name(), result);
        response.set("RESPONSE_BOOLEAN", success);
        return PluginMain.createResponse(response);
    }

    /**
     * Flattens the entries of each AppControlInfo into one list in order, keeping duplicates. A
     * null input gives an empty list.
     */
    private List<String> getCurrentBlacklist(List<AppControlInfo> appControlInfoList) {
        ArrayList<String> ret = new ArrayList<String>();

        if (appControlInfoList != null) {
            for (AppControlInfo appControlInfo : appControlInfoList) {
                for (String s : appControlInfo.entries) {
                    ret.add(s);
                }
            }
        }
        return ret;
    }

    /**
     * Makes the device blacklist equal to the comma-separated PACKAGE_NAME list. For current [a,
     * b] and desired "b,c", a is enabled and removed, and b and c are disabled and added, with b
     * added again.
     */
    private String setAppBlacklist(KeyValueSet kvs) {
        boolean success = true;
        String appNames = kvs.get(KnoxContainerParams.PACKAGE_NAME.name());
        MiLog.d(TAG, "setAppBlacklist " + appNames);
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
        ApplicationPolicy appPolicy = edm.getApplicationPolicy();
        try {
            List<AppControlInfo> appList = appPolicy.getAppPackageNamesAllBlackLists();
            List<String> currentlyAppliedBlacklist = getCurrentBlacklist(appList);
            // TextUtils.split returns an empty array for an empty string, so an empty request
            // removes every current entry.
            List<String> desiredBlacklist = new ArrayList<String>(Arrays.asList(TextUtils.split(appNames, ",")));
            for (String app : currentlyAppliedBlacklist) {
                if (!desiredBlacklist.contains(app)) {
                    // Entries holding '*' or '?' are patterns, not package names, so only their
                    // blacklist entry is changed and no application is enabled or disabled.
                    if (!app.contains("*") && !app.contains("?")) {
                        MiLog.d(TAG, "enable application " + app);
                        appPolicy.setEnableApplication(app);
                    }
                    appPolicy.removeAppPackageNameFromBlackList(app);
                }
            }
            for (String app : desiredBlacklist) {
                if (!app.contains("*") && !app.contains("?")) {
                    appPolicy.setDisableApplication(app);
                }
                appPolicy.addAppPackageNameToBlackList(app);
            }
        }
        catch (SecurityException e) {
            MiLog.w(TAG, "SecurityException in setAppBlacklist: " + e);
            success = false;
        }
        MiLog.d(TAG, "setAppBlacklist response: " + success);
        KeyValueSet response = new KeyValueSet();
        response.set("RESPONSE_BOOLEAN", success);
        return PluginMain.createResponse(response);
    }

    /**
     * Same flattening as getCurrentBlacklist, applied to whitelists: entries from every admin in
     * order, duplicates kept, and an empty list for null input.
     */
    private List<String> getCurrentWhitelist(List<AppControlInfo> appControlInfoList) {
        ArrayList<String> ret = new ArrayList<String>();

        if (appControlInfoList != null) {
            for (AppControlInfo appControlInfo : appControlInfoList) {
                for (String s : appControlInfo.entries) {
                    ret.add(s);
                }
            }
        }
        return ret;
    }

    /**
     * Returns every whitelist entry from all admins, joined with commas, with RESPONSE_BOOLEAN
     * false only on a SecurityException.
     */
    private String getAppWhitelist() {
        MiLog.d(TAG, "getAppWhitelist");
        boolean success = true;
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
        ApplicationPolicy appPolicy = edm.getApplicationPolicy();
        String result = "";
        try {
            List<AppControlInfo> appList = appPolicy.getAppPackageNamesAllWhiteLists();
            List<String> whitelist = getCurrentWhitelist(appList);
            result = TextUtils.join(",", whitelist);
        }
        catch (SecurityException e) {
            MiLog.w(TAG, "SecurityException in getAppWhitelist: " + e);
            success = false;
        }
        MiLog.d(TAG, "getAppWhitelist result: " + result);
        KeyValueSet response = new KeyValueSet();
        response.set(KnoxContainerParams.PACKAGE_NAME.name(), result);
        response.set("RESPONSE_BOOLEAN", success);
        return PluginMain.createResponse(response);
    }

    /**
     * Replaces the device whitelist with the comma-separated PACKAGE_NAME list. It removes every
     * current entry, then adds each requested one and re-enables matching disabled apps.
     */
    private String setAppWhitelist(KeyValueSet kvs) {
        boolean success = true;
        String appNames = kvs.get(KnoxContainerParams.PACKAGE_NAME.name());
        MiLog.d(TAG, "setAppWhitelist " + appNames);
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
        ApplicationPolicy appPolicy = edm.getApplicationPolicy();
        // This is to clear the whitelist.  addAppPackageNameToWhiteList(...) doesn't work
        // if there's already a list of some kind.
        try {
            List<AppControlInfo> appList = appPolicy.getAppPackageNamesAllWhiteLists();
            List<String> whitelist = getCurrentWhitelist(appList);

            for (String app : whitelist) {
                MiLog.d(TAG, "removing from whitelist: " + app);
                appPolicy.removeAppPackageNameFromWhiteList(app);
            }
        }
        catch (SecurityException e) {
            // A failure while clearing is logged but leaves success unchanged; only the add loop
            // can set it to false.
            MiLog.w(TAG, "SecurityException in setAppWhitelist: " + e);
        }

        try {
            String[] packages = TextUtils.split(appNames, ",");
            for (String app : packages) {
                MiLog.d(TAG, "Whitelisting application " + app);
                appPolicy.addAppPackageNameToWhiteList(app);
				// Runs once per added package, so each pass re-enables disabled apps that match
				// the whitelist as built so far.
				enableWhiteListedApps();
            }
        }
        catch (SecurityException e) {
            MiLog.w(TAG, "SecurityException in setAppWhitelist: " + e);
            success = false;
        }
        MiLog.d(TAG, "setAppWhitelist response: " + success);
        KeyValueSet response = new KeyValueSet();
        response.set("RESPONSE_BOOLEAN", success);
        return PluginMain.createResponse(response);
    }
	/**
	 * Walks every installed application ID and re-enables those that are disabled and match a
	 * whitelist entry; enabled apps and non-matching ones are left alone.
	 */
	private void enableWhiteListedApps() {
		// getInstalledApplicationsIDList will get all installed apps
		// so needed to iterate through each one and check if it is whitelisted and disabled.
		// if so enable it.
		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
        ApplicationPolicy appPolicy = edm.getApplicationPolicy();
		String[] currentlyInstalledApps = appPolicy.getInstalledApplicationsIDList();
		for (String appUnderQuestion : currentlyInstalledApps) {
			// if the app is disabled and whitelisted then enable.
			if (!appPolicy.getApplicationStateEnabled(appUnderQuestion)) {
				// The disabled-state check comes first, so the whitelist is read and matched only
				// for apps that are currently disabled.
				if (isPackageWhitelisted(appUnderQuestion, appPolicy)) {
					appPolicy.setEnableApplication(appUnderQuestion);
				}
			}
		}
	}
	
	/**
	 * Each whitelist entry is compiled as a Java regex and must match the whole package name, so
	 * plain names work as exact matches. For example, "com.a" matches "com.a" but not "com.a.b". An
	 * entry that is no valid regex, such as "*", is read as a Knox wildcard.
	 * The whitelist is read again for every package asked about.
	 */
	private boolean isPackageWhitelisted(String packageUnderQuestion, ApplicationPolicy appPolicy) {
		boolean whitelisted = false;
		// regular packagenames will match what is in the list
		// however if it is regex pattern then it is different.
		List<String> whitelistedApps = getCurrentWhitelist(appPolicy.getAppPackageNamesAllWhiteLists());
		for (String app : whitelistedApps) {
			Pattern pattern;
			try {
				pattern = Pattern.compile(app);
			} catch (PatternSyntaxException e) {
				// Not a regex but a Knox wildcard such as "*": '*' stands for any run, '?' for one character.
				pattern = Pattern.compile(Pattern.quote(app).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"));
			}
			Matcher matcher = pattern.matcher(packageUnderQuestion);
			// matches() requires the whole package name to match; the first matching entry ends
			// the loop.
			if (matcher.matches()) {
				whitelisted = true;
				break;
			}
		}

		return whitelisted;
	}
	
    /**
     * Starts a background root check and answers at once. The real result arrives later as a
     * broadcast Bundle whose "type" is CHECK_DEVICE_INVENTORY and whose "response" is the rooted
     * flag.
     */
    private String checkDeviceInventory() {
        if (SAFEVersion.getSAFEVersion() >= SAFEVersion.SAFE_VERSION_3) {
            // A request arriving while a check thread is running starts nothing; it relies on the
            // broadcast from the thread already running.
            if (!rootCheckInProgress) {
                rootCheckInProgress = true;
                new Thread() {
                    @Override
                    public void run() {
                        EnterpriseDeviceManager edm =
                                (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
                        DeviceInventory deviceInventoryPolicy = edm.getDeviceInventory();
                        try {
                            boolean result = deviceInventoryPolicy.isDeviceRooted();
                            Bundle message = new Bundle();
                            message.putString("type", KnoxCommands.CHECK_DEVICE_INVENTORY.name());
                            message.putBoolean("response", result);
                            // Only a successful check is broadcast; after a SecurityException
                            // nothing is sent.
                            MiscUtils.broadcastMessage(context, message);
                        }
                        catch (SecurityException e) {
                            MiLog.w(TAG, "" + e);
                        }
                        // Cleared after the catch as well, so a failed check does not block later
                        // requests.
                        rootCheckInProgress = false;
                    }
                }.start();
            }
        }

        // The response is always true and only acknowledges the request, also when the SAFE
        // version is too low and no check runs.
        KeyValueSet response = new KeyValueSet();
        response.set("RESPONSE_BOOLEAN", true);
        return PluginMain.createResponse(response);
    }
    /*
     Attestation usage:
     1. Bind to the Attestation Service:

     context.bindService(new Intent("com.sec.enterprise.knox.intent.action.BIND_KNOX_ATTESTATION_SERVICE"),
     servConn, Context.BIND_AUTO_CREATE);

     where servConn is a ServiceConnection object which listens for the connection changes.

     2. On connecting with the Attestation Service a Binder object is received in onServiceConnected().
     It is converted into an IAttestation object with IAttestation.Stub.asInterface(), which is used
     for calling Attestation methods.
     */
    private String startAttestation(KeyValueSet kvs) {
        boolean ok = false;
        // try to bind if necessary
        if (this.binderToAttestationService == null) {
            tryToBindToAttestationService();
        }
        // check if we bound OK. If so, do the nonce with the attestation service
        if (this.binderToAttestationService != null) {
            IAttestation attestation = IAttestation.Stub.asInterface(binderToAttestationService);
            try {
                MiLog.i(TAG, "startAttestation");
                // The nonce from kvs is passed as it is. A true response says only that
                // startAttestation_nonce returned without throwing.
                attestation.startAttestation_nonce(kvs.get(KnoxPluginIPCConstants.AttestationNonce.NONCE.name()));
                ok = true;
            } catch (Exception e) {
                MiLog.w(TAG, "Exception during attestation: " + e);
            }
        } else {
            // Reached when binding failed, or when the connection did not arrive within the wait;
            // a late connection makes the next request succeed without a new bind.
            MiLog.w(TAG, "No Attestation - binder = null");
        }

        KeyValueSet response = new KeyValueSet();
        response.set("RESPONSE_BOOLEAN", ok);
        return PluginMain.createResponse(response);
    }

    /**
     * Runs inside synchronized(this) because wait() requires holding the monitor. wait releases
     * it, so onServiceConnected can enter its own synchronized block and call notifyAll.
     */
    private void tryToBindToAttestationService() {
        synchronized (this) {
            try {
                MiLog.i(TAG, "Try to BIND_KNOX_ATTESTATION_SERVICE");
                boolean ok = this.context.bindService(
                        new Intent("com.sec.enterprise.knox.intent.action.BIND_KNOX_ATTESTATION_SERVICE"),
                        this,
                        Context.BIND_AUTO_CREATE);

                MiLog.i(TAG, "BIND_KNOX_ATTESTATION_SERVICE: " + ok);

                // When bindService returns false nothing will connect, so the wait is skipped. A
                // timeout or an early wake-up just returns, and startAttestation then checks the
                // binder itself.
                if (ok)
                    // wait until onServiceConnected() notifies or the timeout expires
                    this.wait(ATTESTATION_BIND_WAIT_TIME_IN_MILLISECS);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and is only logged; the caller sees a null
                // binder unless the connection had already arrived.
                MiLog.w(TAG, "Interrupted wait for BIND_KNOX_ATTESTATION_SERVICE");
            }
        }
    }

    private String enableTimaKeyStore(KeyValueSet kvs) {
         boolean enable = kvs.getBoolean(KnoxPluginIPCConstants.KnoxParams.ENABLE.name());
         boolean success = false;

         try {
             EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
             TimaKeystore ks = ekm.getTimaKeystorePolicy(context);
             boolean isEnabled = ks.isTimaKeystoreEnabled();
             MiLog.d(TAG, "TIMA - isEnabled: " + isEnabled);
             // The keystore is changed only when the requested state differs from the current one;
             // a matching state counts as success without a call.
             if (enable != isEnabled) {
                 success = ks.enableTimaKeystore(enable);
                 MiLog.d(TAG, "TIMA - result: " + success);
             } else {
                 success = true;
             }
         }
         catch (SecurityException e) {
            MiLog.w(TAG, "SecurityException in enableTIMAKeyStore" + e);
         }

        KeyValueSet response = new KeyValueSet();
        response.set("RESPONSE_BOOLEAN", success);
        return PluginMain.createResponse(response);
    }
 
    /**
     * Reports the current TIMA keystore state as RESPONSE_BOOLEAN; kvs is not read.
     */
    private String isTimaKeyStoreEnabled(KeyValueSet kvs) {
    // get state of knox tima keystore
    EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
    TimaKeystore ks = ekm.getTimaKeystorePolicy(context);
    boolean status = ks.isTimaKeystoreEnabled();
    KeyValueSet response = new KeyValueSet();
    response.set("RESPONSE_BOOLEAN", status);
     return PluginMain.createResponse(response);
  }

     @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        MiLog.i(TAG, "Attestation onServiceConnected: " + name.getPackageName());
        // The binder is stored before the monitor is entered, so a thread woken by notifyAll finds
        // it already set.
        this.binderToAttestationService = service;
        synchronized (this) {
            this.notifyAll();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        MiLog.i(TAG, "Attestation onServiceDisconnected: " + name.getPackageName());
        // Clearing the binder makes the next startAttestation bind again before it sends a nonce.
        this.binderToAttestationService = null;
    }
}
