package com.moengage.inapp.internal.engine

import kotlin.jvm.internal.Lambda

/**
 * The text is built lazily, so TAG is read each time invoke runs.
 */
internal object AddNextFocusSetLog : Lambda<String>(0), () -> String {
    override fun invoke(): String = "$TAG addNextFocusToTheView() : next focus IDs on the view are set."
}
