/*
 * Stand-in for the core SDK's base network request: what every request of a module carries.
 */
package com.moengage.core.internal.model.network

import org.json.JSONObject

/**
 * The app (workspace) id and the default query params of a request. Module requests extend it through
 * the copy constructor.
 */
public open class BaseRequest(public val appId: String, public val defaultParams: DefaultParams) {
    public constructor(request: BaseRequest) : this(request.appId, request.defaultParams)
}

/**
 * Default query params sent under "query_params" (app id, SDK version, platform, user...); [build] gives
 * a fresh copy.
 */
public class DefaultParams {
    private val params = JSONObject()

    public fun putString(key: String, value: String?): DefaultParams = apply { params.put(key, value) }

    public fun build(): JSONObject = JSONObject(params.toString())
}
