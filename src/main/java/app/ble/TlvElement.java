/*
 * Models one tag-length-value item: a tag type plus a value, serialized as the tag code, the
 * encoded length and the value bytes.
 */
package app.ble;

import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;

public class TlvElement {

    private final TagList.TagType kind;
    private final byte[] data;

    public TlvElement(TagList.TagType kind, byte[] data) {
        this.kind = kind;
        // The array is copied so later changes to the caller's array cannot alter this element.
        this.data = ArrayUtils.copy(data);
    }

    /**
     * Builds an element with an empty value, which encodes as the tag plus a zero length.
     */
    public static TlvElement ofKind(TagList.TagType kind) {
        return new TlvElement(kind, new byte[0]);
    }

    public static TlvElement create(TagList.TagType kind, byte[] value) {
        return new TlvElement(kind, value);
    }

    public int size() {
        // Re-encodes on each call to measure the full serialized length, including the tag and
        // length bytes.
        return encode().length;
    }

    public byte[] getData() {
        return ArrayUtils.copy(data);
    }

    public TagList.TagType getKind() {
        return kind;
    }

    // Tag, length, then value
    public byte[] encode() {
        return new FluentOutputStream()
                .write(kind.getCode())
                .writeLength(data.length)
                .write(data)
                .toByteArray();
    }

    @Override
    public String toString() {
        return kind.name() + " " + HexUtils.toHex(data);
    }
}
