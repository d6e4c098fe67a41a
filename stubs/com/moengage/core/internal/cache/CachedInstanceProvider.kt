/*
 * Stand-in for the maker's core SDK's per-instance object cache, written from this library's calls.
 */
package com.moengage.core.internal.cache

/**
 * Holds one object per SDK instance id; the creator runs at most once per id until it is removed.
 */
public class CachedInstanceProvider<T> {
    private val cache = HashMap<String, T>()

    public fun getOrPut(instanceId: String, creator: () -> T): T = synchronized(cache) {
        cache.getOrPut(instanceId, creator)
    }

    public fun removeInstance(instanceId: String) {
        synchronized(cache) { cache.remove(instanceId) }
    }
}
