package app.ble;

import java.io.ByteArrayOutputStream;

/**
 * Joins the frames a reader writes into whole APDUs.
 */
public class MessageAssembler {

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private byte[] complete;

    public void addFrame(Frame2 frame) {
        if (frame.getType() == Frame2.Type.SINGLE || frame.getType() == Frame2.Type.FIRST) {
            buffer.reset();
        }
        buffer.write(frame.getPayload(), 0, frame.getPayload().length);
        if (frame.getType() == Frame2.Type.SINGLE || frame.getType() == Frame2.Type.LAST) {
            complete = buffer.toByteArray();
            buffer.reset();
        }
    }

    public boolean hasMessage() {
        return complete != null;
    }

    public byte[] takeMessage() {
        byte[] message = complete;
        complete = null;
        return message;
    }

    public void reset() {
        buffer.reset();
        complete = null;
    }
}
