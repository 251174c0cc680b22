package app.ble;

import android.content.Context;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.KeyIdentifier;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.ble.Device;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.Select;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.auth.DisabledPrivacyKeyset;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.commands.SeosObjects;
import com.assaabloy.seos.access.domain.DataObject;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import device.AndroidDeviceSettings;

/**
 * The SDK's {@link com.assaabloy.mobilekeys.api.MobileKeys}: the keys in the vault of the software secure
 * element, reached through its {@link SecureElementManager}.
 */
public class MobileKeysImpl implements InternalMobileKeys, EndpointSource {

    /** The additional metadata a key carries (access token, title, name, credential serial number, policy). */
    private static final int[] METADATA_TAGS = {0x0C, 0x0D, 0x0E, 0x0F, 0x10};

    private static final Command<List<Oid>> LIST_KEYS = new Command<List<Oid>>() {
        @Override
        public ApduCommand apdu() {
            return SeosApduFactory.listAdfCommand(true, true);
        }

        @Override
        public List<Oid> parseResponse(byte[] responseData) {
            List<Oid> oids = new ArrayList<>();
            try {
                SeosInputStream in = new SeosInputStream(responseData);
                for (SeosObject object = in.readObject(); object != null; object = in.readObject()) {
                    if (object instanceof Oid) {
                        oids.add((Oid) object);
                    }
                }
            } catch (IOException e) {
                throw new ApiException(InternalErrorCode.SECURE_ELEMENT_ERROR, e);
            }
            return oids;
        }
    };

    private final SecureElementManager manager;
    private final StatisticsListener connectionListener;
    private final Connection connection;
    private final HttpClient httpClient = new DefaultConfig();
    private final DeviceState settings;
    private final ApiConfiguration apiConfiguration;
    private final RetryingCallback readback;

    public MobileKeysImpl(Context context, StatisticsListener connectionListener) {
        this(context, new ApiConfiguration.Builder().build(), connectionListener);
    }

    /** Migrates the data stored by an older scheme, then opens the vault of the software secure element. */
    public MobileKeysImpl(Context context, ApiConfiguration apiConfiguration, StatisticsListener connectionListener) {
        this(context, new SecureElementProvider(context).openConnection(connectionListener), new AndroidDeviceSettings(context),
                apiConfiguration, connectionListener);
        new ChannelCloser(new MigrationTask(Arrays.<KeyItem>asList(new StatusChecker(context), new CredentialStore(context)),
                connectionListener, null).createChannel()).run();
    }

    public MobileKeysImpl(Context context, SecureElementConnection secureElement, DeviceState settings,
                          ApiConfiguration apiConfiguration, StatisticsListener connectionListener) {
        this.manager = new SecureElementManager(secureElement);
        this.connectionListener = connectionListener;
        this.connection = new TransactionQueue(secureElement);
        this.settings = settings;
        this.apiConfiguration = apiConfiguration;
        this.readback = new RetryingCallback(connection, new NetworkReceiver(context), manager);
    }

    @Override
    public List<MobileKey> listMobileKeys() throws MobileKeysException {
        try {
            List<MobileKey> keys = new ArrayList<>();
            for (Oid oid : listKeyIdentifiers()) {
                keys.add(readKey(oid));
            }
            return keys;
        } catch (SessionException e) {
            throw new ApiException(InternalErrorCode.SECURE_ELEMENT_ERROR, e);
        }
    }

    private List<Oid> listKeyIdentifiers() throws SessionException {
        Session session = manager.openSession(ADMIN_SESSION_PARAMS);
        try {
            CommandResult<List<Oid>> result = session.execute(LIST_KEYS);
            CommandResultUtil.checkResult(result, "List of keys");
            return result.hasResponseData() ? result.responseData() : Collections.<Oid>emptyList();
        } finally {
            session.close();
        }
    }

    private MobileKey readKey(final Oid oid) throws SessionException {
        SessionParameters parameters = new SessionParameters.Builder()
                .setSelection(Select.extendedSelectAdf(oid))
                .setPrivacyKeyset(new DisabledPrivacyKeyset(KeyNumber.KEY_0))
                .build();
        final Map<Integer, byte[]> metadata = new HashMap<>();
        Session session = manager.openSession(parameters);
        try {
            for (int tag : METADATA_TAGS) {
                CommandResult<DataObject> result = session.execute(Commands.getSeosObject(SeosObjects.dataObject(new SeosTag(tag))));
                if (result.status() == CommandResult.Status.SUCCESS && result.hasResponseData()) {
                    metadata.put(tag, result.responseData().seosData());
                }
            }
        } finally {
            session.close();
        }
        return new MobileKey() {
            @Override
            public byte[] getAdditionalMetadata(int tag) {
                return metadata.get(tag);
            }

            @Override
            public String getExternalId() {
                return HexUtils.toHex(oid.seosData());
            }

            @Override
            public KeyIdentifier getIdentifier() {
                return () -> oid;
            }

            @Override
            public String toString() {
                return getExternalId();
            }
        };
    }

