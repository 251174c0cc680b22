package com.assaabloy.mobilekeys.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.app.Application;

import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil;
import com.selbevia.origo.OrigoDeviceEnforcement;
import com.selbevia.origo.api.OrigoMobileKeysApi;
import com.selbevia.origo.utils.OrigoMobileKeyUtil;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MobileKeysApiTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void notYetInitialized() throws Exception {
        // The singleton outlives a test in the shared sandbox: each test starts from an app that has not initialised it.
        setField("initialized", false);
        setField("mobileKeys", null);
    }

    private static void setField(String name, Object value) throws Exception {
        Field field = MobileKeysApi.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(MobileKeysApi.getInstance(), value);
    }

    private void initialize() {
        OrigoMobileKeysApi.getInstance().initialize(app,
                new ApiConfiguration.Builder().setApplicationId("EXAMPLE").setApplicationDescription("1.0").build(),
                new ScanConfiguration.Builder().setAllowBackgroundScanning(true).build());
    }

    @Test
    public void initialisingThroughOrigoReachesMobileKeysApi() {
        assertFalse(MobileKeysApi.getInstance().isInitialized());
        assertFalse(OrigoMobileKeysApi.getInstance().isInitialized());
        initialize();
        assertTrue(MobileKeysApi.getInstance().isInitialized());
        assertTrue(OrigoMobileKeysApi.getInstance().isInitialized());
    }

    @Test
    public void callsBeforeInitialiseFailAndASecondInitialiseKeepsTheFirstParts() throws Exception {
        for (Runnable call : Arrays.<Runnable>asList(
                () -> MobileKeysApi.getInstance().getMobileKeys(),
                () -> MobileKeysApi.getInstance().getReaderConnectionController(),
                () -> OrigoMobileKeysApi.getInstance().getMobileKeys())) {
            try {
                call.run();
                fail("a call before initialise must fail");
            } catch (IllegalStateException expected) {
            }
        }
        // Any failure in the Origo helper gives an empty list.
        assertEquals(Collections.emptyList(), new OrigoMobileKeyUtil().getCredentialSerialNumberHashes());

        initialize();
        MobileKeys first = keys(Collections.emptyList());
        setField("mobileKeys", first);
        initialize();
        assertTrue(MobileKeysApi.getInstance().isInitialized());
        assertSame(first, MobileKeysApi.getInstance().getMobileKeys());
    }

    @Test
    public void origoHelpersReadKeyMetadata() throws Exception {
        initialize();
        setField("mobileKeys", keys(Arrays.asList(key(0x0F, new byte[] {0x0A, 0x1B}), key(16, new byte[] {1}))));

        // Per key the SHA-1 of tag 0x0F's hex ("0A1B"), "" where a key has none.
        List<String> hashes = Arrays.asList("3dad47bab516180ee9f873ee4062444ef0508cce", "");
        assertEquals(hashes, new OrigoMobileKeyUtil().getCredentialSerialNumberHashes());
        assertEquals(hashes, com.selbevia.origo.utils.MobileKeyUtilKt.getCredentialSerialNumberHashes());

        OrigoDeviceEnforcement enforcement = new OrigoDeviceEnforcement();
        enforcement.setDeviceEnforcement(MobileKeysApi.getInstance().getMobileKeys().listMobileKeys());
        assertTrue(enforcement.isDeviceEnforcementEnabled());
        enforcement.setDeviceEnforcement(Arrays.asList(key(16, new byte[] {2}), key(0x0F, new byte[] {1})));
        assertFalse(enforcement.isDeviceEnforcementEnabled());
    }

    @Test
    public void internalErrorsReachCallersAsMobileKeysExceptionsWithTheirCode() {
        for (InternalErrorCode code : InternalErrorCode.values()) {
            MobileKeysException e = new ApiException(code, new RuntimeException("cause"), "message");
            assertEquals(code.name(), e.getErrorCode().name());
        }
        assertEquals(InternalErrorCode.SERVER_COMMUNICATION_FAILED, InternalErrorCode.fromStatusCode(503));
        assertEquals(InternalErrorCode.UNKNOWN_ERROR, InternalErrorCode.fromStatusCode(404));
    }

    @Test
    public void openingTypesHaveOneFreeAdvertisementBitEach() {
        int seen = 0xD0; // high bit, response/ack and extended flags of the advertisement's first byte
        for (OpeningType type : OpeningType.values()) {
            int bit = type.supportedBitMask();
            assertEquals(1, Integer.bitCount(bit));
            assertEquals(0, seen & bit);
            seen |= bit;
        }
    }

    @Test
    public void blePermissionFollowsTheAndroidVersionsPermissions() {
        assertFalse(BleSupportHelper.hasBlePermission(app));
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertFalse(BleSupportHelper.hasBlePermission(app));
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertTrue(BleSupportHelper.hasBlePermission(app));
    }

    @Test
    public void toggledComponentsReadBackTheirState() {
        AndroidComponentUtil.toggleComponent(app, android.app.Service.class, true);
        assertTrue(AndroidComponentUtil.isComponentEnabled(app, android.app.Service.class));
        AndroidComponentUtil.toggleComponent(app, android.app.Service.class, false);
        assertFalse(AndroidComponentUtil.isComponentEnabled(app, android.app.Service.class));
        assertFalse(AndroidComponentUtil.isServiceRunning(app, android.app.Service.class));
    }

    private static MobileKey key(int tag, byte[] value) {
        Map<Integer, byte[]> metadata = new HashMap<>();
        metadata.put(tag, value);
        return new MobileKey() {
            @Override
            public byte[] getAdditionalMetadata(int t) {
                return metadata.get(t);
            }

            @Override
            public String getExternalId() {
                return null;
            }

            @Override
            public KeyIdentifier getIdentifier() {
                return null;
            }
        };
    }

    private static MobileKeys keys(List<MobileKey> list) {
        return new MobileKeys() {
            @Override
            public List<MobileKey> listMobileKeys() {
                return list;
            }

            @Override
            public ReaderSession openReaderSession() {
                return null;
            }

            @Override
            public void scheduleReadback() {
            }
        };
    }
}
