package com.assaabloy.seos.access;

import app.ble.ResponseTemplate;
import app.ble.SecureMessagingChannel;
import app.ble.SecureMessagingChannelFactory;
import app.ble.SeosCryptogram;
import app.ble.SessionRandoms;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.auth.PrivacyKeyset;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.util.Arrays;

/**
 * Opens sessions with the Seos applet behind a connection whose applet is selected: selects the ADF,
 * authenticates mutually with the keyset's keys and derives the secure-messaging keys.
 */
public class SeosConnection {
    private final SecureElementConnection connection;

    public SeosConnection(SecureElementConnection connection) {
        this.connection = connection;
    }

    public Session establishSession(SessionParameters parameters) throws SessionException {
        PrivacyKeyset keyset = parameters.privacyKeyset();
        byte keyReference = keyset.keyReference();
        SymmetricKeyPair keys = keyset.keys();
        try {
            ApduResult selection = send(parameters.selection().command(keyReference), "Selection");
            ApduResult challenge = send(SeosApduFactory.getChallengeCommand(keyReference,
                    new ResponseTemplate(ResponseTemplate.TAG_81).toBytes()), "Get challenge");
            byte[] randomIcc = ResponseTemplate.parse(challenge.data()).getValue(ResponseTemplate.TAG_81);
            byte[] randomIfd = SeosCryptogram.nonce8(false);
            byte[] keyIfd = SeosCryptogram.nonce16(false);
            ResponseTemplate cryptogram = SeosCryptogram.buildAuthCryptogram(keys, randomIfd, randomIcc, keyIfd);
            ApduResult authentication = send(SeosApduFactory.getChallengeCommand(keyReference, cryptogram.toBytes()),
                    "Mutual authentication");
            byte[] decrypted = SeosCryptogram.authenticateResponse(authentication.data(), keys, randomIcc, randomIfd);
            byte[] keyIcc = Arrays.copyOfRange(decrypted, 16, decrypted.length);
            SecureMessagingChannel channel = SecureMessagingChannelFactory.createSession(EncryptionAlgorithm.AES_128, HashAlgorithm.SHA_256,
                    new SessionRandoms(randomIfd, randomIcc, keyIfd, keyIcc));
            return new SecureMessagingSession(connection, channel, selection);
        } catch (IOException | RuntimeException e) {
            throw new SessionException("Failed to establish a Seos session", e);
        }
    }

    private ApduResult send(ApduCommand command, String step) throws IOException, SessionException {
        ApduResult result = connection.send(command);
        if (!StatusWord.NO_ERROR.equals(result.status())) {
            throw new SessionException(step + " failed: " + result.status().toHexString());
        }
        return result;
    }
}
