/*
 * Implements CardRuntime by handing each call to CryptoHub or to the channel CryptoHub returns,
 * and keeps no state of its own. Installing takes two steps: the AID is first registered on the
 * channel with its CommandSender, then the applet is created by sending the file through the
 * sender the channel holds for that AID. The channel's pending AID is changed only for the
 * duration of that send. Closing releases the channel's resources and then resets the channel.
 */
package app.ble;

/**
 * Implements the logic related to creating and registering applets on the secure element.
 */
public class AppletManager implements CardRuntime{

	public AppletManager() {
		CryptoHub.getBufferSize();
	}

	/**
	 * Creates the manager and then checks the given level.
	 *
	 * @param level the level to check
	 */
	public AppletManager(byte level) {
		this();
		ApduBuffer.checkStatusByte(level);
	}

	/**
	 * Sets the channel's pending AID to appletId so that the sender lookup and the command run
	 * against it. The finally block puts back the AID that was previous before the call, whether
	 * the send succeeds or fails. On success it returns the same appletId it was given.
	 */
	private Aid createApplet(Aid appletId, byte[] file, short offset, byte level) throws RuntimeException {

		final Aid before= CryptoHub.getChannel().getPreviousAid();

		try {
			CryptoHub.getChannel().setPendingAid(appletId);
			final CommandSender sender = CryptoHub.getChannel().getEntryData(appletId);

			// A missing sender raises status 4 inside the try, so the catch below reports it as a
			// RuntimeException.
			if (sender == null) StatusException.throwStatus((short) 4);

			sender.sendCommand(file,offset,level);

		} catch (Exception e) {
			//wrap any internal exceptions; the previous state is restored in finally

			RuntimeException reportedException;

			// Any failure from the lookup or from sendCommand leaves as an unchecked
			// RuntimeException. A StatusException also adds its JavaCard reason to the message.
			if (e instanceof StatusException) {

				StatusException javaCardException = (StatusException) e;

				reportedException = new RuntimeException("CreateApplet failed - message:"+e.getMessage()
						+", cause: "+ e.getCause()+" Javacard reason: "+javaCardException.getReason());
			}
			else {
				reportedException = new RuntimeException("CreateApplet failed - message:"+e.getMessage()+", cause: "+ e.getCause());
			}

			throw  reportedException;
		}

		finally {
			CryptoHub.getChannel().setPendingAid(before);
		}

		return appletId;
	}

	/**
	 * A null sender is rejected with status 1 before the channel is touched, so nothing is
	 * registered.
	 */
	private Aid registerApplet(Aid appletId, CommandSender sender) throws StatusException {
		if (sender == null)
			StatusException.throwStatus((short) 1);

		CryptoHub.getChannel().registerAid(appletId,sender);

		return appletId;
	}

	@Override
	public void reset() {
		//prepare the channel for taking further requests
		CryptoHub.getChannel().releaseResources();
	}

	@Override
	public BaseEngine getApplet(Aid appletId) {
		return CryptoHub.getChannel().getAppletFor(appletId);
	}

	@Override
	public ByteSource2 process(SessionParams params) throws StatusException {
		return CryptoHub.processCommand(params);
	}

	/**
	 * Registering must come first, because createApplet finds its sender through the channel entry
	 * that registration adds. A null sender therefore fails here with status 1, before the pending
	 * AID is ever changed.
	 */
	@Override
	public Aid install(Aid appletId,CommandSender sender,byte[] file, short offset, byte level) throws StatusException {


		registerApplet(appletId,sender);

		return createApplet(appletId,file,offset,level);

	}

	@Override
	public ByteSource2 select(Aid appletId) throws StatusException {
		return CryptoHub.selectByAid(appletId);
	}

	@Override
	public Aid findAidMatching(byte[] message, short offset, byte cipherMode) {
		return CryptoHub.findAidMatching(message,offset,cipherMode);
	}

	@Override
	public void setStatus(byte securityLevel) {
		CryptoHub.setLevel(securityLevel);
	}


	@Override
	public Aid install(Aid appletId,CommandSender sender) throws StatusException {
		// Installs with an empty file, offset 0 and level 0.
		return install(appletId,sender, new byte[0],(short)0,(byte)0);
	}

	@Override
	public void close() {
		// Releases resources before the channel itself is reset.
		reset();
		CryptoHub.getChannel().reset();
	}

	@Override
	public ByteSource2 selectApplet(SessionParams toBeParsed2) {
		return CryptoHub.selectApplet(toBeParsed2);
	}


}
