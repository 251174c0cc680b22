/*
 * A MobileKeysException that also keeps the StatusWord it was made with. It can wrap another
 * MobileKeysException and keep that error code, wrap any Throwable with INTERNAL_ERROR, or be made
 * without a cause.
 */
package app.ble

import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.assaabloy.seos.access.apdu.StatusWord

class SessionException : MobileKeysException {

    val statusWord: StatusWord

    /**
     * Takes its errorCode from the wrapped exception, so a caller catching this sees the original
     * code.
     */
    constructor(message: String, exception: MobileKeysException, statusWord: StatusWord) :
        super(
            message,
            exception.errorCode,
            exception,
            statusWord
        ) {
        this.statusWord = statusWord
    }

    constructor(message: String, exception: Throwable?, statusWord: StatusWord) :
        super(
            message,
            MobileKeysApiErrorCode.INTERNAL_ERROR,
            exception,
            statusWord
        ) {
        this.statusWord = statusWord
    }

    /**
     * The cast sends the call to the Throwable? constructor, which gives INTERNAL_ERROR and no
     * cause.
     */
    constructor(message: String, statusWord: StatusWord) : this(message, null as Throwable?, statusWord)

}
