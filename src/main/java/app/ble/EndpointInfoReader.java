/*
 * Opens a secure element session and reads the endpoint's parameters and Seos protocol version,
 * returning them together as an EndpointInfo. load first tries the admin session parameters and,
 * if opening that session throws SessionException, retries with a session that selects an empty
 * Seos using a Genesis privacy keyset. The session is closed in a finally block whether reading
 * succeeds or throws. readEndpointInfo runs two get-object commands, parses the version, and
 * checks the environment against the one given at construction.
 */
package app.ble;

import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.seos.access.Select;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.auth.GenesisPrivacyKeyset;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.commands.SeosObjects;
import com.assaabloy.seos.access.domain.DataObject;
import com.assaabloy.seos.access.domain.EndpointParameters;

public class EndpointInfoReader {

    private final SecureElementManager sessionFactory;
    private final DeviceState settings;
    private final Environment environment;

    public EndpointInfoReader(SecureElementManager sessionFactory, DeviceState settings, Environment environment) {
        this.sessionFactory = sessionFactory;
        this.settings = settings;
        this.environment = environment;
    }
    private EndpointInfo readEndpointInfo(Session session) {
        CommandResult<EndpointParameters> endpTxn = session.execute(Commands.getSeosObject(SeosObjects.ENDPOINT_PARAMETERS));
        CommandResultUtil.checkResult(endpTxn, StringCodec.decode("", (char) 245, (char) 133, (char) 2));

        // Reads the data object stored under the protocol tag, from which the Seos version is
        // parsed.
        CommandResult<DataObject> seosTxn = session.execute(Commands.getSeosObject(SeosObjects.dataObject(SeosVersion.PROTOCOL_TAG)));

        CommandResultUtil.checkResult(seosTxn, StringCodec.decodeShort("", (char) 89, (char) 4));
        SeosVersion version;
        // This local shadows the field of the same name; resolveEnvironment reads the field, not
        // this variable.
        Environment environment;
        // Without version data the version becomes UNKNOWN_VERSION and the environment null, and
        // resolveEnvironment is not consulted.
        if (seosTxn.hasResponseData()) {
            version = SeosVersion.parse(seosTxn.responseData().seosData());
            environment = resolveEnvironment(version);
        }
        else {
            environment = null;
            version = SeosVersion.UNKNOWN_VERSION;
        }

        // Endpoint parameters are required, but this check runs after the version is parsed, so an
        // ApiException from resolveEnvironment is thrown before this one.
        if(!endpTxn.hasResponseData()) {
            throw new SecureElementException(StringCodec.decodeShort("", (char) 228, (char) 4));
        }

        return new EndpointInfo(version,
                                environment,
                                endpTxn.responseData(),
                                session.selectionResult(),
                                settings.getSdkVersion(), settings);
    }

    /**
     * A configured environment must have a code equal to the version's minor number, and minor 4
     * requires one to be configured. Minor 4 returns the configured instance, while any other
     * minor builds one with SeosEnvironment.fromCode. For example, nothing configured and minor 2
     * gives fromCode(2), and configured code 3 with minor 3 gives fromCode(3).
     */
    private Environment resolveEnvironment(SeosVersion version) {
        int minorVersion = version.getMinor();

        if (environment != null && environment.code() != minorVersion) {
            throw new ApiException(InternalErrorCode.ENDPOINT_ERROR, StringCodec.decodeShort("", (char) 121, (char) 0));
        }
        if (environment == null && minorVersion == 4) {
            throw new ApiException(InternalErrorCode.ENDPOINT_ERROR, StringCodec.decode("", (char) 72, (char) 245, (char) 3));
        }

        return minorVersion == 4 ? environment : SeosEnvironment.fromCode(version.getMinor());
    }

    public EndpointInfo load() throws SessionException {
        Session session = null;
        try {
            try {
                session = sessionFactory.openSession(MobileKeys.ADMIN_SESSION_PARAMS);
            }
            catch (SessionException ex) {
                session = sessionFactory.openSession(new SessionParameters.Builder().setSelection(Select.selectEmptySeos()).setPrivacyKeyset(new GenesisPrivacyKeyset()).build());
            }

            return readEndpointInfo(session);
        }
        finally {
            // Stays null only when both open attempts threw, so there is nothing to close.
            if (session != null) {
                session.close();
            }
        }
    }
}
