package com.moengage.inapp.internal.model.enums

import android.view.View

/**
 * Initial visibility of a text widget, as the payload gives it.
 */
internal enum class VisibilityType(private val viewVisibility: Int) {
    VISIBLE(View.VISIBLE), INVISIBLE(View.INVISIBLE), GONE(View.GONE);

    fun toViewVisibility(): Int = viewVisibility
}
