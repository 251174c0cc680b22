/*
 * Builds and checks the encrypted cryptograms of a mutual authentication exchange under a
 * SymmetricKeyPair. buildAuthCryptogram joins the cryptogram and personalization data and encrypts
 * them with padding off under a zero-filled one-block IV. It then appends a truncated CMAC inside
 * a ResponseTemplate.TAG_82 template. decryptResponse reverses this, checking the trailing 8-byte
 * MAC before decrypting, and mutualAuthenticate and authenticateResponse compare the two 8-byte
 * halves of the result with expected values. nonce8 and nonce16 give random challenges, or fixed
 * seeds when testData is true.
 */
package app.ble;

import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.InvalidCounterException;
import com.assaabloy.seos.access.util.SeosException;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

public final class SeosCryptogram {
  public static final int CRYPTOGRAM_LEN = 16;
  public static final int HALF_BLOCK_SIZE = 8;
  /**
   * Fixed value nonce16 returns in test mode, giving repeatable challenges.
   */
  private static final byte[] DEFAULT_SEED =
      HexUtils.toBytes("81828384858687888990919293949596");
  private static final byte[] DEFAULT_SEED_8 =
      HexUtils.toBytes("8181818181818181");

  private SeosCryptogram() {}

  public static byte[] nonce8(boolean testData) {
    return SeosCryptogram.randomBytes(testData, DEFAULT_SEED_8, HALF_BLOCK_SIZE);
  }

  /**
   * Decrypts and MAC-checks the response, then requires its first 8 bytes to match the prefix
   * derived with keyId as challenge counter and its next 8 to equal cryptogramICC; the whole
   * decrypted array is returned.
   */
  public static byte[] mutualAuthenticate(byte[] authResponse, SymmetricKeyPair fac,
      short keyId, byte[] cryptogramICC) {
    byte[] cryptogramIFD;
    cryptogramIFD = SeosCryptogram.decryptResponse(authResponse, fac);
    SeosCryptogram.checkChallengeCounter(fac, Arrays.copyOfRange(cryptogramIFD, 0, 8), keyId, "R.ICC");
    SeosCryptogram.checkCryptogram(Arrays.copyOfRange(cryptogramIFD, 8, 16), cryptogramICC, "R.IFD");
    return cryptogramIFD;
  }
  private static void checkCryptogram(byte[] cryptogramData, byte[] cryptogramICC, String context) {
    if (!Arrays.equals(cryptogramData, cryptogramICC)) {
      throw new SeosException("Cryptogram data validation failed: " + context);
    }
  }

  /**
   * In test mode length is ignored and a copy of the seed comes back; otherwise a new SecureRandom
   * fills length bytes.
   */
  private static byte[] randomBytes(boolean testData, byte[] seed, int length) {
    if (testData) {
      return ArrayUtils.copy(seed);
    }
    SecureRandom secureRandom = new SecureRandom();
    byte[] nonce = new byte[length];
    secureRandom.nextBytes(nonce);

    return nonce;
  }

  /**
   * When the prefix for the local counter differs, the first two received bytes are read
   * big-endian as the remote counter, so 00 05 gives 5. A match under that counter throws
   * InvalidCounterException carrying it, and any other mismatch throws SeosException.
   */
  public static void checkChallengeCounter(
      SymmetricKeyPair fac,
      byte[] originalCryptogram,
      short currentChallengeCounter,
      String cryptogramType) {

    byte[] calculatedCryptogram = SessionKeys.deriveKeys(fac, currentChallengeCounter).getPrefix();

    if (!Arrays.equals(originalCryptogram, calculatedCryptogram)) {
      // Verify remote challenge counter
      short remoteChallengeCounter = ByteBuffer.wrap(originalCryptogram).getShort();

      calculatedCryptogram = SessionKeys.deriveKeys(fac, remoteChallengeCounter).getPrefix();
      if (Arrays.equals(originalCryptogram, calculatedCryptogram)) {
        throw new InvalidCounterException(remoteChallengeCounter);
      }
      throw new SeosException("Cryptogram data validation failed: " + cryptogramType);
    }
  }

  public static ResponseTemplate buildAuthCryptogram(SymmetricKeyPair fac,
      byte[] cryptogram, byte[] personalizationData, byte[] personalizationDataCmd) {
    byte[] dataToSend =
        new FluentOutputStream()
            .write(cryptogram)
            .write(personalizationData)
            .write(personalizationDataCmd)
            .toByteArray();

    byte[] encryptedData =
        fac.encryptionKey()
            .encrypt(dataToSend, new byte[fac.encryptionAlgorithm().blockSize()], false);

    // The MAC covers the ciphertext, not the plaintext, and decryptResponse checks it the same
    // way.
    byte[] mac = MacUtil.truncateMac(fac.macKey().cmac(encryptedData));

    byte[] responseData =
        new FluentOutputStream().write(encryptedData).write(mac).toByteArray();

    return new ResponseTemplate(ResponseTemplate.TAG_82, responseData);
  }

  public static byte[] decryptResponse(byte[] authenticateResponse, SymmetricKeyPair fac) {
    ResponseTemplate responseTemplate = ResponseTemplate.parse(authenticateResponse);

    if (!responseTemplate.containsTag(ResponseTemplate.TAG_82)) {
      throw new SeosException("Invalid response, expected response tag in the authentication template");
    }

    byte[] encryptedData = responseTemplate.getValue(ResponseTemplate.TAG_82);

    // The last 8 bytes are the truncated MAC
    byte[] encryptionData = Arrays.copyOf(encryptedData, encryptedData.length - 8);
    byte[] mac = Arrays.copyOfRange(encryptedData, encryptedData.length - 8, encryptedData.length);

    byte[] calculatedMac = fac.macKey().cmac(encryptionData);

    // Decryption runs only after verifyMac returns.
    MacUtil.verifyMac(MacUtil.truncateMac(calculatedMac), mac);

    return fac.encryptionKey().decrypt(encryptionData,
        new byte[fac.encryptionAlgorithm().blockSize()], false);
  }

  /**
   * Unlike mutualAuthenticate, both halves are compared with caller values: the first 8 bytes with
   * cryptogramICC, the next 8 with cryptogramIFD.
   */
  public static byte[] authenticateResponse(byte[] authResponse, SymmetricKeyPair fac,
      byte[] cryptogramICC, byte[] cryptogramIFD) {
    byte[] decryptedData = decryptResponse(authResponse, fac);

    checkCryptogram(Arrays.copyOfRange(decryptedData, 0, 8), cryptogramICC, "R.ICC");
    checkCryptogram(Arrays.copyOfRange(decryptedData, 8, 16), cryptogramIFD, "R.IFD");

    return decryptedData;
  }

  public static byte[] nonce16(boolean testData) {
    return SeosCryptogram.randomBytes(testData, DEFAULT_SEED, 16);
  }
}
