/*
 * Stand-in for the maker's core SDK's user data accessors, written from this library's calls.
 */
package com.moengage.core.internal.data

import android.content.Context
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.network.UserIdentifiers

public fun Context.getUserIdentifiers(sdkInstance: SdkInstance): UserIdentifiers = UserIdentifiers(
    uniqueId = CoreInternalHelper.getUserUniqueId(this, sdkInstance),
    userAttributesUniqueId = CoreInternalHelper.getUserIdentities(this, sdkInstance)
)
