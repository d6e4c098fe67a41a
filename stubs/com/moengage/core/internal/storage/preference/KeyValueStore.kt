/*
 * Stand-in for the maker's core SDK's preference store, written from this library's calls: key-value
 * pairs over Android SharedPreferences.
 */
package com.moengage.core.internal.storage.preference

import android.content.Context

/**
 * Keeps key-value pairs in the private SharedPreferences file of that name; apply() writes each
 * change to disk asynchronously.
 */
public class KeyValueStore(context: Context, name: String) {
    private val preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    public fun putString(key: String, value: String?) {
        preferences.edit().putString(key, value).apply()
    }

    public fun getString(key: String, defaultValue: String?): String? = preferences.getString(key, defaultValue)

    public fun putLong(key: String, value: Long) {
        preferences.edit().putLong(key, value).apply()
    }

    public fun getLong(key: String, defaultValue: Long): Long = preferences.getLong(key, defaultValue)

    public fun getInt(key: String, defaultValue: Int): Int = preferences.getInt(key, defaultValue)

    public fun putBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    public fun removeKey(key: String) {
        preferences.edit().remove(key).apply()
    }
}
