/*
 * Computes a bitwise CRC-16 with polynomial 0x1021. The running register is kept in a two-byte
 * buffer. setKey seeds the register, and update folds data into it. digest folds in a last chunk,
 * outputs the bitwise complement of the register and then zeroes it.
 */
package app.ble;

public class Crc16 extends ChecksumBase {

    private byte[] buffer = CryptoHub.newByteArray((short)2, (byte)2);

    public static final byte CRC_LENGTH = 2;

    @Override
    public byte getTypeId() {
        return 1;
    }


    @Override
    public void setKey(byte[] expectedData, short expectedOffset, short expectedLen) throws ApduException {

        // The seed must be exactly two bytes; any other length raises reason 0x1.
        if (expectedLen != CRC_LENGTH) {
            ApduException.throwException((short)0x1);
        }

        ArrayOps.copy(expectedData, expectedOffset, buffer, (short)0, expectedLen);
    }


    @Override
    public void update(byte[] data, short offset, short len) {
        computeCrc(data, offset, len);
    }


    @Override
    public short digest(byte[] data, short offset, short len, byte[] checksumResult, short checksumOff) {

        update(data, offset, len);

        // complement the final CRC value
        short crc = ArrayOps.readShort(buffer, (short)0);
        crc = (short)~crc;
        ArrayOps.writeShort(buffer, (short)0, crc);

        ArrayOps.copyTo(buffer, (short)0, checksumResult, checksumOff, CRC_LENGTH);
        // Zeroing the register means the next run starts from 0 unless setKey seeds it again.
        ArrayOps.wipe(buffer, (short)0, CRC_LENGTH, (byte)0x00);

        return CRC_LENGTH;
    }


    public void computeCrc(byte[] data, short off, short len) {

        final int CRCTMP_MASK = 0x8000;
        final short CRC16CCITT_MASK = 0x1021;

        short crc = ArrayOps.readShort(buffer, (short)0);

        for (short i = off; i < (short)(off+len); i++) {

            short tmp = (short)((short)(data[i] << 8) & 0xFFFF);

            for (short k = 0; k < 8; k++) {

                // Tests bit 15 of the register XOR the next data bit. For example, register 0 and
                // data byte 0x80 give a set bit, so the shifted register becomes 0x1021.
                short crctmp =  (short)((short)(crc ^ tmp) & CRCTMP_MASK);
                crc <<= 1;

                if (crctmp != 0) {
                    crc ^= CRC16CCITT_MASK;
                }

                tmp <<= 1;
            }
        }

        ArrayOps.writeShort(buffer, (short)0, crc);
    }
}
