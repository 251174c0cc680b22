/*
 * Holds DSA domain parameters P, Q and G in three KeyBuffers and converts them between byte arrays
 * and Bouncy Castle parameter objects. writeBlock, updateBlock and sendBlock fill P, Q and G, and
 * readShort, readStatus and readWord copy P, Q and G back out. The object counts as initialized
 * only when all three buffers are ready. Until then getKeyParameters reports an error. Key
 * generation then uses a built-in parameter set chosen by the bit length given at construction.
 */
package app.ble;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.params.DSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.DSAKeyParameters;
import org.bouncycastle.crypto.params.DSAParameters;
import org.bouncycastle.crypto.params.DSAValidationParameters;

public class DsaKeyMaterial extends AbstractKey implements DsaKey, AsymmetricPublicKey {

    public KeyBuffer generatorG = new KeyBuffer();
    /**
     * Used as the private flag when getKeyParameters builds DSAKeyParameters. It plays no part in
     * isInitialized.
     */
    public boolean initialized;
    public KeyBuffer primeP = new KeyBuffer();
    public KeyBuffer primeQ = new KeyBuffer();

    /**
     * The buffers start empty, so the key is not initialized until P, Q and G are loaded; the
     * short becomes lengthLimit, the key size in bits.
     */
    public DsaKeyMaterial(byte b, short s) {
        this.lengthLimit = s;
        this.modeId = b;
    }

    public DsaKeyMaterial(DSAKeyParameters dSAKeyParameters) {
        // The mode id is 8 for private parameters and 7 for public ones. The limit is the bit
        // length of P, so a 1024-bit prime gives 1024. init then copies P, Q and G in.
        this(dSAKeyParameters.isPrivate() ? (byte) 8 : (byte) 7, (short) dSAKeyParameters.getParameters().getP().bitLength());
        init(dSAKeyParameters);
    }

    // Built-in parameter sets for 512, 768 and 1024 bit keys
    public static KeyGenerationParameters createDefaultParameters(short keySize, SecureRandom secureRandom) {
        int length;
        BigInteger p = null;
        BigInteger q;
        BigInteger g;
        BigInteger seed;
        // Only 512, 768 and 1024 are supported. Any other size reports code 1 through
        // ApduException, and the null assignments keep every local definitely assigned.
        if (keySize != 512) {
            if (keySize != 768) {
                if (keySize != 1024) {
                    ApduException.throwException((short) 1);
                    length = 0;
                    q = null;
                    g = null;
                    seed = null;
                } else {
                    length = 92;
                    p = new BigInteger("fd7f53811d75122952df4a9c2eece4e7f611b7523cef4400c31e3f80b6512669455d402251fb593d8d58fabfc5f5ba30f6cb9b556cd7813b801d346ff26660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c61bf83b57e7c6a8a6150f04fb83f6d3c51ec3023554135a169132f675f3ae2b61d72aeff22203199dd14801c7", 16);
                    q = new BigInteger("9760508f15230bccb292b982a2eb840bf0581cf5", 16);
                    g = new BigInteger("f7e1a085d69b3ddecbbcab5c36b857b97994afbbfa3aea82f9574c0b3d0782675159578ebad4594fe67107108180b449167123e84c281613b7cf09328cc8a6e13c167a8b547c8d28e0a3ae1e2bb3a675916ea37f0bfa213562f1fb627a01243bcca4f1bea8519089a883dfe15ae59f06928b665e807b552564014c3bfecf492a", 16);
                    seed = new BigInteger("8d5155894229d5e689ee01e6018a237e2cae64cd", 16);
                }
            } else {
                length = 263;
                p = new BigInteger("e9e642599d355f37c97ffd3567120b8e25c9cd43e927b3a9670fbec5d890141922d2c3b3ad2480093799869d1e846aab49fab0ad26d2ce6a22219d470bce7d777d4a21fbe9c270b57f607002f3cef8393694cf45ee3688c11a8c56ab127a3daf", 16);
                q = new BigInteger("9cdbd84c9f1ac2f38d0f80f42ab952e7338bf511", 16);
                g = new BigInteger("30470ad5a005fb14ce2d9dcd87e38bc7d1b1c5facbaecbe95f190aa7a31d23c4dbbcbe06174544401a5b2c020965d8c2bd2171d3668445771f74ba084d2029d83c1c158547f3a9f1a2715be23d51ae4d3e5a1f6a7064f316933a346d3f529252", 16);
                seed = new BigInteger("77d0f8c4dad15eb8c4f2f8d6726cefd96d5bb399", 16);
            }
        } else {
            length = 123;
            p = new BigInteger("fca682ce8e12caba26efccf7110e526db078b05edecbcd1eb4a208f3ae1617ae01f35b91a47e6df63413c5e12ed0899bcd132acd50d99151bdc43ee737592e17", 16);
            q = new BigInteger("962eddcc369cba8ebb260ee6b6a126d9346e38c5", 16);
            g = new BigInteger("678471b27a9cf44ee91a49c5147db1a9aaf244f05a434d6486931d2d14271b9e35030b71fd73da179069b32e2935630e1c2062354d0da20a6c416e50be794ca4", 16);
            seed = new BigInteger("b869c82b35d70e1b1ff91b28e37a62ecdc34409b", 16);
        }
        // The seed is passed as bytes from toByteArray and length becomes the validation counter.
        // The given SecureRandom goes into the generation parameters.
        return new DSAKeyGenerationParameters(secureRandom, new DSAParameters(p, q, g, new DSAValidationParameters(seed.toByteArray(), length)));
    }

