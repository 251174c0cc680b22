package app.ble;

/**
 * Wraps and unwraps session data.
 */
public interface SecureChannel {

    /**
     * Wraps data of the given session parameters.
     */
    SessionParams wrap(SessionParams sessionParams, WrapMode mode) throws SecureChannelException;

    /**
     * Unwraps data of the given session parameters.
     */
    KeyStream unwrap(SessionParams sessionParams) throws SecureChannelException;

    /**
     * Finalizes {@code wrap} call.
     */
    Payload finalizeWrap(SessionParams sessionParams);

    /**
     * Finalizes {@code unwrap} call.
     */
    KeyStream finalizeUnwrap(ChannelInput input) throws SecureChannelException;

    void reset();

    void setStatus(byte replyCode);

    SessionParams update(SessionParams sessionParams, WrapMode mode, byte[] buffer, short offset, byte length)
            throws SecureChannelException;

    KeyStream parse(ChannelInput input);

    void close();

    SessionParams start(byte[] buffer, short offset, byte length);
}
