/*
 * A KeyItem check that fails with ENDPOINT_ERROR unless the device state passes.
 */
package app.ble

import app.ble.KeyItem.Result
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ReaderStatusChecker(private val settings : DeviceState) : KeyItem {

    private val logger: Logger = LoggerFactory.getLogger(ReaderStatusChecker::class.java)

    @Throws(ApiException::class)
    override fun result() : Result {
        // A missing device ID throws, and so does an active state. Only an inactive state with a
        // non-null ID gives Result.OK.
        if (settings.getDeviceId() == null || settings.isActive()) {
            throw ApiException(InternalErrorCode.ENDPOINT_ERROR)
        }
        return Result.OK
    }
}
