package app.ble;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Reads a reader's scan record (its AD structures): the 128-bit service UUID, the local name and the
 * manufacturer data, which {@link AdvertisementData#parse} decodes.
 */
public class BeaconParser {

    private static final int TYPE_UUID128_INCOMPLETE = 0x06;
    private static final int TYPE_UUID128_COMPLETE = 0x07;
    private static final int TYPE_NAME_SHORT = 0x08;
    private static final int TYPE_NAME_COMPLETE = 0x09;
    private static final int TYPE_MANUFACTURER_DATA = 0xFF;

    private final AdvertisementData vendorData;

    public BeaconParser(AdvertisementData vendorData) {
        this.vendorData = vendorData;
    }

    public SessionConfig parseSessionConfig(byte[] scanRecord) {
        AdvertisementData advertisementData = vendorData;
        String name = "";
        ByteBuffer manufacturerData = findField(scanRecord, TYPE_MANUFACTURER_DATA);
        if (manufacturerData != null && manufacturerData.remaining() >= 2) {
            short companyId = manufacturerData.order(ByteOrder.LITTLE_ENDIAN).getShort();
            advertisementData = AdvertisementData.parse(manufacturerData.order(ByteOrder.BIG_ENDIAN), companyId, vendorData);
        }
        ByteBuffer nameField = findField(scanRecord, TYPE_NAME_COMPLETE);
        if (nameField == null) {
            nameField = findField(scanRecord, TYPE_NAME_SHORT);
        }
        if (nameField != null) {
            byte[] nameBytes = new byte[nameField.remaining()];
            nameField.get(nameBytes);
            name = new String(nameBytes, StandardCharsets.UTF_8);
        }
        return new SessionConfig(findServiceUuid(scanRecord), advertisementData, name, 0);
    }

    public static UUID findServiceUuid(byte[] scanRecord) {
        ByteBuffer field = findField(scanRecord, TYPE_UUID128_COMPLETE);
        if (field == null) {
            field = findField(scanRecord, TYPE_UUID128_INCOMPLETE);
        }
        if (field == null || field.remaining() < 16) {
            return null;
        }
        field.order(ByteOrder.LITTLE_ENDIAN);
        long leastSignificant = field.getLong();
        long mostSignificant = field.getLong();
        return new UUID(mostSignificant, leastSignificant);
    }

    private static ByteBuffer findField(byte[] scanRecord, int type) {
        int index = 0;
        while (scanRecord != null && index + 1 < scanRecord.length) {
            int length = scanRecord[index] & 0xFF;
            if (length == 0 || index + 1 + length > scanRecord.length) {
                return null;
            }
            if ((scanRecord[index + 1] & 0xFF) == type) {
                return ByteBuffer.wrap(scanRecord, index + 2, length - 1).slice();
            }
            index += length + 1;
        }
        return null;
    }
}
