package com.assaabloy.mobilekeys.api.tsm;

/**
 * A key server environment: where the SDK syncs the endpoint. The code is the one an invitation code
 * and the endpoint's Seos version carry; an environment the app gives explicitly has code 4.
 */
public class Environment {

    public static final int EXPLICIT_CODE = 4;

    public static final Environment PROD = new Environment("", "", 0, "Production");
    public static final Environment INTEGRATION = new Environment("", "", 5, "Integration");
    public static final Environment NONE = new Environment(null, null, -1, "None");

    private final String apiUrl;
    private final String sdkUrl;
    private final int code;
    private final String displayName;

    protected Environment(String apiUrl, String sdkUrl, int code, String displayName) {
        this.apiUrl = apiUrl;
        this.sdkUrl = sdkUrl;
        this.code = code;
        this.displayName = displayName;
    }

    public Environment(String apiUrl, String sdkUrl, String displayName) {
        this(apiUrl, sdkUrl, EXPLICIT_CODE, displayName);
    }

    public int code() {
        return code;
    }

    public String displayName() {
        return displayName;
    }

    public String url() {
        return apiUrl;
    }

    /**
     * No server key is pinned for these environments.
     */
    public String publicKey() {
        return null;
    }
}
