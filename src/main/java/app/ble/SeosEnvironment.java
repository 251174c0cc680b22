package app.ble;

import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.mobilekeys.common.invitation.InvitationCode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SeosEnvironment extends Environment {
    private static final int MAX_CODE = 15;
    private static final SeosEnvironment ENVIRONMENT_CODE_6 = new SeosEnvironment(StringCodec.decodeShort("", 'K', '\u0001'), StringCodec.decodeShort("", '¬', '\u0000'), 6, StringCodec.decodeShort("U}\u0005v~zxvmuz%:", 'w', '\u0001'));
    private static final SeosEnvironment ENVIRONMENT_CODE_3 = new SeosEnvironment(StringCodec.decode("", '5', 'Y', '\u0001'), StringCodec.decode("", 'Ä', 'f', '\u0003'), 3, StringCodec.decodeShort("\n4=1;9992<Co\u0004", 'D', '\u0004'));
    private static final SeosEnvironment ENVIRONMENT_CODE_2 = new SeosEnvironment(StringCodec.decode("", 'Ü', '\u0097', '\u0003'), StringCodec.decode("", 'Å', 'ÿ', '\u0002'), 2, StringCodec.decodeShort("0ZcWa___Xbi\u0016)", '÷', '\u0005'));
    private static final SeosEnvironment ENVIRONMENT_CODE_1 = new SeosEnvironment(StringCodec.decode("", 'Ü', 'Ì', '\u0003'), StringCodec.decodeShort("", 'Ð', '\u0005'), 1, StringCodec.decode("U}\u0005v~zxvmuz%5", '%', 'J', '\u0002'));
    public static final List<Environment> ALL_ENVIRONMENTS = Collections.unmodifiableList(Arrays.asList(new Environment[]{Environment.PROD, Environment.INTEGRATION, ENVIRONMENT_CODE_6, ENVIRONMENT_CODE_1, ENVIRONMENT_CODE_2, ENVIRONMENT_CODE_3}));

    private SeosEnvironment(String apiUrl, String sdkUrl, int code, String displayName) {
        super(apiUrl, sdkUrl, code, displayName);
    }

    public SeosEnvironment(String apiUrl, String sdkUrl, String displayName) {
        super(apiUrl, sdkUrl, displayName);
    }

    public static void checkCode(int value, Environment current) throws ApiException {
        if (value != current.code()) {
            throw new ApiException(InternalErrorCode.UNKNOWN_INVITATION_CODE);
        }
    }

    public static Environment fromInvitationCode(String invitationCode) throws ApiException {
        try {
            return fromCode(InvitationCode.environmentFromCode(invitationCode));
        } catch (IllegalArgumentException e) {
            throw new ApiException(InternalErrorCode.UNKNOWN_INVITATION_CODE);
        }
    }

    public static Environment fromCode(int code) {
        Environment environment = null;

        if (code == 4) {
            throw new IllegalArgumentException(StringCodec.decodeShort("", '¦', '\u0000'));
        }
        if (code < 0 || code > MAX_CODE) {
            throw new IllegalArgumentException(StringCodec.decode("", 'â', '\\', '\u0000'));
        }

        for (Environment currentEnvironment : ALL_ENVIRONMENTS) {
            if (currentEnvironment.code() == code) {
                environment = currentEnvironment;
            }
        }
        if (environment == null) {
            throw new IllegalArgumentException(new StringBuilder(StringCodec.decodeShort("", 'í', '\u0002')).append(code).toString());
        }
        return environment;
    }

    public static Environment fromDisplayName(String requestedDisplayName) {
        Environment environment = NONE;
        for (Environment currentEnvironment : ALL_ENVIRONMENTS) {
            if (currentEnvironment.displayName().equals(requestedDisplayName)) {
                environment = currentEnvironment;
            }
        }
        return environment;
    }

    public static void checkInvitationCode(Environment explicitEnvironment, String invitationCode) throws ApiException {
        try {
            checkCode(InvitationCode.environmentFromCode(invitationCode), explicitEnvironment);
        } catch (IllegalArgumentException e) {
            throw new ApiException(InternalErrorCode.UNKNOWN_INVITATION_CODE);
        }
    }

    public static void checkPersonalization(Environment environment, EndpointInfo endpointInfo) throws ApiException{
        if (endpointInfo.isPersonalized() && endpointInfo.getEnvironmentCode() != environment.code()) {
            throw new ApiException(InternalErrorCode.UNKNOWN_INVITATION_CODE);
        }
    }
}
