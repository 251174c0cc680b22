package app.ble;

public interface ByteStream {
  public void reset();
  public boolean hasMore();
  public short readShort();
  public byte readByte();
}
