package com.elrero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.elrero.commonmirror.KeyValueSet;
import com.elrero.example.PluginHost;
import com.elrero.samsungplugin.PluginMain;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** Does the agent app's part for the tests: starts the plug-in and sends it commands. */
public final class PluginTestSupport {

    /** A PKCS#12 bundle (password P12_PASSWORD, key entry "k": an EC key, self-signed CN=t), made with keytool. */
    public static final String P12 = ""
            + "MIIDxgIBAzCCA3AGCSqGSIb3DQEHAaCCA2EEggNdMIIDWTCCASAGCSqGSIb3DQEHAaCCAREEggENMIIBCTCCAQUGCyqGSIb3"
            + "DQEMCgECoIG9MIG6MGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBRouPQM2xe+d/4uiHSXDV0GSCMMbAICJxACASAw"
            + "DAYIKoZIhvcNAgkFADAdBglghkgBZQMEASoEEDULiKslnGJnAs4gAzmYeBAEULXoDVds1QuPBjtehLOxTqzB0Hw1858wEvLh"
            + "OLe7Ax81HSxMPTZSdKI9iyoSnWbFQnZqTLyazhk/Dv7oYSrqdGiGGeaIv82YTPRQ7/qLWHZTMTYwEQYJKoZIhvcNAQkUMQQe"
            + "AgBrMCEGCSqGSIb3DQEJFTEUBBJUaW1lIDE3OTc1NTA0MDI4MzYwggIxBgkqhkiG9w0BBwagggIiMIICHgIBADCCAhcGCSqG"
            + "SIb3DQEHATBmBgkqhkiG9w0BBQ0wWTA4BgkqhkiG9w0BBQwwKwQUsuMWeJ5cZTgtgAryAmNJFvjxz6gCAicQAgEgMAwGCCqG"
            + "SIb3DQIJBQAwHQYJYIZIAWUDBAEqBBCy29ZmeNFi5rhgn3AH9yhdgIIBoGDpUNAwNxejGRRMythFLTlJJwQNHIkDjqFVeXff"
            + "bG5CLp5opXfdRbE/VFIMFT65EMj0qjmRmT/d0lN8GoBRnZZqhnReV6nhOLHgi/U8ZcE5EKKqyI3nkzbTJwPTTHVNrtgpEAfP"
            + "P/a588PyGNtAdhsSd2gOJhpAFKYImoFC7wqLqYNLbNY4PRtHHLX0Rwv0cbQCx10oR5t8rMUK1VwtijiswW2oCix8ZZaV/AUw"
            + "WVAN1PYrQM7MRSlzjBFjevueWs5rU5gjSOSb0OzI68FJ2o9X0yuJbYt6ng72eLSZCZTKwwsxjJxy5r8Oa7331JhUO+WRvY5N"
            + "ua41W5kGXdU2W2UfGuVMnaq24l+bYhXDo33zcEM4Aphn/NVmRGKbt7kO2GHDrHQDNmPt6IZHn70HhoAmTg+lAjTReInHUdRd"
            + "osQjdOgQaYKCqkCrA4nuUnH+C86rMT36ve1hr9p318RxgA68dRyBpdmqfeduJMUWEN3S2+ICf1uLQk5tCVIhZ7/tWNf3/zPq"
            + "P1M8a1g+AMNh1jq+HOZPq2hw2DLsXO/D/kwvME0wMTANBglghkgBZQMEAgEFAAQgvTQEfGXylgCkh2q0sp2AmTa+eXy/rN6T"
            + "p5HsnNX26+QEFG/5Vge8vaAyz1dZ3kSia+0baIccAgInEA==";
    public static final String P12_PASSWORD = "secret1";
    /** The certificate of P12, DER in base64 (one line). */
    public static final String P12_CERTIFICATE = certificateOf(P12, P12_PASSWORD, "k");

    private PluginTestSupport() {
    }

    /** Starts the plug-in as the agent does (see the example's PluginHost). */
    public static PluginMain startPlugin() {
        PluginMain plugin = new PluginMain();
        assertTrue(PluginHost.init(plugin, RuntimeEnvironment.getApplication()));
        return plugin;
    }

    /** The broadcasts with these actions that reach the app from now on, as the agent receives them. */
    public static List<Intent> receivedBroadcasts(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_EXPORTED);
        return received;
    }

    /** doCommand on a worker thread while the main looper runs, as PluginHost does it. */
    public static String doCommand(PluginMain plugin, String commandXml) throws Exception {
        return PluginHost.doCommand(plugin, commandXml);
    }

    /** A command of the given type with the given tags (name, value, ...); a tag whose value is null is left out. */
    public static String commandXml(String type, String... tags) {
        StringBuilder xml = new StringBuilder("<command><type>").append(type).append("</type>");
        for (int i = 0; i < tags.length; i += 2) {
            if (tags[i + 1] != null) {
                xml.append('<').append(tags[i]).append('>').append(tags[i + 1])
                        .append("</").append(tags[i]).append('>');
            }
        }
        return xml.append("</command>").toString();
    }

    /** A COMMAND_KNOX command of the given KNOX_COMMAND_TYPE with the given tags (name, value, ...). */
    public static String knoxXml(String knoxType, String... tags) {
        String[] all = new String[tags.length + 2];
        all[0] = "KNOX_COMMAND_TYPE";
        all[1] = knoxType;
        System.arraycopy(tags, 0, all, 2, tags.length);
        return commandXml("COMMAND_KNOX", all);
    }

    /** A COMMAND_DOCOMMAND command carrying the JSON command text. */
    public static String docommandXml(String json) {
        return "<command><type>COMMAND_DOCOMMAND</type><TAG_COMMANDTEXT>"
                + json.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                + "</TAG_COMMANDTEXT></command>";
    }

    /** The reply's keys and values. */
    public static KeyValueSet response(String responseXml) {
        return KeyValueSet.create(responseXml);
    }

    /** The reply's RESPONSE_BOOLEAN. */
    public static boolean ok(KeyValueSet reply) {
        return reply.getBoolean("RESPONSE_BOOLEAN");
    }

    /** Installs an app as the agent does: an empty apk in the cache dir, then DEVICE_APP_POLICY install. */
    public static void installApp(PluginMain plugin, String packageName) throws Exception {
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), packageName + ".apk");
        assertTrue(apk.createNewFile());
        assertEquals("0", response(doCommand(plugin, docommandXml("{\"function\":\"DEVICE_APP_POLICY\","
                + "\"action\":\"set\",\"APP_POLICY_FUNCTION\":\"APP_POLICY_INSTALL_APP\","
                + "\"APP_POLICY_APK_PATH\":\"" + apk.getPath() + "\"}"))).get("responseCode"));
    }

    /** The certificate of the key entry alias in a base64 PKCS#12 bundle, DER in base64 (one line). */
    private static String certificateOf(String p12, String password, String alias) {
        try {
            KeyStore bundle = KeyStore.getInstance("PKCS12");
            bundle.load(new ByteArrayInputStream(Base64.getDecoder().decode(p12)), password.toCharArray());
            return Base64.getEncoder().encodeToString(bundle.getCertificate(alias).getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the test PKCS#12", e);
        }
    }
}
