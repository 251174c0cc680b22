package app.ble;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;

/**
 * Command that exchanges its ids with the server over a transport.
 */
public class ExchangeCommand extends BaseCommand {
	public ExchangeCommand(String appIdString, String connectionIdString, DeviceRecord connection,
					Transport poster, SecureElementManager secureElementManager, MobileKeysCallback callback,
					ConnectionListener commandQueue) {
		super(appIdString,connectionIdString,connection,poster,secureElementManager,callback,commandQueue);
	}


	@Override
	public Reply exchange(Transport transport) throws NetworkException {
		//format the request on these ids
		final Listing look = HeaderFormatter.formatHeader(getInstanceId(),getAppletId(),getConnectionId());

		final Reply reply = transport.send(look,null, Transport.Kind.DEFAULT);

		return reply;
	}
}
