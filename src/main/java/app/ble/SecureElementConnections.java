/*
 * Static factory for SEOS secure element connections. Each connection is built fresh, over a new
 * ApduTransport made of an AsyncCardChannel and an ApduCodec, together with a new
 * ConnectionPolicy.
 */
package app.ble;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;

public final class SecureElementConnections {

	private SecureElementConnections() {
		//Utility class
	}

	public static SecureElementConnection createConnection() {
		return new SeosSecureElementConnection(new ApduTransport(new AsyncCardChannel(),new ApduCodec()),new ConnectionPolicy());
	}

	public static SecureElementConnection createConnection(String solgetAppletAlias) {
		return new SeosSecureElementConnection(new ApduTransport(new AsyncCardChannel(),new ApduCodec()),new ConnectionPolicy());
	}
}
