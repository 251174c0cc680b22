package app.ble;

/**
 * A 32-bit shift-register checksum, processed most significant bit first. setKey seeds it, and the
 * value in CONSTANT_TABLE is XORed in whenever the outgoing bit differs from the data bit.
 */
public class ChecksumEngine extends ChecksumBase {
    public static final byte DIGEST_LENGTH = 0x0004;
    private final byte[] CONSTANT_TABLE = new byte[]{(byte)4, (byte) 0xC1 ,(byte)0x1D ,(byte)-0x49};
    private byte[] state;
    // 32-bit shift register kept as two 16-bit halves: i is the high half, j the low half
    private void updateChecksum(byte[] buffer, short offset, short length) {
        int i = ArrayOps.readShort(state, (short) 0);
        int j = ArrayOps.readShort(state, (short) 2);
        int k = ArrayOps.readShort(CONSTANT_TABLE, (short) 0);
        int l = ArrayOps.readShort(CONSTANT_TABLE, (short) 2);
        for (short i1 = offset; i1 < (short)(offset + length); i1 = (short)(i1 + 1)) {
            // Puts the data byte's top bit at bit 15. Only bit 15 is ever tested, so the sign
            // extension above it has no effect.
            int j1 = (buffer[i1] << 8);
            for (short s = 0; s < 8; s = (short)(s + 1)) {
                boolean flag = (((i ^ j1) & 0x8000) != 0);
                i = shiftLeft((short)i);
                if (flag) {
                    // Carries the low half's top bit into bit 0 of the high half, completing the
                    // 32-bit shift.
                    boolean flag1 = (j & 0x8000) != 0;
                    j = shiftLeft((short)j);
                    if (flag1) {
                        i = (short)(i + 1);
                    }
                    i = (short)(i ^ k);
                    j = (short)(j ^ l);
                } else {
                    boolean flag1 = (j & 0x8000) != 0;
                    j = shiftLeft((short)j);
                    if (flag1) {
                        i = (short)(i + 1);
                    }
                }
                j1 <<= 1;
            }
        }
        ArrayOps.writeShort(state, (short) 2, (short) j);
        ArrayOps.writeShort(state, (short) 0, (short) i);
    }

    @Override
    public void update(byte[] buffer, short offset, short length) {
        updateChecksum(buffer, offset , length);
    }

    @Override
    public byte getTypeId() {
        return 2;
    }
    public short shiftLeft(short value) {
        return (short) (value << 1);
    }

    @Override
    public void setKey(byte[] buffer, short offset, short len) throws ApduException {
        // The seed must be exactly 4 bytes, otherwise status 1 is thrown.
        if(len != DIGEST_LENGTH) {
            ApduException.throwException((short)1);
        }
        ArrayOps.copyBytes(buffer, offset, state, (short)0, len);
    }

    @Override
    public short digest(byte[] buffer, short offset, short length, byte[] destBuffer, short destOffset) {
        update(buffer, offset , length);
        // The output is the bitwise complement of the state. The state is then zeroed, so the next
        // message starts from 0 unless setKey runs again.
        for (short i = 0; i < DIGEST_LENGTH; i = (byte)(i + 1)) {
            state[i] = (byte)(state[i] ^ 0xFF);
        }
        ArrayOps.copyBytesNonAtomic( state, (byte)0, destBuffer, destOffset, DIGEST_LENGTH);
        ArrayOps.fillBytes(state,(byte)0,DIGEST_LENGTH,(byte)0);
        return 4;
    }

    {
        state = CryptoHub.newByteArray(DIGEST_LENGTH,(byte)2);
    }

}
