/*
 * Relays status callbacks from the Knox enterprise container API to the rest of the agent as
 * broadcasts. When Knox calls updateStatus, the result Bundle is copied and tagged with a command
 * type chosen from the action code, a status string, the container name and a resolved container
 * id, then passed to MiscUtils.broadcastMessage. The package name, version and fallback id come
 * from the constructor and are added only where the action code needs them.
 */
package com.elrero.knox;

import android.content.Context;
import android.os.Bundle;

import com.elrero.agent.common.MiscUtils;
import com.elrero.samsungpluginmirror.KnoxPluginIPCConstants;
import com.sec.enterprise.knox.EnterpriseContainerCallback;

public class KnoxActionCallback extends EnterpriseContainerCallback {
    /**
     * Holds a reference to  the current context
     **/
    private Context context = null;

    /**
     * Holds a reference to the container name
     **/
    private String containerName = null;

    /**
     * Holds a reference to the package name
     **/
    private String packageName = null;

    /**
     * Holds a reference to the package version
     **/
    private String packageVersion = null;

    /**
     * Fallback id, used only when the callback Bundle carries neither "containerid" nor "cid"; 0
     * means no id was supplied.
     */
    private int containerId = 0;

    /**
     * Leaves packageName and packageVersion null and containerId 0, so package-related codes would
     * broadcast null package fields and an id of 0 unless Knox supplies one.
     */
    public KnoxActionCallback(Context context, String containerName) {
        this.context = context;
        this.containerName = containerName;
    }

