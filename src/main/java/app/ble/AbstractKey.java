package app.ble;

public abstract class AbstractKey implements KeyParametersProvider, Key {
    public byte modeId;
    public short lengthLimit;

    @Override
    public byte readByte() {
        return modeId;
    }

    @Override
    public short readShort() {
        return lengthLimit;
    }
}
