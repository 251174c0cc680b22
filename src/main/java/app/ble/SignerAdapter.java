/*
 * Wraps a Bouncy Castle Signer, chosen by an algorithm code, behind the SignatureBase calls.
 * initSigner must come first: it checks the key, initializes the signer, and sets the flag that
 * every data operation checks. Code -47 turns on message recovery and routes work through
 * generateRecoverableSignature, recoverSignedData and verifySignature, which share messageBuffer.
 * The other codes use generateSignature and verifyDetached. Signing and verifying calls reset the
 * signer afterwards, so the next message starts empty.
 */
package app.ble;

import java.lang.reflect.Field;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.Signer;
import org.bouncycastle.crypto.SignerWithRecovery;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.signers.DSADigestSigner;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.ISO9796d2Signer;
import org.bouncycastle.crypto.signers.RSADigestSigner;

public class SignerAdapter extends SignatureBase
{
  public Signer signer;
  public Key key;
  /**
   * Set only by initSigner; until then every data operation reports code 4.
   */
  public boolean initialized;
  public byte algorithm;
  public boolean recoveryMode;
  /**
   * Signature bytes stored by recoverSignedData and checked later by verifySignature; null until
   * recovery has run.
   */
  public byte[] messageBuffer;

  public SignerAdapter(byte algorithm)
  {
    this.algorithm = algorithm;
    recoveryMode = false;
    switch(algorithm)
    {
      // -47 selects the ISO 9796-2 signer with message recovery
      case -47:
        signer = new ISO9796d2Signer(new RSAEngine(), new SHA1Digest());
        recoveryMode = true;
        break;
      case 17:
        signer = new DSADigestSigner(new ECDSASigner(), new SHA1Digest());
        break;
      case 24:
        signer = new DSADigestSigner(new ECDSASigner(), new SHA256Digest());
        break;
      case 9:
        // Uses the same ISO 9796-2 scheme as -47 but leaves recoveryMode off, so this code goes
        // through generateSignature and verifyDetached.
        signer = new ISO9796d2Signer(new RSAEngine(), new SHA1Digest());
        break;
      case 10:
        signer = new RSADigestSigner(new SHA1Digest());
        break;
      case 11:
        signer = new RSADigestSigner(new MD5Digest());
        break;
      case 12:
        signer = new ISO9796d2Signer(new RSAEngine(), new RIPEMD160Digest());
        break;
      case 13:
        signer = new RSADigestSigner(new RIPEMD160Digest());
        break;
      default:
        ApduException.throwException((short) 3);
        break;
    }
  }

  @Override
  public short getSignatureLength() throws ApduException
  {
    short result = 0;
    if (!initialized)
      ApduException.throwException((short) 4);
    if (!key.isInitialized())
      ApduException.throwException((short) 2);
    switch (algorithm)
    {
      case -47:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
        // For the RSA-based codes the length follows the key size in bits, so a 1024-bit key gives
        // 1024 >> 3 = 128 bytes.
        short sizeBits = key.readShort();
        result = (short) (sizeBits >> 3);
        break;
      case 17:
      case 24:
        sizeBits = key.readShort();
        // For the ECDSA codes the length covers two values of the key's size plus 8 bytes, so a
        // 256-bit key gives 8 + (512 >> 3) = 72.
        result = (short) (8 + ((sizeBits * 2) >> 3));
        break;
    }
    return result;
  }

  @Override
  public boolean verifyDetached(byte[] message, short messageOffset, short messageLength, byte[] signature, short signatureOffset, short signatureLength) throws ApduException
  {
    boolean result;

    if (recoveryMode)
      ApduException.throwException((short) 5);
    if (!initialized)
      ApduException.throwException((short) 4);
    signer.update(message, messageOffset, messageLength);
    // verifySignature takes a whole array, so the signature slice is copied into an array of
    // exactly signatureLength bytes.
    byte[] details = new byte[signatureLength];
    ArrayOps.copy(signature, signatureOffset, details, (short) 0, signatureLength);
    result = signer.verifySignature(details);
    signer.reset();
    return result;
  }

  public short recoverSignedData(byte[] signature, short signatureOffset, short signatureLength) throws ApduException
  {
    if (!recoveryMode)
      ApduException.throwException((short) 5);
    if (!initialized)
      ApduException.throwException((short) 4);
    // Kept in the field so that a later verifySignature checks these same signature bytes.
    messageBuffer = CryptoHub.newByteArray(signatureLength, (byte) 1);
    ArrayOps.copy(signature, signatureOffset, messageBuffer, (short) 0, signatureLength);
    int result;
    try
    {
      ((SignerWithRecovery) signer).updateWithRecoveredMessage(messageBuffer);
      result = ((SignerWithRecovery) signer).getRecoveredMessage().length;
    }
    catch (Exception e)
    {
      ApduException.throwException((short) 1);
      return -1;
    }
    return (short) result;
  }

