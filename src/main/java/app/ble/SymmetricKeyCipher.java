/*
 * Holds a DES, triple-DES or AES secret key in a KeyBuffer and turns it into Bouncy Castle
 * objects. The inherited modeId and lengthLimit fields, set in the constructor, choose the buffer
 * kind and the block cipher. Key bytes enter through write, storeData or init, and leave as a
 * KeyParameter or through readByte.
 */
package app.ble;

import java.security.SecureRandom;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.params.KeyParameter;

public class SymmetricKeyCipher extends AbstractKey implements SecretKey, SymmetricKey
{
  public KeyBuffer keyHolder;

  public SymmetricKeyCipher(byte modeId, short lengthLimit)
  {
    this.lengthLimit = lengthLimit;
    this.modeId = modeId;
    // Codes 1 to 3 and 13 to 15 pair up on the same buffer kind; within each pair only the engine
    // that createBlockCipher picks differs.
    switch (modeId)
    {
      case 1:
      case 13:
        keyHolder = new KeyBuffer((byte) 1);
        break;
      case 2:
      case 14:
        keyHolder = new KeyBuffer((byte) 2);
        break;
      case 3:
      case 15:
        keyHolder = new KeyBuffer((byte) 0);
        break;
    }
  }

  @Override
  public CipherParameters getKeyParameters() throws ApduException
  {
    if (!keyHolder.isReady()) ApduException.throwException((short) 2);
    return new KeyParameter(keyHolder.toBytes((byte) 1));
  }

  @Override
  public void init(CipherParameters params)
  {
    // Accepts only a KeyParameter; any other parameter type fails with a ClassCastException.
    KeyParameter param = (KeyParameter) params;
    keyHolder.setBytes(param.getKey());
  }

  public BlockCipher createBlockCipher() throws ApduException
  {
    BlockCipher result = null;
    if (!keyHolder.isReady())
      ApduException.throwException((short) 2);
    switch (modeId)
    {
      case 13:
      case 14:
      case 15:
        result = new AESEngine();
        break;
      case 1:
      case 2:
      case 3:
        // For the DES codes the bit length picks the engine: 64 gives single DES, 128 or 192 gives
        // triple DES, and any other length returns null.
        if (lengthLimit == 64)
          result = new DESEngine();
        if (lengthLimit == 128 || lengthLimit == 192)
          result = new DESedeEngine();
        break;
    }
    return result;
  }

  @Override
  public KeyGenerationParameters createKeyGenerationParameters(SecureRandom random)
  {
    return null;
  }

  @Override
  public void write(byte[] src, short srcOff) throws ApduException, NullPointerException, ArrayIndexOutOfBoundsException
  {
    // Copies a full key of lengthLimit / 8 bytes, so a 128-bit key reads 16 bytes from src
    // starting at srcOff.
    keyHolder.storeBytes(src, srcOff, (short) (lengthLimit / 8));
  }

  @Override
  public boolean isInitialized()
  {
    return keyHolder.isReady();
  }

  public void storeData(byte[] src, short  srcOff, short len) throws ApduException, NullPointerException, ArrayIndexOutOfBoundsException
  {
    keyHolder.storeBytes(src, srcOff, len);
  }

  @Override
  public void reset() {
    keyHolder.clearValue();
  }

  @Override
  public byte readByte(byte[] dest, short offset)
  {
    return (byte) keyHolder.copyTo(dest, offset);
  }
}
