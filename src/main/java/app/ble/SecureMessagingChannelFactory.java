/*
 * Creates SeosSecureMessagingChannel instances either from freshly negotiated algorithms and
 * session randoms or from an earlier establishment result. Callers get back the
 * SecureMessagingChannel interface.
 */
package app.ble;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;

/**
 * Generator of {@link SecureMessagingChannel} instances.
 */
public final class SecureMessagingChannelFactory {

    private SecureMessagingChannelFactory() {

    }

    /**
     * Key derivation from the randoms is delegated to SeosSecureMessagingChannel.deriveChannel.
     */
    public static SecureMessagingChannel createSession(final EncryptionAlgorithm encryptionAlgorithm, final HashAlgorithm hashAlgorithm, final SessionRandoms sessionRandoms) {
        return SeosSecureMessagingChannel.deriveChannel(encryptionAlgorithm, hashAlgorithm, sessionRandoms);
    }

    /**
     * Rebuilds a channel from its parts: the algorithm, the encryption, MAC, KEK encryption and
     * KEK MAC keys, and the send sequence counter, passed in that constructor order.
     */
    public static SecureMessagingChannel fromEstablishment(final SessionEstablishmentResult sessionEstablishmentResult) {
        return new SeosSecureMessagingChannel(
            sessionEstablishmentResult.encryptionAlgorithm(),
            sessionEstablishmentResult.derivationResult().encryptionKey(),
            sessionEstablishmentResult.derivationResult().macKey(),
            sessionEstablishmentResult.derivationResult().kekEncryptionKey(),
            sessionEstablishmentResult.derivationResult().kekMacKey(),
            sessionEstablishmentResult.sendSequenceCounter());
    }

}
