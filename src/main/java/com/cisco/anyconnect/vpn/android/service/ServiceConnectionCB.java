/*
 * Base callback for binding to a VPN service that keeps the given Context and uses it for user
 * feedback. Subclasses must implement OnServiceConnected, while the disconnect hooks do nothing by
 * default.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.elrero.agent.samsung.R;

public abstract class ServiceConnectionCB
{
    private Context mParent = null;

    public ServiceConnectionCB(Context parent) {
        mParent = parent;
    }

    public void OnBindTimeout() {
        // A non-Activity context, or null, skips the dialog, so a bind timeout is silently ignored
        // there.
        if (!(mParent instanceof Activity))
            return;

        new AlertDialog.Builder(mParent)
        .setTitle(mParent.getString(R.string.device_admin_disable_warning))
        .setMessage("Failed to bind to VpnService")
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            // Pressing OK finishes the hosting Activity.
            public void onClick(DialogInterface dialog, int whichButton) {
                ((Activity)mParent).finish();
            }})
        .show();
    }

    public void OnServiceWillDisconnect(IVpnService svc, boolean isForcedShutdown, String shutdownMsg) {
        // OVERRIDE IF NEEDED. Default implementation is a NO-OP.
    }

    public abstract void OnServiceConnected(IVpnService svc);

    public void OnServiceDisconnected() {
      // Default implementation is a NO-OP
    }

    public void ShowConnectingMessage() {
        Toast.makeText(mParent, "Connecting to VPN Service. Please Wait...", Toast.LENGTH_SHORT).show();
    }

    /**
     * Package-private, so only code in this package can reach the stored context.
     */
    Context GetContext() { return mParent; }
}
