/*
 * Process-wide singleton that delivers posted events to receivers registered for the event's exact
 * class. post enqueues the event on a handler bound to the main looper, and dispatch then calls
 * the receivers on the main thread. A static map holds the registrations and is shared by every
 * caller. The register, unregister, post and dispatch methods all synchronize on that map.
 */
package app.ble;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.assaabloy.mobilekeys.api.EventReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventBus {
    private static final Logger logger = LoggerFactory.getLogger(EventBus.class);

    private static final Object lock = new Object();
    private static final Map<Class<?>, Set<EventReceiver>> receivers = new HashMap<Class<?>, Set<EventReceiver>>();
    private final Handler handler;
    private static EventBus instance;

    private EventBus(Context context) {
        // The handler is bound to the main looper, so onEvent always runs on the main thread,
        // whichever thread called post.
        this.handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // If every receiver unregistered between post and delivery, the message goes to
                // the default Handler handling.
                if (!dispatch((EventMessage) message.obj)) {
                    super.handleMessage(message);
                }

            }
        };
    }

    private boolean dispatch(EventMessage event) {
        boolean dispatched = false;
        synchronized (receivers) {
            // The lookup uses the payload's exact runtime class, so a receiver registered for a
            // superclass or an interface is not called.
            Set<EventReceiver> receivers = EventBus.receivers.get(event.payload.getClass());
            if (receivers != null && !receivers.isEmpty()) {
                // Iterating over a copy lets a receiver register or unregister during onEvent
                // without a ConcurrentModificationException. Receivers still run while the map
                // lock is held.
                for (EventReceiver receiver : new ArrayList<EventReceiver>(receivers)) {
                    receiver.onEvent(event.payload);
                    dispatched = true;
                }
            }
        }
        return dispatched;
    }

    public static EventBus getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                // The application context is used so the singleton holds no shorter-lived context.
                // Only the first caller's context is used.
                instance = new EventBus(context.getApplicationContext());
            }
            return instance;
        }
    }

    public void register(EventReceiver receiver, Class<?> type) {
        synchronized (receivers) {
            Set<EventReceiver> stored = receivers.get(type);
            if (stored == null) {
                // Backed by a HashSet, so registering the same receiver twice for one type stores
                // it once.
                stored = new HashSet<EventReceiver>();
                receivers.put(type, stored);
            }
            stored.add(receiver);
        }
    }

    public void unregister(EventReceiver receiver, Class<?> type) {
        synchronized (receivers) {
            Set<EventReceiver> stored = receivers.get(type);
            if (stored != null) {
                stored.remove(receiver);
                // Empty sets are removed, so the map only keeps types that still have receivers.
                if (stored.isEmpty()) {
                    receivers.remove(type);
                }
            }
        }
    }

    public void post(Object event) {
        synchronized (receivers) {
            Class<?> eventClass = event.getClass();
            Set<EventReceiver> eventReceivers = receivers.get(eventClass);
            // An event with no registered receivers is dropped without a message.
            if (eventReceivers != null) {
                EventMessage message = new EventMessage();
                message.payload = event;
                Message msg = handler.obtainMessage(0, message);
                handler.sendMessage(msg);
            }
        }
    }

    private static class EventMessage {
        public Object payload;

        private EventMessage() {
        }
    }
}
