package app.ble;

public interface EventRegistry {

    void onResult(
            final EventResult msg);

    boolean isReady();

    void onStop();

}
