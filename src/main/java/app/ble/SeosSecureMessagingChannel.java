/*
 * Secure messaging for a card channel: commands have their data encrypted into a cryptogram
 * element and get a MAC, and responses have their MAC and secured status word checked. A working
 * counter, whose last 8 bytes are advanced before every MAC, is keyed into each MAC. The amount it
 * advances depends on the move from the previous state, so command and response MACs must be
 * computed in the order the messages are exchanged. Static helpers derive the encryption and MAC
 * keys by hashing the session randoms, and build the starting counter from halves of two of those
 * randoms. An optional KEK key pair is applied to KEK-protected commands.
 */
package app.ble;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.commands.KekProtected;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.KeyDerivationResult;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;
import com.assaabloy.seos.access.crypto.SymmetricKey;
import com.assaabloy.seos.access.crypto.SymmetricKeyBc;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.SeosException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SeosSecureMessagingChannel extends AbstractCipherSession {
    private static final Logger LOG;
    /**
     * ISO 7816-4 padding: a 0x80 byte followed by zero bytes.
     */
    private final BlockCipherPadding padding;
    private final EncryptionAlgorithm algorithm;
    /**
     * Starting counter, kept so reset can restore it and getEstablishmentResult can report it.
     */
    private byte[] initialCounter;
    private byte[] counter;
    private ChannelState state;
    private SymmetricKeyPair keyPair;
    /**
     * Three zero bytes that begin each hash input in deriveKeys.
     */
    private static final byte[] ZERO_PREFIX;
    private static final int KEY_LENGTH = 16;
    private static final int COUNTER_LENGTH = 8;

    @Override
    public byte[] computeCommandMac(final byte[] header, final byte[] commandData) {
        // The counter is advanced before the MAC is taken, so the MAC input is the new counter,
        // then the padded header, then the padded command data.
        final int cost = this.transitionCost(ChannelState.COMMAND);
        this.incrementCounter(cost);
        this.state = ChannelState.COMMAND;
        final FluentOutputStream writer = new FluentOutputStream();
        final byte[] data = writer.write(this.counter).write(this.padMessage(header)).write(this.padMessage(commandData)).toByteArray();
        return MacUtil.truncateMac(this.cmac(data));
    }

    @Override
    public byte[] computeResponseMac(final byte[] data) {
        // Starting from COMMAND this adds 1 to the counter; starting from INITIALIZED it adds 2.
        final int cost = this.transitionCost(ChannelState.RESPONSE);
        this.incrementCounter(cost);
        this.state = ChannelState.RESPONSE;
        final FluentOutputStream writer = new FluentOutputStream();
        final byte[] macData = writer.write(this.counter).write(this.padMessage(data)).toByteArray();
        return MacUtil.truncateMac(this.cmac(macData));
    }

    @Override
    public void setKeyPair(final SymmetricKeyPair keyPair) {
        // A null argument is ignored, and any existing pair is kept.
        if (keyPair != null) {
            this.keyPair = keyPair;
        }
    }

    @Override
    public void reset() {
        // After a reset the next command MAC uses the starting counter plus 1.
        this.counter = ArrayUtils.copy(this.initialCounter);
        this.state = ChannelState.INITIALIZED;
    }

    public void setCounter(final byte[] counter) {
        // Replaces only the counter; the state is unchanged, so the next MAC still adds
        // transitionCost to this value.
        this.counter = ArrayUtils.copy(counter);
    }

    public byte[] getCounter() {
        return ArrayUtils.copy(this.counter);
    }

    public ChannelState getState() {
        return this.state;
    }

    public void setState(final ChannelState state) {
        this.state = state;
    }

    private boolean hasKeyPair() {
        return this.keyPair != null;
    }

    @Override
    public void onStatus(final TagList list, final StatusWord plainStatus) {
        final TlvElement mac = list.findTag(TagList.TagType.MAC);
        if (mac == null) {
            throw new SeosException("Secured response has no MAC");
        }
        final byte[] macFromCard = mac.getData();
        final byte[] body = list.toBytesWithoutMac();
        // Computing the expected MAC advances the counter and sets RESPONSE even when the check
        // below then throws.
        final byte[] expected = this.computeResponseMac(body);
        MacUtil.verifyMac(expected, macFromCard);
        final TlvElement statusWord = list.findTag(TagList.TagType.STATUS_WORD);
        StatusWord securedStatus = null;
        if (statusWord != null) {
            securedStatus = StatusWord.parse(statusWord.getData());
        }
        // A missing secured status word is rejected in the same way as a mismatched one.
        if (securedStatus == null || !securedStatus.equals(plainStatus)) {
            throw new SeosException("Secured status word does not match plain SW, secured: " + ((securedStatus != null) ? securedStatus.toHexString() : "null") + ", plain: " + plainStatus.toHexString());
        }
    }

    @Override
    public SessionEstablishmentResult getEstablishmentResult() {
        // Without a KEK pair, the KEK keys in the result are null.
        final SymmetricKey ek = (this.keyPair != null) ? this.keyPair.encryptionKey() : null;
        final SymmetricKey mk = (this.keyPair != null) ? this.keyPair.macKey() : null;
        return new SessionEstablishmentResult(this.algorithm, new KeyDerivationResult(this.getEncryptionKey(), this.getMacKey(), ek, mk), this.initialCounter);
    }

    /**
     * Padding is always added, so the output is a whole number of blocks and longer than the
     * input. With a 16-byte block, a 4-byte header becomes 16 bytes, a 16-byte message becomes 32,
     * and an empty message becomes one block of padding.
     */
    private byte[] padMessage(final byte[] message) {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(message, 0, message.length);
        final int blockSize = this.algorithm.blockSize();
        final int remainder = message.length % blockSize;
        int padLength;
        if (remainder != 0) {
            padLength = blockSize - remainder;
        }
        else {
            padLength = blockSize;
        }
        final byte[] padding = new byte[padLength];
        this.padding.addPadding(padding, 0);
        bos.write(padding, 0, padding.length);
        return bos.toByteArray();
    }

    @Override
    public TagList buildCommand(final ApduCommand plainCommand, final byte[] data, final Byte le) {
        final TlvElement cryptogram = TlvElement.create(TagList.TagType.CRYPTOGRAM, this.encrypt(data));
        final TlvElement lengthExpected = TlvElement.ofKind(TagList.TagType.LENGTH_EXPECTED);
        final FluentOutputStream dataForMac = new FluentOutputStream();
        dataForMac.write(cryptogram.encode());
        dataForMac.write(lengthExpected.encode());
        final byte[] macData = dataForMac.toByteArray();
        final TlvElement mac = new TlvElement(TagList.TagType.MAC, this.computeCommandMac(plainCommand.getHeader(), macData));
        return new TagList(cryptogram, lengthExpected, mac);
    }

    public SeosSecureMessagingChannel(final EncryptionAlgorithm algorithm, final SymmetricKey encryptionKey, final SymmetricKey macKey, final SymmetricKey kekEncryptionKey, final SymmetricKey kekMacKey, final byte[] initialCounter) {
        super(encryptionKey, macKey, true, new byte[algorithm.blockSize()]);
        this.padding = new ISO7816d4Padding();
        this.state = ChannelState.INITIALIZED;
        this.algorithm = algorithm;
        this.initialCounter = ArrayUtils.copy(initialCounter);
        this.counter = ArrayUtils.copy(initialCounter);
        // The KEK pair is set only when both keys are given; otherwise applyKekProtection does
        // nothing.
        if (kekEncryptionKey != null && kekMacKey != null) {
            this.keyPair = new SymmetricKeyPair(kekEncryptionKey, kekMacKey);
        }
    }

    private SeosSecureMessagingChannel(final EncryptionAlgorithm algorithm, final SymmetricKey encryptionKey, final SymmetricKey macKey, final byte[] initialCounter) {
        this(algorithm, encryptionKey, macKey, null, null, initialCounter);
    }

    /**
     * Each round hashes ZERO_PREFIX, a round index starting at 1, the first keySize/2 bytes of the
     * host and device randoms (zero-filled if shorter), the algorithm id twice, and then the ICC
     * and IFD randoms. Digests are appended until there are at least 2*keySize bytes. If keySize()
     * returns 16, one SHA-256 round gives 32 bytes, while SHA-1 needs two rounds and gives 40.
     */
    public static KeyDerivationResult deriveKeys(final EncryptionAlgorithm algorithm, final HashAlgorithm algo, final SessionRandoms randoms) {
        final FluentOutputStream fluentStream = new FluentOutputStream();
        byte idx = 1;
        while (fluentStream.size() < algorithm.keySize() * 2) {
            final FluentOutputStream dataStream = new FluentOutputStream();
            final byte[] data = dataStream.write(ZERO_PREFIX).write(idx).write(Arrays.copyOf(randoms.getRandomHost(), algorithm.keySize() / 2)).write(Arrays.copyOf(randoms.getRandomDevice(), algorithm.keySize() / 2)).write(algorithm.algorithmId()).write(algorithm.algorithmId()).write(randoms.getRandomIcc()).write(randoms.getRandomIfd()).toByteArray();
            final Digest digest = createDigest(algo);
            digest.update(data, 0, data.length);
            final byte[] out = new byte[digest.getDigestSize()];
            digest.doFinal(out, 0);
            fluentStream.write(out);
            ++idx;
        }
        final byte[] keyMaterial = fluentStream.toByteArray();
        // The split is fixed: bytes 0–15 form the encryption key and bytes 16–31 the MAC key,
        // whatever keySize() returns.
        final byte[] ek = Arrays.copyOfRange(keyMaterial, 0, KEY_LENGTH);
        final byte[] mk = Arrays.copyOfRange(keyMaterial, KEY_LENGTH, 32);
        return new KeyDerivationResult(new SymmetricKeyBc(algorithm, ek), new SymmetricKeyBc(algorithm, mk));
    }

    public static SeosSecureMessagingChannel deriveChannel(final EncryptionAlgorithm algo, final HashAlgorithm hashAlgorithm, final SessionRandoms randoms) {
        final KeyDerivationResult keys = deriveKeys(algo, hashAlgorithm, randoms);
        // concatHalves puts its second argument first, so with a 16-byte block the counter is 8
        // bytes of the ICC random followed by 8 bytes of the IFD random.
        final byte[] counter = concatHalves(randoms.getRandomIfd(), randoms.getRandomIcc(), algo.blockSize());
        return new SeosSecureMessagingChannel(algo, keys.encryptionKey(), keys.macKey(), counter);
    }

    public static byte[] longToBytes(final long x) {
        // Big-endian, always 8 bytes.
        return ByteBuffer.allocate(8).putLong(x).array();
    }

    /**
     * Takes half of targetLength from each array, b first and then a, zero-filling a short array.
     * An odd length loses a byte: 15 gives 7 + 7 = 14.
     */
    public static byte[] concatHalves(final byte[] a, final byte[] b, final int targetLength) {
        final FluentOutputStream fluentStream = new FluentOutputStream();
        final int half = targetLength / 2;
        fluentStream.write(Arrays.copyOf(b, half));
        fluentStream.write(Arrays.copyOf(a, half));
        return fluentStream.toByteArray();
    }

    public static Digest createDigest(final HashAlgorithm algorithm) {
        switch (algorithm) {
            case SHA_1: {
                return new SHA1Digest();
            }
            case SHA_256: {
                return new SHA256Digest();
            }
            default: {
                throw new SeosException("Hash algorithm not supported: " + algorithm);
            }
        }
    }

    /**
     * Reads the first 8 bytes as big-endian; fewer bytes throw BufferUnderflowException.
     */
    public static long bytesToLong(final byte[] bytes) {
        final ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return buffer.getLong();
    }

    /**
     * From INITIALIZED, COMMAND costs 1 and RESPONSE costs 2; after that, repeating the same state
     * costs 2 and switching costs 1. Starting at counter c, commands therefore land on c+1, c+3, …
     * and responses on c+2, c+4, …. For example, two commands in a row use c+1 and c+3, so a
     * skipped response slot is never reused.
     */
    public int transitionCost(final ChannelState state) {
        if (state == ChannelState.INITIALIZED) {
            throw new IllegalArgumentException("Can't go to INITIALIZED state");
        }
        if (this.state == ChannelState.INITIALIZED) {
            if (state == ChannelState.RESPONSE) {
                return 2;
            }
            return 1;
        }
        else {
            if (this.state == state) {
                return 2;
            }
            return 1;
        }
    }

    @Override
    public void applyKekProtection(final KekProtected kekProtected) {
        // Without a key pair, kekProtected is left untouched.
        if (this.hasKeyPair()) {
            kekProtected.protect(this.keyPair);
        }
    }

    // Adds steps to the big-endian value held in the last 8 bytes of the counter.
    public void incrementCounter(final int steps) {
        // Only the last 8 bytes change, and the sum wraps modulo 2^64 with no carry into earlier
        // bytes. For example, ending bytes …00FF plus 1 become …0100. A counter shorter than 8
        // bytes makes copyOfRange throw.
        final long currentCounter = bytesToLong(Arrays.copyOfRange(this.counter, this.counter.length - COUNTER_LENGTH, this.counter.length - COUNTER_LENGTH + COUNTER_LENGTH));
        final long result = currentCounter + steps;
        final byte[] resultBytes = longToBytes(result);
        System.arraycopy(resultBytes, 0, this.counter, this.counter.length - COUNTER_LENGTH, resultBytes.length);
    }

    static {
        LOG = LoggerFactory.getLogger(SeosSecureMessagingChannel.class);
        ZERO_PREFIX = HexUtils.toBytes("000000");
    }

    public enum ChannelState
    {
        INITIALIZED,
        COMMAND,
        RESPONSE;

        /**
         * Enum.valueOf throws IllegalArgumentException for an unknown name and
         * NullPointerException for null.
         */
        public static ChannelState parseState(final String state) {
            return valueOf(ChannelState.class, state);
        }
    }
}
