/*
 * Serves as the plugin entry point: it turns XML command strings into XML responses. init must run
 * first, because it stores the context and creates the MDMAgentService that the command handlers,
 * killLegacyAgent and doShutdown rely on. doCommand clears the log, parses the XML into a
 * KeyValueSet, dispatches on its "type" value, and turns any exception into an error response.
 * Every response is a "response" XML element carrying the current log under "log".
 */
package com.elrero.samsungplugin;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.license.EnterpriseLicenseManager;
import android.content.Context;
import android.content.Intent;

import com.garravel.android.aidl.MDMAgentService;
import com.elrero.agent.common.MiLog;
import com.elrero.agent.common.MiscUtils;
import com.elrero.agent.common.SAFEVersion;
import com.elrero.commonmirror.KeyValueSet;
import com.elrero.commonmirror.ServiceResponse;
import com.elrero.kiosk.KioskWrapper;
import com.elrero.knox.KnoxWrapper;
import com.elrero.samsungpluginmirror.CertificateHandler;

public class PluginMain {

    private static final String TAG = "PluginMain";

    /**
     * Set by init. Handed to the kiosk and Knox wrappers and used for license activation and
     * starting the legacy agent service.
     */
    public Context           ctx;
    MDMAgentService          service ;

    /**
     * Returns false if SAFEVersion setup or service creation throws. ctx may already be assigned
     * by then, but service may be unusable.
     */
    public boolean init ( Context context ) {
        try {
            this.ctx = context;
            SAFEVersion.init(this.ctx);

            service = new MDMAgentService();
            service.init(ctx);
        } catch ( Exception e ) {
            MiLog.stacktrace(TAG, e);
            return false;
        }
        return true;
    }

    /**
     * The log is cleared at the start of each command, so the "log" field in the response covers
     * only this command.
     */
    public String doCommand ( String commandXML ) {
        MiLog.clearLog();
        String response;
        try {
            response = executeCommand(commandXML);
        } catch ( Exception e ) {
            MiLog.stacktrace(TAG, e);
            response = errorResponse("Exception during command dispatch: " + e.toString());
        }
        return response;
    }

    private String executeCommand(String commandXML) {
        String response;
        // A null parse result and a missing "type" each return an error at once, before any
        // dispatch.
        KeyValueSet kvs = KeyValueSet.create(commandXML);
        if ( kvs == null )
            return errorResponse("Unable to parse XML");
        String command = kvs.get("type");
        if ( command == null )
            return errorResponse("No command type given");

        if ( command.equals("COMMAND_DOCOMMAND")) {
            String commandText = kvs.get("TAG_COMMANDTEXT");
            if (commandText == null) {
                response = errorResponse("missing TAG_COMMANDTEXT");
            } else {
                // This uses the instance createResponse, which converts the agent service's
                // ServiceResponse and handles a null result.
                response = createResponse(service.doCommand(commandText));
            }
        } else if ( command.equals("COMMAND_KILL_LEGACY_AGENT")) {
            response = killLegacyAgent();
        } else if ( command.equals("COMMAND_ACTIVATE_LICENSE")) {
            response = activateLicense(kvs);
        } else if ( command.equals("COMMAND_CERTIFICATE_MANAGEMENT")) {
            MiLog.d(TAG, "Received certificate action in plugin.");
            response = CertificateHandler.handleMessage(kvs, service);
        } else if ( command.equals("COMMAND_KIOSK")) {
            // create kiosk wrapper and delegate to correct method.
            KioskWrapper kioskWrapper = KioskWrapper.getInstance(ctx);
            response = kioskWrapper.processKioskAction(kvs, kvs.get("KIOSK_PARAMS"));
        } else if ( command.equals("COMMAND_KNOX")) {
            KnoxWrapper knoxWrapper = KnoxWrapper.getInstance(ctx);
            response = knoxWrapper.handleKnoxConfiguration(kvs);
        } else {
            response = errorResponse("Unknown command");
        }

        return response;
    }

