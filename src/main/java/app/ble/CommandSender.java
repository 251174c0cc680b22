package app.ble;

public interface CommandSender {

	/**
	 * Sends the encoded command.
	 *
	 * @param commandBytes encoded message
	 */
	void sendCommand(byte[] commandBytes, Short segmentId, Byte flags);

}
