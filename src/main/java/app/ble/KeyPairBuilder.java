/*
 * Builds an asymmetric key pair with Bouncy Castle and loads it into a pair of key objects. One
 * constructor starts from a key type and size. The other starts from existing key objects, whose
 * type codes set the key type. generateKeys creates any missing key object through CipherFactory
 * and takes generator parameters from the public key or, failing that, from per-type defaults. It
 * then runs an RSA, DSA or EC generator and initializes both key objects with the generated
 * halves.
 */
package app.ble;

import java.security.SecureRandom;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.AsymmetricCipherKeyPairGenerator;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.generators.DSAKeyPairGenerator;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;

public final class KeyPairBuilder
{
  public SecureRandom random;
  public AsymmetricCipherKeyPairGenerator keyPairGenerator;
  public byte keyType;
  /**
   * Size in bits; 0 means initGeneratorParams takes the size from an existing key's readShort
   * instead.
   */
  public short keySize;
  public AsymmetricPublicKey publicKey;
  public AsymmetricPrivateKey privateKey;
  public KeyGenerationParameters keyGenParams;

  public KeyPairBuilder(byte keyType, short keySize) throws ApduException
  {
    random = new SecureRandom();
    this.keyType = keyType;
    this.keySize = keySize;
    initGeneratorParams();
  }

  public KeyPairBuilder(AsymmetricPublicKey publicKey, AsymmetricPrivateKey privateKey) throws ApduException
  {
    random = new SecureRandom();
    // At least one key object must be given, and each given key must implement
    // KeyParametersProvider, because generateKeys casts both keys to it to load the generated
    // halves.
    if (publicKey == null && privateKey == null)
      ApduException.throwException((short) 1);
    if (publicKey != null && !(publicKey instanceof KeyParametersProvider))
      ApduException.throwException((short) 1);
    this.publicKey = publicKey;
    if (publicKey != null)
      setKeySizeFor(publicKey.readByte());
    if (privateKey != null && !(privateKey instanceof KeyParametersProvider))
      ApduException.throwException((short) 1);
    this.privateKey = privateKey;
    // The private key's code is applied last, so it decides keyType when the two disagree: public
    // code 4 sets 1, then private code 6 changes it to 2.
    if (privateKey != null)
      setKeySizeFor(privateKey.readByte());
  }

  /**
   * Maps a key object's type code to keyType, the reverse of initGeneratorParams: 4 or 5 gives 1,
   * 6 gives 2, 7 or 8 gives 3, 9 or 10 gives 4, and 11 or 12 gives 5. Any other code leaves
   * keyType unchanged, which is 0 on a new builder.
   */
  private void setKeySizeFor(byte type)
  {
    switch (type)
    {
      case 4:
      case 5:
        keyType = 1;
        break;
      case 6:
        keyType = 2;
        break;
      case 7:
      case 8:
        keyType = 3;
        break;
      case 9:
      case 10:
        keyType = 4;
        break;
      case 11:
      case 12:
        keyType = 5;
        break;
    }
  }

  private void initGeneratorParams()
  {
    int publicKeyType;
    int privateKeyType;
    switch (keyType)
    {
      case 1:
        publicKeyType = 4;
        privateKeyType = 5;
        break;
      case 2:
        publicKeyType = 4;
        privateKeyType = 6;
        break;
      case 3:
        publicKeyType = 7;
        privateKeyType = 8;
        break;
      case 4:
        publicKeyType = 9;
        privateKeyType = 10;
        break;
      case 5:
        publicKeyType = 11;
        privateKeyType = 12;
        break;
      default:
        ApduException.throwException((short) 3);
        // Gives both locals a value on this path so Java treats them as definitely assigned below.
        publicKeyType = privateKeyType = 0;
        break;
    }
    // With no size given, the public key's size is used, or the private key's size when there is
    // no public key.
    if (keySize == 0)
      keySize = (publicKey != null ? publicKey : privateKey).readShort();
    if (publicKey == null)
      publicKey = (AsymmetricPublicKey) CipherFactory.create((byte) publicKeyType, keySize, false);
    if (privateKey == null)
      privateKey = (AsymmetricPrivateKey) CipherFactory.create((byte) privateKeyType, keySize, false);
  }

  private void initGenerator()
  {
    // A public key may supply its own generation parameters; when it returns null, the switch
    // below falls back to defaults for the type.
    if (publicKey != null)
      keyGenParams = ((AbstractKey) publicKey).createKeyGenerationParameters(random);
    switch (keyType)
    {
      case 1:
      case 2:
        if (keyGenParams == null) keyGenParams = RsaCipherKey.createKeyGenParams(keySize, random);
        keyPairGenerator = new RSAKeyPairGenerator();
        break;
      case 3:
        // DSA sizes must run from 512 to 1024 in steps of 64: 768 passes, while 800 fails because
        // 800 % 64 is 32.
        if (keySize < 512 || keySize > 1024 || keySize % 64 != 0)
          ApduException.throwException((short) 1);
        if (keyGenParams == null) keyGenParams = DsaKeyMaterial.createDefaultParameters(keySize, random);
        keyPairGenerator = new DSAKeyPairGenerator();
        break;
      case 4:
      case 5:
        if (keyGenParams == null)
          keyGenParams = AbstractEcKeyParams.createKeyGenParams(keyType, keySize, random);
        keyPairGenerator = new ECKeyPairGenerator();
        break;
      default:
        ApduException.throwException((short) 3);
    }
    keyPairGenerator.init(keyGenParams);
  }

  /**
   * The two init steps must run in this order, because initGenerator relies on the key objects and
   * keySize that initGeneratorParams settles. Each call generates a fresh pair into the same key
   * objects.
   */
  public final void generateKeys() throws ApduException
  {
    initGeneratorParams();
    initGenerator();
    AsymmetricCipherKeyPair kp = keyPairGenerator.generateKeyPair();
    ((KeyParametersProvider) publicKey).init(kp.getPublic());
    ((KeyParametersProvider) privateKey).init(kp.getPrivate());
  }

  public final AsymmetricPublicKey getPublicKey()
  {
    return publicKey;
  }

  public final AsymmetricPrivateKey getPrivateKey()
  {
    return privateKey;
  }

}
