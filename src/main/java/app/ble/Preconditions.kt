/*
 * Null and condition helpers that either return the checked value or call an abort lambda. abort
 * returns Nothing, so it must throw or otherwise never return. The file also has a few helpers for
 * null checks, membership and strings.
 */
package app.ble

inline fun <T: Any> T?.requireOrThrow(validator: (T) -> Boolean = {true}, abort: () -> Nothing): T {
   // A null receiver and a validator that returns false both go to abort. The default validator
   // accepts any non-null value.
   if(this==null||!validator(this)) abort()
   return this
}

private inline fun <reified T> T.cast(crossinline abort: () -> Nothing): T {
   return when (this) {
      is Boolean -> {
         if (!this) abort()
         this as T
      }
      else -> {
         if (this !is T) abort()
         this
      }
   }
}
inline fun <T>singletonList(value: T): Iterable<T> = listOf(value)

internal fun Any?.isNotNull()= this != null

inline fun <T: Any> T?.requireValidOrThrow(validator:(T) -> Boolean = {true}, abort: () -> Nothing): T {
   if(this==null||!validator(this)) abort()
   return this
}

internal fun CharSequence?.isNullOrEmpty(): Boolean = this == null || this.length == 0

/** Runs [operation] with a fresh [ResourceCloser] and closes it afterwards. */
internal inline fun <T> use(operation: (ResourceCloser) -> T): T = ResourceCloser().use(operation)

/**
 * Returns true when the receiver is true. A false receiver goes to abort.
 */
inline fun Boolean.requireTrue(abort: () -> Nothing) = takeIf { it } ?: abort()

@Suppress("UNCHECKED_CAST")
inline fun <T, U : T> T.ifEqual(that: U, action: (U) -> Unit) {
   if (this == that) action(this as U)
}

inline fun <T: Any, U: Any> T?.pairIfValid(
      any: U?,
      validator: (T, U) -> Boolean = { _, _ -> true },
      abort: () -> Nothing
): Pair<T, U> {
   // Both values must be non-null and pass the validator. With the default validator, any two
   // non-null values give a Pair.
   if (this == null || any == null || !validator(this, any)) abort()
   return this to any
}

private inline fun <reified T : Any> objectSimpleName(): String {
   return (T::class.java.simpleName) ?: StringCodec.decodeShort("", 'o', '\u0000')
}

internal inline fun <T> T.inArray(vararg array: T): Boolean = this in array

internal fun <T: Any> (() -> T?).forEachSequence(function: (T) -> Unit) {
    // Calls the function again and again and passes each non-null result to function. It stops at
    // the first null, so a function that never returns null never ends.
    for(item in generateSequence(this)) function(item)
}

internal inline fun <T, U : T> T.ifNotEqual(that: U, action: (T) -> Unit) {
   if (this != that) action(this)
}

fun Any?.isNull(): Boolean {
   return this == null
}

internal inline fun requireCondition(
      condition: () -> Boolean,
      abort: () -> Nothing
): Boolean = condition().takeIf { it } ?: abort()

internal fun Any.classSimpleName(): String = this::class.java.simpleName ?: StringCodec.decode("", '\u00bf', '\u00e3', '\u0001')
