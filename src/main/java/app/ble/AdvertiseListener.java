package app.ble;

public interface AdvertiseListener<T> {
    void report(T value);
}
