package app.ble;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.EndpointInfo;

/**
 * Where the endpoint's properties come from.
 */
public interface EndpointSource {

    EndpointInfo getEndpointInfo();

    DeviceState getEndpointState();

    ApiConfiguration getApiConfiguration();
}
