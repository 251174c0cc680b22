/*
 * Builds a statistics event of type UNLOCK for one successful BLE unlock. The constructor passes
 * the opening type, reader data, credential hashes, location, endpoint id, RSSI rate figures and
 * scan time as named properties to the base varargs constructor. The increments override asks the
 * consumer to add 1 to the successful unlock counter.
 */
package com.selbevia.origo.statistics.ble;

import com.assaabloy.mobilekeys.api.ble.Reader;
import com.selbevia.origo.api.OrigoAdditionalMetadata;
import com.selbevia.origo.api.OrigoEndpointInfo;
import com.selbevia.origo.statistics.StatisticsEvent;
import com.selbevia.origo.statistics.StatisticsEventImpl;
import com.selbevia.origo.utils.CryptoUtilKt;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class UnlockSuccessTimedEvent extends StatisticsEventImpl {
    static final String OPENING_TYPE = "Opening type";
    static final String RSSI = "RSSI";
    static final String READER_UUID = "readerUuid";
    static final String BLE_ID = "bleId";
    static final String CREDENTIAL_SN_HASHES = "credentialSnHashes";
    static final String DETAILS = "Details";
    static final String NETWORK_AVAILABLE = "Network available";
    static final String SCAN_DURATION = "Seconds scanning";
    static final String SUCCESSFUL_OPENINGS = "Successful unlock count";
    static final String LATITUDE = "lat";
    static final String LONGITUDE = "long";
    static final String ENDPOINT = "Endpoint";
    static final String RSSI_RATE_AVERAGE = "RSSI rate average";
    static final String RSSI_RATE_MAX_DELAY = "RSSI rate max delay";
    static final String RSSI_RATE_STANDARD_DEVIATION = "RSSI rate standard deviation";

    /**
     * A null reader gives RSSI 0, an empty READER_UUID and an integer 0 for BLE_ID, which is
     * otherwise a hex SHA-1 string of the reader address. openingType and origoEndpointInfo are
     * dereferenced and must not be null. credentialSnHashes is stored as the list reference
     * itself.
     */
    public UnlockSuccessTimedEvent(UnlockEventType openingType, Reader reader, List<String> credentialSnHashes, double latitude, double longitude, OrigoEndpointInfo origoEndpointInfo, long rssiRateAverage, long rssiRateMaxDelay, long rssiRateStandardDeviation, double seconds) {
        super(StatisticsEvent.EventType.UNLOCK,
                new AbstractMap.SimpleEntry<>(OPENING_TYPE, openingType.name()),
                new AbstractMap.SimpleEntry<>(RSSI, reader != null ? reader.rssi() : 0),
                new AbstractMap.SimpleEntry<>(READER_UUID, reader != null ? OrigoAdditionalMetadata.bytesToHexString(reader.getOptionalScanResponseData()) : ""),
                new AbstractMap.SimpleEntry<>(BLE_ID, reader != null ? CryptoUtilKt.sha1HashInHex(reader.address()) : 0),
                new AbstractMap.SimpleEntry<>(CREDENTIAL_SN_HASHES, credentialSnHashes),
                new AbstractMap.SimpleEntry<>(LATITUDE, latitude),
                new AbstractMap.SimpleEntry<>(LONGITUDE, longitude),
                new AbstractMap.SimpleEntry<>(ENDPOINT, origoEndpointInfo.getSeosId()),
                new AbstractMap.SimpleEntry<>(RSSI_RATE_AVERAGE, rssiRateAverage),
                new AbstractMap.SimpleEntry<>(RSSI_RATE_MAX_DELAY, rssiRateMaxDelay),
                new AbstractMap.SimpleEntry<>(RSSI_RATE_STANDARD_DEVIATION, rssiRateStandardDeviation),
                new AbstractMap.SimpleEntry<>(SCAN_DURATION, seconds));
    }

    @Override
    public Map<String, ? extends Number> increments() {
        // Always counts exactly one success, in an immutable single-entry map.
        return Collections.singletonMap(SUCCESSFUL_OPENINGS, 1);
    }
}
