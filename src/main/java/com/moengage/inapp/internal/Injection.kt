/*
 * Lazily builds one InAppRepository that combines local storage, remote access and an in-memory
 * cache, and hands the same instance to every later caller.
 */
package com.moengage.inapp.internal

import android.content.Context
import com.moengage.core.SdkConfig
import com.moengage.inapp.internal.repository.InAppCache
import com.moengage.inapp.internal.repository.InAppRepository
import com.moengage.inapp.internal.repository.local.LocalRepositoryImpl
import com.moengage.inapp.internal.repository.remote.RemoteRepositoryImpl

internal object Injection {

    private var inAppRepository: InAppRepository? = null

    /**
     * Double-checked locking singleton.
     */
    fun getRepository(
        context: Context,
        sdkConfig: SdkConfig
    ): InAppRepository {
        // Only the call that builds the instance uses its context and sdkConfig; once the instance
        // exists, the arguments of later calls are ignored.
        return inAppRepository ?: synchronized(Injection::class.java) {
            inAppRepository ?: InAppRepository(
                localRepository = LocalRepositoryImpl(context, sdkConfig),
                remoteRepository = RemoteRepositoryImpl(),
                cache = InAppCache()
            ).also {
                inAppRepository = it
            }
        }
    }
}
