/*
 * Declares callbacks for log events, event-type timing, connection, status text, and an
 * identifier-and-number call that can throw reflection exceptions.
 */
package app.ble;

public interface StatisticsListener {
    public void onResponse(LogEvent event);

    public void timeEvent(LogEvent.EventType type);

    public void invokeMethod(String appsFlyerId, int deviceNumber) throws IllegalAccessException, NoSuchMethodException;

    public void onConnected();

    public void onStatus(String message);

}
