/*
 * Session lifecycle callbacks for a TrackedDevice, covering ended, closed and state-changed
 * notifications. It also has shouldRetry, which lets an implementation decide from the attempt
 * number whether to try again.
 */
package app.ble;

import com.assaabloy.mobilekeys.api.ble.SessionState;

public interface SessionListener {

    void onSessionEnded(
            final TrackedDevice device,
            final SessionState sessionState);

    boolean shouldRetry(
            final TrackedDevice device,
            final int attempt);

    void onSessionClosed(
            final TrackedDevice device,
            final SessionState sessionState);

    void onStateChanged(
            final SessionState sessionState);

}
