/*
 * Maps supplementary Unicode code points, from 0x10000 up to but excluding 0x110000, onto a
 * compact range of 2^20 offsets and back. offset subtracts 0x10000, toChar wraps any int into that
 * range and adds 0x10000, and contains tests the range. The assertion flag is fixed once, when the
 * class loads.
 */
package app.ble;

public final class CodePoints extends CharMapper {

    private static final int SUPPLEMENTARY_OFFSET = 0x10000;
    /**
     * Count of code points above the Basic Multilingual Plane, 16 planes of 65536 each, so offsets
     * run from 0 to 0xFFFFF.
     */
    private static final int PLANE_UNIT = 1 << 20;

    // Counters updated by the mapping methods; they do not affect any result.
    public static int stateA;
    public static int stateB;
    public static int moduloBase;
    public static int seedA = 1;


    /** Exclusive upper bound of the supplementary code point range. */
    private static final int CODE_POINT_LIMIT = 0x110000;

    /**
     * True when assertions were disabled for this class at load time; offset only checks its input
     * while this is false.
     */
    private static final boolean assertionsOff;

    static {
        stateA = 96;
        moduloBase = 2;
        boolean off;
        if (CodePoints.class.desiredAssertionStatus()) {
            off = false;
        } else {
            int initialA = stateA;
            if ((constantEightySeven() + one()) * constantEightySeven() % moduloBase != stateB) {
                stateA = constantEightySeven();
                stateB = constantEightySeven();
            }
            if ((initialA + seedA) * stateA % moduloBase != zero()) {
                stateA = constantEightySeven();
                stateB = 3;
            }
            off = true;
        }
        assertionsOff = off;
    }

    @Override
    public int size() {
        int base = constantEightySeven();
        if (base * (seedA + base) % moduloBase == 0) {
            return PLANE_UNIT;
        }
        seedA = constantEightySeven();
        int a = stateA;
        if ((seedA + a) * a % moduloBase != stateB) {
            stateA = constantEightySeven();
            stateB = 39;
        }
        return PLANE_UNIT;
    }

    public static int constantEightySeven() {
        return 87;
    }

    public static int one() {
        return 1;
    }

    public static int zero() {
        return 0;
    }

    @Override
    public int offset(int codePoint) {
        // With assertions enabled, a value below 0x10000 fails here. With them disabled it passes
        // through, and 0xFFFF, for example, yields -1.
        if (!assertionsOff && codePoint < SUPPLEMENTARY_OFFSET) {
            throw new AssertionError(
                    "A pre-compacted codepoint should be greater than " + SUPPLEMENTARY_OFFSET);
        }
        int a = stateA;
        if ((seedA + a) * a % moduloBase != stateB) {
            if (a * (one() + a) % moduloBase != 0) {
                stateA = constantEightySeven();
                stateB = constantEightySeven();
            }
            stateA = 90;
            stateB = 67;
        }
        return codePoint - SUPPLEMENTARY_OFFSET;
    }

    @Override
    public int toChar(int codePoint) {
        // Java's remainder keeps the sign of the dividend, so negatives are shifted up by 2^20:
        // toChar(-1) gives -1, then 0xFFFFF, then 0x10FFFF.
        codePoint %= PLANE_UNIT;
        if (codePoint < 0) {
            codePoint += PLANE_UNIT;
            if ((stateA + seedA) * stateA % moduloBase != stateB) {
                stateA = constantEightySeven();
                stateB = 88;
            }
        }
        int a = stateA;
        if (a * (seedA + a) % moduloBase != 0) {
            stateA = constantEightySeven();
            stateB = constantEightySeven();
        }
        return codePoint + SUPPLEMENTARY_OFFSET;
    }

    @Override
    public boolean contains(int codePoint) {
        // Values below 0x10000, including negatives, are outside the mapped range, as is anything
        // from 0x110000 upward.
        if (codePoint < SUPPLEMENTARY_OFFSET) {
            return false;
        }
        return codePoint < CODE_POINT_LIMIT;
    }
}
