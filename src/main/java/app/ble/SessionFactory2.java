package app.ble;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;

/**
 * Generator of {@link SecureSession2} instances.
 */
public final class SessionFactory2 {

    private SessionFactory2() {

    }

    public static SecureSession2 createSession(final EncryptionAlgorithm encryptionAlgorithm, final HashAlgorithm hashAlgorithm, final SessionRandoms sessionRandoms) {
        return SecureChannel2.deriveChannel(encryptionAlgorithm, hashAlgorithm, sessionRandoms);
    }

    public static SecureSession2 fromEstablishment(final SessionEstablishmentResult sessionEstablishmentResult) {
        return new SecureChannel2(
            sessionEstablishmentResult.encryptionAlgorithm(),
            sessionEstablishmentResult.derivationResult().encryptionKey(),
            sessionEstablishmentResult.derivationResult().macKey(),
            sessionEstablishmentResult.derivationResult().kekEncryptionKey(),
            sessionEstablishmentResult.derivationResult().kekMacKey(),
            sessionEstablishmentResult.sendSequenceCounter());
    }

}
