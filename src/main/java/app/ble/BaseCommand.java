package app.ble;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.ProgressType;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.endpointApi.dto.CommandStatus;
import com.assaabloy.mobilekeys.endpointApi.dto.SeosAcknowledgement;
import com.assaabloy.mobilekeys.endpointApi.dto.SeosCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.SeosCommandType;
import com.google.gson.Gson;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;

/**
 * Base for server commands that run SEOS APDU scripts and acknowledge them.
 */
public abstract class BaseCommand extends ExchangeRequest {

	public final String serverUrl;
	public final String appletId;
	private final DeviceState deviceState;

	private final SecureElementManager secureElement;
	private final StatisticsListener commandQueue;

	public BaseCommand(String serverUrl, String appletId, DeviceState deviceState,
				HttpClient poster, SecureElementManager secureElement, MobileKeysCallback callback,
				StatisticsListener commandQueue) {
		super(poster,callback);
		this.serverUrl = serverUrl;
		this.appletId = appletId;
		this.deviceState = deviceState;
		this.secureElement = secureElement;
		this.commandQueue = commandQueue;
	}

	@Override
	public abstract ApiResponse exchange(HttpClient transport) throws NetworkException;

	private void queueCommand(SeosCommandType seosCommandType) {
	if (commandQueue == null) {
		return;
	}
	switch (seosCommandType) {
			case ISSUE:
				commandQueue.onResponse(new KeyIssuedEvent());
				break;
			case UPDATE:
				commandQueue.onResponse(new KeyUpdatedEvent());
				break;
			case REVOKE:
				commandQueue.onResponse(new KeyRevokedEvent());
				break;
			default:
				break;
		}
	}

	/**
	 * Waits for the given poll interval through a reflectively looked up method of {@link Thread}.
	 * An interruption ends the wait early; any other failure is rethrown unchecked.
	 */
	private void sleepMillis(long pollIntervalMiliiseconds) {
		try {
			Method method = Thread.class.getMethod(StringCodec.decodeShort("\u0018\u0010\u0008\u0007\u0011", '[', '\u0002'), long.class);
			Object[] arguments = {pollIntervalMiliiseconds};
			try {
				try {
					method.invoke(null, arguments);
					return;
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			} catch (InterruptedException e) {
				return;
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	private String buildCommandId(String seosCommandId){
		return HeaderFormatter.formatWithOptionalAlt(serverUrl,appletId,seosCommandId,deviceState.getDeviceId());
	}

	@Override
	public void onComplete() {
		deviceState.setUpdateTime(appletId,System.currentTimeMillis());
	}

	@Override
	public ParsedResponse parseResponse(String body) throws ResponseException {

		final SeosCommand seosCommand = new Gson().fromJson(body, SeosCommand.class);

		notifyProgress(ProgressType.fromCommandType(seosCommand.getSeosCommandType()));

		final String COMMAND_ID =  buildCommandId(seosCommand.getCommandId());


		final String STATUS_OK_ACK;

		final SeosAcknowledgement ACK = new SeosAcknowledgement().withCommandStatus(CommandStatus.OK);

		if (seosCommand.getSeosCommandType() == SeosCommandType.POLL) {
			sleepMillis(seosCommand.getPollIntervalMillis());
			//return empty response
			final SeosAcknowledgement POLL_ACK = ACK.withResponseApdus(Collections.<String>emptyList());
			STATUS_OK_ACK = new Gson().toJson(POLL_ACK);

			return new ParsedResponse(STATUS_OK_ACK,COMMAND_ID);
		}

		//run the command apdus
		final ApduBatch seosCommands = ApduBatch.fromHexStrings(seosCommand.getSnmpApdus());

		final ScriptResult scriptResult = secureElement.runOfflineScript(seosCommands);

		//write the apdu responses into the ack
		final SeosAcknowledgement OS_APDU_ACK = ACK.withResponseApdus(scriptResult.getResponseApdus());

		if (seosCommand.getSeosCommandType() == SeosCommandType.UNINSTALL) {
			final SecureElementConnection.UninstallResult appletStatus =
					secureElement.uninstall(new AsynchronousUninstallParameters(COMMAND_ID,
							new Gson().toJson(OS_APDU_ACK)));

			if (appletStatus == SecureElementConnection.UninstallResult.ASYNCHRONOUS) {
				throw new ResponseException(StringCodec.decodeShort("", '\u009d', '\u0004'), null);
			}

			if (appletStatus != SecureElementConnection.UninstallResult.OK) {
				OS_APDU_ACK.setCommandStatus(CommandStatus.FAILED);
			}
		}
		queueCommand(seosCommand.getSeosCommandType());

		STATUS_OK_ACK = new Gson().toJson(OS_APDU_ACK);
		return new ParsedResponse(STATUS_OK_ACK, COMMAND_ID);
	}

	public String getServerUrl(){
		return serverUrl;
	}

	public String getAppletId(){
		return appletId;
	}

	public String getConnectionId(){
		return deviceState.getDeviceId();
	}

	// throws any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
