package app.ble;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;

public class Endpoint extends BaseCommand {

    public Endpoint(String endpointInstanceId, String appletId, DeviceState deviceInfo, HttpClient apduTransport, SecureElementManager secureElementManager, MobileKeysCallback mobileKeysCallback, StatisticsListener connectionListener) {
        super(endpointInstanceId, appletId, deviceInfo, apduTransport, secureElementManager, mobileKeysCallback, connectionListener);
    }

    @Override
    public ApiResponse exchange(HttpClient apduTransport) throws NetworkException {
        return apduTransport.send(HeaderFormatter.formatFooter(getInstanceId(), getAppletId(), getConnectionId()), null, HttpClient.Method.FETCH);
    }
}
