package app.ble;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.paddings.ZeroBytePadding;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * The cipher object is rebuilt from mode on every write or read, so the key and chaining always
 * match the latest call.
 */
public class BlockCipherEngine extends CipherBase {
    public BufferedBlockCipher cipher;
    public byte mode;
    public boolean initialized;

    public BlockCipherEngine(byte codecType) {
        mode = codecType;
    }

    private void initCipher(Key config) {
        if(config == null) {
            ApduException.throwException((short) 2);
        }
        if(! config.isInitialized() ) {
            ApduException.throwException((short) 2);
        }

        if (! (config instanceof SymmetricKeyCipher) ) {
            ApduException.throwException((short) 1);
        }
        SymmetricKeyCipher reader = (SymmetricKeyCipher) config;
        // Modes 1 and 13 are CBC without padding. Modes 2 to 4 are CBC with zero, ISO 7816-4 or
        // PKCS7 padding. Modes 5 and 14 use the bare block cipher without padding, and 6 to 8 add
        // the same three paddings. Unpadded modes need block-aligned input at doFinal.
        switch (mode) {
            case 1:
            case 13:
            {
                cipher = new BufferedBlockCipher(new CBCBlockCipher(reader.createBlockCipher()));
                break;
            }
            case 2:
            {
                cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(reader.createBlockCipher()),new ZeroBytePadding());
                break;
            }
            case 3: {

                cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(reader.createBlockCipher()),new ISO7816d4Padding());
                break;
            }
            case 4: {

                cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(reader.createBlockCipher()),new PKCS7Padding());
                break;
            }
            case 5: {
                cipher = new BufferedBlockCipher(reader.createBlockCipher());
                break;
            }
            case 6: {
                cipher = new PaddedBufferedBlockCipher(reader.createBlockCipher(),new ZeroBytePadding());
                break;
            }
            case 7: {
                cipher = new PaddedBufferedBlockCipher(reader.createBlockCipher(),new ISO7816d4Padding());
                break;
            }
            case 8: {
                cipher = new PaddedBufferedBlockCipher(reader.createBlockCipher(),new PKCS7Padding());
                break;
            }
            case 14: {
                cipher = new BufferedBlockCipher(reader.createBlockCipher());
                break;
            }
            // Any other mode throws status 3 before a cipher is built.
            default: {
                ApduException.throwException((short)3);
            }
        }
    }

    @Override
    public byte getType() {
        return mode;
    }

    @Override
    public void write(Key params, byte opMode, byte[] buffer, short offset, short length) throws ApduException {
        // Modes 1 to 4 need an IV of exactly 8 bytes. Modes 13 and 14 are not length-checked here.
        switch (mode) {
            case 1:
            case 2:
            case 3:
            case 4: {
                if(length != 8 ) {
                    ApduException.throwException((short)1);
                }
                break;
            }
            case 5:
            case 6:
            case 7:
            case 8: {
                // modes 5 to 8 have no chaining and accept no IV
                ApduException.throwException((short)1);
                break;
            }
        }
        initCipher(params);

        byte[] iv = CryptoHub.newByteArray( length,(byte)1);
        ArrayOps.copyBytes(buffer,offset,iv,(short)0,length);
        // opMode 0x2 means encrypt; any other value decrypts.
        cipher.init(opMode == 0x2,new ParametersWithIV(((SymmetricKeyCipher)params).getKeyParameters(),iv));
        initialized = true;
    }

    @Override
    public short encode(byte[] srcBuffer, short srcOffset, short srcLength, byte[] destBuffer, short destOffset) throws ApduException {
        // write or read must run first, otherwise status 4 is thrown.
        if(! initialized ) {
            ApduException.throwException((short)4);
        }
        short newLen = (short) cipher.processBytes(srcBuffer,srcOffset,srcLength,destBuffer,destOffset);
        return newLen;
    }

    @Override
    public short decode(byte[] srcBuffer, short srcOffset, short srcLength, byte[] destBuffer, short destOffset) throws ApduException {
        if(! initialized ) {
            ApduException.throwException((short)4);
        }
        short resultLen = (short) cipher.processBytes(srcBuffer,srcOffset,srcLength,destBuffer,destOffset);
        try {
            // doFinal writes after the bytes already produced. A padding or length failure there
            // throws status 5.
            resultLen = (short) (resultLen + cipher.doFinal(destBuffer,destOffset+resultLen));
        }
        catch(Exception e) {
            ApduException.throwException((short) 5);
            return -1;
        }
        return resultLen;
    }

    @Override
    public void read(Key reader, byte mode) throws ApduException {
        initCipher(reader);
        cipher.init(mode == 0x2, ((SymmetricKeyCipher) reader).getKeyParameters());
        initialized = true;
    }
}
