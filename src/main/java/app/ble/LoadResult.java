package app.ble;

/**
 * The stored vault handed to the applet when the transport connects: its memory banks and an optional tail.
 */
public class LoadResult {

    private final byte[][] blocks;
    private final byte[] tail;

    public LoadResult(byte[][] blocks, byte[] tail) {
        this.blocks = blocks;
        this.tail = tail;
    }

    public boolean hasBlocks() {
        return blocks != null && blocks.length > 0;
    }

    public byte[][] getBlocks() {
        return blocks;
    }

    public boolean hasTail() {
        return tail != null;
    }

    public byte[] getTail() {
        return tail;
    }
}
