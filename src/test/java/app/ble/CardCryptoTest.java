package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.DSAPrivateKeyParameters;
import org.bouncycastle.crypto.params.DSAPublicKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.signers.DSASigner;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

/** The crypto objects of the software secure element, built the way an applet builds them. */
public class CardCryptoTest {

    private static byte[] run(CipherBase cipher, Key key, byte mode, byte[] in) {
        cipher.read(key, mode);
        byte[] out = new byte[in.length + 16];
        short len = cipher.decode(in, (short) 0, (short) in.length, out, (short) 0);
        return Arrays.copyOf(out, len);
    }

    private static SymmetricKeyCipher key(byte type, String hex) {
        byte[] bytes = Hex.decode(hex);
        SymmetricKeyCipher key = (SymmetricKeyCipher) CipherFactory.create(type, (short) (bytes.length * 8), false);
        key.write(bytes, (short) 0);
        return key;
    }

    private static void assertReason(int reason, Runnable action) {
        try {
            action.run();
            fail("no ApduException");
        } catch (ApduException e) {
            assertEquals(reason, e.getReason());
        }
    }

    @Test
    public void desAndAesCiphersMatchKnownAnswers() {
        // FIPS-197 C.1; CBC without IV is ECB for one block; mode 14 (AES ECB) is accepted by CipherBase.create
        SymmetricKeyCipher aes = key((byte) 15, "000102030405060708090a0b0c0d0e0f");
        byte[] plain = Hex.decode("00112233445566778899aabbccddeeff");
        byte[] expected = Hex.decode("69c4e0d86a7b0430d8cdb78070b4c55a");
        assertArrayEquals(expected, run(CipherBase.create((byte) 13, false), aes, (byte) 2, plain));
        assertArrayEquals(expected, run(CipherBase.create((byte) 14, false), aes, (byte) 2, plain));
        assertArrayEquals(plain, run(CipherBase.create((byte) 13, false), aes, (byte) 1, expected));
        // classic DES vector, ECB without padding
        SymmetricKeyCipher des = key((byte) 3, "133457799bbcdff1");
        assertArrayEquals(Hex.decode("85e813540f0ab405"),
                run(CipherBase.create((byte) 5, false), des, (byte) 2, Hex.decode("0123456789abcdef")));
        // DES CBC with PKCS#5 padding and an IV: a round trip
        CipherBase cbc = CipherBase.create((byte) 4, false);
        byte[] iv = Hex.decode("1234567890abcdef");
        cbc.write(des, (byte) 2, iv, (short) 0, (short) 8);
        byte[] text = "seven b".getBytes(StandardCharsets.US_ASCII);
        byte[] enc = new byte[16];
        assertEquals(8, cbc.decode(text, (short) 0, (short) text.length, enc, (short) 0));
        cbc.write(des, (byte) 1, iv, (short) 0, (short) 8);
        byte[] dec = new byte[16];
        assertEquals(7, cbc.decode(enc, (short) 0, (short) 8, dec, (short) 0));
        assertArrayEquals(text, Arrays.copyOf(dec, 7));
    }

    @Test
    public void cbcMacMatchesFips113AndVerifies() {
        // FIPS 113 / ANSI X9.9: zero IV, zero padding, 32-bit MAC
        byte[] data = "7654321 Now is the time for ".getBytes(StandardCharsets.US_ASCII);
        CbcMacCipher mac = new CbcMacCipher((byte) 3);
        mac.initSigner(key((byte) 3, "0123456789abcdef"), (byte) 1);
        byte[] out = new byte[4];
        assertEquals(4, mac.generateSignature(data, (short) 0, (short) data.length, out, (short) 0));
        assertArrayEquals(Hex.decode("f1d30f68"), out);
        assertTrue(mac.verifyDetached(data, (short) 0, (short) data.length, out, (short) 0, (short) 4));
        data[0] ^= 1;
        assertFalse(mac.verifyDetached(data, (short) 0, (short) data.length, out, (short) 0, (short) 4));
        // 128-bit AES CBC-MAC without padding takes a 16-byte IV; one block under a zero IV is FIPS-197 C.1
        CbcMacCipher aesMac = new CbcMacCipher((byte) 18);
        aesMac.initVerifier(key((byte) 15, "000102030405060708090a0b0c0d0e0f"), (byte) 2, new byte[16], (short) 0, (short) 16);
        assertTrue(aesMac.verifyDetached(Hex.decode("00112233445566778899aabbccddeeff"), (short) 0, (short) 16,
                Hex.decode("69c4e0d86a7b0430d8cdb78070b4c55a"), (short) 0, (short) 16));
    }

