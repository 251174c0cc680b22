/*
 * Formats a date as day-month-year with 24-hour time. The month is not zero-padded.
 */
package com.selbevia.origo.utils

import java.text.SimpleDateFormat
import java.util.Date

fun getLocalTime(date:Date):String {
    val formatter = SimpleDateFormat("dd-M-yyyy HH:mm:ss")

    return formatter.format(date)
}
