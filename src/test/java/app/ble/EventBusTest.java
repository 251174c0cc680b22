package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.EventReceiver;
import com.assaabloy.mobilekeys.api.network.NetworkConnectionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void deliversAnEventPostedOnAnotherThreadToTheAppsListenerOnTheMainThread() throws Exception {
        List<Object> received = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        EventReceiverHolder<List<Object>> holder = new EventReceiverHolder<>(app, NetworkConnectionEvent.class,
                (listener, event) -> {
                    listener.add(event);
                    threads.add(Thread.currentThread());
                });
        holder.registerReceiver(received);
        NetworkConnectionEvent opened = NetworkConnectionEvent.connectionOpened("127.0.0.1:4000");

        Thread poster = new Thread(() -> EventBus.getInstance(app).post(opened));
        poster.start();
        poster.join();
        assertTrue(received.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList(opened), received);
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));

        holder.unregisterReceiver();
        EventBus.getInstance(app).post(opened);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
    }

    @Test
    public void deliversOnlyToReceiversOfTheEventsExactClass() {
        List<Object> received = new ArrayList<>();
        EventReceiver receiver = received::add;
        EventBus bus = EventBus.getInstance(app);
        bus.register(receiver, Object.class);
        try {
            bus.post(NetworkConnectionEvent.connectionClosed("127.0.0.1:4000"));
            bus.post("text");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Collections.emptyList(), received);

            Object event = new Object();
            bus.post(event);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Collections.singletonList(event), received);
        } finally {
            bus.unregister(receiver, Object.class);
        }
    }
}
