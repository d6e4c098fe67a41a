/*
 * Holds an optional background and border plus a start-focus flag for focused-state styles.
 */
package com.moengage.inapp.internal.model.style

import com.moengage.inapp.internal.model.Background
import com.moengage.inapp.internal.model.Border

open class BaseFocusedStateStyle(
    val background: Background?,
    val border: Border?,
    val hasStartFocus: Boolean
) {
    /**
     * FocusedStateTextStyle appends this text after its own font part.
     */
    override fun toString(): String {
        return "BaseFocusedStateStyle(background=$background, border=$border, hasStartFocus=$hasStartFocus)"
    }
}
