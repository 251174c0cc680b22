package app.ble;

import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty;
import com.assaabloy.mobilekeys.endpointApi.dto.UpdateProperties;
import com.google.gson.Gson;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.zip.Adler32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EndpointPropertySync implements SessionFactory {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigBase.class);

    private final HttpClient httpClient;
    private final MobileKeysCallback callback;
    private final EndpointSource endpointSource;
    private final ApplicationProperty[] properties;


    public EndpointPropertySync(final HttpClient httpClient, final MobileKeysCallback callback,
                              final EndpointSource source, final ApplicationProperty... properties) {
        this.httpClient = httpClient;
        this.callback = callback;
        this.endpointSource = source;
        this.properties = properties;
    }

    @Override
    public ChannelControl createChannel() {

        final Map<EndpointApiProperty, String> newProperties =
                EndpointProperties.buildEndpointProperties(
                        endpointSource.getEndpointInfo(),
                        endpointSource.getEndpointState(),
                        endpointSource.getApiConfiguration(),
                        properties);

        final long checksum = computeChecksum(newProperties);

        if (endpointSource.getEndpointState().getPropertiesChecksum() != checksum) {
            try {
                final Gson gson = new Gson();
                final UpdateProperties updateProperties = new UpdateProperties().withProperties(newProperties);
                final String json = gson.toJson(updateProperties);
                final ApiResponse response = httpClient.send(buildUrl(), json, HttpClient.Method.UPDATE);
                if (!response.isSuccess()) {
                    final ApiException apiException = new ApiException(InternalErrorCode.INTERNAL_ERROR,
                            StringCodec.decodeShort("", 'W', '\u0002') + response.getStatusCode()
                            + StringCodec.decodeShort("", '\u0093', '\u0004') + response.getBody());
                    return new CallbackChannelControl(callback, apiException);
                }
                endpointSource.getEndpointState().setPropertiesChecksum(checksum);

                if (endpointSource.getEndpointInfo().isPersonalized()) {

                    endpointSource.getEndpointState().setUpdateTime(endpointSource.getEndpointInfo().getSeosId(), System.currentTimeMillis());
                }
            } catch (NetworkException e) {

                e.getMessage();

                return new CallbackChannelControl(callback, new ApiException(InternalErrorCode.SERVER_COMMUNICATION_FAILED, e));
            }
        }
        return new CallbackChannelControl(callback);
    }

    private long computeChecksum(final Map<EndpointApiProperty, String> properties) {
        final Adler32 adler32 = new Adler32();
        for (final String value : properties.values()) {
            if (value != null && !value.isEmpty()) {
                adler32.update(value.getBytes(Charset.forName(StringCodec.decodeShort("xvgMW", '.', '\u0001'))));
            }
        }
        return adler32.getValue();
    }

    private String buildUrl() {
        return HeaderFormatter.formatTriple(endpointSource.getEndpointInfo().getDirectDownloadURL(),
                endpointSource.getEndpointInfo().getSeosId(), endpointSource.getEndpointState().getDeviceId());
    }

}
