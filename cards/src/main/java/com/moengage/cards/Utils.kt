/*
 * Formats a millisecond timestamp with the date pattern from the SDK card config in the default
 * locale. If that throws, it logs the error and formats with the module's default card date
 * pattern instead.
 */
package com.moengage.cards

import com.moengage.core.SdkConfig
import com.moengage.core.internal.MoEConstants
import com.moengage.core.internal.logger.Logger

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun getTime(time: Long): String {
    return try {
        SimpleDateFormat(SdkConfig.getConfig().cardConfig.cardsDateFormat, Locale.getDefault()).format(Date(time))
    } catch (e: Exception) {
        Logger.e("${MODULE_TAG}Utils getTime() : ", e)
        SimpleDateFormat(MoEConstants.CARD_DEFAULT_DATE_FORMAT, Locale.getDefault()).format(Date(time))
    }
}
