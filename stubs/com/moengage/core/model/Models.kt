/*
 * Stand-in for the maker's core SDK's public models, written from this library's calls.
 */
package com.moengage.core.model

import org.json.JSONObject

/**
 * Identifies the account (workspace) that data belongs to.
 */
public data class AccountMeta(public val appId: String)

public open class BaseData(public val accountMeta: AccountMeta)

public data class GeoLocation(public val latitude: Double, public val longitude: Double) {
    public fun toJson(): JSONObject = JSONObject().put("latitude", latitude).put("longitude", longitude)
}
