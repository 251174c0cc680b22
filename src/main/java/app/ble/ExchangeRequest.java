package app.ble;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysProgressCallback;
import com.assaabloy.mobilekeys.api.ProgressEvent;
import com.assaabloy.mobilekeys.api.ProgressType;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

abstract public class ExchangeRequest implements SessionFactory {
    static public class ResponseException extends Exception {
        private final InternalErrorCode errorCode;

        public ResponseException(String message, InternalErrorCode errorCode) {
            super(message);
            this.errorCode = errorCode;
        }

        public InternalErrorCode getErrorCode() {
            return errorCode;
        }
    }

    static public class ParsedResponse {
        private final String status;
        private final String data;

        public ParsedResponse(String status, String data) {
            this.status = status;
            this.data = data;
        }

        public String getData() { return data; }
        public String getStatus() { return status; }

        static public String dataOf(ParsedResponse parsedResponse) { return parsedResponse.data; }
        static public String statusOf(ParsedResponse parsedResponse) { return parsedResponse.status; }
    }

    private final HttpClient request;
    private final MobileKeysCallback callback;

    public ExchangeRequest(HttpClient request, MobileKeysCallback callback) {
        this.request = request;
        this.callback = callback;
    }
    @Override
    public ChannelControl createChannel() {
        try {
            ApiResponse response = exchange(request);

            while (response.isSuccess() && response.hasBody()) {
                final ParsedResponse parsed = parseResponse(response.getBody());
                response = request.send(ParsedResponse.dataOf(parsed), ParsedResponse.statusOf(parsed), HttpClient.Method.SEND);
            }
            if (response.isSuccess()) {
                onComplete();
                return new CallbackChannelControl(callback);
            } else {
                return new CallbackChannelControl(
                        callback,
                        new ApiException(
                                InternalErrorCode.fromStatusCode(response.getStatusCode()),
                                        StringCodec.decodeShort("", '\u00cb', '\u0001')+response.getStatusCode()+StringCodec.decodeShort("", '\u009e', '\u0001')+response.getBody()
                                )
                        );
            }
        } catch (NetworkException e) {
            return new CallbackChannelControl(callback, new ApiException(InternalErrorCode.SERVER_COMMUNICATION_FAILED, e));
        } catch (ResponseException e) {
            return new CallbackChannelControl(callback, new ApiException(e.getErrorCode(), e));
        }
    }
    public void notifyProgress(ProgressType type) { if (callback instanceof MobileKeysProgressCallback){ ((MobileKeysProgressCallback) callback).handleMobileKeysTransactionProgress(new ProgressEvent(type));} }
    public abstract ApiResponse exchange(HttpClient command) throws NetworkException;
    public abstract ParsedResponse parseResponse(String json) throws ResponseException;

    public abstract void onComplete();
}
