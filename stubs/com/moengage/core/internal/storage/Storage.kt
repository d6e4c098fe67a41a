/*
 * Stand-in for the maker's core SDK's storage helpers, written from this library's calls. An
 * instance's storage starts unencrypted; once the host has switched it to encrypted
 * (CoreHost.encryptStorage), handleStorageConfigurationChange lets the module move its data into an
 * encrypted database, which the instance uses from then on. The values of an instance whose storage
 * is encrypted are encrypted with AES-GCM under a key that the stand-in makes once per process and
 * keeps in memory (the IV goes before the cipher text, all in Base64).
 */
package com.moengage.core.internal.storage

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.inapp.InAppHandler
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.sdkstate.SdkTrackingStateData
import com.moengage.core.internal.storage.database.DbAdapter
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

private const val CIPHER = "AES/GCM/NoPadding"
private const val IV_BYTES = 12
private const val TAG_BITS = 128

private val key: SecretKey by lazy { KeyGenerator.getInstance("AES").apply { init(256) }.generateKey() }

public fun Context.encryptValueIfRequired(sdkInstance: SdkInstance, value: String): String {
    if (!sdkInstance.isStorageEncrypted) return value
    val iv = ByteArray(IV_BYTES).also { SecureRandom().nextBytes(it) }
    val cipher = Cipher.getInstance(CIPHER).apply { init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv)) }
    return Base64.getEncoder().encodeToString(iv + cipher.doFinal(value.toByteArray()))
}

public fun Context.decryptValueIfRequired(sdkInstance: SdkInstance, value: String): String {
    if (!sdkInstance.isStorageEncrypted) return value
    val bytes = Base64.getDecoder().decode(value)
    val cipher = Cipher.getInstance(CIPHER).apply { init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES)) }
    return String(cipher.doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES))
}

/**
 * Reacts to a change of the storage state: when the host has switched the instance's storage to
 * encrypted and it is not yet, it makes the encrypted instance (same id and config) and its database
 * "core_<id>_encrypted.db", lets [migrationHandler] copy the module's data from the instance's
 * database into it, and from then on the instance's database adapter and values use the encrypted one.
 */
public fun handleStorageConfigurationChange(
    context: Context,
    sdkInstance: SdkInstance,
    data: SdkTrackingStateData,
    tag: String,
    migrationHandler: InAppHandler
) {
    if (!sdkInstance.isStorageEncryptionEnabled || sdkInstance.isStorageEncrypted) {
        sdkInstance.logger.log { "$tag handleStorageConfigurationChange() : $data, the storage is as configured, nothing to move" }
        return
    }
    val encryptedInstance = SdkInstance(sdkInstance.instanceMeta, sdkInstance.initConfig, sdkInstance.remoteConfig).apply {
        isStorageEncryptionEnabled = true
        isStorageEncrypted = true
    }
    val appContext = context.applicationContext ?: context
    val dbAdapter = CoreInternalHelper.getDataAccessor(appContext, sdkInstance).dbAdapter
    val encryptedDbAdapter = DbAdapter(appContext, "core_${sdkInstance.instanceMeta.instanceId}_encrypted.db", encryptedInstance.logger)
    sdkInstance.logger.log(LogLevel.INFO) {
        "$tag handleStorageConfigurationChange() : moving ${dbAdapter.databaseName} to ${encryptedDbAdapter.databaseName}"
    }
    migrationHandler.onDatabaseMigration(appContext, sdkInstance, encryptedInstance, dbAdapter, encryptedDbAdapter)
    dbAdapter.switchTo(encryptedDbAdapter)
    sdkInstance.isStorageEncrypted = true
}
