/*
 * Sends analytics through Mixpanel as a StatisticsListener and keeps device metadata registered as
 * Mixpanel super properties. Construction registers that metadata once through onConnected.
 * onResponse runs each event through the filter list in order and hands every surviving event to a
 * MixpanelEventHandler built around this tracker. invokeMethod and onStatus both register the id
 * super properties, and invokeMethod also emits an IndexEvent when the sampler accepts the device
 * number.
 */
package app.ble

import android.content.Context
import android.content.pm.ApplicationInfo
import com.assaabloy.mobilekeys.api.EventParameters
import com.mixpanel.android.mpmetrics.MixpanelAPI
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Аналитика через Mixpanel.
 * Отправляет события и мета-свойства устройства.
 */
class MixpanelTracker(
    context: Context,
    private val config: DeviceState,
    internal val storage: TrackerStorage,
    private val projectToken: String,
    private val eventParameters: EventParameters,
    private val filters: List<ItemFilter>
) : StatisticsListener {

    /**
     * The sampler is seeded with the device id built from config and with the shared preferences,
     * and it decides which device numbers produce an IndexEvent.
     */
    private val sampler = EventSampler(buildDeviceId(config), PreferencesProvider.obtainPreferences(context))
    internal val mixpanel = createMixpanel(context)
    internal val timeProvider = TimeSource { System.currentTimeMillis() }
    /**
     * True only when the app is built with FLAG_DEBUGGABLE; onConnected reports this value.
     */
    private val debugMode = isDebuggable(context)
    /**
     * The !! throws NullPointerException during construction if the factory returns null.
     */
    private val logger: Logger = LoggerFactory.getLogger(MixpanelTracker::class.java)!!

    /**
     * Kotlin runs initializers in source order, so this block must stay below the properties;
     * moved above them, onConnected would read an uninitialized mixpanel.
     */
    init {
        onConnected()
    }

    companion object {
        private var keyToken = ""
        private var keyVendor = ""
        private var keyLib = ""
        private var keyOs = ""
        private var keyModel = ""
        private var keyApp = ""
        private var keyVersion = ""
        private var keyBuild = ""
        private var keyLocale = ""
        private var keyCarrier = ""
        private var keyScreen = ""
        private var keyTimezone = ""

        init {
            keyToken    = StringCodec.decodeShort(keyToken, 'R', '\u0005')
            keyVendor   = StringCodec.decode(keyVendor, '6', '\u00a0', '\u0001')
            keyLib      = StringCodec.decodeShort(keyLib, '\u00af', '\u0005')
            keyOs       = StringCodec.decode(keyOs, '\u00bc', '-', '\u0001')
            keyModel    = StringCodec.decode(keyModel, '\u0011', '\u00e4', '\u0002')
            keyApp      = StringCodec.decodeShort(keyApp, '\u00ec', '\u0002')
            keyVersion  = StringCodec.decode(keyVersion, '\u00bc', 'W', '\u0001')
            keyBuild    = StringCodec.decode(keyBuild, '\u00ef', '\u000b', '\u0001')
            keyLocale   = StringCodec.decodeShort(keyLocale, '\u00d7', '\u0000')
            keyCarrier  = StringCodec.decodeShort(keyCarrier, ']', '\u0000')
            keyScreen   = StringCodec.decode(keyScreen, 'C', 'L', '\u0003')
            keyTimezone = StringCodec.decode(keyTimezone, '\u00eb', '\u00c0', '\u0001')
        }

        private fun isDisabled(): Boolean = false
    }

    /**
     * Собирает super-свойства; значение [appsFlyerId] добавляется,
     * только если оно не null.
     */
    private fun buildSuperProperties(appsFlyerId: String?): Map<String, Any> {
        // The map's value type is non-null Any, so an absent id has to be left out rather than
        // stored as null.
        val props = mutableMapOf<String, Any>()

        // The callers here pass a non-null String, so for them this branch always runs; null is
        // handled only for other callers.
        if (appsFlyerId != null) {                         // ⬅️ НЕ пишем, когда null
            props[StringCodec.decodeShort("\u001d-.2\u0006-;(6\u000e*", ';', '\u0004')] = appsFlyerId
        }

        // This entry is added on every call, whether or not the id was present.
        props[StringCodec.decodeShort("", '\u0012', '\u0002')] = ""
        return props
    }

    /** ID устройства: manufacturer + model + osVersion + sdkVersion */
    private fun buildDeviceId(config: DeviceState): String =
        config.manufacturer + "" + config.model + "" + config.osVersion + "" + config.sdkVersion

    /** Инициализация Mixpanel */
    private fun createMixpanel(context: Context): MixpanelAPI =
        MixpanelAPI.getInstance(context, StringCodec.decodeShort("", '\u00b3', '\u0000'))

    /** Проверяет флаг FLAG_DEBUGGABLE в applicationInfo.flags */
    private fun isDebuggable(context: Context): Boolean =
        hasFlag(
            context.applicationInfo.flags,
            ApplicationInfo.FLAG_DEBUGGABLE
        )

    /**
     * A flag counts as set when any of its bits survives the AND; for example, value 6 with flag 2
     * gives 2, so the result is true.
     */
    fun hasFlag(value: Int, flag: Int): Boolean =
        (value and flag) != 0

    /** Прогоняет событие через все фильтры и применяет действие к результату */
    private fun dispatchThroughPlugins(
        event: LogEvent,
        terminalAction: (LogEvent) -> Unit
    ) {
        // Начальный набор из одного события
        var current: Iterable<LogEvent> = listOf(event)

        // Последовательно прогоняем через все фильтры
        for (filter in filters) {
            // Each filter gets the previous filter's output, so the list order matters; a filter
            // may drop, multiply or replace events, and an empty result sends nothing.
            current = filter.filter(current)
        }

        // Терминальное действие для каждого оставшегося события
        current.forEach(terminalAction)
    }

    // ---------------------------------------------------------------------
    // StatisticsListener
    // ---------------------------------------------------------------------

    override fun onResponse(event: LogEvent) {
        // A new handler is built for each event and applied to every event that survives the
        // filters.
        dispatchThroughPlugins(event, MixpanelEventHandler(this))
    }

    override fun timeEvent(type: LogEvent.EventType) {
        // Mixpanel starts a timer under this name and attaches the elapsed time when an event with
        // the same name is later tracked.
        mixpanel.timeEvent(type.eventName())
    }

    /** Регистрирует super-свойство и при прохождении выборки отправляет событие */
    @Throws(IllegalAccessException::class, NoSuchMethodException::class)
    override fun invokeMethod(appsFlyerId: String, deviceNumber: Int) {
        val props = buildSuperProperties(appsFlyerId)
        // Registering merges into the existing super properties: matching keys are overwritten and
        // all other keys are kept.
        mixpanel.registerSuperPropertiesMap(props)

        // Only the event is sampled; the super properties above are registered on every call.
        if (sampler.shouldSend(deviceNumber)) {
            // Routed through onResponse so the filters apply to this event as well.
            onResponse(IndexEvent(deviceNumber))
        }
    }

    /** Регистрирует мета-свойства как super-свойства Mixpanel */
    override fun onConnected() {
        val props = mutableMapOf<String, Any>(
            StringCodec.decode("\u0014\u000e\u0009\u0002\n", '\u0001', '\u009f', '\u0001') to projectToken,
            StringCodec.decode("_P\\RIS", '\u00b5', ']', '\u0002') to config.sdkVersion,
            StringCodec.decodeShort("\u001e 2&!\u0024\u0009%", '\u00db', '\u0000') to buildDeviceId(config),
            StringCodec.decodeShort("z|ovom", '\u00f7', '\u0001') to config.isLocked,
            StringCodec.decode("\u0012\u0018#\u0012\u0014\u001f\u0019\u0019", 'w', 'J', '\u0000') to isDisabled(),
            StringCodec.decode("\u0008\n\u0008\u001c\u000f\u0010\u000b\r\u0018\u0012", '\b', 'd', '\u0000') to debugMode
        )
        val customCode: Short? = eventParameters.customEventValue()
        // Without a custom value, this branch unregisters a named super property instead of adding
        // an entry.
        if (customCode != null) {
            props[StringCodec.decodeShort(" 1..(%{,\u001a\"'\u0008\u0012\u001c\u0024\u0013", '\u00c2', '\u0002')] = customCode
        } else {
            mixpanel.unregisterSuperProperty(StringCodec.decode("):771.\u00055#+0\u0011\u001b%-\u001c", '\u0091', '\u00a7', '\u0002'))
        }
        // This registration comes after the possible unregister, so it cannot be undone by it.
        mixpanel.registerSuperPropertiesMap(props)
    }

    /** Обновляет только super-свойство */
    override fun onStatus(privateUniqueId: String) {
        // Only the id entries are updated here; no event is sent and no sampling happens.
        mixpanel.registerSuperPropertiesMap(
            buildSuperProperties(privateUniqueId)
        )
    }
}
