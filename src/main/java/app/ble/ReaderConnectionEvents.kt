package app.ble

import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader

/** Posted on the event bus when an opening with a reader starts. */
class ReaderConnectionOpenedEvent(val reader: Reader?, val openingType: OpeningType?)

/** Posted when the reader ended the opening: the result says whether it opened. */
class ReaderConnectionClosedEvent(val reader: Reader?, val openingResult: OpeningResult)

/** Posted when the opening failed before the reader ended it. */
class ReaderConnectionFailedEvent(val reader: Reader?, val openingType: OpeningType?, val openingStatus: OpeningStatus)

fun opened(reader: Reader?, openingType: OpeningType?) = ReaderConnectionOpenedEvent(reader, openingType)

fun closed(reader: Reader?, openingResult: OpeningResult) = ReaderConnectionClosedEvent(reader, openingResult)

fun failed(reader: Reader?, openingType: OpeningType?, openingStatus: OpeningStatus) =
    ReaderConnectionFailedEvent(reader, openingType, openingStatus)
