/*
 * Wraps a ReaderCache as a one-argument function. Calling it with a Long passes that value to
 * expireDevices on the cache.
 */
package app.ble

import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * The arity passed to FunctionReference is 1, matching Function1<Long, Any?>.
 */
class TimeoutHandlerRef(obj: ReaderCache<*>) :
    FunctionReference(1, obj), Function1<Long, Any?> {
    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(ReaderCache::class.java)
    }

    override val name: String
        get() {
            return StringCodec.decodeShort("", '\u00b8', '\u0000')
        }

    override fun getSignature(): String {
        return StringCodec.decodeShort("", 'x', '\u0004')
    }

    /**
     * The receiver is the cache given to the constructor, so the cast to ReaderCache matches what
     * was stored.
     */
    fun handleTimeout(p1: Long) {
        (this.receiver as ReaderCache<*>).expireDevices(p1)
    }

    override operator fun invoke(p1: Long) {
        this.handleTimeout(p1)
    }
}
