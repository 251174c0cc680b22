/*
 * Keeps session state per thread: each thread lazily gets its own SecretBuffers, CardSession, lock
 * flag and mode flag, with both flags starting at 0. initialize and resetChannel must alternate on
 * a thread, while finish clears the lock unconditionally.
 */
package app.ble;

public class ThreadLocalSessionState implements CardSessionState {

    private ThreadLocal<SecretBuffers> buffers = new BuffersLocal();
    private ThreadLocal<CardSession> contexts = new ContextLocal();
    private ThreadLocal<Byte> lockFlag = new LockFlagLocal();
    private ThreadLocal<Byte> modeFlag = new ModeFlagLocal();

    class LockFlagLocal extends ThreadLocal<Byte> {

        @Override
        public Byte initialValue() {
            return 0;
        }
    }

    class ModeFlagLocal extends ThreadLocal<Byte> {

        @Override
        public Byte initialValue() {
            return 0;
        }
    }

    class ContextLocal extends ThreadLocal<CardSession> {

        @Override
        public CardSession initialValue() {
            return new CardSession();
        }
    }

    class BuffersLocal extends ThreadLocal<SecretBuffers> {

        @Override
        public SecretBuffers initialValue() {
            return new SecretBuffers();
        }
    }

    @Override
    public SecretBuffers getStateResult() {
        return buffers.get();
    }

    @Override
    public void initialize() {

        // Starting while the lock is already set raises reason 0x1.
        if (lockFlag.get() != 0) {
            StateException.throwException((short) 0x1);
        }

        lockFlag.set((byte) 0x1);
    }

    @Override
    public byte getFlags() {
        return modeFlag.get();
    }

    @Override
    public CardSession getInfo() {
        return contexts.get();
    }

    @Override
    public byte getCode() {
        // getCode exposes the lock flag, while getFlags and setCode work on the separate mode
        // flag.
        return lockFlag.get();
    }

    @Override
    public void setCode(byte flags) {
        modeFlag.set(flags);
    }

    @Override
    public void resetChannel() {

        // Resetting an unlocked thread raises reason 0x2.
        if (lockFlag.get() == 0) {
            StateException.throwException((short) 0x2);
        }

        lockFlag.set((byte) 0x0);
    }

    @Override
    public void finish() {
        lockFlag.set((byte) 0x0);
    }

    @Override
    public void close() {
        // Releases this thread's session and drops it, so the next getInfo creates a fresh
        // CardSession; buffers and flags are kept.
        contexts.get().releaseResources();
        contexts.remove();
    }
}
