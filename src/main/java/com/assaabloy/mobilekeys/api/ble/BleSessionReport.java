package com.assaabloy.mobilekeys.api.ble;

import android.os.SystemClock;

import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.ble.EotFrame;
import app.ble.TimeoutReason;

/**
 * The log of one Bluetooth LE opening: what the reader and the phone sent, and how it ended.
 */
public class BleSessionReport {

    private final OpeningTriggerAction action;
    private final List<String> entries = new ArrayList<>();
    private boolean ended;

    public BleSessionReport(OpeningTriggerAction action) {
        this.action = action;
    }

    public OpeningTriggerAction getAction() {
        return action;
    }

    public synchronized void logEvent(String event) {
        entries.add(SystemClock.elapsedRealtime() + " " + event);
    }

    public void fragmentReceived(byte[] fragment) {
        logEvent("<- " + HexUtils.toHex(fragment));
    }

    public void sendingFragment(byte[] fragment) {
        logEvent("-> " + HexUtils.toHex(fragment));
    }

    public void onEotReceived(EotFrame eot) {
        ended = true;
        logEvent("EOT " + eot.status());
    }

    public void onTimeout(TimeoutReason reason) {
        ended = true;
        logEvent("Timeout: " + reason.message);
    }

    public void onDisconnect(SessionState state) {
        logEvent("Disconnected in " + state);
    }

    public void onClose() {
        logEvent("Closed");
    }

    /** True once the reader sent its end of transmission or a timer ran out. */
    public boolean isEnded() {
        return ended;
    }

    public synchronized List<String> getEntries() {
        return Collections.unmodifiableList(new ArrayList<>(entries));
    }
}
