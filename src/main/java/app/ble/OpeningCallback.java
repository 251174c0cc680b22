package app.ble;

import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;

/**
 * Callback for the outcome of using readers.
 */
public interface OpeningCallback {

    /**
     * Notifies when opening completed.
     *
     * @param reader         where opening was performed.
     * @param openingType    the type of the opening.
     * @param validOpening   indicates opening status.
     */
    void run(Reader reader, OpeningType openingType, boolean validOpening);
}
