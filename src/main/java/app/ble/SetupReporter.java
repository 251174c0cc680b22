/*
 * Turns setup command outcomes into listener events, with a success path and an error path that
 * share the poll and AKE counters. Those counters are never reset here. Every method does nothing
 * when the listener is null. Status, completion, API error and plain message reports pass straight
 * through.
 */
package app.ble;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommand;

/**
 * Translates raw setup-flow signals into response events. Keeps a running count of polls
 * (passed to Personalize events) and AKEs (passed to AKE events).
 */
public class SetupReporter {

    private final StatisticsListener listener;
    private int pollCount = 0;
    private int akeCount = 0;

    public SetupReporter(final StatisticsListener listener) {

        this.listener = listener;
    }

    public void onCommand(final SetupCommand commandType, final int index) {

        // A null command is ignored as well; command types without a case below produce no event.
        if (listener == null || commandType == null) {

            return;
        }

        switch (commandType.getCommandType()) {

            case POLL: {

                // Polls only count. For example, two polls followed by PERSONALIZE report a poll
                // count of 2, and the count keeps growing afterwards.
                pollCount++;

                break;
            }
            case PERSONALIZE: {

                listener.onResponse(new PersonalizeEvent(index, pollCount));

                break;
            }
            case CDM: {

                listener.onResponse(new CdmEvent(index));

                break;
            }
            case AKE: {

                // Pre-increment makes the first AKE report 1.
                listener.onResponse(new AkeEvent(index, ++akeCount));

                break;
            }
        }
    }

    public void onCommandWithError(final SetupCommand commandType, final InternalErrorCode errorCode, final int index) {

        if (listener == null || commandType == null) {

            return;
        }

        // A missing error code is reported as UNKNOWN_ERROR.
        final InternalErrorCode error = errorCode != null ? errorCode : InternalErrorCode.UNKNOWN_ERROR;

        switch (commandType.getCommandType()) {

            case POLL: {

                // Failed polls also count, so PERSONALIZE events include them.
                pollCount++;

                break;
            }
            case PERSONALIZE: {

                listener.onResponse(new PersonalizeEvent(index, error, pollCount));

                break;
            }
            case CDM: {

                listener.onResponse(new CdmEvent(index, error));

                break;
            }
            case AKE: {

                // Failed AKEs share the counter with successful ones; for example, a success then
                // a failure report 1 then 2.
                listener.onResponse(new FailedAkeEvent(index, ++akeCount, error));

                break;
            }
        }
    }

    public void reportSetupState(final int index) {

        if (listener == null) {

            return;
        }

        listener.onResponse(new StatusEvent(index));
    }

    public void reportErrorCode(final int index, final InternalErrorCode errorCode) {

        if (listener == null) {

            return;
        }

        // Uses the same UNKNOWN_ERROR default as the command error path.
        final InternalErrorCode error = errorCode != null ? errorCode : InternalErrorCode.UNKNOWN_ERROR;

        listener.onResponse(new StatusEvent(index, error));
    }

    public void reportDone() {

        if (listener == null) {

            return;
        }

        listener.onResponse(new CompletedEvent());
    }

    public void reportError(final ApiException error) {

        if (listener == null) {

            return;
        }

        listener.onResponse(new ApiErrorEvent(error));
    }

    public void reportMessage(final String message) {

        if (listener == null) {

            return;
        }

        // Messages go to onStatus, not onResponse.
        listener.onStatus(message);
    }
}
