/*
 * Wraps a raw command APDU and may split off one trailing byte. The header bytes, the length byte
 * and the command data are then read through the SessionParams getters.
 */
package app.ble;

import java.util.Arrays;

public class CommandApdu implements SessionParams {
    private byte trailer = (byte) 0;
    private byte[] bytes;

    public CommandApdu(byte[] apdu) {
        // A byte beyond the header and command data is kept apart as the trailer.
        if (apdu.length == 5) {
            this.bytes = Arrays.copyOf(apdu, apdu.length - 1);
            this.trailer = apdu[apdu.length - 1];
        } else if (apdu.length <= 4 || apdu.length <= (apdu[4] & 255) + 5) {
            this.bytes = Arrays.copyOf(apdu, apdu.length);
        } else {
            this.bytes = Arrays.copyOf(apdu, apdu.length - 1);
            this.trailer = apdu[apdu.length - 1];
        }
    }

    @Override
    public byte getParam1() {
        return this.bytes[2];
    }

    @Override
    public byte[] getParamBytes() {
        return Arrays.copyOfRange(this.bytes, 5, this.bytes.length);
    }

    @Override
    public int getParamInt() {
        if (this.bytes.length <= 4) {
            return 0;
        }
        return this.bytes[4] & 255;
    }

    @Override
    public short getParamShort() {
        // The trailer is read unsigned, from 0 to 255, and stays 0 when nothing was split off.
        return (short) (this.trailer & 255);
    }

    @Override
    public byte getParamByte2() {
        return this.bytes[0];
    }

    @Override
    public byte getParamByte3() {
        return this.bytes[1];
    }

    @Override
    public byte getParamByte4() {
        return this.bytes[3];
    }
}