    @Override
    public CipherParameters getKeyParameters() {
        // Building parameters is refused, with code 2, unless P, Q and G are all ready.
        if (!isInitialized()) {
            ApduException.throwException((short) 2);
        }
        return new DSAKeyParameters(this.initialized, new DSAParameters(this.primeP.toBigInteger(), this.primeQ.toBigInteger(), this.generatorG.toBigInteger()));
    }

    @Override
    public void writeBlock(byte[] bArr, short s, short s2) throws ApduException {
        // P, Q and G each need their own call, with an offset and a length. isInitialized turns
        // true only after all three are stored.
        this.primeP.storeBytes(bArr, s, s2);
    }

    @Override
    public void updateBlock(byte[] bArr, short s, short s2) throws ApduException {
        this.primeQ.storeBytes(bArr, s, s2);
    }

    @Override
    public KeyGenerationParameters createKeyGenerationParameters(SecureRandom secureRandom) {
        // Stored domain parameters take precedence. Otherwise lengthLimit picks the built-in set,
        // so a limit other than 512, 768 or 1024 ends in the code 1 error.
        if (isInitialized()) {
            return new DSAKeyGenerationParameters(secureRandom, new DSAParameters(this.primeP.toBigInteger(), this.primeQ.toBigInteger(), this.generatorG.toBigInteger()));
        }
        return createDefaultParameters(this.lengthLimit, secureRandom);
    }

    @Override
    public boolean isInitialized() {
        return this.primeP.isReady() && this.primeQ.isReady() && this.generatorG.isReady();
    }

    @Override
    public short readShort(byte[] bArr, short s) {
        return this.primeP.copyTo(bArr, s);
    }

    @Override
    public void sendBlock(byte[] bArr, short s, short s2) throws ApduException {
        this.generatorG.storeBytes(bArr, s, s2);
    }

    @Override
    public void reset() {
        // Clears P, Q and G. The mode id and lengthLimit are kept.
        this.primeP.clearValue();
        this.primeQ.clearValue();
        this.generatorG.clearValue();
    }

    @Override
    public void init(CipherParameters cipherParameters) {
        KeyBuffer keyBuffer = this.primeP;
        // Any other CipherParameters type fails this cast with ClassCastException before anything
        // is stored.
        DSAKeyParameters dSAKeyParameters = (DSAKeyParameters) cipherParameters;
        keyBuffer.setBigInteger(dSAKeyParameters.getParameters().getP());
        this.primeQ.setBigInteger(dSAKeyParameters.getParameters().getQ());
        this.generatorG.setBigInteger(dSAKeyParameters.getParameters().getG());
    }

    @Override
    public short readWord(byte[] bArr, short s) {
        return this.generatorG.copyTo(bArr, s);
    }

    @Override
    public short readStatus(byte[] bArr, short s) {
        return this.primeQ.copyTo(bArr, s);
    }
}
