/*
 * Interface for objects that give Bouncy Castle cipher parameters, build key-generation parameters
 * from a supplied SecureRandom, and take parameters through init.
 */
package app.ble;

import java.security.SecureRandom;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.KeyGenerationParameters;

/**
 * Supplies key parameters for cryptographic operations.
 */
public interface KeyParametersProvider {

	CipherParameters getKeyParameters();

	KeyGenerationParameters createKeyGenerationParameters(SecureRandom random);

	void init(CipherParameters signerCtx);

}
