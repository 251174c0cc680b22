/*
 * Decides which log events may pass, using a set of allowed event-type names. The names come from
 * a stored string set, or default to every event type, and are then refreshed in the background.
 * The refresh request goes to an endpoint built from the server base URL with a device and app
 * path appended. It runs through the transport on the executor, with results handed to
 * ValidEventsCallback and failures to ErrorLogger.
 */
package app.ble

import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Build
import com.assaabloy.mobilekeys.api.internal.statistics.ValidEventFilter
import java.net.MalformedURLException
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import java.util.concurrent.Executor
import org.slf4j.LoggerFactory

class ServerEventFilter(context: Context, appId: String,
    internal val preferences: SharedPreferences,
    private val transport: ConfigSource,
    private val endpoint: String? = buildUrl(DeviceIds.getServerUrl(context), appId),
    private val executor: Executor = AsyncTask.THREAD_POOL_EXECUTOR) : EventFilter {

  constructor(context: Context, appId: String) : this(context, appId,
      PreferencesProvider.obtainPreferences(context), ConfigBase())

  companion object {
    private val endpointLabel: String = StringCodec.decodeShort("", '\u00C5', '\u0003')
    private val tag: String = StringCodec.decodeShort("", '\u00B2', '\u0004')
    private val log = LoggerFactory.getLogger(ServerEventFilter::class.java)

    private fun buildUrl(baseUrl: String, appId: String): String? {
      val info = buildDeviceInfo(appId)
      try {
        val endpointUrl = URL(baseUrl)

        // Keeps the protocol, host and port (-1 when the base URL has none) and appends the device
        // path to the existing path, dropping any query or fragment; the URI constructor quotes
        // characters that are illegal in a path.
        return URI(endpointUrl.protocol, null, endpointUrl.host, endpointUrl.port,
            endpointUrl.path + info, null, null).toURL().toExternalForm()
      } catch (e: MalformedURLException) {
        // an unusable base URL leaves the endpoint unset
      } catch (e: URISyntaxException) {
        // an unusable base URL leaves the endpoint unset
      }

      // A null endpoint makes loadEvents return without sending any request.
      return null
    }

    // The path is a prefix, then manufacturer/model/release, a separator, the app id, and a
    // trailing slash.
    private fun buildDeviceInfo(appId: String): String =
        StringBuilder(StringCodec.decode("t,>.8??{", '\u00F9', '\u00B4', '\u0000'))
            .apply {
              append(Build.MANUFACTURER)
              append('/')
              append(Build.MODEL)
              append('/')
              append(Build.VERSION.RELEASE)
              append(StringCodec.decodeShort("\u0009", '\u0092', '\u0001'))
              append(appId)
              append('/')
            }.toString()
  }

  /**
   * Read on every filterEvent call, so a replaced filter takes effect for later events.
   */
  internal var eventFilter: ValidEventFilter

  init {
    // Without a stored set, the default from allEventNames lets every event type pass until other
    // names are set.
    eventFilter = ValidEventFilter(preferences.getStringSet(StringCodec.decodeShort("kutv}jhHxfnsq", '\u00F9', '\u0001'),
        allEventNames())!!)
    loadEvents()
  }

  private fun allEventNames() = HashSet<String>().apply {
    for (event in LogEvent.EventType.values()) {
      add(event.eventName())
    }
  }

  private fun executeTask(task: AsyncTask<Void?, Void?, *>) {
    task.executeOnExecutor(executor)
  }

  private fun loadEvents() {
    if (endpoint == null) return

    val callback: (Throwable) -> Unit = ErrorLogger
    val resultHandler = ValidEventsCallback(this)
    val task = createTask(transport.getString(endpoint, ConfigSource.Key.ENDPOINT), callback, resultHandler)
    executeTask(task)
  }

  /**
   * Returning null drops the event; an event passes only when its type name is in the current set.
   */
  override fun filterEvent(event: LogEvent): LogEvent? =
      if (eventFilter.events.contains(event.type.eventName())) event else null
}
