package app.ble;

import android.content.Context;

import com.assaabloy.mobilekeys.api.KeyIdentifier;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.ble.Device;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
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

/**
 * The SDK's {@link com.assaabloy.mobilekeys.api.MobileKeys}: the keys in the vault of the software secure
 * element, reached through its {@link SecureElementManager}.
 */
public class MobileKeysImpl implements InternalMobileKeys {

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
    private final ConnectionListener connectionListener;

    /** Migrates the data stored by an older scheme, then opens the vault of the software secure element. */
    public MobileKeysImpl(Context context, ConnectionListener connectionListener) {
        this(new SecureElementManager(new SecureElementProvider(context).openConnection(connectionListener)),
                connectionListener);
        new ChannelCloser(new MigrationTask(Arrays.<KeyItem>asList(new StatusChecker(context), new CredentialStore(context)),
                connectionListener, null).createChannel()).run();
    }

    public MobileKeysImpl(SecureElementManager manager, ConnectionListener connectionListener) {
        this.manager = manager;
        this.connectionListener = connectionListener;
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
    public ConnectionListener connectionListener() {
        return connectionListener;
    }

    public SecureElementManager getSecureElementManager() {
        return manager;
    }
}
