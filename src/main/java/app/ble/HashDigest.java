/*
 * Wraps a Bouncy Castle message digest chosen by a one-byte code: 1 SHA-1, 2 MD5, 3 RIPEMD-160, 4
 * SHA-256. Any other code raises reason 0x03 and leaves no digest. Data builds up through
 * updateData until processBlock adds its final chunk and writes the hash.
 */
package app.ble;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.GeneralDigest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;

public class HashDigest extends DigestBase {

    private Digest digest;
    private byte algorithm;

    public HashDigest(byte algorithm) {

        this.algorithm = algorithm;
        GeneralDigest digest = null;

        if (algorithm == 1) {
            digest = new SHA1Digest();
        } else if (algorithm == 4) {
            digest = new SHA256Digest();
        } else if (algorithm == 2) {
            digest = new MD5Digest();
        } else if (algorithm == 3) {
            digest = new RIPEMD160Digest();
        } else {
            ApduException.throwException((short)0x03);
        }

        this.digest = digest;
    }

    @Override
    public void updateData(byte[] data, short inOff, short inLen) {
        digest.update(data, inOff, inLen);
    }

    @Override
    public short processBlock(byte[] data, short inOff, short inLen, byte[] output, short outOff) {
        digest.update(data, inOff, inLen);
        // doFinal writes the hash at outOff, returns its length and resets the digest for the next
        // message.
        return (short)digest.doFinal(output, outOff);
    }

    @Override
    public byte getMode() {
        // Returns the output size in bytes, for example 20 for SHA-1 or 32 for SHA-256.
        return (byte)digest.getDigestSize();
    }

    @Override
    public byte getKeyLength() {
        return algorithm;
    }

    @Override
    public void resetState() {
        digest.reset();
    }
}
