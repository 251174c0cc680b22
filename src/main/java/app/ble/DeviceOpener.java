/*
 * Runnable that, when run, asks the gateway to open a given reader with a given opening type.
 */
package app.ble;

import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;

public final class DeviceOpener implements Runnable {

    public final ReaderOpeningHandler gateway;
    public final boolean shouldOpen;
    public final Reader reader;
    public final OpeningType openingType;

    public DeviceOpener(ReaderOpeningHandler readerOpeningHandler, boolean z, Reader reader, OpeningType openingType) {
        this.gateway = readerOpeningHandler;
        this.shouldOpen = z;
        this.reader = reader;
        this.openingType = openingType;
    }


    @Override
    public final void run() {
        // Opens only when shouldOpen is set and the gateway reports the reader not yet opened, so
        // an opened reader is not opened twice.
        if (!ReaderOpeningHandler.isOpened(this.gateway, this.reader) && this.shouldOpen) {
            this.gateway.open(this.reader, this.openingType);
        }
    }



}
