/*
 * Wraps a SecureRandom. encrypt mixes len bytes from data at offset into its seed, and decrypt
 * overwrites such a range with fresh random bytes.
 */
package app.ble;

import java.security.SecureRandom;

public class RandomSource extends CryptoChannel {

    private SecureRandom random = new SecureRandom();

    @Override
    public void encrypt(byte[] data, short offset, short len) {

        int seedOffset = offset;
        byte[] seedData = new byte[len];

        int seedLen = seedOffset + len;
        int index = 0;
        while (seedOffset < seedLen) {
            seedData[index++] = data[seedOffset++];
        }

        // SecureRandom.setSeed adds to the existing seed rather than replacing it.
        random.setSeed(seedData);
    }


    @Override
    public void decrypt(byte[] data, short offset, short len) throws ApduException {

        int randomOffset = offset;
        byte[] randomData = new byte[len];
        random.nextBytes(randomData);

        int randomLength = len;
        int index = 0;
        while (index < randomLength) {
            data[randomOffset++] = randomData[index++];
        }
    }
}
