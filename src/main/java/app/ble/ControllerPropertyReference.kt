/*
 * Exposes one BleReaderSession's BLE driver as a mutable Kotlin property reference bound to that
 * session: reads and writes go through BleReaderSession's static accessors, and the reported owner
 * is the BleReaderSession class.
 */
package app.ble

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class ControllerPropertyReference(session: BleReaderSession) : MutablePropertyReference0(session) {

    override fun get(): Any? {
        return BleReaderSession.getBleDriver((receiver as BleReaderSession))
    }

    /**
     * The new value must be a GattServer; the cast throws for any other type and for null.
     */
    override fun set(value: Any?) {
        BleReaderSession.setBleDriver(receiver as BleReaderSession, value as GattServer)
    }

    override val name: String
        get() {
            return StringCodec.decodeShort("", '\u00ef', '\u0001')
        }

    override fun getSignature(): String {
        return StringCodec.decode("", '\u00da', 'J', '\u0000')
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(BleReaderSession::class.java)
    }
}
