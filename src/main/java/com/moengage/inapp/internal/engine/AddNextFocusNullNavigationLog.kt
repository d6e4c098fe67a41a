package com.moengage.inapp.internal.engine

import kotlin.jvm.internal.Lambda

/**
 * The text is fixed, so an object is enough; nothing is captured per call.
 */
internal object AddNextFocusNullNavigationLog : Lambda<String>(0), () -> String {
    override fun invoke(): String = "$TAG addNextFocusToTheView() : nextFocusNavigation is null"
}
