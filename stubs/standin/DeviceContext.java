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

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class DeviceContext extends ContextWrapper {

    private static final String ACTION_BIND_ATTESTATION =
            "com.sec.enterprise.knox.intent.action.BIND_KNOX_ATTESTATION_SERVICE";
    /** The attestation service's result broadcast and its blob. */
    private static final String ACTION_ATTESTATION_RESULT =
            "com.sec.enterprise.knox.intent.action.KNOX_ATTESTATION_RESULT";
    private static final String EXTRA_ATTESTATION_DATA =
            "com.sec.enterprise.knox.intent.extra.ATTESTATION_DATA";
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
     * Measures the device and broadcasts the result blob: exit code, message, version, then the
     * data sections (type, length, data) with the verdict ("Yes" for a device that is not rooted)
     * and the nonce. The stand-in device has no TrustZone key, so the blob carries no signature.
     */
    private final class AttestationService extends IAttestation.Stub {

        @Override
        public void startAttestation_nonce(String nonce) {
            boolean rooted = new EnterpriseDeviceManager(DeviceContext.this).getDeviceInventory()
                    .isDeviceRooted();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            try {
                DataOutputStream sections = new DataOutputStream(data);
                String verdict = rooted ? "No" : "Yes";
                section(sections, 0x02, verdict.getBytes(StandardCharsets.US_ASCII));
                section(sections, 0x03, nonce.getBytes(StandardCharsets.US_ASCII));
                DataOutputStream out = new DataOutputStream(blob);
                out.writeByte(0);
                out.writeByte("Success".length());
                out.writeBytes("Success");
                out.writeByte(1);
                out.writeShort(data.size());
                data.writeTo(out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            sendBroadcast(new Intent(ACTION_ATTESTATION_RESULT)
                    .putExtra(EXTRA_ATTESTATION_DATA, blob.toByteArray()));
        }

        private void section(DataOutputStream out, int type, byte[] bytes) throws IOException {
            out.writeByte(type);
            out.writeShort(bytes.length);
            out.write(bytes);
        }
    }
}
