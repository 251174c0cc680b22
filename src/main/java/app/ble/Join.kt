/*
 * Joins items into one string with a separator. Each item is turned into text by a transform that
 * defaults to toString.
 */
package app.ble

internal fun <T> joinWith(
      separator: CharSequence,
      items: Iterable<T>,
      transform: (T) -> String = { it.toString() }
): String {
   return items.joinToString(separator = separator, transform = transform)
}

@Suppress("unused")
internal fun <T> joinAll(
   separator: CharSequence,
   items: Iterable<T>
): String = joinWith(separator, items)
