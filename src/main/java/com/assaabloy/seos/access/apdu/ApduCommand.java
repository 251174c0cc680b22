package com.assaabloy.seos.access.apdu;

import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;

import java.util.Arrays;

/** A short command APDU: CLA INS P1 P2, optional data (Lc), optional Le. */
public final class ApduCommand {

    private static final int CLA_SECURE_MESSAGING = 0x0C;
    private static final int CLA_CHAINING = 0x10;
    private static final byte INS_SELECT = (byte) 0xA4;
    private static final byte P1_SELECT_BY_NAME = 0x04;

    private final byte[] header;
    private final byte[] data;
    private final Byte le;

    public ApduCommand(byte cla, byte ins, byte p1, byte p2, byte[] data, Byte le) {
        this.header = new byte[] {cla, ins, p1, p2};
        this.data = data == null ? new byte[0] : data.clone();
        this.le = le;
    }

    /** Parses the four cases of a short APDU. */
    public static ApduCommand parse(byte[] apdu) {
        if (apdu == null || apdu.length < 4) {
            throw new IllegalArgumentException("APDU shorter than its header");
        }
        if (apdu.length == 4) {
            return new ApduCommand(apdu[0], apdu[1], apdu[2], apdu[3], null, null);
        }
        if (apdu.length == 5) {
            return new ApduCommand(apdu[0], apdu[1], apdu[2], apdu[3], null, apdu[4]);
        }
        int lc = apdu[4] & 0xFF;
        byte[] data = Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + lc));
        if (lc == 0 || data.length != lc || apdu.length > 6 + lc) {
            throw new IllegalArgumentException("APDU length does not match Lc: " + HexUtils.toHex(apdu));
        }
        Byte le = apdu.length == 6 + lc ? apdu[5 + lc] : null;
        return new ApduCommand(apdu[0], apdu[1], apdu[2], apdu[3], data, le);
    }

    public static ApduCommand parseHexString(String hex) {
        return parse(HexUtils.toBytes(hex));
    }

    public byte[] getHeader() {
        return header.clone();
    }

    public byte[] getData() {
        return data.clone();
    }

    public Byte getLe() {
        return le;
    }

    public boolean isSelectAid() {
        return header[1] == INS_SELECT && header[2] == P1_SELECT_BY_NAME;
    }

    public boolean usesSecureMessaging() {
        return (header[0] & CLA_SECURE_MESSAGING) != 0;
    }

    public boolean isChained() {
        return (header[0] & CLA_CHAINING) != 0;
    }

    /** The header alone, with the class byte marking secure messaging and chaining as given. */
    public ApduCommand copyWithoutData(boolean secureMessaging, boolean chained) {
        int cla = header[0] & ~(CLA_SECURE_MESSAGING | CLA_CHAINING);
        if (secureMessaging) {
            cla |= CLA_SECURE_MESSAGING;
        }
        if (chained) {
            cla |= CLA_CHAINING;
        }
        return new ApduCommand((byte) cla, header[1], header[2], header[3], null, null);
    }

    public byte[] toBytes() {
        FluentOutputStream out = new FluentOutputStream().write(header);
        if (data.length > 0) {
            out.write((byte) data.length).write(data);
        }
        if (le != null) {
            out.write(le);
        }
        return out.toByteArray();
    }

    public String toHexString() {
        return HexUtils.toHex(toBytes());
    }

    @Override
    public String toString() {
        return "ApduCommand{" + toHexString() + "}";
    }
}
