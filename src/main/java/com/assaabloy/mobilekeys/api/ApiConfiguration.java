package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.hce.NfcParameters;
import com.assaabloy.mobilekeys.api.network.NetworkParameters;

/**
 * The app's settings for the SDK, given to {@link MobileKeysApi#initialize}.
 */
public class ApiConfiguration {

    private final String applicationId;
    private final String applicationDescription;
    private final NfcParameters nfcParameters;
    private final NetworkParameters networkParameters;

    private ApiConfiguration(Builder builder) {
        this.applicationId = builder.applicationId;
        this.applicationDescription = builder.applicationDescription;
        this.nfcParameters = builder.nfcParameters;
        this.networkParameters = builder.networkParameters;
    }

    public String applicationId() {
        return applicationId;
    }

    public String applicationDescription() {
        return applicationDescription;
    }

    public NfcParameters nfcParameters() {
        return nfcParameters;
    }

    public NetworkParameters networkParameters() {
        return networkParameters;
    }

    public static class Builder {
        private String applicationId;
        private String applicationDescription;
        private NfcParameters nfcParameters = new NfcParameters();
        private NetworkParameters networkParameters = new NetworkParameters(NetworkParameters.DEFAULT_TIMEOUT_MS, NetworkParameters.DEFAULT_TIMEOUT_MS);

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setApplicationDescription(String applicationDescription) {
            this.applicationDescription = applicationDescription;
            return this;
        }

        public Builder setNfcParameters(NfcParameters nfcParameters) {
            this.nfcParameters = nfcParameters;
            return this;
        }

        public Builder setNetworkParameters(NetworkParameters networkParameters) {
            this.networkParameters = networkParameters;
            return this;
        }

        public ApiConfiguration build() {
            return new ApiConfiguration(this);
        }
    }
}
