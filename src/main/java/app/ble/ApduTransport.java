package app.ble;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

import java.io.IOException;

/**
 * Carries APDUs to the applet that the card runtime ({@link AsyncCardChannel}) runs; it installs the
 * applet there and loads the stored vault into it, its memory encrypted with the device source's key.
 */
public class ApduTransport {

    private final AsyncCardChannel channel;
    private final ApduCodec codec;
    private final DeviceSource deviceSource;
    private Aid aid;
    private boolean open;

    public ApduTransport(AsyncCardChannel channel, ApduCodec codec) {
        this(channel, codec, new DefaultKeyDeviceSource());
    }

    public ApduTransport(DeviceSource deviceSource) {
        this(new AsyncCardChannel(), new ApduCodec(), deviceSource);
    }

    private ApduTransport(AsyncCardChannel channel, ApduCodec codec, DeviceSource deviceSource) {
        this.channel = channel;
        this.codec = codec;
        this.deviceSource = deviceSource;
    }

    public boolean isOpen() {
        return open;
    }

    /** Installs the applet from its install parameters (AID first) unless it runs already, with the stored vault. */
    public void execute(byte[] installParameters, LoadResult state) {
        aid = new Aid(installParameters, (short) 1, installParameters[0]);
        if (channel.getApplet(aid) == null) {
            channel.install(aid, SecureCipherEngine::fromEncoded, installParameters, (short) 0,
                    (byte) installParameters.length);
            ((SecureCipherEngine) channel.getApplet(aid)).initialize(state, deviceSource);
        }
        open = true;
    }

    public SeosApplet openStorage() {
        return (SeosApplet) channel.getApplet(aid);
    }

    /** Deselects the applet; it keeps its memory. */
    public void disconnect() {
        channel.reset();
        open = false;
    }

    public void setMode(byte protocol) {
        channel.setStatus(protocol);
    }

    /** Selects the applet. */
    public ApduResult receive() {
        return codec.decode(channel.select(aid));
    }

    public ApduResult transmit(ApduCommand command) {
        return codec.decode(channel.process(codec.encode(command)));
    }

    /** Removes the applet from the runtime. */
    public void close() throws IOException {
        channel.close();
        open = false;
    }
}