    /**
     * Used when the callback tracks a package operation, so install and uninstall results can
     * report which package and container they concern.
     */
    public KnoxActionCallback(Context context, String containerName, String packageName, String packageVersion,int containerId) {
        this.context = context;
        this.containerName = containerName;
        this.packageName = packageName;
        this.packageVersion = packageVersion;
        this.containerId = containerId;
    }
    /**
     * Callback method that receives all the types of status of KNOX
     *
     * @param actionCode
     * @param result - contains KNOX container related params
     */
    @Override
    public void updateStatus(int actionCode, Bundle result) {
        int cid = 0;
        // Works on a copy so the Bundle Knox passed in is not modified; keys from result that
        // share a name with the later puts are overwritten by them.
        Bundle intentExtras = new Bundle();
        intentExtras.putAll(result);
        intentExtras.putString("type", "COMMAND_KNOX");
        // Bundle.getInt returns 0 for a missing key, so 0 is treated as absent. For example, a
        // result with "cid"=3 and no "containerid" yields 3, while a result with neither key falls
        // back to this.containerId.
        cid = result.getInt("containerid");
        if (cid == 0) {
            cid = result.getInt("cid");
        }
        if (cid == 0) {
            cid = this.containerId;
        }

        // Status text is derived from the same action code by KnoxContainerManagerWrapper, so it
        // is present for every code, including unknown ones.
        intentExtras.putString(KnoxPluginIPCConstants.KnoxContainerParams.STATUS.name(), KnoxContainerManagerWrapper.knoxStatusToString(actionCode));
        intentExtras.putString(KnoxPluginIPCConstants.KnoxContainerParams.NAME.name(), this.containerName);
        // Map KNOX callback status codes to plugin command types
        switch (actionCode) {
            case 1001:
                intentExtras.putString("KNOX_COMMAND_TYPE",KnoxPluginIPCConstants.KnoxCommands.CONTAINER_SETUP_SUCCESS.name());
                break;

            case 1002:
                intentExtras.putString("KNOX_COMMAND_TYPE",KnoxPluginIPCConstants.KnoxCommands.CONTAINER_SETUP_FAILURE.name());
                break;

            case 1003:
                intentExtras.putString("KNOX_COMMAND_TYPE",KnoxPluginIPCConstants.KnoxCommands.CONTAINER_REMOVED.name());
                break;

            case 1005:
                intentExtras.putString("KNOX_COMMAND_TYPE",KnoxPluginIPCConstants.KnoxCommands.CONTAINER_REMOVE_UNMOUNT_FAILURE.name());
                break;

            // Install results report both the package name and the version given to the
            // constructor.
            case 1006:
                intentExtras.putString("KNOX_COMMAND_TYPE",KnoxPluginIPCConstants.KnoxCommands.CONTAINER_PACKAGE_INSTALL_SUCCESS.name());
                intentExtras.putString(KnoxPluginIPCConstants.KnoxContainerParams.PACKAGE_NAME.name(), this.packageName);
                intentExtras.putString(KnoxPluginIPCConstants.KnoxContainerParams.PACKAGE_VERSION.name(), this.packageVersion);
                break;

            case 1007:
                intentExtras.putString("KNOX_COMMAND_TYPE",KnoxPluginIPCConstants.KnoxCommands.CONTAINER_PACKAGE_INSTALL_FAILURE.name());
                intentExtras.putString(KnoxPluginIPCConstants.KnoxContainerParams.PACKAGE_NAME.name(), this.packageName);
                intentExtras.putString(KnoxPluginIPCConstants.KnoxContainerParams.PACKAGE_VERSION.name(), this.packageVersion);
                break;

            // Uninstall results report only the package name, without the version.
            case 1008:
                intentExtras.putString("KNOX_COMMAND_TYPE",KnoxPluginIPCConstants.KnoxCommands.CONTAINER_PACKAGE_UNINSTALL_SUCCESS.name());
                intentExtras.putString(KnoxPluginIPCConstants.KnoxContainerParams.PACKAGE_NAME.name(), this.packageName);
                break;

            case 1009:
                intentExtras.putString("KNOX_COMMAND_TYPE",KnoxPluginIPCConstants.KnoxCommands.CONTAINER_PACKAGE_UNINSTALL_FAILURE.name());
                intentExtras.putString(KnoxPluginIPCConstants.KnoxContainerParams.PACKAGE_NAME.name(), this.packageName);
                break;
            case 1010:
                intentExtras.putString("KNOX_COMMAND_TYPE",KnoxPluginIPCConstants.KnoxCommands.CONTAINER_MOUNT_STATUS.name());
                break;
            // This code returns instead of breaking, so the tagged Bundle is discarded and no
            // broadcast is sent.
            case 1011:
                intentExtras.putString("KNOX_COMMAND_TYPE",KnoxPluginIPCConstants.KnoxCommands.CONTAINER_PACKAGE_INFORMATION.name());
                return;
            case 1012:
                intentExtras.putString("KNOX_COMMAND_TYPE",KnoxPluginIPCConstants.KnoxCommands.CONTAINER_CHANGE_PWD_SUCCESSFUL.name());
                break;
            case 1013:
                intentExtras.putString("KNOX_COMMAND_TYPE",KnoxPluginIPCConstants.KnoxCommands.CONTAINER_CHANGE_PWD_FAILED.name());
                break;
            case 1014:
                intentExtras.putString("KNOX_COMMAND_TYPE",KnoxPluginIPCConstants.KnoxCommands.CONTAINER_VERIFY_PWD_SUCCESSFUL.name());
                break;
            case 1015:
                intentExtras.putString("KNOX_COMMAND_TYPE",KnoxPluginIPCConstants.KnoxCommands.CONTAINER_VERIFY_PWD_FAILED.name());
                break;
            case 1016:
                intentExtras.putString("KNOX_COMMAND_TYPE",KnoxPluginIPCConstants.KnoxCommands.CONTAINER_CANCELLED.name());
                break;
            // Unknown codes are still broadcast, with the raw value under "code" so receivers can
            // see what Knox sent.
            default:
                intentExtras.putString("KNOX_COMMAND_TYPE","UNEXPECTED CALLBACK CODE");
                intentExtras.putInt("code",actionCode);
                break;
        }

        // Set after the switch so that every code that reaches the broadcast carries the resolved
        // id.
        intentExtras.putInt(KnoxPluginIPCConstants.KnoxContainerParams.ID.name(), cid);
        // Sends the assembled Bundle through MiscUtils using the context supplied at construction.
        MiscUtils.broadcastMessage(context, intentExtras);
    }
}
