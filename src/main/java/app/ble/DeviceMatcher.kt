/*
 * Classifies the running Android device as MATCHED or NOT_MATCHED by testing a set of predicates
 * against its lowercased manufacturer, model and product. The companion reads these Build fields
 * once, when the class is first loaded, so every instance tests the same three values. The default
 * set holds one predicate that compares manufacturer and product with decoded constants.
 */
package app.ble

import android.os.Build
import java.util.Locale
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Each predicate receives manufacturer, model and product in that order. An empty set always
 * yields NOT_MATCHED, because any returns false when there is nothing to test.
 */
class DeviceMatcher @JvmOverloads constructor(
    val matchers: Set<((String, String, String) -> Boolean)> = setOf ({ manufacturer: String, model: String, product: String ->
        manufacturer == StringCodec.decodeShort("", '\u00b3', '\u0001') && product == StringCodec.decode("", '*', '\u0099', '\u0002')
    })
) {

    private val logger: Logger = LoggerFactory.getLogger(DeviceMatcher::class.java)!!

    fun matchDevice(): ConnectionOptions.ConnectionPriority {


        // Stops at the first predicate that returns true.
        val match = matchers.any { matcher -> matcher(deviceManufacturer, deviceModel, deviceProduct) }

        return if (match) {
            arrayOf<Any>(deviceManufacturer, deviceModel, deviceProduct)
            ConnectionOptions.ConnectionPriority.MATCHED
        } else {
            arrayOf<Any>(deviceManufacturer, deviceModel, deviceProduct)
            ConnectionOptions.ConnectionPriority.NOT_MATCHED
        }
    }

    companion object {
        // Fallback value used when a Build field is null
        private var Params = ""
        private val deviceManufacturer: String
        private val deviceProduct: String
        private val deviceModel: String

        init {

            Params = StringCodec.decode(Params, '3', '\u00ee', '\u0002')

            Params = StringCodec.decodeShort("", '\u00bf', '\u0000')



            // A null field falls back to Params. Lowercasing uses the default locale, so the
            // predicates' comparisons depend on that locale.
            deviceManufacturer = if (Build.MANUFACTURER != null) Build.MANUFACTURER.lowercase(
                Locale.getDefault()) else Params
            deviceProduct = if (Build.PRODUCT != null) Build.PRODUCT.lowercase(Locale.getDefault()) else Params
            deviceModel = if (Build.MODEL != null) Build.MODEL.lowercase(Locale.getDefault()) else Params
        }
    }
}
