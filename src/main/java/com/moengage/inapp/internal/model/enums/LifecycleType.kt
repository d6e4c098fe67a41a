/*
 * Two campaign lifecycle moments: when it is shown and when it is dismissed.
 */
package com.moengage.inapp.internal.model.enums

internal enum class LifecycleType {
    SHOWN, DISMISS
}
