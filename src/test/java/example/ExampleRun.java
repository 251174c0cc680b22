package example;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import app.ble.ApduBatch;
import app.ble.ConfigBase;
import app.ble.DeviceCapabilities;
import app.ble.MobileKeysImpl;
import app.ble.OtpReader;
import app.ble.SeosEnvironment;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.MobileKeysProgressCallback;
import com.assaabloy.mobilekeys.api.ProgressEvent;
import com.assaabloy.mobilekeys.api.DeviceEligibility;
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.selbevia.origo.OrigoDeviceEnforcement;
import com.selbevia.origo.api.OrigoMobileKeysApi;
import com.selbevia.origo.utils.OrigoMobileKeyUtil;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import keyserver.KeyServerStandIn;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The host app's part, once: it initialises the SDK through its start and prints what the SDK's parts give.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The phone: BLE hardware, Bluetooth on, and the user has granted the app its Bluetooth permissions.
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Shadows.shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);

        OrigoMobileKeysApi origo = OrigoMobileKeysApi.getInstance();
        System.out.println("initialised before: " + origo.isInitialized());

        // The key server the app names: the stand-in on 127.0.0.1 (its invitation codes name environment 4).
        KeyServerStandIn server = new KeyServerStandIn();
        origo.initialize(app,
                new ApiConfiguration.Builder().setApplicationId("EXAMPLE").setApplicationDescription("Example 1.0")
                        .setEnvironment(new SeosEnvironment(server.url(), server.url(), "Key server stand-in")).build(),
                new ScanConfiguration.Builder().setAllowBackgroundScanning(true).build());

        MobileKeysApi api = MobileKeysApi.getInstance();
        System.out.println("initialised after: " + origo.isInitialized() + " (MobileKeysApi: " + api.isInitialized() + ")");
        System.out.println("BLE supported: " + BleSupportHelper.supportsBle(app)
                + ", enabled: " + BleSupportHelper.isBleEnabled(app)
                + ", permission: " + BleSupportHelper.hasBlePermission(app));
        System.out.println("mobile keys: " + orNotYet(api.getMobileKeys()));

        // The key vault (part E). The phone's Android keystore and its ANDROID_ID; a key server script
        // issues one key into the software secure element (stand-in Seos applet).
        keystore.AndroidKeyStoreStandIn.install();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        MobileKeysImpl keys = (MobileKeysImpl) api.getMobileKeys();
        System.out.println("keys before: " + keys.listMobileKeys());
        ApduBatch script = new ApduBatch();
        script.add(ApduCommand.parseHexString("80DA0600" + "0C" + "2B0601040181E43801010203")); // the key's ADF (OID)
        script.add(ApduCommand.parseHexString("80DA800F" + "02" + "0A1B"));                      // credential serial number
        script.add(ApduCommand.parseHexString("80DA8010" + "01" + "01"));                        // device enforcement policy
        script.add(ApduCommand.parseHexString("80DA8020" + "06" + "313233343536"));              // OTP value
        script.add(ApduCommand.parseHexString("80DA8021" + "02" + "0102"));                      // OTP counter
        System.out.println("server script: " + keys.getSecureElementManager().runOfflineScript(script).getResponseApdus());
        List<MobileKey> listed = keys.listMobileKeys();
        System.out.println("keys: " + listed + ", credential serial number hashes: "
                + new OrigoMobileKeyUtil().getCredentialSerialNumberHashes());
        OrigoDeviceEnforcement enforcement = new OrigoDeviceEnforcement();
        enforcement.setDeviceEnforcement(listed);
        System.out.println("device enforcement: " + enforcement.isDeviceEnforcementEnabled());
        try {
            OtpReader otp = keys.otpReader(listed.get(0));
            System.out.println("OTP: " + otp.readOtpValue() + ", counter " + otp.readOtpCounter());
        } catch (SessionException e) {
            System.out.println("OTP: " + e);
        }
        System.out.println("vault at rest: " + app.getSharedPreferences("soft-se", Context.MODE_PRIVATE).getAll().keySet()
                + ", keys after a restart: " + new MobileKeysImpl(app, null).listMobileKeys());

        // Sync with the key server (part F). Its first command asks to poll again, its second one
        // personalizes the endpoint (Seos id 4711), issues a second key and leaves a readback request.
        Shadows.shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperatorName("Example Telecom");
        System.out.println("environment of invitation code 6QXR-TT2K: " + SeosEnvironment.fromInvitationCode("6QXR-TT2K").displayName());
        server.queuePoll("c1", 100);
        server.queueScript("c2", "ISSUE", java.util.Arrays.asList(
                put(0xFF01, new ASN1Integer(1), new ASN1Integer(4711), new ASN1Integer(4)),                  // Seos version
                put(0xFF02, new ASN1Integer(7), new ASN1Integer(9), new DERUTF8String("32768"), new DERUTF8String("1.0"),
                        new DERUTF8String("1.0"), new DERUTF8String("1.0"), new DERUTF8String("snmp")),      // endpoint parameters
                "80DA0601" + "0C" + "2B0601040181E43801010204",                                               // a second key's ADF
                put(0xFF03, new DERSequence(new ASN1Encodable[] {new DERUTF8String("EXAMPLE"),
                        new DERUTF8String("2B0601040181E43801010204"), new DERUTF8String(server.url() + "/readback")})))); // readback request
        Done setup = new Done("endpoint setup");
        api.getMobileKeys().endpointSetup(setup, "4QXR-TT2K");
        setup.await();
        System.out.println("keys after setup: " + api.getMobileKeys().listMobileKeys() + ", server saw " + server.requests());

        server.queueScript("c3", "UPDATE", java.util.Arrays.asList("80DA800F020C2D"));
        Done update = new Done("endpoint update");
        api.getMobileKeys().endpointUpdate(update);
        update.await();
        System.out.println("properties on the server: " + server.properties());

        // Readback once the network comes back: the server reads the Seos version object back.
        server.queueReadback(java.util.Arrays.asList("80CAFF0100"));
        network(app, false);
        api.getMobileKeys().scheduleReadback();
        network(app, true);
        for (int i = 0; i < 50 && server.readbackRequests().size() < 2; i++) {
            Thread.sleep(100);
        }
        System.out.println("readback on the server: " + server.readbackRequests());

        server.setStatistics("{\"verified\":{\"SEAMLESS\":true,\"PROXIMITY\":true},\"rssiSensitivity\":\"HIGH\"}");
        DeviceEligibility eligibility = DeviceCapabilities.fromServer(app, new ConfigBase(), server.url() + "/statistics/");
        System.out.println("eligibility: BLE openings " + eligibility.verifiedBleOpeningTypes()
                + ", RSSI sensitivity " + eligibility.recommendedRssiSensitivity());
        server.stop();

        System.out.println("reader connection controller: " + orNotYet(api.getReaderConnectionController()));
    }

    /** A stand-in applet PUT DATA of a DER sequence, as the key server's scripts write the endpoint's objects. */
    private static String put(int tag, ASN1Encodable... values) throws java.io.IOException {
        byte[] data = new DERSequence(values).getEncoded();
        return String.format("80DA%04X%02X", tag, data.length) + Hex.toHexString(data);
    }

    private static void network(Application app, boolean connected) {
        Shadows.shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI,
                0, connected, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's callback: prints the progress and the result of a transaction with the key server. */
    static class Done implements MobileKeysProgressCallback {
        private final String name;
        private final CountDownLatch done = new CountDownLatch(1);

        Done(String name) {
            this.name = name;
        }

        @Override
        public void handleMobileKeysTransactionProgress(ProgressEvent event) {
            System.out.println(name + ": " + event.getProgressType());
        }

        @Override
        public void handleMobileKeysTransactionCompleted() {
            System.out.println(name + ": completed");
            done.countDown();
        }

        @Override
        public void handleMobileKeysTransactionFailed(MobileKeysException exception) {
            System.out.println(name + ": failed, " + exception);
            done.countDown();
        }

        void await() throws InterruptedException {
            done.await(10, TimeUnit.SECONDS);
        }
    }

    private static Object orNotYet(Object part) {
        return part != null ? part : "not joined to the start yet";
    }
}
