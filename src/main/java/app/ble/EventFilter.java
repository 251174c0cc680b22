package app.ble;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps or drops one event; as an {@link ItemFilter} it keeps the events it does not drop.
 */
public interface EventFilter extends ItemFilter {

    LogEvent filterEvent(LogEvent event);

    @Override
    default Iterable<LogEvent> filter(Iterable<? extends LogEvent> items) {
        List<LogEvent> kept = new ArrayList<>();
        for (LogEvent item : items) {
            LogEvent event = filterEvent(item);
            if (event != null) {
                kept.add(event);
            }
        }
        return kept;
    }
}
