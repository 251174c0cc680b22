/*
 * Walks the key items in order when a channel is requested, collecting the names of keys whose
 * result is MIGRATED. A FAILED result or an ApiException hands the names collected so far, plus
 * the failing name, to the listener, then throws MigrationException. That throw stops the walk. If
 * no item fails, a non-empty name list goes out as one KeysMigratedEvent. The returned control
 * wraps the callback when one was given, and is otherwise a fixed control built with true.
 */
package app.ble

import com.assaabloy.mobilekeys.api.MigrationException
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class MigrationTask(
    private val keyItems: List<KeyItem>,
    private val listener: StatisticsListener? = null,
    private val callback: MobileKeysCallback? = null,
) : SessionFactory {

    private val logger: Logger = LoggerFactory.getLogger(MigrationTask::class.java)!!

    override fun createChannel(): ChannelControl {
        val imported = mutableListOf<String>()
        keyItems.forEach { item ->
            try {
                when (item.result()) {
                    KeyItem.Result.SKIPPED -> {
                        // skipped keys are neither collected nor reported
                    }
                    KeyItem.Result.MIGRATED -> {
                        imported.add(Utils.simpleNameOf(item))
                    }
                    KeyItem.Result.FAILED -> {
                        reportFailure(imported, Utils.simpleNameOf(item), null)
                    }
                }
            } catch (e: ApiException) {
                reportFailure(imported, Utils.simpleNameOf(item), e)
            }
        }
        // No event is sent when nothing migrated, for example when every item was skipped.
        if (imported.isNotEmpty()) {
            listener?.onResponse(KeysMigratedEvent(imported))
        }
        return when {
            callback != null -> CallbackChannelControl(callback)
            else -> FixedChannelControl(true)
        }
    }

    /**
     * The return type is Nothing because this always throws, so control never returns to the loop
     * in createChannel after a failure.
     */
    private fun reportFailure(list: List<String>, name: String, e: ApiException?): Nothing {
        listener?.onResponse(MigrationReport(list, name))
        if (e != null) {
            throw MigrationException(StringCodec.decode("", '\u00e7', 'S', '\u0000') + name, e)
        } else {
            throw MigrationException(StringCodec.decodeShort("", 'E', '\u0003') + name)
        }
    }
}
