/*
 * Keeps cookies in memory, keyed by request host, and merges each response's cookies into that
 * host's stored list.
 */
package app.ble

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/** A CookieJar implementation that stores cookies in memory. */
internal class MemoryCookieJar : CookieJar {
    private val cookies = HashMap<String, List<Cookie>>()

    override fun loadForRequest(url: HttpUrl): List<Cookie> =
        cookies[url.host()] ?: ArrayList()

    override fun saveFromResponse(url: HttpUrl, list: List<Cookie>) {
        // Stored cookies with the same name, domain and path as an incoming one are dropped, and
        // the rest are kept; for example, stored a and b plus incoming b gives a and the new b.
        cookies[url.host()] = loadForRequest(url).filter { old ->
            list.none { it.name() == old.name() && it.domain() == old.domain() && it.path() == old.path() }
        } + list
    }

}
