package app.ble;

/** Maps a UTF-16 code unit into one of four contiguous ranges, so the decoders can shift it within its range. */
public abstract class CharMapper {
    private static final CharMapper[] RANGES = {
            new Span(0, 127), new Span(127, 2048), new BlockRangeChecker(), new CodePoints()
    };

    public static CharMapper forCode(int unit) {
        for (CharMapper mapper : RANGES) {
            if (mapper.contains(unit)) {
                return mapper;
            }
        }
        throw new IllegalArgumentException(Integer.toHexString(unit));
    }

    /** Number of values in the range. */
    public abstract int size();

    /** The value less the range's start. */
    public abstract int offset(int unit);

    /** An offset, taken modulo the size, back into the range. */
    public abstract int toChar(int offset);

    public abstract boolean contains(int unit);

    private static final class Span extends CharMapper {
        private final int start;
        private final int end;

        Span(int start, int end) {
            this.start = start;
            this.end = end;
        }

        @Override
        public int size() {
            return end - start;
        }

        @Override
        public int offset(int unit) {
            return unit - start;
        }

        @Override
        public int toChar(int offset) {
            return Math.floorMod(offset, size()) + start;
        }

        @Override
        public boolean contains(int unit) {
            return unit >= start && unit < end;
        }
    }
}
