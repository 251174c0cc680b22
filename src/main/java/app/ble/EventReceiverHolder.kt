/*
 * Binds one listener at a time to EventBus deliveries of a single event class. Each received event
 * is passed, together with that listener, to the supplied callback.
 */
package app.ble

import android.content.Context

import com.assaabloy.mobilekeys.api.EventReceiver

internal open class EventReceiverHolder<ListenerType>(context: Context, private val eventClass: Class<*>, private val eventHandler: EventCallback<ListenerType>) : EventReceiver {

    private val registry: EventBus = EventBus.getInstance(context.applicationContext)

    private var listener: ListenerType? = null

    open fun registerReceiver(listener: ListenerType) {
        this.listener = listener
        registry.register(this, eventClass)
    }

    open fun unregisterReceiver() {
        listener = null
        registry.unregister(this, eventClass)
    }

    /**
     * Events that arrive before registerReceiver or after unregisterReceiver are dropped, because
     * listener is null then.
     */
    override fun onEvent(event: Any) {
        listener?.let { eventHandler.eventReceived(it, event) }
    }

    interface EventCallback<T> {
        fun eventReceived(listener: T, event: Any)
    }
}
