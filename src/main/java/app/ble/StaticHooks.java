package app.ble;

/**
 * Static hooks that the runtime runs by name.
 */
public final class StaticHooks {

    private StaticHooks() {
    }

    /** Runs before a stored vault is loaded; this runtime has nothing to prepare. */
    public static void run() {
    }
}
