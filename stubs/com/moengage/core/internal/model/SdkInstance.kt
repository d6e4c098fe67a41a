/*
 * Stand-in for the maker's core SDK's instance model, written from this library's calls: one
 * SdkInstance per initialised workspace, with its settings, server config, logger, task handler and
 * storage state.
 */
package com.moengage.core.internal.model

import com.moengage.core.internal.executor.TaskHandler
import com.moengage.core.internal.logger.Logger

public class SdkInstance(
    public val instanceMeta: InstanceMeta,
    public val initConfig: InitConfig,
    public val remoteConfig: RemoteConfig = RemoteConfig()
) {
    @JvmField
    public val logger: Logger = Logger(instanceMeta.instanceId)

    public val taskHandler: TaskHandler = TaskHandler(logger, "core-tasks-${instanceMeta.instanceId}")

    public val instanceState: InstanceState = InstanceState()

    /**
     * The host's choice of an encrypted storage for the instance (CoreHost.encryptStorage).
     */
    @Volatile
    public var isStorageEncryptionEnabled: Boolean = false

    /**
     * Whether the storage that the instance uses is encrypted (storage/Storage.kt): it follows
     * [isStorageEncryptionEnabled] once handleStorageConfigurationChange has moved the data.
     */
    @Volatile
    public var isStorageEncrypted: Boolean = false

    override fun toString(): String = "SdkInstance(instanceId=${instanceMeta.instanceId})"
}

/**
 * [instanceId] is the app (workspace) id the instance was initialised with.
 */
public data class InstanceMeta(public val instanceId: String, public val isDefaultInstance: Boolean)

/**
 * Settings the host gives at initialisation. [baseUrl] is the campaign server's base URL.
 */
public data class InitConfig(
    public val appId: String,
    public val baseUrl: String,
    public val inApp: InAppConfig = InAppConfig()
)

/**
 * In-app settings: [optedOutScreenName] holds activity class names on which no in-app may show.
 */
public data class InAppConfig(public val optedOutScreenName: Set<String> = emptySet())

/**
 * Config the server controls; the stand-in starts with every module enabled.
 */
public class RemoteConfig(public val moduleStatus: ModuleStatus = ModuleStatus())

public class ModuleStatus(@Volatile public var isInAppEnabled: Boolean = true) {
    override fun toString(): String = "ModuleStatus(isInAppEnabled=$isInAppEnabled)"
}

/**
 * Set once the core has finished initialising the instance (modules set up).
 */
public class InstanceState {
    @Volatile
    public var initialised: Boolean = false

    public fun isInitialized(): Boolean = initialised
}
