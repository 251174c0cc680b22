package app.ble;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.seos.access.domain.SeosTag;

import java.io.IOException;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;

public class SeosVersion {

    public static final SeosTag PROTOCOL_TAG = new SeosTag(0xFF01);
    public static final SeosVersion UNKNOWN_VERSION = new SeosVersion(1, null, -1);

    private final int major;
    private final String serialNumber;
    private final int minor;

    public SeosVersion(int major, String serialNumber, int minor) {
        this.major = major;
        this.serialNumber = serialNumber;
        this.minor = minor;
    }

    public static SeosVersion parse(byte[] bytes) {
        try {

            ASN1Sequence seq = ((ASN1Sequence) new ASN1InputStream(bytes).readObject());
            Enumeration objects = seq.getObjects();
            int major = ((ASN1Integer) objects.nextElement()).getValue()
                    .intValue();

            if (major != 1) {
                throw new ApiException(InternalErrorCode.INTERNAL_ERROR, StringCodec.decodeShort("", '\u00dd', '\u0004') + major);
            }

            ASN1Integer serialNumber = ((ASN1Integer) objects.nextElement());
            ASN1Integer minor = ((ASN1Integer) objects.nextElement());
            return new SeosVersion(major, String.valueOf(serialNumber.getPositiveValue()), minor.getPositiveValue().intValue());

        } catch (IOException e) {
            throw new ApiException(
                    InternalErrorCode.INTERNAL_ERROR,
                    e,
                    StringCodec.decodeShort("", '\u009e', '\u0005'));
        }
    }

    public boolean isKnown() {
        return this != UNKNOWN_VERSION;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getMinor() {
        return minor;
    }

    public int getMajor() {
        return major;
    }
}
