package networkreader;

// Stand-in for a network door reader: the device a phone reaches over TCP to open a door. The real reader
// runs its side of a Seos session; this one listens on 127.0.0.1 and, for one connection, sends the command
// APDUs it was given, one per write, reads the phone's response to each, keeps the responses, then hangs up.

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class NetworkReaderStandIn implements Closeable {

    private final ServerSocket server;
    private final List<byte[]> commands;
    private final List<byte[]> responses = new ArrayList<>();
    private final CountDownLatch done = new CountDownLatch(1);

    public NetworkReaderStandIn(byte[]... commands) throws IOException {
        this.server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        this.commands = Arrays.asList(commands);
        Thread thread = new Thread(this::serve, "network-reader-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** The reader's address as the app gets it, e.g. from an NFC tag: tcp://127.0.0.1:port/door. */
    public String uri() {
        return "tcp://127.0.0.1:" + server.getLocalPort() + "/door";
    }

    private void serve() {
        try (Socket socket = server.accept()) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            byte[] buffer = new byte[4096];
            for (byte[] command : commands) {
                out.write(command);
                out.flush();
                int count = in.read(buffer);
                if (count < 0) {
                    break;
                }
                synchronized (responses) {
                    responses.add(Arrays.copyOf(buffer, count));
                }
            }
        } catch (IOException ignored) {
            // the phone hung up or the stand-in was closed
        } finally {
            done.countDown();
        }
    }

    /** Waits until the session has ended and returns the responses the phone sent. */
    public List<byte[]> awaitResponses(long millis) throws InterruptedException {
        done.await(millis, TimeUnit.MILLISECONDS);
        synchronized (responses) {
            return new ArrayList<>(responses);
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
