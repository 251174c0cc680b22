package app.ble;

import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;

public class KeyBlob {

    private final TagList.TagType kind;
    private final byte[] data;

    public KeyBlob(TagList.TagType kind, byte[] data) {
        this.kind = kind;
        this.data = ArrayUtils.copy(data);
    }

    public static KeyBlob ofKind(TagList.TagType kind) {
        return new KeyBlob(kind, new byte[0]);
    }

    public static KeyBlob create(TagList.TagType kind, byte[] value) {
        return new KeyBlob(kind, value);
    }

    public int size() {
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
