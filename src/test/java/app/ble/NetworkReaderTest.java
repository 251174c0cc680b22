package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.EventReceiver;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType;
import com.assaabloy.mobilekeys.api.network.NetworkConnectionEvent;
import com.assaabloy.mobilekeys.api.network.NetworkConnectionEvent.Type;
import com.assaabloy.mobilekeys.api.network.NetworkReaderController;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.util.SeosConstants;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import networkreader.NetworkReaderStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkReaderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<NetworkConnectionEvent> events = new ArrayList<>();
    private final EventReceiver receiver = event -> events.add((NetworkConnectionEvent) event);
    private NetworkReaderController networkReader;

    @Before
    public void initializeTheSdkAndListen() throws Exception {
        KeyVaultTest.start(app);
        networkReader = MobileKeysApi.getInstance().getNetworkReaderController();
        EventBus.getInstance(app).register(receiver, NetworkConnectionEvent.class);
    }

    @After
    public void stopListening() {
        EventBus.getInstance(app).unregister(receiver, NetworkConnectionEvent.class);
    }

    private void awaitEvent(Type type) throws InterruptedException {
        for (int i = 0; i < 250 && events.stream().noneMatch(e -> e.getType() == type); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<Type> types() {
        List<Type> types = new ArrayList<>();
        events.forEach(e -> types.add(e.getType()));
        return types;
    }

    @Test
    public void opensANetworkReaderAndReportsTheSessionToTheApp() throws Exception {
        byte[] select = SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid()).toBytes();
        byte[] unknown = {(byte) 0x80, 0x7E, 0x00, 0x00, 0x00};
        try (NetworkReaderStandIn reader = new NetworkReaderStandIn(select, unknown)) {
            networkReader.openNetworkReader(Uri.parse(reader.uri()));
            List<byte[]> responses = reader.awaitResponses(5000);
            awaitEvent(Type.CLOSED);

            assertEquals(2, responses.size());
            assertEquals(StatusWord.NO_ERROR, new ApduResult(responses.get(0)).status());
            assertFalse(StatusWord.NO_ERROR.equals(new ApduResult(responses.get(1)).status()));
            assertEquals(Arrays.asList(Type.OPENED, Type.INFO, Type.INFO, Type.CLOSED), types());
            assertEquals(ReaderConnectionInfoType.SUCCESS, events.get(1).getInfoType());
            assertEquals(ReaderConnectionInfoType.FAILURE, events.get(2).getInfoType());
            assertEquals(reader.uri().substring("tcp://".length()), events.get(0).getLabel());
        }
    }

    @Test
    public void aRefusedConnectionFailsAndClosesWithoutOpening() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        assertFalse(networkReader.openNetworkReaderSynchronous(Uri.parse("tcp://127.0.0.1:" + port)));
        awaitEvent(Type.CLOSED);
        assertEquals(Arrays.asList(Type.CLOSED), types());
    }

    @Test
    public void aUriWithoutHostOrPortFails() throws Exception {
        assertFalse(networkReader.openNetworkReaderSynchronous(Uri.parse("door")));
        assertFalse(networkReader.openNetworkReaderSynchronous(Uri.parse("tcp://127.0.0.1/door")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(Type.CLOSED, Type.CLOSED), types());
    }
}
