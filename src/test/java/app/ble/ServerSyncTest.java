package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.DeviceEligibility;
import com.assaabloy.mobilekeys.api.DeviceEligibilityException;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.MobileKeysProgressCallback;
import com.assaabloy.mobilekeys.api.ProgressEvent;
import com.assaabloy.mobilekeys.api.ProgressType;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.seos.access.domain.EndpointParameters;
import com.google.gson.JsonObject;

import device.AndroidDeviceSettings;
import keyserver.KeyServerStandIn;
import keystore.AndroidKeyStoreStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Sync with the key server stand-in: endpoint properties, eligibility, environments, network return. */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {

    /** Completes once the transaction's callback is told its result. */
    static class Outcome implements MobileKeysProgressCallback {
        final CountDownLatch done = new CountDownLatch(1);
        final List<ProgressType> progress = new ArrayList<>();
        MobileKeysException failure;

        @Override
        public void handleMobileKeysTransactionProgress(ProgressEvent event) {
            progress.add(event.getProgressType());
        }

        @Override
        public void handleMobileKeysTransactionCompleted() {
            done.countDown();
        }

        @Override
        public void handleMobileKeysTransactionFailed(MobileKeysException exception) {
            failure = exception;
            done.countDown();
        }

        Outcome await() throws InterruptedException {
            assertTrue("callback told", done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private KeyServerStandIn server;
    private TransactionQueue queue;
    private com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection secureElement;
    private AndroidDeviceSettings settings;

    @Before
    public void start() throws Exception {
        server = new KeyServerStandIn();
        secureElement = SecureElementConnections.createConnection();
        queue = new TransactionQueue(secureElement);
        Shadows.shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperatorName("Stand-in Telecom");
        settings = new AndroidDeviceSettings(app);
        settings.getKey();
    }

    @After
    public void stop() {
        server.stop();
    }

    private EndpointSource source(String serverUrl) throws Exception {
        ASN1Encodable[] parameters = {new ASN1Integer(7), new ASN1Integer(9), new DERUTF8String("32768"),
                new DERUTF8String("1.2"), new DERUTF8String("3.4"), new DERUTF8String("5.6"), new DERUTF8String("snmp-user")};
        EndpointInfo info = new EndpointInfo(new SeosVersion(1, "4711", 4),
                new SeosEnvironment(serverUrl, serverUrl, "Stand-in"),
                new EndpointParameters(new DERSequence(parameters).getEncoded()), null, "", settings);
        ApiConfiguration configuration = new ApiConfiguration.Builder()
                .setApplicationId("TEST").setApplicationDescription("Test 1.0").build();
        return new EndpointSource() {
            public EndpointInfo getEndpointInfo() { return info; }
            public DeviceState getEndpointState() { return settings; }
            public ApiConfiguration getApiConfiguration() { return configuration; }
        };
    }

    private Outcome sync(String serverUrl) throws Exception {
        Outcome outcome = new Outcome();
        queue.connect(new EndpointPropertySync(new ConfigBase(), outcome, source(serverUrl)));
        return outcome.await();
    }

    /** The events the SDK reports to its listener. */
    static class Events implements StatisticsListener {
        final List<LogEvent> events = new ArrayList<>();

        public void onResponse(LogEvent event) { events.add(event); }
        public void timeEvent(LogEvent.EventType type) { }
        public void invokeMethod(String type, int code) { }
        public void onConnected() { }
        public void onStatus(String message) { }
    }

    static final String OID = "2b0601040181e43801010203";

    /** A stand-in applet PUT DATA, as the key server's scripts write the endpoint's and the keys' objects. */
    static String put(int tag, String hex) {
        return String.format("80DA%04X%02X%s", tag, hex.length() / 2, hex);
    }

    static String der(ASN1Encodable... values) throws Exception {
        return org.bouncycastle.util.encoders.Hex.toHexString(new DERSequence(values).getEncoded());
    }

    private MobileKeysImpl keys(Events events) {
        AndroidKeyStoreStandIn.install();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        ApiConfiguration configuration = new ApiConfiguration.Builder().setApplicationId("TEST")
                .setApplicationDescription("Test 1.0").setEnvironment(new SeosEnvironment(server.url(), server.url(), "Stand-in")).build();
        return new MobileKeysImpl(app, new SecureElementProvider(app).openConnection(events), settings, configuration, events);
    }

    @Test
    public void setupIssuesAKeyAndUpdateSyncsIt() throws Exception {
        Events events = new Events();
        MobileKeysImpl keys = keys(events);
        server.queuePoll("c1", 10);
        server.queueScript("c2", "ISSUE", Arrays.asList(
                put(0xFF01, der(new ASN1Integer(1), new ASN1Integer(4711), new ASN1Integer(4))),
                put(0xFF02, der(new ASN1Integer(7), new ASN1Integer(9), new DERUTF8String("32768"), new DERUTF8String("1.2"),
                        new DERUTF8String("3.4"), new DERUTF8String("5.6"), new DERUTF8String("snmp-user"))),
                put(0x0600, OID), put(0x800F, "0a1b")));
        Outcome setup = new Outcome();
        keys.endpointSetup(setup, "4QXR-TT2K");
        assertNull(setup.await().failure);
        assertEquals(Arrays.asList(ProgressType.POLLING, ProgressType.ISSUING_KEY), setup.progress);
        assertTrue(events.events.get(0) instanceof KeyIssuedEvent);
        String deviceId = settings.getDeviceId();
        assertEquals(Arrays.asList("GET /endpoints/4QXR-TT2K/commands?deviceId=" + deviceId,
                "POST /endpoints/4QXR-TT2K/commands/c1?deviceId=" + deviceId,
                "POST /endpoints/4QXR-TT2K/commands/c2?deviceId=" + deviceId), server.requests());
        assertEquals("[]", server.acknowledgements().get(0).get("responseApdus").toString());
        assertEquals("[\"9000\",\"9000\",\"9000\",\"9000\"]", server.acknowledgements().get(1).get("responseApdus").toString());
        List<MobileKey> listed = keys.listMobileKeys();
        assertEquals(OID.toUpperCase(), listed.get(0).getExternalId());

        server.queueScript("c3", "UPDATE", Arrays.asList(put(0x800F, "0c2d")));
        Outcome update = new Outcome();
        keys.endpointUpdate(update);
        assertNull(update.await().failure);
        assertEquals("4711", server.properties().get("ENDPOINT_ID").getAsString());
        assertTrue(server.requests().contains("GET /endpoints/4711/commands?deviceId=" + deviceId));
        assertEquals("0c2d", org.bouncycastle.util.encoders.Hex.toHexString(keys.listMobileKeys().get(0).getAdditionalMetadata(0x0F)));
        assertTrue(events.events.get(1) instanceof KeyUpdatedEvent);
    }

    private void network(boolean connected) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI,
                0, connected, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readbackRunsWhenTheNetworkComesBack() throws Exception {
        MobileKeysImpl keys = keys(new Events());
        server.queueScript("c1", "ISSUE", Arrays.asList(put(0xFF01, "0a0b0c"), put(0xFF03, der(new DERSequence(new ASN1Encodable[] {
                new DERUTF8String("app-1"), new DERUTF8String(OID), new DERUTF8String(server.url() + "/readback")})))));
        Outcome setup = new Outcome();
        keys.endpointSetup(setup, "4QXR-TT2K");
        assertNull(setup.await().failure);
        server.queueReadback(Arrays.asList("80CAFF0100"));

        network(false);
        keys.scheduleReadback();
        network(false);
        Thread.sleep(300);
        assertEquals("no readback without a network", 0, server.readbackRequests().size());
        network(true);
        for (int i = 0; i < 100 && server.readbackRequests().size() < 2; i++) {
            Thread.sleep(100);
        }
        List<JsonObject> readback = server.readbackRequests();
        assertEquals("app-1", readback.get(0).get("appId").getAsString());
        assertEquals(OID, readback.get(0).get("credentialId").getAsString());
        assertEquals("readback-1", readback.get(1).get("sessionId").getAsString());
        assertEquals("[\"0A0B0C9000\"]", readback.get(1).get("readbackApdus").toString());
    }

    @Test
    public void setupFailsOnAServerErrorAndALostNetwork() throws Exception {
        MobileKeysImpl keys = keys(new Events());
        server.failNext(500, "server down");
        Outcome failed = new Outcome();
        keys.endpointSetup(failed, "4QXR-TT2K");
        assertEquals(MobileKeysApiErrorCode.SERVER_COMMUNICATION_FAILED, failed.await().failure.getErrorCode());
        assertTrue(failed.failure.getMessage().contains("server down"));

        Outcome wrongCode = new Outcome();
        keys.endpointSetup(wrongCode, "6QXR-TT2K");
        assertEquals(MobileKeysApiErrorCode.UNKNOWN_INVITATION_CODE, wrongCode.await().failure.getErrorCode());

        server.stop();
        Outcome lost = new Outcome();
        keys.endpointSetup(lost, "4QXR-TT2K");
        assertEquals(MobileKeysApiErrorCode.SERVER_COMMUNICATION_FAILED, lost.await().failure.getErrorCode());
    }

    @Test
    public void aCodeNamingNoEnvironmentAndAnUpdateBeforeSetupFailThroughTheCallback() throws Exception {
        MobileKeysImpl keys = keys(new Events());
        Outcome setup = new Outcome();
        keys.endpointSetup(setup, "XK7P-2M9Q");
        assertEquals(MobileKeysApiErrorCode.UNKNOWN_INVITATION_CODE, setup.await().failure.getErrorCode());
        Outcome update = new Outcome();
        keys.endpointUpdate(update);
        assertEquals(MobileKeysApiErrorCode.SECURE_ELEMENT_ERROR, update.await().failure.getErrorCode());
    }

    @Test
    public void aRevokedKeyLeavesTheVaultAndTheOtherStays() throws Exception {
        MobileKeysImpl keys = keys(new Events());
        String other = "2b0601040181e43801010204";
        server.queueScript("c1", "ISSUE", Arrays.asList(put(0x0600, OID), put(0x800F, "0a1b"), put(0x0601, other), put(0x810F, "0c2d")));
        server.queueScript("c2", "REVOKE", Arrays.asList("80E400000E060C" + OID));
        Outcome setup = new Outcome();
        keys.endpointSetup(setup, "4QXR-TT2K");
        assertNull(setup.await().failure);
        assertEquals("[\"9000\"]", server.acknowledgements().get(1).get("responseApdus").toString());
        List<MobileKey> listed = keys.listMobileKeys();
        assertEquals(1, listed.size());
        assertEquals(other.toUpperCase(), listed.get(0).getExternalId());
        assertEquals("0c2d", org.bouncycastle.util.encoders.Hex.toHexString(listed.get(0).getAdditionalMetadata(0x0F)));
    }

    @Test
    public void aMalformedCommandIsNotAcknowledgedAndTheSyncIsRetried() throws Exception {
        MobileKeysImpl keys = keys(new Events());
        server.queueRaw("{\"commandId\": \"c1\", \"seosCommandType\": \"ISSUE\", \"snmpApdus\": [\"XYZ\"]}");
        Outcome outcome = new Outcome();
        keys.endpointSetup(outcome, "4QXR-TT2K");
        assertNull(outcome.await().failure);
        assertEquals(0, server.acknowledgements().size());
        assertEquals(2, server.requests().size());
        assertEquals(0, keys.listMobileKeys().size());

        server.queueScript("c2", "UNINSTALL", Arrays.<String>asList());
        Outcome uninstall = new Outcome();
        keys.endpointSetup(uninstall, "4QXR-TT2K");
        assertNull(uninstall.await().failure);
        assertEquals(Arrays.asList(ProgressType.UNINSTALLING), uninstall.progress);
        assertEquals("OK", server.acknowledgements().get(0).get("commandStatus").getAsString());
    }

    @Test
    public void propertiesReachTheServerOnceUntilTheyChange() throws Exception {
        assertNull(sync(server.url()).failure);
        JsonObject properties = server.properties();
        assertEquals("TEST", properties.get("APPLICATION_ID").getAsString());
        assertEquals(Build.MODEL, properties.get("DEVICE_MODEL").getAsString());
        assertEquals(settings.getDeviceId(), properties.get("ACCESS_TOKEN").getAsString());
        assertEquals("7", properties.get("HASH_ALG").getAsString());
        assertEquals("4711", properties.get("ENDPOINT_ID").getAsString());
        assertEquals("Stand-in Telecom", properties.get("SIM_OPERATOR").getAsString());
        assertTrue(server.requests().get(0).endsWith("/endpoints/4711/properties?deviceId=" + settings.getDeviceId()));
        assertTrue(settings.getUpdateTime("4711") > 0);

        assertNull(sync(server.url()).failure);
        assertEquals("unchanged properties are not sent again", 1, server.propertyUpdates());
    }

    @Test
    public void aLaterCookieKeepsTheHostsEarlierOnes() {
        okhttp3.HttpUrl url = okhttp3.HttpUrl.parse(server.url());
        okhttp3.CookieJar jar = new MemoryCookieJar();
        jar.saveFromResponse(url, Arrays.asList(okhttp3.Cookie.parse(url, "session=1"), okhttp3.Cookie.parse(url, "lang=en")));
        jar.saveFromResponse(url, Arrays.asList(okhttp3.Cookie.parse(url, "lang=sv")));
        assertEquals("[session=1; path=/, lang=sv; path=/]", jar.loadForRequest(url).toString());
    }

    @Test
    public void aTransactionWaitsWhileTheSecureElementIsInUse() throws Exception {
        secureElement.open();
        Outcome outcome = new Outcome();
        queue.connect(new EndpointPropertySync(new ConfigBase(), outcome, source(server.url())));
        Thread.sleep(300);
        assertEquals(0, server.requests().size());
        secureElement.close();
        assertNull(outcome.await().failure);
        assertEquals(1, server.propertyUpdates());
    }

    @Test
    public void serverErrorAndLostNetworkFailTheSync() throws Exception {
        server.failNext(500, "server down");
        MobileKeysException failure = sync(server.url()).failure;
        assertEquals(MobileKeysApiErrorCode.INTERNAL_ERROR, failure.getErrorCode());
        assertTrue(failure.getMessage(), failure.getMessage().contains("server down"));

        String lost = server.url();
        server.stop();
        assertEquals(MobileKeysApiErrorCode.SERVER_COMMUNICATION_FAILED, sync(lost).failure.getErrorCode());
    }

    @Test
    public void eligibilityComesFromTheStatisticsServer() throws Exception {
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        DeviceEligibility local = DeviceCapabilities.create(app);
        assertFalse(local.bleVerified());
        assertEquals(RssiSensitivity.NORMAL, local.recommendedRssiSensitivity());

        server.setStatistics("{\"verified\":{\"SEAMLESS\":true,\"PROXIMITY\":true,\"MOTION\":true,"
                + "\"PROXIMITY_ENHANCED\":true,\"APPLICATION_SPECIFIC\":true},\"rssiSensitivity\":\"HIGH\"}");
        DeviceEligibility fetched = DeviceCapabilities.fromServer(app, new ConfigBase(), server.url() + "/statistics/");
        assertTrue(fetched.bleVerified());
        assertTrue(fetched.supportsTwistAndGo());
        assertFalse(fetched.nfcVerified());
        assertEquals(RssiSensitivity.HIGH, fetched.recommendedRssiSensitivity());
        assertTrue(server.requests().get(0).contains("/statistics/" + Build.MANUFACTURER + "/" + Build.MODEL + "/"));

        server.failNext(503, "busy");
        try {
            DeviceCapabilities.fromServer(app, new ConfigBase(), server.url() + "/statistics/");
            fail();
        } catch (DeviceEligibilityException expected) {
        }
    }

    @Test
    public void invitationCodeNamesTheEnvironment() throws Exception {
        assertEquals(6, SeosEnvironment.fromInvitationCode("6QXR-TT2K-ABCD-EFGH").code());
        assertEquals(2, SeosEnvironment.fromDisplayName("Environment 2").code());
        assertEquals(Environment.NONE, SeosEnvironment.fromDisplayName("nowhere"));
        for (String code : new String[] {"4QXR-TT2K", "ZQXR-TT2K", ""}) {
            try {
                SeosEnvironment.fromInvitationCode(code);
                fail(code);
            } catch (ApiException expected) {
                assertEquals(MobileKeysApiErrorCode.UNKNOWN_INVITATION_CODE, expected.getErrorCode());
            }
        }
        Environment explicit = new SeosEnvironment(server.url(), server.url(), "Stand-in");
        SeosEnvironment.checkInvitationCode(explicit, "4QXR-TT2K");
        try {
            SeosEnvironment.checkInvitationCode(explicit, "6QXR-TT2K");
            fail();
        } catch (ApiException expected) {
        }
    }
}
