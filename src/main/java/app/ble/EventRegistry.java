package app.ble;

public interface EventRegistry {

    void onResult(
            final CompletionCallback msg);

    boolean isReady();

    void onStop();

}
