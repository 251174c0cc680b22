package com.selbevia.origo.api;

import com.assaabloy.mobilekeys.api.EndpointInfo;

public class OrigoEndpointInfo {

    private final EndpointInfo endpointInfo;

    public OrigoEndpointInfo(EndpointInfo endpointInfo) {
        this.endpointInfo = endpointInfo;
    }

    public String getSeosId() {
        return endpointInfo.getSeosId();
    }

    public String getAllocatedFileSystemSize() {
        return endpointInfo.getAllocatedFileSystemSize();
    }
}
