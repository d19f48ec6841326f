/*
 * Stands in for what Samsung's device firmware adds to every app's Context: the
 * "enterprise_policy" system service (the device's EnterpriseDeviceManager) and the Knox services
 * that apps bind to. The agent hands this to PluginMain.init in place of its own Context.
 */
package standin;

import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import com.sec.enterprise.knox.IAttestation;

public class DeviceContext extends ContextWrapper {

    private static final String ACTION_BIND_ATTESTATION =
            "com.sec.enterprise.knox.intent.action.BIND_KNOX_ATTESTATION_SERVICE";
    /** The attestation service's result broadcast. */
    private static final String ACTION_ATTESTATION_RESULT =
            "com.sec.enterprise.knox.intent.action.KNOX_ATTESTATION_RESULT";
    private static final ComponentName ATTESTATION_SERVICE = new ComponentName(
            "com.sec.enterprise.knox.attestation",
            "com.sec.enterprise.knox.attestation.AttestationService");

    public DeviceContext(Context base) {
        super(base);
    }

    @Override
    public Object getSystemService(String name) {
        if ("enterprise_policy".equals(name)) {
            return new EnterpriseDeviceManager(this);
        }
        return super.getSystemService(name);
    }

    /**
     * Answers the bind to the Knox attestation service itself (its implicit intent is one that
     * Android now refuses): like Android, it connects on the main thread.
     */
    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        if (ACTION_BIND_ATTESTATION.equals(service.getAction())) {
            AttestationService binder = new AttestationService();
            new Handler(Looper.getMainLooper())
                    .post(() -> conn.onServiceConnected(ATTESTATION_SERVICE, binder));
            return true;
        }
        return super.bindService(service, conn, flags);
    }

    /**
     * Measures the device and broadcasts its verdict for the nonce. The stand-in device has no
     * TrustZone key, so the result is not signed.
     */
    private final class AttestationService extends IAttestation.Stub {

        @Override
        public void startAttestation_nonce(String nonce) {
            boolean rooted = new EnterpriseDeviceManager(DeviceContext.this).getDeviceInventory()
                    .isDeviceRooted();
            sendBroadcast(new Intent(ACTION_ATTESTATION_RESULT)
                    .putExtra("nonce", nonce)
                    .putExtra("rooted", rooted));
        }
    }
}
