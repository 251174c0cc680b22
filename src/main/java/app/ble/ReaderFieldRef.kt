package app.ble

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

// Mutable property reference bound to a session's driver property
class ReaderFieldRef(receiver: BleReaderSession) : MutablePropertyReference0(receiver) {
    override fun get(): Any? {
        return (receiver as BleReaderSession).getBleDriver()
    }

    override val name: String
        get() = StringCodec.decodeShort("", 'Ö', '\u0000')

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(BleReaderSession::class.java)
    }

    override fun getSignature(): String {
        return StringCodec.decodeShort("", '´', '\u0003')
    }

    override fun set(value: Any?) {
        (receiver as BleReaderSession).setBleDriver(value as BleController?)
    }
}
