package app.ble;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

/**
 * The result of a transaction: closing it tells the callback that the transaction completed or failed.
 */
public class CallbackChannelControl implements ChannelControl {

    private final MobileKeysCallback callback;
    private final ApiException exception;

    public CallbackChannelControl(MobileKeysCallback callback) {
        this(callback, null);
    }

    public CallbackChannelControl(MobileKeysCallback callback, ApiException exception) {
        this.callback = callback;
        this.exception = exception;
    }

    @Override
    public boolean isOpen() {
        return exception == null;
    }

    @Override
    public void closeChannel() {
        if (exception == null) {
            callback.handleMobileKeysTransactionCompleted();
        } else {
            callback.handleMobileKeysTransactionFailed(exception);
        }
    }
}
