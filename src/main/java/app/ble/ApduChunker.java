/*
 * Turns a byte array into a list of Frame2 values sized for the current frame limit, and reads one
 * received frame back into a Frame2. setFrameSize derives two limits from the given size: the
 * frame body after a 3-byte header, and the chunk payload after one more flag byte. toFrames,
 * wrapMessage and parseFrame each check against these limits, which every instance keeps for
 * itself, starting from the minimum size.
 */
package app.ble;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Splits outgoing data into frames and parses incoming frames.
 */
public class ApduChunker {

    private static final Logger LOG = LoggerFactory.getLogger(ApduChunker.class);

    /**
     * Bytes reserved per frame outside the body.
     */
    public static final int HEADER_LENGTH = 3;
    /**
     * One byte of each frame body carries the type and the frames-remaining count, as parseFrame
     * reads it.
     */
    public static final int FRAME_FLAG_LENGTH = 1;
    /**
     * Accepted frame sizes run from 23 to 517 inclusive.
     */
    public static final int MIN_SIZE = 23;
    public static final int MAX_SIZE = 517;

    private int maxFrameSize;
    private int maxChunkPayload;

    public ApduChunker() {
        setFrameSize(MIN_SIZE);
    }

    // Splits the input into chunks until no more data is available
    private List<byte[]> splitIntoChunks(byte[] data, int maxChunkSize) {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
        List<byte[]> chunks = new ArrayList<>();

        // Loop until there is no more data to read
        while (inputStream.available() > 0) {
            // Determine the current chunk size, either maxChunkSize or the remaining data size
            int currentChunkSize = Math.min(maxChunkSize, inputStream.available());

            byte[] chunk = new byte[currentChunkSize];

            // Read data into the chunk
            int bytesRead = inputStream.read(chunk, 0, currentChunkSize);
            if (bytesRead != currentChunkSize) {
                throw new IllegalStateException(StringCodec.decodeShort("", (char) 0x00B8, (char) 4));
            }

            // Add the chunk to the list
            chunks.add(chunk);
        }

        return chunks;
    }

    /**
     * Null input gives a one-byte array holding only the prefix; otherwise every byte moves up one
     * position.
     */
    private static byte[] prependByte(byte[] original, byte byteToPrepend) {
        if (original == null) {
            return new byte[]{byteToPrepend};
        }
        byte[] newArray = new byte[original.length + 1];
        int startDestination = 1;
        int startSource = 0;
        int length = original.length;
        for (int i = 0; i < startSource + length; i++) {
            newArray[i + startDestination] = original[i + startSource];
        }
        newArray[0] = byteToPrepend;
        return newArray;
    }

    public int getMaxFrameSize() {
        return maxFrameSize;
    }

    /**
     * One chunk becomes a single SINGLE frame with the input itself; otherwise the first frame is
     * FIRST, the last LAST with count 0 and the rest MIDDLE, each counting the frames after it,
     * e.g. four chunks give 3, 2, 1, 0. Empty input returns an empty list.
     */
    public List<Frame2> toFrames(byte[] bytes) {
        List<Frame2> frames = new ArrayList<>();
        List<byte[]> chunks = splitIntoChunks(bytes, maxChunkPayload);
        int numberOfChunks = chunks.size();
        if (numberOfChunks == 1) {
            frames.add(new Frame2(Frame2.Type.SINGLE, 0, bytes));
            return frames;
        }
        for (int i = 0; i < numberOfChunks; i++) {
            int framesRemaining = numberOfChunks - 1 - i;
            Frame2 frame = null;
            if (i == 0) {
                frame = new Frame2(Frame2.Type.FIRST, framesRemaining, chunks.get(i));
            } else if (i == numberOfChunks - 1) {
                frame = new Frame2(Frame2.Type.LAST, 0, chunks.get(i));
            } else {
                frame = new Frame2(Frame2.Type.MIDDLE, framesRemaining, chunks.get(i));
            }

            frames.add(frame);
        }
        return frames;
    }

    /**
     * Size 23 gives a frame body of 20 and a chunk payload of 19; size 517 gives 514 and 513.
     * Out-of-range sizes throw and leave both limits unchanged.
     */
    public void setFrameSize(int frameSize) {
        if (frameSize < MIN_SIZE || frameSize > MAX_SIZE) {
            throw new IllegalArgumentException(StringCodec.decode("", (char) 0x004A, (char) 0x00C6, (char) 0) + frameSize);
        }
        this.maxFrameSize = frameSize - HEADER_LENGTH;
        this.maxChunkPayload = maxFrameSize - FRAME_FLAG_LENGTH;
        Integer.valueOf(maxChunkPayload);
    }

    /**
     * Data is limited to one chunk payload, so with the prefix as its first byte the message
     * always fits one PREFIXED frame.
     */
    public List<Frame2> wrapMessage(Message2 message) {
        if (message.getData() != null && message.getData().length > maxChunkPayload) {
            throw new IllegalArgumentException(StringCodec.decodeShort("", (char) 0x0053, (char) 1) + maxChunkPayload
                    + StringCodec.decodeShort("", (char) 0x0017, (char) 0) + message.getData().length);
        }
        byte[] messageBytes = prependByte(message.getData(), message.getPrefix());
        return Collections.singletonList(new Frame2(Frame2.Type.PREFIXED, 1, messageBytes));
    }

    /**
     * Frames longer than the body limit throw, and an empty array fails at frame[0]. The low five
     * bits of the first byte give the remaining count from 0 to 31, e.g. 0x43 gives 3, and the
     * remaining bytes are copied as data.
     */
    public Frame2 parseFrame(byte[] frame) {
        if (frame.length > maxFrameSize) {
            throw new IllegalArgumentException(StringCodec.decodeShort("", (char) 0x00FA, (char) 0x0003) + maxFrameSize
                    + StringCodec.decodeShort("", (char) 0x00A0, (char) 0x0002) + frame.length);
        }

        Frame2.Type frameType = Frame2.Type.fromByte(frame[0]);
        byte framesRemaining = (byte) (frame[0] & 0x1F);
        byte[] data = frame.length > 1 ? Arrays.copyOfRange(frame, 1, frame.length)
                : new byte[0];

        return new Frame2(frameType, framesRemaining, data);
    }
}
