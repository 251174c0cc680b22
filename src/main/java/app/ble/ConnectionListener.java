package app.ble;

public interface ConnectionListener {
    public void onResponse(Message location);

    public void onError(Message.Type type);

    public void invokeMethod(String type, int code) throws IllegalAccessException, NoSuchMethodException;

    public void onConnected();

    public void onStatus(String message);

}
