package app.ble;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

/**
 * Closes a finished task by telling the app's callback its outcome: completed, or failed with the error.
 */
public class CallbackChannelControl implements ChannelControl {

    private final MobileKeysCallback callback;
    private final ApiException failure;
    private boolean open = true;

    public CallbackChannelControl(MobileKeysCallback callback) {
        this(callback, null);
    }

    public CallbackChannelControl(MobileKeysCallback callback, ApiException failure) {
        this.callback = callback;
        this.failure = failure;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void closeChannel() {
        open = false;
        if (failure == null) {
            callback.handleMobileKeysTransactionCompleted();
        } else {
            callback.handleMobileKeysTransactionFailed(failure);
        }
    }
}
