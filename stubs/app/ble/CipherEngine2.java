package app.ble;

/**
 * STAND-IN for the Seos applet that the software secure element runs (the real applet is not in the tree).
 * It keeps the applet memory the way the tree stores it (bank 0 of 512 bytes, further banks of 32767 bytes,
 * read and loaded raw) and answers plain APDUs:
 * SELECT (INS A4) with an FCI naming the selected AID, PUT DATA (INS DA, P1P2 = tag, up to 253 bytes)
 * and GET DATA (INS CA, P1P2 = tag; 6A88 when the tag is not stored); other instructions get 6D00.
 * Each data object takes a 256-byte slot, written raw and then committed with {@link #storeRange}
 * and read with {@link #processBlock}, the two points where {@link SecureCipherEngine} encrypts the memory;
 * a slot whose raw bytes are all zero is free.
 * Added for the key vault (part E): SELECT ADF (INS A5: P1 03 the global ADF, P1 04 the ADF whose OID
 * TLV is the data, P1 00 lists the OIDs) and GET DATA of one object (INS CB, data 5C len tag). An ADF is
 * the object stored under tag 06nn (its OID); the objects of ADF nn are stored under tag (80+nn)(low byte
 * of their tag), global objects under their own tag.
 */
public class CipherEngine2 extends BaseEngine {

    private static final short FIRST_BANK_SIZE = 512;
    private static final short BANK_SIZE = 32767;
    private static final short SLOT = 256;

    private final byte[][] banks;
    private short counter = 1;

    public CipherEngine2(short bankCount) {
        banks = new byte[bankCount][];
        banks[0] = new byte[FIRST_BANK_SIZE];
    }

    private byte[] bank(short which) {
        if (banks[which] == null) {
            banks[which] = new byte[which == 0 ? FIRST_BANK_SIZE : BANK_SIZE];
        }
        return banks[which];
    }

    @Override
    public void process(Listener apdu) throws StatusWordException {
        byte[] buffer = apdu.getBuffer();
        short tag = ArrayOps.getShort(buffer, (short) 2);
        short lc = (short) (buffer[4] & 0xFF);
        switch (buffer[1]) {
            case (byte) 0xA4: {
                byte[] fci = new byte[lc + 4];
                fci[0] = 0x6F;
                fci[1] = (byte) (lc + 2);
                fci[2] = (byte) 0x84;
                fci[3] = (byte) lc;
                ArrayOps.copyBytes(buffer, (short) 5, fci, (short) 4, lc);
                CryptoHub.writeData(fci, (short) 0, (short) fci.length);
                return;
            }
            case (byte) 0xDA: {
                if (lc > SLOT - 3) {
                    ResponseException.throwError((short) 0x6700);
                }
                short[] at = find(tag);
                if (at == null) {
                    at = find((short) 0);
                }
                if (at == null) {
                    ResponseException.throwError((short) 0x6A84);
                }
                byte[] slot = new byte[SLOT];
                ArrayOps.putShort(slot, (short) 0, tag);
                slot[2] = (byte) lc;
                ArrayOps.copyBytes(buffer, (short) 5, slot, (short) 3, lc);
                decodeShortFromBuffer(slot, (short) 0, at[0], at[1], SLOT);
                storeRange(at[0], at[1], SLOT, slot, (short) 0);
                return;
            }
            case (byte) 0xCA: {
                short[] at = find(tag);
                if (at == null) {
                    ResponseException.throwError((short) 0x6A88);
                }
                byte[] slot = new byte[SLOT];
                processBlock(at[0], at[1], slot, (short) 0, SLOT);
                CryptoHub.writeData(slot, (short) 3, (short) (slot[2] & 0xFF));
                return;
            }
            case (byte) 0xA5:
                selectAdf(buffer, lc);
                return;
            case (byte) 0xCB:
                getAdfData(buffer);
                return;
            default:
                ResponseException.throwError((short) 0x6D00);
        }
    }

    /** The bank and index of the slot holding the tag, or of a free slot for tag 0; a new bank if needed. */
    private short[] find(short tag) {
        byte[] slot = new byte[SLOT];
        for (short b = 0; b < banks.length; b++) {
            if (b == counter) {
                if (tag != 0) {
                    return null;
                }
                bank(b);
                updateState((short) 0, b);
            }
            for (short i = 0; i + SLOT <= banks[b].length; i += SLOT) {
                verifyBlock(b, i, slot, (short) 0, SLOT);
                boolean free = ArrayOps.compare(slot, (short) 0, new byte[SLOT], (short) 0, SLOT) == 0;
                if (free ? tag == 0 : tag != 0 && readTag(b, i, slot) == tag) {
                    return new short[] {b, i};
                }
            }
        }
        return null;
    }

