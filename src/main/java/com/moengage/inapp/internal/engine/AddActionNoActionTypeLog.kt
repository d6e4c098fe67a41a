package com.moengage.inapp.internal.engine

import kotlin.jvm.internal.Lambda

/**
 * Holds no state, so one shared instance serves every call without a new allocation.
 */
internal object AddActionNoActionTypeLog : Lambda<String>(0), () -> String {
    override fun invoke(): String = "$TAG addAction() : View does not have any actionType."
}
