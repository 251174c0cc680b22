/*
 * Command whose exchange sends a FETCH request with no body to a URL built from the server URL,
 * applet id and connection id. All other state and behaviour come from BaseCommand.
 */
package app.ble;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;

public class Endpoint extends BaseCommand {

    public Endpoint(String serverUrl, String appletId, DeviceState deviceState, HttpClient apduTransport, SecureElementManager secureElementManager, MobileKeysCallback mobileKeysCallback, StatisticsListener connectionListener) {
        super(serverUrl, appletId, deviceState, apduTransport, secureElementManager, mobileKeysCallback, connectionListener);
    }

    @Override
    public ApiResponse exchange(HttpClient apduTransport) throws NetworkException {
        return apduTransport.send(HeaderFormatter.formatFooter(getServerUrl(), getAppletId(), getConnectionId()), null, HttpClient.Method.FETCH);
    }
}
