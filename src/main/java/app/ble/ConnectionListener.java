package app.ble;

public interface ConnectionListener {
    public void onResponse(LogEvent event);

    public void timeEvent(LogEvent.EventType type);

    public void invokeMethod(String type, int code) throws IllegalAccessException, NoSuchMethodException;

    public void onConnected();

    public void onStatus(String message);

}
