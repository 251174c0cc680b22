/*
 * Connects, disconnects and resets a link through a session factory.
 */
package app.ble;

public interface Connection {
    void connect(SessionFactory sessionFactory);

    void disconnect(SessionFactory sessionFactory);

    boolean isConnected();

    void reset(SessionFactory sessionFactory);
}