    @Test
    public void checksumsAndDigestMatchKnownAnswers() {
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        byte[] out = new byte[32];
        ChecksumBase crc32 = new ChecksumEngine();
        crc32.setKey(Hex.decode("ffffffff"), (short) 0, (short) 4);
        assertEquals(4, crc32.digest(check, (short) 0, (short) 9, out, (short) 0));
        assertArrayEquals(Hex.decode("fc891918"), Arrays.copyOf(out, 4)); // CRC-32/BZIP2
        ChecksumBase crc16 = new Crc16();
        crc16.setKey(Hex.decode("ffff"), (short) 0, (short) 2);
        assertEquals(2, crc16.digest(check, (short) 0, (short) 9, out, (short) 0));
        assertArrayEquals(Hex.decode("d64e"), Arrays.copyOf(out, 2)); // CRC-16/GENIBUS
        DigestBase sha256 = new HashDigest((byte) 4);
        assertEquals(32, sha256.processBlock("abc".getBytes(StandardCharsets.US_ASCII), (short) 0, (short) 3, out, (short) 0));
        assertArrayEquals(Hex.decode("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"), out);
    }

    private static boolean signAndVerify(byte algorithm, KeyPairBuilder pair, byte[] message) {
        SignerAdapter signer = new SignerAdapter(algorithm);
        signer.initSigner(pair.getPrivateKey(), (byte) 1);
        byte[] signature = new byte[signer.getSignatureLength() + 8];
        short len = signer.generateSignature(message, (short) 0, (short) message.length, signature, (short) 0);
        SignerAdapter verifier = new SignerAdapter(algorithm);
        verifier.initSigner(pair.getPublicKey(), (byte) 2);
        return verifier.verifyDetached(message, (short) 0, (short) message.length, signature, (short) 0, len);
    }

    @Test
    public void generatedKeyPairsSignAndDecrypt() {
        byte[] message = "open door 7".getBytes(StandardCharsets.US_ASCII);
        KeyPairBuilder rsa = new KeyPairBuilder((byte) 1, (short) 512);
        rsa.generateKeys();
        assertTrue(signAndVerify((byte) 10, rsa, message));
        KeyPairBuilder rsaCrt = new KeyPairBuilder((byte) 2, (short) 512);
        rsaCrt.generateKeys();
        assertTrue(signAndVerify((byte) 10, rsaCrt, message));
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        generator.init(RsaCipherKey.createKeyGenParams((short) 512, new SecureRandom()));
        RSAPrivateCrtKeyParameters crt = (RSAPrivateCrtKeyParameters) generator.generateKeyPair().getPrivate();
        assertEquals(crt.getP(), ((RSAPrivateCrtKeyParameters) new RsaKeyCipher(crt).getKeyParameters()).getP());
        SignerAdapter recovering = new SignerAdapter((byte) -47);
        recovering.initSigner(rsa.getPrivateKey(), (byte) 1);
        assertEquals(64, recovering.getSignatureLength());
        KeyPairBuilder ec = new KeyPairBuilder((byte) 5, (short) 256);
        ec.generateKeys();
        assertTrue(signAndVerify((byte) 24, ec, message));

        // raw RSA: a whole block out with the public key, back with the private key
        byte[] block = new byte[63];
        block[0] = 42;
        CipherBase raw = CipherBase.create((byte) 12, false);
        raw.read(rsa.getPublicKey(), (byte) 2);
        raw.encode(block, (short) 0, (short) 30, null, (short) 0);
        byte[] out = new byte[72];
        assertEquals(64, raw.decode(block, (short) 30, (short) 33, out, (short) 8));
        byte[] enc = Arrays.copyOfRange(out, 8, 72);
        byte[] dec = run(CipherBase.create((byte) 12, false), rsa.getPrivateKey(), (byte) 1, enc);
        assertArrayEquals(block, dec);
        // the same cipher again, with the whole block at once
        assertEquals(64, raw.decode(block, (short) 0, (short) 63, out, (short) 8));
        assertArrayEquals(enc, Arrays.copyOfRange(out, 8, 72));

        // DSA with the built-in 512-bit parameters
        KeyPairBuilder dsa = new KeyPairBuilder((byte) 3, (short) 512);
        dsa.generateKeys();
        DSAPrivateKeyParameters x = (DSAPrivateKeyParameters) ((DsaSignerKey) dsa.getPrivateKey()).getKeyParameters();
        DSASigner signer = new DSASigner();
        signer.init(true, x);
        BigInteger[] rs = signer.generateSignature(message);
        signer.init(false, new DSAPublicKeyParameters(x.getParameters().getG().modPow(x.getX(), x.getParameters().getP()), x.getParameters()));
        assertTrue(signer.verifySignature(message, rs[0], rs[1]));
        assertEquals(x.getX(), ((DSAPrivateKeyParameters) new DsaSignerKey(x).getKeyParameters()).getX());

        // builders made from existing keys generate new ones of the same size
        new KeyPairBuilder(dsa.getPublicKey(), dsa.getPrivateKey()).generateKeys();
        KeyPairBuilder fromPrivate = new KeyPairBuilder(null, rsa.getPrivateKey());
        fromPrivate.generateKeys();
        assertTrue(signAndVerify((byte) 10, fromPrivate, message));
    }

