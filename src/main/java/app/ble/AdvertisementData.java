package app.ble;

import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.RssiConfiguration;
import com.assaabloy.mobilekeys.api.ble.profile.CommunicationProfileVersion;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

public class AdvertisementData {


    private static final int PROFILE_V1 = 1;
    public static final byte PROFILE_V0 = 0;

    private static final byte MASK_LOW_NIBBLE = 0x0F;
    private static final byte MASK_HIGH_NIBBLE = (byte) 0xF0;

    public static final short COMPANY_ID = 0x012E;

    private static final byte FLAG_HIGH_BIT = -128;
    private static final byte FLAG_EXTENDED = 0x10;
    private static final byte FLAG_RESPONSE = 0x40;
    private static final byte FLAG_ACK = 0x40;

    private static final byte[] RESERVED_BYTES = {0x00, 0x00, 0x00};
    private static final int HEADER_SIZE = 4;

    private final byte profileVersion;
    private final byte[] payload;

    private final boolean reducedFormat;
    private final boolean extended;
    private final boolean scanOnly;
    private final String deviceName;

    private Set<OpeningType> openingTypes;
    private RssiConfiguration rssiConfiguration;

    public AdvertisementData(byte profileVersion, int rssiNear, int rssiNearStart, int rssiFarStart, int rssiFar, boolean reducedFormat, boolean extended, boolean scanOnly, byte[] payload, String deviceName, Set<OpeningType> openingTypes) {
        this.profileVersion = profileVersion;
        this.reducedFormat = reducedFormat;
        this.extended = extended;
        this.scanOnly = scanOnly;
        this.payload = payload;
        this.deviceName = deviceName;
        this.openingTypes = openingTypes;
        this.rssiConfiguration = new RssiConfiguration(rssiNear, rssiNearStart, rssiFarStart, rssiFar);
    }

    public static UUID toServiceUuid(String shortUuid, int selectLockWithPassthroughCommand) {
        return buildUuid(shortUuid, selectLockWithPassthroughCommand);
    }

    public static UUID toCharacteristicUuid(String shortUuid, int commandCharacteristic) {
        return buildUuid(shortUuid, commandCharacteristic);
    }

    public static UUID toDescriptorUuid(String shortUuid, int notificationDescriptor) {
        return buildUuid(shortUuid, notificationDescriptor);
    }


    private static UUID buildUuid(String shortUuid, Integer lowestByte) {
        String withZeroes = findByteSequence(shortUuid);

        UUID baseUuid = UUID.fromString(withZeroes);
        long lsb = baseUuid.getLeastSignificantBits();
        long msb = baseUuid.getMostSignificantBits();

        lsb = lsb | lowestByte;
        return new UUID(msb, lsb);
    }

    private static String findByteSequence(String shortUuid) {
        byte[] oneByteSeq = RESERVED_BYTES;
        return shortUuid + HexUtils.toHex(oneByteSeq);
    }

    public static byte[] encodeAdvertisement(
            Set<OpeningType> openingTypes,
            int rssiNear, int rssiNearStart,
            int rssiFarStart, int rssiFar,
            boolean isReducedFormat, boolean corruptedVersion, boolean isIncomingKey,
            boolean isExtended, int signalStrengthProviderMaxRssi, int maxRssiValue) {

        var outStream = new ByteArrayOutputStream();

        int rssiLength = isReducedFormat ? 21 : 20;

        byte lengthByte = !corruptedVersion ? ((byte) FLAG_HIGH_BIT) : (byte) 0x00;
        if (isIncomingKey) {
            lengthByte |= FLAG_RESPONSE;
        }

        if (isExtended) {
            lengthByte |= FLAG_EXTENDED;
            rssiLength = rssiLength + 6;
        }

        for (OpeningType openingType : openingTypes) {
            lengthByte |= openingType.supportedBitMask();
        }

        outStream.write(rssiLength);
        outStream.write(lengthByte);
        outStream.write(rssiNear);
        outStream.write(rssiNearStart);
        outStream.write(rssiFarStart);
        if (isReducedFormat) {
            outStream.write(rssiFar);
        }

        if (isExtended) {
            byte[] bytes = emptyBytes(signalStrengthProviderMaxRssi);
            for (byte val : bytes) {
                outStream.write(val);
            }

            int maxRssiHigher = (maxRssiValue >> 8) & 0xFF;
            int maxRssiLower = maxRssiValue & 0xFF;

            outStream.write(maxRssiHigher);
            outStream.write(maxRssiLower);
        }

        return outStream.toByteArray();
    }

