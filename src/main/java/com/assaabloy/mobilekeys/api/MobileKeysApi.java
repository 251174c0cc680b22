package com.assaabloy.mobilekeys.api;

import android.content.Context;

import app.ble.DeviceIds;
import app.ble.EventBus;
import app.ble.MixpanelTracker;
import app.ble.MobileKeysImpl;
import app.ble.NetworkReaderImpl;
import app.ble.NoOpStatisticsListener;
import app.ble.PendingEventFilter;
import app.ble.ReaderConnectionControllerImpl;
import app.ble.ServerEventFilter;
import app.ble.StatisticsListener;
import device.AndroidDeviceSettings;

import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.hce.NfcParameters;
import com.assaabloy.mobilekeys.api.network.NetworkReaderController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Arrays;

/**
 * The SDK's start: the app initialises it once with its Context and settings; the SDK's parts
 * are created here and reached through this singleton.
 */
public final class MobileKeysApi {

    private static final Logger LOG = LoggerFactory.getLogger(MobileKeysApi.class);

    private static final MobileKeysApi INSTANCE = new MobileKeysApi();

    private boolean initialized;
    private MobileKeys mobileKeys;
    private ReaderConnectionController readerConnectionController;
    private NetworkReaderController networkReaderController;

    private MobileKeysApi() {
    }

    public static MobileKeysApi getInstance() {
        return INSTANCE;
    }

    /**
     * Creates the SDK's parts. Only the first call has an effect: a later one keeps the parts
     * that services and callers already hold.
     */
    public synchronized void initialize(Context context, ApiConfiguration apiConfiguration, ScanConfiguration scanConfiguration) {
        if (initialized) {
            LOG.warn("MobileKeysApi is already initialized");
            return;
        }
        Context appContext = context.getApplicationContext();
        mobileKeys = new MobileKeysImpl(appContext, apiConfiguration, statistics(appContext, apiConfiguration));
        networkReaderController = new NetworkReaderImpl(apiConfiguration.networkParameters(), EventBus.getInstance(appContext));
        readerConnectionController = new ReaderConnectionControllerImpl(appContext, scanConfiguration, new NfcParameters(), networkReaderController);
        initialized = true;
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    public synchronized MobileKeys getMobileKeys() {
        checkInitialized();
        return mobileKeys;
    }

    public synchronized ReaderConnectionController getReaderConnectionController() {
        checkInitialized();
        return readerConnectionController;
    }

    /** The network reader opener that the reader controller hands openNetworkReader to. */
    public synchronized NetworkReaderController getNetworkReaderController() {
        checkInitialized();
        return networkReaderController;
    }

    /**
     * The SDK's statistics: Mixpanel, with the events the statistics server allows, when the app names a
     * statistics server in its manifest ({@link DeviceIds#SERVER_URL}); else the no-op logger.
     */
    private static StatisticsListener statistics(Context context, ApiConfiguration apiConfiguration) {
        if (DeviceIds.getServerUrl(context) == null) {
            return new NoOpStatisticsListener();
        }
        AndroidDeviceSettings settings = new AndroidDeviceSettings(context);
        return new MixpanelTracker(context, settings, settings::getDeviceId, "", () -> null,
                Arrays.asList(new PendingEventFilter(), new ServerEventFilter(context, apiConfiguration.applicationId())));
    }

    private void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("MobileKeysApi is not initialized");
        }
    }
}
