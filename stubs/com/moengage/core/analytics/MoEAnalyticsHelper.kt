/*
 * Stand-in for the maker's core SDK's analytics entry, written from this library's calls: an event
 * tracked with its Properties goes the way CoreHost.trackEvent takes (trigger evaluation by the
 * in-app module); a user attribute is kept by CoreHost.setUserAttribute.
 */
package com.moengage.core.analytics

import android.content.Context
import com.moengage.core.Properties
import com.moengage.core.internal.initialisation.CoreHost

public object MoEAnalyticsHelper {
    public fun trackEvent(context: Context, eventName: String, properties: Properties, appId: String) {
        CoreHost.trackEvent(context, eventName, properties.attributes, appId)
    }

    public fun setUserAttribute(context: Context, name: String, value: Any, appId: String) {
        CoreHost.setUserAttribute(context, name, value, appId)
    }
}
