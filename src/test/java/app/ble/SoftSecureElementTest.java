package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnectionException;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.Test;

/** The software secure element through SecureElementConnections, with the stand-in Seos applet. */
public class SoftSecureElementTest {

    private static final byte[] SEOS = SeosConstants.getSeosAppletAid();

    private static ApduCommand put(int tag, String value) {
        return new ApduCommand((byte) 0x80, (byte) 0xDA, (byte) (tag >> 8), (byte) tag, value.getBytes(StandardCharsets.US_ASCII), null);
    }

    private static ApduCommand get(int tag) {
        return new ApduCommand((byte) 0x80, (byte) 0xCA, (byte) (tag >> 8), (byte) tag, null, (byte) 0);
    }

    private static String text(ApduResult result) {
        assertEquals(Hex.toHexString(result.toBytes()), "9000", Hex.toHexString(result.status().toBytes()));
        return new String(result.data(), StandardCharsets.US_ASCII);
    }

    private static String sw(ApduResult result) {
        return Hex.toHexString(result.status().toBytes());
    }

    private static SecureElementConnection openSelected() throws IOException {
        SecureElementConnection se = SecureElementConnections.createConnection();
        se.open();
        ApduResult selected = se.select(SEOS);
        assertEquals("9000", sw(selected));
        assertEquals("6f0c840a" + Hex.toHexString(SEOS), Hex.toHexString(selected.data()));
        return se;
    }

    @Before
    public void emptyVault() {
        SecureElementConnections.createConnection().removeVault();
    }

    @Test
    public void dataStoredThroughOneConnectionIsFoundByTheNext() throws IOException {
        SecureElementConnection first = openSelected();
        AtomicInteger changes = new AtomicInteger();
        first.registerListener(changes::incrementAndGet);
        // three objects: two fill bank 0, the third takes a new bank
        assertEquals("9000", sw(first.send(put(0x0101, "door key 1"))));
        assertEquals("9000", sw(first.send(put(0x0102, "door key 2"))));
        assertEquals("9000", sw(first.send(put(0x0103, "door key 3"))));
        assertEquals("door key 2", text(first.send(get(0x0102))));
        first.close();
        assertFalse(first.isConnectionOpen());
        assertEquals(1, changes.get());
        // the vault holds bank 0 and the new bank, encrypted with the default device key
        byte[][] stored = new ConnectionPolicy().getState().getBlocks();
        assertEquals(2, stored.length);
        assertFalse(new String(stored[0], StandardCharsets.US_ASCII).contains("door key"));

        SecureElementConnection second = openSelected();
        assertEquals("door key 1", text(second.send(get(0x0101))));
        assertEquals("door key 3", text(second.send(get(0x0103))));
        assertEquals("6a88", sw(second.send(get(0x0104))));
        // SELECT through send: the Seos AID gives the cached selection, another AID is not found
        assertEquals("9000", sw(second.send(new ApduCommand((byte) 0, (byte) 0xA4, (byte) 4, (byte) 0, SEOS, null))));
        assertEquals("6a82", sw(second.send(new ApduCommand((byte) 0, (byte) 0xA4, (byte) 4, (byte) 0, Hex.decode("a000000001"), null))));
        second.close();

        assertEquals(SecureElementConnection.UninstallResult.OK, second.uninstall(null));
        SecureElementConnection third = openSelected();
        assertEquals("6a88", sw(third.send(get(0x0101))));
        third.close();
    }

    @Test
    public void commandsOutsideASelectedAppletOrAnOpenConnectionFail() throws IOException {
        SecureElementConnection se = SecureElementConnections.createConnection();
        try {
            se.send(get(0x0101));
            fail("sent on a closed connection");
        } catch (ApiException expected) {
            // API_SESSION_CLOSED
        }
        se.open();
        assertEquals("6985", sw(se.send(get(0x0101)))); // no applet selected yet
        se.select(SEOS);
        assertEquals("6a88", sw(se.send(get(0x0101)))); // the same command now reaches the applet
        se.close();
    }

    @Test
    public void wrongLengthsGiveTheirStatusWords() {
        AsyncCardChannel channel = new AsyncCardChannel();
        ApduTransport transport = new ApduTransport(channel, new ApduCodec());
        transport.execute(TransportCommands.getConnectCommand(), new LoadResult(null, null));
        assertEquals("9000", sw(transport.receive()));
        char[] big = new char[200];
        java.util.Arrays.fill(big, 'k');
        assertEquals("9000", sw(transport.transmit(put(0x0201, new String(big)))));
        // Lc 0A announces more data than the APDU holds
        assertEquals("6f00", Hex.toHexString(channel.process(new CommandApdu(Hex.decode("80da02020a6b6b"))).toBytes()));
        // Le 80 is less than the 200 bytes the object holds; Le 00 takes all
        byte[] shortLe = channel.process(new CommandApdu(Hex.decode("80ca020180"))).toBytes();
        assertEquals("6700", Hex.toHexString(shortLe, shortLe.length - 2, 2));
        assertEquals(202, channel.process(new CommandApdu(Hex.decode("80ca020100"))).toBytes().length);
    }

    @Test
    public void theRuntimeKeepsWhatItIsGivenAndLetsGoOfWhatIsGone() throws IOException {
        AsyncCardChannel channel = new AsyncCardChannel();
        ApduTransport transport = new ApduTransport(channel, new ApduCodec());
        transport.execute(TransportCommands.getConnectCommand(), new LoadResult(null, null));
        // a range committed from a buffer is stored encrypted and read back as the buffer
        byte[] range = "sixteen bytes ok".getBytes(StandardCharsets.US_ASCII);
        byte[] back = new byte[16];
        SeosApplet memory = transport.openStorage();
        memory.storeRange((short) 0, (short) 256, (short) 16, range, (short) 0);
        memory.processBlock((short) 0, (short) 256, back, (short) 0, (short) 16);
        assertEquals("sixteen bytes ok", new String(back, StandardCharsets.US_ASCII));
        // selecting an AID without an applet deselects the applet: commands no longer reach it
        assertEquals("9000", sw(transport.receive()));
        assertNull(channel.select(new Aid(Hex.decode("a000000001"), (short) 0, (byte) 5)));
        assertEquals("6985", sw(transport.transmit(get(0x0101))));
        // a connection over the transport opened before it stores the vault when it closes
        SeosSecureElementConnection se = new SeosSecureElementConnection(transport, new ConnectionPolicy());
        se.open();
        se.close();
        assertEquals(1, new ConnectionPolicy().getState().getBlocks().length);

        // a reader session that cannot select its applet gives the connection back
        SeosSecureElementConnection failing = new SeosSecureElementConnection(new ApduTransport(channel, new ApduCodec()), new ConnectionPolicy()) {
            @Override
            public ApduResult select(byte[] aid, boolean extendedSupport) throws IOException {
                throw new IOException("no answer");
            }
        };
        try {
            new SecureElementManager(failing).createReaderSession(SEOS, false);
            fail("reader session without a selected applet");
        } catch (SecureElementConnectionException expected) {
            assertFalse(failing.isConnectionOpen());
        }
    }
}
