package app.ble;

/**
 * One Bluetooth LE frame: a flag byte (type in the top three bits, frames still to come in the low five)
 * and the payload. A PREFIXED frame carries a control message, the reader's end of transmission.
 */
public class Frame2 {

    public enum Type {
        SINGLE(0x00),
        FIRST(0x20),
        MIDDLE(0x40),
        LAST(0x60),
        PREFIXED(0x80);

        private final int flag;

        Type(int flag) {
            this.flag = flag;
        }

        public static Type fromByte(byte value) {
            int flag = value & 0xE0;
            for (Type type : values()) {
                if (type.flag == flag) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown frame type " + flag);
        }
    }

    private final Type type;
    private final int remaining;
    private final byte[] payload;

    public Frame2(Type type, int remaining, byte[] payload) {
        this.type = type;
        this.remaining = remaining;
        this.payload = payload;
    }

    public Type getType() {
        return type;
    }

    public boolean isLastFrame() {
        return type == Type.PREFIXED;
    }

    public byte[] getPayload() {
        return payload;
    }

    public byte[] toBytes() {
        byte[] bytes = new byte[payload.length + 1];
        bytes[0] = (byte) (type.flag | (remaining & 0x1F));
        System.arraycopy(payload, 0, bytes, 1, payload.length);
        return bytes;
    }
}
