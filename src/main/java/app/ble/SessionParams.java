/*
 * Declares read-only access to session parameters of byte, array, int and short width.
 */
package app.ble;

public interface SessionParams {

    byte getParam1();

    byte[] getParamBytes();

    int getParamInt();

    short getParamShort();

    byte getParamByte2();

    byte getParamByte3();

    byte getParamByte4();
}
