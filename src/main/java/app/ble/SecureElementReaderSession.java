package app.ble;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureElementReaderSession implements ReaderSession {

  private static final Logger LOG = LoggerFactory.getLogger(SecureElementReaderSession.class);

  private final SecureElementConnection connection;
  private boolean open;

  public SecureElementReaderSession(SecureElementConnection connection, byte[] appletAid, boolean usesCcApplet) throws IOException {
    this.connection = connection;
    connection.select(appletAid, usesCcApplet);
    open = true;
  }

  private void ensureOpen() {
    if (!isSessionOpen()) throw new IllegalStateException(StringCodec.decodeShort("", '\u00bb', '\u0002'));
  }

  @Override
  public void close() {
    if (open) {
      if (connection.isConnectionOpen()) {
        connection.close();
      }
      open = false;
    }
  }

  @Override
  public boolean isSessionOpen() {
    return open && connection.isConnectionOpen();
  }

  @Override
  public ApduResult process(ApduCommand command) {
    ensureOpen();
    try {
      return connection.send(command);
    } catch (Exception e) {
      LOG.warn("Sending the command to the secure element failed", e);
      return new ApduResult(StatusWord.UNKNOWN.toBytes());
    }
  }

}
