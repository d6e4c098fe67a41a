@file:JvmName("HtmlViewEngineKt")

package com.moengage.inapp.internal.engine

import android.view.Gravity
import com.moengage.core.internal.model.SdkInstance
import com.moengage.inapp.internal.MODULE_TAG
import com.moengage.inapp.internal.exceptions.CouldNotCreateViewException
import com.moengage.inapp.model.enums.InAppPosition

/**
 * Scripts in the campaign HTML reach the JavaScript interface under this name.
 */
internal const val INTERFACE_NAME: String = "moengageInternal"

/**
 *  "text/html", represents a String consisting of HTML data in the same general format
 *  as would be used for an entity body of a HTTP message using a MIME type of "text/html".
 */
internal const val HTML_MIME_TYPE = "text/html"

/**
 * Encoding of the data
 */
internal const val HTML_ENCODING = "utf-8"

/**
 * URI scheme prefix for local file://
 */
internal const val FILE_URI_SCHEME_PREFIX = "file://"

/**
 * Ends the base URL so it points at a directory.
 */
internal const val FILE_PATH_SEPARATOR = "/"

/**
 * The layout gravity of an HTML nudge at [position]: top centre, bottom centre or a bottom corner.
 */
@Throws(CouldNotCreateViewException::class)
internal fun getLayoutGravityFromPositionForHtmlNudge(sdkInstance: SdkInstance, position: InAppPosition): Int {
    sdkInstance.logger.log { "${MODULE_TAG}HtmlViewEngine getLayoutGravityFromPositionForHtmlNudge() : $position" }
    return when (position) {
        InAppPosition.TOP -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
        InAppPosition.BOTTOM -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        InAppPosition.BOTTOM_LEFT -> Gravity.BOTTOM or Gravity.START
        InAppPosition.BOTTOM_RIGHT -> Gravity.BOTTOM or Gravity.END
        else -> throw CouldNotCreateViewException("Unsupported InApp position: $position")
    }
}
