package app.ble;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;

/**
 * A Seos session on the vault connection: commands go to the session; closing it also closes the
 * connection, which stores the vault.
 */
public class SecureSession implements Session {

    private final SecureElementConnection connection;
    private final Session session;

    public SecureSession(SecureElementConnection connection, Session session) {
        this.connection = connection;
        this.session = session;
    }

    @Override
    public <T> CommandResult<T> execute(Command<T> command) {
        return session.execute(command);
    }

    @Override
    public ApduResult selectionResult() {
        return session.selectionResult();
    }

    @Override
    public void close() {
        try {
            session.close();
        } finally {
            connection.close();
        }
    }
}
