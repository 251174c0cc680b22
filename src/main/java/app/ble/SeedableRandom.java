package app.ble;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.prng.DigestRandomGenerator;
import org.bouncycastle.crypto.prng.RandomGenerator;

/**
 * Random number generator that accepts seed material from the caller.
 *
 * Backed by a BouncyCastle {@link DigestRandomGenerator} (SHA-1 digest).
 */
public class SeedableRandom extends CryptoChannel {
    public RandomGenerator random = new DigestRandomGenerator(new SHA1Digest());

    public SeedableRandom() {
    }

    /**
     * Add the given range as seed material to the generator.
     */
    @Override
    public void encrypt(byte[] buf, short off, short len) {
        // addSeedMaterial takes a whole array, so only the requested range is copied out first.
        // Seed material is mixed into the existing state; it does not replace it.
        byte[] tmp = CryptoHub.newByteArray(len, (byte) 1);
        ArrayOps.copyBytes(buf, off, tmp, (short) 0, len);
        random.addSeedMaterial(tmp);
    }

    /**
     * Fill the output range with pseudo-random bytes.
     */
    @Override
    public void decrypt(byte[] buf, short off, short len) throws ApduException {
        random.nextBytes(buf, off, len);
    }
}
