/*
 * Maps each screen orientation to its Android Configuration orientation constant, so it can be
 * compared with the orientation a Configuration reports.
 */
package com.moengage.inapp.internal.model.enums

import android.content.res.Configuration

enum class ScreenOrientation(val orientation: Int) {
    PORTRAIT(Configuration.ORIENTATION_PORTRAIT), LANDSCAPE(Configuration.ORIENTATION_LANDSCAPE)
}
