/*
 * Stand-in for the maker's core SDK's storage helpers, written from this library's calls. Nothing in
 * this library tells which cipher the core uses, and the stand-in's storage is never encrypted, so
 * encryption and decryption return the value unchanged.
 */
package com.moengage.core.internal.storage

import android.content.Context
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.sdkstate.SdkTrackingStateData

public fun Context.encryptValueIfRequired(sdkInstance: SdkInstance, value: String): String = value

public fun Context.decryptValueIfRequired(sdkInstance: SdkInstance, value: String): String = value

/**
 * Reacts to a change of the storage state (encryption switched on or off). The stand-in's storage
 * state never changes, so there is nothing for [migrationHandler] to move; the call is logged.
 */
public fun handleStorageConfigurationChange(
    context: Context,
    sdkInstance: SdkInstance,
    data: SdkTrackingStateData,
    tag: String,
    migrationHandler: Any
) {
    sdkInstance.logger.log { "$tag handleStorageConfigurationChange() : $data, storage is unencrypted, nothing to migrate" }
}
