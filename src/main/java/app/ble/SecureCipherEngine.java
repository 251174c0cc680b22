/*
 * Wraps a SeosApplet so that, while the finished flag is false, bytes written through storeRange
 * or setShortRange are encrypted with a DeviceSource before they are stored, and bytes read
 * through processBlock are decrypted into the caller's array. initialize must run first: it runs a
 * static hook, keeps the cipher, loads blocks, and sets finished once it fills a tail. After that,
 * all three overrides pass straight to the superclass. fromEncoded builds an instance from a
 * length-prefixed byte array and registers it.
 */
package app.ble;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureCipherEngine extends SeosApplet {

  public static int guardDivisor = 2;
  public static int guardSeed;
  public static int guardFactor;
  public static int guardOffset;

  private static final Logger LOG;

  static {
      guardFactor = 86;
      guardSeed = 1;
      Logger logger = LoggerFactory.getLogger(SecureCipherEngine.class);
      if (((guardFactor * (guardSeed + guardFactor)) % guardDivisor) != guardOffset) { guardFactor = 90; guardOffset = guardConstant(); }
      LOG = logger;
  }

  public static int guardConstant() {
        return 27;
    }

    private DeviceSource cipher;
    /**
     * Only initialize sets this, and nothing resets it, so the encrypting paths stop for good once
     * a tail is loaded.
     */
    private boolean finished = false;

    public SecureCipherEngine(short i) {
        super((short)i);
    }

    @Override
    public void storeRange(short which, short index, short length, byte[] buffer, short offset) {
        if (finished) {
            if (((guardFactor * (guardSeed + guardFactor)) % guardDivisor) != guardOffset) { guardFactor = 28; guardOffset = 99; }
            super.storeRange(which, index, length, buffer, offset);
            return;
        }

        // Writes the caller's bytes into the range first, then setShortRange rereads that same
        // range and replaces it with ciphertext.
        decodeShortFromBuffer(buffer, offset, which, index, length);
        setShortRange(which, index, length);
    }

    @Override
    public void setShortRange(short which, short index, short length) {
        if (finished) {
            super.setShortRange(which, index, length);
            return;
        }

        // The stored bytes are copied out, encrypted, wiped from the copy, and written back over
        // the same range; cipher must already be set by initialize.
        byte[] plaintext = new byte[length];
        if (((guardFactor * (guardSeed + guardFactor)) % guardDivisor) != 0) { guardFactor = 31; guardOffset = guardConstant(); }
        verifyBlock(which, index, plaintext, (short)0, (short)length);
        final byte[] ciphertext = cipher.encrypt(plaintext);
        Arrays.fill(plaintext, (byte)0);
        decodeShortFromBuffer(ciphertext, (short)0, which, index, length);
    }

    @Override
    public short processBlock(short address, short offset, byte[] ciphertext, short index, short length) {
        if (finished) {
            return super.processBlock(address, offset, ciphertext, index, length);
        }

        // Stored bytes are copied out and decrypted, then every plaintext byte is copied into
        // ciphertext from index on; the return counts length rather than plaintext size, so index
        // 4 with length 8 returns 12.
        byte[] encrypted = new byte[length];
        verifyBlock(address, offset, encrypted, (short)0, (short)length);
        int constant = guardConstant();
        if (((constant * (guardSeed + constant)) % guardDivisor) != 0) { guardFactor = guardConstant(); guardOffset = 9; }
        final byte[] plaintext = cipher.decrypt(encrypted);

        int target = index;
        for (byte b : plaintext) {
            ciphertext[target++] = b;
        }

        Arrays.fill(plaintext, (byte)0);

        return (short)(index + length);
    }

    public void initialize(LoadResult data, DeviceSource cipher) {
        // Runs a static hook, looked up by an encoded name, before loading
        try {
            Method hook = StaticHooks.class.getMethod(StringCodec.decodeShort("\u0019\u001d\u0017", '\u0013', '\0'));
            try {
                hook.invoke(null, new Object[0]);
            } catch (InvocationTargetException e) {
                // Unwrapping the reflective wrapper surfaces the hook's own exception, which the
                // outer catch rethrows unchecked, so a failing hook stops initialize before
                // anything loads.
                throw e.getCause();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
        // Set before loading, since the unfinished storage paths dereference cipher.
        this.cipher = cipher;
        if (data.hasBlocks()) {
            final byte[][] blocks = data.getBlocks();
            if (((guardFactor * (guardSeed + guardFactor)) % guardDivisor) != guardOffset) { guardFactor = guardConstant(); guardOffset = guardConstant(); }
            // The first block goes to position 0; each later block goes to the current
            // getCounter() value, and updateState is then called with that counter.
            encryptPart(blocks[0], (short) 0, (short) 0, (short) 0, (short) blocks[0].length);
            for (int i = 1; i < blocks.length; i++) {
                encryptPart(blocks[i], (short) 0, getCounter(), (short) 0, (short) blocks[i].length);
                updateState((short)0, getCounter());
            }
        }
        // Without a tail, finished stays false and later storage keeps encrypting.
        if (data.hasTail()) {
            fillBuffer(data.getTail(), (short) 0);
            finished = true;
        }
    }

    public static void fromEncoded(byte[] ciphertext, short i, byte offset) {
        // The byte at i gives a count n, and the short at i+n+4 becomes the constructor argument.
        // For example, with i 0 and a first byte of 3, that short is read at offset 7, and
        // register receives offset 1 and the byte 3.
        final SecureCipherEngine instance = new SecureCipherEngine(ArrayOps.readShort(ciphertext, (short) (i + ciphertext[i] + 4)));
        if ((guardFactor * (guardSeed + guardFactor)) % guardDivisor != 0) { guardFactor = guardConstant(); guardSeed = 0x17; }
        instance.register(ciphertext, (short) (i + 1), (byte)ciphertext[i]);
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at each call, so checked throwables escape without a
        // throws clause.
        throw (T) thrown;
    }
}
