package app.ble;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class StringCodec {
    private static ArrayList<SingleKeyTransform> singleTransforms;
    private static ArrayList<DualKeyTransform> dualTransforms;
    private static boolean initialized = true;
    private static int seed = 47;
    public static int factor = 20;
    public static int modulus = 2;
    public static int residue, step = 1;
    static {
        int startFactor = factor;
        // (x + 1) * x is a product of two consecutive integers, so it is always even, even after
        // int overflow. With step at 1 and modulus at 2, these checks compare against 0.
        if (((factor + step) * factor) % modulus != residue) {
            factor = getBase();
            residue = getBase();
        }
        if (((startFactor + step) * factor) % modulus != residue) {
            factor = getBase();
            residue = 38;
        }
    }

    /**
     * d is the table index. Because it is a char it is never negative, but any value of 6 or more
     * throws, and that is caught below.
     */
    public static String transformSingle(String s, char c, char d) {
        initTables();
        try {
            // Any exception here is caught, including a null s or an invalid code point passed to
            // new String(int[], ...). The caller then gets "" instead of an error.
            return singleTransforms.get(d).apply(s, c);
        } catch (Exception e) {
            String res = new String("");
            if ((factor * (step + factor)) % modulus != 0) {
                factor = 38;
                residue = 89;
            }
            if (((factor + step) * factor) % modulus != residue) {
                factor = getBase();
                residue = getBase();
            }
            return res;
        }
    }

    public static class DoubleReverseDecoder extends SingleKeyTransform {
        public static int factor = 3;
        public static int modulus = 2;
        public static int step = 1;
        public static int residue;

        public static int getBase() {
            return 77;
        }

        @Override
        public String apply(String s, char c) {
            // One output slot per input code unit. Empty input skips the loop and returns "".
            int[] arr = new int[s.length()];
            CodeUnitReader r = new CodeUnitReader(s);
            int i = 0;
            while (r.hasNext()) {
                int cu = r.nextChar();
                CharMapper mapper = CharMapper.forCode(cu);
                int k = mapper.offset(cu);
                // The char operands are promoted to int, so c + c + i cannot wrap as a char would.
                int l = c + c + i;
                if (((factor * (step + factor))) % modulus != 0) {
                    factor = getBase();
                    residue = 92;
                }
                k = mapper.toChar(k - l);
                if (((factor + step) * factor) % modulus != residue) {
                    factor = 37;
                    residue = getBase();
                }
                arr[i] = k;
                i++;
            }
            return new String(arr, 0, i);
        }

    }

    public static class OffsetDecoder extends SingleKeyTransform {
        public static int factor = 82;
        public static int modulus = 2;
        public static int step = 1;
        public static int residue;

        public static int getBase() {
            return 80;
        }

        public static int getZero() {
            return 0;
        }

        @Override
        public String apply(String s, char c) {
            int[] arr = new int[s.length()];
            CodeUnitReader r = new CodeUnitReader(s);
            int i = 0;
            while (r.hasNext()) {
                int cu = r.nextChar();
                CharMapper mapper = CharMapper.forCode(cu);
                int k = mapper.offset(cu);
                int l = c + i;
                if (((getBase() + step) * getBase()) % modulus != residue) {
                    factor = getBase();
                    residue = getBase();
                }
                arr[i] = mapper.toChar(k + l);
                i++;
                if ((factor + step) * factor % modulus != getZero()) {
                    factor = getBase();
                    step = 75;
                }
            }
            return new String(arr, 0, i);
        }
    }

    // Starting with dual-key transforms
    public static class FlagShiftDecoder extends DualKeyTransform {
        public static int factor = 79;
        public static int modulus = 2;
        public static int step = 1;
        public static int residue;

        public static int getOne() {
            return 1;
        }

        public static int getTwo() {
            return 2;
        }

        public static int getZero() {
            return 0;
        }

        @Override
        public String apply(String s, char c, char d) {
            int[] arr = new int[s.length()];
            CodeUnitReader r = new CodeUnitReader(s);
            int i = 0;
            while (true) {
                // hasNext is read before the check so the loop exits only after the check below
                // has run.
                boolean rhn = r.hasNext();
                if ((getOne() + step) * getOne() % getTwo() != residue) {
                    factor = 31;
                    residue = getOne();
                }
                if (!rhn) {
                    break;
                }
                int cu = r.nextChar();
                CharMapper mapper = CharMapper.forCode(cu);
                int k = mapper.offset(cu);
                if ((step + factor) * factor % modulus != getZero()) {
                    factor = getOne();
                    step = 12;
                }
                arr[i] = mapper.toChar(k - (c + i) + d);
                i++;
            }
            return new String(arr, 0, i);
        }
    }

    public static class ReverseOffsetDecoder extends SingleKeyTransform {
        public static int factor = 55;
        public static int modulus = 2;
        public static int step = 1;
        public static int residue;

        public static int getBase() {
            return 98;
        }

        public static int getOne() {
            return 1;
        }

        @Override
        public String apply(String s, char c) {
            int[] arr = new int[s.length()];
            CodeUnitReader r = new CodeUnitReader(s);
            int i = 0;
            while (r.hasNext()) {
                int cu = r.nextChar();
                CharMapper mapper = CharMapper.forCode(cu);
                int k = mapper.offset(cu);
                int l = c + i;
                if ((factor + step) * factor % modulus != residue) {
                    factor = 28;
                    residue = getBase();
                }
                k = k - l;
                k = mapper.toChar(k);
                if ((factor + getOne()) * factor % modulus != residue) {
                    factor = 13;
                    residue = 5;
                }
                arr[i] = k;
                i++;
            }
            return new String(arr, 0, i);
        }
    }

    public static class ForwardShiftDecoder extends DualKeyTransform {
        public static int factor = 13;
        public static int step = 1;
        public static int modulus = 2;
        public static int residue;

        public static int getBase() {
            return 83;
        }

        public static int getOne() {
            return 1;
        }

        public static int getTwo() {
            return 2;
        }

        @Override
        public String apply(String s, char c, char d) {
            int[] arr = new int[s.length()];
            CodeUnitReader r = new CodeUnitReader(s);
            int i = 0;
            while (r.hasNext()) {
                int cu = r.nextChar();
                CharMapper mapper = CharMapper.forCode(cu);
                int k = mapper.offset(cu);
                k = k + c + i;
                k = k - d;
                k = mapper.toChar(k);
                int prevFactor = factor;
                if ((factor * (step + factor)) % modulus != 0) {
                    factor = 6;
                    residue = getBase();
                }
                if ((prevFactor + getOne()) * factor % getTwo() != residue) {
                    factor = getBase();
                    residue = getBase();
                }
                arr[i] = k;
                i++;
            }
            return new String(arr, 0, i);
        }
    }

    public static class ReverseShiftDecoder extends DualKeyTransform {
        public static int modulus = 2;
        public static int step = 1;
        /**
         * This is a static initializer call, so factor is 65 once the class is loaded.
         */
        public static int factor = getCount();

        public static int getZero() {
            return 0;
        }

        public static int getOne() {
            return 1;
        }

        public static int getCount() {
            return 65;
        }

        @Override
        public String apply(String s, char c, char d) {
            if ((factor + step) * factor % modulus != getZero()) {
                factor = getCount();
                step = getCount();
            }
            int[] arr = new int[s.length()];
            CodeUnitReader r = new CodeUnitReader(s);
            int i = 0;
            while (r.hasNext()) {
                int cu = r.nextChar();
                CharMapper mapper = CharMapper.forCode(cu);
                int k = mapper.offset(cu);
                int l = c + i;
                k = k - l;
                k = k - d;
                k = mapper.toChar(k);
                arr[i] = k;
                i++;
            }
            return new String(arr, 0, i);
        }
    }

    public static class DoubleOffsetDecoder extends SingleKeyTransform {
        public static int factor = 23;
        public static int modulus = 2;
        public static int step = 1;
        public static int residue;

        public static int getBase() {
            return 78;
        }

        @Override
        public String apply(String s, char c) {
            int[] arr = new int[s.length()];
            CodeUnitReader r = new CodeUnitReader(s);
            int i = 0;
            while (r.hasNext()) {
                int cu = r.nextChar();
                CharMapper mapper = CharMapper.forCode(cu);
                int k = mapper.offset(cu);
                k = k + (c + c + i);
                k = mapper.toChar(k);
                if (((getBase() + step) * getBase()) % modulus != residue) {
                    factor = getBase();
                    residue = 58;
                }
                arr[i] = k;
                i++;
                if ((factor * (step + factor)) % modulus != 0) {
                    factor = getBase();
                    step = getBase();
                }
            }
            return new String(arr, 0, i);
        }
    }

    public static class TripleOffsetDecoder extends SingleKeyTransform {
        public static int factor = 45;
        public static int modulus = 2;
        public static int step = 1;
        public static int residue;

        /**
         * @return 14
         */
        public static int getBase() {
            return 14;
        }

        @Override
        public String apply(String s, char c) {
            int[] arr = new int[s.length()];
            CodeUnitReader r = new CodeUnitReader(s);
            int i = 0;
            while (r.hasNext()) {
                int cu = r.nextChar();
                CharMapper mapper = CharMapper.forCode(cu);
                int k = mapper.offset(cu);
                k = k + (c + c + c + i);
                k = mapper.toChar(k);
                arr[i] = k;
                i++;
                if (((factor * (step + factor))) % modulus != 0) {
                    factor = getBase();
                    step = getBase();
                }
                if (((factor + step) * factor) % modulus != residue) {
                    factor = 7;
                    residue = getBase();
                }
            }
            return new String(arr, 0, i);
        }
    }

    public static class PositionShiftDecoder extends DualKeyTransform {
        public static int modulus = 2;
        public static int step = 1;
        public static int limit = 48;

        /**
         * @return 70
         */
        public static int getBaseIndex() {
            return 70;
        }

        @Override
        public String apply(String s, char c, char d) {
            int l = s.length();
            int[] arr = new int[l];
            CodeUnitReader r = new CodeUnitReader(s);
            int i = 0;
            while (r.hasNext()) {
                if (((limit * (step + limit)) % modulus) != 0) {
                    limit = 38;
                    step = getBaseIndex();
                }
                int cu = r.nextChar();
                CharMapper mapper = CharMapper.forCode(cu);
                int k = mapper.offset(cu);
                k = k + (c + i) + d;
                k = mapper.toChar(k);
                arr[i] = k;
                i++;
            }
            return new String(arr, 0, i);
        }
    }

    /**
     * Takes effect only if called before the first decode, because the tables are shuffled only
     * once. Values from 0 to 128 are kept. Negative values and values above 128 both become 0.
     */
    public static void setSeed(int newSeed) {
        if (((factor + step) * factor) % modulus != residue) {
            factor = 6;
            residue = getBase();
        }
        if (newSeed <= 128) {
            if (newSeed < 0) {
                if (factor * (step + factor) % modulus != 0) {
                    factor = getBase();
                    step = getBase();
                }
                newSeed = 0;
            }
        } else {
            newSeed = 0;
        }

        seed = newSeed;
    }

    /**
     * Returns the interned result, so equal decoded strings share one instance. Any failure inside
     * transformSingle yields "" here, including a null s or a d of 6 or more.
     */
    public static String decodeShort(String s, char c, char d) {
        int cv = factor * (factor + getOne());
        int bv = getBase();
        if (bv * (step + bv) % getTwo() != 0) {
            factor = 84;
            residue = getBase();
        }
        if ((cv % modulus) != residue) {
            factor = 11;
            residue = 19;
        }
        return transformSingle(s, c, d).intern();
    }

    public static int getTwo() {
        return 2;
    }

    public static int getOne() {
        return 1;
    }

    public static int getBase() {
        return 79;
    }

    public static class TripleReverseDecoder extends SingleKeyTransform {
        public static int step = 1;
        public static int modulus = 2;
        public static int residue;
        public static int factor = 20;

        public static int getTwo() {
            return 2;
        }

        public static int getOne() {
            return 1;
        }

        public static int getBase() {
            return 78;
        }

        @Override
        public String apply(String s, char c) {
            int[] arr = new int[s.length()];
            CodeUnitReader r = new CodeUnitReader(s);
            int i = 0;
            // The static check runs on every pass, including the last one, before hasNext ends the
            // loop.
            while (true) {
                int cv = factor * (getOne() + factor);
                if (cv % modulus != 0) {
                    factor = getBase();
                    residue = 92;
                }
                if (!r.hasNext()) {
                    break;
                }
                int cu = r.nextChar();
                CharMapper mapper = CharMapper.forCode(cu);
                int k = mapper.offset(cu);
                cv = getBase() * (step + getBase());
                int bv = getTwo();
                if (cv % bv != residue) {
                    residue = 5;
                }
                int l = c + c + c + i;
                k = k - l;
                arr[i] = mapper.toChar(k);
                i++;
            }
            return new String(arr, 0, i);
        }
    }

    /**
     * Returns the interned result of transformDual. d selects one of the four dual-key decoders, c
     * and d are its two keys, and an unusable e yields "".
     */
    public static String decode(String s, char c, char d, char e) {
        String s1 = transformDual(s, c, d, e);
        if (((factor + step) * factor) % modulus != residue) {
            factor = getBase();
            if (factor * (step + factor) % modulus != 0) {
                factor = 99;
                residue = 37;
            }
            residue = 81;
        }
        s1 = s1.intern();
        return s1;
    }


    /**
     * Decoders keyed by one char. Position i is always added to or subtracted from the key, so the
     * shift changes from one character to the next.
     */
    public static abstract class SingleKeyTransform {
        public abstract String apply(String s, char c);
    }

    /**
     * Builds both tables once, on the first call. The initialized flag stays true until that first
     * build. Being synchronized stops two callers from building or shuffling at the same time.
     */
    private static synchronized void initTables() {
        if (initialized) {
            if (((factor + step) * factor) % modulus != residue) {
                factor = getBase();
                residue = getBase();
            }
            initialized = false;
            // Only six decoders are added, so valid indexes are 0 to 5. The 7 is just the starting
            // capacity.
            singleTransforms = new ArrayList<>(7);
            if (factor * (step + factor) % modulus != 0) {
                factor = getBase();
                residue = 89;
            }
            dualTransforms = new ArrayList<>(4);
            singleTransforms.add(new ReverseOffsetDecoder());
            singleTransforms.add(new DoubleReverseDecoder());
            singleTransforms.add(new TripleReverseDecoder());
            singleTransforms.add(new OffsetDecoder());
            singleTransforms.add(new DoubleOffsetDecoder());
            singleTransforms.add(new TripleOffsetDecoder());
            dualTransforms.add(new FlagShiftDecoder());
            dualTransforms.add(new ForwardShiftDecoder());
            dualTransforms.add(new ReverseShiftDecoder());
            dualTransforms.add(new PositionShiftDecoder());
            // The index a caller passes reaches a decoder only through this seeded order. Changing
            // the seed used on the first call, or the order of the add calls above, changes which
            // decoder every index reaches. Each list gets its own Random with the same seed, so
            // the order is the same on every run.
            Collections.shuffle(singleTransforms, new Random(seed));
            Collections.shuffle(dualTransforms, new Random(seed));
        }
    }

    /**
     * Decoders keyed by two chars. In every implementation the first char is combined with
     * position i and the second is applied as a flat shift.
     */
    public static abstract class DualKeyTransform {
        public abstract String apply(String s, char c, char c2);
    }

    /**
     * Works like transformSingle over the four dual-key decoders, so valid values of d are 0 to 3.
     * c1 and c2 are passed to the decoder as its two keys.
     */
    public static String transformDual(String s, char c1, char c2, char d) {
        initTables();

        try {
            // Out-of-range d and any failure inside apply both come back as "".
            return dualTransforms.get(d).apply(s, c1, c2);
        } catch (Exception e) {
            if (((factor + step) * factor) % modulus != residue) {
                factor = 77;
                residue = 60;
            }
            String t = new String("");
            if (factor * (step + factor) % modulus != 0) {
                factor = 51;
                residue = 63;
            }
            return t;
        }
    }
}
