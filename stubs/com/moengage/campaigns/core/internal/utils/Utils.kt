/*
 * Stand-in for the maker's shared campaigns module's helpers, written from this library's calls.
 */
package com.moengage.campaigns.core.internal.utils

import android.content.Context
import android.view.accessibility.AccessibilityManager
import com.moengage.core.internal.model.network.UserIdentifiers
import com.moengage.core.internal.notifier.state.UserStateData

/**
 * True when a spoken-feedback screen reader (TalkBack) is on, which turns on touch exploration.
 */
public fun isTalkbackEnabled(context: Context): Boolean {
    val manager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager ?: return false
    return manager.isEnabled && manager.isTouchExplorationEnabled
}

public fun UserStateData.mapToUserIdentifiers(): UserIdentifiers =
    UserIdentifiers(uniqueId = data.getString("uid"), userAttributesUniqueId = data.getMap("identities"))
