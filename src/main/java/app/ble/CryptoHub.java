package app.ble;

/**
 * A static facade: every call forwards to whichever backend is current.
 */
public class CryptoHub {
    public static final short ERROR_CODE_CHANNEL = (short) 0x6424;
    private static final short FLAG_DEFAULT = (short) 0x0202;
    /**
     * StateHolder is the default. enableTestBackend replaces it with a per-thread backend, after
     * which results depend on the calling thread.
     */
    private static CardSessionState backend = new StateHolder();
    public static final short ERROR_CODE_SESSION = (short) 0x6444;

    public static boolean validateRequest(Aid commandHint) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public static void writeData(byte[] bytes, short srcOffset, short length) {
        backend.getInfo().appendData(bytes,srcOffset,length);
    }

    public static void reset() {
        backend.resetChannel();
    }

    public static byte getStatus() {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public static short[] newShortArray(short offset, byte count) {
        return backend.getStateResult().newShortArray(offset,count);

    }

    public static CardSession getChannel() {
        return backend.getInfo();
    }

    public static void initialize() {
    }

    public static Aid getPreviousAid() {
        Aid previousAid = backend.getInfo().getPreviousAid();
        return previousAid;
    }

    public static Aid findAidMatching(byte[] aidBuffer, short aidOffset, byte aidLength) {
        Aid aid = backend.getInfo().findAidMatching(aidBuffer, aidOffset, aidLength);
        return aid;
    }

    /**
     * Returns the same code that setLevel stores.
     */
    public static byte getTransactionDepth() {
      return backend.getCode();
    }

    public static ByteSource2 selectApplet(SessionParams reader) {
        return backend.getInfo().selectApplet(reader);
    }

    public static short getMaxLength() {
        return Short.MAX_VALUE;
    }

    public static byte[] newByteArray(short offset, byte length) {
        return backend.getStateResult().newByteArray(offset, length);
    }

    public static Aid getSelectedAid() {
        return backend.getInfo().getSelectedAid();
    }

    /**
     * Binds the applet with a null AID.
     */
    public static void bindApplet(BaseEngine responseWriter) throws StatusException {
        backend.getInfo().bindApplet(null,responseWriter);
    }

    /**
     * Idempotent. No code in this class switches the backend back.
     */
    public static void enableTestBackend() {
        if (! (backend instanceof ThreadLocalSessionState)) {
            backend = new ThreadLocalSessionState();
        }
    }

    public static void commitTransaction() {
        backend.finish();
    }

    public static boolean isBusy() {
        return false;
    }

    public static short getMaxPayload() {
        return Short.MAX_VALUE;
    }

    public static ByteSource2 selectByAid(Aid commandKey) {
        return backend.getInfo().selectByAid(commandKey);
    }

    public static short getMinLength() {
        return Short.MAX_VALUE;
    }

    public static Object[] newObjectArray(short offset, byte count) {
        return backend.getStateResult().newObjectArray(offset,count);
    }

    public static byte getLastError() {
        return backend.getFlags();
    }

    /**
     * The AID is built from payloadLength bytes of aidBytes, starting at s.
     */
    public static void bindApplet(BaseEngine responseWriter, byte[] aidBytes, short s, byte payloadLength) throws StatusException {
        backend.getInfo().bindApplet(new Aid(aidBytes,s,payloadLength),responseWriter);
    }

    public static ByteSource2 processCommand(SessionParams reader) {
        return backend.getInfo().processCommand(reader);
    }

    public static void setMode(byte b) {
        backend.getStateResult().clear(b);
    }

    public static byte findLocation(Object obj) {
        return backend.getStateResult().findLocation(obj);
    }

    /**
     * Returns null when no applet is registered for commandKey. Otherwise the applet receives the
     * previous AID along with index.
     */
    public static ByteSource2 getShareableObject(Aid commandKey, byte index) {
        BaseEngine applet = backend.getInfo().getAppletFor(commandKey);
        if(applet != null ) {
            return applet.getShareableObject(backend.getInfo().getPreviousAid(),index);
        }
        else {
            return null;
        }
    }

    public static void flush() {
        backend.close();
    }

    public static short getBufferSize() {
        return Short.MAX_VALUE;
    }

    public static boolean[] newBooleanArray(short offset, byte count) {
        return backend.getStateResult().newBooleanArray(offset,count);
    }

    public static short getTimeout() {
        return Short.MAX_VALUE;
    }

    public static short readShort(byte[] buffer, short offset) {
        short value = ArrayOps.getShort(buffer,offset);
        return value;
    }

    public static void setLevel(byte b) {
        backend.setCode(b);
    }

    public static void beginTransaction() {
        backend.initialize();
    }

    public static boolean isActive(BaseEngine expected) {
        return backend.getInfo().isActive(expected);
    }
}
