package app.ble;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;

public class Endpoint extends EndpointBase {

    public Endpoint(String endpointInstanceId, String appletId, DeviceInfo deviceInfo, ApduTransport apduTransport, SecureElementManager secureElementManager, MobileKeysCallback mobileKeysCallback, ConnectionListener connectionListener) {
        super(endpointInstanceId, appletId, deviceInfo, apduTransport, secureElementManager, mobileKeysCallback, connectionListener);
    }

    @Override
    public ApduResponse exchange(ApduTransport apduTransport) throws NetworkException {
        return apduTransport.transmit(FooterFormatter.formatFooter(getInstanceId(), getAppletId(), getConnectionId()), null, ApduTransport.Mode.DEFAULT);
    }
}
