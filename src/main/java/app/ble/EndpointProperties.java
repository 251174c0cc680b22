package app.ble;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty;

import java.util.Map;
import java.util.TreeMap;

public final class EndpointProperties {
    private static String configStringA = "";
    private static String configStringB = "";
    private static final String ssdDiversificationData = null;

    private EndpointProperties() {
    }

    static {
        configStringA = StringCodec.decodeShort(configStringA, '\u008c', '\u0000');
        configStringB = StringCodec.decodeShort(configStringB, 'Â', '\u0000');
    }

    public static Map<EndpointApiProperty, String> buildEndpointProperties(EndpointInfo endpointInfo, DeviceState deviceInfo, ApiConfiguration apiConfiguration, ApplicationProperty[] applicationPropertyArr) {
        Map<EndpointApiProperty, String> properties = new TreeMap<>();
        putApplicationProperties(apiConfiguration, properties);
        putPushProperties(applicationPropertyArr, properties);
        putDeviceProperties(deviceInfo, properties);
        putEndpointInfo(endpointInfo, properties);
        putSecureElementProperties(properties);
        return properties;
    }

    public static Map<EndpointApiProperty, String> buildFromEnvironmentConfig(EndpointSource environmentConfig, ApplicationProperty... applicationPropertyArr) {
        return buildEndpointProperties(environmentConfig.getEndpointInfo(), environmentConfig.getEndpointState(), environmentConfig.getApiConfiguration(), applicationPropertyArr);
    }

    private static void putApplicationProperties(ApiConfiguration apiConfiguration, Map<EndpointApiProperty, String> map) {
        map.put(EndpointApiProperty.APPLICATION_VERSION, apiConfiguration.applicationDescription());
        map.put(EndpointApiProperty.APPLICATION_ID, apiConfiguration.applicationId());
    }

    private static void putDeviceProperties(DeviceState deviceInfo, Map<EndpointApiProperty, String> map) {
        map.put(EndpointApiProperty.OS_VERSION, deviceInfo.getOsVersion());
        map.put(EndpointApiProperty.PUSH_PROVIDER, deviceInfo.getPushProvider());
        map.put(EndpointApiProperty.BLE_CAPABILITY, Boolean.toString(deviceInfo.supportsBle()));
        map.put(EndpointApiProperty.HCE_CAPABILITY, Boolean.toString(deviceInfo.supportsHce()));
        map.put(EndpointApiProperty.NFC_CAPABILITY, Boolean.toString(false));
        map.put(EndpointApiProperty.OPEN_MOBILE_API, deviceInfo.getOpenMobileApiVersion());
        map.put(EndpointApiProperty.DEVICE_MANUFACTURER, deviceInfo.getManufacturer());
        map.put(EndpointApiProperty.DEVICE_MODEL, deviceInfo.getModel());
        map.put(EndpointApiProperty.SIM_OPERATOR, deviceInfo.getSimOperator());
        map.put(EndpointApiProperty.ROOT_DETECTED, Boolean.toString(deviceInfo.isLocked()));
        map.put(EndpointApiProperty.MOBILE_SDK_VERSION, deviceInfo.getSdkVersion());
        map.put(EndpointApiProperty.ACCESS_TOKEN, deviceInfo.getDeviceId());
    }

    private static void putPushProperties(ApplicationProperty[] applicationPropertyArr, Map<EndpointApiProperty, String> map) {
        if (applicationPropertyArr != null) {
            for (ApplicationProperty applicationProperty : applicationPropertyArr) {
                if (applicationProperty.key() == ApplicationProperty.Key.PUSH_ID) {
                    map.put(EndpointApiProperty.PUSH_ID, applicationProperty.value());
                }
            }
        }
    }

    private static void putSecureElementProperties(Map<EndpointApiProperty, String> map) {
        map.put(EndpointApiProperty.SECURE_ELEMENT_TYPE, StringCodec.decodeShort("", '^', '\u0000'));
        map.put(EndpointApiProperty.SSD_DIVERSIFICATION_DATA, ssdDiversificationData);
        map.put(EndpointApiProperty.SECURE_ELEMENT_ISSUER_ID, StringCodec.decodeShort("", 'l', '\u0002'));
    }

    private static void putEndpointInfo(EndpointInfo endpointInfo, Map<EndpointApiProperty, String> map) {
        if (endpointInfo != null) {
            map.put(EndpointApiProperty.HASH_ALG, String.valueOf(endpointInfo.getHashAlgorithm().algorithmId()));
            map.put(EndpointApiProperty.ENC_ALG, String.valueOf(endpointInfo.getEncryptionAlgorithm().algorithmId()));
            map.put(EndpointApiProperty.FILE_SYSTEM_SIZE, endpointInfo.getAllocatedFileSystemSize());
            map.put(EndpointApiProperty.SEOS_VERSION, endpointInfo.getEndpointAppVersion());
            map.put(EndpointApiProperty.TOOLS_VERSION, endpointInfo.getToolsVersion());
            map.put(EndpointApiProperty.FILE_SYSTEM_VERSION, endpointInfo.getFileSystemVersion());
            if (!endpointInfo.isPersonalized()) {
                map.put(EndpointApiProperty.SNMP_USERNAME, endpointInfo.getUsername());
            }
            if (endpointInfo.getSeosId() != null && !endpointInfo.getSeosId().equals(StringCodec.decodeShort("", 'î', '\u0005'))) {
                map.put(EndpointApiProperty.ENDPOINT_ID, endpointInfo.getSeosId());
            }
        }
    }
}
