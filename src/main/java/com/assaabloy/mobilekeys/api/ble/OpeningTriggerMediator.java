package com.assaabloy.mobilekeys.api.ble;

import java.util.ArrayList;
import java.util.List;

import app.ble.BleScanController;

/**
 * The root opening trigger of a scan configuration: joined to the scan controller when scanning starts, it
 * lists the readers seen and opens one on request.
 */
public class OpeningTriggerMediator {

    private volatile BleScanController controller;

    public void create(BleScanController controller) {
        this.controller = controller;
    }

    public List<Reader> listReaders() {
        BleScanController current = controller;
        return current == null ? new ArrayList<Reader>() : new ArrayList<>(current.listReaders());
    }

    public void openReader(Reader reader, OpeningType openingType) {
        BleScanController current = controller;
        if (current != null) {
            current.openReader(reader, openingType);
        }
    }
}
