package app.ble;

import com.assaabloy.mobilekeys.api.ble.OpeningStatus;

import java.util.Arrays;

/**
 * A reader's end of transmission: a status byte (0 = opened) and the reader's detail bytes.
 */
public class EotFrame {

    private final byte[] data;

    public EotFrame(byte[] data) {
        this.data = data;
    }

    public OpeningStatus status() {
        return data.length > 0 && data[0] == 0 ? OpeningStatus.SUCCESS : OpeningStatus.READER_FAILURE;
    }

    public byte[] detail() {
        return data.length > 1 ? Arrays.copyOfRange(data, 1, data.length) : new byte[0];
    }
}