    @Test
    public void ecdhGivesOneSecretOfTheFieldSize() {
        KeyPairBuilder a = new KeyPairBuilder((byte) 5, (short) 192);
        KeyPairBuilder b = new KeyPairBuilder((byte) 5, (short) 192);
        a.generateKeys();
        b.generateKeys();
        byte[] pa = new byte[49];
        byte[] pb = new byte[49];
        short la = ((EcPublicKey) a.getPublicKey()).readPublicKey(pa, (short) 0);
        short lb = ((EcPublicKey) b.getPublicKey()).readPublicKey(pb, (short) 0);
        byte[] sa = new byte[32];
        byte[] sb = new byte[32];
        KeyAgreementBase ka = new EcdhKeyAgreement((byte) 3);
        ka.initKey(a.getPrivateKey());
        assertEquals(24, ka.deriveSecret(pb, (short) 0, lb, sa, (short) 0));
        KeyAgreementBase kb = new EcdhKeyAgreement((byte) 3);
        kb.initKey(b.getPrivateKey());
        assertEquals(24, kb.deriveSecret(pa, (short) 0, la, sb, (short) 0));
        assertArrayEquals(sa, sb);
        KeyAgreementBase sha = new EcdhKeyAgreement((byte) 1);
        sha.initKey(a.getPrivateKey());
        assertEquals(20, sha.deriveSecret(pb, (short) 0, lb, sa, (short) 0));
    }

    @Test
    public void randomDataIsFreshOrFollowsTheSeed() {
        byte[] r = new byte[16];
        CryptoChannel.createFor(CryptoChannel.TYPE_SECURE).decrypt(r, (short) 0, (short) 16);
        assertFalse(Arrays.equals(new byte[16], r));
        byte[][] out = new byte[2][16];
        for (byte[] o : out) {
            CryptoChannel seeded = CryptoChannel.createFor(CryptoChannel.TYPE_PLAIN);
            seeded.encrypt(Hex.decode("0102030405"), (short) 0, (short) 5);
            seeded.decrypt(o, (short) 0, (short) 16);
        }
        assertArrayEquals(out[0], out[1]);
    }

    @Test
    public void errorsCarryTheirReasons() {
        assertReason(1, () -> new KeyPairBuilder((byte) 5, (short) 200)); // no such curve size
        assertReason(1, () -> new KeyPairBuilder((byte) 3, (short) 500).generateKeys()); // DSA size
        assertReason(1, () -> new ChecksumEngine().setKey(new byte[2], (short) 0, (short) 2));
        assertReason(1, () -> CipherBase.create((byte) 1, false).write(key((byte) 3, "0123456789abcdef"), (byte) 2, new byte[16], (short) 0, (short) 16));
        assertReason(2, () -> CipherBase.create((byte) 13, false).read(CipherFactory.create((byte) 15, (short) 128, false), (byte) 2));
        assertReason(3, () -> CipherBase.create((byte) 9, false));
        assertReason(3, () -> CipherFactory.create((byte) 16, (short) 128, false));
        assertReason(4, () -> CipherBase.create((byte) 13, false).decode(new byte[16], (short) 0, (short) 16, new byte[16], (short) 0));
        assertReason(5, () -> run(CipherBase.create((byte) 13, false), key((byte) 15, "000102030405060708090a0b0c0d0e0f"), (byte) 2, new byte[15]));
    }
}
