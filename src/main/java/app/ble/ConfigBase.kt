package app.ble

import com.assaabloy.mobilekeys.api.tsm.Environment
import okhttp3.CertificatePinner
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.io.IOException
import java.net.URL
import java.util.concurrent.TimeUnit

typealias ConfigValue = ApiResponse
typealias Callback = ConfigSource.Key

/**
 * The SDK's HTTP client (OkHttp): JSON requests with the given timeouts in milliseconds, cookies kept in
 * memory, and the public key of each environment that has one pinned for its host.
 */
open class ConfigBase(environments: List<Environment>, connectTimeout: Int, readTimeout: Int, writeTimeout: Int,
                      retryOnConnectionFailure: Boolean) : HttpClient, ConfigSource {

    companion object {
        private const val DEFAULT_TIMEOUT_MS = 30000
        private const val JSON = "application/json; charset=utf-8"
    }

    private val client: OkHttpClient

    constructor() : this(emptyList())

    constructor(environments: List<Environment>)
            : this(environments, DEFAULT_TIMEOUT_MS, DEFAULT_TIMEOUT_MS, DEFAULT_TIMEOUT_MS, true)

    init {
        val pins = CertificatePinner.Builder()
        for (environment in environments) {
            val publicKey = environment.publicKey() ?: continue
            pins.add(URL(environment.url()).host, publicKey)
        }
        client = OkHttpClient.Builder()
            .connectTimeout(connectTimeout.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(readTimeout.toLong(), TimeUnit.MILLISECONDS)
            .writeTimeout(writeTimeout.toLong(), TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(retryOnConnectionFailure)
            .cookieJar(MemoryCookieJar())
            .certificatePinner(pins.build())
            .build()
    }

    @Throws(NetworkException::class)
    override fun send(url: String, json: String?, method: HttpClient.Method): ApiResponse =
        request(url, JSON, json, method)

    @Throws(NetworkException::class)
    override fun request(url: String, contentType: String?, body: String?, method: HttpClient.Method): ApiResponse {
        val requestBody = when {
            body != null -> RequestBody.create(MediaType.parse(contentType ?: JSON), body)
            method == HttpClient.Method.FETCH -> null
            else -> RequestBody.create(null, ByteArray(0))
        }
        try {
            val request = Request.Builder().url(url).method(method.verb(), requestBody).build()
            client.newCall(request).execute().use { response ->
                return ApiResponse(response.code(), response.body()?.string())
            }
        } catch (e: IOException) {
            throw NetworkException(url, e)
        } catch (e: IllegalArgumentException) {
            throw NetworkException(url, e)
        }
    }

    override fun getString(url: String, key: ConfigSource.Key): () -> ConfigValue = ConfigRead(this, url, key)

    fun load(url: String, callback: Callback): ConfigValue = send(url, null, HttpClient.Method.FETCH)
}
