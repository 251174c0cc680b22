package app.ble;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;

/**
 * Command that exchanges its ids with the server over a transport.
 */
public class ExchangeCommand extends BaseCommand {
	public ExchangeCommand(String serverUrl, String appletId, DeviceState deviceState,
					HttpClient poster, SecureElementManager secureElementManager, MobileKeysCallback callback,
					StatisticsListener commandQueue) {
		super(serverUrl,appletId,deviceState,poster,secureElementManager,callback,commandQueue);
	}


	@Override
	public ApiResponse exchange(HttpClient transport) throws NetworkException {
		//format the request on these ids
		final String look = HeaderFormatter.formatHeader(getServerUrl(),getAppletId(),getConnectionId());

		final ApiResponse reply = transport.send(look,null, HttpClient.Method.FETCH);

		return reply;
	}
}