    private short readTag(short which, short index, byte[] slot) {
        processBlock(which, index, slot, (short) 0, SLOT);
        return ArrayOps.getShort(slot, (short) 0);
    }

    /** Commits a range written raw; here the buffer is the range's content. */
    public void storeRange(short which, short index, short length, byte[] buffer, short offset) {
        ArrayOps.copyBytes(buffer, offset, bank(which), index, length);
    }

    /** Commits a range written raw in place. */
    public void setShortRange(short which, short index, short length) {
    }

    /** Reads a committed range into dst; returns the end offset in dst. */
    public short processBlock(short which, short index, byte[] dst, short dstOff, short length) {
        return verifyBlock(which, index, dst, dstOff, length);
    }

    /** Reads a range raw into dst; returns the end offset in dst. */
    public short verifyBlock(short which, short index, byte[] dst, short dstOff, short length) {
        return ArrayOps.copyBytes(bank(which), index, dst, dstOff, length);
    }

    /** Writes a range raw. */
    public short decodeShortFromBuffer(byte[] src, short srcOff, short which, short index, short length) {
        return ArrayOps.copyBytes(src, srcOff, bank(which), index, length);
    }

    /** Loads stored bytes raw into a bank. */
    public short encryptPart(byte[] src, short srcOff, short which, short index, short length) {
        return decodeShortFromBuffer(src, srcOff, which, index, length);
    }

    /** Takes a bank into use. */
    public void updateState(short kind, short which) {
        if (which >= counter) {
            counter = (short) (which + 1);
        }
    }

    /** Loads a tail (a stored first bank in the clear) into bank 0. */
    public void fillBuffer(byte[] tail, short offset) {
        ArrayOps.copyBytes(tail, (short) 0, bank((short) 0), offset, (short) Math.min(tail.length, FIRST_BANK_SIZE - offset));
    }

    /** The number of banks in use. */
    public short getCounter() {
        return counter;
    }

    /** Copies a bank raw from the index into dst, as far as both reach. */
    public void readInto(short which, short index, byte[] dst) {
        byte[] src = bank(which);
        ArrayOps.copyBytes(src, index, dst, (short) 0, (short) Math.min(dst.length, src.length - index));
    }

    private int selectedAdf = -1;

    private void selectAdf(byte[] buffer, short lc) {
        byte[] out = new byte[255];
        short length = 0;
        int found = -1;
        for (int n = 0; n < 0x40; n++) {
            short[] at = find((short) (0x0600 | n));
            if (at == null) {
                continue;
            }
            byte[] slot = new byte[SLOT];
            processBlock(at[0], at[1], slot, (short) 0, SLOT);
            short oidLength = (short) (slot[2] & 0xFF);
            if (buffer[2] == 0x00) {
                out[length++] = 0x06;
                out[length++] = (byte) oidLength;
                length = ArrayOps.copyBytes(slot, (short) 3, out, length, oidLength);
            } else if (buffer[2] == 0x04 && lc == oidLength + 2
                    && ArrayOps.compare(slot, (short) 3, buffer, (short) 7, oidLength) == 0) {
                found = n;
            }
        }
        if (buffer[2] == 0x04 && found < 0) {
            ResponseException.throwError((short) 0x6A82);
        }
        if (buffer[2] != 0x00) {
            selectedAdf = found;
        }
        CryptoHub.writeData(out, (short) 0, length);
    }

    private void getAdfData(byte[] buffer) {
        int tagLength = buffer[6] & 0xFF;
        int tag = tagLength == 1 ? buffer[7] & 0xFF : ArrayOps.getShort(buffer, (short) 7) & 0xFFFF;
        short stored = (short) (selectedAdf < 0 ? tag : ((0x80 + selectedAdf) << 8) | (tag & 0xFF));
        short[] at = find(stored);
        if (at == null) {
            ResponseException.throwError((short) 0x6A88);
        }
        byte[] slot = new byte[SLOT];
        processBlock(at[0], at[1], slot, (short) 0, SLOT);
        short valueLength = (short) (slot[2] & 0xFF);
        byte[] out = new byte[tagLength + 2 + valueLength];
        ArrayOps.copyBytes(buffer, (short) 7, out, (short) 0, (short) tagLength);
        out[tagLength] = (byte) 0x81;
        out[tagLength + 1] = (byte) valueLength;
        ArrayOps.copyBytes(slot, (short) 3, out, (short) (tagLength + 2), valueLength);
        CryptoHub.writeData(out, (short) 0, (short) out.length);
    }
}