    private static AdvertisementData parseAdvertisement(ByteBuffer payload, byte profileVersion, byte[] advertBytes) {
        var openingTypes = EnumSet.noneOf(OpeningType.class);

        int firstByte = payload.get();
        boolean isExtended = (firstByte & FLAG_ACK) != 0;
        boolean reducedFormatFlag = (firstByte & FLAG_HIGH_BIT) == 0;

        for (var openingType : OpeningType.values()) {
            if ((openingType.supportedBitMask() & firstByte) != 0) {
                openingTypes.add(openingType);
            }
        }

        byte rssi = payload.get();

        byte rssiStart = payload.hasRemaining() ? payload.get() : 0;
        byte rssiEnd = payload.hasRemaining() ? payload.get() : 0;
        byte rssiMax = payload.hasRemaining() ? payload.get() : (byte) -75;

        return new AdvertisementData(profileVersion, rssi, rssiStart, rssiEnd, rssiMax, reducedFormatFlag, isExtended, false, advertBytes, null, openingTypes);
    }

    private static String formatIdentifier(ByteBuffer payloadBuffer) {
        try {
            byte firstByte = payloadBuffer.get();
            byte secondByte = payloadBuffer.get();
            byte thirdByte = payloadBuffer.get();
            byte fourthByte = payloadBuffer.get();

            short finalBytes = payloadBuffer.getShort();

            return String.format(StringCodec.decode("", '\u00ef', '\u0011', '\u0003'), unsignedByteString(fourthByte), unsignedByteString(thirdByte), unsignedByteString(secondByte), unsignedByteString(firstByte), unsignedShortString(finalBytes));
        } catch (Exception e) {
            return null;
        }
    }

    private static String unsignedByteString(byte val) {
        return String.valueOf(val & 0xFF);
    }

    private static String unsignedShortString(short val) {
        return String.valueOf(val & 0xFFFF);
    }

    private static byte[] emptyBytes(int length) {
        return new byte[]{};
    }

    public byte getProfileVersion() {
        return profileVersion;
    }


    public byte[] getPayload() {
        return payload;
    }

    public boolean isReducedFormat() {
        return reducedFormat;
    }

    public Set<OpeningType> getOpeningTypes() {
        return Collections.unmodifiableSet(openingTypes);
    }

    public boolean isExtended() {
        return extended;
    }


    public CommunicationProfileVersion getCommunicationProfileVersion() {
        if (profileVersion == PROFILE_V1) {
            return CommunicationProfileVersion.V1;
        } else if (profileVersion == PROFILE_V0) {
            return CommunicationProfileVersion.V0;
        }

        return CommunicationProfileVersion.V1NA;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public RssiConfiguration getRssiConfiguration() {
        return rssiConfiguration;
    }

    public boolean isScanOnly() {
        return scanOnly;
    }

    public boolean supportsOpeningType(OpeningType openingType) {
        return this.openingTypes.contains(openingType);
    }

    public static byte[] encodeCompactAdvert(Set<OpeningType> openingTypes, int rssiValue) {
        var outStream = new ByteArrayOutputStream();
        byte firstByte = 0;
        for (OpeningType openingType : openingTypes) {
            firstByte |= openingType.supportedBitMask();
        }

        outStream.write(18);
        outStream.write(firstByte);
        outStream.write(rssiValue);

        return outStream.toByteArray();
    }

    public static AdvertisementData parse(ByteBuffer payload, Short pairingConfirmation, AdvertisementData nullValue) {
        try {
            if (pairingConfirmation != COMPANY_ID) {
                return nullValue;
            }

            // high nibble: profile version, low nibble: length of the advertisement section
            var firstByte = payload.get();
            var profileVersion = (byte) ((firstByte & MASK_HIGH_NIBBLE) >>> 4);
            if (profileVersion != PROFILE_V1) {
                return nullValue;
            }

            var slice = payload.slice();

            var len = Math.min(slice.limit(), (byte) (firstByte & MASK_LOW_NIBBLE));
            ((Buffer) slice).limit(len);

            ((Buffer) payload).position(payload.position() + len);
            var advertBytes = new byte[payload.remaining()];
            payload.get(advertBytes);

            return parseAdvertisement(slice, profileVersion, advertBytes);
        } catch (Exception e) {
            return nullValue;
        }
    }
}
