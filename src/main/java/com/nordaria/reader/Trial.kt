package com.nordaria.reader

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Trial-build switch. The trial end is fixed at the epoch (0), so while [isTrial] is true
 * the app always counts as expired.
 */
object Trial {

    /** True turns the trial on; false = a permanent build. */
    val isTrial: Boolean
        get() = false

    /**
     * With the end fixed at 0, any current time after the epoch counts as expired.
     */
    val isExpired: Boolean
        get() = isTrial && System.currentTimeMillis() > 0L

    /** Days left until the trial end, rounded up (one day minus 1 ms added), never negative. */
    val daysLeft: Int
        get() = ((86_399_999L - System.currentTimeMillis()) / 86_400_000L).toInt().coerceAtLeast(0)

    /**
     * Formats the fixed end (epoch 0) in the device's default time zone, so the shown day can
     * differ by zone.
     */
    val expiryDateText: String
        get() = SimpleDateFormat("d/M/yyyy", Locale.getDefault()).format(Date(0L))
}
