package com.selbevia.origo.statistics;

import static app.ble.MixpanelTrackerTest.event;
import static app.ble.MixpanelTrackerTest.events;
import static app.ble.MixpanelTrackerTest.queued;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import app.ble.AdvertisementData;
import app.ble.ApduBatch;
import app.ble.DeviceIds;
import app.ble.MixpanelTrackerTest;
import app.ble.MobileKeysImpl;
import app.ble.ScannedReader;
import app.ble.SeosEnvironment;
import app.ble.SessionConfig;
import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.mixpanel.android.mpmetrics.MPConfig;
import com.selbevia.origo.api.OrigoMobileKeysApi;
import com.selbevia.origo.statistics.UI.UIActionEvent;
import com.selbevia.origo.statistics.UI.UiActionEventType;
import com.selbevia.origo.statistics.ble.UnlockEventType;
import com.selbevia.origo.statistics.ble.UnlockFailedTimedEvent;
import com.selbevia.origo.statistics.endpoint.SetupSuccessTimedEvent;
import com.selbevia.origo.statistics.mobilekey.KeyIssueEvent;
import com.selbevia.origo.utils.CryptoUtilKt;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import keyserver.KeyServerStandIn;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Statistics from where they start: the app's event manager, and the SDK's tracker that the SDK's start joins. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private KeyServerStandIn server;

    @Before
    public void setUp() throws Exception {
        MixpanelTrackerTest.allowInternet(app);
        MPConfig.getInstance(app).setOfflineMode(() -> true);
        keystore.AndroidKeyStoreStandIn.install();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        server = new KeyServerStandIn();
        server.setAllowedEvents("{\"events\":[\"COUNT\"]}");
        // The app names the statistics server in its manifest: the SDK's start then joins the Mixpanel tracker.
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString(DeviceIds.SERVER_URL, server.url());
        for (String name : Arrays.asList("initialized", "mobileKeys")) {
            Field field = MobileKeysApi.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(MobileKeysApi.getInstance(), name.equals("initialized") ? (Object) false : null);
        }
        OrigoMobileKeysApi.getInstance().initialize(app, new ApiConfiguration.Builder().setApplicationId("APP")
                        .setEnvironment(new SeosEnvironment(server.url(), server.url(), "stand-in")).build(),
                new ScanConfiguration.Builder().build());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void appEventsAreTrackedWithSuperPropertiesKeyHashesAndDurations() throws Exception {
        // The endpoint the key server personalized: Seos id 4711, a file system of 32768.
        ApduBatch script = new ApduBatch();
        script.add(put(0xFF01, new ASN1Integer(1), new ASN1Integer(4711), new ASN1Integer(4)));
        script.add(put(0xFF02, new ASN1Integer(7), new ASN1Integer(9), new DERUTF8String("32768"), new DERUTF8String("1"),
                new DERUTF8String("1"), new DERUTF8String("1"), new DERUTF8String("snmp")));
        script.add(ApduCommand.parseHexString("80DA0600" + "0C" + "2B0601040181E43801010203")); // a key's ADF
        script.add(ApduCommand.parseHexString("80DA800F" + "02" + "0A1B"));                      // its serial number
        ((MobileKeysImpl) MobileKeysApi.getInstance().getMobileKeys()).getSecureElementManager().runOfflineScript(script);
        EventManager manager = new EventManagerMixpanelImpl(app, "Origo", "1.2", "beta", "7.1");
        manager.reloadProperties();
        manager.setEnvironment("prod");
        manager.setMobileKeys(OrigoMobileKeysApi.getInstance().getMobileKeys());
        manager.initializeTimedEvent(StatisticsEvent.EventType.PERSONALIZATION);
        manager.sendEvent(new SetupSuccessTimedEvent("INVITE-1"));
        manager.sendEvent(new KeyIssueEvent());
        manager.sendEvent(new UIActionEvent(UiActionEventType.TNG));
        // A reader whose advertisement carries optional data (CAFE) after its advertisement section.
        AdvertisementData advertisement = AdvertisementData.parse(
                ByteBuffer.wrap(new byte[]{0x12, 0x01, -60, (byte) 0xCA, (byte) 0xFE}), AdvertisementData.COMPANY_ID, null);
        ScannedReader reader = new ScannedReader(-60, -61, 0, "00:11:22:33:44:55", "Front door",
                new SessionConfig(null, advertisement, "Front door", 0), null, Collections.<Long>emptyList());
        manager.sendNetworkEvent(new UnlockFailedTimedEvent(UnlockEventType.BLE_TAP, reader, UnlockFailedTimedEvent.Status.TIMED_OUT,
                Collections.singletonList("hash"), 1.5, 2.5, OrigoMobileKeysApi.getInstance().getMobileKeys().getEndpointInfo(), 1, 2, 3, 4.0));

        List<JSONObject> rows = events(app, "Unlock failed");
        JSONObject setup = event(rows, "Personalization");
        assertEquals(CryptoUtilKt.sha1HashInHex("INVITE-1"), setup.getString("invitationCodeHash"));
        assertTrue(setup.has("$duration"));
        assertEquals("32768", setup.getString("Used memory MB"));
        assertEquals("PROD", setup.getString("Environment"));
        assertEquals("Origo", setup.getString("App name"));
        assertEquals(CryptoUtilKt.sha1HashInHex("2B0601040181E43801010203"), setup.getJSONArray("External id hashes").getString(0));
        assertEquals(CryptoUtilKt.sha1HashInHex("0A1B"), setup.getJSONArray("Credential SN hashes").getString(0));
        assertEquals("TNG", event(rows, "UI Action").getString("type"));
        JSONObject failed = event(rows, "Unlock failed");
        assertEquals("CAFE", failed.getString("readerUuid").toUpperCase());
        assertEquals(CryptoUtilKt.sha1HashInHex("00:11:22:33:44:55"), failed.getString("bleId"));
        assertEquals("4711", failed.getString("Endpoint"));
        assertEquals("TIMED_OUT", failed.getString("Error"));
        assertTrue(failed.getBoolean("Network available"));
        String people = queued(app, "people").toString() + queued(app, "anonymous_people");
        assertTrue(people, people.contains("\"Key count\":1") && people.contains("\"Failed unlock count\":1"));
    }

    @Test
    public void sdkEventsReachMixpanelWhenTheStatisticsServerAllowsThem() throws Exception {
        // The tracker's error reporter asked the statistics server which events it takes (only COUNT).
        for (int i = 0; i < 100 && allowed(app) == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(Collections.singleton("COUNT"), allowed(app));
        assertTrue(server.requests().get(0).startsWith("GET /events/"));
        assertTrue(server.requests().get(0).endsWith("/APP/"));

        // The key server issues a key (the tracker gets COUNT), then updates one (DEFAULT, not allowed).
        server.queueScript("c1", "ISSUE", Collections.<String>emptyList());
        server.queueScript("c2", "UPDATE", Collections.<String>emptyList());
        CountDownLatch done = new CountDownLatch(1);
        MobileKeysApi.getInstance().getMobileKeys().endpointSetup(new MobileKeysCallback() {
            @Override
            public void handleMobileKeysTransactionCompleted() {
                done.countDown();
            }

            @Override
            public void handleMobileKeysTransactionFailed(MobileKeysException exception) {
                done.countDown();
            }
        }, "4QXR-TT2K");
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(2, server.acknowledgements().size());

        List<JSONObject> rows = events(app, "COUNT");
        assertFalse(rows.toString().contains("\"event\":\"DEFAULT\""));
        assertEquals(new device.AndroidDeviceSettings(app).getDeviceId(), event(rows, "COUNT").getString("userId"));
    }

    /** The allowed-event list the error reporter keeps in the statistics preferences. */
    private static java.util.Set<String> allowed(Context context) {
        return context.getSharedPreferences("statistics", Context.MODE_PRIVATE).getStringSet("allowedEvents", null);
    }

    private static ApduCommand put(int tag, ASN1Encodable... values) throws java.io.IOException {
        byte[] data = new DERSequence(values).getEncoded();
        return new ApduCommand((byte) 0x80, (byte) 0xDA, (byte) (tag >> 8), (byte) tag, data, null);
    }
}