    private String activateLicense(KeyValueSet kvs) {
        String response;
        // On devices below SAFE version 4, no activation happens, yet an empty success response is
        // returned rather than an error.
        if ( SAFEVersion.getSAFEVersion() < SAFEVersion.SAFE_VERSION_4 ) {
            MiLog.d(TAG, "Pre-MDM4 device. Ignoring license activation");
            response = createResponse(new KeyValueSet());
        } else {
            MiLog.d(TAG, "MDM4+ device. activating");
            String license = kvs.get("TAG_LICENSE");
            if ( !MiscUtils.isEmpty(license)) {
                EnterpriseLicenseManager elm = EnterpriseLicenseManager.getInstance(ctx);
                // Activate the license key
                elm.activateLicense(license);
                response = createResponse(new KeyValueSet());
            } else {
                response = errorResponse("No TAG_LICENSE field specified");
            }
        }
        return response;
    }

    /**
     * Sends the legacy agent a retire request, waits briefly, then uninstalls its package through
     * the EDM application policy. The wait sits between the request and the uninstall, and its log
     * text ties it to letting the agent's device admin disappear. Only the uninstall result
     * decides success or error.
     */
    private String killLegacyAgent() {
        final String LEGACY_PACKAGE = "com.elrero.agent.samsung";
        MiLog.d(TAG,"killLegacyAgent top");
        Intent intent = new Intent("com.elrero.agent.samsung.configuration");
        intent.setPackage(LEGACY_PACKAGE); // service intents must be explicit since Android 5.0
        intent.putExtra("retire", true);
        MiLog.d(TAG,"About to fire off intent");
        try {
            ctx.startService(intent);
            MiLog.d(TAG,"fired off intent");
        } catch ( Exception e) {
            MiLog.d(TAG,"Exception trying to launch activity: " + e);
        }

        MiLog.d(TAG,"spinning to let devadmin disappear");

        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            MiLog.d(TAG,"exception during wait: " + e);
        }
        EnterpriseDeviceManager edm = service.getEDM();
        ApplicationPolicy ap = edm.getApplicationPolicy();
        String response;
        MiLog.d(TAG,"attempting to kill " + LEGACY_PACKAGE);
        boolean result = ap.uninstallApplication(LEGACY_PACKAGE, false);

        if ( result ) {
            MiLog.d(TAG,"success");
            response =  createResponse(new KeyValueSet());
        } else {
            MiLog.d(TAG,"failure");
            response = errorResponse( "Unable to remove legacy client" );
        }
        return response;
    }

    public void doShutdown() {
        service.onDestroy();
    }

    /**
     * A null result from toXML falls back to a fixed XML string, so callers always receive some
     * error response.
     */
    public static String errorResponse ( String msg ) {
        String resp = KeyValueSet.createDirect("error", msg, "log", MiLog.getLog()).toXML("response");
        if ( resp == null ) {
            resp = "<response><error>Unable to make error response</error></response>";
        }
        return resp;
    }

    /**
     * The input is copied into a new KeyValueSet before "log" is set, and any existing "log" key
     * is overwritten. No fallback is applied here, so the return value is exactly what toXML
     * gives.
     */
    public static String createResponse(KeyValueSet response) {
        KeyValueSet         kvs = new KeyValueSet(response);
        kvs.set("log",    MiLog.getLog());
        return kvs.toXML("response");

    }
    /**
     * There are three error paths: a null response, a failed toKVS conversion, and a null XML
     * result. Each is reported through errorResponse, so this method never returns null.
     */
    public String createResponse(ServiceResponse response) {
        String resp;
        if ( response == null ) {
            resp = errorResponse("ServiceResponse is null");
        } else {
            KeyValueSet respKVS = new KeyValueSet();
            if (!response.toKVS(respKVS)) {
                resp = errorResponse("Unable to create KVS from ServiceResponse");
            } else {
                respKVS.set("log", MiLog.getLog());
                resp = respKVS.toXML("response");
                if (resp == null) {
                    resp = errorResponse("Operation successful, but unable to create response");
                }
            }
        }
        return resp;
    }

}
