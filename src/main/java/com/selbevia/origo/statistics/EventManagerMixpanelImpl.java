package com.selbevia.origo.statistics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;

import com.selbevia.origo.api.OrigoMobileKey;
import com.selbevia.origo.api.OrigoMobileKeys;
import com.selbevia.origo.api.OrigoMobileKeysApi;
import com.selbevia.origo.api.OrigoMobileKeysException;
import com.selbevia.origo.statistics.endpoint.AppStartedEvent;
import com.selbevia.origo.utils.CryptoUtilKt;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.mpmetrics.Tweak;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventManagerMixpanelImpl implements EventManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventManagerMixpanelImpl.class);

    /** the token from the project on mixpanel, identifies the project. */
    private static final String THE_TOKEN = "YOUR_MIXPANEL_TOKEN";
    /** the token from the project on mixpanel used by AAMS. */
    private static final String AAMS_TOKEN = "YOUR_AAMS_MIXPANEL_TOKEN";
    private static final long APP_START_TIME = SystemClock.elapsedRealtime();

    private static final String PROPERTY_FOREGROUND = "Foreground";
    private static final String PROPERTY_APPLICATION_NAME = "App name";
    private static final String PROPERTY_CUSTOM_EVENT_VALUE = "Custom event value";
    private static final String PROPERTY_VERSION_GROUP = "Version group";
    private static final String PROPERTY_ENVIRONMENT = "Environment";
    private static final String PROPERTY_APP_INSTANCE_ID = "App instance Id";
    private static final String PROPERTY_ORIGO_SDK_VERSION = "origoSdkVersion";
    private static final String PROPERTY_AAMS_SDK_VERSION = "SDK version";
    private static final String PROPERTY_RUNNING_TIME = "Running time h";
    private static final String PROPERTY_USED_MEMORY_MB = "Used memory MB";
    private static final String PROPERTY_NETWORK_STATUS = "Network available";
    private static final String PROPERTY_ROOT_DETECTED = "Root detected";
    private static final String PROPERTY_EXTERNAL_ID_HASHES = "External id hashes";
    private static final String PROPERTY_CREDENTIAL_SN_HASHES = "Credential SN hashes";

    private static final String MP_PROCESSING_TIME_MS = "mp_processing_time_ms";

    private static final String[] BIN_LOCATIONS = {
            "/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/",
            "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"
    };

    private final Context context;
    private MixpanelAPI mixpanelAPI;
    private final String application;
    private String sdkVersion;
    private String aamkSDKVersion;
    private final String versionGroup;
    private final AppInstanceIds appInstanceIds;
    private final Tweak<Integer> connectionTimeout = MixpanelAPI.intTweak("Connection timeout", 5000, 3000, 10000);

    public EventManagerMixpanelImpl(Context context, String application, String sdkVersion, String versionGroup, String aamkSDKVersion) {
        this.context = context;
        this.application = application;
        this.sdkVersion = sdkVersion;
        this.aamkSDKVersion = aamkSDKVersion;
        this.versionGroup = versionGroup;
        appInstanceIds = new AppInstanceIds();

        initializeMixPanel(context);
    }

    private void initializeMixPanel(final Context context) {
        mixpanelAPI = MixpanelAPI.getInstance(context, THE_TOKEN);

        final String distinctId = MixpanelAPI.getInstance(context, AAMS_TOKEN).getDistinctId();
        mixpanelAPI.alias(distinctId, mixpanelAPI.getDistinctId());
        mixpanelAPI.getPeople().identify(distinctId);
        mixpanelAPI.identify(distinctId);
    }

    @Override
    public void reloadProperties() {
        Map<String, Object> properties = new HashMap<>();

        properties.put(PROPERTY_APP_INSTANCE_ID, appInstanceIds.getInstanceId(context));
        properties.put(PROPERTY_APPLICATION_NAME, application);
        properties.put(PROPERTY_RUNNING_TIME, getRunningTime());
        properties.put(PROPERTY_ORIGO_SDK_VERSION, sdkVersion);
        properties.put(PROPERTY_AAMS_SDK_VERSION, aamkSDKVersion);
        try {
            properties.put(PROPERTY_USED_MEMORY_MB, OrigoMobileKeysApi.getInstance().getMobileKeys().getEndpointInfo().getAllocatedFileSystemSize());
        } catch (OrigoMobileKeysException ex) {
            ex.printStackTrace();
        }
        properties.put(PROPERTY_VERSION_GROUP, versionGroup);
        properties.put(PROPERTY_CUSTOM_EVENT_VALUE, 1);

        mixpanelAPI.registerSuperPropertiesMap(properties);
    }

    @Override
    public void initializeTimedEvent(StatisticsEvent.EventType eventType) {
        mixpanelAPI.timeEvent(eventType.eventName());
    }

    @Override
    public void sendEvent(StatisticsEvent event) {
        final Map<String, ? extends Number> increments = event.increments();
        if (!increments.isEmpty()) {
            mixpanelAPI.getPeople().increment(increments);
        }

        final Map<String, Object> properties = event.properties();
        properties.put(PROPERTY_FOREGROUND, mixpanelAPI.isAppInForeground());
        if (!(event instanceof AppStartedEvent)) {
            properties.put(PROPERTY_ROOT_DETECTED, isRootedDevice());
        }

        final JSONObject superProp = mixpanelAPI.getSuperProperties();
        LOGGER.debug("Sending app {} event to Mixpanel\nDistinctId: {}\nProperties: {}\nSuper properties: {}",
                event.eventType(), mixpanelAPI.getDistinctId(), properties, superProp);

        mixpanelAPI.trackMap(event.eventType().eventName(), properties);
    }

    @Override
    public void sendNetworkEvent(StatisticsEvent event) {
        event.properties().put(PROPERTY_NETWORK_STATUS, isNetworkAvailable());
        sendEvent(event);
    }

    private boolean isNetworkAvailable() {
        final ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }

        final NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    private boolean isRootedDevice() {
        return checkRootMethodTestKeys() || checkRootMethodSuperUserApk() || checkForSuBinary();
    }

    private boolean checkForSuBinary() {
        for (String binDir : BIN_LOCATIONS) {
            if (new File(binDir + "su").exists()) return true;
        }
        return false;
    }

    /**
     * Check for Superuser.apk (doesn't cover all existing scenarios).
     *
     * @return true if Superuser.apk exists
     */
    private boolean checkRootMethodSuperUserApk() {
        try {
            File file = new File("/system/app/Superuser.apk");
            if (file.exists()) return true;
        } catch (final Exception e) {
        }

        return false;
    }

    /**
     * Check for test-keys.
     *
     * @return true if the build tags contain test-keys
     */
    private boolean checkRootMethodTestKeys() {
        final String tags = Build.TAGS;
        return tags != null && tags.contains("test-keys");
    }

    private double getRunningTime() {
        return millisToHours(SystemClock.elapsedRealtime() - APP_START_TIME);
    }

    private double millisToHours(long millis) {
        return millis / 3600000D;
    }

    @Override
    public void setEnvironment(final String environment)
    {
        HashMap<String, Object> superProperties = new HashMap<>();
        addPropertiesToMap(environment, superProperties);
        mixpanelAPI.registerSuperPropertiesMap(superProperties);
    }

    private void addPropertiesToMap(final String environment, final Map<String, Object> properties) {
        if (environment != null) {
            final String envValue = environment.toUpperCase(Locale.US);
            mixpanelAPI.getPeople().set(PROPERTY_ENVIRONMENT, envValue);
            properties.put(PROPERTY_ENVIRONMENT, envValue);
        }
    }

    @Override
    public int getConnectionTimeout(int defaultValue) {
        Integer value = connectionTimeout.get();
        LOGGER.debug("Tweak requested - Connection timeout with value: {}", value);

        return value;
    }

    @Override
    public void addedInvitationCode(String invitationCode) {
        appInstanceIds.addInvitationCode(context, invitationCode);
    }

    @Override
    public void setMobileKeys(OrigoMobileKeys mobileKeys) {
        try {
            final Set<String> externalIdHashes = new HashSet<>();
            final Set<String> credentialSNHashes = new HashSet<>();
            for (int i = 0; i < mobileKeys.listMobileKeys().size(); ++i) {
                final AdditionalMetadata additionalMetadata = new AdditionalMetadata(i);

                final String externalId = ((OrigoMobileKey) mobileKeys.listMobileKeys().get(i)).getExternalId();
                final String credentialSerialNumber = additionalMetadata.getCredentialSerialNumber();
                if(externalId != null) {
                    externalIdHashes.add(CryptoUtilKt.sha1HashInHex(externalId));
                }
                if(credentialSerialNumber != null) {
                    credentialSNHashes.add(CryptoUtilKt.sha1HashInHex(credentialSerialNumber));
                }
            }
            final Map<String, Object> properties = new HashMap<>();
            properties.put(PROPERTY_EXTERNAL_ID_HASHES, externalIdHashes);
            properties.put(PROPERTY_CREDENTIAL_SN_HASHES, credentialSNHashes);
            mixpanelAPI.registerSuperPropertiesMap(properties);
        } catch (OrigoMobileKeysException createAdditionalMetadataFailed) {
            createAdditionalMetadataFailed.printStackTrace();
        }
    }

    @Override
    public void flushEvents() {
        mixpanelAPI.flush();
    }
}
