package app.ble;

import com.assaabloy.mobilekeys.api.ble.OpeningType;

import java.util.List;
import java.util.Set;

/**
 * Settings of the phone as peripheral: advertising, the GATT server's UUIDs and the RSSI levels.
 * Some names differ from their meaning: getTimeoutSeconds() is the advertise mode, getMaxRetries() the
 * TX power level, getCount() the manufacturer id and getCreatedAt() the retry delay in ms.
 */
public interface ReaderSettings {

    boolean isAutoOpenEnabled();

    int getTimeoutSeconds();

    int getChannel();

    int getLimit();

    int getRank();

    int getPriority();

    List<Integer> getOpeningTypeCodes();

    String getKeyType();

    Set<OpeningType> getOpeningTypes();

    String getAppId();

    String getVendorId();

    long getCreatedAt();

    boolean isLocked();

    boolean isEnabled();

    boolean isSecureMode();

    int getSiteId();

    String getSiteName();

    String getSiteCode();

    int getLevel();

    int getCount();

    String getLabel();

    boolean isRetryEnabled();

    int getMaxRetries();
}
