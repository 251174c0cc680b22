package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.hce.NfcParameters;
import com.assaabloy.mobilekeys.api.network.NetworkParameters;
import com.assaabloy.mobilekeys.api.tsm.Environment;

/**
 * The app's settings for the SDK, given to {@link MobileKeysApi#initialize}.
 */
public class ApiConfiguration {

    private final String applicationId;
    private final String applicationDescription;
    private final NfcParameters nfcParameters;
    private final NetworkParameters networkParameters;
    private final Environment environment;

    private ApiConfiguration(Builder builder) {
        this.applicationId = builder.applicationId;
        this.applicationDescription = builder.applicationDescription;
        this.nfcParameters = builder.nfcParameters;
        this.networkParameters = builder.networkParameters;
        this.environment = builder.environment;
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

    /**
     * The key server environment the app names explicitly, or null: then the invitation code names it.
     */
    public Environment environment() {
        return environment;
    }

    public static class Builder {
        private String applicationId;
        private String applicationDescription;
        private NfcParameters nfcParameters = new NfcParameters();
        private NetworkParameters networkParameters = new NetworkParameters(NetworkParameters.DEFAULT_TIMEOUT_MS, NetworkParameters.DEFAULT_TIMEOUT_MS);
        private Environment environment;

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

        public Builder setEnvironment(Environment environment) {
            this.environment = environment;
            return this;
        }

        public ApiConfiguration build() {
            return new ApiConfiguration(this);
        }
    }
}
