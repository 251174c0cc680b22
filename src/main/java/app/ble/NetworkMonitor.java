package app.ble;

public interface NetworkMonitor {

    void awaitConnection(
            final CompletionCallback listener);

    boolean isConnected();

    void stopAwaiting();

}