  public boolean verifySignature(byte[] signature, short signatureOffset, short signatureLength) throws ApduException
  {
    if (!recoveryMode)
      ApduException.throwException((short) 5);
    if (messageBuffer == null)
      ApduException.throwException((short) 5);
    if (!initialized)
      ApduException.throwException((short) 4);
    // The bytes passed here are fed to the signer as message data, and the stored messageBuffer is
    // checked as the signature, so recoverSignedData must run first.
    signer.update(signature, signatureOffset, signatureLength);
    boolean result = signer.verifySignature(messageBuffer);
    signer.reset();
    return result;
  }

  @Override
  public void initSigner(Key key, byte mode) throws ApduException
  {
    if (key == null)
      ApduException.throwException((short) 2);
    if (!key.isInitialized())
      ApduException.throwException((short) 2);
    if (!(key instanceof KeyParametersProvider))
      ApduException.throwException((short) 1);
    KeyParametersProvider kpp = (KeyParametersProvider) key;
    // Mode 1 initializes the signer for signing; any other mode initializes it for verification.
    signer.init(mode == 1, kpp.getKeyParameters());
    this.key = key;
    initialized = true;
  }

  @Override
  public void initVerifier(Key key, byte mode, byte[] initData, short initDataOffset, short initDataLength) throws ApduException
  {
    // Setup with init data is not offered; every call reports code 1.
    ApduException.throwException((short) 1);
  }

  @Override
  public void updateSignerData(byte[] data, short dataOffset, short dataLength) throws ApduException
  {
    if (!initialized)
      ApduException.throwException((short) 4);
    signer.update(data, dataOffset, dataLength);
  }

  @Override
  public short generateSignature(byte[] data, short dataOffset, short dataLength, byte[] result, short resultOffset) throws ApduException
  {
    if (recoveryMode)
      ApduException.throwException((short) 5);
    if (!initialized)
      ApduException.throwException((short) 4);
    // Data given earlier through updateSignerData is signed together with this block.
    signer.update(data, dataOffset, dataLength);
    int resultLength;
    try
    {
      byte[] dataResult = signer.generateSignature();
      ArrayOps.copy(dataResult, (short) 0, result, resultOffset, (short) dataResult.length);
      resultLength = dataResult.length;
    }
    catch (CryptoException e)
    {
      ApduException.throwException((short) 5);
      return -1;
    }
    catch (DataLengthException e)
    {
      ApduException.throwException((short) 1);
      return -1;
    }
    finally
    {
      // Runs on both success and failure, so a failed signing leaves no data buffered in the
      // signer.
      signer.reset();
    }
    return (short) resultLength;
  }

  public short generateRecoverableSignature(byte[] data, short dataOffset, short dataLength, byte[] result, short resultOffset, short[] indexResult, short indexResultOffset) throws ApduException
  {
    if (!recoveryMode)
      ApduException.throwException((short) 5);
    if (!initialized)
      ApduException.throwException((short) 4);
    signer.update(data, dataOffset, dataLength);
    int resultLength;
    try
    {
      byte[] dataResult = signer.generateSignature();
      ArrayOps.copy(dataResult, (short) 0, result, resultOffset, (short) dataResult.length);

      Key kb = key;
      short keySize = kb.readShort();

      // ISO9796d2Signer keeps its count of buffered message bytes in a private field, read here by
      // reflection; a missing or inaccessible field falls to the general catch as code 5.
      Field messageLengthField = signer.getClass().getDeclaredField("messageLength");
      messageLengthField.setAccessible(true);
      int messageLength = messageLengthField.getInt(signer);
      // Works out how many message bytes the signature carries. With a 1024-bit key and 200
      // message bytes, (200 + 20) * 8 + 20 = 1780 bits exceed the key by 756, which rounds up to
      // 95 bytes, so 105 is stored. With 50 bytes, 580 bits fit and all 50 are stored.
      int recoverableBytes = messageLength + 20;// Hash length
      int recoverableBits = recoverableBytes * 8 + 16 + 4;
      int recoverableSpace = recoverableBits - keySize; // Bits that exceed the key size
      if (recoverableSpace > 0) // The message does not fit entirely into the signature
      {
        recoverableSpace += 7;
        recoverableSpace /= 8; // Now it is bytes
        messageLength -= recoverableSpace;
      }
      // The recoverable byte count goes back through indexResult, while the return value is the
      // signature length.
      indexResult[indexResultOffset] = (short) messageLength;
      resultLength = dataResult.length;
    }
    catch (CryptoException e)
    {
      ApduException.throwException((short) 5);
      return -1;
    }
    catch (DataLengthException e)
    {
      ApduException.throwException((short) 1);
      return -1;
    }
    catch (Exception e)
    {
      ApduException.throwException((short) 5);
      return -1;
    }
    finally
    {
      signer.reset();
    }
    return (short) resultLength;
  }

  public void unsupportedSign(byte[] data, short dataOffset, short dataLength, byte[] realSignature, short signatureOffset, short signatureLength) throws ApduException
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  public short unsupportedVerifyRecover(byte[] signature, short signatureOffset, short signatureLength, byte[] recoverable, short recoverableOffset) throws ApduException
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public byte getAlgorithm()
  {
    return algorithm;
  }
}
