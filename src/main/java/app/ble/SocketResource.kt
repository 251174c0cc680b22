/*
 * Adapts a TCP socket to SeosResource so a reader session can exchange APDUs over the network.
 * open connects to the URI's host and port. read parses each received chunk as an ApduCommand, and
 * write sends an ApduResult's bytes. read, write and close call Socket methods found by
 * reflection, and I/O failures come out as SeosResourceException.
 */
package app.ble

import android.net.Uri
import com.assaabloy.mobilekeys.api.SeosResource
import com.assaabloy.mobilekeys.api.SeosResourceException
import com.assaabloy.mobilekeys.api.network.NetworkParameters
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.InvocationTargetException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

class SocketResource(private val parameters : NetworkParameters , private val uri : Uri,
                     bufferSize : Int = 1024 * 1024) : SeosResource {

    /**
     * The socket is created unconnected; open is what connects it.
     */
    private val socket = Socket()
    /**
     * One buffer is reused by every read, so read copies the received bytes out before parsing.
     * The default size is 1024 * 1024 = 1,048,576 bytes.
     */
    private val buffer = ByteArray(bufferSize)

    init {
        // Every later read uses this timeout, taken from packetTimeout. Socket reads it in
        // milliseconds, and 0 means wait indefinitely.
        socket.soTimeout = parameters.packetTimeout()
    }

    // Socket methods are resolved reflectively from encoded names.
    override fun close() {
        try {
            try {
                val m = Socket::class.java.getMethod(StringCodec.decode("jrtwh", '=', 'D', 1.toChar()))
                m.invoke(socket)
            } catch (ite: InvocationTargetException) {
                // Unwrapping the reflective wrapper lets an IOException from the call reach the
                // outer catch, where it is wrapped as SeosResourceException.
                throw ite.cause!!
            }

        } catch (ioe: IOException) {
            throw SeosResourceException(StringCodec.decodeShort("", 207.toChar(), 2.toChar()), ioe)
        }
    }

    override fun open() {
        try {
            // uri.host!! throws NullPointerException for a URI with no host. A URI with no port
            // gives -1, which InetSocketAddress rejects. connectionTimeout limits how long the
            // connect attempt can take.
            socket.connect(
                    InetSocketAddress(uri.host!!, uri.port),
                parameters.connectionTimeout()
            )
        } catch (sce: Exception) {
            // Only I/O failures, timeouts included, are wrapped here; any other exception
            // propagates as thrown.
            when (sce) {
                is IOException, is SocketTimeoutException -> {
                    val message = StringCodec.decodeShort("", 220.toChar(), 5.toChar())
                    throw SeosResourceException(message, sce)
                }
                else -> {
                    throw sce
                }
            }
        }
    }

    override fun read() : ApduCommand? {
        try {
            try {
                    val m = Socket::class.java.getMethod(StringCodec.decodeShort("FEU+QTZZ:\\[OLY", '®', 0.toChar()))
                    val inputStream = m.invoke(socket) as InputStream
                    // A single read call returns whatever bytes have arrived, up to the buffer
                    // size, and that chunk is parsed as one command.
                    val readCount = inputStream.read(buffer)
                    // -1 means the peer closed the stream, and the session gets null instead of an
                    // exception.
                    if (readCount == -1) {
                        return null
                    }
                    // Copies exactly readCount bytes, so 12 received bytes give a 12-byte array
                    // and leftover buffer content never reaches the parser.
                    val b = buffer.copyOfRange(0, readCount)
                    return ApduCommand.parse(b)
            } catch (ite: InvocationTargetException) {
                throw ite.cause!!
            }
        } catch (sce: Exception) {
            when (sce) {
                is IOException, is SocketTimeoutException -> throw SeosResourceException(StringCodec.decode("", 'Y', 216.toChar(), 2.toChar()), sce)
                else -> {
                    throw sce
                }
            }
        }
    }

    override fun write(apduResult: ApduResult) {
       try {
            try {
                val m = Socket::class.java.getMethod(StringCodec.decodeShort("\u0004\u0001\u000fh\u000e\u000c\u0007\u000b\u0009f\u0007\u0004up{", '!', 3.toChar()))
                val outputStream = m.invoke(socket) as OutputStream
                // The result's whole byte array is written in one call.
                outputStream.write(apduResult.toBytes())
            } catch (ite: InvocationTargetException) {
                throw ite.cause!!
            }
        } catch (ioe: IOException) {
            throw SeosResourceException(StringCodec.decodeShort("", 245.toChar(), 5.toChar()), ioe)
        }
    }
}
