package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.domain.EndpointParameters;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;

import java.io.IOException;

import app.ble.DeviceState;
import app.ble.SeosVersion;

/**
 * What the endpoint (the Seos applet in the secure element) says about itself: its Seos id and version,
 * the environment it was personalized for, and its parameters object, a sequence of the hash and encryption
 * algorithm ids, the allocated file system size, the endpoint application, tools and file system versions
 * and the SNMP user name.
 */
public class EndpointInfo {

    private final SeosVersion version;
    private final Environment environment;
    private final ASN1Sequence parameters;

    public EndpointInfo(SeosVersion version, Environment environment, EndpointParameters endpointParameters,
                        ApduResult selectionResult, String sdkVersion, DeviceState settings) {
        this.version = version;
        this.environment = environment;
        try {
            this.parameters = (ASN1Sequence) new ASN1InputStream(endpointParameters.seosData()).readObject();
        } catch (IOException | ClassCastException e) {
            throw new ApiException(InternalErrorCode.ENDPOINT_ERROR, e);
        }
    }

    public String getSeosId() {
        return version.getSerialNumber();
    }

    public boolean isPersonalized() {
        return version.isKnown();
    }

    public int getEnvironmentCode() {
        return version.getMinor();
    }

    public String getDirectDownloadURL() {
        return environment == null ? null : environment.url();
    }

    public HashAlgorithm getHashAlgorithm() {
        for (HashAlgorithm algorithm : HashAlgorithm.values()) {
            if (algorithm.algorithmId() == number(0)) {
                return algorithm;
            }
        }
        throw new ApiException(InternalErrorCode.ENDPOINT_ERROR);
    }

    public EncryptionAlgorithm getEncryptionAlgorithm() {
        for (EncryptionAlgorithm algorithm : EncryptionAlgorithm.values()) {
            if (algorithm.algorithmId() == number(1)) {
                return algorithm;
            }
        }
        throw new ApiException(InternalErrorCode.ENDPOINT_ERROR);
    }

    public String getAllocatedFileSystemSize() {
        return text(2);
    }

    public String getEndpointAppVersion() {
        return text(3);
    }

    public String getToolsVersion() {
        return text(4);
    }

    public String getFileSystemVersion() {
        return text(5);
    }

    public String getUsername() {
        return text(6);
    }

    private byte number(int index) {
        return ((ASN1Integer) parameters.getObjectAt(index)).getValue().byteValue();
    }

    private String text(int index) {
        ASN1Encodable value = parameters.getObjectAt(index);
        return value instanceof ASN1String ? ((ASN1String) value).getString() : value.toString();
    }
}