    /** Reads the one-time password and its counter of a key in the vault. */
    public OtpReader otpReader(MobileKey mobileKey) {
        return new OtpReader(manager, mobileKey);
    }

    @Override
    public ReaderSession openReaderSession() throws MobileKeysException {
        return manager.createReaderSession(SeosConstants.getSeosAppletAid(), false);
    }

    @Override
    public void scheduleReadback() {
        readback.retryIfDue();
    }

    /**
     * The environment is the one the app names, which the invitation code must name too, or else the one the
     * invitation code names. The endpoint gets a new device id, then syncs with the key server.
     */
    @Override
    public void endpointSetup(MobileKeysCallback callback, String invitationCode) {
        try {
            Environment environment = apiConfiguration.environment();
            if (environment == null) {
                environment = SeosEnvironment.fromInvitationCode(invitationCode);
            } else {
                SeosEnvironment.checkInvitationCode(environment, invitationCode);
            }
            settings.getKey();
            queue(new ExchangeCommand(environment.url(), invitationCode, settings, httpClient, manager,
                    callback, connectionListener), callback);
        } catch (ApiException e) {
            callback.handleMobileKeysTransactionFailed(e);
        }
    }

    /**
     * Sends the endpoint's properties, then syncs with the key server of the endpoint's environment.
     */
    @Override
    public void endpointUpdate(final MobileKeysCallback callback) {
        try {
            final EndpointInfo endpointInfo = getEndpointInfo();
            connection.connect(new EndpointPropertySync(httpClient, new MobileKeysCallback() {
                @Override
                public void handleMobileKeysTransactionCompleted() {
                    queue(new ExchangeCommand(endpointInfo.getDirectDownloadURL(), endpointInfo.getSeosId(),
                            settings, httpClient, manager, callback, connectionListener), callback);
                }

                @Override
                public void handleMobileKeysTransactionFailed(MobileKeysException exception) {
                    callback.handleMobileKeysTransactionFailed(exception);
                }
            }, this));
        } catch (ApiException e) {
            if (!replacedOnDecryptFailure(e, callback)) {
                callback.handleMobileKeysTransactionFailed(e);
            }
        }
    }

    @Override
    public EndpointInfo getEndpointInfo() {
        try {
            return new EndpointInfoReader(manager, settings, apiConfiguration.environment()).load();
        } catch (SessionException | SecureElementException e) {
            throw new ApiException(InternalErrorCode.SECURE_ELEMENT_ERROR, e);
        }
    }

    @Override
    public DeviceState getEndpointState() {
        return settings;
    }

    @Override
    public ApiConfiguration getApiConfiguration() {
        return apiConfiguration;
    }

    /**
     * The vault's say over the readers that connect to the phone as peripheral: it takes any reader (the GATT
     * server serves one at a time), and the reader session of one that leaves is closed by its BLE session.
     */
    public SessionControl sessionControl() {
        return new SessionControl() {
            @Override
            public boolean accepts(BleDevice device) {
                return true;
            }

            @Override
            public void disconnect(Device device) {
            }
        };
    }

    @Override
    public StatisticsListener connectionListener() {
        return connectionListener;
    }

    public SecureElementManager getSecureElementManager() {
        return manager;
    }

    /** Queues a transaction for the app's callback; on a vault that does not decrypt it is replaced as below. */
    private void queue(final SessionFactory transaction, final MobileKeysCallback callback) {
        connection.connect(() -> {
            try {
                return transaction.createChannel();
            } catch (ApiException e) {
                if (replacedOnDecryptFailure(e, callback)) {
                    return null;
                }
                throw e;
            }
        });
    }

    /** A vault that does not decrypt: the queue's transactions are replaced by its erase, which fails the callback. */
    private boolean replacedOnDecryptFailure(ApiException e, MobileKeysCallback callback) {
        if (e.getErrorCode() != MobileKeysApiErrorCode.DATA_STORAGE_DECRYPTION_FAILED) {
            return false;
        }
        connection.reset(new DecryptFailureSessionFactory(callback, manager));
        return true;
    }
}
