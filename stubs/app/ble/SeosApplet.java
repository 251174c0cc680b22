package app.ble;

import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.auth.GenesisPrivacyKeyset;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * STAND-IN for the Seos applet that the software secure element runs (the real applet is not in the tree).
 * It keeps the applet memory the way the tree stores it (bank 0 of 512 bytes, further banks of 32767 bytes,
 * read and loaded raw). Each data object takes a 256-byte slot (tag, length, up to 253 bytes), written raw and
 * then committed with {@link #storeRange} and read with {@link #processBlock}, the two points where
 * {@link SecureCipherEngine} encrypts the memory; a slot whose raw bytes are all zero is free.
 * It answers the APDUs the tree sends ({@code SeosApduFactory}, {@code SeosConnection}):
 * <ul>
 * <li>SELECT (INS A4) with an FCI naming the selected AID;</li>
 * <li>plain PUT DATA (INS DA) and GET DATA (INS CA), P1P2 = tag; 6A88 when the tag is not stored;</li>
 * <li>SELECT ADF (INS A5): P1 04 the ADF whose OID TLV is the data (answered with it; 6A82 if absent), P1 08 the
 * same for the administrator, creating the ADF; P1 00 lists the OID TLVs; other P1 select the global ADF.
 * ADF n keeps its OID under tag 06nn and its objects under tag (80+n)(low byte of their tag), the global ADF
 * its objects under their own tag;</li>
 * <li>PUT DATA (INS DB, data = objects as TLVs) and GET DATA (INS CB, data 5C len tag, answered with the
 * object's TLV) in the selected ADF;</li>
 * <li>REMOVE APPLICATION (INS E4, data = an ADF's OID TLV), as a key server's REVOKE script sends it: frees the
 * ADF's OID and objects (6A82 if absent); the last ADF takes its number, so the list stays without gaps;</li>
 * <li>GENERAL AUTHENTICATE (INS 87) with the genesis keys whatever the key reference: 7C 81 gets a challenge,
 * 7C 82 authenticates mutually (6982 for other keys or a wrong echo) and opens the secure channel;</li>
 * <li>while it is open, any of these commands under secure messaging (CLA bit 0C; 85 cryptogram, 97, 8E MAC;
 * 6982 without a channel, 6988 for a wrong MAC), answered as 85 data, 99 SW, 8E MAC, or a plain SW on error.</li>
 * </ul>
 * Other instructions get 6D00. Selecting again closes the channel.
 */
public class SeosApplet extends BaseEngine {

    private static final short FIRST_BANK_SIZE = 512;
    private static final short BANK_SIZE = 32767;
    private static final short SLOT = 256;

    private final byte[][] banks;
    private short counter = 1;
    private int adf = -1;
    private byte[] randomIcc;
    private SecureMessagingChannel channel;

    public SeosApplet(short bankCount) {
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
    public void process(Apdu apdu) throws StatusWordException {
        byte[] buffer = apdu.getBuffer();
        byte[] response = (buffer[0] & 0x0C) != 0 ? secured(buffer) : answer(buffer);
        CryptoHub.writeData(response, (short) 0, (short) response.length);
    }

    /** Answers a plain command (header, Lc, data) with its response data; errors end it with their SW. */
    private byte[] answer(byte[] buffer) {
        short tag = ArrayOps.getShort(buffer, (short) 2);
        short lc = (short) (buffer[4] & 0xFF);
        byte[] data = Arrays.copyOfRange(buffer, 5, 5 + lc);
        switch (buffer[1]) {
            case (byte) 0xA4: {
                selected(-1, null);
                byte[] fci = new byte[lc + 4];
                fci[0] = 0x6F;
                fci[1] = (byte) (lc + 2);
                fci[2] = (byte) 0x84;
                fci[3] = (byte) lc;
                ArrayOps.copyBytes(buffer, (short) 5, fci, (short) 4, lc);
                return fci;
            }
            case (byte) 0xDA:
                put(tag, data);
                return new byte[0];
            case (byte) 0xCA:
                return get(tag);
            case (byte) 0xA5:
                return selectAdf(buffer[2], data);
            case (byte) 0x87:
                return authenticate(data);
            case (byte) 0xE4:
                return remove(data);
            case (byte) 0xDB:
                for (SeosObject object : objects(data)) {
                    put(adfTag(object.seosTag().tag()), object.seosData());
                }
                return new byte[0];
            case (byte) 0xCB: {
                byte[] wanted = objects(data).get(0).seosData();
                int wantedTag = 0;
                for (byte b : wanted) {
                    wantedTag = (wantedTag << 8) | (b & 0xFF);
                }
                byte[] value = get(adfTag(wantedTag));
                return new FluentOutputStream().write(wanted).writeLength(value.length).write(value).toByteArray();
            }
            default:
                ResponseException.throwError((short) 0x6D00);
                return null;
        }
    }

    private void put(short tag, byte[] value) {
        if (value.length > SLOT - 3) {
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
        slot[2] = (byte) value.length;
        ArrayOps.copyBytes(value, (short) 0, slot, (short) 3, (short) value.length);
        decodeShortFromBuffer(slot, (short) 0, at[0], at[1], SLOT);
        storeRange(at[0], at[1], SLOT, slot, (short) 0);
    }

    private byte[] get(short tag) {
        short[] at = find(tag);
        if (at == null) {
            ResponseException.throwError((short) 0x6A88);
        }
        byte[] slot = new byte[SLOT];
        processBlock(at[0], at[1], slot, (short) 0, SLOT);
        return Arrays.copyOfRange(slot, 3, 3 + (slot[2] & 0xFF));
    }

    /** Where the selected ADF keeps an object: ADF n under (80+n)(low byte of the tag), the global ADF under the tag. */
    private short adfTag(int tag) {
        return (short) (adf < 0 ? tag : ((0x80 + adf) << 8) | (tag & 0xFF));
    }

    private static List<SeosObject> objects(byte[] data) {
        List<SeosObject> objects = new ArrayList<>();
        try {
            SeosInputStream in = new SeosInputStream(data);
            for (SeosObject object = in.readObject(); object != null; object = in.readObject()) {
                objects.add(object);
            }
        } catch (IOException e) {
            ResponseException.throwError((short) 0x6A80);
        }
        if (objects.isEmpty()) {
            ResponseException.throwError((short) 0x6A80);
        }
        return objects;
    }

    /** SELECT ADF: P1 00 lists the OIDs; 04 (privacy) or 08 (administrator, creating it) the ADF of the OID; else the global ADF. */
    private byte[] selectAdf(byte p1, byte[] data) {
        FluentOutputStream oids = new FluentOutputStream();
        int n = 0;
        for (byte[] oid = oid(n); oid != null; oid = oid(++n)) {
            if (p1 == 0x00) {
                oids.write(oid);
            } else if ((p1 == 0x04 || p1 == 0x08) && Arrays.equals(oid, data)) {
                return selected(n, oid);
            }
        }
        if (p1 == 0x04) {
            ResponseException.throwError((short) 0x6A82);
        }
        if (p1 == 0x08) {
            put((short) (0x0600 | n), objects(data).get(0).seosData());
            return selected(n, data);
        }
        return p1 == 0x00 ? oids.toByteArray() : selected(-1, new byte[0]);
    }

    /** REMOVE APPLICATION: frees the ADF of the OID TLV and its objects; the last ADF takes its number. */
    private byte[] remove(byte[] data) {
        int n = 0;
        int found = -1;
        for (byte[] oid = oid(n); oid != null; oid = oid(++n)) {
            found = Arrays.equals(oid, data) ? n : found;
        }
        if (found < 0) {
            ResponseException.throwError((short) 0x6A82);
        }
        renumber(found, -1);
        renumber(n - 1, found);
        return selected(-1, new byte[0]);
    }

    /** Moves ADF from's OID (06nn) and objects ((80+n)xx) to number to, or frees their slots when to is -1. */
    private void renumber(int from, int to) {
        byte[] slot = new byte[SLOT];
        for (short b = 0; b < counter; b++) {
            for (short i = 0; i + SLOT <= bank(b).length; i += SLOT) {
                verifyBlock(b, i, slot, (short) 0, SLOT);
                if (ArrayOps.compare(slot, (short) 0, new byte[SLOT], (short) 0, SLOT) == 0) {
                    continue;
                }
                short tag = readTag(b, i, slot);
                boolean oid = tag == (short) (0x0600 | from);
                if (!oid && (tag >> 8 & 0xFF) != 0x80 + from) {
                    continue;
                }
                if (to < 0) {
                    decodeShortFromBuffer(new byte[SLOT], (short) 0, b, i, SLOT);
                } else {
                    ArrayOps.putShort(slot, (short) 0, (short) (oid ? 0x0600 | to : (0x80 + to) << 8 | (tag & 0xFF)));
                    decodeShortFromBuffer(slot, (short) 0, b, i, SLOT);
                    storeRange(b, i, SLOT, slot, (short) 0);
                }
            }
        }
    }

    private byte[] selected(int which, byte[] response) {
        adf = which;
        channel = null;
        return response;
    }

    /** The OID TLV of ADF n, or null. */
    private byte[] oid(int n) {
        if (find((short) (0x0600 | n)) == null) {
            return null;
        }
        return new Oid(get((short) (0x0600 | n))).tlvEncode();
    }

    /** GENERAL AUTHENTICATE with the genesis keys: get challenge (7C 81), then mutual authentication (7C 82). */
    private byte[] authenticate(byte[] data) {
        SymmetricKeyPair keys = new GenesisPrivacyKeyset().keys();
        if (!ResponseTemplate.parse(data).containsTag(ResponseTemplate.TAG_82)) {
            randomIcc = SeosCryptogram.nonce8(false);
            return new ResponseTemplate(ResponseTemplate.TAG_81, randomIcc).toBytes();
        }
        if (randomIcc == null) {
            ResponseException.throwError((short) 0x6985);
        }
        byte[] host = null;
        try {
            host = SeosCryptogram.decryptResponse(data, keys);
        } catch (SeosException e) {
            ResponseException.throwError((short) 0x6982);
        }
        byte[] icc = randomIcc;
        randomIcc = null;
        if (!Arrays.equals(icc, Arrays.copyOfRange(host, 8, 16))) {
            ResponseException.throwError((short) 0x6982);
        }
        byte[] keyIcc = SeosCryptogram.nonce16(false);
        channel = SecureMessagingChannelFactory.createSession(EncryptionAlgorithm.AES_128, HashAlgorithm.SHA_256,
                new SessionRandoms(Arrays.copyOf(host, 8), icc, Arrays.copyOfRange(host, 16, 32), keyIcc));
        return SeosCryptogram.buildAuthCryptogram(keys, icc, Arrays.copyOf(host, 8), keyIcc).toBytes();
    }

    /** A command under secure messaging (85 cryptogram, 97 Le, 8E MAC): answered as 85 data, 99 SW, 8E MAC. */
    private byte[] secured(byte[] buffer) {
        if (channel == null) {
            ResponseException.throwError((short) 0x6982);
        }
        TagList command = TagList.fromBytes(Arrays.copyOfRange(buffer, 5, 5 + (buffer[4] & 0xFF)));
        try {
            MacUtil.verifyMac(channel.computeCommandMac(Arrays.copyOf(buffer, 4), command.toBytesWithoutMac()),
                    command.findTag(TagList.TagType.MAC).getData());
        } catch (SeosException e) {
            ResponseException.throwError((short) 0x6988);
        }
        TlvElement cryptogram = command.findTag(TagList.TagType.CRYPTOGRAM);
        byte[] data = cryptogram == null ? new byte[0] : channel.decrypt(cryptogram.getData());
        byte[] plain = new FluentOutputStream().write((byte) (buffer[0] & ~0x0C)).write(Arrays.copyOfRange(buffer, 1, 4))
                .write((byte) data.length).write(data).toByteArray();
        byte[] answer = answer(plain);
        TagList response = new TagList(new TlvElement(TagList.TagType.STATUS_WORD, StatusWord.NO_ERROR.toBytes()));
        if (answer.length > 0) {
            response = new TagList(new TlvElement(TagList.TagType.CRYPTOGRAM, channel.encrypt(answer)),
                    new TlvElement(TagList.TagType.STATUS_WORD, StatusWord.NO_ERROR.toBytes()));
        }
        response.addTag(new TlvElement(TagList.TagType.MAC, channel.computeResponseMac(response.toBytes())));
        return response.toBytes();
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
}
